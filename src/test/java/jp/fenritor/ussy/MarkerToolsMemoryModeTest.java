/*
 * Drives the marker tools of the memory-mode build on the book and activity inherited from
 * DrillBook, using taps, drags and button presses from the Finger and Screen helpers. Results are
 * read back as text from Finger.lines or from the marker manager's private fields. Many checks
 * relaunch the book with Finger.launch to prove that a change reached the ".mrkr" file kept beside
 * the book and not only the screen. Lines land 70 px above the finger because of the settings'
 * default distance, so a drag at y 200 yields a line at y 130. The two private helpers build the
 * marker settings activity from an intent and click one of its preferences by key.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.MarkerSettingsActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Issue 6, jobs 1-4: the marker tools, one line's editor, custom colour and marker settings. */
@RunWith(RobolectricTestRunner.class)
@Category(MemoryMode.class)
public class MarkerToolsMemoryModeTest extends DrillBook {
	@Test
	public void markingDrawsALineWithTwoQuickTapsThatLeaveTheZoomAndTheLineIsSavedBesideTheBook() {
		Object page = Finger.page(activity);
		float zoom = (Float) Viewer.field(page, "_zoomRate");
		Finger.press(activity, R.id.btn_marker_enable);
		Screen.drag(activity, "_displayImageView", 40, 200, 40, 200);
		// The 100 ms wait comes between two single-point drags. The zoom check below shows the
		// viewer did not treat them as a double tap, and the two taps become the ends of a single
		// line, from 40,130 to 120,130.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Screen.drag(activity, "_displayImageView", 120, 200, 120, 200);
		Viewer.idle();
		// A second press of the enable button leaves marking mode, so the following launch reads
		// the saved file rather than a line still being edited.
		Finger.press(activity, R.id.btn_marker_enable);
		assertEquals("not taken as a double tap", zoom, (Float) Viewer.field(page, "_zoomRate"), 0.001f);

		assertTrue(new File(book.getPath() + ".mrkr").exists());
		// The line lies at the pointer, which the settings' distance (70) puts above the finger.
		assertEquals("40,130-120,130", Finger.lines(Finger.launch(book)));
	}

	@Test
	public void markerItemHidesTheToolsAndTheChoiceIsKept() {
		View tools = activity.findViewById(R.id.markerControllerView);
		// Menu item 12 toggles the tool bar: the first call hides it, the relaunch keeps it GONE,
		// and a second call shows it again.
		Screen.menu(activity, 12);
		assertEquals(View.GONE, tools.getVisibility());

		MainViewerActivity again = Finger.launch(book);
		assertEquals(View.GONE, again.findViewById(R.id.markerControllerView).getVisibility());
		Screen.menu(again, 12);
		assertEquals(View.VISIBLE, again.findViewById(R.id.markerControllerView).getVisibility());
	}

	@Test
	public void copyRepeatsTheLastLineWhereTouchedAndDeleteErasesTheTouchedLine() {
		Finger.press(activity, R.id.btn_marker_enable);
		// Both ends are raised by the 70 px distance, so 40,200 to 200,220 is stored as
		// 40,130-200,150.
		Finger.drawLine(activity, 40, 200, 200, 220);
		Finger.press(activity, R.id.btn_marker_copy);
		// With copy on, a tap at 60,300 repeats the last line starting at the tap's pointer
		// 60,230, with the same 160,20 span, which gives 220,250.
		Finger.tap(activity, 60, 300);
		Finger.press(activity, R.id.btn_marker_copy);
		assertEquals("40,130-200,150; 60,230-220,250", Finger.lines(activity));

		Finger.press(activity, R.id.btn_marker_delete);
		// The tap at 140,310 points at 140,240, which lies on the copied line: halfway from 60,230
		// to 220,250 is 140,240. Delete therefore erases the copy and keeps the first line, and
		// the relaunch shows the file lost the copy too.
		Finger.tap(activity, 140, 310);
		Finger.press(activity, R.id.btn_marker_delete);
		assertEquals("40,130-200,150", Finger.lines(Finger.launch(book)));
	}

	@Test
	public void colourButtonSetsColourWidthAndTransparencyOfTheNextLinesWhichTheFileKeeps() {
		Finger.press(activity, R.id.btn_marker_color);
		Dialog properties = ShadowDialog.getLatestDialog();
		((SeekBar) properties.findViewById(R.id.msLineWidthSeekBar)).setProgress(1);
		properties.findViewById(R.id.msColorB).performClick();
		properties.findViewById(R.id.msTranspCheckBox).performClick();
		properties.findViewById(R.id.msBtnOk).performClick();
		Viewer.idle();
		// OK goes on to marking with the new line.
		Finger.drawLine(activity, 40, 200, 200, 200);
		// OK already switched marking on, so this press ends marking and saves the line before the
		// relaunch.
		Finger.press(activity, R.id.btn_marker_enable);

		Object line = Viewer.call(Viewer.field(Finger.launch(book), "_markerMgr"), "getMarkerData", 0);
		assertEquals(Color.BLUE, Viewer.field(line, "color"));
		assertEquals(10f, Viewer.field(line, "width"));
		assertEquals(40, Viewer.field(line, "alpha"));
	}

