/*
 * Injects a KEYCODE_UNKNOWN key press once a second on one background scheduler thread to keep the
 * app from idling. start and stop toggle the single task held in mFuture and return false when
 * there is nothing to change; after shutdown, start throws because the scheduler rejects new
 * tasks.
 */
package jp.obririx;

import android.app.Instrumentation;
import android.view.KeyEvent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

//アイドル抑止のため、定期的に適当なキー入力を行う
public class TouchEventIdleThrottlingMeasures
{
	private final static int INTERVAL_MS = 1000;
	private final ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> mFuture;

	public boolean start()
	{
		if (mFuture != null)
		{
			return false;
		}

		mFuture = mScheduler.scheduleWithFixedDelay(new Runnable()
		{
			private final Instrumentation mInstrumentation = new Instrumentation();

			@Override
			public void run()
			{
				try
				{
					// sendKeyDownUpSync blocks until the event is handled; every Throwable is
					// swallowed because an exception escaping a scheduled task would cancel all
					// later runs.
					mInstrumentation.sendKeyDownUpSync(KeyEvent.KEYCODE_UNKNOWN);
				} 
				catch (Throwable e)
				{
				}
			}
		}, 0, INTERVAL_MS, TimeUnit.MILLISECONDS);
		return true;
	}

	public boolean stop()
	{
		boolean succeeded = false;
		if (mFuture != null)
		{
			// Passing false lets a key send already in progress finish.
			mFuture.cancel(false);
			mFuture = null;
			succeeded = true;
		}

		return succeeded;
	}

	public void shutdown()
	{
		mScheduler.shutdownNow();
	}
}
