package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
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
	/**
	 * The media store, which on SDK 35 is asked to scan the file a camera intent writes to and
	 * answers its address; this one answers the file's own address.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle answer = new Bundle();
			answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return answer;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void mediaStore() {
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}

	@Test
	public void topScreenCameraButtonOpensThePhotoTakenAndAsksForItsName() throws Exception {
		MainViewerActivity activity = Finger.launch(null);
		Finger.press(activity, R.id.top_btn_camera);

		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		assertEquals(1005, request.requestCode);
		Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			out.write(Books.png(320, 480, 0x336699));
		}
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		Viewer.idle();

		assertEquals("File " + output.getPath() + ", page 1 of 1", Viewer.describe(activity));
		assertEquals(activity.getString(R.string.dialog_file_rename), shadowOf(Finger.dialog()).getTitle());
	}

	@Test
	public void cameraMenuItemStartsTheCameraToo() {
		MainViewerActivity activity = Finger.launch(null);
		Finger.menu(activity, 14);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
		assertEquals(1005, request.requestCode);
	}
}
