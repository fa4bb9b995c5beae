package local.oficina.chip.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "local.oficina.chip.android";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "universal";
  public static final int VERSION_CODE = 7028;
  public static final String VERSION_NAME = "0.7.28";
}
