package app.callevik.pay;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.callevik.pay";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "callevik";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "1.2.2";
    /** Marka adı. */
    public static final String BRAND = "Coinlane";
    /** Varsayılan sunucu adresi. */
    public static final String DEFAULT_BASE_URL = "https://api.coinlane.example";
    public static final boolean SELF_UPDATE = true;
    public static final String PRIVACY_URL = "https://coinlane.example/privacy.html";
}
