package jp.obririx;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Launches the app as Android does and plays the engine's part in the tests. */
public final class TestSupport {
	private TestSupport() {
	}

	public static Intent launcherIntent() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("jp.obririx.pesactionmobile", NativeLibLoader.class.getName());
	}

	/** NativeLibLoader created, started and resumed from the given intent. */
	public static ActivityController<NativeLibLoader> launch(Intent intent) {
		// A phone has shared storage, with the app's obb folder on it; Robolectric's device has none.
		if (RuntimeEnvironment.getApplication().getObbDir() == null) {
			ShadowEnvironment.addExternalDir("shared");
		}
		// The app's singletons outlive an activity; a new launch starts them afresh.
		setStatic(GameHelperManager.class, "sInstance", "mHelper", null);
		return Robolectric.buildActivity(NativeLibLoader.class, intent).setup();
	}

	public static NativeLibLoader launch() {
		return launch(launcherIntent()).get();
	}

	/** Runs the main looper until the condition holds, as the engine polls. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		boolean reached = condition.call();
		for (int i = 0; i < 500 && !reached; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			reached = condition.call();
		}
		assertTrue("condition not reached", reached);
	}

	/** What reached the engine stand-in, in order. */
	public static List<String> engineLog() {
		return log("Solution");
	}

	public static List<String> log(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** Gives the app the test assets (MainCpk.url, which a build with a download server ships). */
	public static void giveTestAssets(Activity activity) throws ReflectiveOperationException {
		AssetManager.class.getMethod("addAssetPath", String.class)
				.invoke(activity.getAssets(), new File("target/test-assets.ap_").getAbsolutePath());
	}

	/** A private field's value (a static one when target is a class), as a test reaches into a part that Android would drive. */
	public static Object field(Object target, String name) {
		try {
			Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Sets a static field, or a field of the object in a static field when inner is given. */
	public static void setStatic(Class<?> type, String name, String inner, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			if (inner == null) {
				field.set(null, value);
			} else {
				Object target = field.get(null);
				Field innerField = target.getClass().getDeclaredField(inner);
				innerField.setAccessible(true);
				innerField.set(target, value);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
