/*
 * Decides whether the main expansion file is ready and fetches it if not, in one of two ways: from
 * the URL in a MainCpk.url asset through the system DownloadManager, checked by size and by a hash
 * stored in a ".md5" side file, or else through DownloaderActivity. All state is static:
 * mMainCpkDownload (0 idle or done, 1 running, 2 failed) gates repeated DownloadCheck calls. The
 * polling thread, onPause and onResume share mDownloadID with the request built in
 * DownloadFromURL.
 */
package jp.obririx.ExpansionDownloader;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import jp.obririx.AndroidUtil;
import jp.obririx.AssertDialog;

public class DownloaderManager
{
	private static String LOG_TAG = "PesApplication";

	// ダウンロードダイアログ
	private static ProgressDialog mProgress = null;

	// ダウンロードステータス(0:未ダウンロード,1:ダウンロード中,2:ダウンロード失敗)
	private static int mMainCpkDownload = 0;

	private static DownloadManager           mDownloadManager;
	private static DownloadManager.Request   mDownloadRequest;
	/**
	 * The polling thread reads this while the lifecycle methods clear or replace it, hence
	 * volatile; 0 means nothing is enqueued, either paused or finished.
	 */
	private static volatile long             mDownloadID = 0;

	// リクエストコード
	private static int DownloadRequestCode = 0x505D;

	// インテントが返ってきたか否かを返すメソッド
	public static boolean onActivityResult( int requestCode )
	{
		boolean result = false;
		// Only the code used to launch DownloaderActivity resets the state to 0, so the next
		// DownloadCheck call runs ExpansionFileDownload again and rechecks the file.
		if( requestCode == DownloadRequestCode )
		{
			mMainCpkDownload=0;
			result = true;
		}

		return result;
	}
	// ダウンロードチェック
	public static boolean DownloadCheck( Context context )
	{
		// A running (1) or failed (2) state returns false, and only state 0 starts an attempt, so
		// a failed download is not retried from here.
		boolean              result = true;

		// 拡張ファイルが存在するかチェック
		if( !AndroidUtil.getMetaData( context, "ExpFileSizeMain" ).equals( "0" ) )
		{
			// ダウンロード最初のみ実行（結果が出るまでの間に何度も実行されるため）
			if( mMainCpkDownload == 0 )
				ExpansionFileDownload( context );

			// ダウンロードが終わったか否かの判定
			if( mMainCpkDownload != 0 )
				result = false;
		}

		return result;
	}

	///--------------------------------------------------------------------------------
	// 拡張ファイルダウンロード
	public static void ExpansionFileDownload( Context context )
	{
		if( AndroidUtil.isExistAssetFile( context, "MainCpk.url" ) == true )
		{
			String ObbPath = AndroidUtil.getMainExpansionFilePath( context );
			File   ObbFile = new File( ObbPath );
			File   Md5File = new File( ObbPath + ".md5" );

			// ファイルチェック
			if( CheckExpansionFile( context, ObbFile, Md5File ) == false )
			{
				mMainCpkDownload = 1;
				// 拡張ファイルと.md5ファイルを削除
				ObbFile.delete();
				// The side file is rewritten only after the polling thread sees every byte, so
				// deleting it keeps a partial file from passing CheckExpansionFile later.
				Md5File.delete();
				// 拡張ファイルをダウンロード
				DownloadFromURL( context );
			}
		}
		else
		{
			int ExpCpkVer  = 0;
			int ExpCpkSize = 0;
			String ExpCpkName;
			
			// バージョンコード
			mMainCpkDownload = 1;
			ExpCpkVer        = Integer.parseInt( AndroidUtil.getMetaData( context, "ExpVersionMain" ) );
			ExpCpkSize       = Integer.parseInt( AndroidUtil.getMetaData( context, "ExpFileSizeMain" ) );

			// If the file with the expected size is missing, DownloaderActivity is started for a
			// result; the state stays 1 until onActivityResult resets it, and context must be an
			// Activity for the cast.
			ExpCpkName = Helpers.getExpansionAPKFileName( context, true, ExpCpkVer );

			// 拡張ファイルが存在するかチェック
			if( Helpers.doesFileExist( context, ExpCpkName, ExpCpkSize, false ) == false )
			{
				// 拡張ファイルをダウンロード
				Intent i = new Intent( context, DownloaderActivity.class );
				((Activity)context).startActivityForResult( i, DownloadRequestCode );
			}
			else
			{
				//全部ダウンロードしているので正常
				mMainCpkDownload = 0;
			}
		}
	}

