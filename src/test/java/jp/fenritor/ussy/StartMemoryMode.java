package jp.fenritor.ussy;

import org.junit.experimental.categories.Category;

/** The start of the memory-mode build: mvn -q test -Dtest=StartMemoryMode [-Dopen=FILE]. */
@Category(MemoryMode.class)
public class StartMemoryMode extends StartViewer {
}
