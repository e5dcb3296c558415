package com.admob.android.ads;

/**
 * Stand-in for the ad SDK, which no registry serves: it keeps the publisher id that the feed
 * hands on; no ads are fetched.
 */
public class AdManager {

    private static String sPublisherId;

    public static void setPublisherId(String publisherId) {
        sPublisherId = publisherId;
    }

    public static String getPublisherId() {
        return sPublisherId;
    }
}
