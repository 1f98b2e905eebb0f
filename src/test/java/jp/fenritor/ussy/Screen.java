package jp.fenritor.ussy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.fenritor.ussy.selector.SelectorData;
import jp.fenritor.ussy.shviewer.R;

/** Reads and taps the list dialogs (file browser, bookmarks, history) as a user does. */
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

	/** Presses and releases a key. */
	public static void key(Activity activity, int code) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		Viewer.idle();
	}

	/** The text of one of the app's own files (bookmarks, history). */
	public static String file(Context context, String name) throws IOException {
		return new String(Files.readAllBytes(context.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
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