	///--------------------------------------------------------------------------------
	// ダウンロードファイルの存在チェック
	private static boolean CheckExpansionFile( Context context, File ObbFile, File Md5File )
	{
		// Returns true only when both files exist, the OBB length equals ExpFileSizeMain and the
		// first 32 characters of the side file's first line equal ExpFileHash; the OBB's bytes are
		// never hashed.
		boolean result = false;

		// 拡張ファイルと.md5ファイルが存在しているかのチェック
		if( ObbFile.exists() && Md5File.exists() )
		{
			int ExpCpkSize = Integer.parseInt( AndroidUtil.getMetaData( context, "ExpFileSizeMain" ) );
			// ファイルのサイズチェック
			if( ExpCpkSize == ObbFile.length() )
			{
				String      ExpCpkHash = AndroidUtil.getMetaData( context, "ExpFileHash" );
				AndroidUtil.getMainExpansionFilePath( context );
				String      ReadHash = "--------------------------------";
				BufferedReader   Reader = null;
				try
				{
					Reader = new BufferedReader( new FileReader( Md5File ) );
					String Line = Reader.readLine();
					// 空や途中までのファイルは不一致として扱う
					if( Line != null && Line.length() >= 32 )
						ReadHash = Line.substring(0,32);
					Reader.close();
				}
				catch( IOException e )
				{
				}

				// ハッシュ比較
				if( ExpCpkHash.equals( ReadHash ) )
				{
					result = true;
				}
			}
		}

		return result;
	}

	///--------------------------------------------------------------------------------
	private static void DownloadFromURL( Context context )
	{
		int     ExpCpkSize = Integer.parseInt( AndroidUtil.getMetaData( context, "ExpFileSizeMain" ) );
		Uri                  dst, uri;

		// ダウンロード時のダイアログを作成
		((Activity)context).runOnUiThread( new Runnable()
		{
			// Views must be built on the UI thread, so the dialog is posted there; mProgress may
			// still be null when polling begins, which is why the thread checks it before use.
			@Override
			public void run()
			{
				// プログレスダイアログ生成
				mProgress= new ProgressDialog( context );
				mProgress.setMessage("Download MainCpk.cpk");
				mProgress.setIndeterminate( false );
				mProgress.setMax( ExpCpkSize );
				mProgress.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
				mProgress.setCancelable( false );
				mProgress.show();
			}
		});

		// ダウンロード処理移行
		uri  = Uri.parse(new String( AndroidUtil.AssetFileRead( context, "MainCpk.url" ) ));
		// The asset's whole contents become the source URL, and the destination is a file URI at
		// the main expansion path.
		dst  = Uri.parse("file://"+ AndroidUtil.getMainExpansionFilePath( context ) );
		
		mDownloadRequest = new DownloadManager.Request( uri );
		mDownloadRequest.setTitle( "拡張ファイルダウンロード(PesAM)" );
		// ダウンロード場所の指定
		mDownloadRequest.setDestinationUri( dst );
		mDownloadRequest.setVisibleInDownloadsUi( false );
       
		// ダウンロード中の通知をバーに表示する
		mDownloadRequest.setShowRunningNotification( true );

		mDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// The returned ID is how the polling thread, onPause and onResume find or remove this
		// download.
		mDownloadID = mDownloadManager.enqueue(mDownloadRequest);

		mMainCpkDownload = 1;

		ProgressDialogUpdate( context, ExpCpkSize );
	}
	
