/*
 * Sends usage events to Google Analytics through one shared tracker created on first use, and can
 * also ping a per-page tracking URL. Each public method first calls initGoogleTracker; if the
 * configured id string is one character or shorter, no tracker is made, analytics calls are
 * skipped, and the check repeats on each later call.
 */
package com.obsadex.android.bw;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class TrackingUtils {

    private static GoogleAnalyticsTracker mGAT = null;
    
    private static GoogleAnalyticsTracker initGoogleTracker(Context cxt) {
        
        if(mGAT == null) {
            String googleTrackId = cxt.getString(R.string.googleanalyticsid);
            
            if(googleTrackId != null && googleTrackId.length() > 1) {
                // Create the Google Analytics tracker.
                mGAT = GoogleAnalyticsTracker.getInstance();
                mGAT.start(googleTrackId, cxt);
            }
        }
        
        return mGAT;
    }
    
    public static void trackPageView(Context cxt, String pageId, int id, String trackingUrl) {
        
        initGoogleTracker(cxt);
        
        if(mGAT != null) {
            String siteId = HttpUtils.getSiteId(cxt);
            // With site id "abc", page "article" and id 7, the path is "/abc_article_c7_android".
            mGAT.trackPageView("/" + siteId + 
                "_" + pageId + "_c" + id + "_android");
        }
        
        if(trackingUrl != null) {
            HttpUtils trackingUtils = new HttpUtils();
            // The URL ping runs even when analytics is off.
            trackingUtils.pingUrlThreaded(cxt, trackingUrl, 5000);
        }
    }
    
    
    public static void trackButtonClick(Context cxt, String buttonLabel) {
        
        initGoogleTracker(cxt);

        if(mGAT != null) {
            mGAT.trackEvent("Clicks",  //category
                    "Button",
                    HttpUtils.getSiteId(cxt) + "_" + buttonLabel,
                    1);         // Event value
        }
    }
    
    public static void syncTracking(Context cxt) {
        
        initGoogleTracker(cxt);
        
        if(mGAT != null) {
            // Sends the events that the tracker has queued so far.
            mGAT.dispatch();
        }
    }
    
}
