/*
 * Checks reading a book in two editions, Japanese and English. The open panel returns both books,
 * English is shown first, menu item 0 switches editions and menu item 1 unlinks or relinks their
 * page turning. Most assertions compare Viewer.describe text of the form "File path, page n of m".
 * TwoBooks builds j.zip with 3 pages and e.zip with 4 and opens them through the panel. Further
 * tests cover the edition carried into the next launch, the bookmark, rename and a book handed
 * over by a later launch.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.OpenFilesPanelActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwoLanguageTest {
	@Test
	public void openPanelReturnsBothEditionsAndTheViewerOpensThem() throws Exception {
		File j = TwoBooks.j();
		File e = TwoBooks.e();
		MainViewerActivity viewer = Viewer.launch(null);
		IntentForResult request = Screen.requestPanel(viewer);
		// The panel is requested for a result with code 1001.
		assertEquals(1001, request.requestCode);
		OpenFilesPanelActivity panel = Screen.panel(request);
		TwoBooks.pick(panel, R.id.bOpenJ, j);
		TwoBooks.pick(panel, R.id.bOpenE, e);
		// Each pick shows its path in the panel's text field before OK is pressed.
		assertEquals(j.getPath(), ((TextView) panel.findViewById(R.id.textOpenPathJ)).getText().toString());
		assertEquals(e.getPath(), ((TextView) panel.findViewById(R.id.textOpenPathE)).getText().toString());
		Screen.closePanel(panel, R.string.btn_ok, viewer, request);
		// English is the edition shown first; the Japanese one is open beside it.
		assertEquals("File " + e.getPath() + ", page 1 of 4", Viewer.describe(viewer));
		shadowOf(viewer).clickMenuItem(0);
		assertEquals("File " + j.getPath() + ", page 1 of 3", Viewer.describe(viewer));
	}

	@Test
	public void cancelInTheOpenPanelChangesNothing() throws Exception {
		MainViewerActivity viewer = TwoBooks.open(TwoBooks.j(), TwoBooks.e());
		String before = Viewer.describe(viewer);
		IntentForResult request = Screen.requestPanel(viewer);
		OpenFilesPanelActivity panel = Screen.panel(request);
		// A third book is picked for the English side, but Cancel must leave both editions as they
		// were.
		TwoBooks.pick(panel, R.id.bOpenE, Books.zip(TwoBooks.j().getParentFile(), "other.zip", "1.png"));
		Screen.closePanel(panel, R.string.btn_cancel, viewer, request);
		assertEquals(before, Viewer.describe(viewer));
	}

	@Test
	public void languageItemSwitchesEditionFollowsInTheMenuAndIsKept() throws Exception {
		File j = TwoBooks.j();
		MainViewerActivity viewer = TwoBooks.open(j, TwoBooks.e());
		Menu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		MenuItem language = menu.findItem(0);
		// With English shown the item carries the language_j title; once Japanese is shown it
		// carries language_e and the j_to_e icon.
		assertEquals(viewer.getString(R.string.option_menu_language_j), language.getTitle().toString());
		shadowOf(viewer).clickMenuItem(0);
		viewer.onPrepareOptionsMenu(menu);
		assertEquals(viewer.getString(R.string.option_menu_language_e), language.getTitle().toString());
		assertEquals(R.drawable.ic_menu_language_j_to_e, shadowOf(language.getIcon()).getCreatedFromResId());
		// The next launch continues in Japanese.
		MainViewerActivity next = Viewer.launch(null);
		next.findViewById(R.id.top_btn_prev).performClick();
		assertEquals("File " + j.getPath() + ", page 1 of 3", Viewer.describe(next));
	}

	@Test
	public void linkItemUnlinksWithTheUnlinkIconBesideThePageButtonsAndLinksAgain() throws Exception {
		MainViewerActivity viewer = TwoBooks.open(TwoBooks.j(), TwoBooks.e());
		ImageView icon = (ImageView) Viewer.field(viewer, "_unlinkIcon");
		assertEquals(View.INVISIBLE, icon.getVisibility());
		// The unlink icon sits in the same parent as the next-page button.
		assertSame(((View) Viewer.field(viewer, "_pageNextBtn")).getParent(), icon.getParent());
		assertEquals(R.drawable.ic_unlink, shadowOf(icon.getDrawable()).getCreatedFromResId());
		shadowOf(viewer).clickMenuItem(1);
		assertEquals(viewer.getString(R.string.toast_unlink_ea), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, icon.getVisibility());
		assertTrue(icon.isShown());
		shadowOf(viewer).clickMenuItem(1);
		assertEquals(viewer.getString(R.string.toast_link_ea), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, icon.getVisibility());
	}

	@Test
	public void turningPagesMovesBothEditionsWhileLinkedAndOnlyTheShownOneWhileUnlinked() throws Exception {
		File j = TwoBooks.j();
		File e = TwoBooks.e();
		MainViewerActivity viewer = TwoBooks.open(j, e);
		// While linked, volume up moves both editions, so the Japanese one is also at page 2 of 3.
		Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		shadowOf(viewer).clickMenuItem(0);
		assertEquals("File " + j.getPath() + ", page 2 of 3", Viewer.describe(viewer));
		shadowOf(viewer).clickMenuItem(1);
		// After unlinking, only the Japanese edition moves to 3 of 3; the English edition stays at
		// 2 of 4.
		Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("File " + j.getPath() + ", page 3 of 3", Viewer.describe(viewer));
		shadowOf(viewer).clickMenuItem(0);
		assertEquals("File " + e.getPath() + ", page 2 of 4", Viewer.describe(viewer));
	}

	@Test
	public void turningBackWhileLinkedKeepsTheOtherEditionAtItsFirstPageForTheBookmark() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		File j = Books.folder(new File(storage, "j"), "1.png", "2.png", "3.png");
		// Folder j has 3 pages and folder e has 2. An unlinked volume up moves only English to
		// page 2, and a linked volume down brings English back to 1 while Japanese is already at
		// its first page.
		MainViewerActivity viewer = TwoBooks.open(j, Books.folder(new File(storage, "e"), "1.png", "2.png"));
		shadowOf(viewer).clickMenuItem(1);
		Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		shadowOf(viewer).clickMenuItem(1);
		Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		Screen.menu(viewer, 3);
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		// The bookmark must record the Japanese edition at indexJ 0, not below its first page.
		assertTrue(Screen.file(viewer, "bookbark.txt").startsWith("<BookMark pathJ=\"" + j.getPath() + "\" indexJ=\"0\""));
	}

	@Test
	public void renameWhileTheEnglishEditionIsShownOffersThatFilesNameAndKeepsTheJapaneseOne() throws Exception {
		File j = TwoBooks.j();
		File e = TwoBooks.e();
		MainViewerActivity viewer = TwoBooks.open(j, e);
		// Menu item 7, first choice, opens a name dialog filled with "e", the English file's name
		// without ".zip".
		Screen.menu(viewer, 7);
		Screen.choose(0);
		EditText name = (EditText) shadowOf(Screen.dialog()).getView();
		assertEquals("e", name.getText().toString());
		name.setText("e2");
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		// The renamed file becomes e2.zip in the same folder, still at page 1 of 4.
		assertEquals("File " + new File(e.getParentFile(), "e2.zip").getPath() + ", page 1 of 4", Viewer.describe(viewer));
		shadowOf(viewer).clickMenuItem(0);
		// Renaming the English file leaves the Japanese edition's path unchanged.
		assertEquals("File " + j.getPath() + ", page 1 of 3", Viewer.describe(viewer));
	}

	@Test
	public void bookHandedOverWhileTheEnglishEditionIsShownShowsOnTheJapaneseSide() throws Exception {
		File j = TwoBooks.j();
		TwoBooks.open(j, TwoBooks.e());
		// A later launch with a two-page book shows that book at page 1 of 2, although the
		// previous viewer last showed the English edition.
		File other = Books.zip(j.getParentFile(), "other.zip", "1.png", "2.png");
		assertEquals("File " + other.getPath() + ", page 1 of 2", Viewer.describe(Viewer.launch(other)));
	}
}
