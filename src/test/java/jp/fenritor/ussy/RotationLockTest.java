/*
 * Checks the rotation menu item (id 11): each click flips the system auto-rotate setting between 1
 * and 0. After onPrepareOptionsMenu, the item's title and icon follow the new value. The menu is
 * built once into a RoboMenu and prepared again after each click, and the assertions read the same
 * item found there.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.view.MenuItem;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RotationLockTest {
	@Test
	public void menuItemLocksAndUnlocksRotationAndItsTitleFollows() throws Exception {
		MainViewerActivity viewer = Viewer.launch(null);
		// Auto-rotate starts on, so the first title offers to disable it.
		Settings.System.putInt(viewer.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		RoboMenu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		MenuItem item = menu.findItem(11);
		assertEquals(viewer.getString(R.string.option_menu_rotation_disable), item.getTitle());

		shadowOf(viewer).clickMenuItem(11);
		// The first click turns auto-rotate off and shows the matching toast.
		assertEquals(0, Settings.System.getInt(viewer.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		assertEquals(viewer.getString(R.string.toast_rotation_disable), ShadowToast.getTextOfLatestToast());
		viewer.onPrepareOptionsMenu(menu);
		assertEquals(viewer.getString(R.string.option_menu_rotation_enable), item.getTitle());
		assertEquals(R.drawable.ic_menu_rotation, shadowOf(item.getIcon()).getCreatedFromResId());

		shadowOf(viewer).clickMenuItem(11);
		assertEquals(1, Settings.System.getInt(viewer.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
		viewer.onPrepareOptionsMenu(menu);
		assertEquals(viewer.getString(R.string.option_menu_rotation_disable), item.getTitle());
		assertEquals(R.drawable.ic_menu_rotation_ng, shadowOf(item.getIcon()).getCreatedFromResId());
	}
}
