/*
 * Sends a request body as an HTTP(S) POST on a background thread and passes the text result, or a
 * JSON error object, to IAPManager.nativeProcessResponsePOST along with the request id given at
 * construction. sendRequest fills the shared params array with the target URL and the form value,
 * then starts a thread on this instance. That value is optionally encrypted into a hex "i"/"v"
 * envelope and is always URL-encoded. The thread's run calls send with attempt number 0, and send
 * posts the value as the single form field json, retrying itself on I/O failures. A non-200 reply
 * or a failure is turned into the data/et/ec shape built by composeErrorJson, and when encryption
 * is on, a 200 body is decrypted with the same key.
 */
package com.zenlelor.iap;

import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for performing http/https post request
 *
 */
public class NwHttpPostClient implements Runnable {

	/**
	 * Timeouts are in milliseconds: 30 seconds to connect and 60 seconds to read.
	 */
	private static final int CONNECTION_TIMEOUT = 30000;
	private static final int READ_TIMEOUT = 60000;
	/**
	 * Passed to getIVWithOffset when the IV for the outgoing envelope is taken.
	 */
	private static final int PROTOCOL_OFFSET = 0;

	/**
	 * Attempt numbers 0 through MAX_CONNECTIONS may still retry, so with 2 a request gets at most
	 * four attempts, numbered 0, 1, 2 and 3.
	 */
	static final int MAX_CONNECTIONS = 2;
	
	private static final String DEBUG_TAG = "[NwIAPLib][Java][NwHttpPostClient]";	
	private String pUrlTarget;
	private int pRequestId;
	private CrypterSession crypter = null;
	private String crypterKey = null;
	static SSLSocketFactory socketFactory;
	
