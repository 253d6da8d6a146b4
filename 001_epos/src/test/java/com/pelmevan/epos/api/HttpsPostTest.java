/*
 * Checks HttpsPost by posting JSON to the GatewayStub, which sends back the same body for any path
 * it does not handle, so the reply must equal the request.
 */
package com.pelmevan.epos.api;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import org.junit.Test;

import com.pelmevan.epos.StandIn;

public class HttpsPostTest extends StandIn {

    @Test
    public void jsonIsPostedAndTheReplyReturned() throws Exception {
        String json = "{\"mid\":\"" + MID + "\",\"oid\":\"JSON1\",\"transAmt\":\"100\"}";

        assertEquals(json, new HttpsPost().post(json, "https://" + host() + "/epos/json", 10000));
    }

    @Test
    public void aReplyOfSeveralReadsComesBackWhole() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 10000; i++) {
            text.append("\u4e2d");
        }
        // Each of the 10000 characters is three bytes in UTF-8, so this body is 30000 bytes
        // against the 10000 of the nested one. Both are larger than the stub's 4096-byte read
        // buffer and must still come back whole.
        String nested = "{\"order\":{\"oid\":\"JSON2\"},\"note\":\"" + text.toString().replace('\u4e2d', 'x') + "\"}";
        String chinese = "{\"oid\":\"JSON3\",\"note\":\"" + text + "\"}";

        assertEquals(nested, new HttpsPost().post(nested, "https://" + host() + "/epos/json", 10000));
        assertEquals(chinese, new HttpsPost().post(chinese, "https://" + host() + "/epos/json", 10000));
    }

    @Test(expected = IOException.class)
    public void aFailedConnectionIsThrown() throws Exception {
        new HttpsPost().post("{}", "https://" + closedHost() + "/epos/json", 10000);
    }
}
