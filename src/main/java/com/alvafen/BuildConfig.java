package com.alvafen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionHalo";
  public static final int VERSION_CODE = 1409;
  public static final String VERSION_NAME = "1.15.3";
  public static final Integer TIMEOUT_DISCONNECT_BACKGROUND = 0;
  public static final String RAB_LINK_INFO = "https://www.manufacturer.example/products/bridge/index.html";
  public static final String UPGRADE_LINK = "https://www.parent.example/content/premium-features.pdf";
  public static final String ENV_PREFIX = "PRD";
  public static final String VERSION = "1.15.3";
  public static final String FLAVOR_branding = "halo";
  public static final String FLAVOR_server = "production";
  public static final String ABOUT_LINK = "https://www.support.brand.example/";
  public static final String CTA_CONTROLLERS_URL = "https://www.support.brand.example/";
  public static final String FORGOT_URL = "https://myaccount.vendor.example/forgot";
  public static final String FORGOT_URL_HALO = "https://www.login.brand.example/forgot";
  public static final String SERVER_RADAR_URL = System.getProperty("alvafen.radar.url", "https://radar.vendor.example");
  public static final String SERVER_URL = System.getProperty("alvafen.server.url", "https://api.vendor.example");
}
