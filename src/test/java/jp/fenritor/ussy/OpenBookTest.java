/*
 * Checks each way a book reaches the viewer: the open panel's file browser, a SEND intent, the
 * continue button, a gallery pick answered by the OtherApps media provider, and a damaged zip.
 * Books are written into Robolectric's external storage before launch. The results are read back
 * from Viewer.describe, toasts, dialog messages and the browser's text views.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.Arrays;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.activities.OpenFilesPanelActivity;
import jp.fenritor.ussy.dialog.FileSelectorDialog;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OpenBookTest {
	private final File storage = Environment.getExternalStorageDirectory();

	@Test
	public void topScreenOpenBrowsesFoldersFirstAndOpensThePickedRar() throws Exception {
		File rar = Rar.rar(storage, "book.rar", "p1.png", "p2.png", "p3.png");
		Books.zip(storage, "b.zip", "p1.png");
		// A folder and a text file: the rows list the folder before the archives and leave out the
		// .txt file.
		Books.folder(new File(storage, "zz"), "x.png");
		Books.folder(storage, "a_notes.txt");
		MainViewerActivity activity = Viewer.launch(null);

		activity.findViewById(R.id.top_btn_open).performClick();
		// The viewer build shows the file browser in the open panel.
		ShadowActivity.IntentForResult request = Screen.browse(activity);
		OpenFilesPanelActivity panel = Screen.panel(request);
		panel.findViewById(R.id.bOpenJ).performClick();
		Dialog browser = ShadowDialog.getLatestDialog();
		assertEquals("Parent folder, zz/, b.zip, book.rar", Screen.rows(browser));
		// Row 0 is the parent folder, so row 3 is book.rar.
		Screen.clickRow(browser, 3);
		assertEquals("book.rar", ((FileSelectorDialog) browser).getSelectedFileName());
		// The size is shown in units of 1000 bytes with one decimal; for example, 2340 bytes gives
		// "2.3".
		String size = new DecimalFormat("0.0").format(rar.length() / 1000f);
		assertEquals("book.rar Size: " + size + "KB Pages: 3",
				Screen.texts(browser, R.id.se_textTitle, R.id.se_textInfo1, R.id.se_textInfo2));
		browser.findViewById(R.id.se_btnOk).performClick();
		Screen.closePanel(panel, R.string.btn_ok, activity, request);

		assertEquals("File " + rar.getPath() + ", page 1 of 3", Viewer.describe(activity));
	}

	@Test
	public void browserPreviewsASquareImageAndAFileThatIsNoImage() throws Exception {
		Files.write(new File(storage, "square.png").toPath(), Books.png(300, 300, 0x808080));
		Files.write(new File(storage, "torn.png").toPath(), "not an image".getBytes());
		ShadowBitmapFactory.setAllowInvalidImageData(false); // it decodes to null, as on a device
		MainViewerActivity activity = Viewer.launch(null);
		OpenFilesPanelActivity panel = Screen.panel(Screen.requestPanel(activity));
		panel.findViewById(R.id.bOpenJ).performClick();
		Dialog browser = ShadowDialog.getLatestDialog();
		// Rows are 0 for the parent, 1 for square.png and 2 for torn.png. The file that does not
		// decode shows only its title.
		Screen.clickRow(browser, 1);
		ImageView preview = browser.findViewById(R.id.se_imgPreview);
		// shown at 150x150 without scaling, it must not be the bitmap recycled after showing it
		assertFalse(((BitmapDrawable) preview.getDrawable()).getBitmap().isRecycled());
		Screen.clickRow(browser, 2);
		assertEquals("torn.png", Screen.texts(browser, R.id.se_textTitle));
	}

	@Test
	public void browserGoesUpAndDriveListsThePrimaryStorage() throws Exception {
		MainViewerActivity activity = Viewer.launch(null);
		OpenFilesPanelActivity panel = Screen.panel(Screen.requestPanel(activity));
		panel.findViewById(R.id.bOpenJ).performClick();
		Dialog browser = ShadowDialog.getLatestDialog();
		assertEquals(storage.getPath() + "/", Screen.texts(browser, R.id.se_textPath));

		// Up moves to the parent of the storage path. Drive offers a single entry, Internal
		// storage, and choosing it goes back to the storage root.
		browser.findViewById(R.id.se_btnUp).performClick();
		assertEquals(storage.getParent() + "/", Screen.texts(browser, R.id.se_textPath));
		browser.findViewById(R.id.se_btnDrive).performClick();
		assertEquals("[Internal storage]", Arrays.toString(shadowOf(Screen.dialog()).getItems()));
		Screen.choose(0);
		assertEquals(storage.getPath() + "/", Screen.texts(browser, R.id.se_textPath));
	}

	@Test
	public void sendOpensTheStreamDirectlyAfterBookmarkingTheBookOpenBefore() throws Exception {
		File before = Books.zip(storage, "before.zip", "p1.png", "p2.png", "p3.png");
		File sent = Books.zip(storage, "sent.zip", "p1.png", "p2.png");
		// Volume up turns before.zip to page 2, which the bookmark line saves as indexJ="1"
		// because it counts from 0.
		Screen.key(Viewer.launch(before), KeyEvent.KEYCODE_VOLUME_UP);

		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sent));
		MainViewerActivity activity = Robolectric.buildActivity(MainViewerActivity.class, send).setup().get();
		Viewer.idle();
		assertEquals("File " + sent.getPath() + ", page 1 of 2", Viewer.describe(activity));
		assertEquals("Bookmarked the previous file.", ShadowToast.getTextOfLatestToast());
		// The bookmark is read from the app's file under the name bookbark.txt, as the viewer
		// writes it.
		assertTrue(Screen.file(activity, "bookbark.txt").contains("pathJ=\"" + before.getPath() + "\" indexJ=\"1\""));
	}

	@Test
	public void continueReopensTheLastBookAtItsSavedPage() throws Exception {
		File zip = Books.zip(storage, "book.zip", "p1.png", "p2.png", "p3.png");
		ActivityController<MainViewerActivity> first = Viewer.controller(zip);
		Screen.key(first.get(), KeyEvent.KEYCODE_VOLUME_UP);
		// Taking the first activity through pause, stop and destroy saves page 2, and continue
		// then reopens the book there.
		first.pause().stop().destroy();

		MainViewerActivity activity = Viewer.launch(null);
		assertTrue(Viewer.isTopScreen(activity));
		activity.findViewById(R.id.top_btn_prev).performClick();
		assertEquals("File " + zip.getPath() + ", page 2 of 3", Viewer.describe(activity));
	}

	@Test
	public void galleryPickOpensThatImageAmongTheImagesOfItsFolder() throws Exception {
		File folder = new File(storage, "pics");
		Books.folder(folder, "a.png", "b.png", "c.png");
		// The media provider answers the gallery's query with b.png's path; b is the second of a,
		// b and c, so the viewer shows page 2 of 3.
		OtherApps.Media.path = new File(folder, "b.png").getPath();
		Robolectric.setupContentProvider(OtherApps.Media.class, "media");
		MainViewerActivity activity = Viewer.launch(null);

		activity.findViewById(R.id.top_btn_open).performClick();
		Screen.choose(2);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT + " image/*", request.intent.getAction() + " " + request.intent.getType());
		Intent picked = new Intent().setData(Uri.parse("content://media/external/images/media/7"));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);

		assertEquals("File " + OtherApps.Media.path + ", page 2 of 3", Viewer.describe(activity));
	}

	@Test
	public void damagedZipLeavesTheTopScreenAndOffersToOpenAnother() throws Exception {
		File zip = new File(storage, "damaged.zip");
		try (FileOutputStream out = new FileOutputStream(zip)) {
			// The file starts like a zip header but holds no archive, so the viewer stays on the
			// top screen and offers to open another file.
			out.write("PK not really".getBytes());
		}
		MainViewerActivity activity = Viewer.launch(zip);
		assertEquals("Top screen: open continue tutorial", Viewer.describe(activity));
		assertEquals("Could not open the file. Open another file?", Screen.message());
	}
}
