package com.lanlalix.ecrumb.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanlalix.ecrumb.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionFlavor";
  public static final int VERSION_CODE = 66;
  public static final String VERSION_NAME = "1.3.9";
}
