package com.daltaren.ecoghost;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.daltaren.ecoghost";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "real";

  public static final int VERSION_CODE = 11;

  public static final String VERSION_NAME = "0.9.0";

  public static final String API_URL = "https://api.app-host.example/api/v1/";

  public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

  public static final String UPDATE_URL = "https://apk.app-host.example/ecoghost/latest.json";
}
