package com.evtalia.qinglianhd;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evtalia.qinglianhd";
  public static final String BUILD_TYPE = "release";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "46423346323433";
  public static final int VERSION_CODE = 152;
  public static final String VERSION_NAME = "1.1.2";
}
