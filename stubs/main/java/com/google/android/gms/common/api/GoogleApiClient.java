/*
 * Stand-in for Google Play services' client (see com.google.android.gms.common.ConnectionResult).
 * A connection fails with SERVICE_MISSING without Play services, with SIGN_IN_REQUIRED and the
 * system's add-account screen as resolution without a Google account, and otherwise connects as
 * the first Google account. Results are posted to the main thread, as the real client does.
 */
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {
	public static final String ACCOUNT_TYPE = "com.google";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context mContext;
		private final ConnectionCallbacks mCallbacks;
		private final OnConnectionFailedListener mFailedListener;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			mContext = context;
			mCallbacks = callbacks;
			mFailedListener = failedListener;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(mContext, mCallbacks, mFailedListener);
		}
	}

	private final Context mContext;
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAccountName;

	private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mContext = context;
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	public void connect() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) != ConnectionResult.SUCCESS) {
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
					return;
				}
				Account[] accounts = AccountManager.get(mContext).getAccountsByType(ACCOUNT_TYPE);
				if (accounts.length == 0) {
					Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT);
					addAccount.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { ACCOUNT_TYPE });
					mFailedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount));
					return;
				}
				mAccountName = accounts[0].name;
				mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		mAccountName = null;
	}

	public boolean isConnected() {
		return mAccountName != null;
	}

	/** The signed-in account's name, or throws as the real client does when not connected. */
	public String getAccountName() {
		if (mAccountName == null) {
			throw new IllegalStateException("GoogleApiClient is not connected yet.");
		}
		return mAccountName;
	}
}
