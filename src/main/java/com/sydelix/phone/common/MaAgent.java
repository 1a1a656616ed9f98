package com.sydelix.phone.common;

/**
 * Facts about the running app, set when it starts.
 */
public class MaAgent {
    /** The manifest's versionName. */
    public static String appver = "";
}
