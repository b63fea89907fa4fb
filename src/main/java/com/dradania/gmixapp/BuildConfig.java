package com.dradania.gmixapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dradania.gmixapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "A";
  public static final int VERSION_CODE = 201609120;
  public static final String VERSION_NAME = "1.1.3(0912A)";
}
