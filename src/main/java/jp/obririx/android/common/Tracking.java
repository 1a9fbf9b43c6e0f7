package jp.obririx.android.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.AdX.tag.AdXConnect;

/**
 * External analytics, reported through AdX: a launch on a fresh start, a session on each resume,
 * and a deep-link launch for a new intent that carries a non-empty ADXID.
 */
public class Tracking
{
	public static void onCreate(Activity activity, Bundle savedInstanceState)
	{
		// A recreated activity (with saved state) is not a new launch.
		if (savedInstanceState == null)
		{
			AdXConnect.getAdXConnectEventInstance(activity.getApplicationContext(), "Launch", "", "");
		}
	}

	public static void onResume(Activity activity, Intent intent)
	{
		AdXConnect.getAdXConnectEventInstance(activity.getApplicationContext(), "Session", "", "");
	}

	public static void onNewIntent(Activity activity, Intent intent)
	{
		Uri uri = intent.getData();
		if (uri != null)
		{
			String adxid = uri.getQueryParameter("ADXID");
			if (adxid != null && adxid.length() > 0)
			{
				AdXConnect.getAdXConnectEventInstance(activity.getApplicationContext(), "DeepLinkLaunch", adxid, "");
			}
		}
	}
}
