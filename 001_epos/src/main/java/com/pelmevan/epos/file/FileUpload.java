/*
 * Command-line client that sends one local file to an EPOS file-transfer endpoint as a
 * multipart/form-data POST over HTTPS and logs the text reply. main derives the channel, merchant
 * ID and file name from the arguments and sets up a TLS socket factory backed by the platform
 * trust store. It then writes the multipart body by hand and reads the reply line by line. The
 * trust manager and host name verifier delegate to the platform defaults. Failures exit with 99
 * for usage, 98 for a missing file, 97 for a bad host and 96 for upload or reply errors.
 */
package com.pelmevan.epos.file;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 *  The EPOS common client sample
 * 
 */

public class FileUpload {

	/**
	 * Arguments: channel (internet or leased), the upload file name, and a host name or IP. The
	 * merchant ID is not a separate argument; it is the file name before its first dot.
	 */
	public static void main(String args[]) throws Exception {

		HttpsURLConnection conn = null;
		HostnameVerifier hv = null;
		// Set the socket read-write buffer.
		byte[] buffer = new byte[1024];
		int bufferSize = 1024;
		// Starts above zero so the copy loop below runs at least once; it then holds each read
		// count, -1 at end of file.
		int bytes = 100;
		String LINEND = "\r\n";
		String MULTIPART_FORM_DATA = "multipart/form-data";
		String TWO_HYPHENS = "--";
		// Must match the boundary named in the Content-Type header. Each part line prefixes it
		// with two hyphens, and the closing line adds two more.
		String BOUNDARY = "---------------------------7d737331110542";
		FileInputStream fileInputStream = null;
		DataOutputStream outputStream = null;
		BufferedReader resin = null;

		String CHANNEL = "I";
		String MERCHANT_ID = null;
		String CONTEXT_PATH = "";
		String REQUEST_URL = null;
		String TLS_PROVIDER_NAME = "TLS"; // Use TLS protocol
		String VERSION = "EPOS-JavaApi_v1.2"; // Version number
		String UPLOAD_FILE_NAME = null;
		String INTERNET_CHANNEL = "";
		String INTERNET_URL = "";
		String LEASED_URL = "";

		if (args.length < 3) {
			log("Usage: FileUpload Internet MerchantId Domain-name");
			System.exit(99);
		}

		try {
			String CHANNEL_TEMP = null;
			try {
				CHANNEL_TEMP = args[0].toLowerCase();
			} catch (Exception ex) {
				CHANNEL_TEMP = "";
			}

			if (CHANNEL_TEMP.trim().length() == 0) {
				log("Usage: FileUpload Internet MerchantId Domain-name");
				System.exit(99);
			}

			if ("internet".equalsIgnoreCase(CHANNEL_TEMP)) {
				CHANNEL = "I";
				REQUEST_URL = INTERNET_URL;
			} else if ("leased".equalsIgnoreCase(CHANNEL_TEMP)) {
				CHANNEL = "L";
				REQUEST_URL = LEASED_URL;
			} else {
				log("Usage: FileUpload Internet MerchantId Domain-name");
				System.exit(99);
			}

			try {
				UPLOAD_FILE_NAME = args[1];
			} catch (Exception ex) {
				UPLOAD_FILE_NAME = "";
			}

			if (UPLOAD_FILE_NAME.trim().length() == 0) {
				log("Usage: FileUpload Internet MerchantId Domain-name");
				System.exit(99);
			}

			// Example: 123456789012345.dat gives merchant ID 123456789012345. A name with no dot,
			// such as ABC, is the merchant ID itself, and .dat is added to get the file ABC.dat.
			// Only the first dot counts, so a.b.dat gives a.
			int i = UPLOAD_FILE_NAME.indexOf(".");
			if (i < 0) {
				MERCHANT_ID = UPLOAD_FILE_NAME;
				UPLOAD_FILE_NAME += ".dat";
			} else {
				MERCHANT_ID = UPLOAD_FILE_NAME.substring(0, i);
			}

			// Upload file
			File uploadFile = new File(UPLOAD_FILE_NAME);

			// Checked before any network setup, so a missing file exits with 98 without opening a
			// connection.
			if (!uploadFile.exists()) {
				log("The file [" + UPLOAD_FILE_NAME + "] does not exist.");
				System.exit(98);
			}

			if (args.length >= 3) {
				if (args[2].indexOf("http") >= 0) {
					log("Format error with Domain-name/IP. " + args[2]);
					System.exit(97);
				} else {
					REQUEST_URL = args[2];

				}
			}
			boolean added = false;
			try {
				// Registers the first of the two provider classes that loads; if the second also
				// fails, the catch below logs it and exits with 96.
				Security.addProvider((Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
				added = true;
			} catch (Exception ex) {
				log("USE com.sun.net.ssl.internal.ssl.Provider FAILE");
			}

			if (!added) {
				Security.addProvider((Provider) Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance());
			}

			// Establish SSL connection, verify server certificate.
			TrustManager[] tm = { new FileUpload.MyTrustManager() };
			// TLS lets the provider pick the protocol version; the null key managers mean no
			// client certificate is sent.
			SSLContext sslcontext = SSLContext.getInstance(TLS_PROVIDER_NAME);
			sslcontext.init(null, tm, null);
			SSLSocketFactory sf = sslcontext.getSocketFactory();

			// Set HostnameVerifier
			hv = new FileUpload.MyVerified();
			HttpsURLConnection.setDefaultHostnameVerifier(hv);

			// Establish connection, make sure post mode.
			URL url = new URL("https://" + REQUEST_URL + CONTEXT_PATH+ "/FileTransfer?template=FileTransfer" + "&perform=APIUPLOAD" + "&CHANNEL=" + CHANNEL + "&MERCHANTID=" + MERCHANT_ID + "&VERSION=" + VERSION);

			conn = (HttpsURLConnection) url.openConnection();

			// Set SSL socket factory
			conn.setSSLSocketFactory(sf);

			// Allow Inputs
			conn.setDoInput(true);
			// Allow Outputs
			conn.setDoOutput(true);
			// Don't use a cached copy.
			conn.setUseCaches(false);

			// Set Mode
			conn.setRequestMethod("POST");

			// Set connection parameter
			conn.setRequestProperty("Connection", "Keep-Alive");
			// The boundary here and in the body must be identical, or the server cannot split the
			// parts.
			conn.setRequestProperty("Content-Type", MULTIPART_FORM_DATA + ";boundary=" + BOUNDARY);

			// Set the outputStream
			outputStream = new DataOutputStream(conn.getOutputStream());

			// Write the multipart part header
			outputStream.writeBytes(LINEND + TWO_HYPHENS + BOUNDARY + LINEND);
			// The filename sent is the name as given, including any path in the argument.
			outputStream.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + UPLOAD_FILE_NAME + "\"");
			outputStream.writeBytes(LINEND);
			outputStream.writeBytes("Content-Type: application/octet-stream");
			// The empty line after the part headers separates them from the file bytes.
			outputStream.writeBytes(LINEND + LINEND);

			fileInputStream = new FileInputStream(uploadFile);

			// Read file
			while (bytes > 0) {
				// Copies up to 1024 bytes per pass; read returns -1 at end of file, which ends the
				// loop without writing.
				bytes = fileInputStream.read(buffer, 0, bufferSize);
				if (bytes > 0) {
					outputStream.write(buffer, 0, bytes);
				}
			}

			// Write the closing boundary
			outputStream.writeBytes(LINEND + TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINEND + LINEND);

			// Closing the stream in finally completes the request body; the reply is read only
			// after that.
			outputStream.flush();
		} catch (Exception ex) {
			log("File upload failed with: " + ex.getMessage());
			ex.printStackTrace(System.out);
			System.exit(96);
		} finally {
			if (fileInputStream != null) {
				fileInputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}

		}

		// getInputStream waits for the server's reply, and each reply line is logged as is. conn
		// is set by now, because any earlier failure has already exited with 96.
		try {
			// Receive message back UTF-8
			resin = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));

			String line = "";
			while ((line = resin.readLine()) != null) {
				log(line);

			}

		} catch (Exception ex) {
			log("File upload failed with: " + ex.getMessage());
			ex.printStackTrace(System.out);
			System.exit(96);
		} finally {
			// Close errors are swallowed; the reply has already been logged.
			try {
				if (resin != null) {
					resin.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception ex) {
			}
		}

	}

