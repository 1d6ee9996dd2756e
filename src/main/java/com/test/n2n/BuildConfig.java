package com.test.n2n;

public final class BuildConfig {
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "normalAllarch";
    public static final String FLAVOR_arch = "allarch";
    public static final String FLAVOR_channel = "normal";
    public static final String LIBRARY_PACKAGE_NAME = "com.test.n2n";
    public static final boolean LOG_DEBUG = true;
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
