package com.pelvador.chat_v2;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pelvador.chat_v2";
  public static final String BUILD_TYPE = "release";
}
