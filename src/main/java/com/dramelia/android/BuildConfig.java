package com.dramelia.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.dramelia.one";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String FLAVOR = "one";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.05";
    public static final int WHICH_GYM = 1;
}
