/*
 * Robolectric tests of the viewer's web lookup panel, which setup opens from the menu on the top
 * screen. Each test works the panel's buttons, grips and list dialogs, then checks the WebView's
 * last loaded URL, the panel's height and bottom edge, and the history and site lists. search
 * submits a word and copies the URL into the WebView's shadow history so the back and forward
 * buttons have entries. openList returns the list inside the latest dialog, titles reads its rows,
 * and fillSite fills the add or edit site dialog.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.dialog.MyListData;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebLookupTest {
	/**
	 * '@' marks where the encoded search word is put, so "apple" turns this into the same URL
	 * ending in "apple/".
	 */
	private static final String GOO = "http://dictionary.goo.ne.jp/smp/srch/ej3/@/m0u/";
	private static final String YAHOO = "http://dic.yahoo.co.jp/dsearch?enc=UTF-8&p=";

	private MainViewerActivity viewer;
	private View panel;
	private WebView webView;

	/** The menu's search item opens the panel. */
	@Before
	public void openPanel() {
		viewer = Viewer.launch(null);
		Screen.menu(viewer, 9);
		// The panel is a private field of the activity, read by name; the WebView is found inside
		// it.
		panel = (View) Viewer.field(viewer, "_webBrowserView");
		webView = (WebView) panel.findViewById(R.id.webView);
	}

	@Test
	public void searchLoadsTheSiteUrlWithTheWordAndGrowsThePanelAtTheBottom() {
		// The height before any search is the minimised size that later checks compare against.
		int minimised = panel.getHeight();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Bottom equal to the parent's height means the panel sits against the bottom of its
		// container.
		assertEquals(bottom(), panel.getBottom());
		search("apple");
		assertEquals(GOO.replace("@", "apple"), shadowOf(webView).getLastLoadedUrl());
		assertTrue(panel.getHeight() > minimised);
		assertEquals(bottom(), panel.getBottom());
		search("pear");
		// Back and forward walk the history that search pushed: apple then pear, so back shows
		// apple and forward shows pear again.
		panel.findViewById(R.id.webBtnPrev).performClick();
		assertEquals(GOO.replace("@", "apple"), webView.getUrl());
		panel.findViewById(R.id.webBtnNext).performClick();
		assertEquals(GOO.replace("@", "pear"), webView.getUrl());
		search("ice cream");
		// Spaces are encoded as %20, not '+'.
		assertEquals(GOO.replace("@", "ice%20cream"), shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void dragTheGripToResizeAndTapTheRightGripToMinimise() {
		int minimised = panel.getHeight();
		View grip = panel.findViewById(R.id.webGripL2);
		// Down at y 20 and move to y -10 is a 30 pixel drag upward, so the height should grow by
		// exactly 30 while the bottom stays put.
		Screen.touch(grip, MotionEvent.ACTION_DOWN, 10, 20);
		Screen.touch(grip, MotionEvent.ACTION_MOVE, 10, -10);
		Screen.touch(grip, MotionEvent.ACTION_UP, 10, -10);
		Viewer.idle();
		assertEquals(minimised + 30, panel.getHeight());
		assertEquals(bottom(), panel.getBottom());
		// Tapping the right grip returns the panel to its minimised height.
		panel.findViewById(R.id.webGripR).performClick();
		Viewer.idle();
		assertEquals(minimised, panel.getHeight());
	}

	@Test
	public void theSearchItemOrTheBackKeyClosesThePanel() {
		// The same menu item toggles: a second click hides the panel, a third shows it again for
		// the back key check.
		shadowOf(viewer).clickMenuItem(9);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		shadowOf(viewer).clickMenuItem(9);
		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		// Back only hides the panel; the activity keeps running.
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void historyListsWordsNewestFirstOnceTapFillsTheBoxLongPressDeletes() {
		search("apple");
		search("pear");
		// Repeating "apple" moves it to the front instead of adding a second row, giving apple,
		// pear.
		search("apple");
		ListView list = openList(R.id.webBtnHistory);
		assertEquals(List.of("apple", "pear"), titles(list));
		// Position 1 is the second row, pear.
		list.performItemClick(null, 1, 1);
		assertEquals("pear", box().getText().toString());
		// A long press offers deletion and is not also taken as a tap on the row.
		longPress(openList(R.id.webBtnHistory), 0);
		assertEquals("pear", box().getText().toString());
		// The first option of the long-press menu deletes the pressed row, apple.
		Screen.choose(0);
		assertEquals(List.of("pear"), titles(list));
	}

	@Test
	public void historyWithNoWordsShowsAToast() {
		// No searches have been made, so the list is empty and a toast is shown instead of a
		// dialog.
		panel.findViewById(R.id.webBtnHistory).performClick();
		assertEquals(viewer.getString(R.string.toast_error_search_history), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theChosenSiteIsUsedForTheNextSearch() {
		ListView list = openList(R.id.webBtnSite);
		// The built-in sites come first in fixed order, with the add entry always last.
		assertEquals(List.of("goo辞書", "Yahoo辞書", "SPACE ALC", viewer.getString(R.string.web_search_site_add)), titles(list));
		list.performItemClick(null, 1, 1);
		// A site URL without '@' gets the word appended.
		search("apple");
		// The second built-in URL has no '@', so the word is appended to its end.
		assertEquals(YAHOO + "apple", shadowOf(webView).getLastLoadedUrl());
		search("salt & pepper #1");
		// '&' becomes %26 and '#' becomes %23, so the word cannot end the query or start a
		// fragment.
		assertEquals(YAHOO + "salt%20%26%20pepper%20%231", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void ownSitesAreAddedEditedAndDeleted() {
		ListView list = openList(R.id.webBtnSite);
		// Position 3 is the add entry after the three built-in sites.
		list.performItemClick(null, 3, 3);
		// An emptied offset field is taken as 0, in both the add and the edit panel.
		fillSite("Mine", "http://mine.test/?q=", "");
		// A new site is placed above the built-in ones, at row 0.
		assertEquals(List.of("Mine", "goo辞書", "Yahoo辞書", "SPACE ALC", viewer.getString(R.string.web_search_site_add)), titles(list));
		// The long-click listener is called directly, with no touch events, to open the row menu.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		Screen.choose(0);
		fillSite("Mine's", "http://mine.test/@", "");
		// getInfo holds the site's URL.
		assertEquals("http://mine.test/@", ((MyListData) list.getAdapter().getItem(0)).getInfo());
		assertEquals("Mine's", titles(list).get(0));
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// Option 1 of the row menu is delete, which asks for confirmation before removing the row.
		Screen.choose(1);
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("goo辞書", "Yahoo辞書", "SPACE ALC", viewer.getString(R.string.web_search_site_add)), titles(list));
	}

	@Test
	public void builtInSitesCannotBeEdited() {
		ListView list = openList(R.id.webBtnSite);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		// The message names the site after a newline.
		assertEquals(viewer.getString(R.string.web_search_site_cant_edit) + "\ngoo辞書", Screen.message());
	}

	private EditText box() {
		return (EditText) panel.findViewById(R.id.webEditSearch);
	}

	/** Types a word, presses Search and lets the panel grow. */
	private void search(String word) {
		box().setText(word);
		panel.findViewById(R.id.webBtnSearch).performClick();
		// 600 ms of clock lets the delayed resize of the panel run.
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		// The page loads nothing here; it enters the WebView's history as a loaded page would.
		shadowOf(webView).pushEntryToHistory(shadowOf(webView).getLastLoadedUrl());
	}

	private int bottom() {
		// The panel's bottom is in its parent's coordinates, so the parent's height is the bottom
		// it should reach.
		return ((View) panel.getParent()).getHeight();
	}

	private ListView openList(int button) {
		panel.findViewById(button).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (ListView) dialog.findViewById(R.id.ld_listContent);
	}

	/** Holds a finger on a row past the long-press time, through the dialog's window, and lifts it. */
	private static void longPress(ListView list, int row) {
		// Lets the dialog lay out its rows so getChildAt returns a placed view.
		Viewer.idle();
		int[] at = new int[2];
		list.getChildAt(row).getLocationInWindow(at);
		long down = SystemClock.uptimeMillis();
		// Sent through the root view, so the row's window coordinates apply; the +5 offset keeps
		// the touch inside the row.
		list.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5, 0));
		// The list waits for a tap, then for a long press.
		ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout(), TimeUnit.MILLISECONDS);
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
		// The up event reuses the down time so it ends the same gesture.
		list.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5, 0));
		Viewer.idle();
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			titles.add(((MyListData) list.getAdapter().getItem(i)).getTitle());
		}
		return titles;
	}

	/** Fills in the site panel (layout site_edit_panel) and presses OK. */
	private static void fillSite(String name, String url, String offset) {
		// The latest dialog is the add or edit panel opened by the click or menu choice just
		// before.
		Dialog edit = ShadowDialog.getLatestDialog();
		((EditText) edit.findViewById(R.id.siteEditTextName)).setText(name);
		((EditText) edit.findViewById(R.id.siteEditTextUrl)).setText(url);
		((EditText) edit.findViewById(R.id.siteEditTextOffset)).setText(offset);
		edit.findViewById(R.id.btnOk).performClick();
	}
}
