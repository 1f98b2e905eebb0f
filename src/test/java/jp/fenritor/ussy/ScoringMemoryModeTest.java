/*
 * Checks the scoring of marker lines: a tap on a line opens it and shows the scoring panel, and
 * the score line counts the marks. Saving stores a score per page plus a dated copy of the lines,
 * and the history lists can load or delete these records. activity and book come from DrillBook.
 * As the tests use it, the save button's list has row 0 for this page's history, row 1 for all
 * history and row 2 for saving. Finger.lines gives a page's lines as "x,y-x,y" plus state words,
 * with "; " between lines.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6, job 5: scoring, saved scores and their history. */
@RunWith(RobolectricTestRunner.class)
@Category(MemoryMode.class)
public class ScoringMemoryModeTest extends DrillBook {
	/**
	 * Each height is drawn 70 pixels lower but stored at the given height: draw(100) stores
	 * 40,100-200,100. The marker button is pressed before and after the lines, and the tests'
	 * later taps then act on the drawn lines.
	 */
	private void draw(int... ys) {
		Finger.press(activity, R.id.btn_marker_enable);
		for (int y : ys) {
			Finger.drawLine(activity, 40, y + 70, 200, y + 70);
		}
		Finger.press(activity, R.id.btn_marker_enable);
	}

	/** Taps the line at height y, which shows its answer, and marks the answer. */
	private void mark(int y, int button) {
		// Unlike draw, a tap uses the stored height with no offset.
		Finger.tap(activity, 120, y);
		Finger.press(activity, button);
	}

	private String scoreLine() {
		return ((TextView) activity.findViewById(R.id.text_marker_score)).getText().toString();
	}

