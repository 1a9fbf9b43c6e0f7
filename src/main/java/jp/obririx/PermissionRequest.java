/*
 * Runs a runtime permission flow for reading external storage as a small state machine kept in
 * static fields. PermissionRequestCheck advances the flow at most one step per call, so the caller
 * must keep calling it until it returns true. Each call may check the permission, show an
 * explanation dialog, request the permission, or open the app's settings screen. The dialog button
 * and the two result callbacks, onRequestPermissionsResult and onActivityResult, move the shared
 * step value forward or back to the start. Every method casts its Context to Activity, so callers
 * must pass an Activity.
 */
package jp.obririx;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.Locale;

public class PermissionRequest
{
	private static String LOG_TAG = "PesApplication";
	
	/**
	 * Only the first entry is checked, requested and tested for rationale, so adding entries here
	 * would not change those checks.
	 */
	private static String[] PermTable =
	{
		Manifest.permission.READ_EXTERNAL_STORAGE
	};
		
	/**
	 * Set only by onRequestPermissionsResult; read in step 4 to tell a denial from a grant.
	 */
	private static boolean PermResult = false;
	/**
	 * Shared by the permission request and the settings activity, so both results can be
	 * recognised by the same number.
	 */
	private static int PermRequestCode = 10573;
	/**
	 * Step values: 0 check, 1 dialog shown, 2 OK pressed, 3 request pending, 4 result received, 5
	 * settings opened. Steps 1, 3 and 5 make PermissionRequestCheck do nothing until a callback
	 * moves them on.
	 */
	private static int ShowDialogStep = 0;
	
	/**
	 * One explanation text per language; ShowDialog picks one from the default locale and falls
	 * back to this one.
	 */
	private static String ENG_Str = "The file on the device cannot be accessed. In order to play WE2017, access to the file on your device is required. Please give your permission for the file to be accessed in order to continue enjoying the game.";
	private static String FRA_Str = "Il n'est pas possible d'accéder au fichier sur l'appareil. Afin de jouer à WE2017, il est nécessaire d'accéder au fichier sur votre appareil. Veuillez donner votre autorisation afin de pouvoir accéder au fichier pour continuer à profiter du jeu.";
	private static String GER_Str = "Der Zugriff auf die Gerätedatei ist nicht möglich. Zugriff auf die Gerätedatei ist erforderlich, um WE2017 spielen zu können. Bitte erlauben Sie den Zugriff auf die Datei, damit Sie weiterhin Spaß an dem Spiel haben können.";
	private static String ITA_Str = "Non è possibile accedere ai file sul dispositivo. Per poter giocare a WE2017, è necessario l'accesso ai file sul dispositivo. Dai l'autorizzazione all'accesso ai file per continuare a giocare.";
	private static String SPA_Str = "No es posible acceder al archivo en tu dispositivo. Para poder jugar a WE2017 es necesario acceder al archivo en tu dispositivo. Permite el acceso al archivo para poder seguir disfrutando del juego.";
	private static String JPN_Str = "端末上のファイルにアクセスできません。WE2017 をプレイするには、端末上のファイルへのアクセスが必要です。プレイを続ける場合、端末上のファイルへのアクセスを許可してください。";
	private static String KOR_Str = "단말기 파일에 접근할 수 없습니다. WE2017를 플레이하려면 단말기 파일에 접근해야 합니다. 계속 플레이하려면 단말기 파일에 접근하는 것을 승인하여 주십시오.";
	private static String CHI_Str = "無法訪問裝置上的檔案。玩 WE2017 須存取你裝置上的檔案。請授予遊戲存取檔案的權限,以繼續暢玩遊戲。";
	private static String USE_Str = "The file on the device cannot be accessed. In order to play WE2017, access to the file on your device is required. To continue enjoying the game, please give your permission for the file to be accessed.";
	private static String POR_Str = "Não é possível aceder ao ficheiro no dispositivo. Para jogar WE2017, é preciso aceder ao ficheiro no teu dispositivo. Deixa-nos aceder ao ficheiro para poderes continuar a jogar.";
	private static String MEX_Str = "No es posible acceder al archivo en tu dispositivo. Para poder jugar a WE2017 es necesario acceder al archivo en tu dispositivo. Permite el acceso al archivo para poder seguir disfrutando del juego.";
	private static String RUS_Str = "Не удается получить доступ к файлу на вашем устройстве. Чтобы приложение WE2017 могло работать, необходим доступ к файлу на вашем устройстве. Разрешите доступ к файлу, чтобы продолжить игру.";
	private static String GRE_Str = "Δεν είναι δυνατή η πρόσβαση στο αρχείο που βρίσκεται στη συσκευή. Για να παίξετε WE2017, απαιτείται πρόσβαση στο αρχείο που βρίσκεται στη συσκευή σας. Δώστε δικαίωμα πρόσβασης στο αρχείο, προκειμένου να συνεχίσετε να απολαμβάνετε το παιχνίδι.";
	private static String SWE_Str = "Det går inte att komma åt filen på enheten. För att du ska kunna spela WE2017 måste du bevilja åtkomst till filen på din enhet. Vänligen godkänn denna åtkomst för att fortsätta spela.";
	private static String NLD_Str = "Het bestand op het apparaat kan niet worden geopend. Om WE2017 te kunnen spelen, is toegang tot het bestand op je apparaat vereist. Geef toestemming om het bestand te openen zodat je van het spel kunt blijven genieten.";
	private static String BRA_Str = "Não foi possível acessar o arquivo no dispositivo. Para jogar WE2017, é necessário acesso ao arquivo no seu dispositivo. Permita o acesso ao arquivo para poder continuar aproveitando o jogo.";
	private static String TUR_Str = "Cihazdaki dosyaya erişilemiyor. WE2017 oynayabilmek için cihazınızdaki dosyaya erişim gereklidir. Oyunu keyifle oynamaya devam edebilmek için lütfen ilgili dosyaya erişilmesine izin verin.";
	private static String ZHA_Str = "无法访问设备上的文件。玩 WE2017 须访问你设备上的文件。请授予游戏访问文件的权限,以继续畅玩游戏。";
		
