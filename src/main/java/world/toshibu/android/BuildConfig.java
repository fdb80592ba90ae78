package world.toshibu.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.softup.toshibuvpn";
    public static final String BUILD_TYPE = "release";
    public static final String SUBSCRIPTION_API =
            "https://service.example";
    public static final String SITE_API =
            "https://service.example";
    public static final String VERSION_NAME = "2026.37.1";
    public static final int VERSION_CODE = 5073701;
    public static final boolean DEBUG = false;
}
