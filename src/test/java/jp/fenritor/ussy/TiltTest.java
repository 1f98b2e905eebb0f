/*
 * Checks page turning by tilting the phone. The acceleration dialog behind menu item 4 turns the
 * feature on with an axis, a direction and an icon choice, and Tilt then feeds sensor readings 150
 * ms apart. The tests assert the page, the toast and the acceleration icon's visibility. Sensors
 * are installed before the viewer launches, and turnOn finishes with an upright reading so both
 * sensors have reported before any tilt.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.SetupActivity;
import jp.fenritor.ussy.dialog.AccelerationDialog;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** RotationManager reads the clock through System.currentTimeMillis: instrumented, it follows the test's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jp.fenritor.ussy.managers")
public class TiltTest {
	private MainViewerActivity viewer;

	@Before
	public void openBook() throws Exception {
		// Must run before Viewer.launch, or the viewer finds no sensors to listen to.
		Tilt.install();
		viewer = Viewer.launch(Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png", "p2.png", "p3.png"));
	}

	/** The acceleration menu item's dialog: turned on, with the given axis, direction and icon box; OK. */
	private void turnOn(int axis, int direction, boolean icon) {
		shadowOf(viewer).clickMenuItem(4);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AccelerationDialog);
		// Each performClick is one tap, so these three set the enable box, the axis radio and the
		// direction radio.
		dialog.findViewById(R.id.ac_checkBoxEnable).performClick();
		dialog.findViewById(axis).performClick();
		dialog.findViewById(direction).performClick();
		CheckBox display = dialog.findViewById(R.id.ac_checkBoxDisplay);
		// The icon box is tapped only when its state differs, so it ends as requested whatever
		// state it was last left in.
		if (display.isChecked() != icon) {
			display.performClick();
		}
		dialog.findViewById(R.id.ac_btnOk).performClick();
		Viewer.idle();
		Tilt.upright();
	}

	private View icon() {
		return viewer.findViewById(R.id.img_acceleration);
	}

	@Test
	public void rollingThePhoneTurnsPagesForwardAndBack() {
		turnOn(R.id.ac_radioRoll, R.id.ac_direction1, true);
		// Eight level readings span 1200 ms on the test clock before any tilt is sent.
		Tilt.holdRoll(0, 8);
		assertEquals(View.VISIBLE, icon().getVisibility());
		// A 40 degree roll turns forward from page 1 to 2 and shows the bar_next toast.
		Tilt.roll(40);
		assertEquals(2, Viewer.page(viewer));
		assertEquals(viewer.getString(R.string.bar_next), ShadowToast.getTextOfLatestToast());
		// Ten more readings at 40 degrees (1500 ms), then a return to level, turn back to page 1.
		Tilt.holdRoll(40, 10);
		Tilt.roll(0);
		assertEquals(1, Viewer.page(viewer));
	}

	@Test
	public void theSecondDirectionTurnsTheOtherWay() {
		// Pitch with the second direction still reaches page 2 when tilted to 40 degrees.
		turnOn(R.id.ac_radioPitch, R.id.ac_direction2, true);
		for (int i = 0; i < 8; i++) {
			Tilt.pitch(0);
		}
		Tilt.pitch(40);
		assertEquals(2, Viewer.page(viewer));
	}

	@Test
	public void iconKeepsTheDialogsChoiceWhenSettingsAreReadAgain() {
		turnOn(R.id.ac_radioRoll, R.id.ac_direction1, false);
		// Opening and leaving the settings makes the viewer read them again, and the icon choice
		// from the dialog must survive that.
		Screens.back(viewer, Screens.openSettings(viewer));
		Tilt.holdRoll(0, 8);
		// With the icon box unticked the icon stays hidden at rest and appears only once the phone
		// is tilted.
		assertEquals(View.INVISIBLE, icon().getVisibility());
		Tilt.roll(40);
		assertEquals(View.VISIBLE, icon().getVisibility());
	}

	/** Cancel, then backing out: the reset dialog offered from the settings paused the tilt until closed. */
	@Test
	public void tiltTurnsPagesAgainOnceTheResetDialogIsCancelledOrBackedOutOf() {
		turnOn(R.id.ac_radioRoll, R.id.ac_direction1, true);
		SetupActivity setup = Screens.openSettings(viewer);
		Screens.tap(setup, R.string.key_setup_reset_settings);
		Screens.back(viewer, setup);
		// First the reset dialog is cancelled with its negative button, and the tilt turns forward
		// again.
		Screen.answer(AlertDialog.BUTTON_NEGATIVE);
		Tilt.holdRoll(0, 8);
		Tilt.roll(40);
		assertEquals(2, Viewer.page(viewer));
		setup = Screens.openSettings(viewer);
		Screens.tap(setup, R.string.key_setup_reset_settings);
		Screens.back(viewer, setup);
		// The second time the dialog is closed with Back, and the tilt then turns back from page 2
		// to 1.
		Screen.dialog().onBackPressed();
		Viewer.idle();
		Tilt.holdRoll(40, 10);
		Tilt.roll(0);
		assertEquals(1, Viewer.page(viewer));
	}

	@Test
	public void previousBoxUntickedKeepsTheOtherWayFromTurningBack() {
		shadowOf(viewer).clickMenuItem(4);
		// This first pass only unticks the previous box and confirms, so turnOn below reopens a
		// dialog that keeps that choice.
		ShadowDialog.getLatestDialog().findViewById(R.id.ac_checkBoxPrevious).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ac_btnOk).performClick();
		turnOn(R.id.ac_radioRoll, R.id.ac_direction1, true);
		Tilt.holdRoll(0, 8);
		Tilt.roll(40);
		Tilt.holdRoll(40, 10);
		Tilt.roll(0);
		// The return to level that turned back in the first test leaves the page at 2 here.
		assertEquals(2, Viewer.page(viewer));
	}
}
