package jp.fenritor.ussy;

import android.os.Environment;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.OpenFilesPanelActivity;
import jp.fenritor.ussy.shviewer.R;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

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

	/** Presses an Open button; the file browser's pick comes back through its listener callback. */
	static void pick(OpenFilesPanelActivity panel, int openButton, File file) {
		panel.findViewById(openButton).performClick();
		panel.onClickFileList(file);
	}

	static MainViewerActivity open(File j, File e) {
		MainViewerActivity viewer = Viewer.launch(null);
		IntentForResult request = Screen.requestPanel(viewer);
		OpenFilesPanelActivity panel = Screen.panel(request);
		pick(panel, R.id.bOpenJ, j);
		pick(panel, R.id.bOpenE, e);
		Screen.closePanel(panel, R.string.btn_ok, viewer, request);
		return viewer;
	}
}
