/*
 * Robolectric tests of push registration at launch and of message display. setUp installs the
 * Google services framework package and clears the register id held by CommonUtilities.
 * runStartedService then runs the GCMIntentService that the GCM receiver started. lastDisplayed
 * reads the message of the newest DISPLAY_MESSAGE broadcast.
 */
package jp.obririx.pesactionmobile;

import static jp.obririx.TestSupport.log;
import static jp.obririx.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.List;
import java.util.concurrent.Callable;

import jp.obririx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14: GCM registration at launch, and messages shown through displayMessage. */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		PackageInfo gsf = new PackageInfo();
		gsf.packageName = "com.google.android.gsf";
		// GCMRegistrar.checkDevice looks this package up, so with it installed the check passes.
		shadowOf(app.getPackageManager()).installPackage(gsf);
		// Clears the id that CommonUtilities holds, so each test starts unregistered.
		CommonUtilities.setRegisterId(null);
	}

	/** Runs the service that the GCM receiver started, as Android would. */
	private void runStartedService() {
		Intent intent = shadowOf(app).getNextStartedService();
		// The receiver names its service as the app's package plus .GCMIntentService, so this
		// fails if that name doesn't resolve to this test's GCMIntentService class.
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// IntentService hands the intent to its own worker thread, so callers wait for its effects
		// instead of checking them at once.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	private String lastDisplayed() {
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent last = broadcasts.get(broadcasts.size() - 1);
		// Only the newest broadcast counts: if another action was sent after the display message,
		// this gives null.
		return "jp.obririx.pesactionmobile.DISPLAY_MESSAGE".equals(last.getAction()) ? last.getStringExtra("message") : null;
	}

	@Test
	public void firstLaunchRegistersAndSecondHandsOverTheStoredId() throws Exception {
		TestSupport.launch();
		assertTrue(log("PesApplication").isEmpty());
		assertNull(CommonUtilities.getRegisterId());
		runStartedService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return CommonUtilities.getRegisterId() != null;
			}
		});
		final String id = CommonUtilities.getRegisterId();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ("Registered: " + id).equals(lastDisplayed());
			}
		});

		// Only the copy in CommonUtilities is dropped and the id that GCMRegistrar stored stays.
		// The second launch must give that id back without registering again, so no broadcast is
		// added and no service is started.
		CommonUtilities.setRegisterId(null);
		int broadcasts = shadowOf(app).getBroadcastIntents().size();
		TestSupport.launch();
		assertEquals(id, CommonUtilities.getRegisterId());
		assertEquals(broadcasts, shadowOf(app).getBroadcastIntents().size());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aMessageEndsInDisplayMessage() throws Exception {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", "Match tonight"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runStartedService();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "Match tonight".equals(lastDisplayed());
			}
		});
	}

	@Test
	public void withoutTheServicesFrameworkTheCheckIsLoggedAndRegistrationStillRuns() {
		shadowOf(app.getPackageManager()).deletePackage("com.google.android.gsf");
		TestSupport.launch();
		assertNotNull(log("PesApplication").get(0));
		assertTrue(log("PesApplication").get(0).contains("com.google.android.gsf"));
		assertNotNull(shadowOf(app).getNextStartedService());
	}
}
