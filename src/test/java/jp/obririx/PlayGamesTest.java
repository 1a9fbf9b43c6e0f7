/*
 * These tests run Play Games sign-in through the static GameHelperManager, with the Robolectric
 * package and account managers set up to suit each case. The sign-in outcome depends on two
 * things: whether the services package is installed, and whether a Google account exists or is
 * added during the resolution. Once signed in, Achievements keeps per-id points, and signing out
 * clears them. Because sign-in work is posted, signIn runs the main looper before anything is
 * checked, and the access token is polled.
 */
package jp.obririx;

import static jp.obririx.TestSupport.launch;
import static jp.obririx.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.Callable;

import jp.obririx.android.common.Achievements;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** J11: Play Games sign-in through GameHelperManager, and achievements. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	/**
	 * Installing the services package is what makes isGooglePlayServicesAvailable true and stops
	 * the launch dialog.
	 */
	private static void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * The account must have type com.google to be picked up for sign-in.
	 */
	private static void addAccount() {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
	}

	private static void signIn() throws Exception {
		GameHelperManager.beginUserInitiatedSignIn(true);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void signedInWithAnAccountThenSignedOut() throws Exception {
		installPlayServices();
		addAccount();
		NativeLibLoader activity = launch();
		signIn();
		assertTrue(GameHelperManager.isSignedIn());
		// The player id is the account name.
		assertEquals("player@example.com", GameHelperManager.getCurrentPlayerId());
		// The token arrives asynchronously, so it is polled.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return GameHelperManager.getAccessToken().length() > 0;
			}
		});

		Achievements.unlock("first-goal");
		Achievements.increment("goals", 3);
		Achievements.increment("goals", 2);
		// Increments add up, so 3 plus 2 gives 5; an id that was only unlocked and never
		// incremented reports -1.
		assertEquals(5, Achievements.getCurrentPoint("goals"));
		assertEquals(-1, Achievements.getCurrentPoint("first-goal"));
		Achievements.displayAcquiredAchievement(activity);
		// Showing achievements starts an activity for result with request code 4000.
		assertEquals(4000, shadowOf(activity).getNextStartedActivityForResult().requestCode);

		GameHelperManager.signOut();
		assertFalse(GameHelperManager.isSignedIn());
		assertEquals("", GameHelperManager.getAccessToken());
		// Signing out clears the token and the points, and showing achievements then starts
		// nothing.
		assertEquals(-1, Achievements.getCurrentPoint("goals"));
		Achievements.displayAcquiredAchievement(activity);
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void withoutAnAccountTheResolutionOpensAndItsResultDecides() throws Exception {
		installPlayServices();
		NativeLibLoader activity = launch();
		signIn();
		assertTrue(GameHelperManager.isSigninDialogOpen());
		Intent resolution = shadowOf(activity).getNextStartedActivityForResult().intent;
		// With no account, sign-in opens the add-account screen as its resolution and marks the
		// dialog open.
		assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.getAction());

		shadowOf(activity).receiveResult(resolution, Activity.RESULT_CANCELED, null);
		assertFalse(GameHelperManager.isSigninDialogOpen());
		// A cancelled resolution closes the dialog and records an error.
		assertTrue(GameHelperManager.hasSignInError());
		assertFalse(GameHelperManager.isSignedIn());

		signIn();
		resolution = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The account is added before the OK result arrives, so the retry can sign in.
		addAccount();
		shadowOf(activity).receiveResult(resolution, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameHelperManager.isSignedIn());
		assertFalse(GameHelperManager.hasSignInError());
	}

	@Test
	public void withoutPlayServicesSignInFailsAndLaunchShowsTheDialog() throws Exception {
		NativeLibLoader activity = launch();
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isGooglePlayServicesAvailable());
		signIn();
		assertFalse(GameHelperManager.isSignedIn());
		// Without the services package, sign-in fails with service error code 1 and opens no
		// dialog.
		assertEquals(1, GameHelperManager.getSignInError().getServiceErrorCode());
		assertFalse(GameHelperManager.isSigninDialogOpen());
	}

	@Test
	public void withPlayServicesNoDialogAndNoAuthUiMeansAnError() throws Exception {
		installPlayServices();
		NativeLibLoader activity = launch();
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(activity.isGooglePlayServicesAvailable());
		// With false, no sign-in screen may be shown, so the attempt ends with error code 4.
		GameHelperManager.beginUserInitiatedSignIn(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(GameHelperManager.isSigninDialogOpen());
		assertEquals(4, GameHelperManager.getSignInError().getServiceErrorCode());
	}
}
