/*
 * Stand-in for the ValdeLix ad SDK's screen listener (see ValdelixConsts).
 */
package jp.valdelix.sdk.common;

public interface ValdelixWebViewListener {
	void onFailed(ValdelixListenerContainer container, int errorCode, String description, Throwable t);
}
