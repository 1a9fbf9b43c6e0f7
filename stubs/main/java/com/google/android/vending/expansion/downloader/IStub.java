/*
 * Stand-in for the expansion downloader library's client connection (see Helpers).
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;

public interface IStub {
	void connect(Context context);

	void disconnect(Context context);
}
