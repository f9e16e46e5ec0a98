package be.syvirex.m.ulinks;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "be.syvirex.m.ulinks";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fr";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
