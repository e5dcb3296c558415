/*
 * Checks that LaunchActivity only routes: on a default-size screen it starts ArticleListActivity,
 * and on a large screen it starts the two-pane FragmentsActivity. In both cases it finishes
 * itself, so it does not remain in the back stack behind the screen it opened.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.obsadex.android.fragments.bw.FragmentsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class LaunchActivityTest extends AppTestBase {

    @Test
    public void phoneOpensTheListAndFinishes() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(ArticleListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large")
    public void largeScreenOpensTheTwoPaneScreen() {
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(FragmentsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }
}
