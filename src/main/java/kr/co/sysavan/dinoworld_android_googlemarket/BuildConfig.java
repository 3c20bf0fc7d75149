package kr.co.sysavan.dinoworld_android_googlemarket;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.sysavan.dinoworld_android_googlemarket";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "36.17";
  public static final int VERSION_CODE = 3617;
}
