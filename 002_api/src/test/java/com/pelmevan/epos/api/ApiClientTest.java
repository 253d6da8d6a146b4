/*
 * Runs this part's ApiClient against a GatewayStub that the class starts itself on a free port, so
 * requests go over HTTPS to a local server that derives each answer from what was sent. client()
 * sets the fields every request carries, plus any further pairs of setter name and value, so each
 * test names exactly what differs. sale() and cup() are valid requests of each kind. Orders stay
 * in the stub's memory for the whole class, so each test uses its own oid.
 */
package com.pelmevan.epos.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.pelmevan.epos.stub.GatewayStub;
import com.sun.net.httpserver.HttpsServer;

public class ApiClientTest {

    static final String SECURITY_ID = "test-security-id";

    static HttpsServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = GatewayStub.start(0, SECURITY_ID, Files.createTempDirectory("epos").toFile());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    /** A client for an order of the stand-in, with each named field set to its value through the setters. */
    static ApiClient client(String oid, String... fields) throws Exception {
        ApiClient client = new ApiClient();
        // Doname is host:port with no scheme. SECURITY_ID has to be the stub's own id, because the
        // stub answers D1 to a digest made with any other.
        client.setDoname("localhost:" + server.getAddress().getPort());
        client.setSecurityId(SECURITY_ID);
        client.setMid("000812345678901");
        client.setOid(oid);
        for (int i = 0; i < fields.length; i += 2) {
            // Each pair is a setter name without its "set" prefix, then the value: "TransAmt",
            // "100" calls setTransAmt("100"). An odd count fails on fields[i + 1].
            ApiClient.class.getMethod("set" + fields[i], String.class).invoke(client, fields[i + 1]);
        }
        return client;
    }

    static ApiClient sale(String oid) throws Exception {
        return client(oid, "Tid", "T0000001", "TransCode", "00", "TransMode", "0", "TransAmt", "100",
                "Pan", "4000000000000002", "ExpireDate", "2812", "CustomerIp", "127.0.0.1");
    }

    static ApiClient cup(String oid) throws Exception {
        return client(oid, "Tid", "T0000001", "TransCode", "00", "TransAmt", "100", "CustomerIp", "127.0.0.1",
                "FrontendUrl", "https://shop.example/return");
    }

    @Test
    public void saleWithTheCardholdersDetailsIsApproved() throws Exception {
        ApiClient client = sale("HOLDER1");
        client.setCardholderName("Mary O'Neil");
        client.setCountry("TW");
        client.setCity("Taipei");
        // These values hold an apostrophe, quotes, & and <>. The stub parses the request XML and
        // digests the parsed values, so a 00 needs both correct escaping and a digest of the raw
        // text.
        client.setAddRess1("5 \"Rose\" Lane & Co <2F>");
        client.setPostalCode("100");
        client.setEmail("mary@example.com");

        assertEquals(2, client.post());
        assertEquals("00", client.getResponseCode());
        assertEquals(6, client.getApproveCode().length());
    }

