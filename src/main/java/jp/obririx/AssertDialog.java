package jp.obririx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * An assertion: an alert with a title, a message and an OK button, posted to the activity's UI
 * thread, so that it may be called from any thread. context must be an Activity. An assertion is
 * fatal: OK ends the app as AndroidUtil.PesExit does.
 */
public class AssertDialog
{
	public static void show(final Context context, final String title, final String message)
	{
		((Activity)context).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(context)
					.setTitle(title)
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							AndroidUtil.PesExit(context);
						}
					})
					.show();
			}
		});
	}
}
