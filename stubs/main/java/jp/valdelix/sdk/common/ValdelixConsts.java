/*
 * Stand-in for the ValdeLix ad SDK (jp.valdelix.sdk), which serves ads from its maker's server and
 * can't be had. It holds local state alone: with no ad server, every ad call reports through its
 * listener that no ad could be loaded, and status and unread-count calls answer 0.
 */
package jp.valdelix.sdk.common;

public final class ValdelixConsts {
	public enum Environment {
		SANDBOX,
		RELEASE
	}

	public enum AdModel {
		LIST
	}

	public enum AdVerticalAlign {
		MIDDLE
	}

	/** Error code given to a listener when no ad could be loaded. */
	public static final int ERROR_NO_AD = 1;
	/** Error code given to a listener when the SDK is not initialised. */
	public static final int ERROR_NOT_INITIALIZED = 2;

	private ValdelixConsts() {
	}
}