	/**
	 * Inner Class: a MyTrustManager
	 *
	 */
	private static class MyTrustManager implements X509TrustManager {

		/**
		 * Every certificate check is delegated to the platform default X509 trust manager.
		 */
		private final X509TrustManager defaultTrustManager;

		MyTrustManager() {
			defaultTrustManager = platformTrustManager();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Check with the platform trust store
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// Check with the platform trust store
			defaultTrustManager.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}

		/**
		 * A null KeyStore loads the platform default trust store, and the first X509TrustManager
		 * found is used. Having none, or a setup error, throws IllegalStateException, which main
		 * catches before exiting with 96.
		 */
		private static X509TrustManager platformTrustManager() {
			try {
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init((KeyStore) null);
				for (TrustManager t : tmf.getTrustManagers()) {
					if (t instanceof X509TrustManager) {
						return (X509TrustManager) t;
					}
				}
			} catch (GeneralSecurityException ex) {
				throw new IllegalStateException(ex);
			}
			throw new IllegalStateException("No X509TrustManager available");
		}
	}

	/**
	 * Inner Class : a MyVerified
	 *
	 */
	private static class MyVerified implements HostnameVerifier {
		/**
		 * Holds the default verifier in effect when this object is built, before main installs
		 * this one as the default.
		 */
		private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		public boolean verify(String urlHostName, SSLSession session) {
			// Use the platform host name check
			return defaultVerifier.verify(urlHostName, session);
		}
	}

	/**
	 * Prints to standard output, prefixed with a yyyyMMdd HH:mm:ss timestamp in local time.
	 */
	private static void log(String text) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		System.out.println("FileUpload [" + sdf.format(date) + "] " + text);
	}

}
