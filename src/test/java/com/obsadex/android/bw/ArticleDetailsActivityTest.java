/*
 * Robolectric tests for ArticleDetailsActivity, the single-article page, against the sample feed
 * of five articles. Most tests first store the feed with storeFeed. They then open a page through
 * page() with the LOAD_ARTICLE position and the PARENT_LISTVIEW flag, and read its views with
 * text(). Tests that wait on downloads, refreshes or tracking pings poll with waitFor, which also
 * runs the main looper. DownloadServiceTest reuses storeFeed and page.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class ArticleDetailsActivityTest extends AppTestBase {

    static void storeFeed() {
        // updateContent downloads and stores the feed from the test server synchronously here. The
        // null arguments leave it with no progress or result callbacks.
        new HttpUtils().updateContent(RuntimeEnvironment.getApplication(), null, null, null);
    }

    static ActivityController<ArticleDetailsActivity> page(int article, boolean fromList) {
        // LOAD_ARTICLE is the zero-based article position, and PARENT_LISTVIEW tells the page
        // whether it was opened from the list.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailsActivity.class)
                .putExtra("LOAD_ARTICLE", article).putExtra("PARENT_LISTVIEW", fromList);
        return Robolectric.buildActivity(ArticleDetailsActivity.class, intent).setup();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    @Test
    public void pageShowsTheArticleAndFlingsAndTrackballMoveBetweenArticles() {
        storeFeed();
        ArticleDetailsActivity page = page(0, true).get();

        // The counter is one-based: position 0 shows "1 / 5".
        assertEquals("1 / 5", text(page, R.id.fa_articlenum));
        assertEquals("BW News Sample", text(page, R.id.fa_title));
        assertEquals("City council approves new riverside park", text(page, R.id.fa_word_title));
        assertTrue(text(page, R.id.fa_definition).startsWith("The council voted"));
        assertEquals("5 mins ago", text(page, R.id.fa_pubtime));
        assertEquals("View story", text(page, R.id.originalStoryLink));

        // A leftward fling, with negative x velocity, moves to the next article and reports the
        // event as handled.
        assertTrue(page.onFling(null, null, -500, 0));
        assertEquals("2 / 5", text(page, R.id.fa_articlenum));
        assertEquals("Podcast: the week in business", text(page, R.id.fa_word_title));
        // Moving the trackball left steps back one article.
        page.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -1, 0, 0));
        assertEquals("1 / 5", text(page, R.id.fa_articlenum));
    }

    @Test
    public void dotsAndBoundsFollowThePosition() {
        storeFeed();
        ArticleDetailsActivity first = page(0, true).get();
        // A rightward fling on the first article has nowhere to go, so the page stays on 1 / 5.
        first.onFling(null, null, 500, 0);
        assertEquals("1 / 5", text(first, R.id.fa_articlenum));
        // Each side shows one dot per article on that side. The first article has none before it
        // and four after it.
        assertEquals("", text(first, R.id.fa_dots1));
        assertEquals("....", text(first, R.id.fa_dots3));
        // A fast vertical fling is left to the scroller.
        first.onFling(null, null, -500, 900);
        assertEquals("1 / 5", text(first, R.id.fa_articlenum));

        ArticleDetailsActivity middle = page(2, true).get();
        // Position 2 of 5 has two articles on each side.
        assertEquals("..", text(middle, R.id.fa_dots1));
        assertEquals("..", text(middle, R.id.fa_dots3));

        ArticleDetailsActivity last = page(4, true).get();
        // A leftward fling on the last article stays put, which is the upper bound.
        last.onFling(null, null, -500, 0);
        assertEquals("5 / 5", text(last, R.id.fa_articlenum));
        assertEquals("....", text(last, R.id.fa_dots1));
        assertEquals("", text(last, R.id.fa_dots3));
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void narrowBigImageGetsTheFirstLinesBesideIt() throws Exception {
        storeFeed();
        ArticleDetailsActivity page = page(0, true).get();
        // The big image is fetched in the background, so the layout only splits once it appears.
        waitFor("the big image", () -> page.findViewById(R.id.fa_bigimage).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.fa_definition_top).getVisibility());
        String rest = text(page, R.id.fa_definition);
        // The lower view holds only a tail of the body, under 150 characters, because the first
        // lines moved up beside the image.
        assertTrue(rest, rest.length() < 150 && "The council voted on Tuesday to turn the old dockyard into a riverside park.\nWork starts in the spring and the first paths open next autumn, with a playground, a cafe and a cycle route along the water.".endsWith(rest));
    }

    @Test
    public void buttonsCloseGoHomeShareAndOpenSettingsAndAbout() {
        storeFeed();
        // This page was not opened from the list, so home must start the list.
        ArticleDetailsActivity page = page(0, false).get();

        page.findViewById(R.id.article_button_share).performClick();
        Intent share = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Article 0 carries a share link, which is sent as plain text.
        assertEquals("http://127.0.0.1:8765/share/1", share.getStringExtra(Intent.EXTRA_TEXT));
        page.findViewById(R.id.originalStoryLink).performClick();
        assertEquals("http://127.0.0.1:8765/story/1.html", shadowOf(page).getNextStartedActivity().getDataString());
        page.findViewById(R.id.article_button_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        page.findViewById(R.id.article_button_about).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // Not started from the list, home opens it.
        page.findViewById(R.id.article_button_home).performClick();
        assertEquals(ArticleListActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());

        // Article 3 has no share link, so sharing shows a toast and starts no activity.
        ArticleDetailsActivity fromList = page(3, true).get();
        fromList.findViewById(R.id.article_button_share).performClick();
        assertEquals("No link available to share", ShadowToast.getTextOfLatestToast());
        fromList.findViewById(R.id.article_button_home).performClick();
        // Opened from the list, home only finishes the page.
        assertNull(shadowOf(fromList).getNextStartedActivity());
        assertTrue(fromList.isFinishing());

        ArticleDetailsActivity video = page(2, true).get();
        // The link label changes for the video article.
        assertEquals("View video", text(video, R.id.originalStoryLink));
        video.findViewById(R.id.fa_close_img).performClick();
        // The close icon sets result code 2 for the caller before finishing.
        assertEquals(2, shadowOf(video).getResultCode());
        assertTrue(video.isFinishing());
    }

    @Test
    public void forceUpdateRefreshesBeforeShowingTheFirstArticle() throws Exception {
        // FORCE_UPDATE makes the page download the feed before it shows anything.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleDetailsActivity.class)
                .putExtra("FORCE_UPDATE", true);
        // Only create is run, so the page can be poked before the update has loaded any article.
        ActivityController<ArticleDetailsActivity> controller = Robolectric.buildActivity(ArticleDetailsActivity.class, intent).create();
        ArticleDetailsActivity page = controller.get();
        // Until the update loads an article there is nothing to share and nowhere to move.
        page.findViewById(R.id.article_button_share).performClick();
        assertEquals("No link available to share", ShadowToast.getTextOfLatestToast());
        // With no articles yet, a fling must not move or fail.
        page.onFling(null, null, -500, 0);
        // Starting and resuming the page runs the forced update.
        controller.start().resume().visible();
        waitFor("the first article", () -> "City council approves new riverside park".equals(text(page, R.id.fa_word_title)));
        assertEquals("1 / 5", text(page, R.id.fa_articlenum));
        assertTrue(sRequests.stream().anyMatch(r -> r.startsWith("/rss.xml")));
    }

    @Test
    public void settingsChangedOnALaterArticleShowTheRefreshedFirstOne() throws Exception {
        storeFeed();
        ArticleDetailsActivity page = page(2, true).get();
        // The refreshed feed changes only the first title, so seeing it proves that a download
        // took place.
        sFeed = sampleFeed().replace("City council approves", "Council approves");
        // A RESULT_OK result, as when settings return, refreshes the content and jumps back to the
        // first article.
        page.onActivityResult(0, Activity.RESULT_OK, null);
        waitFor("the refreshed first article", () -> "Council approves new riverside park".equals(text(page, R.id.fa_word_title)));
        assertEquals("1 / 5", text(page, R.id.fa_articlenum));
    }

    @Test
    public void pageViewsAreTrackedAndTrackPingsCarryRefererAndCookie() throws Exception {
        storeFeed();
        ActivityController<ArticleDetailsActivity> controller = page(0, true);
        // The feed URL, with its site id, is sent as the referer on tracking pings.
        String referer = " referer=http://127.0.0.1:8765/rss.xml?site=1001";
        waitFor("the first ping", () -> sRequests.contains("/track/1" + referer));
        // The server set the first ping's cookie to the log size after that request, which is its
        // index plus one.
        int cookie = sRequests.indexOf("/track/1" + referer) + 1;

        controller.get().onFling(null, null, -500, 0);
        // The second article's ping must send back the cookie that the first ping received.
        waitFor("the second ping", () -> sRequests.contains("/track/2" + referer + " cookie=trk=" + cookie));

        controller.pause();
        // Pausing the page sends the analytics hit for the viewed article.
        assertEquals("pageview /1001_articlce_c0_android", GoogleAnalyticsTracker.getInstance().getSentHits().get(0));
    }
}
