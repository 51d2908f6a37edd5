package ru.norvilio.norvilio.light;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.norvilio.norvilio.light";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "1.29";
}
