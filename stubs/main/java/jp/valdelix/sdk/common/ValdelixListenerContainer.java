/*
 * Stand-in for the ValdeLix ad SDK's listener container (see ValdelixConsts): what a request was
 * for, and the listener that hears its outcome.
 */
package jp.valdelix.sdk.common;

import jp.valdelix.sdk.common.ValdelixConsts.AdModel;

public class ValdelixListenerContainer {
	public final String adRequestCode;
	public final AdModel adModel;
	public final String adLocation;
	public final ValdelixWebViewListener listener;

	public ValdelixListenerContainer(String adRequestCode, AdModel adModel, String adLocation, ValdelixWebViewListener listener) {
		this.adRequestCode = adRequestCode;
		this.adModel = adModel;
		this.adLocation = adLocation;
		this.listener = listener;
	}
}
