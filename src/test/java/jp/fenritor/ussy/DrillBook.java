package jp.fenritor.ussy;

import android.os.Environment;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;

import org.junit.Before;

/** Memory-mode tests that start with a two-page drill (Finger.pages) open in the viewer. */
public abstract class DrillBook {
	protected File book;
	protected MainViewerActivity activity;

	@Before
	public void openBook() throws Exception {
		book = Finger.pages(new File(Environment.getExternalStorageDirectory(), "drill"), 2);
		activity = Finger.launch(book);
	}
}
