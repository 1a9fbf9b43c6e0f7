/*
 * Drives the ad and tracking wrappers under Robolectric and checks the results through the SDK's
 * static getters and the captured log. Each test first resets the SDK's static app id, because
 * that state would otherwise carry over between tests. The tests cover the environment chosen from
 * MasterBuild meta-data, calls made before and after an activity exists, and which new intents log
 * a DeepLinkLaunch event.
 */
package jp.obririx.android.common;

import static jp.obririx.TestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.NativeLibLoader;
import jp.obririx.TestSupport;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.recommend.RecommendNetwork;
import jp.valdelix.sdk.valdelix.ValdelixNetwork;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J15, J16 and J17: ValdeLix, the RecommendNetwork facade, and Tracking. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Robolectric's application, fetched fresh for each test; it serves as the context for
	 * onCreate and supplies this app's package name.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The SDK's state outlives a test: each starts uninitialised, as the app does.
		TestSupport.setStatic(ValdelixNetwork.class, "sAppId", null, null);
	}

	@Test
	public void environmentFollowsMasterBuild() {
		// With no MasterBuild meta-data, onCreate selects the sandbox environment.
		ValdeLix.onCreate(app);
		assertEquals(ValdelixConsts.Environment.SANDBOX, ValdelixNetwork.getEnvironment());
		// Puts MasterBuild=1 into the shadowed package info's meta-data, so the second onCreate
		// switches to RELEASE while the app id stays the placeholder string.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt("MasterBuild", 1);
		ValdeLix.onCreate(app);
		assertEquals(ValdelixConsts.Environment.RELEASE, ValdelixNetwork.getEnvironment());
		assertEquals("YOUR_VALDELIX_APP_ID", ValdelixNetwork.getAppId());
	}

	@Test
	public void appListAndInformationBeforeAndAfterInitialisation() {
		// Collects every failure the handler receives so the test can count them; onSuccess
		// ignores its data.
		final List<Throwable> failures = new ArrayList<Throwable>();
		ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
			public void onSuccess(Object data) {
			}

			public void onFailure(Throwable t) {
				failures.add(t);
			}
		};
		// Before any initialisation, the status request fails exactly once through the handler,
		// and even this app's own package does not count as installed.
		RecommendNetwork.getAdStatus(ValdelixConsts.AdModel.LIST, handler);
		assertEquals(1, failures.size());
		assertFalse(RecommendNetwork.isInstalledAppli(app.getPackageName()));

		ValdeLix valdeLix = new ValdeLix();
		// A null activity must not throw here; the real launched activity follows.
		valdeLix.openAppList(null);
		NativeLibLoader activity = TestSupport.launch();
		valdeLix.openAppList(activity);
		// The numeric user id is stored as its decimal string, so 42 reads back as "42".
		valdeLix.setUserId(42);
		assertEquals("42", ValdelixNetwork.getUserId());
		valdeLix.startUpdateInformation(activity);
		assertFalse(valdeLix.isCheckingInformation());
		assertFalse(valdeLix.isValidDisplay());
		assertEquals(0, valdeLix.getUnreadCount());
		assertTrue(RecommendNetwork.isInstalledAppli(app.getPackageName()));
		assertFalse(RecommendNetwork.isInstalledAppli("jp.example.missing"));
	}

	@Test
	public void aNewIntentWithAdxidIsReportedAsADeepLink() {
		ActivityController<NativeLibLoader> controller = TestSupport.launch(TestSupport.launcherIntent());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pesam://open?ADXID=xyz")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pesam://open?other=1")));
		int deepLinks = 0;
		// Counts AdXConnect lines that report the value xyz and fails on any DeepLinkLaunch line
		// with empty data (two spaces), so the intent without ADXID must log no empty deep link.
		for (String line : log("AdXConnect")) {
			deepLinks += line.startsWith("event DeepLinkLaunch data xyz ") ? 1 : 0;
			assertFalse(line, line.startsWith("event DeepLinkLaunch data  "));
		}
		assertEquals(1, deepLinks);
	}
}
