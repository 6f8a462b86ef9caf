package app.braveren;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.braveren";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "0.2.7";
    public static final String PUBLIC_ORIGIN = "https://origin.example";
    public static final String APP_ICP = "湘ICP备0000000000号-0A";
}
