package tech.valnodor.huawei;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean forceNoDebug = true;
  public static final String APPLICATION_ID = "tech.valnodor.huawei";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "appgallery";
  public static final int VERSION_CODE = 4462;
  public static final String VERSION_NAME = "4.62-appgallery";
}