	@Test
	public void showOrHideButtonShowsAndCoversAllAnswers() {
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.drawLine(activity, 40, 200, 200, 200);
		Finger.drawLine(activity, 40, 300, 200, 300);
		Finger.press(activity, R.id.btn_marker_hide_all);
		// Item 0 of the hide-all dialog marks every answer "open", and item 3 takes the mark off
		// again.
		Screen.choose(0);
		assertEquals("40,130-200,130 open; 40,230-200,230 open", Finger.lines(activity));
		Finger.press(activity, R.id.btn_marker_hide_all);
		Screen.choose(3);
		assertEquals("40,130-200,130; 40,230-200,230", Finger.lines(activity));
	}

	@Test
	public void tapOnALineOutsideScoringOpensItsEditorWhichMovesAndDeletesIt() {
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.drawLine(activity, 40, 200, 200, 200);
		Finger.press(activity, R.id.btn_marker_enable);
		// The score button starts scoring and choice 0 ends it; only a tap made outside scoring
		// opens a line's editor.
		Finger.press(activity, R.id.btn_marker_score);
		Screen.choose(0); // end scoring

		Finger.tap(activity, 120, 135);
		View editor = (View) Viewer.field(activity, "_markerEditorView");
		assertEquals(View.VISIBLE, editor.getVisibility());
		View move = activity.findViewById(R.id.btn_marker_edit_move);
		// Dragging the move handle by 20,40 shifts both ends of the line, so 40,130-200,130
		// becomes 60,170-220,170 in the saved file.
		Screen.touch(move, MotionEvent.ACTION_DOWN, 10, 10);
		Screen.touch(move, MotionEvent.ACTION_MOVE, 30, 50);
		Screen.touch(move, MotionEvent.ACTION_UP, 30, 50);
		assertEquals("60,170-220,170", Finger.lines(Finger.launch(book)));

		// The tap at 120,170 lands on the moved line and opens its editor again for the delete
		// button.
		Finger.tap(activity, 120, 170);
		Finger.press(activity, R.id.btn_marker_edit_delete);
		assertEquals(View.INVISIBLE, editor.getVisibility());
		assertEquals("", Finger.lines(Finger.launch(book)));
	}

	/** After a tap elsewhere, a finger put down on a line drags the page from where it leaves the line. */
	@Test
	public void dragStartedOnALineMovesThePageFromWhereTheFingerLeftTheLine() {
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.drawLine(activity, 40, 200, 200, 200);
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.tap(activity, 120, 200);
		// After the tap elsewhere, the finger goes down at y 132 on the line at y 130. The move to
		// 175 leaves the line without moving the page, and only the move from 175 to 185 is
		// applied, so _imageY ends at 10.
		Screen.touch(Finger.page(activity), MotionEvent.ACTION_DOWN, 120, 132);
		Screen.touch(Finger.page(activity), MotionEvent.ACTION_MOVE, 120, 175);
		Screen.touch(Finger.page(activity), MotionEvent.ACTION_MOVE, 120, 185);
		assertEquals(10, Viewer.field(Finger.page(activity), "_imageY"));
	}

	@Test
	public void editorPropertiesChangeThatLine() {
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.drawLine(activity, 40, 200, 200, 200);
		Finger.drawLine(activity, 40, 300, 200, 300);
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.press(activity, R.id.btn_marker_score);
		Screen.choose(0);

		Finger.tap(activity, 120, 230);
		Finger.press(activity, R.id.btn_marker_edit_prop);
		Dialog properties = ShadowDialog.getLatestDialog();
		properties.findViewById(R.id.msColorG).performClick();
		properties.findViewById(R.id.msBtnOk).performClick();

		Object manager = Viewer.field(activity, "_markerMgr");
		assertEquals(Color.RED, Viewer.field(Viewer.call(manager, "getMarkerData", 0), "color"));
		assertEquals(Color.GREEN, Viewer.field(Viewer.call(manager, "getMarkerData", 1), "color"));
	}

