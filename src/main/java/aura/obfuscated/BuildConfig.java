package aura.obfuscated;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.android.aura";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 84;
    public static final String VERSION_NAME = "0.1.83";
}
