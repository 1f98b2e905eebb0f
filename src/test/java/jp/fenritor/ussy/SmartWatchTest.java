/*
 * Checks how the viewer works with a watch controller app. A menu item either launches the
 * installed controller or offers its market page, and CONTROL broadcasts turn pages, zoom and pan
 * the image. Closing the viewer broadcasts STOP to the controller. Each test opens a three-page
 * zip through Viewer.controller, which keeps the lifecycle in the test's hands. installController
 * registers the controller package with a launcher activity, and watch() sends one broadcast and
 * idles so the viewer has handled it before anything is read.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import java.util.List;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SmartWatchTest {
	/**
	 * Package of the controller app, which prefixes the CONTROL and STOP actions, the launcher
	 * activity's class name and the market URI expected when the app is absent.
	 */
	private static final String CONTROLLER = "jp.fenritor.ussy.extension.svcontroller";
	/**
	 * Kept beside the activity so the last test can drive pause, stop and destroy itself.
	 */
	private ActivityController<MainViewerActivity> controller;
	private MainViewerActivity viewer;

	@Before
	public void openBook() throws Exception {
		// The book has three pages and opens at page 1, so SWIPE_RIGHT is expected to reach page
		// 2.
		controller = Viewer.controller(Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png", "p2.png", "p3.png"));
		viewer = controller.get();
	}

	/** Installs the controller app with a launcher activity, as the watch's companion app would be. */
	private static ComponentName installController() {
		OtherApps.install(CONTROLLER);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The first test expects this exact component as the activity started by menu item 17.
		ComponentName main = new ComponentName(CONTROLLER, CONTROLLER + ".MainActivity");
		pm.addActivityIfNotPresent(main);
		// A MAIN action with the LAUNCHER category marks the activity as the package's entry
		// point, which a bare registration does not.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
		return main;
	}

	/** The controller's broadcast with ACTION and the extras given as name, value pairs. */
	private static void watch(String action, Object... extras) {
		Intent intent = new Intent(CONTROLLER + ".CONTROL").putExtra("ACTION", action);
		// Extras come in name, value pairs, so an odd count fails at extras[i + 1], and every
		// value must be an Integer or the cast throws.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
		}
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// The receiver runs on the main looper, so without this idle the caller would read fields
		// the broadcast has not yet changed.
		Viewer.idle();
	}

	@Test
	public void menuItemLaunchesTheInstalledControllerAndHidesThePageControls() {
		ComponentName main = installController();
		ImageView next = (ImageView) Viewer.field(viewer, "_pageNextBtn");
		ImageView rightSlider = viewer.findViewById(R.id.img_zoom_slider_r);
		// At the start the next button is fully opaque (255) and the zoom slider sits at 50.
		assertEquals(255, next.getImageAlpha());
		assertEquals(50, rightSlider.getImageAlpha());

		shadowOf(viewer).clickMenuItem(17);
		assertEquals(main, shadowOf(viewer).getNextStartedActivity().getComponent());
		assertEquals(viewer.getString(R.string.dialog_smartwatch_control_set), Screen.message());
		// Accepting the dialog sets both controls' alpha to 0, leaving the page free for the
		// watch.
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, next.getImageAlpha());
		assertEquals(0, rightSlider.getImageAlpha());

		shadowOf(viewer).clickMenuItem(17);
		// A second pick of item 17 answered with the neutral button restores the alphas 255 and
		// 50.
		Screen.answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(255, next.getImageAlpha());
		assertEquals(50, rightSlider.getImageAlpha());
	}

	@Test
	public void withoutTheControllerTheMenuItemOffersItsMarketPage() {
		// No installController call here, so the same item shows the other message, and accepting
		// it opens the market page.
		shadowOf(viewer).clickMenuItem(17);
		assertEquals(viewer.getString(R.string.dialog_smartwatch_control), Screen.message());
		Screen.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=" + CONTROLLER), shadowOf(viewer).getNextStartedActivity().getData());
	}

	@Test
	public void swipesTurnPagesAndZoom() {
		watch("SWIPE_RIGHT");
		assertEquals(2, Viewer.page(viewer));
		watch("SWIPE_LEFT");
		assertEquals(1, Viewer.page(viewer));
		Object image = Viewer.field(viewer, "_displayImageView");
		// Zoom is compared only with the earlier rate, not with a fixed value, so the test does
		// not depend on the zoom step.
		float zoom = (Float) Viewer.field(image, "_zoomRate");
		watch("SWIPE_UP");
		float zoomedIn = (Float) Viewer.field(image, "_zoomRate");
		assertTrue(zoomedIn > zoom);
		watch("SWIPE_DOWN");
		assertTrue((Float) Viewer.field(image, "_zoomRate") < zoomedIn);
	}

	@Test
	public void pressMovesThePageUntilReleaseAndLongPressMovesItOnce() throws Exception {
		Object image = Viewer.field(viewer, "_displayImageView");
		int x = (Integer) Viewer.field(image, "_imageX");
		int y = (Integer) Viewer.field(image, "_imageY");
		// a press left of the watch's centre (64, 64) moves the page right, 19 px (0.3 x 64) a tick
		watch("PRESS", "POS_X", 0, "POS_Y", 64, "WIDTH", 128, "HEIGHT", 128);
		// Real time passes so the repeated move keeps ticking while the press is held.
		Thread.sleep(200);
		Viewer.idle();
		watch("RELEASE");
		Thread.sleep(60);
		Viewer.idle();
		int moved = (Integer) Viewer.field(image, "_imageX") - x;
		// Whole ticks only, and at least two in 200 ms, so a move of 38 or 57 passes but 20 does
		// not.
		assertTrue(moved >= 2 * 19 && moved % 19 == 0);
		assertEquals(y, Viewer.field(image, "_imageY"));
		// The 150 ms wait with no further change shows that RELEASE stopped the repeat.
		Thread.sleep(150);
		Viewer.idle();
		assertEquals(x + moved, Viewer.field(image, "_imageX"));

		// A long press at the horizontal centre and bottom edge moves the image up 12 px once and
		// leaves x alone.
		watch("LONGPRESS", "POS_X", 64, "POS_Y", 128, "WIDTH", 128, "HEIGHT", 128);
		assertEquals(x + moved, Viewer.field(image, "_imageX"));
		assertEquals(y - 12, Viewer.field(image, "_imageY"));
	}

	@Test
	public void closingTheViewerAsksTheControllerToStop() {
		installController();
		controller.pause().stop().destroy();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast sent is expected to be the STOP for the controller.
		Intent stop = sent.get(sent.size() - 1);
		assertEquals(CONTROLLER + ".STOP", stop.getAction());
		// The STOP intent is limited to the controller's package, not open to every receiver.
		assertEquals(CONTROLLER, stop.getPackage());
	}
}
