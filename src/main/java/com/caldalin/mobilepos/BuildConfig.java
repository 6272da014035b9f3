package com.caldalin.mobilepos;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.caldalin.PADPOS";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "MPOS";
  public static final int VERSION_CODE = 30101059;
  public static final String VERSION_NAME = "3.0.5";
}
