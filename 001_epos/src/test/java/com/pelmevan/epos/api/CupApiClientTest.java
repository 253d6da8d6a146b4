/*
 * Runs CupApiClient against the GatewayStub. It checks the HTML page the client returns, that its
 * digest follows the same rule as ApiClient's, and the codes it gives for bad input and for a
 * closed port.
 */
package com.pelmevan.epos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.pelmevan.epos.StandIn;

public class CupApiClientTest extends StandIn {

    /**
     * Debug is turned off, and TransCode is 01, which this client accepts while 02 gives -927.
     */
    static CupApiClient cup(String oid) {
        CupApiClient client = new CupApiClient();
        client.setDebug(false);
        client.setDoname(host());
        client.setSecurityId(SECURITY_ID);
        client.setMid(MID);
        client.setTid("T0000001");
        client.setOid(oid);
        client.setTransCode("01");
        client.setTransAmt("250");
        client.setCustomerIp("127.0.0.1");
        client.setFrontendUrl("https://shop.example/return");
        return client;
    }

    @Test
    public void cupOrderGivesThePageThatPostsIt() throws Exception {
        CupApiClient client = cup("CUP2");

        // post returns 1 and leaves the page in getHtml; the stub writes responseCode 00 into it
        // only when its digest of the posted form matches the client's.
        assertEquals(1, client.post());
        String html = client.getHtml();
        assertTrue(html, html.startsWith("<html>") && html.endsWith("</html>"));
        assertTrue(html, html.contains("action=\"https://shop.example/return\""));
        assertTrue(html, html.contains("name=\"transAmt\" value=\"250\""));
        assertTrue(html, html.contains("name=\"responseCode\" value=\"00\""));
    }

    @Test
    public void digestIsSha256OfTheSecurityIdAndTheSortedNonEmptyFields() throws Exception {
        CupApiClient client = cup("DIGEST2");
        client.setSecurityId("abc");
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("tid", "T2");
        fields.put("mid", "M1");
        fields.put("subMid", "");

        assertEquals(sha256("securityId=abc&mid=M1&tid=T2"), client.getDigest(fields));
        assertEquals(sha256("securityId=abc&mid=M1&tid=T2"), client.getDigest("abc", "mid=M1&tid=T2"));
    }

    @Test
    public void inputChecksGiveTheirCodeBeforeAnythingIsSent() throws Exception {
        // Each case empties or changes one field of the valid cup() fixture; cup("") is the case
        // that empties the oid.
        assertEquals(-940, with(cup("X"), "CustomerIp", "").post());
        assertEquals(-901, with(cup("X"), "Mid", "").post());
        assertEquals(-903, cup("").post());
        assertEquals(-902, with(cup("X"), "Tid", "").post());
        assertEquals(-904, with(cup("X"), "TransAmt", "").post());
        assertEquals(-927, with(cup("X"), "TransCode", "02").post());
    }

    @Test
    public void failedConnectionGivesMinus999WithResponseCode921() throws Exception {
        CupApiClient client = cup("CLOSED2");
        // A port that was just released, so the connection fails and the client reports -999 with
        // its own code 921.
        client.setDoname(closedHost());

        assertEquals(-999, client.post());
        assertEquals("921", client.getResponseCode());
    }
}
