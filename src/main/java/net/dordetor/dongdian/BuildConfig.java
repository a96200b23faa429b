package net.dordetor.dongdian;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.dordetor.dongdian.student";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "student";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.3";
  // Field from product flavor: student
  public static final String APP_ORIGIN = "https://campus.example";
  public static final String APP_ROLE = "student";
  public static final String WECHAT_APP_ID = "";
  public static final String WECHAT_MCH_ID = "";
}
