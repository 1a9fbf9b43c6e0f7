/*
 * Exercises the Facebook wrapper through a launched NativeLibLoader, answering its login request
 * by hand through the Robolectric shadow. restart() clears the SDK's static token and application
 * context and relaunches, so only what was stored on the device survives. The tests check that a
 * login lasts across restarts until logOut, and that a cancelled or failed login closes the screen
 * logged out.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import jp.obririx.NativeLibLoader;
import jp.obririx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J12: Facebook login through NativeLibLoader. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	private NativeLibLoader activity;
	private Facebook facebook;

	@Before
	public void setUp() {
		activity = TestSupport.launch();
		facebook = new Facebook();
	}

	/**
	 * Takes the next activity-for-result request, checks that it targets the com.facebook.katana
	 * package, and delivers the given result to it; openLoginScreen must have been called first.
	 */
	private void answerLogin(int resultCode, Intent data) {
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.facebook.katana", login.intent.getPackage());
		shadowOf(activity).receiveResult(login.intent, resultCode, data);
	}

	/** A new process: the SDK's memory is gone, the device keeps its files; the game starts again. */
	private void restart() {
		// Both statics are nulled so that the next check has to read the token back from what was
		// kept on the device, not from memory.
		TestSupport.setStatic(AccessToken.class, "sCurrent", null, null);
		TestSupport.setStatic(FacebookSdk.class, "sApplicationContext", null, null);
		activity = TestSupport.launch();
		facebook = new Facebook();
	}

	@Test
	public void aLoginOutlivesTheProcessUntilLogOut() {
		assertFalse(facebook.isLoggedIn());
		// Before any login the id is the empty string, not null.
		assertEquals("", facebook.getId());
		facebook.openLoginScreen(activity);
		assertTrue(facebook.isOpenLoginScreen());
		answerLogin(Activity.RESULT_OK, new Intent().putExtra("user_id", "1234").putExtra("access_token", "token-abc"));
		assertFalse(facebook.isOpenLoginScreen());
		assertTrue(facebook.isLoggedIn());
		assertEquals("1234", facebook.getId());
		assertEquals("token-abc", facebook.getAccessToken());

		restart();
		assertTrue(facebook.isLoggedIn());
		assertEquals("1234", facebook.getId());
		assertEquals("token-abc", facebook.getAccessToken());

		facebook.logOut();
		assertFalse(facebook.isLoggedIn());
		// logOut clears the token to the empty string, and the logged-out state also survives a
		// restart.
		assertEquals("", facebook.getAccessToken());
		restart();
		assertFalse(facebook.isLoggedIn());
	}

	@Test
	public void cancelledOrFailedLoginClosesTheScreenLoggedOut() {
		facebook.openLoginScreen(activity);
		answerLogin(Activity.RESULT_CANCELED, null);
		assertFalse(facebook.isOpenLoginScreen());
		facebook.openLoginScreen(activity);
		// A RESULT_OK that carries an error extra ends the same way as a cancel: the screen closes
		// and no one is logged in.
		answerLogin(Activity.RESULT_OK, new Intent().putExtra("error", "network"));
		assertFalse(facebook.isOpenLoginScreen());
		assertFalse(facebook.isLoggedIn());
	}
}
