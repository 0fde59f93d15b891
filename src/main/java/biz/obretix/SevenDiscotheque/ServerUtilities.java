/*
 * Registers a device with the app server by POSTing URL-encoded form fields and retrying with
 * doubling waits. On success it sets GCMRegistrar's registered-on-server flag, and it reports
 * progress and the outcome through displayMessage.
 */
package biz.obretix.SevenDiscotheque;

import static biz.obretix.SevenDiscotheque.CommonUtilities.SERVER_URL;
import static biz.obretix.SevenDiscotheque.CommonUtilities.TAG;
import static biz.obretix.SevenDiscotheque.CommonUtilities.displayMessage;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public final class ServerUtilities {
	private static final int MAX_ATTEMPTS = 3;
	private static final long BACKOFF_MILLI_SECONDS = 1000;

	/**
	 * Registers the device with the app's server, with a few attempts.
	 */
	static void register(final Context context, String name, String email, final String regId) {
		Log.i(TAG, "registering device (regId = " + regId + ")");
		String params = "name=" + encode(name) + "&email=" + encode(email) + "&regId=" + encode(regId);
		long backoff = BACKOFF_MILLI_SECONDS;
		// With three attempts, the waits are 1000 ms after the first failure and 2000 ms after the
		// second; a third failure leaves the loop without sleeping and shows the error text.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				displayMessage(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
				post(SERVER_URL, params);
				GCMRegistrar.setRegisteredOnServer(context, true);
				displayMessage(context, context.getString(R.string.server_registered));
				return;
			} catch (IOException e) {
				Log.e(TAG, "Failed to register on attempt " + i + ": " + e);
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Restores the interrupt flag and returns without showing the error text or
					// setting the flag.
					Thread.currentThread().interrupt();
					return;
				}
				backoff *= 2;
			}
		}
		displayMessage(context, context.getString(R.string.server_register_error, MAX_ATTEMPTS));
	}

	private static String encode(String value) {
		try {
			// A null value is sent as the text "null"; UTF-8 is a required charset, so the catch
			// does not run in practice.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// Issues a POST of the form fields to the server
	private static void post(String endpoint, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// The length is the UTF-8 byte count, not the character count, so non-ASCII values
			// still match the declared length.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			int status = conn.getResponseCode();
			// Any status other than exactly 200 counts as failure and makes register try again.
			if (status != 200) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			conn.disconnect();
		}
	}
}
