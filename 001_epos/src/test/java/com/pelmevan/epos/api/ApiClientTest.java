/*
 * Runs ApiClient against the GatewayStub that StandIn starts for the class, so every request goes
 * over HTTPS to a local server that works out its answer from what was sent. The fixtures client,
 * sale and cup each build a client for one order. with(...) then overrides single fields, so each
 * test differs from a valid request only in the fields it names. Orders stay in the stub's memory
 * for the whole class, so each test uses its own oid; the stub answers O2 to a second sale on an
 * order that is already authorised.
 */
package com.pelmevan.epos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.pelmevan.epos.StandIn;

public class ApiClientTest extends StandIn {

    /**
     * SECURITY_ID must be the stub's own id, because the stub answers D1 to a digest made with any
     * other id.
     */
    static ApiClient client(String oid) {
        ApiClient client = new ApiClient();
        client.setDoname(host());
        client.setSecurityId(SECURITY_ID);
        client.setMid(MID);
        client.setOid(oid);
        return client;
    }

    /**
     * A sale that passes every input check; each case in
     * inputChecksGiveTheirCodeBeforeAnythingIsSent changes one of these fields to reach a single
     * code.
     */
    static ApiClient sale(String oid) throws Exception {
        return with(client(oid), "Tid", "T0000001", "TransCode", "00", "TransMode", "0", "TransAmt", "100",
                "Pan", "4000000000000002", "ExpireDate", "2812", "CustomerIp", "127.0.0.1");
    }

    static ApiClient cup(String oid) throws Exception {
        return with(client(oid), "Tid", "T0000001", "TransCode", "00", "TransAmt", "100", "CustomerIp", "127.0.0.1",
                "FrontendUrl", "https://shop.example/return");
    }

    /** Sends an order's transCode for its approveCode and gives the gateway's response code. */
    static String send(String oid, String transCode, String transAmt, String approveCode) throws Exception {
        // Starts from client() rather than sale(), so only Mid, Oid and the given fields are set;
        // a null argument is passed to its setter unchanged.
        ApiClient client = with(client(oid), "TransCode", transCode, "TransAmt", transAmt, "ApproveCode", approveCode);
        assertEquals(2, client.post());
        return client.getResponseCode();
    }

    @Test
    public void saleIsAuthorisedAndReadThroughTheGetters() throws Exception {
        ApiClient client = sale("SALE1");

        assertEquals(2, client.post());
        assertEquals("00", client.getResponseCode());
        assertEquals("SALE1", client.getOid());
        assertEquals("100", client.getTransAmt());
        assertEquals(6, client.getApproveCode().length());
        assertEquals(8, client.getTransDate().length());
    }

    @Test
    public void valuesWithXmlMarkupAreSentEscaped() throws Exception {
        // Raw & and <> would break the stub's XML parse. A 00 also shows that the digest covered
        // the unescaped URL, because the stub digests the parsed attribute values.
        ApiClient client = with(sale("ESCAPE1"), "FrontendUrl", "https://shop.example/return?a=1&b=<2>");

        assertEquals(2, client.post());
        assertEquals("00", client.getResponseCode());
    }

