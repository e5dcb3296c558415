/*
 * Exercises the home-screen widget: the WidgetDroid provider, its RotationService, which shows one
 * stored article at a time and schedules itself again in 10 seconds, and taps on the widget and
 * its download button. HomeScreen shadows AppWidgetManager so that an update sent to the provider
 * reaches every widget id, which getViewFor then reads. addWidget checks that creating a widget
 * starts the rotation service; rotate empties the alarm queue, runs one rotation by hand, checks
 * the next alarm and returns the rendered view. Articles come from a real HttpUtils refresh of the
 * sample feed.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.obsadex.android.fragments.bw.FragmentsActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@Config(shadows = WidgetDroidTest.HomeScreen.class)
public class WidgetDroidTest extends AppTestBase {

    /** The home screen's part: an update for the provider goes to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the per-id overload with every id bound to the provider, so getViewFor
            // sees updates addressed to the whole provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private final Application mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = mApp.getSharedPreferences("WIDGET_DROID", 0);
    private final AlarmManager mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);

    /** A widget added on the home screen; the home screen's update starts the rotation. */
    private int addWidget() {
        // Creating the widget triggers the provider's update, which must start RotationService.
        int id = shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(WidgetDroid.class, R.layout.widget);
        assertEquals(WidgetDroid.RotationService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        return id;
    }

    /** Runs RotationService once, as its alarm would, and returns the widget as it then shows. */
    private View rotate(int id) throws Exception {
        // getNextScheduledAlarm removes each alarm it returns, so this empties the queue, and any
        // alarm found afterwards can only come from the rotation run below.
        while (shadowOf(mAlarms).getNextScheduledAlarm() != null) { }
        // Flags 0 and start id 1 stand in for the start the alarm would deliver.
        Robolectric.buildService(WidgetDroid.RotationService.class).create().startCommand(0, 1);
        waitFor("the next rotation", () -> shadowOf(mAlarms).peekNextScheduledAlarm() != null);
        ScheduledAlarm next = shadowOf(mAlarms).peekNextScheduledAlarm();
        long in = next.getTriggerAtMs() - System.currentTimeMillis();
        // The delay is rounded to whole seconds so test run time does not matter; for example, a
        // trigger 9980 ms away rounds to 10.
        assertEquals(10, Math.round(in / 1000.0));
        // The alarm's PendingIntent starts RotationService again, which is what keeps the widget
        // rotating.
        assertEquals(WidgetDroid.RotationService.class.getName(), shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        return shadowOf(AppWidgetManager.getInstance(mApp)).getViewFor(id);
    }

    @Test
    public void widgetRotatesThroughTheStoredArticles() throws Exception {
        new HttpUtils().updateContent(mApp, null, null, null);
        int id = addWidget();

        View widget = rotate(id);
        // WD_CURRENT_ARTICLE starts at 0 and each rotation advances it before showing an article,
        // so the first rotation shows article 1, the podcast with the audio link.
        assertEquals("Podcast: the week in business", text(widget, R.id.wid_article_title));
        assertEquals("2 hours ago", text(widget, R.id.wid_article_pubtime));
        assertEquals("Our editors talk through the week's business stories in a short podcast episode.", text(widget, R.id.wid_article_body));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.wid_article_img).getVisibility());
        assertEquals(View.VISIBLE, widget.findViewById(R.id.wid_playbtn).getVisibility());
        // With no saved copy of the audio, the play button starts DownloadService with the shown
        // article's URL.
        widget.findViewById(R.id.wid_playbtn).performClick();
        Intent download = shadowOf(mApp).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8765/audio/episode1.wav", download.getStringExtra("download_url"));

        widget = rotate(id);
        assertEquals("Watch: the new bridge opens", text(widget, R.id.wid_article_title));
        assertEquals(View.GONE, widget.findViewById(R.id.wid_playbtn).getVisibility());
        // A tap on the widget opens ArticleDetailsActivity at the index shown, which is 2 after
        // the second rotation.
        widget.performClick();
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ArticleDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("LOAD_ARTICLE", -1));
    }

    @Test
    public void downloadButtonFollowsThePodcastShown() throws Exception {
        // Adds an audio link to the item published 90000000 ms ago, so two articles in a row carry
        // downloads and the button must follow the one on screen.
        sFeed = sampleFeed().replace("<pubmsago>90000000</pubmsago>", "<pubmsago>90000000</pubmsago><audio>http://127.0.0.1:8765/audio/episode2.wav</audio>");
        new HttpUtils().updateContent(mApp, null, null, null);
        int id = addWidget();
        rotate(id).findViewById(R.id.wid_playbtn).performClick();
        assertEquals("http://127.0.0.1:8765/audio/episode1.wav", shadowOf(mApp).getNextStartedService().getStringExtra("download_url"));
        rotate(id).findViewById(R.id.wid_playbtn).performClick();
        assertEquals("http://127.0.0.1:8765/audio/episode2.wav", shadowOf(mApp).getNextStartedService().getStringExtra("download_url"));
    }

    @Test
    public void removingOneOfTwoWidgetsKeepsTheOtherRotating() throws Exception {
        int[] ids = shadowOf(AppWidgetManager.getInstance(mApp)).createWidgets(WidgetDroid.class, R.layout.widget, 2);
        // The widget is deleted through the standard broadcast; the remaining widget must still
        // render and get its next alarm.
        new WidgetDroid().onReceive(mApp, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        rotate(ids[1]);
    }

    @Test
    public void rotationWrapsAtFiveAndShowsTheEmptyKilledAndSavedStates() throws Exception {
        int id = addWidget();
        // Nothing stored: loading, and an update is asked for.
        assertEquals(mApp.getString(R.string.loading), text(rotate(id), R.id.wid_article_title));
        assertEquals(AlarmUpdater.UpdateService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());

        new HttpUtils().updateContent(mApp, null, null, null);
        // Setting 4, the last of the five indices 0 to 4, makes the next rotation wrap to 0 and
        // store 0.
        mPrefs.edit().putInt("WD_CURRENT_ARTICLE", 4).commit();
        assertEquals("City council approves new riverside park", text(rotate(id), R.id.wid_article_title));
        assertEquals(0, mPrefs.getInt("WD_CURRENT_ARTICLE", -1));

        // A file named after the audio URL under /sdcard/music counts as already downloaded, so
        // the play button opens that file instead of downloading; the next rotation shows article
        // 1, which carries episode1.wav.
        File saved = new File("/sdcard/music/episode1.wav");
        saved.getParentFile().mkdirs();
        saved.createNewFile();
        try {
            rotate(id).findViewById(R.id.wid_playbtn).performClick();
            assertEquals(Uri.fromFile(saved), shadowOf(mApp).getNextStartedActivity().getData());
        } finally {
            // The file is removed in finally, so later tests find no saved copy.
            saved.delete();
        }

        // With the flag set, the widget shows the kill title instead of an article, and a tap goes
        // to LaunchActivity.
        mPrefs.edit().putBoolean("WD_KILLSWITCH", true).commit();
        View killed = rotate(id);
        assertEquals(mApp.getString(R.string.kill_dialog_title), text(killed, R.id.wid_article_title));
        killed.performClick();
        assertEquals(LaunchActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-large")
    public void tabletTapOpensTheTwoPaneScreenAtTheArticle() throws Exception {
        // On a large screen the tap opens FragmentsActivity at index 1, the article the first
        // rotation shows.
        new HttpUtils().updateContent(mApp, null, null, null);
        View widget = rotate(addWidget());
        widget.performClick();
        Intent open = shadowOf(mApp).getNextStartedActivity();
        assertNotNull(open);
        assertEquals(FragmentsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("LOAD_ARTICLE", -1));
    }
}
