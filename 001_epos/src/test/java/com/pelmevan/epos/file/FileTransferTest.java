/*
 * Runs FileUpload and FileDownload as separate Java processes against the GatewayStub, each in its
 * own temporary working directory, and checks their exit codes and the files they leave behind.
 * One uploaded file is text and the other raw bytes, and the download must reproduce both exactly.
 */
package com.pelmevan.epos.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.pelmevan.epos.StandIn;

public class FileTransferTest extends StandIn {

    /** Runs a program as its users do, in the given working directory, and gives its exit code. */
    static int run(File dir, String program, String... args) throws Exception {
        // The child gets this JVM's trust store settings and class path, so it can load the
        // programs and trust the stub's certificate as the tests do.
        List<String> command = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-cp", System.getProperty("java.class.path"), "com.pelmevan.epos.file." + program));
        command.addAll(Arrays.asList(args));
        // Output goes to a temporary log file rather than a pipe that nothing reads, so a child
        // that prints a lot cannot block before waitFor returns its exit code.
        return new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
                .redirectOutput(File.createTempFile(program, ".log")).start().waitFor();
    }

    @Test
    public void downloadSavesEachFileThatWasUploadedForTheMerchant() throws Exception {
        String host = host();
        File upload = Files.createTempDirectory("upload").toFile();
        byte[] first = "first file\r\n".getBytes("UTF-8");
        // Holds 0xff, CR LF and two dashes, bytes that a multipart body or a text conversion could
        // alter. The stub reads the body as ISO-8859-1, which keeps every byte value.
        byte[] second = { 0, 1, 2, (byte) 0xff, '\r', '\n', '-', '-' };
        Files.write(new File(upload, "000812345678901.dat").toPath(), first);
        Files.write(new File(upload, "000812345678901.rsp").toPath(), second);

        assertEquals(0, run(upload, "FileUpload", "Internet", "000812345678901", host));
        assertEquals(0, run(upload, "FileUpload", "Leased", "000812345678901.rsp", host));

        File download = Files.createTempDirectory("download").toFile();
        assertEquals(0, run(download, "FileDownload", "Internet", "000812345678901", host));
        assertArrayEquals(first, Files.readAllBytes(new File(download, "000812345678901.dat").toPath()));
        assertArrayEquals(second, Files.readAllBytes(new File(download, "000812345678901.rsp").toPath()));
    }

    @Test
    public void usageErrorsExitWithTheirCodes() throws Exception {
        File dir = Files.createTempDirectory("usage").toFile();
        Files.write(new File(dir, "000812345678901.dat").toPath(), new byte[] { 1 });

        // A missing host argument or an unknown mode gives 99, a file absent from the working
        // directory gives 98, and a host written with a scheme gives 97.
        assertEquals(99, run(dir, "FileUpload", "Internet", "000812345678901.dat"));
        assertEquals(99, run(dir, "FileUpload", "Modem", "000812345678901.dat", "localhost"));
        assertEquals(98, run(dir, "FileUpload", "Internet", "000812345678999.dat", "localhost"));
        assertEquals(97, run(dir, "FileUpload", "Internet", "000812345678901.dat", "https://localhost"));
        assertEquals(99, run(dir, "FileDownload", "Internet", "12345", "localhost"));
        assertEquals(97, run(dir, "FileDownload", "Internet", "000812345678901", "http://localhost"));
    }
}
