package jp.co.dorrovo.kisekaejump;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.dorrovo.kisekaejump.global";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "1.0.18";
  public static final String BASE_URL = "https://app.sample-host.example/";
  public static final String BASE_STAGING_DOMAIN = "stg.sample-host.example";
  public static final String APP_SCHEME = "g-kisekaejump";
  public static final boolean DEVELOPMENT = false;
  public static final boolean STAGING = false;
}
