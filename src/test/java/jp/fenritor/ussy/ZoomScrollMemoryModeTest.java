package jp.fenritor.ussy;

import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.experimental.categories.Category;

/** The zoom and scroll tests in the memory-mode build, whose right slider starts as a scroll bar. */
@Category(MemoryMode.class)
public class ZoomScrollMemoryModeTest extends ZoomScrollTest {
	@Before
	@Override
	public void openBook() throws Exception {
		super.openBook();
		Screen.setting(activity, R.string.key_setup_slider_r, R.string.val_slider_zoom);
	}
}
