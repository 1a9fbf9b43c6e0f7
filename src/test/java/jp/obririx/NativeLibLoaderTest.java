/*
 * These tests launch NativeLibLoader through TestSupport and check what its lifecycle hooks reach.
 * They look at the AdXConnect log lines, the ValdelixNetwork and GameHelperManager setup, and the
 * immersive window flags. They also check how an ADXID query in the launch URI becomes a
 * DeepLinkLaunch event, and which activity result codes are kept from ValdelixNetwork.
 */
package jp.obririx;

import static jp.obririx.TestSupport.field;
import static jp.obririx.TestSupport.launch;
import static jp.obririx.TestSupport.launcherIntent;
import static jp.obririx.TestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;

import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J1 and J2: launch, lifecycle and result routing of NativeLibLoader. */
@RunWith(RobolectricTestRunner.class)
public class NativeLibLoaderTest {
	@Test
	public void eachLifecycleHookReachesItsPart() {
		ActivityController<NativeLibLoader> controller = launch(launcherIntent());
		NativeLibLoader activity = controller.get();
		// The first AdXConnect line is always the launch with log level 1, and Launch and Session
		// events follow it.
		assertEquals("launch jp.obririx.pesactionmobile install log level 1", log("AdXConnect").get(0));
		assertTrue(log("AdXConnect").contains("event Launch data  currency  from jp.obririx.pesactionmobile"));
		assertTrue(log("AdXConnect").contains("event Session data  currency  from jp.obririx.pesactionmobile"));
		assertTrue(ValdelixNetwork.isInitialized());
		assertNotNull(GameHelperManager.getGameHelper());
		View decor = activity.getWindow().getDecorView();
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
		// The keep-screen-on flag is off after launch; only AndroidUtil.KeepScreenON sets it.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The bars come back, and are hidden again 100 ms after focus returns.
		decor.setSystemUiVisibility(0);
		activity.onWindowFocusChanged(true);
		// Hiding is delayed, so right after focus returns the bars are still visible.
		assertEquals(0, decor.getSystemUiVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);

		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}

	@Test
	public void aTappedLinkWithANonEmptyAdxidStartsTheGameAsADeepLink() {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("pesactionmobile://open?ADXID=spring24"))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving the browsable link through the package manager proves that the manifest routes
		// this scheme to NativeLibLoader.
		ActivityInfo found = RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
		assertEquals(NativeLibLoader.class.getName(), found.name);
		// The resolved component is set on the intent so that the launch uses exactly what the
		// system would pick.
		launch(link.setClassName(found.packageName, found.name));
		// The ADXID value is carried as the event data.
		assertTrue(log("AdXConnect").contains("event DeepLinkLaunch data spring24 currency  from jp.obririx.pesactionmobile"));
	}

	@Test
	public void aLaunchIntentWithoutAdxidIsNoDeepLink() {
		// An empty ADXID and a URI with no query at all both count as no deep link.
		launch(launcherIntent().setData(Uri.parse("pesam://open?ADXID=")));
		launch(launcherIntent().setData(Uri.parse("pesam://open")));
		for (String line : log("AdXConnect")) {
			assertFalse(line, line.contains("DeepLinkLaunch"));
		}
	}

	@Test
	public void permissionAndDownloadResultsStopRoutingThere() {
		NativeLibLoader activity = launch();
		// sLastResult is cleared, so that any value found afterwards came from this test.
		TestSupport.setStatic(ValdelixNetwork.class, "sLastResult", null, null);
		// In-app billing is not set up yet: results pass it by and go on to the others.
		shadowOf(activity).callOnActivityResult(10573, Activity.RESULT_OK, new Intent());
		shadowOf(activity).callOnActivityResult(0x505D, Activity.RESULT_OK, new Intent());
		// Codes 10573 and 0x505D are consumed before ValdelixNetwork.
		assertNull(field(ValdelixNetwork.class, "sLastResult"));
		Intent other = new Intent();
		shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, other);
		// Any other code passes the same Intent instance on to ValdelixNetwork.
		assertSame(other, field(ValdelixNetwork.class, "sLastResult"));
	}
}
