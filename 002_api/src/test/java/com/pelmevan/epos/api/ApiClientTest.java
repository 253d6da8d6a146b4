package com.pelmevan.epos.api;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelmevan.epos.stub.GatewayStub;
import com.sun.net.httpserver.HttpsServer;

public class ApiClientTest {

    static final String SECURITY_ID = "test-security-id";
    static final String MID = "000812345678901";

    static HttpsServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = GatewayStub.start(0, SECURITY_ID, Files.createTempDirectory("epos").toFile());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    static ApiClient client() {
        ApiClient client = new ApiClient();
        client.setDebug(false);
        client.setDoname("localhost:" + server.getAddress().getPort());
        client.setSecurityId(SECURITY_ID);
        client.setMid(MID);
        return client;
    }

    static ApiClient sale(String oid) {
        ApiClient client = client();
        client.setTid("T0000001");
        client.setOid(oid);
        client.setTransCode("00");
        client.setTransMode("0");
        client.setTransAmt("100");
        client.setPan("4000000000000002");
        client.setExpireDate("2812");
        client.setCustomerIp("127.0.0.1");
        return client;
    }

    @Test
    public void saleWithTheCardholdersDetailsIsApproved() throws Exception {
        ApiClient client = sale("HOLDER1");
        client.setCardholderName("Mary O'Neil");
        client.setCountry("TW");
        client.setCity("Taipei");
        client.setAddRess1("5 \"Rose\" Lane & Co <2F>");
        client.setPostalCode("100");
        client.setEmail("mary@example.com");

        assertEquals(2, client.post());
        assertEquals("00", client.getResponseCode());
        assertEquals(6, client.getApproveCode().length());
    }
}
