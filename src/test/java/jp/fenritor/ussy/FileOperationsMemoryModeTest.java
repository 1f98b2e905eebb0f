/*
 * Tests the file-operation menu item in memory mode. Setup opens a three-image folder, turns to
 * p2.png and draws one marker line. It checks that the line was saved next to the image before any
 * test runs. Choices 0, 1 and 2 of menu item 7 rename, delete and close, and each is confirmed
 * with the positive button. The last test shows that delete is refused inside an archive.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 6, job 7: the file-operation item renames or deletes the image shown, or closes the book. */
@RunWith(RobolectricTestRunner.class)
@Category(MemoryMode.class)
public class FileOperationsMemoryModeTest {
	private File dir;
	private MainViewerActivity activity;

	@Before
	public void openBookWithALine() throws Exception {
		dir = new File(Environment.getExternalStorageDirectory(), "photos");
		activity = Finger.launch(Finger.pages(dir, 3));
		// Only the key-down event is sent; this turns from p1.png to p2.png.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.drawLine(activity, 40, 200, 200, 200);
		Finger.press(activity, R.id.btn_marker_enable);
		// The .mrkr file is checked only after marking mode has been switched off again.
		assertTrue(new File(dir, "p2.png.mrkr").exists());
	}

	@Test
	public void renameGivesTheImageAndItsLinesTheNewName() {
		Screen.menu(activity, 7);
		Screen.choose(0);
		EditText name = (EditText) shadowOf(Screen.dialog()).getView();
		// The name is offered without its extension, and the rename keeps .png.
		assertEquals("p2", name.getText().toString());
		name.setText("answers");
		Screen.answer(AlertDialog.BUTTON_POSITIVE);

		assertFalse(new File(dir, "p2.png").exists());
		// answers.png sorts before p1.png and p3.png, so the renamed image becomes page 1 of 3.
		assertEquals("File " + new File(dir, "answers.png") + ", page 1 of 3", Viewer.describe(activity));
		// The line read back after the rename is the one drawn before it.
		assertEquals("40,130-200,130", Finger.lines(activity));
		assertTrue(new File(dir, "answers.png.mrkr").exists());
	}

	@Test
	public void deleteRemovesTheImageAndItsLinesAndShowsTheImageBefore() {
		Screen.menu(activity, 7);
		Screen.choose(1);
		Screen.answer(AlertDialog.BUTTON_POSITIVE);

		assertFalse(new File(dir, "p2.png").exists());
		assertFalse(new File(dir, "p2.png.mrkr").exists());
		// With p2 gone, the viewer shows the image before it: p1, now page 1 of 2.
		assertEquals("File " + new File(dir, "p1.png") + ", page 1 of 2", Viewer.describe(activity));
		assertEquals(activity.getString(R.string.toast_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closeReturnsToTheTopScreen() {
		Screen.menu(activity, 7);
		Screen.choose(2);
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Viewer.isTopScreen(activity));
	}

	@Test
	public void deleteRefusesAPageOfAnArchive() throws Exception {
		File zip = Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png", "p2.png");
		MainViewerActivity reader = Finger.launch(zip);
		Screen.menu(reader, 7);
		Screen.choose(1);
		// Deleting from a zip shows a message, and the archive stays on disk.
		assertEquals(reader.getString(R.string.dialog_delete_file_type), Screen.message());
		assertTrue(zip.exists());
	}
}
