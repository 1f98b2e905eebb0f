/*
 * Tests the back key, and the rating prompt shown when the app is left. The rating state lives in
 * the common shared preferences as an exit count and the day the dialog was last shown. The
 * helpers seed that state, launch, and press back once. A stored count of 5 with a date two days
 * back shows the dialog. A count of 5 with one day back, or 4 with three days back, only adds one
 * to the count. Positive opens the market page, neutral sets the count back to 0, and negative
 * sets it to -1 and stops counting.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ExitRatingTest {
	private static SharedPreferences common() {
		Context app = RuntimeEnvironment.getApplication();
		return app.getSharedPreferences(ResourceHelper.getSPKey(app), 0);
	}

	private static String daysAgo(int days) {
		// days is multiplied as a long, so large values cannot overflow int. The date is formatted
		// in the default time zone, in the same pattern as the stored date.
		return new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() - days * 86_400_000L));
	}

	/** The exits counted so far and the day the rating dialog was last shown (or the first launch). */
	private static void rating(int exits, String shownOn) {
		Context app = RuntimeEnvironment.getApplication();
		common().edit().putInt(app.getString(R.string.key_sp_open_count), 1)
				.putInt(app.getString(R.string.key_sp_rating_dialog_cnt), exits)
				.putString(app.getString(R.string.key_sp_rating_dialog_show_date), shownOn).commit();
	}

	private static int exits() {
		return common().getInt(RuntimeEnvironment.getApplication().getString(R.string.key_sp_rating_dialog_cnt), 0);
	}

	/** Launches the viewer and presses back once; returns it. */
	private static MainViewerActivity launchAndLeave() {
		// Clears the dialog record, so getLatestDialog returning null reflects only this launch.
		ShadowDialog.reset();
		MainViewerActivity viewer = Viewer.launch(null);
		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		return viewer;
	}

	@Test
	public void backKeyClosesTheBrowserThenThePageThenTheApp() throws Exception {
		MainViewerActivity viewer = Viewer.launch(Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png"));
		// These two menu items leave the viewer both browsing and in tutorial state. The backs
		// that follow must close them in that order.
		shadowOf(viewer).clickMenuItem(6);
		shadowOf(viewer).clickMenuItem(9);
		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		assertFalse((Boolean) Viewer.call(viewer, "isBrowsing"));
		assertTrue((Boolean) Viewer.call(viewer, "isTutorial"));
		assertFalse(viewer.isFinishing());
		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		assertFalse((Boolean) Viewer.call(viewer, "isTutorial"));
		assertFalse(viewer.isFinishing());
		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void afterFiveExitsTwoDaysApartTheRatingDialogOffersTheMarketPage() {
		rating(5, daysAgo(2));
		MainViewerActivity viewer = launchAndLeave();
		assertFalse(viewer.isFinishing());
		assertEquals(viewer.getString(R.string.dialog_rating_message), Screen.message());
		// Showing the dialog resets the count to 0 and stamps today's date.
		assertEquals(0, exits());
		assertEquals(daysAgo(0), common().getString(viewer.getString(R.string.key_sp_rating_dialog_show_date), null));
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		// Positive starts a view of the market URI for this package.
		assertEquals(Uri.parse("market://details?id=jp.fenritor.ussy.shviewer"), shadowOf(viewer).getNextStartedActivity().getData());
	}

	@Test
	public void exitsAreCountedUntilBothLimitsAreReached() {
		rating(5, daysAgo(1));
		assertTrue(launchAndLeave().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(6, exits());
		rating(4, daysAgo(3));
		assertTrue(launchAndLeave().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(5, exits());
	}

	@Test
	public void laterStartsTheCountAgainAndAlreadyRatedEndsIt() {
		rating(5, daysAgo(2));
		MainViewerActivity viewer = launchAndLeave();
		Screen.answer(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(viewer.isFinishing());
		assertEquals(0, exits());

		rating(5, daysAgo(2));
		viewer = launchAndLeave();
		Screen.answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(viewer.isFinishing());
		// -1 stays after later exits: the count stops and the dialog no longer appears.
		assertEquals(-1, exits());
		assertTrue(launchAndLeave().isFinishing());
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(-1, exits());
	}
}
