package com.galtavik.opentokdemo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galtavik.opentokdemo";
  public static final String BUILD_TYPE = "release";
  public static final String GRADLE_API_BASE_URL = "http://127.0.0.1:8089/";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.2";
}
