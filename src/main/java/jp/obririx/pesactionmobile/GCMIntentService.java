/*
 * Receives the GCM callbacks for the app's sender id. A new registration id is stored with
 * CommonUtilities before it is reported, and every callback ends in CommonUtilities.displayMessage
 * with a line of text.
 */
package jp.obririx.pesactionmobile;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * The app's GCM service: hands a new registration id to CommonUtilities, and shows what GCM
 * reports through CommonUtilities.displayMessage.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		// The base class is given the sender id from CommonUtilities.
		super(CommonUtilities.SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Stored before the message, so the id is already set when the registration is reported.
		CommonUtilities.setRegisterId(registrationId);
		CommonUtilities.displayMessage(context, "Registered: " + registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		CommonUtilities.displayMessage(context, "Unregistered: " + registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// getStringExtra gives null when the push carries no message extra, and that null is what
		// displayMessage receives.
		CommonUtilities.displayMessage(context, intent.getStringExtra("message"));
	}

	@Override
	protected void onError(Context context, String errorId) {
		CommonUtilities.displayMessage(context, "Error: " + errorId);
	}
}
