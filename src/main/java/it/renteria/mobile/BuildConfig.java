package it.renteria.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.renteria.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.2";
  public static final int VERSION_CODE = 15;
  public static final String RP_MANIFEST_URL =
      "https://assets-host.example/downloads/app-staging-PLACEHOLDER/manifest.json";
  public static final String RP_CHANNEL = "preview";
}
