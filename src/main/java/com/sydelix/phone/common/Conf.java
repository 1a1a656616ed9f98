package com.sydelix.phone.common;

/**
 * App-wide settings and the state that the screens share.
 */
public class Conf {
    /** The number in use is a China Mobile one: the mobile endpoints are asked, else the unicom ones. */
    public static boolean isMobileNumber;
    /** Home shows its market row when this is 1. */
    public static int isOpenyqj = 1;
    /** Follows the HomeActivity banner: it shows on the Home tab only while this is true. */
    public static boolean isShowRemind;
    /** The operator of the number being added, as /operator/check answers it. */
    public static String type;
    /** The app's server; the stand-in server of stubs/ listens here by default. */
    public static String baseUrl = "http://127.0.0.1:8686";
}
