package com.mi.capturescreen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.mi.capturescreen";
  public static final String BUILD_TYPE = "release";
  public static final String BUILD_TIME = "202508291902";
  public static final String COMMIT = "a1be0fb";
}
