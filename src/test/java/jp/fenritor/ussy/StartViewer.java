package jp.fenritor.ussy;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of the viewer build (run only when named: mvn -q test -Dtest=StartViewer, with
 * -Dopen=FILE to hand a book over as a file manager does). Prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartViewer {
	@Test
	public void start() {
		String open = System.getProperty("open");
		System.out.println(Viewer.describe(Viewer.launch(open == null ? null : new File(open).getAbsoluteFile())));
	}
}
