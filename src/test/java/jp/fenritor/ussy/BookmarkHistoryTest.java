/*
 * Robolectric tests for bookmarks and history, driven through the main viewer's menus. @Before
 * writes two zip books to external storage and launches a fresh viewer, so each test starts alone.
 * The tests open books, turn pages and pick rows in the list dialogs. They check toasts, dialog
 * messages, the page shown, and the bookmbark.txt and history.txt files the app keeps. The helpers
 * list and delete stand in for the menu steps that are shared.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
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
		// The books have different page counts (3 and 2), so "page x of n" in Viewer.describe
		// tells them apart.
		first = Books.zip(storage, "first.zip", "p1.png", "p2.png", "p3.png");
		second = Books.zip(storage, "second.zip", "p1.png", "p2.png");
		activity = Viewer.launch(null);
	}

	/** The open-method list's entry (1 bookmarks, 3 history): the list dialog it shows. */
	private Dialog list(int entry) {
		Screen.menu(activity, 2);
		Screen.choose(entry);
		// Returns the latest dialog, so this must be called right after the list is shown.
		return ShadowDialog.getLatestDialog();
	}

	/** Long-presses a row and picks Delete, which asks for confirmation. */
	private static void delete(Dialog list, int row) {
		ListView rows = list.findViewById(R.id.se_listContent);
		// This calls the long-click listener directly, with a null view and the row as both
		// position and id, skipping touch handling.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, row, row);
		Screen.choose(0);
	}

	/** Opens the first book, turns to page 2 and bookmarks it through the menu item. */
	private void bookmarkPage2OfFirst() {
		Screen.open(activity, first);
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		Screen.menu(activity, 3);
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void menuBookmarkAddsTheCurrentPage() throws Exception {
		bookmarkPage2OfFirst();
		assertEquals("Bookmark added.", ShadowToast.getTextOfLatestToast());
		// indexJ="1" is the zero-based index of page 2.
		assertTrue(Screen.file(activity, "bookbark.txt").startsWith("<BookMark pathJ=\"" + first.getPath() + "\" indexJ=\"1\""));
	}

	@Test
	public void bookmarkListOpensABookmarkAtItsPageAndDeletesOneAfterConfirming() throws Exception {
		bookmarkPage2OfFirst();
		Screen.open(activity, second);

		Dialog bookmarks = list(1);
		assertEquals("first.zip", Screen.rows(bookmarks));
		Screen.clickRow(bookmarks, 0);
		bookmarks.findViewById(R.id.se_btnOk).performClick();
		assertEquals("File " + first.getPath() + ", page 2 of 3", Viewer.describe(activity));

		bookmarks = list(1);
		delete(bookmarks, 0);
		// The message shows the stored zero-based index, so page 2 appears as "Page: 1".
		assertTrue(Screen.message().startsWith("Delete this bookmark?\nFile:\n" + first.getPath() + "\nPage: 1"));
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		// After its only bookmark is deleted, the file is empty, the list closes, and a toast
		// reports that none are left.
		assertEquals("", Screen.file(activity, "bookbark.txt"));
		assertEquals("No bookmarks.", ShadowToast.getTextOfLatestToast());
		assertFalse(bookmarks.isShowing()); // no list left with the deleted row
	}

	@Test
	public void aBookWithAnAmpersandInItsNameStaysListedWithTheBookmarksAfterIt() throws Exception {
		// first is reassigned before bookmarking, so the book with "&" in its name gets the page-2
		// bookmark. Its path must survive being written into the quoted pathJ attribute and read
		// back.
		first = Books.zip(storage, "Tom & Jerry.zip", "p1.png", "p2.png", "p3.png");
		bookmarkPage2OfFirst();
		Screen.open(activity, second);
		Screen.menu(activity, 3);
		Screen.answer(AlertDialog.BUTTON_POSITIVE);

		Dialog bookmarks = list(1);
		assertEquals("second.zip, Tom & Jerry.zip", Screen.rows(bookmarks));
		// Row 1 is the ampersand book, and it must still open at its saved page.
		Screen.clickRow(bookmarks, 1);
		bookmarks.findViewById(R.id.se_btnOk).performClick();
		assertEquals("File " + first.getPath() + ", page 2 of 3", Viewer.describe(activity));
	}

	@Test
	public void historyKeepsOneEntryABookNewestFirstOpensAndDeletesOne() throws Exception {
		Screen.open(activity, first);
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		Screen.open(activity, second);
		Screen.open(activity, first);
		// Reopening first.zip does not add a line, so two books give two lines.
		assertEquals(2, Screen.file(activity, "history.txt").split("\n").length);

		Dialog history = list(3);
		// Newest first: first.zip was opened last.
		assertEquals("first.zip, second.zip", Screen.rows(history));
		Screen.clickRow(history, 1);
		history.findViewById(R.id.se_btnOk).performClick();
		assertEquals("File " + second.getPath() + ", page 1 of 2", Viewer.describe(activity));

		// Opening second.zip from the history made it newest, so row 1 is now first.zip.
		delete(list(3), 1);
		assertTrue(Screen.message().startsWith("Delete this history entry?\nFile:\n" + first.getPath()));
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(Screen.file(activity, "history.txt").contains(first.getPath()));
	}
}
