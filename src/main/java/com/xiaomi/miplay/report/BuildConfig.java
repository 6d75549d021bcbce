package com.xiaomi.miplay.report;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "fullCn";

  public static final String FLAVOR_region = "cn";

  public static final String FLAVOR_generation = "full";

  public static final int VERSION_CODE = 326012218;

  public static final String VERSION_NAME = "3.2.6012218";

  public static final String LIBRARY_PACKAGE_NAME = "com.xiaomi.miplay.report";

  public static final String COMMIT = "d37b89e";

  public static final String BUILD_TIME = "202601221007";
}
