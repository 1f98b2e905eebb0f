package jp.fenritor.ussy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.OpenFilesPanelActivity;
import jp.fenritor.ussy.shviewer.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Opens a Japanese and an English edition as the user does: menu Open, the file entry, the open panel. */
final class TwoBooks {
	private TwoBooks() {
	}

	/** j.zip has 3 pages, e.zip 4. */
	static File j() throws Exception {
		return Books.zip(Environment.getExternalStorageDirectory(), "j.zip", "1.png", "2.png", "3.png");
	}

	static File e() throws Exception {
		return Books.zip(Environment.getExternalStorageDirectory(), "e.zip", "1.png", "2.png", "3.png", "4.png");
	}

	/** Menu Open, then the list's file entry: the panel the viewer asks for. */
	static IntentForResult requestPanel(MainViewerActivity viewer) {
		shadowOf(viewer).clickMenuItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return shadowOf(viewer).getNextStartedActivityForResult();
	}

	static OpenFilesPanelActivity panel(IntentForResult request) {
		return Robolectric.buildActivity(OpenFilesPanelActivity.class, request.intent).setup().get();
	}

	/** Presses an Open button; the file browser's pick comes back through its listener callback. */
	static void pick(OpenFilesPanelActivity panel, int openButton, File file) {
		panel.findViewById(openButton).performClick();
		panel.onClickFileList(file);
	}

	/** Presses the panel's button labelled with the given string and hands its result to the viewer. */
	static void press(OpenFilesPanelActivity panel, int label, MainViewerActivity viewer, IntentForResult request) {
		button(panel.getWindow().getDecorView(), panel.getString(label)).performClick();
		shadowOf(viewer).receiveResult(request.intent, shadowOf(panel).getResultCode(), shadowOf(panel).getResultIntent());
		Viewer.idle();
	}

	static MainViewerActivity open(File j, File e) {
		MainViewerActivity viewer = Viewer.launch(null);
		IntentForResult request = requestPanel(viewer);
		OpenFilesPanelActivity panel = panel(request);
		pick(panel, R.id.bOpenJ, j);
		pick(panel, R.id.bOpenE, e);
		press(panel, R.string.btn_ok, viewer, request);
		return viewer;
	}

	private static Button button(View view, String text) {
		if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
