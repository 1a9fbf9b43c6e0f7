/*
 * Stand-in for the system's download service under Robolectric: its DownloadManager shadow, whose
 * ids start at 1 and whose query cursor also gives the sizes through getInt, as the system's do.
 * A test plays the service's part by writing the file and setting the request's size and status
 * on the shadow.
 */
package stubs.host;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class ShadowSystemDownloadManager extends ShadowDownloadManager {
	private static final String[] COLUMNS = {
		DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
		DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
	};

	/** Each test starts with no downloads, as Robolectric's own shadow does. */
	@Resetter
	public static void reset() {
		ShadowDownloadManager.reset();
	}

	@Override
	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		long id = super.enqueue(request);
		// Robolectric counts from 0, which the system never gives: that one is passed over.
		if (id == 0) {
			super.remove(id);
			id = super.enqueue(request);
		}
		return id;
	}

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
