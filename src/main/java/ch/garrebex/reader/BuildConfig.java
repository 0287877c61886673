package ch.garrebex.reader;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
