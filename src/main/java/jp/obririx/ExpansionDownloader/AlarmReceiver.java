/*
 * Receives a broadcast and asks the expansion downloader library to start DownloaderServiceSub if
 * the download still needs it; a NameNotFoundException from the package lookup is only printed.
 */
package jp.obririx.ExpansionDownloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			DownloaderClientMarshaller
				.startDownloadServiceIfRequired(
					context, intent, DownloaderServiceSub.class
				);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
