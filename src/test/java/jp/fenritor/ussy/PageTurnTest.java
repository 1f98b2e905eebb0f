/*
 * Opens a three-page zip before each test and turns its pages with taps on the page buttons, the
 * bottom slider, flicks across the image, the page-jump dialog and the volume keys. Settings are
 * changed in the middle of tests through Screen.setting, and Viewer.page reports the page counting
 * from 1.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.time.Duration;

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
public class PageTurnTest {
	private File zip;
	protected MainViewerActivity activity;

	@Before
	public void openBook() throws Exception {
		zip = Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png", "p2.png", "p3.png");
		activity = Viewer.launch(zip);
	}

	/**
	 * Taps at the buttons' default places on the 320x470 screen: Next centred at the right edge less
	 * half the button (64 px) and the right slider (40 px), Prev mirrored, both at mid-height.
	 */
	@Test
	public void quickTapsOnNextAndPrevAtTheirDefaultPlacesTurnThePageAndLeaveTheZoom() {
		Screen.setting(activity, R.string.key_setup_adjust_mode, R.string.val_adjust_previous);
		Object image = Viewer.field(activity, "_displayImageView");
		float zoom = (Float) Viewer.field(image, "_zoomRate");
		Screen.drag(activity, "_mainLayout", 248, 235, 248, 235);
		// Two quick taps on Next go from page 1 to page 3, each counted as a page turn and not as
		// a double-tap zoom.
		Screen.drag(activity, "_mainLayout", 248, 235, 248, 235);
		assertEquals(3, Viewer.page(activity));
		assertEquals(zoom, (Float) Viewer.field(image, "_zoomRate"), 0.001f);
		Screen.drag(activity, "_mainLayout", 72, 235, 72, 235);
		assertEquals(2, Viewer.page(activity));
	}

	@Test
	public void bottomSliderFlipsInTheReadingDirection() {
		// Dragging the bottom slider from x 100 to 180 turns forward to page 2; with the reading
		// direction set to left, the same drag turns back to page 1.
		Screen.drag(activity, "_sliderBView", 100, 20, 180, 20, 180, 20);
		assertEquals(2, Viewer.page(activity));
		Screen.setting(activity, R.string.key_setup_scroll_direction, R.string.val_direction_left);
		Screen.drag(activity, "_sliderBView", 100, 20, 180, 20, 180, 20);
		assertEquals(1, Viewer.page(activity));
	}

	/** A swipe along the image above the page buttons, 10 px a move. */
	private void flick(int from, int to) {
		// Makes |to - from| / 10 + 2 points. Each step adds 10 px, and the last point is forced to
		// equal to. For example, flick(100, 120) gives x 100, 110, 120 and 120.
		float[] xy = new float[2 * (Math.abs(to - from) / 10 + 2)];
		for (int i = 0; i < xy.length; i += 2) {
			xy[i] = i == xy.length - 2 ? to : from + Integer.signum(to - from) * 5 * i;
			xy[i + 1] = 150;
		}
		Screen.drag(activity, "_displayImageView", xy);
	}

	@Test
	public void eachFlickPastTheImagesEdgeTurnsOnePageTheWayTheFingerWent() {
		flick(100, 120);
		assertEquals("flick is off by default", 1, Viewer.page(activity));

		Screen.setting(activity, R.string.key_setup_flick_page, true);
		flick(100, 300);
		assertEquals("one page a flick", 2, Viewer.page(activity));
		// Going right to left turns back a page; once the direction is set to left, the same flick
		// turns forward.
		flick(200, 100);
		assertEquals(1, Viewer.page(activity));
		Screen.setting(activity, R.string.key_setup_scroll_direction, R.string.val_direction_left);
		flick(200, 100);
		assertEquals(2, Viewer.page(activity));
	}

	@Test
	public void longPressingAPageButtonMovesItThereForGood() {
		View screen = (View) Viewer.field(activity, "_mainLayout");
		Screen.touch(screen, MotionEvent.ACTION_DOWN, 248, 235);
		// Holding for 1500 ms makes this a long press, so the release moves the Next button and
		// does not turn the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Screen.touch(screen, MotionEvent.ACTION_MOVE, 160, 235);
		Screen.touch(screen, MotionEvent.ACTION_UP, 160, 235);
		Viewer.idle();
		assertEquals(1, Viewer.page(activity));
		int[] at = new int[2];
		((View) Viewer.field(Viewer.launch(zip), "_pageNextBtn")).getLocationInWindow(at);
		// The button is 64 px wide, so when centred at 160,235 its top-left corner is at 160 - 32
		// and 235 - 32, which is 128,203.
		assertEquals("centred where it was let go, after a relaunch", "128,203", at[0] + "," + at[1]);
	}

	@Test
	public void pageJumpShowsThePageChosenInItsDialog() {
		shadowOf(activity).clickMenuItem(5);
		Dialog jump = ShadowDialog.getLatestDialog();
		((EditText) jump.findViewById(R.id.pageNumEditText)).setText("2");
		// Typing 2 moves the seek bar to 2 and jumps to page 3.
		assertEquals(2, ((SeekBar) jump.findViewById(R.id.pageNumSeekBar)).getProgress());
		jump.findViewById(R.id.btnOk).performClick();
		assertEquals("the field counts from 0", 3, Viewer.page(activity));

		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		shadowOf(activity).clickMenuItem(5);
		jump = ShadowDialog.getLatestDialog();
		((EditText) jump.findViewById(R.id.pageNumEditText)).setText("12345678901");
		jump.findViewById(R.id.btnOk).performClick();
		assertEquals("a number past the last page, too long for an int", 3, Viewer.page(activity));
	}

	@Test
	public void theFirstAndLastPagesStopTheTurning() {
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, Viewer.page(activity));
		// Volume down on page 1 stays there with a toast. Three volume-up presses stop at page 3
		// and ask whether to open another file.
		assertEquals("This is the first page.", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 3; i++) {
			Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		}
		assertEquals(3, Viewer.page(activity));
		assertEquals("This is the last page. Open another file?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

}
