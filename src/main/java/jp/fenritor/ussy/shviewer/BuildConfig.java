package jp.fenritor.ussy.shviewer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
