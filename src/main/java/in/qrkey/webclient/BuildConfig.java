package in.qrkey.webclient;

/** Build-time constants. */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "in.qrkey.webclient";
  public static final String BUILD_TYPE = "debug";

  /** Sentry DSN. */
  public static final String SENTRY_DSN = "YOUR_SENTRY_DSN";

  /** Sentry environment label. */
  public static final String SENTRY_ENVIRONMENT = "test-build";

  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "3.2.2";
}
