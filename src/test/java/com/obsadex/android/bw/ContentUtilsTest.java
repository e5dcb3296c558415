/*
 * Unit tests for two ContentUtils behaviours: the "time ago" label for a publish time, and
 * reloading stored articles. The label tests pass timestamps offset back from now through
 * getPubtimeString. The reload test stores the sample feed and loads it twice.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ContentUtilsTest extends AppTestBase {

    /**
     * Builds the label for a publish time this many milliseconds before now. A negative value puts
     * the time in the future.
     */
    private static String ago(long millis) {
        Context cxt = RuntimeEnvironment.getApplication();
        return ContentUtils.getPubtimeString(cxt, System.currentTimeMillis() - millis);
    }

    @Test
    public void pubTimeStringsPickTheLargestUnitAndItsPlural() {
        long min = 60000, hour = 60 * min, day = 24 * hour;
        assertEquals("Just published", ago(0));
        // A publish time in the future reads as just published.
        assertEquals("Just published", ago(-5 * min));
        assertEquals("1 min ago", ago(min));
        assertEquals("5 mins ago", ago(5 * min));
        // Counts round down: 90 minutes is 1 whole hour.
        assertEquals("1 hour ago", ago(90 * min));
        assertEquals("3 hours ago", ago(3 * hour));
        assertEquals("1 day ago", ago(day));
        assertEquals("29 days ago", ago(29 * day));
        // 45 days is past the day range and counts as 1 month, while 29 days still shows days.
        assertEquals("1 month ago", ago(45 * day));
        assertEquals("11 months ago", ago(340 * day));
        // 400 days rounds down to 1 year, and 800 days to 2 years.
        assertEquals("1 year ago", ago(400 * day));
        assertEquals("2 years ago", ago(800 * day));
    }

    @Test
    public void reloadReplacesTheLoadedArticlesInsteadOfAddingToThem() {
        Context cxt = RuntimeEnvironment.getApplication();
        new HttpUtils().updateContent(cxt, null, null, null);
        ContentUtils content = ContentUtils.getInstance(cxt);
        content.loadContent(null, cxt, false);
        // A second load, this time with true, must replace the five articles, not append another
        // five.
        content.loadContent(null, cxt, true);
        assertEquals(5, content.getArticles().size());
    }
}
