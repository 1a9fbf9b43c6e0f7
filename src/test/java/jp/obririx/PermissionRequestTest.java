/*
 * These tests poll PermissionRequest.PermissionRequestCheck the way the engine does. Each poll
 * moves a static step machine along: first it shows an explanation dialog, then after OK it asks
 * for the permission. A denial leads either to the explanation again or to the app settings
 * screen, depending on whether a rationale is due. The check returns true only once the permission
 * is held. Static fields survive between tests, so setUp resets them before launching.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J4: the storage permission flow, polled as the engine polls it. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
	private static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
	private NativeLibLoader activity;
	/**
	 * The default locale is captured when the test object is built, and it is restored after each
	 * test, because the locale test changes the process-wide default.
	 */
	private final Locale locale = Locale.getDefault();

	@Before
	public void setUp() {
		// The dialog step and the result are static, so without this reset one test's progress
		// would leak into the next.
		TestSupport.setStatic(PermissionRequest.class, "ShowDialogStep", null, 0);
		TestSupport.setStatic(PermissionRequest.class, "PermResult", null, false);
		activity = TestSupport.launch();
	}

	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	/** Polls until the explanation is shown, presses OK, and polls on to the system prompt. */
	private void explainAndPrompt() {
		// The first poll shows the explanation and returns false.
		assertFalse(PermissionRequest.PermissionRequestCheck(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(PermissionRequest.PermissionRequestCheck(activity));
		// A poll while the dialog is still open does not show a second one.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The poll after OK is the one that sends the system permission request.
		assertFalse(PermissionRequest.PermissionRequestCheck(activity));
		assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void deniedWithoutRationaleOpensSettingsAndTheGrantThereIsSeen() {
		explainAndPrompt();
		// With a denial and no rationale, which is Robolectric's default, the next poll opens the
		// app details settings.
		activity.onRequestPermissionsResult(10573, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(PermissionRequest.PermissionRequestCheck(activity));
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:jp.obririx.pesactionmobile", settings.getDataString());

		shadowOf(activity).grantPermissions(STORAGE);
		// The settings screen returns with the permission now granted, so the next poll passes.
		shadowOf(activity).receiveResult(settings, 0, null);
		assertTrue(PermissionRequest.PermissionRequestCheck(activity));
	}

	@Test
	public void deniedWithRationaleExplainsAgain() {
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		explainAndPrompt();
		// An empty result array, as when the prompt is interrupted, is treated as not granted.
		activity.onRequestPermissionsResult(10573, new String[] { STORAGE }, new int[0]);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(PermissionRequest.PermissionRequestCheck(activity));
		assertFalse(PermissionRequest.PermissionRequestCheck(activity));
		// With a rationale due, the explanation is shown again as a new dialog.
		assertFalse(first == ShadowAlertDialog.getLatestAlertDialog());
		// The last screen opened is still the system prompt, not the settings.
		assertFalse(Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(
				shadowOf(activity).getNextStartedActivityForResult().intent.getAction()));
	}

	@Test
	public void grantedAtThePromptPasses() {
		explainAndPrompt();
		shadowOf(activity).grantPermissions(STORAGE);
		activity.onRequestPermissionsResult(10573, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		// The grant is seen one poll late: this poll is still false, and the next one passes.
		assertFalse(PermissionRequest.PermissionRequestCheck(activity));
		assertTrue(PermissionRequest.PermissionRequestCheck(activity));
	}

	@Test
	public void theMessageFollowsTheLocale() {
		// Each row gives language, country and a fragment of the expected message; fi_FI has no
		// text of its own and gets the English one.
		String[][] cases = {
			{ "es", "MX", "No es posible" }, { "pt", "BR", "Não foi possível" }, { "pt", "PT", "Não é possível aceder" },
			{ "en", "US", "To continue enjoying" }, { "en", "GB", "Please give your permission" },
			{ "zh", "CN", "无法访问" }, { "zh", "TW", "無法訪問" }, { "fi", "FI", "The file on the device cannot" },
		};
		for (String[] c : cases) {
			Locale.setDefault(new Locale(c[0], c[1]));
			PermissionRequest.ShowDialog(activity);
			String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertTrue(c[0] + "_" + c[1] + ": " + message, message.contains(c[2]));
		}
	}
}
