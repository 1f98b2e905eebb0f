/*
 * Before each test, opens a one-page book from the top screen through the open button, the file
 * explorer choice and the file selector's OK, and then checks the navigator panel that appears
 * with it. The panel view is read once from the activity's private field, and later checks use
 * that same view after it is hidden or the book is reopened.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.util.List;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6, job 8: the navigator panel after a book is opened. */
@RunWith(RobolectricTestRunner.class)
@Category(MemoryMode.class)
public class NavigatorMemoryModeTest {
	private File book;
	private MainViewerActivity activity;
	private View navigator;

	@Before
	public void openBookFromTheTopScreen() throws Exception {
		book = Finger.pages(Environment.getExternalStorageDirectory(), 1);
		activity = Finger.launch(null);
		navigator = (View) Viewer.field(activity, "_navigatorView");
		open();
	}

	/** Open, then the file explorer, the book's row and OK. */
	private void open() {
		Finger.press(activity, R.id.top_btn_open);
		Screen.choose(0);
		Dialog selector = ShadowDialog.getLatestDialog();
		// The list view has one row ahead of the entries of _fileList, so the book's row is its
		// index there plus one.
		int row = ((List<?>) Viewer.field(selector, "_fileList")).indexOf(book) + 1;
		((ListView) selector.findViewById(R.id.se_listContent)).performItemClick(null, row, row);
		selector.findViewById(R.id.se_btnOk).performClick();
		Viewer.idle();
	}

	@Test
	public void navigatorShowsWithTheBookAndItsCloseButtonHidesIt() {
		assertEquals("File " + book + ", page 1 of 1", Viewer.describe(activity));
		assertEquals(View.VISIBLE, navigator.getVisibility());
		navigator.findViewById(R.id.close_button).performClick();
		assertEquals(View.INVISIBLE, navigator.getVisibility());
	}

	@Test
	public void backKeyHidesTheNavigatorOnly() {
		// Back is taken by the visible navigator: it hides the panel and does not finish the
		// activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.INVISIBLE, navigator.getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void navigatorClosedUncheckedStaysAwayNextTime() {
		((CheckBox) navigator.findViewById(R.id.checkBox)).setChecked(false);
		navigator.findViewById(R.id.close_button).performClick();
		Screen.menu(activity, 13);
		open();
		assertEquals(View.INVISIBLE, navigator.getVisibility());
	}
}
