package com.ixdanix.SpilWrapperSampleApp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdanix.QlympicsBoxing";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "qlympicsboxing";
  public static final int VERSION_CODE = 20;
  public static final String VERSION_NAME = "1.0";
}
