package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics SDK, which no registry serves: it keeps the hits that TrackingUtils
 * records, and dispatch moves them from the queue to the sent list, logging each one.
 */
public class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker sInstance;

    private String mAccountId;
    private final List<String> mQueued = new ArrayList<String>();
    private final List<String> mSent = new ArrayList<String>();

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (sInstance == null) sInstance = new GoogleAnalyticsTracker();
        return sInstance;
    }

    public void start(String accountId, Context context) {
        mAccountId = accountId;
    }

    public synchronized void trackPageView(String page) {
        mQueued.add("pageview " + page);
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
        mQueued.add("event " + category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized boolean dispatch() {
        for (String hit : mQueued) Log.d("GoogleAnalyticsTracker", mAccountId + " " + hit);
        mSent.addAll(mQueued);
        mQueued.clear();
        return true;
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<String> getSentHits() {
        return new ArrayList<String>(mSent);
    }
}
