package top.aurora.multiplayer_box;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "top.aurora.multiplayer_box";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "normalAllarch";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "Alpha-0820";
  // Fields from product flavor: normal
  public static final String FLAVOR_channel = "normal";
  // Fields from product flavor: allarch
  public static final String FLAVOR_arch = "allarch";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
