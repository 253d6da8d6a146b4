/*
 * Builds payment, capture/refund, card-scheme and query requests from a shared parameter map and
 * posts them as form-encoded HTTP over a TLS socket. Callers fill the map through the setters and
 * set the host and securityId, then call post, postCup or query. Each of these validates the map,
 * embeds a SHA-256 digest of the securityId plus the sorted non-empty map entries, and hands the
 * body to send. send writes a raw HTTP/1.1 request, reads until a closing XML or HTML tag, and
 * stores the result back into the same map. The getters then read the reply.
 */
package com.pelmevan.epos.api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ApiClient
{
    /**
     * Lower-case hex alphabet indexed by a 4-bit nibble value in toHexString.
     */
    private static char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Single store shared by the request setters, the digest, the XML builders and the response
     * parser; a parsed XML reply replaces its whole contents.
     */
    private Map params = new HashMap();;

    /**
     * Server name, optionally followed by ":port"; send splits it and uses 443 when no port is
     * given.
     */
    private String host = "";

    private String baseUrl = "";

    /**
     * These paths are built from baseUrl when the object is created, so with the empty baseUrl
     * they are plain request targets such as "/APIRequest" in the POST line.
     */
    private String apiRequestUrl = baseUrl + "/APIRequest";

    private String captureRefundUrl = baseUrl + "/CaptureRefundRequest";

    private String cupUrl = baseUrl + "/CupRequest";

    /**
     * Milliseconds, 405000 = 405 seconds; used both as the socket read timeout and as the overall
     * deadline of the response loop.
     */
    private int timeout = 405000;

    private Date logDate = null;

    private SimpleDateFormat logFormat = null;

    private String securityId;

    private String providerName = "com.ibm.jsse.JSSEProvider";

    /**
     * Reused across reads; each read fills at most its 9000 bytes.
     */
    private byte readBuffer[] = new byte[9000];

    /**
     * Sent both as the builder attribute of every XML item and as the User-Agent header.
     */
    private final static String BUILDER = "JavaApi";

    private boolean debug = false;

    public ApiClient() {
    }

    /**
     * Like every setter that goes through putParam, a null argument is ignored and leaves any
     * earlier value in place; use clear to drop values.
     */
    public void setMid(String val) {
        putParam("mid", val);
    }

    public void setSubMid(String val) {
        putParam("subMid", val);
    }

    public void setTid(String val) {
        putParam("tid", val);
    }

    public void setOid(String val) {
        putParam("oid", val);
    }

    public void setPan(String val) {
        putParam("pan", val);
    }

    public void setIdNumber(String val) {
        putParam("idNumber", val);
    }

    public void setExpireDate(String val) {
        putParam("expireDate", val);
    }

    public void setCvv2(String val) {
        putParam("cvv2", val);
    }

    public void setTransCode(String val) {
        putParam("transCode", val);
    }

    public void setTransMode(String val) {
        putParam("transMode", val);
    }

    public void setTransAmt(String val) {
        putParam("transAmt", val);
    }

    public void setInstallment(String val) {
        putParam("installment", val);
    }

    public void setApproveCode(String val) {
        putParam("approveCode", val);
    }

    public void setFrontendUrl(String val) {
        putParam("frontendUrl", val);
    }

    public void setCustomerIp(String val) {
        putParam("customerIp", val);
    }

    public void setMemberId(String val) {
        putParam("memberId", val);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setCardholderName(String val) {
        putParam("CARDHOLDER_NAME", val);
    }

    public void setCountry(String val) {
        putParam("COUNTRY", val);
    }

    public void setCity(String val) {
        putParam("CITY", val);
    }

    public void setAddRess1(String val) {
        putParam("ADDRESS1", val);
    }

    public void setAddRess2(String val) {
        putParam("ADDRESS2", val);
    }

    public void setAddRess3(String val) {
        putParam("ADDRESS3", val);
    }

    public void setPostalCode(String val) {
        putParam("POSTAL_CODE", val);
    }

    public void setEmail(String val) {
        putParam("EMAIL", val);
    }

    /**
     * Getters return "" rather than null when the key is absent, so callers can test length
     * without a null check.
     */
    public String getCustomerIp() {
        return getParam("customerIp");
    }

    public String getMemberId() {
        return getParam("memberId");
    }

    public String getFrontendUrl() {
        return getParam("frontendUrl");
    }

    /**
     * Present only after send got an HTML reply; an XML reply clears the map, so it is then "".
     */
    public String getHtml() {
        return getParam("html");
    }

    public String getMid() {
        return getParam("mid");
    }

    public String getSubMid() {
        return getParam("subMid");
    }

    public String getTid() {
        return getParam("tid");
    }

    public String getOid() {
        return getParam("oid");
    }

    public String getPan() {
        return getParam("pan");
    }

    public String getIdNumber() {
        return getParam("idNumber");
    }

    public String getExpireDate() {
        return getParam("expireDate");
    }

    public String getCvv2() {
        return getParam("cvv2");
    }

    public String getTransCode() {
        return getParam("transCode");
    }

    public String getTransMode() {
        return getParam("transMode");
    }

    public String getTransAmt() {
        return getParam("transAmt");
    }

    public String getInstallment() {
        return getParam("installment");
    }

    public String getTransDate() {
        return getParam("transDate");
    }

    public String getTransTime() {
        return getParam("transTime");
    }

    public String getApproveCode() {
        return getParam("approveCode");
    }

    public String getResponseCode() {
        return getParam("responseCode");
    }

    public String getResponseMsg() {
        return getParam("responseMsg");
    }

    public String getInstallmentType() {
        return getParam("installmentType");
    }

    public String getFirstAmt() {
        return getParam("firstAmt");
    }

    public String getEachAmt() {
        return getParam("eachAmt");
    }

    public String getFee() {
        return getParam("fee");
    }

    public String getRedeemType() {
        return getParam("redeemType");
    }

    public String getRedeemUsed() {
        return getParam("redeemUsed");
    }

    public String getRedeemBalance() {
        return getParam("redeemBalance");
    }

    public String getCreditAmt() {
        return getParam("creditAmt");
    }

    public String getOnusFlag() {
        return getParam("onus_flag");
    }

    public String getSecureStatus() {
        return getParam("secureStatus");
    }

    public String getRequestDate() {
        return getParam("requestDate");
    }

    public String getRequestAmt() {
        return getParam("requestAmt");
    }

    public String getExecute() {
        return getParam("execute");
    }

    /**
     * Accepts "name" or "name:port"; the field is not changed by send, so the port is kept for
     * later requests.
     */
    public void setDoname(String val) {
        host = val;
    }

    /**
     * Prefixed to the digest input as "securityId=<value>&"; must be set before any request, as
     * the digest is computed while the body is built.
     */
    public void setSecurityId(String val) {
        securityId = val;
    }

    public void setProvider(String val) {
        providerName = val;
    }

    /**
     * Skipping null keeps the map free of null values, which map2PlainText and getParam rely on
     * only loosely since both also treat null as absent.
     */
    private void putParam(String key, Object val) {
        if(val==null)
            return;
        params.put(key, val);
    }

    /**
     * Needed between transactions, because request values otherwise stay in the map and are
     * included in the next digest.
     */
    public void clear() {
        params.clear();
    }

    private String getParam(String name) {
        Object val = params.get(name);
        if(val==null)
            return "";
        else
            return val.toString();
    }

    /**
     * Escapes the five XML special characters so a value fits inside a double-quoted attribute;
     * for example a value a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
     */
    private String xmlParam(String name) {
        String val = getParam(name);
        StringBuffer sb = new StringBuffer(val.length());
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Sends a form body with fixed fields rather than XML, and is validated by checkCupParams
     * through the AP_NORMAL action; returns send's status or a negative error code.
     */
    public int postCup() throws Exception {
        StringBuffer buf = new StringBuffer();

        buf.setLength(0);

        buf.append(encodeParam("MD", "APIRequest"));
        buf.append('&');
        buf.append(encodeParam("mid", getParam("mid")));
        buf.append('&');
        buf.append(encodeParam("subMid", getParam("subMid")));
        buf.append('&');
        buf.append(encodeParam("tid", getParam("tid")));
        buf.append('&');
        buf.append(encodeParam("oid", getParam("oid")));
        buf.append('&');
        buf.append(encodeParam("transCode", getParam("transCode")));
        buf.append('&');
        buf.append(encodeParam("transAmt", getParam("transAmt")));
        buf.append('&');
        buf.append(encodeParam("customerIp", getParam("customerIp")));
        buf.append('&');
        buf.append(encodeParam("frontendUrl", getParam("frontendUrl")));
        buf.append('&');
        // The digest covers every non-empty entry in the map, not just the fields listed above, so
        // any extra values set earlier change it.
        buf.append(encodeParam("digest", this.getDigest(params)));

        return send(cupUrl, buf.toString(), AP_NORMAL);
    }

    /**
     * Chooses the endpoint and the XML attribute set from transCode, wraps the XML in a RequestXML
     * form field and lets send validate it with checkApiParams.
     */
    public int post() throws Exception {
        StringBuffer buf = new StringBuffer();
        String url = null;
        String reqs;

        // Codes 00, 01 and 90 carry the full card and cardholder attribute set to the API
        // endpoint; all other codes go to the capture/refund endpoint.
        if("00".equals(getTransCode()) || "01".equals(getTransCode()) || "90".equals(getTransCode())) {
            url = apiRequestUrl;

            reqs = "<xmlroot><xmlhead /><xmlbody><group PCODE=\"TOP\">"
                 + "<item builder=\"" + BUILDER + "\" mid=\"" + xmlParam("mid") + "\" subMid=\"" + xmlParam("subMid") + "\" "
                 + " tid=\"" + xmlParam("tid") + "\" oid=\"" + xmlParam("oid")
                 + "\" memberId=\"" + xmlParam("memberId") + "\" pan=\"" + xmlParam("pan") + "\" idNumber=\"" + xmlParam("idNumber")
                 + "\" expireDate=\"" + xmlParam("expireDate")
                 + "\" cvv2=\"" + xmlParam("cvv2") + "\" transCode=\"" + xmlParam("transCode") + "\" "
                 + " transMode=\"" + xmlParam("transMode") + "\" transAmt=\"" + xmlParam("transAmt") + "\" "
                 + "installment=\"" + xmlParam("installment") + "\" digest=\"" + this.getDigest(params)
                 + "\" frontendUrl=\"" + xmlParam("frontendUrl") + "\" customerIp=\"" 
                 + xmlParam("customerIp") + "\" CARDHOLDER_NAME=\"" 
                 + xmlParam("CARDHOLDER_NAME") 
                 + "\" COUNTRY=\"" + xmlParam("COUNTRY") 
                 + "\" CITY=\"" + xmlParam("CITY") 
                 + "\" ADDRESS1=\"" + xmlParam("ADDRESS1") 
                 + "\" ADDRESS2=\"" + xmlParam("ADDRESS2") 
                 + "\" ADDRESS3=\"" + xmlParam("ADDRESS3") 
                 + "\" POSTAL_CODE=\"" + xmlParam("POSTAL_CODE") 
                 + "\" EMAIL=\"" + xmlParam("EMAIL") +"\" />"
                 + "</group></xmlbody></xmlroot>";
        } else {
            // Only the mid, oid, amount, approval code and transaction code are sent here, though
            // the digest still spans the whole map.
            url = captureRefundUrl;
            reqs = "<xmlroot><xmlhead /><xmlbody><group PCODE=\"TOP\">"
                 + "<item builder=\"" + BUILDER + "\" mid=\"" + xmlParam("mid") + "\" "
                 + " oid=\"" + xmlParam("oid") + "\" transAmt=\"" + xmlParam("transAmt") + "\" "
                 + " approveCode=\"" + xmlParam("approveCode") + "\" transCode=\"" + xmlParam("transCode") + "\" "
                 + "digest=\"" + this.getDigest(params) + "\" />"
                 + "</group></xmlbody></xmlroot>";
        }
        buf.setLength(0);

        buf.append(encodeParam("MD", "APIRequest"));
        buf.append('&');
        buf.append(encodeParam("RequestXML", reqs));

        // AP_APITX makes send run checkApiParams, which rejects any code outside 00, 01, 90, 02,
        // 03, 05 and 06 with -927 before connecting.
        return send(url, buf.toString(), AP_APITX);
    }

    /**
     * Needs only mid and oid, as checked by checkQueryParams; the PERFORM attribute and the
     * ExecuteQuery form value mark the request as a query.
     */
    public int query() throws Exception {
        StringBuffer buf = new StringBuffer();
        String reqs;

        reqs = "<xmlroot><xmlhead PERFORM=\"QUERY\" /><xmlbody><group PCODE=\"TOP\">"
             + "<item builder=\"" + BUILDER + "\" mid=\"" + xmlParam("mid") + "\" "
             + " oid=\"" + xmlParam("oid") + "\" digest=\"" + this.getDigest(params) + "\" />"
             + "</group></xmlbody></xmlroot>";

        buf.setLength(0);

        buf.append(encodeParam("MD", "ExecuteQuery"));
        buf.append('&');
        buf.append(encodeParam("RequestXML", reqs));

        return send(apiRequestUrl, buf.toString(), AP_EXE);
    }

    /**
     * Action codes select which validator send runs; AP_END is only the initial status and is not
     * a valid action.
     */
    private final static int AP_NORMAL = 3, AP_APITX = 1, AP_EXE = 2, AP_END = 9;

    /**
     * Returns a negative code from validation or connection failure, 1 for an HTML reply stored
     * under "html", or 2 for an XML reply parsed into the map; other failures record response code
     * 921 and are rethrown.
     */
    private int send(String url, String reqs, int action) throws Exception {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        String ip = null;
        String host = this.host; // the field keeps any ":port" for the next request
        StringBuffer buf = new StringBuffer();
        int port = 0;
        int status = AP_END;
        SSLSocket socket = null;

        // Validation comes first, so no connection is opened for a request with missing fields.
        if (action == AP_APITX) {
            status = checkApiParams();

            if (status < 0) {
                return status;
            }
            
        } else if (action == AP_EXE) {
            status = checkQueryParams();

            if (status < 0) {
                return status;
            }
        } else if (action == AP_NORMAL) {
            status = checkCupParams();
            
            if(status < 0) {
            	return status;
            }
        } else {
            // Any action other than the three defined ones returns -900 without touching the
            // network.
            return -900;
        }
        
        try {
            try {
                // Runs on every send; if the first provider class cannot be loaded, any exception
                // falls through to the second, and Security.addProvider leaves an already
                // installed provider unchanged.
                Security.addProvider((Provider) Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance());
            } catch(Exception e) {
                Security.addProvider((Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
            }

            // Passing nulls to init uses the default key and trust managers and random source, so
            // the server is checked against the platform trust store.
            SSLContext sc = SSLContext.getInstance("TLSv1.2"); 
            sc.init(null, null, null);

            SSLSocketFactory sf = sc.getSocketFactory();

            try {
                int pos;

                // host may carry an explicit port as "host:port"
                if ((pos = host.indexOf(':')) > 0) {
                    try {
                        // For "name:8443" the port becomes 8443; a non-numeric suffix such as
                        // "name:x" falls back to 443. A colon at index 0 is not treated as a port
                        // separator.
                        port = Integer.parseInt(host.substring(pos+1));
                    } catch(Exception e) {
                        port = 443;
                    }
                    // Only the local copy loses the port, so the Host header carries the bare
                    // name.
                    host = host.substring(0, pos);
                } else {
                    port = 443;
                }
                // The address is looked up only to be shown in failure messages.
                ip = InetAddress.getByName(host).getHostAddress();
                socket = (SSLSocket) sf.createSocket(host, port);
                // check that the server certificate names the host
                SSLParameters sslParams = socket.getSSLParameters();
                sslParams.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(sslParams);
            } catch (Exception e) {
                e.printStackTrace();
                // Connection failures return -999 and leave code 921 in the map; the outer finally
                // still closes a socket if one was created.
                params.put("responseCode", "921");
                params.put("responseMsg", "連接" + host + "[" + ip + "]"
                        + "失敗 " + e.getMessage());
                log("連接" + host + "[" + ip + "]"
                        + "失敗 " + e.getMessage());
                return -999;
            }

            // Content-Length is taken from the body alone, because the headers are appended to buf
            // before the body.
            buf.append(
                "POST " + url + " HTTP/1.1\r\n" +
                "User-Agent: " + BUILDER + "\r\n" +
                "Host: " + host + "\r\n" +
                "Content-Type: application/x-www-form-urlencoded\r\n" +
                "Content-Length: " + reqs.getBytes().length + "\r\n\r\n");

            // only the headers are logged; the body carries card data
            if(debug)
                log(buf.toString());

            buf.append(reqs);

            reqs = buf.toString();

            // Each blocking read can wait up to the full timeout, so the loop below may overrun
            // endTime by up to one timeout.
            socket.setSoTimeout(timeout);
            socket.setTcpNoDelay(true);

            try {
                out = new BufferedOutputStream(socket.getOutputStream());
                in = new BufferedInputStream(socket.getInputStream());

                // The headers and body are written in one buffered write and flushed before
                // reading starts.
                out.write(reqs.getBytes(), 0, reqs.getBytes().length);
                out.flush();

                int x;
                // Overall deadline for the read loop, measured from after the request was sent.
                long endTime = System.currentTimeMillis() + timeout;

                buf.setLength(0);
                // read until the closing tag arrives, the stream ends or time runs out
                while (System.currentTimeMillis() < endTime) {
                    // Clears the first 8192 bytes before each read; only the x bytes read are
                    // copied out, so the clearing does not affect the result.
                    for (int i=0; i<8192; i++)
                        readBuffer[i] = 0;

                    x = in.read(readBuffer);

                    if (x > -1) {
                        // one char a byte; decoded as UTF-8 once read, so no character is split
                        buf.append(new String(readBuffer, 0, x, "ISO-8859-1"));
                        // Stops as soon as any closing root tag has arrived, without waiting for
                        // the server to close the connection.
                        if ((buf.indexOf("</xmlroot>") >= 0) || (buf.indexOf("</html>") >= 0) || (buf.indexOf("</HTML>") >= 0))
                            break;
                    } else
                        break;
                }

                // Turns the chars back into the original bytes and decodes them as UTF-8; for
                // example the two bytes C3 A9 read as two chars become one é here.
                reqs = new String(buf.toString().getBytes("ISO-8859-1"), "UTF-8");
                if(debug)
                    log("Response=" + reqs);

                if(reqs.length()>0) {
                    int pos;

                    // An HTML reply is kept whole from its opening tag, and the request values
                    // stay in the map because only the XML branch clears it.
                    if (((pos = reqs.indexOf("<html>")) >= 0) || ((pos = reqs.indexOf("<HTML>")) >= 0)) {
                        params.put("html", reqs.substring(pos));
                        status = 1;
                    } else {
                        // Clearing first means fields absent from the reply read as "" afterwards
                        // rather than keeping request values.
                        params.clear();
                        // If "<?xml" is absent, indexOf gives -1 and substring throws; the outer
                        // catch then records 921 and rethrows with the map already cleared.
                        parseResponse(reqs.substring(reqs.indexOf("<?xml")));
                        status = 2;
                    }
                } else {
                    // An empty reply is treated as a connection failure with the same code as a
                    // failed connect.
                    params.put("responseCode", "921");
                    params.put("responseMsg", "連接" + host + "[" + ip + "])失敗");
                    return -999;
                }
            } finally {
                // Stream close errors are swallowed so that they cannot hide the status or the
                // exception from the try block.
                if(out!=null)
                    try {
                        out.close();
                    } catch(Exception ne) {
                    }
                if(in!=null)
                    try {
                        in.close();
                    } catch(Exception ne) {
                    }
            }
        } catch (Exception e) {
            // Any other failure, including TLS setup, I/O or response parsing, is recorded as 921
            // and then rethrown, so callers see both the exception and the map entries.
            params.put("responseCode", "921");
            params.put("responseMsg", "連接" + host + "[" + ip + "]"
                    + "失敗 " + e.getMessage());
            log("連接" + host + "[" + ip + "]"
                    + "失敗 " + e.getMessage());
            e.printStackTrace();
            // The socket is still closed by the finally below before the exception leaves the
            // method.
            throw e;
        } finally {
            if (socket != null)
                socket.close();
        }
        // Here status is 1 or 2, set by the reply type; validation results of 0 are overwritten.
        return status;
    }

    /**
     * Form-encodes both sides in UTF-8; for example name "a b" and value "x&y" give "a+b=x%26y".
     */
    private String encodeParam(String name, String val) {
        try {
            return URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(val ,"UTF-8");
        } catch(Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Checks run in a fixed order and the first failure decides the code, so a request missing
     * both mid and oid returns -901, not -903.
     */
    private int checkApiParams() {
        String transCode = null;
        String idNumber = null;

        if(getParam("mid").length() <= 0)
            return -901;
        if(getParam("oid").length() <= 0)
            return -903;

        transCode = getParam("transCode");

        // Unknown transaction codes are rejected before any code-specific check.
        if(!"00".equals(transCode) && !"01".equals(transCode) && !"90".equals(transCode) 
        		&& !"02".equals(transCode) && !"03".equals(transCode) && !"05".equals(transCode) && !"06".equals(transCode))
            return -927;
        
        // Code 01 passes none of the checks below, so for it only mid and oid are required.
        if("00".equals(transCode) || "90".equals(transCode)) {
            if(getParam("tid").length() <= 0)
                return -902;

            if("00".equals(transCode)) {
                if(getParam("customerIp").length() <= 0)
                    return -940;

                if(getParam("transAmt").length() <= 0)
                    return -904;
            } else {
                // Code 90 requires an empty amount; for example transCode "90" with transAmt "100"
                // returns -904.
                if(getParam("transAmt").length() != 0)
                    return -904;

                idNumber = getParam("idNumber");
                if (idNumber.length() <= 0)
                    return -953;
            } 

            // transMode must be "0", "1" or "2"; "1" additionally needs an installment value, and
            // then either memberId or pan, plus expireDate, must be present.
            String transMode = getParam("transMode");
            if(transMode.length() <= 0)
                return -907;
            else if(!"0".equals(transMode) && !"1".equals(transMode) && !"2".equals(transMode))
                return -907;
            else if("1".equals(transMode) && getParam("installment").length()<=0)
                return -906;
            else if(getParam("memberId").length() <= 0 
                    && getParam("pan").length() <= 0)
                return -920;
            else if(getParam("expireDate").length()<=0)
                return -923;
        }
        else if ("02".equals(transCode) || "03".equals(transCode)) {
            // Codes 02 and 03 need both an amount and an approval code.
            if(getParam("transAmt").length() <= 0)
                return -904;
            
            if(getParam("approveCode").length() <= 0)
                return -950;
		}
    	else if ("05".equals(transCode) || "06".equals(transCode)) {
                // Codes 05 and 06 need an approval code but, like 90, an empty amount.
                if(getParam("transAmt").length() != 0)
                    return -904;
                
                if(getParam("approveCode").length() <= 0)
                	return -950;
    	}
        return 0;
    }
    
    /**
     * customerIp is checked first here, so a request missing everything returns -940.
     */
    private int checkCupParams() {
    	if(getParam("customerIp").length() <= 0)
            return -940;
    	
        if(getParam("mid").length() <= 0)
            return -901;
        if(getParam("oid").length() <= 0)
            return -903;
        
        if(getParam("tid").length() <= 0)
            return -902;
        
        if(getParam("transAmt").length() <= 0)
            return -904;
        
        String transCode = getParam("transCode");       
        // getParam never returns null, so only the length test decides; an empty transCode gives
        // -904 and anything other than 00 or 01 gives -927.
        if(transCode != null && transCode.length() > 0) {
        	if(!"00".equals(transCode) && !"01".equals(transCode)) {
        		return -927;
        	}
        } else {
        	return -904;
        }
        
        return 0;
        		
    }

    /**
     * The only validation for query: mid then oid must be non-empty.
     */
    private int checkQueryParams() {
        if(getParam("mid").length() <= 0)
            return -901;
        if(getParam("oid").length() <= 0)
            return -903;
        return 0;
    }

    /**
     * Finds the first occurrence of field followed by '=' and returns the text up to the next
     * double quote; the match is case-sensitive.
     */
    private String extractValue(String str, String field) throws Exception {
        int start=0, end=0;
        String subContent = "";

        if(field.trim().length() == 0 )
            return "";
        if((start = str.indexOf(field+"=")) >=0) {
            // skip past the field name, '=' and the opening quote
            start += field.trim().length() + 2;
            if((end = str.indexOf("\"", start))>=0) {
                subContent = str.substring(start, end);
            }
        }
        return subContent;
    }

    /**
     * Reads a fixed list of attribute names from the reply text without an XML parser.
     */
    private void parseResponse(String result) throws Exception {
        String subContent = "";
        String[] flds = {"mid","subMid","tid","oid","pan","expireDate","cvv2",
                "transCode","transMode","transDate","transTime","transAmt","approveCode","responseCode","responseMsg",
                "installmentType","installment","firstAmt","eachAmt","fee","redeemType","redeemUsed",
                "redeemBalance","creditAmt","onus_flag","secureStatus","requestDate","requestAmt","execute"};

        for(int i=0;i<flds.length;i++) {
            subContent = extractValue(result, flds[i]);
            // extractValue returns "" rather than null, so every listed field is stored, as ""
            // when it is missing from the reply.
            putParam(flds[i], subContent);
        }
    }
    
    /**
     * Hashes the UTF-8 bytes of msg and returns lower-case hex of 64 characters; on any exception
     * it prints the trace and returns null.
     */
    public String sha256(String msg) {
        MessageDigest md = null;
        String outputDigest = null;
        try {
        md = MessageDigest.getInstance("SHA-256");

        md.reset();

        md.update(msg.getBytes("UTF-8"));

        byte[] digest = md.digest();
        
        outputDigest = this.toHexString(digest);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return outputDigest;
    }
    
    /**
     * Each byte becomes two characters, high nibble first.
     */
    public String toHexString (byte[] rawByte) {
        char[] hexStringBuf = new char[2 * rawByte.length];
            
        try {
            int pos = 0;
            
            for(int i = 0; i < rawByte.length; ++i) {
                // The unsigned shift and mask take the high nibble even for negative bytes: byte
                // 0xAB (-85) gives 0xA then 0xB, so "ab".
                hexStringBuf[pos++] = HEX_DIGITS[(rawByte[i] >>> 4) & 0x0F];
                hexStringBuf[pos++] = HEX_DIGITS[rawByte[i] & 0x0F];
            }
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new String(hexStringBuf);
    }
    
    /**
     * Produces key=value pairs joined by '&', with no URL encoding and no leading '&'.
     */
    public String map2PlainText (Map sentMap) {
        StringBuffer plainText = new StringBuffer();
        Iterator iterator = null;
        Object value = null;
        plainText.setLength(0);
        
        // The TreeSet orders keys by natural String order, so the output does not depend on
        // HashMap order; for example {tid=T, mid=M, oid=""} becomes "mid=M&tid=T".
        for(iterator = new TreeSet(sentMap.keySet()).iterator(); iterator.hasNext();) {
            String key = iterator.next().toString();

            value = sentMap.get(key);
            // Null and empty values are left out, so setting a field to "" leaves the digest the
            // same as not setting it.
            if ((value != null) && (value.toString().length() > 0)) {
                if (plainText.length() > 0)
                    plainText.append('&');
                plainText.append(key).append('=').append(value.toString());
            }
        }
        return plainText.toString();
    }

    /**
     * Digest of the instance's securityId plus the sorted map text; the request builders pass the
     * shared params map here.
     */
    public String getDigest(Map sentMap) {
        String digestHex = null;
        String digestPlainText = null;

        // For securityId S and map {mid=M, oid=O} the hashed text is "securityId=S&mid=M&oid=O".
        digestPlainText = "securityId=" + this.securityId + "&" + this.map2PlainText(sentMap);
        try {
            digestHex = this.sha256(digestPlainText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return digestHex;
    }
    
    /**
     * Same prefixing and hashing for a caller-supplied plain text and securityId, leaving the
     * instance fields unused.
     */
    public String getDigest(String securityId, String digestPlainText) {
        String digestHex = null;

        digestPlainText = "securityId=" + securityId + "&" + digestPlainText;
            
        try {
            digestHex = this.sha256(digestPlainText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digestHex;
    }

    /**
     * The Date and format objects are created on first use and reused by the instance; output goes
     * to standard output with a timestamp prefix.
     */
    private void log(String msg) {
        if(logDate==null) 
            logDate = new Date();
        logDate.setTime(System.currentTimeMillis());
        if(logFormat==null)
            logFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        System.out.println("APiClient ["+logFormat.format(logDate)+"] "+ msg);
    }
}
