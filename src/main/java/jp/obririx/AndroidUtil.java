/*
 * Static helpers for an Android game: reading manifest meta-data and the version code, resolving
 * storage paths and the main expansion file path, reading bundled assets, toggling keep-screen-on,
 * and backgrounding, exiting or restarting the app. Each method works from the Context passed in,
 * and the Activity-only ones cast it to Activity. The only shared state is RebootFlag: PesReboot
 * sets it and finishes the Activity, and a later PesRebootCheck relaunches the same Activity class
 * and kills the process.
 */
package jp.obririx;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class AndroidUtil {

	/**
	 * Set only by PesReboot and never cleared, because PesRebootCheck ends the process once it
	 * sees it.
	 */
	private static boolean 	RebootFlag = false;

	public static String getMetaData(Context	context ,String		key)
	{
		ApplicationInfo app;
		try {
			app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return("");
		}
		String rtn;
		// Concatenating with an empty string turns a missing key's null into the text "null", so
		// callers get a string either way.
		rtn = app.metaData.get(key) + "";
		return(rtn);
	}
	
	public static String getApplicationDirectory(Context	context) {
		return context.getFilesDir().getPath();
	}
	public static String getCacheDirectory(Context	context) {
		return context.getCacheDir().getPath();
	}
	public static String getExternalFilesDirectory(Context	context) {
		return context.getExternalFilesDir(null).getPath();
	}
	public static String getExternalStorageDirectory(Context	context) {
		return Environment.getExternalStorageDirectory().getPath();
	}
	public static int getOSVersion() {
		return Build.VERSION.SDK_INT;
	}
	public static int getAppVersionCode(Context	context) {
		int versionCode = 0;
		
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			// Drops the last two digits, then keeps the lowest six: for example 123456789 becomes
			// 1234567 and then 234567.
			versionCode = packageInfo.versionCode/100;
			versionCode = versionCode % 1000000;
			return(versionCode);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
	}
	/**
	 * With ExpVersionMain set to 5, this yields the OBB directory plus "/main.5.<package
	 * name>.obb".
	 */
	public	static String getMainExpansionFilePath(Context	context) {
		String	expFilePath = context.getObbDir()
		+ "/main."
		+ getMetaData(context,"ExpVersionMain")
		+ "."
		+ context.getPackageName()
		+ ".obb";
		return(expFilePath);
	}
	
	public	static boolean isExistAssetFile(Context context,String filename) {
		boolean result = false;
		
		try{
			AssetManager as = context.getResources().getAssets();
			
			InputStream ins = as.open(filename);
			ins.close();
			result = true;
		}catch(IOException e){
			result = false;
		}

		return(result);
	}

	public	static int AssetFileSize(Context context,String filename) {
		int filesize = 0;
		
		try{
			AssetManager as = context.getResources().getAssets();
			
			InputStream ins = as.open(filename);
			// The size comes from available() on the freshly opened stream; on any IOException the
			// method returns 0.
			filesize = ins.available();
			ins.close();
		}catch(IOException e){
			filesize = 0;
		}

		return(filesize);
	}

	public	static byte[] AssetFileRead(Context context,String filename) {
		byte[] ret;
		
		try{
			AssetManager as = context.getResources().getAssets();
			
			InputStream ins = as.open(filename);
			
			// The buffer is sized by available() and filled with a single read call.
			ret = new byte[ins.available()];
			ins.read(ret);
			ins.close();
		}catch(IOException e){
			// On failure the caller gets a one-byte array holding 0 rather than null.
			ret = new byte[1];
			ret[0] = 0;
		}

		return(ret);
		
	}
	
	/**
	 * Window flags are changed inside runOnUiThread, so this may be called from any thread.
	 */
	public static void KeepScreenON(final Context context) {
		((Activity)context).runOnUiThread(new Runnable(){
			public void run(){
				((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public static void KeepScreenOFF(final Context context) {
		((Activity)context).runOnUiThread(new Runnable(){
			public void run(){
				((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public static void PesStop(Context	context) {
		((Activity)context).moveTaskToBack(true);
	}
	
	/**
	 * Kills the process at once without finishing the Activity; the context is not used.
	 */
	public static void PesExit (Context	context) {
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void PesReboot(Context	context) {
		RebootFlag = true;
		((Activity)context).finish();
	}
	
	/**
	 * Does nothing unless PesReboot ran first; otherwise it starts a new instance of the context's
	 * own class, then kills the current process.
	 */
	public static void PesRebootCheck(Context	context) {
		
		if(RebootFlag) {
			Intent intent = new Intent();
			intent.setClass(context, context.getClass());
			((Activity)context).startActivity(intent);
			
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