	static {
		// The factory is built only on API levels from JELLY_BEAN up to but not including
		// LOLLIPOP_MR1. Elsewhere, or if construction throws, it stays null and send keeps the
		// connection's default factory.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			socketFactory = null;			
			try {
				socketFactory = new TLSSocketFactory();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Constructor
     * @param urlTarget Target URL
     * @param contextId Request id passed back with the response
     * @param encryptKey Encryption key
     */
	public NwHttpPostClient(String urlTarget, int contextId, String encryptKey) {
		pUrlTarget = urlTarget;
		pRequestId = contextId;
		crypter = new CrypterSession();
		// Index 0 holds the URL and index 1 the encoded form value. sendRequest writes both and
		// send reads them on the worker thread.
		params = new String[2];
		crypterKey = encryptKey;
	}
		
	private String[] params; 	
	
	private static void Log_d(String TAG, String Message) {
		if ( AppConfig.isDebugEnabled() ) {
			Log.d(TAG, Message);
		}
	}
	private static void Log_e(String TAG, String Message) {
		if ( AppConfig.isDebugEnabled() ) {
			Log.e(TAG, Message);
		}
	}
	
	/**
	 * Performing a http(s) request, as separate thread
	 * @param requestBody Request body
	 * @return Always true
	 */
	public boolean sendRequest(String requestBody) throws IOException {
		// Long strings are logged in chunks of 1024 characters
		int strLength = requestBody.length();
		if ( strLength > 1024 ) {
			Log_d(DEBUG_TAG, "sendRequest() print headersToSend START");
			// Example: a 2500-character body logs chunks [0,1024), [1024,2048) and [2048,2500);
			// the last chunk uses strLength so substring never runs past the end.
			for (int i = 0; i < strLength; i += 1024) {
				if ( i + 1024 < strLength ) {
					Log_d(DEBUG_TAG, "sendRequest() chunk:" + requestBody.substring(i, i + 1024));
				}
				else {
					Log_d(DEBUG_TAG, "sendRequest() chunk:" + requestBody.substring(i, strLength));
				}
			}
			Log_d(DEBUG_TAG, "sendRequest() print headersToSend END");
		}
		else {
			Log_d(DEBUG_TAG, "sendRequest(): headersToSend = " + requestBody + "| END");
		}
		// Both entries must be set before the thread is started below, because run reads them
		// through send.
		params[0] = pUrlTarget;
		if ( AppConfig.isUseEncryption() ) {
			// Key and body become bytes in the platform default charset. Ciphertext and IV are
			// hex-encoded and wrapped as JSON with keys i and v, and the whole JSON is URL-encoded
			// as UTF-8.
			String encryptedText = CrypterSession.byteToHex( crypter.encrypt(crypterKey.getBytes(), requestBody.getBytes()) );
			String valueIV = CrypterSession.byteToHex( crypter.getIVWithOffset(PROTOCOL_OFFSET) );
			String escapedText = URLEncoder.encode("{\"i\":\""+valueIV+"\",\"v\":\""+encryptedText+"\"}","UTF-8");
			params[1] = escapedText;
		}
		else {
			params[1] = URLEncoder.encode(requestBody, "UTF-8");
		}
		
		Log_d(DEBUG_TAG, "sendRequest(): params[0] = " + params[0]);
		strLength = params[1].length();
		if ( strLength > 1024 ) {
			Log_d(DEBUG_TAG, "sendRequest() print params[1] START");
			for (int i = 0; i < strLength; i += 1024) {
				if ( i + 1024 < strLength ) {
					Log_d(DEBUG_TAG, "sendRequest() chunk:" + params[1].substring(i, i + 1024));
				}
				else {
					Log_d(DEBUG_TAG, "sendRequest() chunk:" + params[1].substring(i, strLength));
				}
			}
			Log_d(DEBUG_TAG, "sendRequest() print params[1] END");
		}
		else {
			Log_d(DEBUG_TAG, "sendRequest(): params[1] = " + params[1] + "| END");
		}
		// The caller returns at once and the outcome arrives later through the native callback in
		// run, so encoding errors are the only failures this method reports.
		new Thread(this).start();

		return true;
	}

	/**
	 * Perform http(s) POST request and echo text response
	 * @param connectionNumber Current connection attempt number	
	 */
	String send(int connectionNumber) {
		String sResult = "";
		HttpURLConnection conn = null;
		try {
			URL url = new URL(params[0]);

			conn = (HttpURLConnection) url.openConnection();

			// The custom factory is applied only to HTTPS connections and only when the static
			// block managed to build it.
			if ( conn instanceof HttpsURLConnection ) {				
				HttpsURLConnection secured = (HttpsURLConnection) conn;
				if ( socketFactory != null ) {
					secured.setSSLSocketFactory(socketFactory);
				}				
			}
			
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setConnectTimeout(CONNECTION_TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Attempts 1 and 2 ask the server to close the connection. Attempt 0 and attempt 3 do
			// not, since 3 exceeds MAX_CONNECTIONS.
			if ( ( connectionNumber > 0 ) && ( connectionNumber <= MAX_CONNECTIONS )) {
				conn.setRequestProperty("Connection", "close");
			}

			List<NameValuePair> lparams = new ArrayList<NameValuePair>();
			// getQuery does no encoding of its own, so this value must already be URL-encoded,
			// which sendRequest guarantees.
			lparams.add(new BasicNameValuePair("json", params[1]));

			// Writing post data
			byte[] bytes = getQuery(lparams)
					.getBytes("UTF-8");

			// Fixed-length mode sends a Content-Length taken from this array, so exactly these
			// bytes must be written.
			conn.setFixedLengthStreamingMode(bytes.length);

			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			os.write(bytes);
			os.flush();
			os.close();

			int responseCode = conn.getResponseCode();

			Log_d(DEBUG_TAG, "NwHttpPostClient run(): responseCode = "
					+ responseCode + "| DONE");

			if (responseCode == HttpURLConnection.HTTP_OK) {
				sResult = convertInputStreamToString(conn.getInputStream());
				Log_d(DEBUG_TAG, "HttpURLConnection.HTTP_OK result = "
						+ sResult + "| DONE");
			} else {
				if (conn.getErrorStream() != null) {
					String serverErr = readServerError(conn.getErrorStream());
					Log_d(DEBUG_TAG,
							"NOT HttpURLConnection.HTTP_OK serverErr = "
									+ serverErr + "| DONE");
					// A non-JSON error body, or one missing error, code or message, throws
					// JSONException. The catch below then reports code 666 with the parser's
					// message.
					JSONObject errorAnswer = new JSONObject(
							serverErr);
					
					JSONObject error = errorAnswer != null ? errorAnswer.getJSONObject("error") : null;
					int errorCode = ( error != null ) ? error.getInt("code") : 666;
					String errorMessage = (error != null) ? error.getString("message") : "Could not parse server's answer";
					String additionalData = null;
					// An orderId in the error reply is forwarded as additionalData in the composed
					// error.
					if ( errorAnswer != null && errorAnswer.has("orderId") ) {
						additionalData = errorAnswer != null ? errorAnswer.getString("orderId") : null;	
					}
					sResult = composeErrorJson(errorCode, errorMessage, additionalData);
				}
				else {
					sResult = composeErrorJson(666, "Null error stream received", null);
				}
			}
		} catch (EOFException e) {
			// EOFException is an IOException subclass, so it is caught here first under the same
			// retry rule. Example: attempt 0 fails, then send(1), send(2) and send(3) run, and 3
			// yields the error JSON, which becomes this call's result.
			if ( connectionNumber <= MAX_CONNECTIONS ) {
				if ( conn != null ) {
					conn.disconnect();
				}			
				// Clearing conn before recursing keeps the finally block from disconnecting it a
				// second time.
				conn = null;
				sResult = send(++connectionNumber);
			}
			else {
				String message = "HttpURLConnection EOFException retry count exceeded MAX_CONNECTIONS=" + MAX_CONNECTIONS;
				Log_d(DEBUG_TAG, message);
				Log_e(DEBUG_TAG, Log.getStackTraceString(e));
				sResult = composeErrorJson(666, message, null);
				
			}
		} catch (JSONException e) {
			Log_d(DEBUG_TAG, "HttpURLConnection JSONException");
			Log_e(DEBUG_TAG, Log.getStackTraceString(e));
			sResult = composeErrorJson(666, e.getMessage(), null);
		} catch (MalformedURLException e) {
			Log_d(DEBUG_TAG, "HttpURLConnection MalformedURLException");
			Log_e(DEBUG_TAG, Log.getStackTraceString(e));
			sResult = composeErrorJson(666, e.getMessage(), null);
		} catch (IOException e) {
			if ( connectionNumber <= MAX_CONNECTIONS ) {
				if ( conn != null ) {
					conn.disconnect();
				}
				conn = null;								
				// The inner call's result, whether a success or an error JSON, replaces this
				// attempt's result.
				sResult = send(++connectionNumber);
			}
			else {				
				Log_d(DEBUG_TAG, "HttpURLConnection IOException");
				Log_e(DEBUG_TAG, Log.getStackTraceString(e));
				sResult = composeErrorJson(666, e.getMessage(), null);
			}
		} finally {
			Log_d(DEBUG_TAG, "HttpURLConnection FINALLY");
			// A connection that was not already dropped for a retry is disconnected here on every
			// path.
			if ( conn != null ) {
				conn.disconnect();
			}
		}
		return sResult;
	}

    /**
     * Thread run method
     */
	@Override
	public void run() {
		// The result is always a string: the response text, an error JSON, or an empty string if
		// composing the error fails.
		String result = send(0);
		Log_d(DEBUG_TAG, String.format("HttpURLConnection result: %s", result));
		Log_d(DEBUG_TAG, "Will call IAPManager.nativeProcessResponsePOST");
		IAPManager.nativeProcessResponsePOST(result, pRequestId);
	}

    /**
     * Convert InputStream to String
     * @param inputStream
     * @return Result as string
     * @throws IOException
     */
	private String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line;
		String result = "";
		// readLine strips line breaks, so a multi-line body is joined without separators.
		while ((line = bufferedReader.readLine()) != null) {
			result += line;
		}
		
		inputStream.close();
		String decryptValue = "";
		if ( AppConfig.isUseEncryption() ) {					
			try {
				JSONObject jObject = new JSONObject(result);

				String encryptedText = jObject.getString("response");
				// Only the first 32 hex characters of iv are used, which decode to 16 bytes.
				String valueIV = jObject.getString("iv").substring(0, 32);
				
				byte[] decryptedBytes = crypter.decrypt( crypterKey.getBytes(), CrypterSession.hexToByte(valueIV), CrypterSession.hexToByte(encryptedText) );
				// If decrypt returns null, the result becomes an empty string rather than the raw
				// text.
				if ( decryptedBytes != null ) {
					decryptValue = new String( decryptedBytes,"UTF-8" );
				}				
				result = decryptValue;
			}
			catch (JSONException e) {
				// Response is not in the encrypted format; keep the raw text
			}
		}
				
		return result;
	}

    /**
     * Reads the server's error stream
     * @param inputStream
     * @return Returning as string
     * @throws IOException
     */
    private static String readServerError(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String result = "";
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }

    /**
     * Makes query string from name/value pair
     * @param params
     * @return Query string
     * @throws UnsupportedEncodingException
     */
	private String getQuery(List<NameValuePair> params)
			throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		// Example: one pair json=ABC gives "json=ABC", and a second pair would be appended after
		// "&".
		for (NameValuePair pair : params) {
			if (first)
				first = false;
			else
				result.append("&");

			result.append(pair.getName());
			result.append("=");
			result.append(pair.getValue());
		}
		return result.toString();
	}

    /**
     *
     * @param errCode Error code
     * @param errDescr Error description
     * @param additionalData Additional data
     * @return Returning error info as Json string
     */
	private static String composeErrorJson(int errCode, String errDescr, String additionalData) {
		String result = "";

		// Produces {"data":{"et":..., "ec":...}} plus additionalData when it is non-null. If a
		// JSONException occurs, an empty string is returned.
		JSONObject jsonObjData = new JSONObject();
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("et", errDescr);
			jsonObj.put("ec", errCode);
			if ( additionalData != null ) {
				jsonObj.put("additionalData", additionalData);
			}
			
			jsonObjData.put("data", jsonObj);

			result = jsonObjData.toString();
		} catch (JSONException e) {
			Log_e(DEBUG_TAG, "composeErrorJson@ exception:" + e.getMessage());
		}
		return result;
	}

}
