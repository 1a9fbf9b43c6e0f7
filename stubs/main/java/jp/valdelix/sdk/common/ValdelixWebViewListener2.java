/*
 * Stand-in for the ValdeLix ad SDK's listener with request codes (see ValdelixConsts).
 */
package jp.valdelix.sdk.common;

public interface ValdelixWebViewListener2 extends ValdelixWebViewListener {
}