	private void save() {
		Finger.press(activity, R.id.btn_marker_save);
		Screen.choose(2);
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void tapOnALineShowsItsAnswerAndTheScoringPanelMarksIt() {
		draw(100, 200, 300, 350);
		Finger.tap(activity, 120, 100);
		assertTrue(Finger.lines(activity).startsWith("40,100-200,100 open;"));
		View panel = (View) Viewer.field(activity, "_markerScoringView");
		assertEquals(View.VISIBLE, panel.getVisibility());
		Finger.press(activity, R.id.btn_marker_score_ok);
		assertEquals(View.INVISIBLE, panel.getVisibility());
		mark(200, R.id.btn_marker_score_ng);
		mark(300, R.id.btn_marker_score_ignore);

		// Relaunching the book shows that the marks were stored; the untouched line at 350 has
		// neither "open" nor a mark.
		assertEquals("40,100-200,100 open OK; 40,200-200,200 open NG; 40,300-200,300 open IGNORE; 40,350-200,350",
				Finger.lines(Finger.launch(book)));
	}

	@Test
	public void scoreCountsOkOverAllButIgnoredLines() {
		draw(100, 200, 300, 350);
		assertEquals("Unanswered 4 / OK 0 / NG 0 / Score 0%", scoreLine());
		mark(100, R.id.btn_marker_score_ok);
		mark(200, R.id.btn_marker_score_ng);
		// The unanswered line at 350 still counts towards the total; only the ignored line is left
		// out.
		mark(300, R.id.btn_marker_score_ignore);
		// 1 OK of 3 counted lines, rounded down
		assertEquals("Unanswered 1 / OK 1 / NG 1 / Score 33%", scoreLine());
	}

	@Test
	public void aTapHitsALineWithinHalfItsWidthAndTwentyPixels() {
		draw(200); // 30 pixels wide
		// A tap hits when it is within half the width plus 20 pixels, which is 35 here. A tap 34
		// pixels below opens the line, and one 34 pixels above closes it again.
		Finger.tap(activity, 120, 200 + 34);
		assertEquals("40,200-200,200 open", Finger.lines(activity));
		Finger.tap(activity, 120, 200 - 34);
		assertEquals("40,200-200,200", Finger.lines(activity));
		// A tap 36 pixels below misses, and so does one at x 254, 54 past the line's end at 200;
		// the line stays closed.
		Finger.tap(activity, 120, 200 + 36);
		Finger.tap(activity, 220 + 34, 200);
		assertEquals("40,200-200,200", Finger.lines(activity));
	}

	private String scores() {
		Object scores = Viewer.field(activity, "_saveScoreManager");
		StringBuilder text = new StringBuilder();
		// Reads the score manager's records through its own getters, giving "name score; " for
		// each record in list order.
		for (int i = 0; i < (Integer) Viewer.call(scores, "getListSize"); i++) {
			text.append(new File((String) Viewer.call(scores, "getPathJ", i)).getName());
			text.append(' ').append(Viewer.call(scores, "getScore", i)).append("; ");
		}
		return text.toString();
	}

	@Test
	public void saveStoresTheScoreAndTheLinesAsHistory() {
		draw(100, 200);
		mark(100, R.id.btn_marker_score_ok);
		save();
		// One OK out of two lines gives 50, because the untouched line counts.
		assertEquals("p1.png 50; ", scores());
		String date = (String) Viewer.call(Viewer.field(activity, "_saveScoreManager"), "getDate", 0);
		// Saving keeps the lines and adds a copy of each one tagged with the record's date.
		assertEquals("40,100-200,100 open OK; 40,200-200,200; 40,100-200,100 open OK @" + date + "; 40,200-200,200 @" + date,
				Finger.lines(Finger.launch(book)));
	}

	@Test
	public void historyOfThisPageLoadsAndDeletesThisPagesRecord() {
		draw(100);
		mark(100, R.id.btn_marker_score_ok);
		save();
		Finger.press(activity, R.id.btn_marker_score);
		Screen.choose(1); // reset: the line is covered and unanswered again
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		draw(300);
		mark(300, R.id.btn_marker_score_ng);
		save();
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Records are listed newest first, so index 1 is page 1's record, scored 100.
		assertEquals("p2.png 0; p1.png 100; ", scores());
		String date = (String) Viewer.call(Viewer.field(activity, "_saveScoreManager"), "getDate", 1);
		// After the reset, page 1 holds the covered line and the dated copy from its save.
		assertEquals("40,100-200,100; 40,100-200,100 open OK @" + date, Finger.lines(activity));

		Finger.press(activity, R.id.btn_marker_save);
		Screen.choose(0);
		// Loading this page's record and confirming shows page 1 and adds the record's lines after
		// the dated copy.
		ShadowDialog.getLatestDialog().findViewById(R.id.se_btnOk).performClick();
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("File " + book.getPath() + ", page 1 of 2", Viewer.describe(activity));
		assertEquals("40,100-200,100 open OK @" + date + "; 40,100-200,100 open OK", Finger.lines(activity));

		Finger.press(activity, R.id.btn_marker_save);
		Screen.choose(0);
		ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.se_listContent);
		// A long click on row 0 of this page's history opens a list whose row 0 deletes the record
		// after confirmation. Page 1's record and its dated line are then gone.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		Screen.choose(0);
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("p2.png 0; ", scores());
		assertEquals("40,100-200,100 open OK", Finger.lines(activity));
	}

	@Test
	public void allHistoryListsEveryRecordAndLoadsTheChosenOne() {
		draw(100);
		save();
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		draw(300);
		save();

		Finger.press(activity, R.id.btn_marker_save);
		Screen.choose(1);
		ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.se_listContent);
		assertEquals(2, rows.getAdapter().getCount());
		// Row 1 is the older record, the one from page 1, given the newest-first order.
		rows.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.se_btnOk).performClick();
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals("File " + book.getPath() + ", page 1 of 2", Viewer.describe(activity));
	}

	@Test
	public void unpaidSavesStopAtTheLimitWithTheProductKeyMessage() {
		draw(100);
		int limit = activity.getResources().getInteger(R.integer.score_save_limit);
		for (int i = 0; i < limit; i++) {
			save();
		}
		Finger.press(activity, R.id.btn_marker_save);
		Screen.choose(2);
		assertTrue(Screen.message().startsWith(activity.getString(R.string.dialog_product_key_scoring_history)));
		// The extra save is refused, and the list stays at the limit.
		assertEquals(limit, (int) (Integer) Viewer.call(Viewer.field(activity, "_saveScoreManager"), "getListSize"));
	}
}
