package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookmarkHistoryTest {
	private final File storage = Environment.getExternalStorageDirectory();
	private File first;
	private File second;
	private MainViewerActivity activity;

	@Before
	public void launch() throws Exception {
		first = Books.zip(storage, "first.zip", "p1.png", "p2.png", "p3.png");
		second = Books.zip(storage, "second.zip", "p1.png", "p2.png");
		activity = Viewer.launch(null);
	}

	/** The open-method list's entry (1 bookmarks, 3 history): the list dialog it shows. */
	private Dialog list(int entry) {
		shadowOf(activity).clickMenuItem(2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
		return ShadowDialog.getLatestDialog();
	}

	/** Long-presses a row, picks Delete and returns the confirmation. */
	private AlertDialog delete(Dialog list, int row) {
		ListView rows = list.findViewById(R.id.se_listContent);
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, row);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Viewer.idle();
	}

	@Test
	public void menuBookmarkAddsTheCurrentPage() throws Exception {
		Screen.open(activity, first);
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		shadowOf(activity).clickMenuItem(3);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());
		assertTrue(Screen.file(activity, "bookbark.txt").startsWith("<BookMark pathJ=\"" + first.getPath() + "\" indexJ=\"1\""));
	}

	@Test
	public void bookmarkListOpensABookmarkAtItsPageAndDeletesOneAfterConfirming() throws Exception {
		Screen.open(activity, first);
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		shadowOf(activity).clickMenuItem(3);
		ok(ShadowAlertDialog.getLatestAlertDialog());
		Screen.open(activity, second);

		Dialog bookmarks = list(1);
		assertEquals("first.zip", Screen.rows(bookmarks));
		Screen.clickRow(bookmarks, 0);
		bookmarks.findViewById(R.id.se_btnOk).performClick();
		assertEquals("File " + first.getPath() + ", page 2 of 3", Viewer.describe(activity));

		AlertDialog confirm = delete(list(1), 0);
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Delete this bookmark?\nFile:\n" + first.getPath() + "\nPage: 1"));
		ok(confirm);
		assertEquals("", Screen.file(activity, "bookbark.txt"));
		assertEquals("No bookmarks.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void historyKeepsOneEntryABookNewestFirstOpensAndDeletesOne() throws Exception {
		Screen.open(activity, first);
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		Screen.open(activity, second);
		Screen.open(activity, first);
		assertEquals(2, Screen.file(activity, "history.txt").split("\n").length);

		Dialog history = list(3);
		assertEquals("first.zip, second.zip", Screen.rows(history));
		Screen.clickRow(history, 1);
		history.findViewById(R.id.se_btnOk).performClick();
		assertEquals("File " + second.getPath() + ", page 1 of 2", Viewer.describe(activity));

		AlertDialog confirm = delete(list(3), 1);
		assertTrue(shadowOf(confirm).getMessage().toString().startsWith("Delete this history entry?\nFile:\n" + first.getPath()));
		ok(confirm);
		assertFalse(Screen.file(activity, "history.txt").contains(first.getPath()));
	}
}
