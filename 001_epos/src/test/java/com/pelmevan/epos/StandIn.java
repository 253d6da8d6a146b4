package com.pelmevan.epos;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import com.pelmevan.epos.stub.GatewayStub;
import com.sun.net.httpserver.HttpsServer;

/** Starts the stand-in gateway for the tests of a class, on a free port of localhost. */
public abstract class StandIn {

    protected static final String SECURITY_ID = "test-security-id";
    protected static final String MID = "000812345678901";

    private static HttpsServer server;

    @BeforeClass
    public static void startStandIn() throws Exception {
        server = GatewayStub.start(0, SECURITY_ID, Files.createTempDirectory("epos").toFile());
    }

    @AfterClass
    public static void stopStandIn() {
        server.stop(0);
    }

    protected static String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** A port of localhost that nothing listens on. */
    protected static String closedHost() throws IOException {
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "localhost:" + socket.getLocalPort();
    }

    /** Sets each named field of a client to its value, through the client's setters. */
    protected static <T> T with(T client, String... fields) throws Exception {
        for (int i = 0; i < fields.length; i += 2) {
            client.getClass().getMethod("set" + fields[i], String.class).invoke(client, fields[i + 1]);
        }
        return client;
    }

    protected static String sha256(String text) throws Exception {
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))));
    }
}
