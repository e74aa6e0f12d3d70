package com.zalsabex.phonedesk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalsabex.phonedesk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "direct";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.9.0";
  public static final String UPDATE_FEED = "https://updates.example/downloads/phonedesk/android/latest.json";
}
