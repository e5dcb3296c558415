/*
 * Robolectric tests for ArticleListActivity, the main list of articles from the sample feed served
 * by AppTestBase. open() builds the activity and waits until its list has rows, because the feed
 * loads in the background. The tests check the header, the rows, and what tapping a row, the
 * refresh button and the share button start. Two tests store the feed first to check the optional
 * ad row that the feed's ads setting adds above the articles.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.admob.android.ads.AdManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ArticleListActivityTest extends AppTestBase {

    private ArticleListActivity open() throws Exception {
        final ArticleListActivity activity = Robolectric.buildActivity(ArticleListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.articlelist);
        // The adapter appears only after the feed is fetched and parsed, so the wait is on both
        // the adapter and its row count.
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return activity;
    }

    @Test
    public void firstLoadShowsTheFeedAndATapOpensTheArticle() throws Exception {
        ArticleListActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.articlelist);

        assertEquals("BW News Sample", text(activity.getWindow().getDecorView(), R.id.al_title));
        assertEquals("Just published", text(activity.getWindow().getDecorView(), R.id.al_lastupdate));
        assertEquals(5, list.getAdapter().getCount());
        // Row 3 is the fourth article. With ads off there is no offset between row and article.
        View row = list.getAdapter().getView(3, null, list);
        assertEquals("Local team wins the regional cup", text(row, R.id.ali_title));
        assertEquals("3 days ago", text(row, R.id.ali_pubtime));
        // The short body is cut to 103 characters, including the trailing "...".
        assertEquals(103, text(row, R.id.ali_shortbody).length());
        assertTrue(text(row, R.id.ali_shortbody).endsWith("..."));

        row.performClick();
        Intent story = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailsActivity.class.getName(), story.getComponent().getClassName());
        // The tapped row's position is passed as the article index, and the flag marks the list as
        // the parent.
        assertEquals(3, story.getIntExtra("LOAD_ARTICLE", -1));
        assertTrue(story.getBooleanExtra("PARENT_LISTVIEW", false));
    }

    @Test
    public void refreshButtonDownloadsTheFeedAgain() throws Exception {
        ArticleListActivity activity = open();
        sFeed = sampleFeed().replace("BW News Sample", "Refreshed");
        activity.findViewById(R.id.al_button_refresh).performClick();
        waitFor("the new channel title", () -> "Refreshed".equals(
                ((TextView) activity.findViewById(R.id.al_title)).getText().toString()));
        // The first load and the refresh each fetch /rss.xml once, making two requests.
        assertEquals(2, sRequests.stream().filter(r -> r.startsWith("/rss.xml")).count());
    }

    @Test
    public void shareButtonSendsTheAppLink() throws Exception {
        ArticleListActivity activity = open();
        activity.findViewById(R.id.al_button_share_app).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the app URL followed by the feed's site id, 1001.
        assertEquals(activity.getString(R.string.share_app_url) + "1001", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void storedAdsShowTheAdRowAheadOfTheArticles() throws Exception {
        // Storing the feed first means the ads setting is already saved when the list opens.
        new HttpUtils().updateContent(RuntimeEnvironment.getApplication(), null, null, null);
        // The publisher id is cleared so that the check below proves the list set it from the
        // stored feed.
        AdManager.setPublisherId(null);
        ArticleListActivity activity = open();
        ListView list = (ListView) activity.findViewById(R.id.articlelist);

        assertEquals("a14sample000001", AdManager.getPublisherId());
        // Five articles plus one ad row make six rows.
        assertEquals(6, list.getAdapter().getCount());
        // The ad row's view has no id and no item behind it.
        assertEquals(-1, list.getAdapter().getView(0, null, list).getId());
        assertNull(list.getItemAtPosition(0));
        assertEquals("City council approves new riverside park", ((Article) list.getItemAtPosition(1)).getTitle());
        assertEquals("Weather: a mild and dry weekend ahead", ((Article) list.getItemAtPosition(5)).getTitle());
        View first = list.getAdapter().getView(1, null, list);
        assertEquals("City council approves new riverside park", text(first, R.id.ali_title));
        first.performClick();
        // Rows are shifted by the ad row, so tapping row 1 opens article 0.
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("LOAD_ARTICLE", -1));
    }

    @Test
    public void adsOffLeavesNoAdRow() throws Exception {
        // The feed's ads flag is switched from 1 to 0 before it is stored.
        sFeed = sampleFeed().replace("<ads>1", "<ads>0");
        new HttpUtils().updateContent(RuntimeEnvironment.getApplication(), null, null, null);
        ListView list = (ListView) open().findViewById(R.id.articlelist);
        assertEquals(5, list.getAdapter().getCount());
        // With no ad row, row 0 is an article row with an id.
        assertFalse(list.getAdapter().getView(0, null, list).getId() == -1);
        assertEquals("City council approves new riverside park", ((Article) list.getItemAtPosition(0)).getTitle());
    }
}