    @Test
    public void aClientLeftAsMadePrintsNothingAndKeepsItsPortForTheNextRequest() throws Exception {
        ApiClient client = sale("REUSE1");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(2, client.post());
            // Only Mid and Oid are set again after clear. The query still getting 00 shows that
            // Doname and the security id survive clear; with any other id the stub would answer
            // D1.
            client.clear();
            with(client, "Mid", MID, "Oid", "REUSE1");
            assertEquals(2, client.query());
        } finally {
            System.setOut(out);
        }
        assertEquals("00", client.getResponseCode());
        assertEquals("", printed.toString());
    }

    @Test
    public void authorisationIsCancelledAndCardChecked() throws Exception {
        assertEquals(2, sale("CANCEL1").post());
        assertEquals("00", send("CANCEL1", "01", null, null));

        // IdNumber is set because a card check (90) without it stops at -953, as the input checks
        // show.
        ApiClient check = with(sale("CHECK1"), "TransCode", "90", "TransAmt", "", "IdNumber", "A123456789");
        assertEquals(2, check.post());
        assertEquals("00", check.getResponseCode());
    }

    @Test
    public void captureRefundAndTheirCancelsShowInTheQuery() throws Exception {
        ApiClient sale = sale("CAPTURE1");
        assertEquals(2, sale.post());
        String approveCode = sale.getApproveCode();

        // Trace of the stub's totals on a 100 order: capture 100, refund 40, cancel the refund
        // (refunded 0), cancel the capture (captured 0), capture 80, refund 30, so the query reads
        // 80 and 30. The refund cancel must come before the capture cancel, because the stub
        // answers S1 to a capture cancel while anything is refunded.
        assertEquals("00", send("CAPTURE1", "02", "100", approveCode));
        assertEquals("00", send("CAPTURE1", "03", "40", approveCode));
        assertEquals("00", send("CAPTURE1", "06", null, approveCode));
        assertEquals("00", send("CAPTURE1", "05", null, approveCode));
        assertEquals("00", send("CAPTURE1", "02", "80", approveCode));
        assertEquals("00", send("CAPTURE1", "03", "30", approveCode));

        ApiClient query = client("CAPTURE1");
        assertEquals(2, query.query());
        assertEquals("00", query.getResponseCode());
        assertEquals(approveCode, query.getApproveCode());
        assertEquals("80", query.getCaptureAmt());
        assertEquals("30", query.getRefundAmt());
    }

    @Test
    public void cupOrderGivesThePageThatPostsIt() throws Exception {
        ApiClient client = cup("CUP1");

        // postCup returns 1 and leaves an HTML page in getHtml; the stub puts responseCode 00 in
        // that page only when its digest of the form matches.
        assertEquals(1, client.postCup());
        String html = client.getHtml();
        assertTrue(html, html.startsWith("<html>") && html.endsWith("</html>"));
        assertTrue(html, html.contains("action=\"https://shop.example/return\""));
        assertTrue(html, html.contains("name=\"oid\" value=\"CUP1\""));
        assertTrue(html, html.contains("name=\"responseCode\" value=\"00\""));
    }

    @Test
    public void digestIsSha256OfTheSecurityIdAndTheSortedNonEmptyFields() throws Exception {
        // subMid is empty, so it is dropped, and mid sorts before tid, which gives
        // securityId=abc&mid=M1&tid=T2. The two-argument form takes the already joined string.
        ApiClient client = client("DIGEST1");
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
        // Each case breaks one field of sale(), so the expected code belongs to that field's
        // check. For example, an empty TransAmt gives -904 on a sale but -953 once TransCode is
        // 90. A capture (02) built from sale(), which sets no ApproveCode, gives -950.
        assertEquals(-901, with(sale("X"), "Mid", "").post());
        assertEquals(-903, with(sale("X"), "Oid", "").post());
        assertEquals(-927, with(sale("X"), "TransCode", "07").post());
        assertEquals(-902, with(sale("X"), "Tid", "").post());
        assertEquals(-940, with(sale("X"), "CustomerIp", "").post());
        assertEquals(-904, with(sale("X"), "TransAmt", "").post());
        assertEquals(-953, with(sale("X"), "TransCode", "90", "TransAmt", "").post());
        assertEquals(-907, with(sale("X"), "TransMode", "3").post());
        assertEquals(-906, with(sale("X"), "TransMode", "1").post());
        assertEquals(-920, with(sale("X"), "Pan", "").post());
        assertEquals(-923, with(sale("X"), "ExpireDate", "").post());
        assertEquals(-950, with(sale("X"), "TransCode", "02", "TransAmt", "10").post());
        assertEquals(-903, client("").query());
        assertEquals(-940, with(cup("X"), "CustomerIp", "").postCup());
        assertEquals(-927, with(cup("X"), "TransCode", "90").postCup());
    }

    @Test
    public void failedConnectionGivesMinus999WithResponseCode921() throws Exception {
        ApiClient client = sale("CLOSED1");
        // closedHost gives a port that has just been released, so nothing answers. post gives
        // -999, and the client sets responseCode 921 itself.
        client.setDoname(closedHost());

        assertEquals(-999, client.post());
        assertEquals("921", client.getResponseCode());
    }
}
