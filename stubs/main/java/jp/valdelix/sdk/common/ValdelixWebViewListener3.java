/*
 * Stand-in for the ValdeLix ad SDK's app-list listener (see ValdelixConsts).
 */
package jp.valdelix.sdk.common;

public interface ValdelixWebViewListener3 extends ValdelixWebViewListener2 {
}
