package com.solvara.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvara.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.5.2";
  public static final String FIRMWARE_URL = "http://firmware.example/fw/";
  public static final String FILENAME = "fwbuwizz";
  public static final String FILE_ENDING = "hex";
  public static final boolean LOAD_FROM_URL = true;
  public static final String VERSION_FILE_ENDING = "txt";
}
