/*
 * Robolectric tests that drive FragmentsActivity with its list pane and details pane on one
 * screen, checking the shown article, the action-bar items and the kill notice. The open helper
 * builds the activity and blocks until the list has rows. The select helper stands in for the
 * action bar by having the activity fill a menu and then dispatching the matching item. Tests
 * change the feed the app loads by assigning sFeed before opening or refreshing.
 */
package com.obsadex.android.fragments.bw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.obsadex.android.bw.AppTestBase;
import com.obsadex.android.bw.HttpUtils;
import com.obsadex.android.bw.KillSwitchActivityTest;
import com.obsadex.android.bw.LaunchActivity;
import com.obsadex.android.bw.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * These large-screen qualifiers let the details pane be looked up beside the list in every test.
 */
@Config(qualifiers = "w800dp-h1280dp-large")
public class FragmentsActivityTest extends AppTestBase {

    private static FragmentsActivity open(Intent intent) throws Exception {
        FragmentsActivity screen = Robolectric.buildActivity(FragmentsActivity.class, intent).setup().get();
        // The list may fill after setup returns, so this polls; the null check comes first so
        // getCount is never called on a missing adapter.
        waitFor("the list pane", () -> list(screen).getAdapter() != null && list(screen).getAdapter().getCount() > 0);
        return screen;
    }

    private static ListView list(FragmentsActivity screen) {
        // The ListView is found inside the list pane's container under the platform list id.
        return (ListView) screen.findViewById(R.id.frag_list).findViewById(android.R.id.list);
    }

    private static String shownTitle(FragmentsActivity screen) {
        return ((TextView) screen.findViewById(R.id.frag_details).findViewById(R.id.fa_word_title)).getText().toString();
    }

    /** The action bar's part: it builds the items through the activity and hands back a tapped one. */
    private static void select(FragmentsActivity screen, String title) {
        Menu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // There is no break, so every item with this title is dispatched; a title that matches
            // nothing does nothing.
            if (item.getTitle().toString().equals(title)) screen.onOptionsItemSelected(item);
        }
    }

    @Test
    public void launchShowsListAndFirstArticleAndATapShowsItsArticle() throws Exception {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The intent that LaunchActivity started is reused, so this covers the real launch path.
        FragmentsActivity screen = open(shadowOf(launch).getNextStartedActivity());

        assertEquals(5, list(screen).getAdapter().getCount());
        assertEquals("City council approves new riverside park", shownTitle(screen));
        // Clicking a freshly built row at index 2 (the third article) should move the details pane
        // to that article.
        list(screen).getAdapter().getView(2, null, list(screen)).performClick();
        assertEquals("Watch: the new bridge opens", shownTitle(screen));
    }

    @Test
    public void actionBarItemsRefreshShareAndOpenSettingsAndAbout() throws Exception {
        FragmentsActivity screen = open(null);
        select(screen, "Share Button");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://127.0.0.1:8765/share/1", share.getStringExtra(Intent.EXTRA_TEXT));
        select(screen, "Settings Button");
        assertEquals(SettingsDialogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        select(screen, "About Button");
        assertEquals(AboutDialogActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The fourth article gives Share no link, so a toast replaces the share intent.
        list(screen).getAdapter().getView(3, null, list(screen)).performClick();
        select(screen, "Share Button");
        assertEquals("No link available to share", ShadowToast.getTextOfLatestToast());

        // Only the first title changes, so the wait below ends once Refresh has reloaded the feed
        // and shown it.
        sFeed = sampleFeed().replace("City council approves", "Council approves");
        select(screen, "Refresh Button");
        waitFor("the refreshed first article", () -> "Council approves new riverside park".equals(shownTitle(screen)));
    }

    @Test
    public void launchArticleIsShownOnceAndAnIndexPastTheEndKeepsTheFirst() throws Exception {
        new HttpUtils().updateContent(RuntimeEnvironment.getApplication(), null, null, null);
        // LOAD_ARTICLE 3 opens the fourth of the five articles, and after Refresh the first
        // article shows again, so the requested article is shown only once.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentsActivity.class).putExtra("LOAD_ARTICLE", 3);
        FragmentsActivity screen = open(intent);
        assertEquals("Local team wins the regional cup", shownTitle(screen));
        select(screen, "Refresh Button");
        waitFor("the first article after a refresh", () -> "City council approves new riverside park".equals(shownTitle(screen)));

        // Index 9 is past the end of the five-row list, so the first article is kept.
        intent.putExtra("LOAD_ARTICLE", 9);
        assertEquals("City council approves new riverside park", shownTitle(open(intent)));
    }

    @Test
    public void killedFeedOpensTheKillNotice() throws Exception {
        // Setting the feed's killswitch value to 1 should make the activity open the kill notice
        // at startup.
        sFeed = sampleFeed().replace("<killswitch>0", "<killswitch>1");
        KillSwitchActivityTest.assertOpensTheKillNotice(Robolectric.buildActivity(FragmentsActivity.class).setup().get());
    }
}
