package ixviLio.jenwen.kidcards.free;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
