package app.fenrilin.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.fenrilin.android";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "2.18";

    public static final String STAYPULLER_URL = "https://service.example";
    public static final String UPDATE_URL = "https://dl.service.example";
    public static final String API_BASE = "https://api.github.com";
}
