/*
 * In memory mode, the settings screen shows its defaults, and its changes reach the viewer. The
 * next-page button starts invisible, and the page button position item stays disabled until page
 * buttons are switched on. Screens.back hands the screen's result to the viewer before the final
 * check that the button is now visible.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.view.View;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.SetupActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Category(MemoryMode.class)
public class SettingsMemoryModeTest {
	@Test
	public void memoryBuildsSettingsShowItsDefaultsAndTakeEffect() throws Exception {
		MainViewerActivity viewer = Viewer.launch(Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png", "p2.png"));
		View next = (View) Viewer.field(viewer, "_pageNextBtn");
		assertEquals(View.INVISIBLE, next.getVisibility());

		SetupActivity setup = Screens.openSettings(viewer);
		assertEquals("[Normal]", Screens.item(setup, R.string.key_setup_move_sensitivity).getSummary());
		assertEquals("[Scroll]", Screens.item(setup, R.string.key_setup_slider_r).getSummary());
		assertTrue(((CheckBoxPreference) Screens.item(setup, R.string.key_setup_navigator_enable)).isChecked());
		assertFalse(Screens.item(setup, R.string.key_setup_page_btn_pos).isEnabled());
		Screens.tap(setup, R.string.key_setup_page_btn_enable);
		assertTrue(Screens.item(setup, R.string.key_setup_page_btn_pos).isEnabled());
		Screens.back(viewer, setup);
		assertEquals(View.VISIBLE, next.getVisibility());
	}
}
