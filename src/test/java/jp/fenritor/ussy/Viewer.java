/*
 * Test helper that builds MainViewerActivity under Robolectric and reads its private state by
 * name. controller mounts external storage and makes the key service unbindable before the
 * activity is created. It then starts the activity either as a launcher start or as a view of a
 * given file, and drains the main looper so tests see a settled screen. field and call reach
 * private members through the class hierarchy by reflection. isTopScreen, page, pageCount, file
 * and describe build on them to report what the screen shows.
 */
package jp.fenritor.ussy;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the viewer as the launcher or a file manager does, and reads what its screen shows. */
public final class Viewer {
	/**
	 * The service action passed to declareActionUnbindable, so any bind attempt with it fails in
	 * tests instead of connecting.
	 */
	public static final String KEY_SERVICE = "jp.fenritor.ussy.mydrillbookmakerkey.MDMKeyService";

	/**
	 * Only static helpers; no instances are made.
	 */
	private Viewer() {
	}

	/** Launches MainViewerActivity with storage mounted; a non-null file is handed over by ACTION_VIEW. */
	public static MainViewerActivity launch(File file) {
		// get() returns the activity after controller has run setup and drained the looper.
		return controller(file).get();
	}

	/**
	 * Returns the controller rather than the activity so callers can drive later lifecycle steps.
	 * The storage state and the unbindable service must be set before setup, because setup runs
	 * creation through resume at once.
	 */
	public static ActivityController<MainViewerActivity> controller(File file) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// No product-key app is installed here, so its service cannot be bound.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(KEY_SERVICE);
		Intent intent;
		if (file == null) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		} else {
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
		}
		ActivityController<MainViewerActivity> controller =
				Robolectric.buildActivity(MainViewerActivity.class, intent).setup();
		// Runs the tasks that setup posted, so reads made right after launch see their effects.
		idle();
		return controller;
	}

	public static void idle() {
		// Runs the main looper's tasks that are due now; delayed tasks wait until a test advances
		// the clock, as the idleFor and idleMainLooper calls elsewhere do.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean isTopScreen(MainViewerActivity activity) {
		return (Boolean) field(activity, "_isTopScreenFlag");
	}

	/** The page shown, counted from 1. */
	public static int page(MainViewerActivity activity) {
		// getCurrentIndex counts from 0, so index 0 is reported as page 1.
		return (Integer) call(activity, "getCurrentIndex") + 1;
	}

	public static int pageCount(MainViewerActivity activity) {
		// Returned as the method gives it, without the +1 that page adds.
		return (Integer) call(activity, "getMaxIndex");
	}

	/** The file of the book shown. */
	public static String file(MainViewerActivity activity) {
		// Two reflective hops: the activity's current file manager, then that manager's path.
		Object manager = call(activity, "getCurrentFileManager");
		return (String) call(manager, "getFilePath");
	}

	/** What the screen shows, in one line. */
	public static String describe(MainViewerActivity activity) {
		if (isTopScreen(activity)) {
			StringBuilder text = new StringBuilder("Top screen:");
			// ids and names are parallel arrays paired by index. For example, with only the open
			// and camera buttons visible the result is "Top screen: open camera".
			int[] ids = { R.id.top_btn_open, R.id.top_btn_prev, R.id.top_btn_tutorial, R.id.top_btn_camera };
			String[] names = { "open", "continue", "tutorial", "camera" };
			for (int i = 0; i < ids.length; i++) {
				View button = activity.findViewById(ids[i]);
				// Missing or hidden buttons are left out rather than failing.
				if (button != null && button.getVisibility() == View.VISIBLE) {
					text.append(' ').append(names[i]);
				}
			}
			return text.toString();
		}
		// Otherwise a single line such as "File /sdcard/book.zip, page 1 of 2".
		return "File " + file(activity) + ", page " + page(activity) + " of " + pageCount(activity);
	}

	public static Object field(Object target, String name) {
		// Walks from the runtime class up to Object, so private fields declared in a superclass
		// are found. The nearest declaring class wins when names repeat.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(target);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				// Reflection failures become AssertionError so the calling test fails with the
				// cause attached.
				throw new AssertionError(e);
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new AssertionError("no field " + name);
	}

	public static Object call(Object target, String name, Object... args) {
		// Matches by name and parameter count only, not by parameter types, taking the first match
		// met from the nearest class upward.
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					try {
						m.setAccessible(true);
						// Exceptions thrown by the invoked method arrive wrapped in
						// InvocationTargetException, a ReflectiveOperationException, and so also
						// surface as AssertionError.
						return m.invoke(target, args);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
		throw new AssertionError("no method " + name);
	}
}