    @Test
    public void aClientLeftAsMadePrintsNothingAndKeepsItsPortForTheNextRequest() throws Exception {
        ApiClient client = sale("REUSE1");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(2, client.post());
            // Only Mid and Oid are set again. A 00 from the query shows that Doname and the
            // security id outlive clear, since any other id would get D1.
            client.clear();
            client.setMid("000812345678901");
            client.setOid("REUSE1");
            assertEquals(2, client.query());
        } finally {
            System.setOut(out);
        }
        assertEquals("00", client.getResponseCode());
        assertEquals("", printed.toString());
    }

    @Test
    public void captureAndRefundCarryTheRequestFieldsAndTheQueryFindsTheOrder() throws Exception {
        ApiClient sale = sale("CAPTURE1");
        assertEquals(2, sale.post());
        String approveCode = sale.getApproveCode();

        // Built from client() with only transCode, amount and approveCode, because the stub finds
        // the order by mid and oid and compares its approveCode. requestAmt echoes the 100 sent,
        // execute is Y only on 00, and the stub always sends onus_flag N.
        ApiClient capture = client("CAPTURE1", "TransCode", "02", "TransAmt", "100", "ApproveCode", approveCode);
        assertEquals(2, capture.post());
        assertEquals("00", capture.getResponseCode());
        assertEquals("100", capture.getRequestAmt());
        assertEquals("Y", capture.getExecute());
        assertEquals("N", capture.getOnusFlag());
        assertEquals(8, capture.getRequestDate().length());

        // A refund of 40 against the 100 captured passes the stub's check that refunds stay within
        // captured minus refunded.
        ApiClient refund = client("CAPTURE1", "TransCode", "03", "TransAmt", "40", "ApproveCode", approveCode);
        assertEquals(2, refund.post());
        assertEquals("00", refund.getResponseCode());
        assertEquals("40", refund.getRequestAmt());

        // The query sends no amount, so the transAmt of 100 comes from the stored order.
        ApiClient query = client("CAPTURE1");
        assertEquals(2, query.query());
        assertEquals("00", query.getResponseCode());
        assertEquals(approveCode, query.getApproveCode());
        assertEquals("100", query.getTransAmt());
    }

    @Test
    public void cupOrderGivesThePageThatPostsIt() throws Exception {
        ApiClient client = cup("CUP1");

        // postCup returns 1 and puts a page in getHtml instead of response fields; responseCode 00
        // inside it shows that the stub's digest of the form matched.
        assertEquals(1, client.postCup());
        String html = client.getHtml();
        assertTrue(html, html.startsWith("<html>") && html.endsWith("</html>"));
        assertTrue(html, html.contains("name=\"oid\" value=\"CUP1\""));
        assertTrue(html, html.contains("name=\"responseCode\" value=\"00\""));
    }

    @Test
    public void digestIsSha256OfTheSecurityIdAndTheSortedNonEmptyFields() throws Exception {
        // subMid is empty, so it is dropped, and mid sorts before tid, so both forms hash
        // securityId=abc&mid=M1&tid=T2.
        ApiClient client = client("DIGEST1", "SecurityId", "abc");
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("tid", "T2");
        fields.put("mid", "M1");
        fields.put("subMid", "");
        String expected = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest("securityId=abc&mid=M1&tid=T2".getBytes("UTF-8"))));

        assertEquals(expected, client.getDigest(fields));
        assertEquals(expected, client.getDigest("abc", "mid=M1&tid=T2"));
    }

    @Test
    public void inputChecksGiveTheirCodeBeforeAnythingIsSent() throws Exception {
        // From the Tid case on, each case adds what the one before lacked, so the cases also show
        // the order of the checks. A card check (90) needs Tid, then IdNumber, TransMode, Pan and
        // ExpireDate, and no CustomerIp is asked for up to there. A sale (00) that has a Tid stops
        // at CustomerIp, then at TransAmt.
        assertEquals(-901, client("X", "TransCode", "00", "Mid", "").post());
        assertEquals(-903, client("", "TransCode", "00").post());
        assertEquals(-927, client("X", "TransCode", "07").post());
        assertEquals(-902, client("X", "TransCode", "90").post());
        assertEquals(-940, client("X", "TransCode", "00", "Tid", "T1").post());
        assertEquals(-904, client("X", "TransCode", "00", "Tid", "T1", "CustomerIp", "127.0.0.1").post());
        assertEquals(-953, client("X", "TransCode", "90", "Tid", "T1").post());
        assertEquals(-907, client("X", "TransCode", "90", "Tid", "T1", "IdNumber", "A1").post());
        assertEquals(-906, client("X", "TransCode", "90", "Tid", "T1", "IdNumber", "A1", "TransMode", "1").post());
        assertEquals(-920, client("X", "TransCode", "90", "Tid", "T1", "IdNumber", "A1", "TransMode", "0").post());
        assertEquals(-923, client("X", "TransCode", "90", "Tid", "T1", "IdNumber", "A1", "TransMode", "0", "Pan", "4").post());
        assertEquals(-950, client("X", "TransCode", "03", "TransAmt", "10").post());
        // query checks Mid as well. postCup with only the oid stops at CustomerIp before it looks
        // at Tid, TransCode or TransAmt, and it refuses 90 with -927 even when every other field
        // is present.
        assertEquals(-901, client("X", "Mid", "").query());
        assertEquals(-940, client("X").postCup());
        assertEquals(-927, client("X", "TransCode", "90", "Tid", "T1", "TransAmt", "1", "CustomerIp", "1").postCup());
    }

    @Test
    public void failedConnectionGivesMinus999WithResponseCode921() throws Exception {
        // The port is opened and closed at once, so nothing listens on it. post gives -999, and
        // the client sets responseCode 921 itself because no gateway answered.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        ApiClient client = sale("CLOSED1");
        client.setDoname("localhost:" + socket.getLocalPort());

        assertEquals(-999, client.post());
        assertEquals("921", client.getResponseCode());
    }
}
