package com.obleria.npf;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obleria.npf.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "0.9.32";
  public static final String WECHAT_APP_ID = "";
  public static final boolean ALIPAY_SANDBOX = false;
}
