/*
 * Stand-in for the EPOS card-payment gateway and its file transfer server, which cannot be had here:
 * a small HTTPS server on localhost that works out every answer from what the clients send. A path is
 * matched by its last segment:
 *   APIRequest            MD=APIRequest, transCode 00 authorises an order, 01 cancels that
 *                         authorisation, 90 checks a card; MD=ExecuteQuery answers the order's state
 *   CaptureRefundRequest  by the order's approveCode: 02 capture, 03 refund, 05 cancel the capture,
 *                         06 cancel the refund
 *   CupRequest            a UnionPay order; an HTML page whose form posts it to frontendUrl
 *   FileTransfer          perform=APIUPLOAD keeps a merchant's file; perform=APIDOWNLOAD lists them
 *                         (FILENAME empty) or sends one
 *   any other path        a JSON POST: the same object back
 * Its key is localhost.p12 beside it on the class path (password changeit), made once with keytool for
 * localhost and 127.0.0.1. Orders are kept in memory; files in the folder, one folder a merchant.
 * Usage: GatewayStub [port, 8443] [merchant's securityId] [folder for files, "files"]
 */
package com.pelmevan.epos.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GatewayStub implements HttpHandler {

    /** The stand-in's response codes and why it answers each. */
    private static final Map<String, String> MESSAGES = new HashMap<String, String>();
    static {
        MESSAGES.put("00", "Approved");
        MESSAGES.put("D1", "Digest does not match");
        MESSAGES.put("T1", "Unknown transCode");
        MESSAGES.put("O1", "No such order");
        MESSAGES.put("O2", "Order already authorised");
        MESSAGES.put("C1", "approveCode does not match the order");
        MESSAGES.put("A1", "Amount over what the order allows");
        MESSAGES.put("S1", "Order is not in a state for this");
    }

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final String securityId;
    private final File folder;
    private final Map<String, Map<String, String>> orders = new HashMap<String, Map<String, String>>();
    private final Random random = new Random();

    public GatewayStub(String securityId, File folder) {
        this.securityId = securityId;
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                args.length > 1 ? args[1] : "", new File(args.length > 2 ? args[2] : "files"));
        System.out.println("EPOS stand-in on https://localhost:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on localhost; port 0 takes a free one. */
    public static HttpsServer start(int port, String securityId, File folder) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        InputStream in = GatewayStub.class.getResourceAsStream("/localhost.p12");
        keys.load(in, PASSWORD);
        in.close();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new GatewayStub(securityId, folder));
        server.start();
        return server;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            byte[] body = readAll(exchange.getRequestBody());
            String text = new String(body, StandardCharsets.UTF_8);

            if ("APIRequest".equals(name) || "CaptureRefundRequest".equals(name)) {
                Map<String, String> form = form(text);
                reply(exchange, 200, "text/xml; charset=UTF-8", transaction(form.get("MD"), item(form.get("RequestXML"))));
            } else if ("CupRequest".equals(name)) {
                reply(exchange, 200, "text/html; charset=UTF-8", cup(form(text)));
            } else if ("FileTransfer".equals(name)) {
                fileTransfer(exchange, form(exchange.getRequestURI().getRawQuery()), body);
            } else {
                reply(exchange, 200, "application/json; charset=UTF-8", text);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain; charset=UTF-8", e.toString());
        }
    }

    private String transaction(String md, Map<String, String> item) {
        String key = item.get("mid") + "/" + item.get("oid");
        Map<String, String> order = orders.get(key);
        String transCode = item.get("transCode");
        BigDecimal amount = amount(item.get("transAmt"));
        String code = "00";

        if (!digest(item).equals(item.get("digest"))) {
            code = "D1";
        } else if ("ExecuteQuery".equals(md)) {
            code = order == null ? "O1" : "00";
        } else if ("00".equals(transCode)) {
            if (order != null && !order.containsKey("cancelled")) {
                code = "O2";
            } else {
                order = newOrder(item);
                orders.put(key, order);
            }
        } else if ("90".equals(transCode)) {
            order = newOrder(item);  // a card check: approved, but no order to keep
        } else if (order == null) {
            code = "O1";
        } else if (order.containsKey("cancelled")) {
            code = "S1";
        } else if ("01".equals(transCode)) {
            if (amount(order.get("captureAmt")).signum() > 0) {
                code = "S1";
            } else {
                order.put("cancelled", "Y");
            }
        } else if (!order.get("approveCode").equals(item.get("approveCode"))) {
            code = "C1";
        } else {
            BigDecimal captured = amount(order.get("captureAmt"));
            BigDecimal refunded = amount(order.get("refundAmt"));
            if ("02".equals(transCode)) {
                code = amount.compareTo(amount(order.get("transAmt")).subtract(captured)) > 0 ? "A1" : "00";
                captured = captured.add(amount);
            } else if ("03".equals(transCode)) {
                code = amount.compareTo(captured.subtract(refunded)) > 0 ? "A1" : "00";
                refunded = refunded.add(amount);
            } else if ("05".equals(transCode)) {
                code = captured.signum() == 0 || refunded.signum() > 0 ? "S1" : "00";
                captured = BigDecimal.ZERO;
            } else if ("06".equals(transCode)) {
                code = refunded.signum() == 0 ? "S1" : "00";
                refunded = BigDecimal.ZERO;
            } else {
                code = "T1";
            }
            if ("00".equals(code)) {
                order.put("captureAmt", captured.toPlainString());
                order.put("refundAmt", refunded.toPlainString());
            }
        }

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<xmlroot><xmlhead /><xmlbody><group PCODE=\"TOP\"><item");
        for (String name : new String[] { "mid", "tid", "oid", "transCode", "transDate", "transTime", "transAmt",
                "approveCode", "captureAmt", "refundAmt" }) {
            String value = order != null && order.containsKey(name) ? order.get(name) : item.get(name);
            xml.append(' ').append(name).append("=\"").append(value == null ? "" : value).append('"');
        }
        xml.append(" responseCode=\"").append(code).append("\" responseMsg=\"").append(MESSAGES.get(code))
                .append("\" onus_flag=\"N\" requestDate=\"").append(now("yyyyMMdd"))
                .append("\" requestAmt=\"").append(amount.toPlainString())
                .append("\" execute=\"").append("00".equals(code) ? "Y" : "N")
                .append("\" /></group></xmlbody></xmlroot>");
        return xml.toString();
    }

    private Map<String, String> newOrder(Map<String, String> item) {
        Map<String, String> order = new HashMap<String, String>();
        order.put("tid", item.get("tid"));
        order.put("transAmt", amount(item.get("transAmt")).toPlainString());
        order.put("approveCode", String.format("%06d", random.nextInt(1000000)));
        order.put("transDate", now("yyyyMMdd"));
        order.put("transTime", now("HHmmss"));
        order.put("captureAmt", "0");
        order.put("refundAmt", "0");
        return order;
    }

    private String cup(Map<String, String> form) {
        String code = digest(form).equals(form.get("digest")) ? "00" : "D1";
        form.put("responseCode", code);
        form.put("responseMsg", MESSAGES.get(code));
        StringBuilder html = new StringBuilder("<html><body onload=\"document.forms[0].submit()\">"
                + "<form method=\"post\" action=\"" + form.get("frontendUrl") + "\">");
        for (String name : new String[] { "mid", "tid", "oid", "transCode", "transAmt", "responseCode", "responseMsg" }) {
            html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(form.get(name)).append("\">");
        }
        return html.append("</form></body></html>").toString();
    }

    private void fileTransfer(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        String merchant = query.get("MERCHANTID");
        File dir = new File(folder, merchant);
        String name = query.get("FILENAME");

        if ("APIUPLOAD".equals(query.get("perform"))) {
            // One multipart part: its header names the file, its content runs to the next boundary.
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int head = text.indexOf(boundary);
            int start = text.indexOf("\r\n\r\n", head) + 4;
            int nameAt = text.indexOf("filename=\"", head) + "filename=\"".length();
            name = new File(text.substring(nameAt, text.indexOf('"', nameAt))).getName();
            byte[] data = text.substring(start, text.indexOf("\r\n" + boundary, start)).getBytes(StandardCharsets.ISO_8859_1);
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), data);
            reply(exchange, 200, "text/plain; charset=UTF-8", "Kept " + name + " (" + data.length + " bytes) for merchant " + merchant + "\n");
        } else if (name == null || name.length() == 0) {
            String date = query.get("RSPFILEDATE");
            StringBuilder list = new StringBuilder();
            File[] files = dir.listFiles();
            if (files != null) {
                Arrays.sort(files);
                for (File file : files) {
                    if (date == null || date.length() == 0
                            || date.equals(new SimpleDateFormat("yyyyMMdd").format(new Date(file.lastModified())))) {
                        list.append("FILENAME=\"").append(file.getName()).append("\" \n");
                    }
                }
            }
            reply(exchange, 200, "text/plain; charset=UTF-8", list.length() > 0 ? list.toString() : "No files\n");
        } else {
            File file = new File(dir, new File(name).getName());
            if (!file.isFile()) {
                reply(exchange, 404, "text/plain; charset=UTF-8", "No file " + name + "\n");
                return;
            }
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + file.getName());
            reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    /** The clients' digest: SHA-256 hex of securityId=id& and the non-empty fields sorted by name. */
    private String digest(Map<String, String> fields) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<String, String>(fields).entrySet()) {
            String name = field.getKey();
            if (field.getValue().length() > 0 && !"builder".equals(name) && !"digest".equals(name) && !"MD".equals(name)) {
                text.append(text.length() > 0 ? "&" : "").append(name).append('=').append(field.getValue());
            }
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(("securityId=" + securityId + "&" + text).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> item(String xml) throws Exception {
        NamedNodeMap attributes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("item").item(0).getAttributes();
        Map<String, String> item = new HashMap<String, String>();
        for (int i = 0; i < attributes.getLength(); i++) {
            item.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
        }
        return item;
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static BigDecimal amount(String value) {
        return value == null || value.length() == 0 ? BigDecimal.ZERO : new BigDecimal(value);
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