	@Test
	public void customColourNeedsTheProductKey() {
		Finger.press(activity, R.id.btn_marker_color);
		// The custom colour button is the one choice in the properties dialog that leads to the
		// product-key message.
		ShadowDialog.getLatestDialog().findViewById(R.id.msColorCustom).performClick();
		Viewer.idle();
		assertTrue(Screen.message().startsWith(activity.getString(R.string.dialog_product_key_custom_color)));
	}

	@Test
	public void settingsButtonOpensMarkerSettingsWhoseDistanceAndRestrictionTheToolsReread() {
		Finger.press(activity, R.id.btn_marker_setup);
		// The settings screen is started for a result with request code 1004.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(1004, request.requestCode);
		MarkerSettingsActivity settings = settings(request.intent);
		// The seek bar sits inside the view that the distance preference builds for the list, so
		// that view is built to read and set the bar.
		SeekBar distance = (SeekBar) settings.findPreference(settings.getString(R.string.key_mkr_setting_distance))
				.getView(null, settings.getListView()).findViewById(R.id.pref_seekbar);
		// The default of 70 is the offset that every other test in this class assumes.
		assertEquals(70, distance.getProgress());
		distance.setProgress(40);
		clickPreference(settings, R.string.key_mkr_setting_restriction);
		// Even a cancelled result makes the tools reread the distance and the restriction.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

		Finger.press(activity, R.id.btn_marker_enable);
		// With distance 40 the start rises from 200 to 160, and with the restriction toggled the
		// end keeps the start's height instead of 190, giving 40,160-200,160.
		Finger.drawLine(activity, 40, 200, 200, 230);
		assertEquals("40,160-200,160", Finger.lines(activity));
	}

	@Test
	public void settingsShowAllHideAllAndDeleteAllAfterConfirming() {
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.drawLine(activity, 40, 200, 200, 200);
		Finger.press(activity, R.id.btn_marker_enable);
		// Built directly, not through the settings button, because these three preferences act at
		// once and need no result.
		Intent intent = new Intent(activity, MarkerSettingsActivity.class);

		MarkerSettingsActivity settings = settings(intent);
		clickPreference(settings, R.string.key_mkr_setting_hide_all);
		// Clicking the hide-all key finishes the settings screen and leaves the line marked
		// "open"; clicking the display-all key then takes that mark off.
		assertTrue(settings.isFinishing());
		assertEquals("40,130-200,130 open", Finger.lines(activity));
		clickPreference(settings(intent), R.string.key_mkr_setting_display_all);
		assertEquals("40,130-200,130", Finger.lines(activity));

		settings = settings(intent);
		clickPreference(settings, R.string.key_mkr_setting_delete_all);
		// Delete all first asks for confirmation, and the line is still there until the positive
		// answer. After that the settings finish, the lines are empty and the ".mrkr" file is
		// gone.
		assertEquals("Delete all markers on every page of this file?", Screen.message());
		assertEquals("40,130-200,130", Finger.lines(activity));
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(settings.isFinishing());
		assertEquals("", Finger.lines(activity));
		assertFalse(new File(book.getPath() + ".mrkr").exists());
	}

	@Test
	public void untickedKeepVisibilityCoversAnImagesAnswerAgainAfterTheNextImageAndBack() {
		Finger.press(activity, R.id.btn_marker_setup);
		Intent setup = shadowOf(activity).getNextStartedActivityForResult().intent;
		// Clicking the remain preference toggles the keep-visibility option, so the answer shown
		// by hide-all choice 0 is covered again after volume up turns to the next image and volume
		// down returns.
		clickPreference(settings(setup), R.string.key_mkr_setting_remain);
		shadowOf(activity).receiveResult(setup, Activity.RESULT_CANCELED, null);
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.drawLine(activity, 40, 200, 200, 200);
		Finger.press(activity, R.id.btn_marker_enable);
		Finger.press(activity, R.id.btn_marker_hide_all);
		Screen.choose(0);
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals("40,130-200,130", Finger.lines(activity));
	}

	private static MarkerSettingsActivity settings(Intent intent) {
		// setup() runs the activity through create, start and resume; idling afterwards runs any
		// work it posted before a preference is clicked.
		MarkerSettingsActivity settings = Robolectric.buildActivity(MarkerSettingsActivity.class, intent).setup().get();
		Viewer.idle();
		return settings;
	}

	/**
	 * Searches the list adapter's rows for the preference whose key matches the string, and clicks
	 * it with the row index as both position and id. It throws AssertionError when no row has that
	 * key, so a renamed key fails loudly.
	 */
	private static void clickPreference(MarkerSettingsActivity settings, int keyId) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (settings.getString(keyId).equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
				Viewer.idle();
				return;
			}
		}
		throw new AssertionError("no preference " + settings.getString(keyId));
	}
}
