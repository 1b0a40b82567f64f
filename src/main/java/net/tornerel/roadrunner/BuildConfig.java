package net.tornerel.roadrunner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.tornerel.roadrunner";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "2.1.3";
}
