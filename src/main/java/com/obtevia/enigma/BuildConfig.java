package com.obtevia.enigma;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obtevia.enigma_lc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Enigma_LC";
  public static final int VERSION_CODE = 20300;
  public static final String VERSION_NAME = "2.3.00";
  public static final boolean COMM_V2 = false;
  public static final boolean FIREPLUS = false;
  public static final boolean HAS_LC = true;
  public static final boolean PROMODE = false;
  public static final String RSAKey1 = "YOUR_RSA_KEY_PART_1";
  public static final String RSAKey2 = "YOUR_RSA_KEY_PART_2";
  public static final String RSAKey3 = "YOUR_RSA_KEY_PART_3";
  public static final String RSAKey4 = "YOUR_RSA_KEY_PART_4";
}
