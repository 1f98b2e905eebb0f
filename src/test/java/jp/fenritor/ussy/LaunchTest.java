/*
 * Launches the main viewer activity under Robolectric, either with no file or with a freshly
 * written zip, and checks what it shows through Viewer's text description and private fields. The
 * third test depends on the order of its launches: a first launch into a book gives the continue
 * button something to reopen, and then the top screen's checkbox and continue button decide what
 * the next plain launches show.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;

import jp.fenritor.ussy.activities.MainViewerActivity;
import jp.fenritor.ussy.shviewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchShowsTopScreenWithItsButtons() {
		MainViewerActivity activity = Viewer.launch(null);
		assertTrue(Viewer.isTopScreen(activity));
		assertEquals(expectedTopScreen(), Viewer.describe(activity));
	}

	/**
	 * The test class itself expects the open, continue and tutorial buttons; a subclass can
	 * override this to expect a different top screen.
	 */
	protected String expectedTopScreen() {
		return "Top screen: open continue tutorial";
	}

	@Test
	public void viewOfZipShowsItsFirstPage() throws Exception {
		File zip = Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png", "p2.png", "p3.png");
		MainViewerActivity activity = Viewer.launch(zip);
		assertFalse(Viewer.isTopScreen(activity));
		assertEquals("File " + zip.getPath() + ", page 1 of 3", Viewer.describe(activity));
		// The shown page is read through two private fields, the activity's image view and that
		// view's bitmap, because the screen text only gives the page number.
		Object view = Viewer.field(activity, "_displayImageView");
		Bitmap shown = (Bitmap) Viewer.field(view, "_bmpImageFile");
		assertNotNull(shown);
		assertEquals(40, shown.getWidth());
	}

	@Test
	public void untickedShowAtStartStaysUntickedAfterALaunchIntoTheBook() throws Exception {
		Viewer.launch(Books.zip(Environment.getExternalStorageDirectory(), "book.zip", "p1.png"));
		MainViewerActivity top = Viewer.launch(null);
		// Unticking the show-at-start box and then pressing continue should skip the top screen
		// for both later launches, which shows the unticked state is kept and not cleared after
		// one launch.
		top.findViewById(R.id.top_cbox_next_time).performClick();
		top.findViewById(R.id.top_btn_prev).performClick();
		assertFalse(Viewer.isTopScreen(Viewer.launch(null)));
		assertFalse(Viewer.isTopScreen(Viewer.launch(null)));
	}
}
