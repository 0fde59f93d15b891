/*
 * Handles the push library's callbacks. On registration it sends the device id, the app name and
 * the registration id to the app server through ServerUtilities.register, and it passes incoming
 * messages and errors to displayMessage.
 */
package biz.obretix.SevenDiscotheque;

import static biz.obretix.SevenDiscotheque.CommonUtilities.EXTRA_MESSAGE;
import static biz.obretix.SevenDiscotheque.CommonUtilities.SENDER_ID;
import static biz.obretix.SevenDiscotheque.CommonUtilities.TAG;
import static biz.obretix.SevenDiscotheque.CommonUtilities.displayMessage;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The base class is given the sender id that the device registers under.
		super(SENDER_ID);
	}

	/**
	 * Method called on device registered
	 **/
	@Override
	protected void onRegistered(Context context, String registrationId) {
		Log.i(TAG, "Device registered: regId = " + registrationId);
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The device id fills the form's name field and the app name its email field; the call
		// blocks through all its retries.
		ServerUtilities.register(context, tManager.getDeviceId(), context.getString(R.string.appname), registrationId);
	}

	/**
	 * Method called on receiving a new message
	 * */
	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "Received message");
		displayMessage(context, intent.getStringExtra(EXTRA_MESSAGE));
	}

	/**
	 * Method called on error
	 * */
	@Override
	protected void onError(Context context, String errorId) {
		Log.i(TAG, "Received error: " + errorId);
		displayMessage(context, getString(R.string.gcm_error, errorId));
	}
}
