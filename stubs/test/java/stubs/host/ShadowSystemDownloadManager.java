/*
 * Stand-in for the system's download service under Robolectric: its DownloadManager shadow, whose
 * query cursor also gives the sizes through getInt, as the system's cursor does. A test plays the
 * service's part by writing the file and setting the request's size and status on the shadow.
 */
package stubs.host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowSystemDownloadManager extends ShadowDownloadManager {
	private static final String[] COLUMNS = {
		DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
		DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
	};

	@Override
	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		Cursor requests = super.query(query);
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		while (requests.moveToNext()) {
			cursor.addRow(new Object[] {
				requests.getLong(requests.getColumnIndex(COLUMNS[0])),
				requests.getInt(requests.getColumnIndex(COLUMNS[1])),
				0,
				requests.getLong(requests.getColumnIndex(COLUMNS[3])),
				requests.getLong(requests.getColumnIndex(COLUMNS[4]))
			});
		}
		requests.close();
		return cursor;
	}
}
