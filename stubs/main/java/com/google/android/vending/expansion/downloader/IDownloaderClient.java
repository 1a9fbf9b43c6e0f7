/*
 * Stand-in for the expansion downloader library's client interface (see Helpers): the download
 * states that the service reports.
 */
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
	int STATE_FETCHING_URL = 2;
	int STATE_COMPLETED = 5;
	int STATE_FAILED_UNLICENSED = 15;

	void onDownloadStateChanged(int newState);
}
