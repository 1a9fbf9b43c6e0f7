/*
 * Stand-in for the Facebook SDK's callback manager (see FacebookSdk): it hands the login screen's
 * result to the callback registered for its request code.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
	private final Map<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

	public interface ResultHandler {
		void onActivityResult(int resultCode, Intent data);
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public void registerCallback(int requestCode, ResultHandler handler) {
		mHandlers.put(requestCode, handler);
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		ResultHandler handler = mHandlers.get(requestCode);
		if (handler == null) {
			return false;
		}
		handler.onActivityResult(resultCode, data);
		return true;
	}
}
