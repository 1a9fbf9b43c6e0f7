/*
 * These tests drive DownloaderManager.DownloadCheck, which the game polls each frame, through each
 * of its branches. With no ExpFileSizeMain meta-data, the check passes at once. With the
 * MainCpk.url asset, it runs the file through the system DownloadManager. Without that asset, it
 * opens DownloaderActivity, which starts DownloaderServiceSub. The tests share static state inside
 * DownloaderManager, so setUp resets it and deletes any expansion file and its .md5 marker before
 * each run. The tests play the download service's part by editing the shadow request and writing
 * the file themselves.
 */
package jp.obririx.ExpansionDownloader;

import static jp.obririx.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.impl.DownloadsDB;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import jp.obririx.AndroidUtil;
import jp.obririx.NativeLibLoader;
import jp.obririx.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowProcess;

/** J10: the expansion file check, by URL asset or by the Play downloader. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {
	/**
	 * The expected size in bytes. It is put into ExpFileSizeMain and also used for every file
	 * written, so that the size check can match.
	 */
	private static final int SIZE = 16;
	private Application app;
	private NativeLibLoader activity;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Back to "not downloaded", as after a returned download screen.
		DownloaderManager.onActivityResult(0x505D);
		activity = TestSupport.launch();
		// No expansion file on the device yet.
		new File(AndroidUtil.getMainExpansionFilePath(app)).delete();
		new File(AndroidUtil.getMainExpansionFilePath(app) + ".md5").delete();
	}

	/** The next service started for DownloaderServiceSub, or null; others are passed over. */
	private Intent startedDownloadService() {
		// Each getNextStartedService call removes an entry from the queue, so this loop consumes
		// every service start up to and including the one it returns.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			if (intent.getComponent().getClassName().equals(DownloaderServiceSub.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * This changes the live package info, which the app reads for ExpFileSizeMain; without it, the
	 * check reports that there is nothing to download.
	 */
	private void shipExpansionFile() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.putInt("ExpFileSizeMain", SIZE);
	}

	/** Starts the download from the MainCpk.url asset, and gives the download service. */
	private DownloadManager startUrlDownload() throws Exception {
		shipExpansionFile();
		TestSupport.giveTestAssets(activity);
		// A false result means the check has started a download rather than found the file in
		// place.
		assertFalse(DownloaderManager.DownloadCheck(activity));
		return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	private static void writeFile(String path, int size) throws Exception {
		// The parent folder may not exist yet on the Robolectric device, so it is created first.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		out.write(new byte[size]);
		out.close();
	}

	/** Plays the download service finishing the file, then polls the game's check, as each frame does, until it passes. */
	private void finishDownload(ShadowDownloadManager.ShadowRequest request) throws Exception {
		// The file is written before the status is set to successful, so that the check finds a
		// file of the right size once it sees success.
		writeFile(AndroidUtil.getMainExpansionFilePath(app), SIZE);
		request.setTotalSize(SIZE);
		request.setBytesSoFar(SIZE);
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DownloaderManager.DownloadCheck(activity);
			}
		});
	}

	/** The download that DownloaderManager watches. */
	private static long currentId() {
		// The id is read fresh each time, because a resume starts a new download with a new id.
		return (Long) TestSupport.field(DownloaderManager.class, "mDownloadID");
	}

	private ShadowDownloadManager.ShadowRequest currentRequest(DownloadManager manager) {
		return shadowOf(shadowOf(manager).getRequest(currentId()));
	}

	@Test
	public void withoutAnExpansionFileThereIsNothingToDo() {
		assertTrue(DownloaderManager.DownloadCheck(activity));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void urlDownloadSurvivesPauseAndWritesTheMarker() throws Exception {
		DownloadManager manager = startUrlDownload();
		ShadowDownloadManager.ShadowRequest first = currentRequest(manager);
		assertEquals("http://localhost/MainCpk.cpk", first.getUri().toString());
		// Slow but moving for longer than the connection timeout.
		first.setBytesSoFar(1);
		Thread.sleep(11500);
		// Gone when the worker next looks, as when onPause removes it between check and query.
		manager.remove(currentId());
		// This gives the worker time to see that the request is gone before the pause.
		Thread.sleep(1500);

		DownloaderManager.onPause(activity);
		// The pause removes the app's download from the manager.
		assertEquals(0, shadowOf(manager).getRequestCount());
		// A phone call: the game stays paused for a while.
		Thread.sleep(2000);
		DownloaderManager.onResume(activity);
		// The request is fetched again here, since the resume has enqueued a new one.
		ShadowDownloadManager.ShadowRequest request = currentRequest(manager);
		// The new download starts from nothing, which is no timeout yet.
		request.setBytesSoFar(0);
		Thread.sleep(1500);
		finishDownload(request);
	}

	@Test
	public void aTruncatedMarkerMeansDownloadingAgain() throws Exception {
		// A full-size file with an empty .md5 marker beside it is not accepted, so the check
		// downloads again and the finish must still succeed.
		String obb = AndroidUtil.getMainExpansionFilePath(app);
		writeFile(obb, SIZE);
		writeFile(obb + ".md5", 0);
		finishDownload(currentRequest(startUrlDownload()));
	}

	@Test
	public void aFailedUrlDownloadShowsTheErrorDialog() throws Exception {
		currentRequest(startUrlDownload()).setStatus(DownloadManager.STATUS_FAILED);
		// The dialog appears only after the main looper has run, so it is polled rather than
		// checked once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null
						&& "Download Error!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
			}
		});
		assertEquals("Status Failed : 0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// While the download has failed, the check keeps returning false.
		assertFalse(DownloaderManager.DownloadCheck(activity));
		// The assertion is fatal: OK ends the app, so that the next start downloads again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is run so that the OK button's handler takes effect before the process is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void playDownloadEndsUnlicensedAndReturnsToTheGame() throws Exception {
		shipExpansionFile();
		// With no MainCpk.url asset, the check opens DownloaderActivity for a result instead of
		// using DownloadManager.
		assertFalse(DownloaderManager.DownloadCheck(activity));
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(DownloaderActivity.class.getName(), screen.getComponent().getClassName());

		final DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class, screen).setup().get();
		Intent service = startedDownloadService();
		// The service is started from the very intent the download screen sent, which runs the
		// licensed download.
		Robolectric.buildService(DownloaderServiceSub.class, service).create().startCommand(0, 1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewGroup content = downloader.findViewById(android.R.id.content);
				return ((TextView) content.getChildAt(0)).getText().toString()
						.equals("Download failed because you may not have purchased this app");
			}
		});
		// After the licence failure, the screen stays open and shows the error text instead of
		// closing.
		assertFalse(downloader.isFinishing());

		// A cancelled result leaves the file missing, so the next check opens the download screen
		// again.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		assertFalse(DownloaderManager.DownloadCheck(activity));
		assertEquals(DownloaderActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void alarmStartsTheServiceOnlyWhileTheFileIsIncomplete() throws Exception {
		// With no file recorded, the alarm starts the download service.
		new AlarmReceiver().onReceive(app, new Intent());
		assertNotNull(startedDownloadService());

		String name = "main.300010000.jp.obririx.pesactionmobile.obb";
		// The file is recorded in DownloadsDB with its full size and written to the obb folder
		// under the same name, so it counts as complete.
		DownloadsDB.updateFile(app, name, SIZE);
		writeFile(app.getObbDir() + "/" + name, SIZE);
		new AlarmReceiver().onReceive(app, new Intent());
		assertNull(startedDownloadService());
		DownloaderActivity downloader = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
		// With the file complete, DownloaderActivity finishes itself as soon as it is set up.
		assertTrue(downloader.isFinishing());
	}
}
