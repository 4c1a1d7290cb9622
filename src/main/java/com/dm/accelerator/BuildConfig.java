package com.dm.accelerator;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final String APPLICATION_ID = "com.dm.accelerator";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 17;

  public static final String VERSION_NAME = "2.1.0.1";
}
