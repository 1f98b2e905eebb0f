/*
 * Robolectric tests of zooming and scrolling the viewer's image on a two-page zip of 40x60 pages.
 * They drive taps, drags, synthetic two-finger pinches, volume keys and the side sliders. They
 * read the image view's private zoom rate and y position by reflection. fingers builds each
 * two-pointer MotionEvent and pinchOut chains them into a spread gesture. The clock advances set
 * between events decide whether taps count as a double tap. The memory-mode subclass reruns these
 * tests after changing one setting in openBook.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first page is 40x60, shown at the screen's width (320): zoom 8, fit 7.2, at (0, 0). */
@RunWith(RobolectricTestRunner.class)
public class ZoomScrollTest {
	/**
	 * Protected so the memory-mode subclass can change settings on the same activity.
	 */
	protected MainViewerActivity activity;
	private Object image;

	@Before
	public void openBook() throws Exception {
		// Both pages are written into a zip in external storage, which controller has mounted.
		File zip = Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png", "p2.png");
		activity = Viewer.launch(zip);
		image = Viewer.field(activity, "_displayImageView");
	}

	private float zoom() {
		return (Float) Viewer.field(image, "_zoomRate");
	}

	@Test
	public void doubleTapZoomsToTwiceTheFitAndBack() {
		// A drag that starts and ends at one point is a tap; two taps 100 ms apart make a double
		// tap, giving 2 × 7.2 = 14.4.
		Screen.drag(activity, "_displayImageView", 100, 100, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Screen.drag(activity, "_displayImageView", 100, 100, 100, 100);
		assertEquals(14.4f, zoom(), 0.01f);
		// The 500 ms pause keeps the next tap from joining the previous pair.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		Screen.drag(activity, "_displayImageView", 100, 100, 100, 100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Screen.drag(activity, "_displayImageView", 100, 100, 100, 100);
		assertEquals(7.2f, zoom(), 0.01f);
	}

	/** Two fingers on the image (at the window's top left), at the given x positions on one line. */
	private void fingers(int action, long down, float x0, float x1) {
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
		float[] xs = { x0, x1 };
		for (int i = 0; i < 2; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xs[i];
			// Both fingers share y 200, so their spread is just the difference of the x values.
			at[i].y = 200;
		}
		// Arguments after the coordinates: metaState 0, buttonState 0, x and y precision 1, then
		// deviceId, edgeFlags, source and flags all 0.
		activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Each event gets a later time, so moves are not merged with the previous event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}

	/** Spreads two fingers from 200 to 280 pixels apart and holds them there; returns the down time. */
	private long pinchOut() {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, 200, 0));
		// The second pointer's index, 1, is shifted into the action, as a real second finger down
		// is reported.
		fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 60, 260);
		// The spread goes 200 (at down), 240, then 280.
		fingers(MotionEvent.ACTION_MOVE, down, 40, 280);
		fingers(MotionEvent.ACTION_MOVE, down, 20, 300);
		return down;
	}

	@Test
	public void pinchZoomsByTheFingersSpreadAndMarksTheScaling() {
		long down = pinchOut();
		assertTrue((Boolean) Viewer.field(activity, "_scalingFlag"));
		// The expected 8 × 280 / 240 ≈ 9.33 takes the spread at the first move, 240, as the base,
		// not the 200 at the second finger's down.
		assertEquals(8 * 280 / 240f, zoom(), 0.01f);
		// Lifting the second finger clears the scaling flag.
		fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, 20, 300);
		assertFalse((Boolean) Viewer.field(activity, "_scalingFlag"));
	}

	/**
	 * With safe mode off, a 40x600 page shown at the screen's width (4800 pixels high) is held to
	 * twice the 2048-pixel size limit, and a pinch past that limit leaves the zoom there.
	 */
	@Test
	public void withSafeModeOffATallPageStopsAtTwiceTheSizeLimit() throws Exception {
		// The setting is stored before the relaunch so the new activity reads it.
		Screen.setting(activity, R.string.key_setup_safe_mode, false);
		File tall = new File(Environment.getExternalStorageDirectory(), "tall.png");
		Files.write(tall.toPath(), Books.png(40, 600, 0x808080));
		activity = Viewer.launch(tall);
		image = Viewer.field(activity, "_displayImageView");
		// Fitting width would give zoom 8 and 4800 pixels of height. The limit of 2 × 2048 = 4096
		// pixels gives 4096 / 600 ≈ 6.83 instead.
		assertEquals(4096 / 600f, zoom(), 0.01f);
		pinchOut();
		assertEquals(4096 / 600f, zoom(), 0.01f);
	}

	@Test
	public void volumeKeysZoomWhenTheSettingsSaySo() {
		Screen.setting(activity, R.string.key_setup_control_volume_button, R.string.val_volume_button_zoom);
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		// Volume up multiplies the zoom by 1.2: 8 × 1.2 = 9.6.
		assertEquals(9.6f, zoom(), 0.01f);
		// Scrolled up so that its bottom is above the screen's, the image keeps its bottom edge in
		// place as it shrinks.
		Screen.setting(activity, R.string.key_setup_move_sensitivity, R.string.val_sensitivity_normal);
		// Twenty-pixel steps from y 400 to 200 drag the image 200 pixels upward.
		Screen.drag(activity, "_displayImageView", 100, 400, 100, 380, 100, 360, 100, 340, 100, 320, 100, 300, 100, 280, 100, 260,
				100, 240, 100, 220, 100, 200, 100, 200);
		int y = (Integer) Viewer.field(image, "_imageY");
		// The image's bottom is y plus 9.6 × 60 = 576 pixels of height, checked to lie above 432.
		assertTrue(y + 9.6f * 60 < 432);
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		// Volume down multiplies by 0.8, not dividing by 1.2: 9.6 × 0.8 = 7.68.
		assertEquals(7.68f, zoom(), 0.01f);
		// The bottom edge, y plus zoom × 60, stays within one pixel of where it was.
		assertEquals(y + 9.6f * 60, (Integer) Viewer.field(image, "_imageY") + zoom() * 60, 1f);
		// Zoom keys leave the page unchanged.
		assertEquals(1, Viewer.page(activity));
	}

	@Test
	public void sideSlidersZoomOrScrollAsSet() {
		Screen.drag(activity, "_sliderRView", 20, 300, 20, 253, 20, 253);
		// The right slider is dragged 47 pixels up, from 300 to 253: 8 × (1 + 47 / 470 / 0.5) =
		// 9.6.
		assertEquals(8 * (1 + 47 / 470f / 0.5f), zoom(), 0.01f);

		Screen.setting(activity, R.string.key_setup_slider_l, R.string.val_slider_scroll);
		int y = (Integer) Viewer.field(image, "_imageY");
		Screen.drag(activity, "_sliderLView", 20, 300, 20, 290, 20, 290);
		// A 10 pixel drag down on the left slider, in scroll mode, moves the image's y by 30.
		assertEquals(y + 30, Viewer.field(image, "_imageY"));
	}
}
