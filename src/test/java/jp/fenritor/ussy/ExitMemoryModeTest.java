/*
 * Checks that the back key closes one layer at a time. The test picks an image through the gallery
 * answer, turns on marking mode, and then presses back three times. Private state is read by
 * reflection through Viewer.call and Viewer.field.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@Category(MemoryMode.class)
public class ExitMemoryModeTest {
	@Test
	public void backKeyClosesTheNavigatorThenTheMarkerToolsThenTheApp() throws Exception {
		MainViewerActivity viewer = Finger.launch(null);
		File page = Books.folder(new File(Environment.getExternalStorageDirectory(), "photos"), "a.png");
		viewer.findViewById(R.id.top_btn_open).performClick();
		// Choice 2 of the open dialog starts an activity for a result. The test answers it with a
		// file Uri, as a gallery would.
		Screen.choose(2);
		Intent gallery = shadowOf(viewer).getNextStartedActivityForResult().intent;
		shadowOf(viewer).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(page)));
		// An image opened this way starts with the navigator shown, which gives the first layer
		// for back to close.
		assertTrue((Boolean) Viewer.call(viewer, "isNavigator"));
		viewer.findViewById(R.id.btn_marker_enable).performClick();
		Object marker = Viewer.field(viewer, "_markerControllerView");
		assertTrue((Boolean) Viewer.call(marker, "isMarkingMode"));

		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		assertFalse((Boolean) Viewer.call(viewer, "isNavigator"));
		assertTrue((Boolean) Viewer.call(marker, "isMarkingMode"));
		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		assertFalse((Boolean) Viewer.call(marker, "isMarkingMode"));
		// After the second back the app is still running; only the third back finishes it.
		assertFalse(viewer.isFinishing());
		Screen.pressKey(viewer, KeyEvent.KEYCODE_BACK);
		assertTrue(viewer.isFinishing());
	}
}
