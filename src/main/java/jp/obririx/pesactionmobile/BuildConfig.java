package jp.obririx.pesactionmobile;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
    public final static String APPLICATION_ID = "jp.obririx.pesactionmobile";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "Make";
    public final static int VERSION_CODE = 300010000;
    public final static String VERSION_NAME = "0.1.0";
}
