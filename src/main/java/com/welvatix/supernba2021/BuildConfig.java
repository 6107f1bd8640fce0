package com.welvatix.supernba2021;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welvatix.supernba2021";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5802;
  public static final String VERSION_NAME = "1.18194.5802.0";
}
