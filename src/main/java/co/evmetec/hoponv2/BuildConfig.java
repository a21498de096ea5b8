package co.evmetec.hoponv2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "co.evmetec.svlubeck";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lubeckProduction";
  public static final int VERSION_CODE = 536;
  public static final String VERSION_NAME = "1.5.6";
  public static final int DATABASE_VERSION = 10;
  // Field from product flavor: lubeck
  public static final String FLAVOR_customer = "lubeck";
  // Field from product flavor: production
  public static final String FLAVOR_server = "production";
}
