/*
 * Command-line client that asks an EPOS file-transfer endpoint over HTTPS for merchant response
 * files and saves them to the working directory. main checks the arguments and builds a TLS socket
 * factory that checks the server against the platform trust store. It stores that factory in a
 * static field, which request uses for each call. The first request carries an empty file name; if
 * the reply is text, parseFileNames pulls the names out of the shared response buffer and main
 * requests each one in turn. request writes binary replies to disk and collects text replies in
 * that buffer.
 */
package com.pelmevan.epos.file;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 为客户端接口程提供通用的 EPOS 参考样例； The EPOS common client sample
 * 
 */

public class FileDownload {

	/**
	 * Set once in main before the first request call; every connection that request opens uses it.
	 */
	private static SSLSocketFactory socketFactory = null;

	/**
	 * Holds the body of the latest text reply. request clears it before each call, and main parses
	 * it right after a call that returned 1, so calls must not overlap.
	 */
	private static StringBuffer response = new StringBuffer();

	/**
	 * Send request
	 * 
	 * @param requestUrl
	 *            request url
	 * @param multipart
	 *            Send multi-fold form, true: multi-fold form form, false: normal form .
	 * @return Result code, 0 - Normal download response file. 1 - Normal request, response is text. 8 - abnormal receiving response. 9 - abnormal file download.
	 * @throws Exception
	 */
	private static int request(String requestUrl, boolean multipart) throws Exception {

		DataOutputStream output = null;
		HttpsURLConnection connection = null;
		DataInputStream input = null;
		BufferedReader resin = null;
		int returnCode = 0;
		byte[] bt = new byte[4096];
		int bytes = 0;
		long totalBytes = 0;
		String fileName = null;

		// Opening only builds the connection object; nothing is sent until the response headers
		// are first read below.
		connection = (HttpsURLConnection) new URL(requestUrl).openConnection();
		connection.setSSLSocketFactory(socketFactory);

		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Connection", "Keep-Alive");

		// If it is for multi-fold form
		if (multipart) {
			connection.setRequestProperty("Content-Type",
					"multipart/form-data;boundary=---------------------------7d737331110542");
		}

		// Reading the content type makes the connection send the POST and wait for the reply
		// headers, so every setting above must come before this line.
		String contentType = connection.getContentType();

		// Cleared here so a binary download leaves the buffer empty and a text reply replaces the
		// previous one instead of adding to it.
		response.setLength(0);

		// Download response file, application/octet-stream
		if ("application/octet-stream".equalsIgnoreCase(contentType)) {
			String header = connection.getHeaderField("Content-Disposition");
			int i = 0;
			// The name is whatever follows the last filename= in the header. For example,
			// attachment; filename=dir/R1.dat gives dir/R1.dat, and getName below keeps only
			// R1.dat, so the file is written in the working directory.
			if ((i = header.lastIndexOf("filename=")) > 0) {
				fileName = header.substring(i + "filename=".length());
			}
			if (fileName != null) {
				fileName = new File(fileName).getName();
			}

			try {
				input = new DataInputStream(connection.getInputStream());
				output = new DataOutputStream(new FileOutputStream(fileName));

				// read returns -1 at end of stream, which ends the loop; totalBytes counts only
				// what was written, for the log line.
				while ((bytes = input.read(bt, 0, 4096)) > 0) {
					totalBytes += bytes;
					output.write(bt, 0, bytes);
				}
				output.flush();

				log("Down load [" + fileName + "] with (" + totalBytes + " bytes) successfully.");

			} catch (Exception ex) {
				log("Down load failed with:" + ex.getMessage());
				ex.printStackTrace(System.out);
				returnCode = 9;
				System.exit(96);
			} finally {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			}

			// Returns 0 after a saved file; main acts only on 1, so binary replies never add names
			// to the list.
			return returnCode;
		}

		// Normal request

		try {
			// Receive response,正常返回信 UTF-8
			resin = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

			String line = "";
			// readLine strips line ends, so a newline is added back to keep the reply's lines
			// apart in the buffer.
			while ((line = resin.readLine()) != null) {
				response.append(line + "\n");
			}

			log("EPOS responses:\n" + response.toString());

			// 1 tells main the reply was text; on the first call this makes it parse the buffer
			// for file names.
			returnCode = 1;

		} catch (Exception ex) {
			log("Error occured while receiving response message with:" + ex.getMessage());
			ex.printStackTrace(System.out);
			// 8 marks a failed read; lines read before the failure stay in the buffer.
			returnCode = 8;
		} finally {
			// Close errors are swallowed so they cannot replace the return code.
			try {
				if (resin != null) {
					resin.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (Exception ex) {
			}
		}

		return returnCode;
	}

	/**
	 * Collects each file name written as FILENAME="name" followed by a space. x skips the 9
	 * characters of FILENAME= plus the opening quote, and the name ends at the next quote-space
	 * pair. Example: in FILENAME="R1.dat" SIZE=3 a match at 0 gives x = 10 and a closing quote at
	 * 16, so R1.dat is added. Each pass searches from past the last match, so the loop ends; a
	 * match with no closing pair adds nothing.
	 */
	private static List parseFileNames(String text) throws Exception {
		int i = 0;
		int x = 0;
		List results = new ArrayList();
		while ((i = text.indexOf("FILENAME=", x)) >= 0) {
			x = i + "FILENAME=".trim().length() + 1;
			if ((i = text.indexOf("\" ", x)) >= 0) {
				results.add(text.substring(x, i));
			}
		}
		return results;
	}

	/**
	 * Arguments: channel (internet or leased, any case), a 15-character merchant ID, a host name
	 * or IP without http, and an optional yyyyMMdd response-file date. Bad usage exits with 99, a
	 * host containing http with 97, and a setup failure with 96; an invalid date is logged and
	 * sent as empty.
	 */
	public static void main(String[] args) throws Exception {
		String DOWNLOAD_FILE_NAME = ""; // empty asks for the list of response files
		String REQUEST_URL = "";
		String REQ_EXPIRED_DATE = "";
		String TLS_PROVIDER_NAME = "TLSv1.2"; // Use TLSv1.2
		String VERSION = "FILE-JavaApi_v1.2"; // Version number
		String INTERNET_CHANNEL = "";
		String INTERNET_URL = "";
		String LEASED_URL = "";
		String CHANNEL = null;
		String MERCHANT_ID = null;

		if (args.length < 3) {
			log("Usage: FileDownload Internet merchantId Domain-name");
			System.exit(99);
		}

		try {
			INTERNET_CHANNEL = args[0].toLowerCase();
		} catch (Exception ex) {
			INTERNET_CHANNEL = "";
		}

		if (INTERNET_CHANNEL.trim().length() == 0) {
			log("Usage: FileDownload Internet merchantId Domain-name");
			System.exit(99);
		} else if ("internet".equalsIgnoreCase(INTERNET_CHANNEL)) {
			CHANNEL = "I";
			REQUEST_URL = INTERNET_URL;
		} else if ("leased".equalsIgnoreCase(INTERNET_CHANNEL)) {
			CHANNEL = "L";
			REQUEST_URL = LEASED_URL;
		} else {
			log("Usage: FileDownload Internet merchantId Domain-name");
			System.exit(99);
		}

		try {
			MERCHANT_ID = args[1];
		} catch (Exception ex) {
			MERCHANT_ID = "";
		}

		// The trimmed ID must be exactly 15 characters, but the untrimmed value is what goes into
		// the URL.
		if (MERCHANT_ID.trim().length() != 15) {
			log("Usage: FileDownload Internet merchantId Domain-name");
			System.exit(99);
		}

		if (args.length >= 3) {
			// Any value containing http is rejected, since the scheme is added when the URL is
			// built.
			if (args[2].indexOf("http") >= 0) {
				log("Format error with Domain-name/IP. " + args[2]);
				System.exit(97);
			} else {
				REQUEST_URL = args[2];

			}

			if (args.length >= 4) {
				try {
					REQ_EXPIRED_DATE = args[3].trim();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
					// Non-lenient parsing rejects out-of-range fields, such as a thirteenth month,
					// rather than rolling them over.
					sdf.setLenient(false);
					sdf.parse(REQ_EXPIRED_DATE);
				} catch (Exception ex) {
					log("Date format error. " + args[3]);
					REQ_EXPIRED_DATE = "";
				}
			}

		}

		try {
			boolean added = false;
			try {
				// Registers the first of the two provider classes that loads; if the second also
				// fails, the outer catch logs it and exits with 96.
				Security.addProvider((Provider) Class.forName("com.sun.net.ssl.internal.ssl.Provider").newInstance());
				added = true;
			} catch (Exception ex) {
				log("USE com.sun.net.ssl.internal.ssl.Provider FAILE");
			}

			if (!added) {
				Security.addProvider((Provider) Class.forName("com.ibm.jsse.IBMJSSEProvider").newInstance());
			}

			// Initializing SSL connection
			TrustManager[] tm = { new FileDownload.MyTrustManager() };
			// Only TLSv1.2 is requested; the null key managers mean no client certificate is
			// offered.
			SSLContext sslcontext = SSLContext.getInstance(TLS_PROVIDER_NAME);
			sslcontext.init(null, tm, null);
			socketFactory = sslcontext.getSocketFactory();

			// MyVerified captures the current default verifier when built, so it must be created
			// before the next line replaces the default; built afterwards, it would delegate to
			// itself.
			HostnameVerifier hn = new FileDownload.MyVerified();
			HttpsURLConnection.setDefaultHostnameVerifier(hn);

			try {
				// Send Request; when the first reply is the text list of response files, request each
				// file it names in turn
				List fileNames = new ArrayList();
				fileNames.add(DOWNLOAD_FILE_NAME);
				// The list grows while it is walked: size is re-read each pass, so names added
				// after the first reply are requested in the same loop.
				for (int i = 0; i < fileNames.size(); i++) {
					DOWNLOAD_FILE_NAME = (String) fileNames.get(i);
					// Only a text reply to the first, empty-name request adds names; text replies
					// to later requests are logged but not parsed.
					if (request(
							"https://" + REQUEST_URL + "/FileTransfer?template=FileTransfer" + "&perform=APIDOWNLOAD"
									+ "&CHANNEL=" + CHANNEL + "&MERCHANTID=" + MERCHANT_ID + "&FILENAME=" + DOWNLOAD_FILE_NAME
									+ "&RSPFILEDATE=" + REQ_EXPIRED_DATE + "&VERSION=" + VERSION,
							true) == 1 && i == 0) {
						fileNames.addAll(parseFileNames(response.toString()));
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		} catch (Exception ex) {
			log("Down load failed with:" + ex.getMessage());
			ex.printStackTrace(System.out);
			System.exit(96);
		}
	}

	/**
	 * Prints to standard output, prefixed with a yyyyMMdd HH:mm:ss timestamp in local time.
	 */
	private static void log(String text) {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
		System.out.println("FileDownload [" + sdf.format(date) + "] " + text);
	}

	/**
	 * Inner class: a MyTrustManger
	 *
	 */
	private static class MyTrustManager implements X509TrustManager {

		/**
		 * Every check is handed to the platform's default X509 trust manager, so server
		 * certificates are checked against the JVM's default trust store.
		 */
		private final X509TrustManager defaultTrustManager;

		MyTrustManager() {
			defaultTrustManager = platformTrustManager();
		}

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			defaultTrustManager.checkServerTrusted(chain, authType);
		}

		public X509Certificate[] getAcceptedIssuers() {
			return defaultTrustManager.getAcceptedIssuers();
		}

		/**
		 * A null KeyStore makes the factory load the platform default trust store, and the first
		 * X509TrustManager it returns is used. Having none, or a setup error, throws
		 * IllegalStateException, which main's outer catch turns into exit 96.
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
	 * Inner class :a MyVerified
	 *
	 */
	private static class MyVerified implements HostnameVerifier {
		/**
		 * Holds the default in effect when this object is built, which is the one before main
		 * installs this verifier.
		 */
		private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

		public boolean verify(String urlHostName, SSLSession session) {
			return defaultVerifier.verify(urlHostName, session);
		}
	}
}
