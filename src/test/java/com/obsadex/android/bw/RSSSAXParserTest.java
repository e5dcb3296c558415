/*
 * Passes byte arrays of the sample feed, edited by string replacement, to RSSSAXParser.parseRSS
 * and checks the RSSFeedModel it builds: channel fields, per-item fields, and the flags that
 * control ads and the kill switch. Both null input and truncated XML give null rather than a
 * partial model.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RSSSAXParserTest extends AppTestBase {

    private final RSSSAXParser mParser = new RSSSAXParser(RuntimeEnvironment.getApplication());

    @Test
    public void readsChannelAndItems() throws Exception {
        // The clock is read before parsing because each item's publish time is turned into an
        // absolute time against the clock during the parse.
        long before = System.currentTimeMillis();
        RSSFeedModel feed = mParser.parseRSS(sampleFeed().getBytes(StandardCharsets.UTF_8));

        assertEquals("BW News Sample", feed.getChannelTitle());
        assertTrue(feed.getShowAds());
        assertEquals("a14sample000001", feed.getAdId());
        assertEquals(0, feed.getKillSwitch());
        assertEquals(5, feed.getArticles().size());
        Article first = feed.getArticles().get(0);
        assertEquals(0, first.getId());
        assertEquals("City council approves new riverside park", first.getTitle());
        assertTrue(first.getBody(), first.getBody().startsWith("The council voted on Tuesday to turn the old dockyard into a riverside park.\nWork starts"));
        assertEquals("http://127.0.0.1:8765/story/1.html", first.getStoryUrl());
        assertEquals("BW News", first.getPublisher());
        assertEquals("http://127.0.0.1:8765/img/thumb1.png", first.getThumbUrl());
        assertEquals("http://127.0.0.1:8765/img/big1.png", first.getBigImageUrl());
        assertEquals("http://127.0.0.1:8765/img/icon.png", first.getFavIconUrl());
        assertEquals("http://127.0.0.1:8765/track/1", first.getTrackUrl());
        assertEquals("http://127.0.0.1:8765/share/1", first.getShareLink());
        // An item with no audio element gives null, not an empty list.
        assertNull(first.getAudioLinks());
        // The first item is published 300000 ms before the parser reads the clock, and before is
        // taken earlier, so age equals 300000 minus the parse delay; the range allows up to one
        // second of delay.
        long age = before - first.getPubMillis();
        assertTrue("age " + age, age >= 299000 && age <= 300000);
        // Audio links come back as a list, which holds one entry for the second item.
        assertEquals("[http://127.0.0.1:8765/audio/episode1.wav]", String.valueOf(feed.getArticles().get(1).getAudioLinks()));
    }

    @Test
    public void killSwitchAndAdsOffAreRead() throws Exception {
        // A killswitch element of 1 is read as KILLSWITCH_KILLALL, and an ads element of 0 turns
        // showing ads off.
        RSSFeedModel feed = mParser.parseRSS(sampleFeed().replace("<killswitch>0", "<killswitch>1")
                .replace("<ads>1", "<ads>0").getBytes(StandardCharsets.UTF_8));
        assertEquals(RSSFeedModel.KILLSWITCH_KILLALL, feed.getKillSwitch());
        assertEquals(false, feed.getShowAds());
    }

    @Test
    public void textSplitAtAnEntityIsReadWholeAndEmptyElementsStayEmpty() throws Exception {
        // A SAX parser may report the text around &amp; in several character callbacks, and the
        // title must be the joined text; the lazy .*? in replaceFirst empties only the first
        // description.
        RSSFeedModel feed = mParser.parseRSS(sampleFeed().replace("<ad_id>a14sample000001</ad_id>", "<ad_id></ad_id>")
                .replace("City council approves new riverside park", "Fish &amp; chips")
                .replaceFirst("<description>.*?</description>", "<description></description>").getBytes(StandardCharsets.UTF_8));
        // An empty ad_id element gives null, whereas the empty description gives an empty body, so
        // the two fields treat empty text differently.
        assertNull(feed.getAdId());
        assertEquals("Fish & chips", feed.getArticles().get(0).getTitle());
        assertEquals("", feed.getArticles().get(0).getBody());
    }

    @Test
    public void noFeedOrBrokenFeedGivesNoModel() {
        assertNull(mParser.parseRSS(null));
        // The unclosed elements cause a parse error, which becomes null rather than an exception
        // for the caller.
        assertNull(mParser.parseRSS("<rss><channel><item>".getBytes(StandardCharsets.UTF_8)));
    }
}
