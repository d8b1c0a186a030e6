package com.dordetra.hello_kanjidic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dordetra.hello_kanjidic";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "4.0";
  public static final long BUILD_TIMESTAMP = 1765858951035L;
  public static final String COMMIT_DATE = "2/27/25 5:28 PM";
  public static final String BUILD_ID = "c288b7945be6a856cb488e10390f3f8242a67b66";
  public static final String BRANCH_NAME = "dev";
}
