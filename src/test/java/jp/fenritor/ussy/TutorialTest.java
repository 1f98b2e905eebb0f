/*
 * Checks the tutorial and download pages shown inside the viewer. They open from the start
 * screen's tutorial button or from menu items 6 and 10, and the menu titles switch while a page is
 * open. Links go to an outside activity, and Back closes the page without finishing the viewer.
 * shown() returns the web view's last URL only while its parent is visible, so null means no page
 * is open.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
	private static String shown(MainViewerActivity viewer) {
		View page = viewer.findViewById(R.id.tuWevView);
		// The shadow keeps the last loaded URL after the page is hidden, so visibility has to be
		// checked on the container.
		if (((View) page.getParent()).getVisibility() != View.VISIBLE) {
			return null;
		}
		return shadowOf((WebView) page).getLastLoadedUrl();
	}

	@Test
	public void tutorialButtonShowsTheTutorialPageWhoseLinksOpenOutsideAndTheBackKeyEndsIt() {
		MainViewerActivity viewer = Viewer.launch(null);
		viewer.findViewById(R.id.top_btn_tutorial).performClick();
		assertEquals("file:///android_asset/tutorial.html", shown(viewer));
		// A tapped link goes to the phone's viewer, not into the tutorial page.
		WebView page = viewer.findViewById(R.id.tuWevView);
		// True means the client kept the link out of the web view, and the next line finds it
		// started as an outside activity.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://example.com/"));
		assertEquals(Uri.parse("http://example.com/"), shadowOf(viewer).getNextStartedActivity().getData());
		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		assertEquals(null, shown(viewer));
		// Back only closed the page; the viewer itself stays open.
		assertFalse(viewer.isFinishing());
	}

	@Test
	public void menuItemsShowAndEndTheTutorialAndDownloadPages() {
		MainViewerActivity viewer = Viewer.launch(null);
		// A menu built here lets the test read titles, and onPrepareOptionsMenu writes the current
		// titles into it after each click.
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		MenuItem tutorial = menu.findItem(6);
		MenuItem download = menu.findItem(10);

		shadowOf(viewer).clickMenuItem(6);
		viewer.onPrepareOptionsMenu(menu);
		assertEquals("file:///android_asset/tutorial.html", shown(viewer));
		assertEquals(viewer.getString(R.string.option_menu_tutorial_end), tutorial.getTitle());
		shadowOf(viewer).clickMenuItem(6);
		viewer.onPrepareOptionsMenu(menu);
		assertEquals(null, shown(viewer));
		assertEquals(viewer.getString(R.string.option_menu_tutorial), tutorial.getTitle());

		shadowOf(viewer).clickMenuItem(10);
		viewer.onPrepareOptionsMenu(menu);
		assertEquals("file:///android_asset/download.html", shown(viewer));
		assertEquals(viewer.getString(R.string.option_menu_download_end), download.getTitle());
		shadowOf(viewer).clickMenuItem(10);
		assertEquals(null, shown(viewer));
		// A third click reopens the download page, so the Back press that follows has a page to
		// close.
		shadowOf(viewer).clickMenuItem(10);
		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		assertEquals(null, shown(viewer));
		assertFalse(viewer.isFinishing());
	}
}
