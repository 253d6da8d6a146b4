/*
 * Builds a card-payment request from named fields, signs it with a SHA-256 digest, sends it as a
 * form POST over a hand-built TLS socket, and turns the reply back into fields. Callers fill the
 * shared params map through the setters plus setDoname and setSecurityId, then call post, then
 * read results through the getters. post runs validateParams, builds the form body, appends a
 * digest from getDigest over the same map, connects, writes the request and reads until a closing
 * tag or end of stream. An HTML reply is kept whole under "html"; any other reply empties the map
 * and refills it from parseXmlResponse.
 */
package com.pelmevan.epos.api;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetAddress;
import java.net.Socket;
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

public class CupApiClient
{
    private static char[] HEX_DIGITS =
            { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Holds both request fields and, after post, response fields, so setters, getters, getDigest
     * and post all work on this one map; values persist across calls until clear or an XML reply.
     */
    private Map params = new HashMap();
    /**
     * May carry ":port"; post strips it for its own connection only, so a later post on the same
     * object connects to the same port.
     */
    private String host = "";
    private String requestPath = "/epos/CupRequest";
    private int timeout = 405000;  // 405 seconds

    private Date date = null;
    private SimpleDateFormat dateFormat = null;

    private String providerName = "com.ibm.jsse.JSSEProvider";

    private static final String USER_AGENT = "JavaApi";

    /**
     * Defaults to true, so the full request text, including the digest, and the full response are
     * logged unless turned off.
     */
    private boolean debug = true;

    private String securityId;
    /**
     * Receives each socket read in post; one read fills at most 9000 bytes.
     */
    private byte[] buffer = new byte[9000];


    //---------------------------------------------
    //  Public methods
    //---------------------------------------------

    public void setMid(String s)  { setParam( "mid", s); }
    public void setSubMid(String s)  { setParam( "subMid", s); }
    public void setTid(String s)  { setParam( "tid", s); }
    public void setOid(String s)  { setParam( "oid", s); }
    public void setTransCode(String s) { setParam( "transCode", s); }

    public void setTransAmt(String s) { setParam( "transAmt", s); }
    public void setFrontendUrl(String s) { setParam( "frontendUrl", s); }
    public void setCustomerIp(String s) { setParam( "customerIp", s); }

    public void setDebug(boolean flag) { debug = flag; };


    public String getCustomerIp() { return getParam( "customerIp"); };
    public String getFrontendUrl() { return getParam( "frontendUrl"); };
    public String getHtml() { return getParam( "html"); };

    public String getMid() { return getParam( "mid"); }
    public String getSubMid() { return getParam( "subMid"); }
    public String getTid() { return getParam( "tid"); }
    public String getOid() { return getParam( "oid"); }
    public String getTransCode() { return getParam( "transCode"); }

    public String getTransAmt() { return getParam( "transAmt"); }
    public String getTransDate() { return getParam( "transDate"); }
    public String getTransTime() { return getParam( "transTime"); }

    public String getResponseCode() { return getParam( "responseCode"); }
    public String getResponseMsg() { return getParam( "responseMsg"); }

    public void setDoname(String s) { host = s; }

    public void setSecurityId(String s) { securityId = s; }

    public void setProvider(String s) { providerName = s; }



    //---------------------------------------------
    //  Private methods
    //---------------------------------------------
    private void setParam(String name, Object val)
    {
        // Null is ignored, so setting null keeps any earlier value instead of removing it.
        if (val != null)
            params.put( name, val);
    }

    /**
     * Remove all cuurent parameters and their values.
     */
    public void clear()
    {
        // Needed between transactions on a reused object, since request and HTML-reply fields
        // otherwise stay in the map and also enter the next digest.
        params.clear();
    }


    /**
     * Retrive the value of a request parameter name
     *
     * @param name        Name of a request parameter
     * @return            Value of the parameter, or an empty string if it is not set
     */
    private String getParam(String name)
    {
        // Never returns null; a missing key and an empty value both give "", which is what the
        // length checks in validateParams rely on.
        Object obj = params.get( name);

        if (obj == null)
        {
            return "";
        }
        else
        {
            return obj.toString();
        }
    }


    /**
     * Check parameter validity before posting
     *
     * @return          In case of invalidity, Error code is returned
     *                  else 0 is returned for OK
     *
     */
    private int validateParams()
    {
        // Checks run in a fixed order and the first missing field decides the code; for example,
        // with both mid and tid empty the result is -901. Missing amount and missing code both
        // give -904.
        if (getParam( "customerIp").length() <= 0)
            return -940;     // Missing customer IP

        if (getParam( "mid").length() <= 0)
            return -901;     // Missing MiD

        if (getParam( "oid").length() <= 0)
            return -903;     // Missing OiD

        if (getParam( "tid").length() <= 0)
            return -902;     // Missing TiD

        if (getParam( "transAmt").length() <= 0)
            return -904;     // Missing amount

        String s = getParam( "transCode");
        if (s == null || s.length() <= 0)
            return -904;     // Missing transaction code
        else
        if ("00".equals( s) || "01".equals( s))
            return 0;
        else
            return -927;     // Unsupported transaction code

     }


    /**
     * URL encode the given string
     *
     * @param name          Parameter name string
     * @param value         parameter value string
     * @return              name=value encoded as specified
     *
     */
    private String urlEncodePair(String name, String value)
    {
        try
        {
            // Both parts are UTF-8 percent-encoded, so the result is pure ASCII; the same
            // separators inside values cannot break the form.
            String pair = URLEncoder.encode( name, "UTF-8")
                          + '=' + URLEncoder.encode( value, "UTF-8");

            return pair;
        }
        catch (Exception ex)
        {
            // On failure the exception message is returned in place of the pair and ends up in the
            // body.
            return ex.getMessage();
        }

    }


    /**
     * Send Payment Authorization  Request
     *
     * @return 1 for an HTML response, 2 for an XML response, a negative error code otherwise
     * @throws Exception when any error happens.
     */
    public int post()
        throws  Exception
    {
        SSLSocket sslSocket = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;
        String ip = null;
        String host = this.host;
        StringBuffer postStr = new StringBuffer();
        StringBuffer lastStr = new StringBuffer();
        String s1;
        int i = 0;
        int port = 443;

        // Validation runs before any network or provider work, so a negative code here means
        // nothing was sent.
        int rc = validateParams();
        if (rc < 0)
            return rc;     // Invaid parameter


        try
        {
            try
            {
               // Loads the first provider class by name; if that class cannot be loaded or built,
               // the catch registers the second one instead.
               Security.addProvider((Provider)Class.forName( "com.ibm.jsse.IBMJSSEProvider" ).newInstance());
            }
            catch (Exception e)
            {
                Security.addProvider((Provider)Class.forName("com.sun.net.ssl.internal.ssl.Provider" ).newInstance());
            }

            // Default trust managers verify the server certificate
            SSLContext sslContext = SSLContext.getInstance("SSL");

            // Null managers and random source make the context use the platform defaults.
            sslContext.init(null, null, null);
            SSLSocketFactory sf = sslContext.getSocketFactory();

            postStr.setLength( 0);
            // Fields go into the body in this fixed order, but the digest is computed separately
            // over every non-empty entry of params sorted by name, so the server must rebuild it
            // the same way.
            postStr.append( urlEncodePair( "MD", "APIRequest"));
            postStr.append( '&');

            postStr.append( urlEncodePair( "mid", getParam("mid")));     // MiD
            postStr.append( '&');

            postStr.append( urlEncodePair( "subMid", getParam("subMid")));     // Sub MiD
            postStr.append( '&');

            postStr.append( urlEncodePair( "tid", getParam("tid")));     // TiD
            postStr.append( '&');

            postStr.append( urlEncodePair( "oid", getParam("oid")));     // OiD
            postStr.append( '&');

            postStr.append( urlEncodePair( "transCode", getParam("transCode")));   // 00:auth, 01:Sale
            postStr.append( '&');

            postStr.append( urlEncodePair( "transAmt", getParam("transAmt")));     // Amount
            postStr.append( '&');

            postStr.append( urlEncodePair( "customerIp", getParam("customerIp"))); // Client IP
            postStr.append( '&');

            postStr.append( urlEncodePair( "frontendUrl", getParam("frontendUrl")));   // URL for Html response
            postStr.append( '&');

            // The digest covers the map as it is now, which after an earlier HTML reply also
            // includes the "html" entry.
            postStr.append( urlEncodePair( "digest", getDigest( this.params)));        // Integrity Digest

            try
            {
                // Index must be above 0, so a value starting with ':' is treated as a bare name; a
                // non-numeric port after the colon falls back to 443, e.g. "pay.example:8443"
                // gives port 8443 and host "pay.example".
                if ((i = host.indexOf( ':')) > 0)
                {
                    try
                    {
                        port = Integer.parseInt( host.substring( i+1));
                    }
                    catch (Exception ex)
                    {
                        port = 443;
                    }

                    host = host.substring( 0, i);
                }

                ip = InetAddress.getByName( host).getHostAddress();
                // The plain socket connects to the resolved address, and the host name is passed
                // so TLS can check the certificate against it; true makes closing the TLS socket
                // also close the plain one.
                sslSocket = (SSLSocket)sf.createSocket( new Socket( ip, port), host, port, true);

                // Verify that the server certificate matches the requested host name
                SSLParameters sslParams = sslSocket.getSSLParameters();
                // Set before any I/O because the handshake only starts with the first write, so
                // the host-name check applies to it.
                sslParams.setEndpointIdentificationAlgorithm( "HTTPS");
                sslSocket.setSSLParameters( sslParams);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();

                params.put( "responseCode", "921");
                params.put( "responseMsg", "連接" + host + '[' + ip + "]失敗 " + ex.getMessage());

                logMessage( "連接" + host + '[' + ip + "]失敗 " + ex.getMessage());
                // Connect failures do not throw; they record code 921 with a message and return
                // -999.
                return -999;     // Connection failure
            }

            lastStr.append("POST " + requestPath + " HTTP/1.1\r\n");
            lastStr.append("User-Agent: " + USER_AGENT + "\r\n");
            lastStr.append("Host: " + host + "\r\n");
            lastStr.append("Content-Type: application/x-www-form-urlencoded\r\n");
            // The body is URL-encoded ASCII, so its byte count equals its character count whatever
            // the default charset is.
            lastStr.append("Content-Length: " + postStr.toString().getBytes().length + "\r\n\r\n");
            lastStr.append(postStr.toString());
            s1 = lastStr.toString();

            if (debug)
            {
                logMessage( s1);
            }

            i = 0;
            // Each single read may block up to the timeout; the overall deadline below is checked
            // only between reads.
            sslSocket.setSoTimeout( timeout);
            sslSocket.setTcpNoDelay( true);

            try
            {
                out = new BufferedOutputStream(sslSocket.getOutputStream());
                in = new BufferedInputStream( sslSocket.getInputStream());

                out.write(s1.getBytes(), 0, (s1.getBytes()).length);
                out.flush();

                long waitTime = System.currentTimeMillis() + timeout;

                int nRead;
                int i2;

                postStr.setLength( 0);

                // Stops on the first closing xmlroot or html tag seen anywhere in the text read so
                // far, on end of stream, or once the deadline has passed after a read.
                for (;System.currentTimeMillis() < waitTime;)
                {
                    for (i = 0; i < 8192; i++)
                        buffer[i] = 0;

                    nRead = in.read( buffer);
                    if (nRead > -1)
                    {
                        // Each byte is kept as one char and the whole reply is decoded as UTF-8
                        // below, so a multi-byte character split across two reads stays whole.
                        postStr.append( new String( buffer, 0, nRead, "ISO-8859-1"));

                        // Check the HTML/XML tail. This is optional

                        if (postStr.indexOf( "</xmlroot>") >= 0 || postStr.indexOf( "</html>") >= 0 || postStr.indexOf( "</HTML>") >= 0)
                            break;     // Got a complete response
                    }
                    else
                        break;     // End of stream
                };

                s1 = new String( postStr.toString().getBytes( "ISO-8859-1"), "UTF-8");
                if (debug)
                {
                    logMessage( "Response=" + s1);
                };

                if (s1.length() > 0)
                {
                    // Check response if it is an HTML page
                    //
                    i = s1.indexOf( "<html>");     // Use lower case
                    // Lower case is tried first; the match position is kept so the stored HTML
                    // starts at the tag and drops the HTTP headers before it.
                    if (i >= 0 || (i = s1.indexOf( "<HTML>")) >= 0)    // Use upper case
                    {
                        // This is an HTML response
                        params.put( "html", s1.substring( i));
                        rc = 1;
                    }
                    else
                    {
                        // Response is XML string
                        //
                        params.clear();
                        i2 = s1.indexOf( "<?xml");
                        parseXmlResponse( s1.substring( i2));
                        rc = 2;
                    };

                }
                else
                {
                    // An empty reply counts as a connection failure, with the same 921 code and
                    // -999 return as a failed connect.
                    params.put( "responseCode", "921");
                    params.put( "responseMsg", "連接" + host + '[' + ip + "])失敗");

                    return -999;     // Connection failure
                }

            }
            finally
            {
                try
                {
                    if (out != null)
                        out.close();
                }
                catch (Exception ex)
                {
                }

                try
                {
                    if (in != null)
                        in.close();
                }
                catch (Exception ex)
                {
                }
            }

        }
        catch (Exception ex)
        {
            // Any other error still records 921 and a message before rethrowing, so callers that
            // catch it can read getResponseMsg.
            params.put( "responseCode", "921");
            params.put( "responseMsg", "連接" + host + '[' + ip + "]失敗 " + ex.getMessage());

            logMessage( "連接" + host + '[' + ip + "]失敗 " + ex.getMessage());
            ex.printStackTrace();

            throw ex;
        }
        finally
        {
            // Runs on every path, including the early returns, so the socket and, through
            // autoClose, its plain socket are always closed.
            if (sslSocket != null)
                sslSocket.close();
        };

        return rc;
    }

    /**
     * Extract value from a string
     * @param s         String to search
     * @param tag       tag to search the value
     */
    private String extractValue(String s, String tag)
        throws  Exception
    {
        int li = 0;
        int ri = 0;
        String s1;

        if (tag.trim().length() == 0)
            return "";

        // Finds the first occurrence of tag= and takes the text up to the next double quote; e.g.
        // with s = mid="123" and tag "mid", li goes from 0 to 0+3+2 = 5, just past the opening
        // quote, and the result is "123".
        if ((li = s.indexOf( tag+'=')) >= 0)
        {
            li += tag.trim().length()+2;
            if ((ri = s.indexOf( '"', li)) >= 0)
            {
                s1 = s.substring( li, ri);
                return s1;
            }
        };

        // A missing tag or a missing closing quote gives "".
        return "";
    }


    /**
     * Analyze the XML response for transaction
     * @param xmlStr        Returned XML string
     * @throws Exception
     */
    private void parseXmlResponse(String xmlStr)
        throws  Exception
    {
        String[] tags = {
            "mid",
            "subMid",
            "tid",
            "oid",
            "pan",
            "expireDate",
            "cvv2",
            "transCode",
            "transMode",
            "transDate",
            "transTime",
            "transAmt",
            "approveCode",
            "responseCode",
            "responseMsg",
            "installmentType",
            "installment",
            "firstAmt",
            "eachAmt",
            "fee",
            "redeemType",
            "redeemUsed",
            "redeemBalance",
            "creditAmt",
            "secureStatus",
            "captureAmt",
            "refundAmt"
        };


        // extractValue never returns null, so every tag is put into the map, with "" where the
        // reply lacks it.
        for (int i = 0; i < tags.length; i++)
        {
            setParam( tags[ i], extractValue( xmlStr, tags[ i]));
        };

        return;
    }


    /**
     * SHA256 message digestion
     */
    public String sha256(String s)
    {
        MessageDigest md = null;
        byte[] b = null;
        String result = null;

        try
        {
            // Returns null if hashing fails, after printing the stack trace.
            md = MessageDigest.getInstance("SHA-256");
            md.reset();
            b = md.digest(s.getBytes( "UTF-8"));
            result = toHexString(b);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * Convert mesage digest into hex string.
     */
    public String toHexString(byte[] raw)
    {
        char[] outputBuffer = new char[ raw.length * 2];

        int i;
        int n = 0;

        try
        {
            for (i = 0; i < raw.length; i++)
            {
                // High nibble first, then low; e.g. byte 0xAB is -85, which is promoted to an int,
                // shifted and masked to 10, giving 'a', then 11 gives 'b'.
                outputBuffer[ n++] = HEX_DIGITS[ (raw[ i] >>> 4) & 0x0f];
                outputBuffer[ n++] = HEX_DIGITS[ raw[i] & 0x0f];
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return new String( outputBuffer);
    }


    /**
     * Convert parameter map into unencoded plain text, sorted by name, skipping empty values.
     * @param   params        Map contains parameter name and value as its name and value;
     * @return  Plain Text in this format "name1=value1&name2=value2..."
     */
    public String map2PlainText(Map params)
    {
        StringBuffer textBuf = new StringBuffer();
        Iterator keys;
        String key;
        Object val;
        String s;

        textBuf.setLength( 0);

        // Keys are sorted in natural string order, and entries whose value is null or empty are
        // skipped; e.g. {tid=T2, mid=M1, subMid=} gives "mid=M1&tid=T2".
        for (keys = new TreeSet( params.keySet()).iterator(); keys.hasNext(); )
        {
            key = keys.next().toString();

            if ((val = params.get( key)) != null)
            {
                s = val.toString();
                if (s.length() > 0)
                {
                    if (textBuf.length() > 0)
                        textBuf.append( '&');

                    textBuf.append( key).append( '=').append( s);
                };
            };
        };

        return textBuf.toString();
    }


    /**
     * To build up a SHA-256 message digest from plaintext version of transaction. The plain text contains
     * clear value of all request parameter, preceded by the securityId as the secret key.
     *
     */
    public String getDigest(Map params)
    {
        String text;
        String dd;
        String result = null;

        text = map2PlainText( params);
        // The secret is prefixed to the sorted text before hashing, so the same map and securityId
        // always produce the same hex string.
        dd = "securityId=" + securityId + "&" + text;
        System.out.println("plaintext=["+text+"]");

        try
        {
            result = sha256( dd);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }


    /**
     * To build up a SHA-256 message digest from plaintext version of transaction. The plain text contains
     * clear value of all request parameter, preceded by the securityId as the secret key.
     *
     */
    public String getDigest(String securityId, String plainText)
    {
        String dd;
        String result = null;

        // Same scheme as the map form, for callers that already hold the sorted plain text.
        dd = "securityId=" + securityId + "&" + plainText;
        System.out.println("plaintext=["+plainText+"]");

        try
        {
            result = sha256( dd);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }


    private void logMessage(String logMsg)
    {
        // The Date and the formatter are created on first use and then reused for every log line.
        if (date == null)
            date = new Date();

        date.setTime( System.currentTimeMillis());

        if (dateFormat == null)
            dateFormat = new SimpleDateFormat( "yyyyMMdd HH:mm:ss");

        System.out.println("APiClient [" + dateFormat.format( date) + "] " + logMsg);
    }


}
