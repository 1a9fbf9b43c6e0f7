package jp.obririx.pesactionmobile;

import android.content.Context;
import android.content.Intent;

public final class CommonUtilities {

	/**
	 * Google API project id registered to use GCM.
	 */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Tag used on log messages.
	 */
	private static final String TAG = "PESACTIONMOBILE";

	/**
	 * Intent used to display a message in the screen.
	 */
	private static final String DISPLAY_MESSAGE_ACTION =
			"jp.obririx.pesactionmobile.DISPLAY_MESSAGE";

	/**
	 * Intent's extra that contains the message to be displayed.
	 */
	private static final String EXTRA_MESSAGE = "message";

	/**
	 * Notifies UI to display a message.
	 *
	 * @param context application's context.
	 * @param message message to be displayed.
	 */
	static void displayMessage(Context context, String message) {
		// Receivers must register for this action and read the text from the "message" extra.
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra(EXTRA_MESSAGE, message);
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * Holds the registration id only in memory for this process; it is null until setRegisterId is
	 * called, so callers must handle null.
	 */
	private static String RegisterID = null;
	
	public static final void setRegisterId(String regId){
		RegisterID = regId;
	}
	
	public static final String getRegisterId(){
		return RegisterID;
	}
}
