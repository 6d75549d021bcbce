package com.xiaomi.mirrorcontrol;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.xiaomi.mirrorcontrol";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String BUILD_TIME = "202601221943";
  public static final String COMMIT = "3656e91";
  public static final String FLAVOR = "fullCn";
  public static final String FLAVOR_generation = "full";
  public static final String FLAVOR_region = "cn";
}
