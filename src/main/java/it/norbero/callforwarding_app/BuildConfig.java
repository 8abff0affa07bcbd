package it.norbero.callforwarding_app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "it.norbero.callme";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "callme";
  public static final int VERSION_CODE = 4500101;
  public static final String VERSION_NAME = "4.5.1-01";
  public static final boolean FLAVORCALLME = true;
  public static final boolean FLAVORGCALL = false;
}
