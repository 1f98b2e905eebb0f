package jp.fenritor.ussy;

/** JUnit category of the tests that run against the memory-mode resource build. */
public interface MemoryMode {
}
