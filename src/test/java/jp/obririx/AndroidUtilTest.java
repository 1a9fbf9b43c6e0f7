/*
 * These tests check the device helpers in AndroidUtil against a NativeLibLoader launched under
 * Robolectric. The first test covers the manifest meta-data reads, the version arithmetic and the
 * app's folders. The second covers the asset reads, both before and after the test asset package
 * is added. The third covers the screen flag and the process calls, where the reboot works in two
 * steps: PesReboot finishes the activity, and only a later PesRebootCheck restarts it and kills
 * the process.
 */
package jp.obririx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.WindowManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** J3: the device utilities that the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class AndroidUtilTest {
	@Test
	public void metaDataVersionsAndFolders() {
		NativeLibLoader activity = TestSupport.launch();
		assertEquals("300010000", AndroidUtil.getMetaData(activity, "ExpVersionMain"));
		assertEquals("0", AndroidUtil.getMetaData(activity, "MasterBuild"));
		// A missing key comes back as the four-letter text "null", not as a null reference, so
		// callers can always compare the result as a string.
		assertEquals("null", AndroidUtil.getMetaData(activity, "NoSuchKey"));
		// 300010000 / 100 = 3000100, of which the lowest six digits are 100.
		assertEquals(100, AndroidUtil.getAppVersionCode(activity));
		// The test expects the SDK level that this Robolectric run emulates, which is 35.
		assertEquals(35, AndroidUtil.getOSVersion());
		File obb = new File(AndroidUtil.getMainExpansionFilePath(activity));
		assertTrue(obb.isAbsolute());
		// The name is "main." plus the ExpVersionMain value plus "." plus the package name plus
		// ".obb", placed in the obb folder: here main.300010000.jp.obririx.pesactionmobile.obb.
		assertEquals(new File(activity.getObbDir(), "main.300010000.jp.obririx.pesactionmobile.obb"), obb);
		assertEquals(activity.getFilesDir().getPath(), AndroidUtil.getApplicationDirectory(activity));
		assertEquals(activity.getCacheDir().getPath(), AndroidUtil.getCacheDirectory(activity));
		assertEquals(activity.getExternalFilesDir(null).getPath(), AndroidUtil.getExternalFilesDirectory(activity));
		assertTrue(new File(AndroidUtil.getExternalStorageDirectory(activity)).isAbsolute());
	}

	@Test
	public void assetReads() throws Exception {
		NativeLibLoader activity = TestSupport.launch();
		// Before the test assets exist, a missing file reports size 0, and the read gives a single
		// zero byte rather than an empty array.
		assertFalse(AndroidUtil.isExistAssetFile(activity, "MainCpk.url"));
		assertEquals(0, AndroidUtil.AssetFileSize(activity, "MainCpk.url"));
		assertArrayEquals(new byte[] { 0 }, AndroidUtil.AssetFileRead(activity, "MainCpk.url"));

		TestSupport.giveTestAssets(activity);
		assertTrue(AndroidUtil.isExistAssetFile(activity, "MainCpk.url"));
		// 28 is the exact length of the URL text read on the next line, so the asset has no
		// trailing newline.
		assertEquals(28, AndroidUtil.AssetFileSize(activity, "MainCpk.url"));
		assertEquals("http://localhost/MainCpk.cpk", new String(AndroidUtil.AssetFileRead(activity, "MainCpk.url")));
	}

	@Test
	public void screenStopRebootAndExit() {
		NativeLibLoader activity = TestSupport.launch();
		AndroidUtil.KeepScreenON(activity);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		AndroidUtil.KeepScreenOFF(activity);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// PesStop moves the task to the back rather than finishing the activity.
		AndroidUtil.PesStop(activity);
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		// Without an earlier PesReboot, the check does nothing, so the process stays alive.
		AndroidUtil.PesRebootCheck(activity);
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
		AndroidUtil.PesReboot(activity);
		assertTrue(activity.isFinishing());
		// Once the activity is finishing, the check starts NativeLibLoader again and then kills
		// the process.
		AndroidUtil.PesRebootCheck(activity);
		Intent again = shadowOf(activity).getNextStartedActivity();
		assertEquals(NativeLibLoader.class.getName(), again.getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		// The killed-process record is cleared so that the next assertion proves PesExit itself
		// killed the process.
		ShadowProcess.clearKilledProcesses();
		AndroidUtil.PesExit(activity);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
