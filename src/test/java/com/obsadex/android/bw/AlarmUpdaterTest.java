/*
 * Robolectric tests for the background refresh: the update alarm that ArticleListActivity, boot
 * and the update service set, and the notice of new articles. The refresh frequency in minutes is
 * read from the "WIDGET_DROID" preferences under WD_UPDATEFREQ_MINS. A test writes that key first,
 * then drives the activity, a boot broadcast or UpdateService. It checks the alarm with
 * assertUpdateAlarmIn and the posted notifications with runUpdateService. feedWithNew puts extra
 * items ahead of the sample feed so that a refresh finds them new.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class AlarmUpdaterTest extends AppTestBase {

    /**
     * These are the same preferences file and alarm service that the app code reads and writes, so
     * changes made here are visible to it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = mApp.getSharedPreferences("WIDGET_DROID", 0);
    private final AlarmManager mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);

    private void assertUpdateAlarmIn(int minutes) {
        ScheduledAlarm alarm = shadowOf(mAlarms).peekNextScheduledAlarm();
        // The trigger time is set some milliseconds before this line runs, so it is compared
        // against a 5-second window. For 15 minutes it must lie more than 895000 ms and at most
        // 900000 ms ahead.
        long inMillis = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue("in " + inMillis, inMillis > minutes * 60000L - 5000 && inMillis <= minutes * 60000L);
        // The alarm must start UpdateService, not just any pending intent.
        assertEquals(AlarmUpdater.UpdateService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void leavingTheListSetsTheUpdateAlarmAndReturningCancelsIt() throws Exception {
        mPrefs.edit().putInt("WD_UPDATEFREQ_MINS", 15).commit();
        ActivityController<ArticleListActivity> list = Robolectric.buildActivity(ArticleListActivity.class).setup();
        // While the list is in the foreground, no update alarm is set.
        assertNull(shadowOf(mAlarms).peekNextScheduledAlarm());

        // Pausing the list is what schedules the refresh, and resuming it cancels it again.
        list.pause();
        assertUpdateAlarmIn(15);
        list.resume();
        assertNull(shadowOf(mAlarms).peekNextScheduledAlarm());
    }

    @Test
    public void bootSetsTheAlarmAgainUnlessNever() {
        // With the frequency key unset, a boot schedules the refresh 30 minutes ahead.
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertUpdateAlarmIn(30);

        mAlarms.cancel(shadowOf(mAlarms).peekNextScheduledAlarm().operation);
        assertNull(shadowOf(mAlarms).peekNextScheduledAlarm());
        // A frequency of -1 stands for never, so after this boot no alarm is set.
        mPrefs.edit().putInt("WD_UPDATEFREQ_MINS", -1).commit();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(mAlarms).peekNextScheduledAlarm());
    }

    /** The sample feed with this many new items ahead of its own, the newest first. */
    private static String feedWithNew(int count) throws Exception {
        StringBuilder items = new StringBuilder();
        // The loop counts down, so for a count of 2 "New story 1" comes first and "New story 0"
        // sits just above the feed's own items.
        for (int i = count - 1; i >= 0; i--) {
            items.append("<item>\n<title>New story ").append(i).append("</title>\n<link>http://127.0.0.1:8765/story/new")
                    .append(i).append(".html</link>\n</item>\n");
        }
        // The items are inserted right after the killswitch element, which puts them ahead of the
        // sample feed's own items.
        return sampleFeed().replace("<killswitch>0</killswitch>\n", "<killswitch>0</killswitch>\n" + items);
    }

    private List<Notification> runUpdateService() throws Exception {
        // The service does its work off the main thread, and its last step starts
        // WidgetDroid.RotationService. The wait is for that start.
        Robolectric.buildService(AlarmUpdater.UpdateService.class).create().startCommand(0, 1);
        waitFor("the widget refresh", () -> {
            Intent next = shadowOf(mApp).peekNextStartedService();
            return next != null && next.getComponent().getClassName().equals(WidgetDroid.RotationService.class.getName());
        });
        // This takes the RotationService start off the queue, so a later run waits for a new one.
        shadowOf(mApp).getNextStartedService();
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    @Test
    public void updateServiceRefreshesNotifiesNewArticlesAndRefreshesTheWidget() throws Exception {
        // The stored feed gives the baseline against which the service counts new articles.
        new HttpUtils().updateContent(mApp, null, null, null);
        mPrefs.edit().putInt("WD_UPDATEFREQ_MINS", 60).commit();
        sFeed = feedWithNew(2);

        List<Notification> notices = runUpdateService();

        // The 5 sample articles plus the 2 inserted ones make 7 stored articles.
        assertEquals(7, mPrefs.getInt("WD_NUMARTICLES", 0));
        assertEquals(1, notices.size());
        assertEquals("2 new articles", notices.get(0).tickerText.toString());
        // After a run the service sets the next alarm from the stored frequency.
        assertUpdateAlarmIn(60);
    }

    @Test
    public void newArticleCountFollowsTheReorderedFeed() throws Exception {
        new HttpUtils().updateContent(mApp, null, null, null);
        // Unchanged: no notice.
        assertEquals(0, runUpdateService().size());
        sFeed = feedWithNew(1);
        // Against the stored sample feed, the single inserted item counts as new, and the notice
        // uses the singular form.
        assertEquals("1 new article", runUpdateService().get(0).tickerText.toString());
        // The stored top two are now behind three new items.
        sFeed = feedWithNew(4);
        // Stored now are "New story 0" then the sample articles. Of the four items ahead of the
        // sample, only stories 3, 2 and 1 come before "New story 0", so 3 are new.
        assertEquals("3 new articles", runUpdateService().get(0).tickerText.toString());
    }
}
