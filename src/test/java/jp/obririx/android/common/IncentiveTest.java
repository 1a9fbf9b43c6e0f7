/*
 * Checks that Incentive reads a completed_mission count from another app's content provider and
 * turns it into a 0 or 1 send flag. With no provider registered the flag is 0. After
 * OtherAppProvider is registered under the expected authority, 9 missions still give 0 and 10 give
 * 1.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J8: the incentive flag, read from the other app's content provider. */
@RunWith(RobolectricTestRunner.class)
public class IncentiveTest {
	/**
	 * The mission count the provider reports; it is static so the test can change it between
	 * queries.
	 */
	static int missions;

	/** The other app's provider, as it answers on the device. */
	public static class OtherAppProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "completed_mission" });
			// Only the /incentive_to_pcm path gets a row; any other path returns an empty cursor
			// with the same column.
			if (uri.getPath().equals("/incentive_to_pcm")) {
				cursor.addRow(new Object[] { missions });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void tenCompletedMissionsUnlockTheFlag() {
		Incentive incentive = new Incentive();
		// Before setupContentProvider nothing answers that authority, and the flag falls back to
		// 0.
		assertEquals(0, incentive.getEnableSendFlag(RuntimeEnvironment.getApplication()));
		Robolectric.setupContentProvider(OtherAppProvider.class, "jp.obririx.UEFAFLICK.IncentiveProvider");
		missions = 9;
		assertEquals(0, incentive.getEnableSendFlag(RuntimeEnvironment.getApplication()));
		missions = 10;
		assertEquals(1, incentive.getEnableSendFlag(RuntimeEnvironment.getApplication()));
	}
}
