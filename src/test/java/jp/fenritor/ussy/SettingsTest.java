/*
 * Checks that choices on the settings screen change the viewer's behaviour for a three-page book.
 * Each test opens SetupActivity from the viewer's menu and changes items through Screens. List
 * choices go through the item's change listener before being stored, and check boxes and plain
 * items are tapped. Screens.back then returns the result to the viewer. Each test drags, presses
 * keys or reads private fields of the viewer and its image view to see the effect. Unlike the
 * memory mode test, page buttons start visible here.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.SetupActivity;
import jp.fenritor.ussy.dialog.AccelerationDialog;
import jp.fenritor.ussy.helpers.ResourceHelper;
import jp.fenritor.ussy.shviewer.R;
import jp.fenritor.ussy.views.DisplayImageView.DisplayRegion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Each call writes book.zip to external storage and launches the viewer on it.
	 */
	private MainViewerActivity openBook() throws Exception {
		File zip = Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png", "p2.png", "p3.png");
		return Viewer.launch(zip);
	}

	@Test
	public void scrollDirectionChosenInSettingsSwapsNextAndPrevious() throws Exception {
		MainViewerActivity viewer = openBook();
		// Screen.drag sends the up at the last point, so the end point is given twice; this makes
		// a move reach x 200 before the finger lifts. With the default Right direction, a drag of
		// 100 to the right turns to page 2.
		Screen.drag(viewer, "_sliderBView", 100, 10, 200, 10, 200, 10);
		assertEquals(2, Viewer.page(viewer));

		SetupActivity setup = Screens.openSettings(viewer);
		assertEquals("[Right]", Screens.item(setup, R.string.key_setup_scroll_direction).getSummary());
		Screens.choose(setup, R.string.key_setup_scroll_direction, R.string.val_direction_left);
		assertEquals("[Left]", Screens.item(setup, R.string.key_setup_scroll_direction).getSummary());
		Screens.back(viewer, setup);

		Screen.drag(viewer, "_sliderBView", 100, 10, 200, 10, 200, 10);
		// With Left chosen, the same rightward drag goes back to page 1, and a leftward drag goes
		// forward to page 2.
		assertEquals(1, Viewer.page(viewer));
		Screen.drag(viewer, "_sliderBView", 200, 10, 100, 10, 100, 10);
		assertEquals(2, Viewer.page(viewer));
	}

	@Test
	public void volumeKeysTurnPagesZoomOrPassAsSet() throws Exception {
		MainViewerActivity viewer = openBook();
		// pressKey returns whether the key was handled. By default, volume up turns forward and
		// volume down turns back.
		assertTrue(Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(2, Viewer.page(viewer));
		Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, Viewer.page(viewer));

		SetupActivity setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_control_volume_button, R.string.val_volume_button_zoom);
		Screens.back(viewer, setup);
		Object image = Viewer.field(viewer, "_displayImageView");
		float zoom = (Float) Viewer.field(image, "_zoomRate");
		assertTrue(Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1, Viewer.page(viewer));
		// In zoom mode, volume up enlarges the image and leaves the page as it was.
		assertTrue((Float) Viewer.field(image, "_zoomRate") > zoom);

		setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_control_volume_button, R.string.val_volume_button_invalid);
		Screens.back(viewer, setup);
		// With the volume setting off, the key is not handled and the page stays.
		assertFalse(Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(1, Viewer.page(viewer));
	}

	@Test
	public void slidersPageButtonsStatusBarAndSafeModeFollowSettings() throws Exception {
		MainViewerActivity viewer = openBook();
		View next = (View) Viewer.field(viewer, "_pageNextBtn");
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.bottom_slider).getVisibility());
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.right_slider).getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		SetupActivity setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_slider_b, R.string.val_slider_not_use);
		Screens.choose(setup, R.string.key_setup_slider_r, R.string.val_slider_not_use);
		Screens.tap(setup, R.string.key_setup_page_btn_enable);
		Screens.tap(setup, R.string.key_setup_status_bar);
		// Five changes are made in one visit: both sliders are set to not used, and the page
		// button switch, status bar and safe mode are toggled from their defaults.
		Screens.tap(setup, R.string.key_setup_safe_mode);
		Screens.back(viewer, setup);
		assertTrue((Boolean) Viewer.field(Viewer.field(viewer, "_displayImageView"), "_isSafeMode"));

		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.bottom_slider).getVisibility());
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.right_slider).getVisibility());
		// The left slider stays visible, since only the bottom and right sliders were switched
		// off.
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.left_slider).getVisibility());
		assertEquals(View.INVISIBLE, next.getVisibility());
		// Toggling the status bar item sets the fullscreen flag on the window.
		assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	@Test
	public void spreadShowsEachPageInTwoHalves() throws Exception {
		MainViewerActivity viewer = openBook();
		SetupActivity setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_spread, R.string.val_spread_rl);
		Screens.back(viewer, setup);
		// The right-to-left spread starts on the right half. Volume up shows the left half of page
		// 1 before page 2 opens on its right half.
		assertEquals(DisplayRegion.RIGHT, Viewer.field(viewer, "_currentDisplayRegion"));
		Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(1, Viewer.page(viewer));
		assertEquals(DisplayRegion.LEFT, Viewer.field(viewer, "_currentDisplayRegion"));
		Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(2, Viewer.page(viewer));
		assertEquals(DisplayRegion.RIGHT, Viewer.field(viewer, "_currentDisplayRegion"));
	}

	@Test
	public void pageButtonPositionMovesTheButtons() throws Exception {
		MainViewerActivity viewer = openBook();
		View next = (View) Viewer.field(viewer, "_pageNextBtn");
		SetupActivity setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_page_btn_pos, R.string.val_page_btn_pos_b);
		Screens.back(viewer, setup);
		int height = viewer.getWindowManager().getDefaultDisplay().getHeight();
		// Position b puts the button's top margin one and a half button heights above the
		// display's bottom. For a display 800 high and a button 60 high, this is 800 - 60 * 3 / 2
		// = 710, with the multiplication done before the integer division.
		assertEquals(height - next.getHeight() * 3 / 2, ((ViewGroup.MarginLayoutParams) next.getLayoutParams()).topMargin);
		assertEquals(viewer.getString(R.string.toast_hint_key_flip_btn), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dependentItemsFollowSliderAndPageButtonChoices() throws Exception {
		SetupActivity setup = Screens.openSettings(openBook());
		// Continuous scroll starts enabled and is disabled once the bottom slider is set to
		// scroll.
		assertTrue(Screens.item(setup, R.string.key_setup_cont_scroll).isEnabled());
		Screens.choose(setup, R.string.key_setup_slider_b, R.string.val_slider_scroll);
		assertTrue(Screens.item(setup, R.string.key_setup_slider_b_display).isEnabled());
		assertFalse(Screens.item(setup, R.string.key_setup_cont_scroll).isEnabled());
		Screens.choose(setup, R.string.key_setup_slider_b, R.string.val_slider_not_use);
		assertFalse(Screens.item(setup, R.string.key_setup_slider_b_display).isEnabled());
		Screens.choose(setup, R.string.key_setup_slider_l, R.string.val_slider_not_use);
		assertFalse(Screens.item(setup, R.string.key_setup_slider_l_display).isEnabled());
		// Turning off the left slider disables only its own display item; the right slider's item
		// stays enabled.
		assertTrue(Screens.item(setup, R.string.key_setup_slider_r_display).isEnabled());
		Screens.tap(setup, R.string.key_setup_page_btn_enable);
		// Page buttons start on here, so this tap turns them off and disables their position and
		// hint items.
		assertFalse(Screens.item(setup, R.string.key_setup_page_btn_pos).isEnabled());
		assertFalse(Screens.item(setup, R.string.key_setup_page_btn_show_hint).isEnabled());
	}

	@Test
	public void plainItemsCloseTheScreenAndTheViewerRunsThem() throws Exception {
		MainViewerActivity viewer = openBook();
		SetupActivity setup = Screens.openSettings(viewer);
		// A plain item finishes the screen itself, so Screens.back only passes the result on. The
		// viewer then opens the page jump dialog with its seek bar.
		Screens.tap(setup, R.string.key_setup_page_jump);
		assertTrue(setup.isFinishing());
		Screens.back(viewer, setup);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pageNumSeekBar));

		setup = Screens.openSettings(viewer);
		Screens.tap(setup, R.string.key_setup_acceleration);
		Screens.back(viewer, setup);
		assertTrue(ShadowDialog.getLatestDialog() instanceof AccelerationDialog);

		setup = Screens.openSettings(viewer);
		Screens.tap(setup, R.string.key_setup_reset_settings);
		Screens.back(viewer, setup);
		assertEquals(viewer.getString(R.string.dialog_reset_settings), Screen.message());

		setup = Screens.openSettings(viewer);
		Screens.tap(setup, R.string.key_setup_tutorial);
		Screens.back(viewer, setup);
		assertEquals(View.VISIBLE, ((View) Viewer.field(viewer, "_tutorialLayout")).getVisibility());

		setup = Screens.openSettings(viewer);
		Screens.tap(setup, R.string.key_setup_rate_this_app);
		Screens.back(viewer, setup);
		// Rate this app starts a market intent for the viewer's own package.
		assertEquals(Uri.parse("market://details?id=jp.fenritor.ussy.shviewer"), shadowOf(viewer).getNextStartedActivity().getData());
	}

	@Test
	public void resetClearsBothStoresRestoresDefaultsAndRestarts() throws Exception {
		MainViewerActivity viewer = openBook();
		// The common preferences are a separate store from the default settings, and opening a
		// book records its path there.
		SharedPreferences common = viewer.getSharedPreferences(ResourceHelper.getSPKey(viewer), 0);
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(viewer);
		assertTrue(common.contains(viewer.getString(R.string.key_sp_path_j)));
		SetupActivity setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_scroll_direction, R.string.val_direction_left);
		Screens.tap(setup, R.string.key_setup_reset_settings);
		Screens.back(viewer, setup);

		// Confirming the reset clears the path from the common store and writes the default
		// settings back (scroll right, fit width), even though scroll left was chosen. It also
		// finishes the viewer.
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(common.contains(viewer.getString(R.string.key_sp_path_j)));
		assertEquals("right", settings.getString(viewer.getString(R.string.key_setup_scroll_direction), null));
		assertEquals("width", settings.getString(viewer.getString(R.string.key_setup_adjust_mode), null));
		assertTrue(viewer.isFinishing());
		// The restart uses an intent equal to the viewer's own in the sense of
		// Intent.filterEquals.
		assertTrue(viewer.getIntent().filterEquals(shadowOf(viewer).getNextStartedActivity()));
	}

	@Test
	public void dragFollowsSensitivityAndRestriction() throws Exception {
		MainViewerActivity viewer = openBook();
		Object image = Viewer.field(viewer, "_displayImageView");
		int x = (Integer) Viewer.field(image, "_imageX");
		int y = (Integer) Viewer.field(image, "_imageY");
		// Default sensitivity moves the image three times as far as the finger: a move of -10, -5
		// shifts it by -30, -15.
		Screen.drag(viewer, "_displayImageView", 100, 100, 90, 95, 90, 95);
		assertEquals(x - 30, Viewer.field(image, "_imageX"));
		assertEquals(y - 15, Viewer.field(image, "_imageY"));

		SetupActivity setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_move_sensitivity, R.string.val_sensitivity_low);
		Screens.tap(setup, R.string.key_setup_move_restriction);
		Screens.back(viewer, setup);
		x = (Integer) Viewer.field(image, "_imageX");
		y = (Integer) Viewer.field(image, "_imageY");
		// With low sensitivity and restriction on, the finger moves 20 left and 8 up in two steps,
		// and the image moves only 5 left and not at all vertically.
		Screen.drag(viewer, "_displayImageView", 100, 100, 90, 95, 80, 92, 80, 92);
		assertEquals(x - 5, Viewer.field(image, "_imageX"));
		assertEquals(y, Viewer.field(image, "_imageY"));
	}

	@Test
	public void continuousScrollTurnsAPageForEachStretchOfOneSwipe() throws Exception {
		MainViewerActivity viewer = openBook();
		SetupActivity setup = Screens.openSettings(viewer);
		Screens.tap(setup, R.string.key_setup_cont_scroll);
		Screens.back(viewer, setup);
		// One swipe over two stretches of 80 pixels goes from page 1 to page 3.
		Screen.drag(viewer, "_sliderBView", 20, 10, 100, 10, 180, 10, 180, 10);
		assertEquals(3, Viewer.page(viewer));
	}

	@Test
	public void vibrationAndAnimationFollowTheirSwitches() throws Exception {
		MainViewerActivity viewer = openBook();
		View image = (View) Viewer.field(viewer, "_displayImageView");
		Vibrator vibrator = (Vibrator) viewer.getSystemService(Context.VIBRATOR_SERVICE);
		Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		// pressKey leaves posted work unrun, so the vibration and page animation from the turn to
		// page 2 are still there.
		assertTrue(shadowOf(vibrator).isVibrating());
		assertNotNull(image.getAnimation());

		SetupActivity setup = Screens.openSettings(viewer);
		Screens.tap(setup, R.string.key_setup_vibration);
		Screens.tap(setup, R.string.key_setup_animation);
		Screens.back(viewer, setup);
		// The earlier animation and vibration are cleared, so the next assertions see only what
		// the second press starts.
		image.clearAnimation();
		vibrator.cancel();
		Screen.pressKey(viewer, KeyEvent.KEYCODE_VOLUME_UP);
		// The turn still happens, now to page 3, with neither vibration nor animation.
		assertEquals(3, Viewer.page(viewer));
		assertFalse(shadowOf(vibrator).isVibrating());
		assertNull(image.getAnimation());
	}

	@Test
	public void fitAndInitialPositionRedrawTheOpenPage() throws Exception {
		MainViewerActivity viewer = openBook();
		Object image = Viewer.field(viewer, "_displayImageView");
		SetupActivity setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_adjust_mode, R.string.val_adjust_height);
		Screens.choose(setup, R.string.key_setup_initial_position, R.string.val_initial_position_center_center);
		Screens.back(viewer, setup);
		int width = (Integer) Viewer.field(image, "_nWidthDisp");
		int height = (Integer) Viewer.field(image, "_nHeightDisp");
		float zoom = (Float) Viewer.field(image, "_zoomRate");
		// Fitting height scales page 1, which is 40 by 60, to the display height. On a display 480
		// by 800, the zoom is 800 / 60, about 13.33.
		assertEquals(height / 60f, zoom, 0.001f);
		// Centre centre halves the leftover space on each axis. Here (480 - 13.33 * 40) / 2 is
		// about -26.7, which the cast truncates to -26, since the scaled page is wider than the
		// display.
		assertEquals((int) ((width - zoom * 40) / 2), Viewer.field(image, "_imageX"));
		assertEquals((int) ((height - zoom * 60) / 2), Viewer.field(image, "_imageY"));
		// Centre right puts the page against the right edge.
		setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_initial_position, R.string.val_initial_position_center_right);
		Screens.back(viewer, setup);
		// Centre right keeps the vertical centring and uses all of the horizontal leftover: 480 -
		// 533.3 is about -53.3, which the cast truncates to -53.
		assertEquals((int) (width - zoom * 40), Viewer.field(image, "_imageX"));
		assertEquals((int) ((height - zoom * 60) / 2), Viewer.field(image, "_imageY"));
	}

	@Test
	public void displayChoicesSetHowFaintTheControlsRest() throws Exception {
		MainViewerActivity viewer = openBook();
		SetupActivity setup = Screens.openSettings(viewer);
		Screens.choose(setup, R.string.key_setup_page_btn_display, R.string.val_visible_slightly);
		Screens.choose(setup, R.string.key_setup_slider_r_display, R.string.val_invisible);
		Screens.choose(setup, R.string.key_setup_slider_b_display, R.string.val_invisible);
		Screens.back(viewer, setup);
		// Slightly visible gives alpha 100 and invisible gives 0. The left slider's display
		// setting was left unchanged, and it shows 50.
		assertEquals(100, ((ImageView) Viewer.field(viewer, "_pageNextBtn")).getImageAlpha());
		assertEquals(0, ((ImageView) viewer.findViewById(R.id.img_zoom_slider_r)).getImageAlpha());
		assertEquals(50, ((ImageView) viewer.findViewById(R.id.img_zoom_slider_l)).getImageAlpha());
		assertEquals(0, ((ImageView) viewer.findViewById(R.id.img_page_slider)).getImageAlpha());
	}
}
