/*
 * Pumps the main looper until the article list fills and thumbnails have had time to arrive, then
 * prints the channel title, the last-update time and every row. The next screen is built from
 * LaunchActivity's own intent, so whichever screen it picked starts as it was asked to. Nothing is
 * asserted, and the only helper used from AppTestBase is its static text method.
 */
package com.obsadex.android.bw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as the device (README): launches LaunchActivity, starts the
 * screen it opens, lets the feed load from the served sample feed and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        System.out.println("LaunchActivity opened " + next.getComponent().getShortClassName()
                + (launch.isFinishing() ? " and finished" : ""));
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // When the started screen has no articlelist view, list is null, the loop waits out the
        // full 30 seconds, and only the screen's name is printed.
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.articlelist);
        // The feed loads on a worker thread; thumbnails follow through the image queue.
        long end = System.currentTimeMillis() + 30000, loaded = 0;
        // The loop runs at most 30 s in all, and for 3 s more once rows appear so queued
        // thumbnails can land; each pass idles the main looper to deliver posted results, then
        // sleeps 50 ms so worker threads can progress.
        while (System.currentTimeMillis() < end && (loaded == 0 || System.currentTimeMillis() < loaded + 3000)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (loaded == 0 && list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0) {
                loaded = System.currentTimeMillis();
                // Rows below the fold ask for their thumbnails too, as scrolling to them would.
                for (int i = 0; i < list.getAdapter().getCount(); i++) list.getAdapter().getView(i, null, list);
            }
            Thread.sleep(50);
        }
        if (list == null) {
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            return;
        }
        System.out.println("Channel: " + AppTestBase.text(screen.getWindow().getDecorView(), R.id.al_title));
        System.out.println("Last update: " + AppTestBase.text(screen.getWindow().getDecorView(), R.id.al_lastupdate));
        // The count is 0 when no adapter was ever set.
        int count = list.getAdapter() == null ? 0 : list.getAdapter().getCount();
        System.out.println(count + " rows:");
        for (int i = 0; i < count; i++) {
            View row = list.getAdapter().getView(i, null, list);
            // A row whose id is View.NO_ID, which is -1, is printed as the advert row and has no
            // title or image to read.
            if (row.getId() == -1) {
                System.out.println("  [advert row]");
                continue;
            }
            ImageView image = (ImageView) row.findViewById(R.id.ali_image);
            // A null drawable, or one reporting -1 because it has no intrinsic size, prints no
            // thumbnail tag.
            String thumb = image.getDrawable() == null || image.getDrawable().getIntrinsicWidth() < 0 ? "" : "  [thumbnail "
                    + image.getDrawable().getIntrinsicWidth() + "x" + image.getDrawable().getIntrinsicHeight() + "]";
            System.out.println("  " + AppTestBase.text(row, R.id.ali_title) + "  (" + AppTestBase.text(row, R.id.ali_pubtime) + ")" + thumb);
            View body = row.findViewById(R.id.ali_shortbody);
            // The short body is printed only when the row actually shows it.
            if (body.getVisibility() == View.VISIBLE) System.out.println("      " + AppTestBase.text(row, R.id.ali_shortbody));
        }
    }
}
