/*
 * Stand-in for the ValdeLix ad SDK's result handler (see jp.valdelix.sdk.common.ValdelixConsts).
 */
package jp.valdelix.sdk.common.network;

public interface ValdelixNetworkHandler {
	void onSuccess(Object data);

	void onFailure(Throwable t);
}
