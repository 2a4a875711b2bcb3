/*
 * Holds two shared timeout constants, a short one and a long one.
 */
package com.evratia.util;

public class Timeouts {
    public static final int SHORT_TIMEOUT = 200;

    public static final int LONG_TIMEOUT = 500;
}
