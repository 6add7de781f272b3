package app.SytaLio.earcaptureandroid;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
