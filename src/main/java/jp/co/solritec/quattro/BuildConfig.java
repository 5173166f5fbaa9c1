package jp.co.solritec.quattro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.solritec.RolandPianoApp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "billing";
  public static final int VERSION_CODE = 212;
  public static final String VERSION_NAME = "1.5.9";
  public static final boolean OFFLINE_BUILD = false;
}