	/**
	 * Must be forwarded from the activity's own result callback; results with another request code
	 * are ignored.
	 */
	public static void onRequestPermissionsResult(int requestCode, int[] grantResults)
	{	
		if (requestCode == PermRequestCode)
		{
			// An empty result array counts as not granted but still moves the flow to step 4.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				PermResult = true;
			}
			
			// Step 4 lets the next PermissionRequestCheck call decide whether settings must be
			// opened.
			ShowDialogStep = 4;
			return;
		}
	}
	
	/**
	 * Returns true when the result belongs to the settings screen opened by ShowSettings, so the
	 * caller can treat it as handled.
	 */
	public static boolean onActivityResult(int requestCode)
	{
		if (requestCode == PermRequestCode)
		{
			// Going back to step 0 makes the next check read the permission again, since the user
			// may have changed it in settings.
			ShowDialogStep = 0;
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns true only when the permission is held or the platform grants it at install time;
	 * false means the flow is still running.
	 */
	public static boolean PermissionRequestCheck(Context context)
	{		
		// Below Android 6.0 permissions are granted at install, so no runtime request is needed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			switch (ShowDialogStep)
			{
			case 0:
				// A missing permission never triggers a request straight away; the explanation
				// dialog is shown first and waits for OK.
				if (!PermissionCheck(context))
				{
					ShowDialogStep = 1;
					ShowDialog(context);
				}
				else
				{
					return true;
				}
				break;
			// Reached after the dialog's OK button sets step 2; the result arrives in
			// onRequestPermissionsResult.
			case 2:		
				ActivityCompat.requestPermissions((Activity)context, PermTable, PermRequestCode);
				ShowDialogStep = 3;
				break;
			// Step 0 is set first so that a plain denial shows the dialog again on the next call.
			case 4:
				ShowDialogStep = 0;
				// No rationale to show and no grant means the user blocked further prompts, so
				// only the settings screen can grant it. PermResult is needed because the
				// rationale check is also false once granted.
				if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, PermTable[0]) && !PermResult)
				{
					ShowSettings(context);			
					ShowDialogStep = 5;
				}
				break;
			default:
				break;
			}
		}
		else
		{
			return true;
		}	

		return false;
	}
	
	/**
	 * Returns whether the first permission in PermTable is currently granted.
	 */
	public static boolean PermissionCheck(Context context)
	{
		int CheckRet = ContextCompat.checkSelfPermission(context, PermTable[0]);
		if (CheckRet == PackageManager.PERMISSION_GRANTED)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Picks a message for the default locale and shows a dialog on the UI thread that cannot be
	 * dismissed without pressing OK.
	 */
	public static void ShowDialog(Context context)
	{
		
		String MsgStr = ENG_Str;
		// Locale.toString gives forms such as "pt_BR", so prefix checks can match either the
		// language alone or language plus country.
		String Lang = Locale.getDefault().toString();
		
		// Every check runs and the last match wins, so the more specific country checks have to
		// come after their language check. For "es_MX", the "es" line sets SPA_Str and then the
		// "es_MX" line replaces it with MEX_Str.
		if(Lang.indexOf("tr") == 0){MsgStr = TUR_Str;}
		if(Lang.indexOf("nl") == 0){MsgStr = NLD_Str;}
		if(Lang.indexOf("sv") == 0){MsgStr = SWE_Str;}
		if(Lang.indexOf("el") == 0){MsgStr = GRE_Str;}
		if(Lang.indexOf("ru") == 0){MsgStr = RUS_Str;}
		if(Lang.indexOf("ko") == 0){MsgStr = KOR_Str;}
		if(Lang.indexOf("ja") == 0){MsgStr = JPN_Str;}
		if(Lang.indexOf("it") == 0){MsgStr = ITA_Str;}
		if(Lang.indexOf("de") == 0){MsgStr = GER_Str;}
		if(Lang.indexOf("fr") == 0){MsgStr = FRA_Str;}
		if(Lang.indexOf("es") == 0){MsgStr = SPA_Str;}
		if(Lang.indexOf("es_MX") == 0){MsgStr = MEX_Str;}
		if(Lang.indexOf("pt") == 0){MsgStr = POR_Str;}
		if(Lang.indexOf("pt_BR") == 0){MsgStr = BRA_Str;}
		if(Lang.indexOf("en") == 0){MsgStr = ENG_Str;}
		if(Lang.indexOf("en_US") == 0){MsgStr = USE_Str;}
		if(Lang.indexOf("en_GB") == 0){MsgStr = ENG_Str;}
		if(Lang.indexOf("zh") == 0){MsgStr = CHI_Str;}
		if(Lang.indexOf("zh_TW") == 0){MsgStr = CHI_Str;}
		if(Lang.indexOf("zh_HK") == 0){MsgStr = CHI_Str;}
		if(Lang.indexOf("zh_SG") == 0){MsgStr = ZHA_Str;}
		if(Lang.indexOf("zh_CN") == 0){MsgStr = ZHA_Str;}		
				
		// Copied into a final local so the anonymous Runnable can capture it.
		final String message = MsgStr;
		
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
				alertBuilder.setMessage(message);
				// Back and outside taps cannot close it, so OK is the only way to advance to step
				// 2.
				alertBuilder.setCancelable(false);
				alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Only marks the step; the actual request happens on the next
						// PermissionRequestCheck call, not here.
						ShowDialogStep = 2;
					}
				});

				AlertDialog alertDialog = alertBuilder.create();
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Opens this app's details screen for a result, so onActivityResult resets the flow when the
	 * user comes back.
	 */
	public static void ShowSettings(Context context)
	{
		Intent detailsIntent = new Intent();
		detailsIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The "package" scheme with the package name points the details screen at this app.
		detailsIntent.setData(Uri.fromParts("package", context.getPackageName(), null));
		
		try
		{
			((Activity)context).startActivityForResult(detailsIntent, PermRequestCode);
		}
		catch (ActivityNotFoundException e)
		{
			// Falls back to the general settings screen when no activity handles the app details
			// action.
			Intent settingsIntent = new Intent();
			settingsIntent.setAction(android.provider.Settings.ACTION_SETTINGS);
			
			((Activity)context).startActivityForResult(settingsIntent, PermRequestCode);
		}		
	}	
}
