/*
 * Holds fixed build constants for the release build: application id, an empty flavor, version code
 * 45 with its version name, and debug off.
 */
package com.evratia.blecar;

public final class BuildInfo {

    public static final String APPLICATION_ID = "com.evratia.blecar";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";

    public static final int VERSION_CODE = 45;
    public static final String VERSION_NAME = "3.0.1";
    public static final boolean isDebug = false;

}
