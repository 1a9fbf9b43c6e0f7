/*
 * Stand-in for the expansion downloader library's download service (see ..Helpers). The real
 * service learns the files' addresses from Google Play's licensing server; that is a licence
 * check, which stays in force: the licensing stand-in here always refuses, so a download ends in
 * the unlicensed failure state.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends IntentService {
	public DownloaderService() {
		super("DownloaderService");
	}

	public abstract String getPublicKey();

	public abstract byte[] getSALT();

	public abstract String getAlarmReceiverClassName();

	@Override
	protected void onHandleIntent(Intent intent) {
		DownloaderClientMarshaller.reportState(IDownloaderClient.STATE_FETCHING_URL);
		if (!checkLicense(getPublicKey(), getSALT())) {
			DownloaderClientMarshaller.reportState(IDownloaderClient.STATE_FAILED_UNLICENSED);
		}
	}

	/** Stand-in for Google Play's licensing server: it always refuses. */
	private boolean checkLicense(String publicKey, byte[] salt) {
		return false;
	}
}
