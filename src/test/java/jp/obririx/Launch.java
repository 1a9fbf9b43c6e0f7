package jp.obririx;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches NativeLibLoader as a phone's launcher does, under Robolectric with the
 * stand-ins, and prints what the start set up. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		ActivityController<NativeLibLoader> controller =
				Robolectric.buildActivity(NativeLibLoader.class, TestSupport.launcherIntent()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			System.out.println(item.tag + ": " + item.msg);
		}
		System.out.println("Started " + controller.get().getLocalClassName()
				+ ", resumed: " + !controller.get().isFinishing());
	}
}
