/*
 * Sends the user to the first real screen and removes itself from the back stack, so Back does not
 * return to this empty launcher. The tablet test needs both Honeycomb or later and the large
 * screen size from WidgetDroid; if either fails, the phone article list opens.
 */
package com.obsadex.android.bw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.obsadex.android.fragments.bw.FragmentsActivity;

public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent mainIntent;
        
        if(isTabletVersion(this)) {
            mainIntent = new Intent(this, FragmentsActivity.class);
        } else {
            mainIntent = new Intent(this, ArticleListActivity.class);
        }
        startActivity(mainIntent);
        finish();
    }
    
    /**
     * Tablet layout needs both Honeycomb or later and getScreenSize equal to
     * SIZE_LARGE_HONEYCOMB.
     */
    public static boolean isTabletVersion(Context cxt) { 
        return (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
                && (WidgetDroid.getScreenSize(cxt) == WidgetDroid.SIZE_LARGE_HONEYCOMB);    
    }
}
