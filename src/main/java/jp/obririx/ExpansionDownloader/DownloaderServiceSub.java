package jp.obririx.ExpansionDownloader;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The app's expansion file download service: the library's service with the app's public key, a
 * salt and AlarmReceiver as the receiver of its retry alarm.
 */
public class DownloaderServiceSub extends DownloaderService
{
	// Google Play のライセンスキー(Base64)
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	private static final byte[] SALT = new byte[] {
		1, 43, -12, -1, 54, 98, -100, -12, 43, 2, -8, -4, 9, 5, -106, -108, -33, 45, -1, 84
	};

	@Override
	public String getPublicKey()
	{
		return BASE64_PUBLIC_KEY;
	}

	@Override
	public byte[] getSALT()
	{
		return SALT;
	}

	@Override
	public String getAlarmReceiverClassName()
	{
		return AlarmReceiver.class.getName();
	}
}
