/*
 * Sends a UTF-8 JSON body as an HTTPS POST to a given URL and returns the reply text. post first
 * installs a fresh TLS context as the process-wide default so the connection uses it, writes the
 * body, prints the status code, then reads the body in chunks until the text ends with a closing
 * brace or an html end tag appears, the stream ends, or a deadline passes. Errors inside the
 * request are printed and then thrown to the caller.
 */
package com.pelmevan.epos.api;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

public class HttpsPost
{
    private String provider = "Default";

    private byte[] readBuffer = new byte[9000];


    /**
     * Set security provider name.
     */
    public void setProvider(String s)
    {
        provider = s;
    }


    /**
     * Post HTTPS data to the given URL and read the response.
     *
     * @param s             Data to post
     * @param postToUrl     Destination to receive posted data
     * @param timeout       Time limit for reading the response, in milliseconds
     * @return              Response text
     * @throws Exception            In case some thing is wrong.
     */
    public String post(String s, String postToUrl, int timeout)
        throws Exception
    {
        DataOutputStream out = null;
        BufferedInputStream in = null;
        StringBuffer inBuffer = new StringBuffer();

        int nRead;
        int p;

        try
        {
            try
            {
                // setDefault below replaces the JVM-wide default context, which affects every
                // later default-context connection in the process, not only this one.
                SSLContext sc = SSLContext.getInstance("TLS");

                // Default trust managers verify the server certificate
                sc.init(new KeyManager[0], null, new SecureRandom());
                //-------------------------------------------------
                //  Install the SSLContext as default so that
                //  HttpsURLConnection uses it
                //-------------------------------------------------
                SSLContext.setDefault(sc);

                URL url = new URL(postToUrl);
                HttpsURLConnection conn;
                int responseCode;


                // No connect or read timeout is set on the connection; the timeout argument only
                // limits the read loop below.
                conn = (HttpsURLConnection) url.openConnection();

                // Setting basic post request
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");

                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("charset", "UTF-8");

                // Send post request
                conn.setDoOutput(true);

                out = new DataOutputStream(conn.getOutputStream());
                // The body is written as UTF-8 bytes; out is nulled after closing so the finally
                // block skips it.
                out.write(s.getBytes( "UTF-8"));
                out.flush();
                out.close();
                out = null;

                inBuffer.setLength( 0);

                // Get return code
                responseCode = conn.getResponseCode();

                System.out.println("\nSending 'POST' request to URL : " + url);
                System.out.println("Response Code : " + responseCode);

                in = new BufferedInputStream( conn.getInputStream());

                long waitTime = System.currentTimeMillis() + timeout;

                inBuffer.setLength( 0);

                // The deadline is checked only between reads, so one blocking read can run past
                // it.
                for (;System.currentTimeMillis() < waitTime;)
                {
                    for (p = 0; p < 8192; p++)
                        readBuffer[p] = 0;

                    nRead = in.read( readBuffer);
                    if (nRead > -1)
                    {
                        // Each byte is kept as one char; the whole reply is decoded as UTF-8 at the
                        // end, so a multi-byte character split across two reads stays whole.
                        inBuffer.append( new String( readBuffer, 0, nRead, "ISO-8859-1"));

                        // Check the HTML/JSON tail. This is optional

                        if (inBuffer.toString().trim().endsWith( "}") || inBuffer.indexOf( "</html>") >= 0)
                        {
                            // Got a complete response
                            in.close();
                            in = null;
                            break;
                        };
                    }
                    else
                        break;     // End of stream
                };
             }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
        }
        finally
        {
            try
            {
                if (out != null)
                    out.close();
            }
            catch (Exception e)
            {
            }

            try
            {
                if (in != null)
                    in.close();
            }
            catch (Exception e)
            {
            }
        }

        // Returns "" when nothing was read, never null.
        return new String( inBuffer.toString().getBytes( "ISO-8859-1"), "UTF-8");
    }
}
