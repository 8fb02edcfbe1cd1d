package mn.egolomt.socialpay;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  // Field from default config.
  public static final String APPLICATION_ID = "mn.egolomt.socialpay";
  public static final int VERSION_CODE = 180;
  public static final String VERSION_NAME = "3.1.9";
}
