package jp.obririx.ExpansionDownloader;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;

/**
 * Downloads the main expansion file through the downloader library. It finishes at once when no
 * download is required, shows the state that the service reports, and finishes when the download
 * completes; a failed state stays on screen until the user leaves.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient
{
	private IStub mDownloaderClientStub;
	private TextView mStatusText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(
					this, getIntent(), DownloaderServiceSub.class);
			if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
			{
				finish();
				return;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		mStatusText = new TextView(this);
		mStatusText.setText("Download MainCpk.cpk");
		setContentView(mStatusText);
		mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, DownloaderServiceSub.class);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.connect(this);
		}
	}

	@Override
	protected void onStop()
	{
		if (mDownloaderClientStub != null)
		{
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public void onDownloadStateChanged(int newState)
	{
		switch (newState)
		{
		case STATE_FETCHING_URL:
			mStatusText.setText("Looking for resources to download");
			break;
		case STATE_COMPLETED:
			mStatusText.setText("Download complete");
			finish();
			break;
		case STATE_FAILED_UNLICENSED:
			mStatusText.setText("Download failed because you may not have purchased this app");
			break;
		default:
			mStatusText.setText("Download state " + newState);
			break;
		}
	}
}
