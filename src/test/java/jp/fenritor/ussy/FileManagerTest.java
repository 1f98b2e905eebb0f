/*
 * Checks what the zip, rar and folder managers list as pages. Only names ending in an image
 * extension count, sorted by name with case ignored. The tests also check where reading starts and
 * when a book is refused. Page i of the helper books is 40+i pixels wide, so widths() turns the
 * listed page order back into creation indices. For example, "42 43 40" means the entries made
 * third, fourth and first.
 */
package jp.fenritor.ussy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import jp.fenritor.ussy.filemanager.FileManagerBase;
import jp.fenritor.ussy.filemanager.FileManagerImages;
import jp.fenritor.ussy.filemanager.FileManagerRar;
import jp.fenritor.ussy.filemanager.FileManagerZip;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which entries each file manager lists as pages, in which order, and when it refuses a book. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final File dir = Environment.getExternalStorageDirectory();

	/** Page widths in page order (page i of the helpers is 40+i wide). */
	private static String widths(FileManagerBase manager) throws IOException {
		StringBuilder text = new StringBuilder();
		// Each page is opened through getInputStream and decoded with ImageIO, so an entry that is
		// not an image would fail here.
		for (int i = 0; i < manager.getFileNum(); i++) {
			try (InputStream in = manager.getInputStream(i)) {
				text.append(ImageIO.read(in).getWidth()).append(' ');
			}
		}
		return text.toString().trim();
	}

	@Test
	public void zipPagesAreItsImagesInNameOrderIgnoringCase() throws Exception {
		File zip = Books.zip(dir, "book.zip", "c.png", "notes.txt", "A.JPG", "b.gif");
		FileManagerZip manager = new FileManagerZip();
		assertTrue(manager.setFile(context, zip.getPath()));
		// c.png is 40 wide, A.JPG 42 and b.gif 43; notes.txt (41) is skipped. Sorting A, b, c with
		// case ignored gives 42 43 40.
		assertEquals("42 43 40", widths(manager));
		// An archive always starts at page 0.
		assertEquals(0, manager.getStartIndex());
	}

	@Test
	public void rarPagesAreItsImagesInNameOrderIgnoringCase() throws Exception {
		File rar = Rar.rar(dir, "book.rar", "c.png", "notes.txt", "A.JPG", "b.gif");
		FileManagerRar manager = new FileManagerRar();
		assertTrue(manager.setFile(context, rar.getPath()));
		assertEquals("42 43 40", widths(manager));
		// A rar page is given as a path that exists as a file.
		assertTrue(new File(manager.getFile(2)).isFile());
	}

	@Test
	public void folderPagesAreItsImagesInNameOrderStartingAtTheChosenOne() throws Exception {
		File folder = new File(dir, "pics");
		Books.folder(folder, "c.png", "notes.txt", "a.png", "b.jpeg");
		// A directory named like an image must not be counted.
		new File(folder, "sub.png").mkdir();
		FileManagerImages manager = new FileManagerImages();
		assertTrue(manager.setFile(context, new File(folder, "b.jpeg").getPath()));
		assertEquals(3, manager.getFileNum());
		// The pages are a.png, b.jpeg and c.png; the chosen b.jpeg is index 1, so reading starts
		// there.
		assertEquals(1, manager.getStartIndex());
		assertEquals(new File(folder, "a.png").getPath(), manager.getFile(0));
		assertEquals(new File(folder, "c.png").getPath(), manager.getFile(2));
		// An index past the end gives an empty string, not an exception.
		assertEquals("", manager.getFile(3));
	}

	@Test
	public void namesWithImageLettersButNoImageExtensionAreNotPages() throws Exception {
		String[] names = { "p1.png", "notes.jpg.txt", "photojpg", "p2.gif" };
		FileManagerZip zip = new FileManagerZip();
		assertTrue(zip.setFile(context, Books.zip(dir, "book.zip", names).getPath()));
		// Only p1.png (40) and p2.gif (43) are pages. The extension must end the name, so
		// notes.jpg.txt and photojpg are skipped.
		assertEquals("40 43", widths(zip));
		FileManagerRar rar = new FileManagerRar();
		assertTrue(rar.setFile(context, Rar.rar(dir, "book.rar", names).getPath()));
		assertEquals("40 43", widths(rar));
		FileManagerImages images = new FileManagerImages();
		assertTrue(images.setFile(context, Books.folder(new File(dir, "pics"), names).getPath()));
		assertEquals(2, images.getFileNum());
	}

	@Test
	public void aMissingBookAfterAnOpenOneIsNotValid() throws Exception {
		FileManagerZip zip = new FileManagerZip();
		assertTrue(zip.setFile(context, Books.zip(dir, "book.zip", "p1.png").getPath()));
		// A failed setFile after a good one leaves the manager invalid with no pages; it does not
		// keep the earlier book.
		assertFalse(zip.setFile(context, new File(dir, "gone.zip").getPath()));
		assertFalse(zip.isValid());
		assertEquals(0, zip.getFileNum());

		FileManagerRar rar = new FileManagerRar();
		assertTrue(rar.setFile(context, Rar.rar(dir, "book.rar", "p1.png").getPath()));
		assertFalse(rar.setFile(context, new File(dir, "gone.rar").getPath()));
		assertFalse(rar.isValid());

		FileManagerImages images = new FileManagerImages();
		assertTrue(images.setFile(context, Books.folder(new File(dir, "pics"), "a.png").getPath()));
		assertFalse(images.setFile(context, new File(dir, "pics/gone.png").getPath()));
		assertFalse(images.isValid());
	}

	@Test
	public void damagedMissingOrImagelessBooksAreNotValid() throws Exception {
		File damaged = new File(dir, "damaged.zip");
		try (FileOutputStream out = new FileOutputStream(damaged)) {
			out.write("not a zip at all".getBytes());
		}
		FileManagerZip zip = new FileManagerZip();
		assertFalse(zip.setFile(context, damaged.getPath()));
		assertFalse(zip.isValid());

		FileManagerRar rar = new FileManagerRar();
		assertFalse(rar.setFile(context, new File(dir, "missing.rar").getPath()));
		assertFalse(rar.isValid());
		assertEquals(0, rar.getFileNum());

		File folder = new File(dir, "empty");
		// readme.txt holds PNG bytes, so it is refused for its name, not its content.
		Books.folder(folder, "readme.txt");
		FileManagerImages images = new FileManagerImages();
		assertFalse(images.setFile(context, new File(folder, "readme.txt").getPath()));
		assertFalse(images.isValid());
		// A refused folder also gives an empty path for index 0.
		assertEquals("", images.getFilePathAt(0));
	}
}
