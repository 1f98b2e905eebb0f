/*
 * Checks options menu item 16, which is present after a plain launch and absent once
 * OtherApps.install has registered OTHER_APP with the package manager. The item opens a dialog
 * that shows a local asset page; a tapped link there opens in another app, and the dialog's
 * positive button opens OTHER_APP's market page.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class PrTest {
	private static final String OTHER_APP = "jp.fenritor.ussy.mydrillbookmaker";

	@Test
	public void prItemShowsThePageWithAButtonToTheOtherAppsMarketPage() {
		MainViewerActivity viewer = Viewer.launch(null);
		RoboMenu menu = new RoboMenu(viewer);
		// The menu is built by calling onCreateOptionsMenu directly on a RoboMenu, so findItem can
		// check whether item 16 was added.
		viewer.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(16));

		shadowOf(viewer).clickMenuItem(16);
		WebView page = Screen.dialog().findViewById(R.id.tuWevView);
		assertEquals("file:///android_asset/pr.html", shadowOf(page).getLastLoadedUrl());
		// A link tapped in the page opens in another app and not in the page as well.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/"));
		assertEquals(Uri.parse("https://example.com/"), shadowOf(viewer).getNextStartedActivity().getData());
		// The positive button starts an activity for the market address of OTHER_APP.
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=" + OTHER_APP), shadowOf(viewer).getNextStartedActivity().getData());
	}

	@Test
	public void noPrItemOnceTheOtherAppIsInstalled() {
		OtherApps.install(OTHER_APP);
		MainViewerActivity viewer = Viewer.launch(null);
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(16));
	}
}
