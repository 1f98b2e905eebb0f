package jp.fenritor.ussy;

import jp.fenritor.ussy.shviewer.R;

import org.junit.Before;
import org.junit.experimental.categories.Category;

/** The page-turning tests in the memory-mode build, where the page buttons start switched off. */
@Category(MemoryMode.class)
public class PageTurnMemoryModeTest extends PageTurnTest {
	@Before
	@Override
	public void openBook() throws Exception {
		super.openBook();
		Screen.setting(activity, R.string.key_setup_page_btn_enable, true);
	}
}
