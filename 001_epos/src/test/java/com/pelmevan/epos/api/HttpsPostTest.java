package com.pelmevan.epos.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.pelmevan.epos.StandIn;

public class HttpsPostTest extends StandIn {

    @Test
    public void jsonIsPostedAndTheReplyReturned() throws Exception {
        String json = "{\"mid\":\"" + MID + "\",\"oid\":\"JSON1\",\"transAmt\":\"100\"}";

        assertEquals(json, new HttpsPost().post(json, "https://" + host() + "/epos/json", 10000));
    }
}
