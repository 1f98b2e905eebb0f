package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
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
	private MainViewerActivity activity;

	@Before
	public void openBook() throws Exception {
		File zip = Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png", "p2.png", "p3.png");
		activity = Viewer.launch(zip);
	}

	@Test
	public void pageButtonsTurnToTheNextAndPreviousPage() {
		Screen.drag(activity, "_pageNextBtn", 5, 5, 5, 5);
		Screen.drag(activity, "_pageNextBtn", 5, 5, 5, 5);
		assertEquals(3, Viewer.page(activity));
		Screen.drag(activity, "_pagePrevBtn", 5, 5, 5, 5);
		assertEquals(2, Viewer.page(activity));
	}

	@Test
	public void quickTapsOnAPageButtonTurnTwoPagesAndLeaveTheZoom() {
		Screen.setting(activity, R.string.key_setup_adjust_mode, R.string.val_adjust_previous);
		Object image = Viewer.field(activity, "_displayImageView");
		float zoom = (Float) Viewer.field(image, "_zoomRate");
		Screen.drag(activity, "_pageNextBtn", 5, 5, 5, 5);
		Screen.drag(activity, "_pageNextBtn", 5, 5, 5, 5);
		assertEquals(3, Viewer.page(activity));
		assertEquals(zoom, (Float) Viewer.field(image, "_zoomRate"), 0.001f);
	}

	@Test
	public void bottomSliderFlipsInTheReadingDirection() {
		Screen.drag(activity, "_sliderBView", 100, 20, 180, 20, 180, 20);
		assertEquals(2, Viewer.page(activity));
		Screen.setting(activity, R.string.key_setup_scroll_direction, R.string.val_direction_left);
		Screen.drag(activity, "_sliderBView", 100, 20, 180, 20, 180, 20);
		assertEquals(1, Viewer.page(activity));
	}

	@Test
	public void flickingTheImagePastItsEdgeTurnsThePageInTheReadingDirection() {
		Screen.drag(activity, "_displayImageView", 100, 200, 110, 200, 120, 200, 120, 200);
		assertEquals("flick is off by default", 1, Viewer.page(activity));

		Screen.setting(activity, R.string.key_setup_flick_page, true);
		Screen.drag(activity, "_displayImageView", 100, 200, 110, 200, 120, 200, 130, 200, 130, 200);
		assertEquals("one page a flick", 2, Viewer.page(activity));
		Screen.setting(activity, R.string.key_setup_scroll_direction, R.string.val_direction_left);
		Screen.drag(activity, "_displayImageView", 100, 200, 110, 200, 120, 200, 120, 200);
		assertEquals(1, Viewer.page(activity));
	}

	@Test
	public void longPressingAPageButtonMovesItInsteadOfTurning() {
		View next = (View) Viewer.field(activity, "_pageNextBtn");
		long down = SystemClock.uptimeMillis();
		activity.onTouch(next, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		activity.onTouch(next, MotionEvent.obtain(down, down + 1600, MotionEvent.ACTION_MOVE, -100, 40, 0));
		activity.onTouch(next, MotionEvent.obtain(down, down + 1700, MotionEvent.ACTION_UP, -100, 40, 0));
		assertEquals(1, Viewer.page(activity));
		float x = activity.getSharedPreferences(activity.getString(R.string.key_sp_common), 0)
				.getFloat(activity.getString(R.string.key_sp_page_next_btn_x_rel), 0);
		assertEquals((next.getLeft() - 100) / 320f, x, 0.001f);
	}

	@Test
	public void pageJumpShowsThePageChosenInItsDialog() {
		shadowOf(activity).clickMenuItem(5);
		Dialog jump = ShadowDialog.getLatestDialog();
		((EditText) jump.findViewById(R.id.pageNumEditText)).setText("2");
		assertEquals(2, ((SeekBar) jump.findViewById(R.id.pageNumSeekBar)).getProgress());
		jump.findViewById(R.id.btnOk).performClick();
		assertEquals("the field counts from 0", 3, Viewer.page(activity));
	}

	@Test
	public void theFirstAndLastPagesStopTheTurning() {
		Screen.key(activity, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, Viewer.page(activity));
		assertEquals("This is the first page.", ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < 3; i++) {
			Screen.key(activity, KeyEvent.KEYCODE_VOLUME_UP);
		}
		assertEquals(3, Viewer.page(activity));
		assertEquals("This is the last page. Open another file?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

}
