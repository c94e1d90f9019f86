package hr.t.ht.hotspot;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
