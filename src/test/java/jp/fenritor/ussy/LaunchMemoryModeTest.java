/*
 * Runs LaunchTest in the memory-mode category, expecting the top screen to list open, continue,
 * tutorial and camera.
 */
package jp.fenritor.ussy;

import org.junit.experimental.categories.Category;

@Category(MemoryMode.class)
public class LaunchMemoryModeTest extends LaunchTest {
	@Override
	protected String expectedTopScreen() {
		return "Top screen: open continue tutorial camera";
	}
}
