package com.ellavex.vpn;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ellavex.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 125;
  public static final String VERSION_NAME = "1.1.5";
  public static final String LIBXRAY_VERSION = "26.9.9";
  public static final String LIBXRAY_COMMIT = "50b9597";
  public static final String XRAY_CORE_VERSION = "26.9.9";
  public static final String UPDATE_MANIFEST_URL = "https://vendor-site.example/downloads/android/latest.json";
  public static final String LIBXRAY_AAR_SHA256 = "df0cabde00c20c08b9ece66e83fddeabcf9aa8061057674a647eb34508c72be3";
  public static final String VPN_HEALTH_CHECK_URL = "https://sub.provider.example/";
  public static final String VPN_HEALTH_CHECK_FALLBACK_URL = "https://vendor-site.example/";
  public static final String UPDATE_FALLBACK_URL = "https://mobapi.provider.example/api/mobile/android/latest";
}
