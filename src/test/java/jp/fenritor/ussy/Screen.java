package jp.fenritor.ussy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.OpenFilesPanelActivity;
import jp.fenritor.ussy.selector.SelectorData;
import jp.fenritor.ussy.shviewer.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/**
 * The user's hands on the viewer: keys, menu items, dialogs, touches, the open panel and the list
 * dialogs (file browser, bookmarks, history).
 */
public final class Screen {
	private Screen() {
	}

	/** The titles of a selector dialog's rows, comma separated. */
	public static String rows(Dialog dialog) {
		ListView list = dialog.findViewById(R.id.se_listContent);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			text.append(i == 0 ? "" : ", ").append(((SelectorData) list.getAdapter().getItem(i)).getTitle());
		}
		return text.toString();
	}

	public static void clickRow(Dialog dialog, int position) {
		shadowOf((ListView) dialog.findViewById(R.id.se_listContent)).performItemClick(position);
		Viewer.idle();
	}

	/**
	 * Opens a book through the menu, the open-method list, the open panel and its file browser,
	 * which starts in the folder of the book shown (or the storage root).
	 */
	public static void open(MainViewerActivity activity, File book) {
		IntentForResult request = requestPanel(activity);
		OpenFilesPanelActivity panel = panel(request);
		panel.findViewById(R.id.bOpenJ).performClick();
		Dialog browser = ShadowDialog.getLatestDialog();
		clickRow(browser, Arrays.asList(rows(browser).split(", ")).indexOf(book.getName()));
		browser.findViewById(R.id.se_btnOk).performClick();
		closePanel(panel, R.string.btn_ok, activity, request);
	}

	/** Menu Open, then the open-method list's file entry: the open panel the viewer asks for. */
	public static IntentForResult requestPanel(MainViewerActivity viewer) {
		menu(viewer, 2);
		return browse(viewer);
	}

	/** The open-method list's file entry: the open panel the viewer asks for. */
	public static IntentForResult browse(MainViewerActivity viewer) {
		choose(0);
		return shadowOf(viewer).getNextStartedActivityForResult();
	}

	public static OpenFilesPanelActivity panel(IntentForResult request) {
		return Robolectric.buildActivity(OpenFilesPanelActivity.class, request.intent).setup().get();
	}

	/** Presses the panel's button labelled with the given string and hands its result to the viewer. */
	public static void closePanel(OpenFilesPanelActivity panel, int label, MainViewerActivity viewer, IntentForResult request) {
		clickButton(panel, panel.getString(label));
		shadowOf(viewer).receiveResult(request.intent, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
		Viewer.idle();
	}

	/** Clicks the button that shows the given text. */
	public static void clickButton(Activity activity, String label) {
		for (View view : activity.getWindow().getDecorView().getTouchables()) {
			if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
				view.performClick();
				Viewer.idle();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** Presses and releases a key, then lets the main looper run what that posted. */
	public static void key(Activity activity, int code) {
		pressKey(activity, code);
		Viewer.idle();
	}

	/**
	 * Presses and releases a key and leaves what that posted unrun, to see the state right after
	 * (a 50 ms vibration still on); returns whether the press was handled.
	 */
	public static boolean pressKey(Activity activity, int code) {
		boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		return handled;
	}

	public static void menu(Activity activity, int itemId) {
		shadowOf(activity).clickMenuItem(itemId);
		Viewer.idle();
	}

	public static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Picks a row of the latest list dialog. */
	public static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
		Viewer.idle();
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE ...) of the latest dialog. */
	public static void answer(int which) {
		dialog().getButton(which).performClick();
		Viewer.idle();
	}

	public static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** One touch event at a point of the view, delivered through its activity's window as a device does. */
	public static void touch(View view, int action, float x, float y) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
		((Activity) view.getContext()).dispatchTouchEvent(event);
		event.recycle();
	}

	/** The text of one of the app's own files (bookmarks, history). */
	public static String file(Context context, String name) throws IOException {
		return new String(Files.readAllBytes(context.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
	}

	/** Changes a setting as the settings screen stores it, then comes back from that screen. */
	public static void setting(MainViewerActivity activity, int key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(activity.getString(key), (Boolean) value);
		} else {
			editor.putString(activity.getString(key), activity.getString((Integer) value));
		}
		editor.commit();
		menu(activity, 8);
		Intent setup = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(setup, Activity.RESULT_CANCELED, null);
		Viewer.idle();
	}

	/**
	 * Moves one finger over the named view of the viewer (a field such as "_pageNextBtn"), through
	 * the activity's window at the view's window coordinates, so the framework picks the view that
	 * gets it: down at the first point, moves, up at the last, 10 ms apart.
	 */
	public static void drag(MainViewerActivity activity, String view, float... xy) {
		int[] at = new int[2];
		((View) Viewer.field(activity, view)).getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at[0] + xy[i], at[1] + xy[i + 1], 0));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	/** The texts of the given views, space separated. */
	public static String texts(Dialog dialog, int... ids) {
		StringBuilder text = new StringBuilder();
		for (int id : ids) {
			text.append(text.length() == 0 ? "" : " ").append(((TextView) dialog.findViewById(id)).getText());
		}
		return text.toString();
	}
}
