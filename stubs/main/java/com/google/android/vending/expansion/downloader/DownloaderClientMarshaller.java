/*
 * Stand-in for the expansion downloader library's marshaller (see Helpers). A download is required
 * unless the files that Google Play announced (kept in DownloadsDB) all stand whole in the obb
 * folder; then it starts the download service. The service's states reach the connected clients
 * on the main thread, the last one as soon as a client connects.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

import java.util.ArrayList;
import java.util.List;

public class DownloaderClientMarshaller {
	public static final int NO_DOWNLOAD_REQUIRED = 0;
	public static final int LVL_CHECK_REQUIRED = 1;
	public static final int DOWNLOAD_REQUIRED = 2;

	private static final List<IDownloaderClient> sClients = new ArrayList<IDownloaderClient>();
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	private static int sLastState = 0;

	public static int startDownloadServiceIfRequired(Context context, Intent notificationClient, Class<?> serviceClass)
			throws PackageManager.NameNotFoundException {
		context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		String fileName = DownloadsDB.getFileName(context);
		int required = LVL_CHECK_REQUIRED;
		if (fileName != null) {
			if (Helpers.doesFileExist(context, fileName, DownloadsDB.getFileSize(context), true)) {
				return NO_DOWNLOAD_REQUIRED;
			}
			required = DOWNLOAD_REQUIRED;
		}
		Intent service = new Intent(context, serviceClass);
		service.putExtra("notificationClient", notificationClient);
		context.startService(service);
		return required;
	}

	public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
		return new IStub() {
			@Override
			public void connect(Context context) {
				synchronized (sClients) {
					sClients.add(client);
					if (sLastState != 0) {
						post(client, sLastState);
					}
				}
			}

			@Override
			public void disconnect(Context context) {
				synchronized (sClients) {
					sClients.remove(client);
				}
			}
		};
	}

	/** Called by the download service: tells every connected client of a new state. */
	public static void reportState(int newState) {
		synchronized (sClients) {
			sLastState = newState;
			for (IDownloaderClient client : sClients) {
				post(client, newState);
			}
		}
	}

	private static void post(final IDownloaderClient client, final int state) {
		sHandler.post(new Runnable() {
			@Override
			public void run() {
				client.onDownloadStateChanged(state);
			}
		});
	}
}