	///--------------------------------------------------------------------------------
	private static void ProgressDialogUpdate( final Context aContext, final int aExpCpkSize )
	{
		// Polls once a second until the downloaded bytes equal the total, then closes the dialog,
		// writes the side file and sets state 0; on an error it removes the download, sets state
		// 2, shows a dialog and stops.
		new Thread( new Runnable()
		{
			final Context    context = aContext;
			final int        ExpCpkSize = aExpCpkSize;
			int              TotalSize = aExpCpkSize;
			int              DownloadedSize = 0;
			int              DownloadTime = 0;
			// The string unknown means no error; later checks overwrite earlier messages, so the
			// last one that matches is shown.
			String           ErrorMessage = "unknown";

			// declaration for download framework
			DownloadManager.Query    q= new DownloadManager.Query();
			String StrDownloaded = DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR;
			String StrTotal      = DownloadManager.COLUMN_TOTAL_SIZE_BYTES;
			String StrStatus     = DownloadManager.COLUMN_STATUS;
			String StrReason     = DownloadManager.COLUMN_REASON;
			Cursor cursor;
			int    Status,reason;

			public void run()
			{
				while( DownloadedSize != TotalSize )
				{
					if( mDownloadID != 0 )
					{
						q.setFilterById( mDownloadID );
						cursor = mDownloadManager.query(q);
						// onPauseで削除されたダウンロードは行を持たない
						if( cursor.moveToFirst() )
						{
							DownloadedSize = cursor.getInt( cursor.getColumnIndex( StrDownloaded ) );
							TotalSize      = cursor.getInt( cursor.getColumnIndex( StrTotal ) );
							Status         = cursor.getInt( cursor.getColumnIndex( StrStatus ) );
							reason         = cursor.getInt( cursor.getColumnIndex( StrReason ) );
						}
						// The total column is -1 until the server reports a size, so the expected
						// size is used then; a different positive size still fails, e.g. expected
						// 5000000 but reported 4999999 gives File Size Illegal : 4999999.
						if( TotalSize <= 0 )
							TotalSize = ExpCpkSize;
						cursor.close();
						
						//Progressバーにダウンロード進捗を反映
						if( mProgress != null )
						{
							mProgress.setMax( TotalSize );
							mProgress.setProgress( DownloadedSize );
						}
						// TotalSizeが不正(-1だったりする)
						if( TotalSize != ExpCpkSize )
							ErrorMessage = "File Size Illegal : " + TotalSize;
						// ダウンロードに失敗した
						if( Status==DownloadManager.STATUS_FAILED )
							ErrorMessage = "Status Failed : " + reason ;
						// 接続タイムアウト
						if( (DownloadedSize == 0) && (DownloadTime > 10) )
							ErrorMessage = "Connection Timeout";
							
						//エラー発生時
						if( !ErrorMessage.equals("unknown") )
						{
							DownloadedSize = 0;
							//Progressバーのリセット
							if( mProgress != null )
							{
								mProgress.setMax( ExpCpkSize );
								mProgress.setProgress( 0 );
							}
							// Zeroing the ID keeps onPause and onResume from acting, and state 2
							// keeps DownloadCheck returning false.
							mDownloadManager.remove(mDownloadID);
							mDownloadID      = 0;
							mMainCpkDownload = 2;
							AssertDialog.show( context, "Download Error!", ErrorMessage);
							// エラー状態のまま監視スレッドを終了する
							return;
						}
						
						// 1秒待機
						try {
							Thread.sleep( 1000 );
						}
						catch (InterruptedException e)
						{
						}

						// The count grows after the checks, so with no bytes received the timeout
						// fires on the poll where it reaches 11, about eleven seconds after
						// enqueue.
						DownloadTime++;
					}
					else
					{
						// 一時停止中は再開を待つ（再開後のダウンロードは最初から数える）
						DownloadTime = 0;
						try {
							Thread.sleep( 1000 );
						}
						catch (InterruptedException e)
						{
						}
					}
				}
				
				//ダウンロード終了処理
				mDownloadID = 0;
				if( mProgress != null )
				{
					mProgress.dismiss();
					mProgress = null;
				}
				// 拡張ファイルのハッシュチェック用ファイルを作成
				File   Md5File = new File( AndroidUtil.getMainExpansionFilePath( context ) + ".md5" );
				// The side file receives the expected hash from metadata, not one computed from
				// the download, so later checks rest on existence, length and this string.
				String ExpCpkHash = AndroidUtil.getMetaData( context, "ExpFileHash" );
				try
				{
					FileWriter Writer = new FileWriter( Md5File, false );
					Writer.write(ExpCpkHash);
					Writer.close();
				}
				catch( IOException e )
				{
				}
				// State 0 comes only after the side file write is attempted, so DownloadCheck
				// reports ready only then.
				mMainCpkDownload=0;
			}
		}).start();
	}

	// OnPause時にDownloadを停止する
	public static void onPause( Context context )
	{
		// Removing a download also discards its partial file; the polling thread then waits with
		// the ID at 0.
		if( mMainCpkDownload == 1 && mDownloadID != 0 )
		{
			mDownloadManager.remove(mDownloadID);
			mDownloadID = 0;
		}
	}

	// OnResume時にDownloadRequestを発行する
	public static void onResume( Context context )
	{
		// The saved request is enqueued again from zero bytes, and the polling thread picks up the
		// new ID on its next pass.
		if( mMainCpkDownload == 1 && mDownloadID == 0 )
			mDownloadID = mDownloadManager.enqueue(mDownloadRequest);
	}

}
