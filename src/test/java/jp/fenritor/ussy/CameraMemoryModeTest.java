/*
 * Tests the camera in memory mode. Each test finds the capture intent the activity started. One
 * test then acts as the camera app: it writes a PNG to the intent's output Uri and sends RESULT_OK
 * back. A media-store provider is registered before each test so the app has one to reach.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileOutputStream;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 6, job 6: the camera, played by the test. */
@RunWith(RobolectricTestRunner.class)
@Category(MemoryMode.class)
public class CameraMemoryModeTest {
	@Before
	public void mediaStore() {
		// Registers OtherApps.Media under the MediaStore authority, so MediaStore queries made
		// during the test reach it.
		Robolectric.setupContentProvider(OtherApps.Media.class, MediaStore.AUTHORITY);
	}

	@Test
	public void topScreenCameraButtonOpensThePhotoTakenAndAsksForItsName() throws Exception {
		MainViewerActivity activity = Finger.launch(null);
		Finger.press(activity, R.id.top_btn_camera);

		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		// The result is delivered back with this request code, so the code is checked too.
		assertEquals(1005, request.requestCode);
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The result intent carries no data, so the photo must already exist at the EXTRA_OUTPUT
		// path before receiveResult.
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(Books.png(320, 480, 0x336699));
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		// Runs posted work, so the photo is opened and the rename dialog is showing before the
		// checks.
		Viewer.idle();

		assertEquals("File " + output.getPath() + ", page 1 of 1", Viewer.describe(activity));
		assertEquals(activity.getString(R.string.dialog_file_rename), shadowOf(Screen.dialog()).getTitle());
	}

	@Test
	public void cameraMenuItemStartsTheCameraToo() {
		MainViewerActivity activity = Finger.launch(null);
		// Menu item 14 must start the same capture request as the top-screen button.
		Screen.menu(activity, 14);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		assertEquals(1005, request.requestCode);
	}
}
