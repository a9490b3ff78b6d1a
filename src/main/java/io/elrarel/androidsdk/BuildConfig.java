package io.elrarel.androidsdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.elrarel.androidsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "Reissdorf";
  public static final String SERVER_URL = "https://stream.elrarel.io/track";
  public static final int BUILD_NR = 3;
}
