/*
 * Drives HttpUtils.updateContent against the served sample feed and checks what a refresh leaves
 * behind: stored preferences, progress messages sent to the dialog handler, the kill-switch flag,
 * and how cached image files are renamed or removed as articles shift. Every refresh goes through
 * refresh(), which runs the update and then drains the main looper, so mDialog's queued messages
 * are in mMessages before any assertion reads them. Tests change sFeed to vary what is served, and
 * they seed preferences or IMG_ files beforehand to recreate the state an earlier refresh would
 * have left.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.admob.android.ads.AdManager;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HttpUtilsTest extends AppTestBase {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = mContext.getSharedPreferences("WIDGET_DROID", 0);
    private final List<Bundle> mMessages = new ArrayList<Bundle>();
    /**
     * Copies each message's data as it arrives, so mMessages holds every extra in arrival order
     * for the progress and cancel checks.
     */
    private final Handler mDialog = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            mMessages.add(new Bundle(msg.getData()));
        }
    };

    /**
     * newCount may be null; when an array is given, its first slot is read back after the update,
     * as 2 when the old top article reappears at index 2, and still -1 when no old article
     * matches.
     */
    private ArrayList<Article> refresh(int[] newCount) {
        ArrayList<Article> articles = new HttpUtils().updateContent(mContext, null, mDialog, newCount);
        // Without idling the main looper, messages posted to mDialog would still be queued, and
        // mMessages would be empty or partial.
        shadowOf(Looper.getMainLooper()).idle();
        return articles;
    }

    @Test
    public void refreshStoresTheFeedAndReportsProgress() {
        ArrayList<Article> articles = refresh(null);

        assertEquals(5, articles.size());
        // The feed request must carry exactly these query parameters; the whole request list
        // becomes the failure message, so a mismatch shows every request that was made.
        assertTrue(sRequests.toString(), sRequests.contains("/rss.xml?site=1001&iw=308&tw=120&th=90"));
        assertEquals(5, mPrefs.getInt("WD_NUMARTICLES", 0));
        assertEquals("BW News Sample", mPrefs.getString("WD_CHANNEL_0_TITLE", null));
        assertEquals("City council approves new riverside park", mPrefs.getString("WD_TITLE0", null));
        assertEquals("http://127.0.0.1:8765/img/thumb1.png", mPrefs.getString("WD_IMGURL0", null));
        // Article 1, the second item, is the one with an audio link, so its media count is 1 and
        // its first media link is the episode URL.
        assertEquals(1, mPrefs.getInt("WD_NUM_MEDIALINKS1", 0));
        assertEquals("http://127.0.0.1:8765/audio/episode1.wav", mPrefs.getString("WD_MEDIALINK1_0", null));
        assertTrue(mPrefs.getLong("WD_TIMESTAMP", 0) > 0);
        // Ads on, and the ad id handed to the ad SDK.
        assertTrue(mPrefs.getBoolean("WD_ADS", false));
        assertEquals("a14sample000001", mPrefs.getString("WD_ADMOB_ID", null));
        assertEquals("a14sample000001", AdManager.getPublisherId());
        List<String> progress = new ArrayList<String>();
        // Only bundles that carry update_progress are counted; they must arrive as connecting,
        // downloading, processing with no repeats, and the final message must be the
        // cancel_progress one that closes the dialog.
        for (Bundle b : mMessages) if (b.containsKey("update_progress")) progress.add(b.getString("update_progress"));
        assertEquals(Arrays.asList(mContext.getString(R.string.connecting), mContext.getString(R.string.downloading),
                mContext.getString(R.string.processing)), progress);
        assertTrue(mMessages.get(mMessages.size() - 1).getBoolean("cancel_progress"));
    }

    @Test
    public void killSwitchFlagsAndStopsUntilAFeedClearsIt() throws Exception {
        // The title stored before the refresh has to survive, which shows that the kill switch
        // stops the update before any article is stored.
        mPrefs.edit().putString("WD_TITLE0", "kept").commit();
        sFeed = sampleFeed().replace("<killswitch>0", "<killswitch>1");

        assertNull(refresh(null));
        assertTrue(mPrefs.getBoolean("WD_KILLSWITCH", false));
        assertEquals("kept", mPrefs.getString("WD_TITLE0", null));
        assertTrue(mMessages.get(mMessages.size() - 1).getBoolean("killswitch"));
        // No message may ask to cancel progress; the last one carries killswitch instead.
        for (Bundle b : mMessages) assertFalse(b.getBoolean("cancel_progress"));

        // Clearing sFeed serves the unedited sample again, whose killswitch of 0 resets the flag;
        // reading it with a default of true shows the key was written as false rather than
        // removed.
        sFeed = null;
        assertEquals(5, refresh(null).size());
        assertFalse(mPrefs.getBoolean("WD_KILLSWITCH", true));
    }

    @Test
    public void failedDownloadStoresNothingAndClosesTheDialog() {
        // Unparseable content gives null, and reading WD_NUMARTICLES with a default of -1 shows
        // the key was never written; the dialog is still closed.
        sFeed = "not a feed";
        assertNull(refresh(null));
        assertEquals(-1, mPrefs.getInt("WD_NUMARTICLES", -1));
        assertTrue(mMessages.get(mMessages.size() - 1).getBoolean("cancel_progress"));
    }

    @Test
    public void cachedImagesMoveDownWithTheArticlesAheadOfThem() throws Exception {
        // The previous top two articles are now the sample feed's third and fourth.
        mPrefs.edit().putString("WD_TITLE0", "Watch: the new bridge opens")
                .putString("WD_LINK0", "http://www.youtube.com/watch?v=sample")
                .putString("WD_TITLE1", "Local team wins the regional cup")
                .putString("WD_LINK1", "http://127.0.0.1:8765/story/4.html").commit();
        // Files are named IMG_<article slot>_<image type>: this seeds one file for old slot 0, one
        // for old slot 1, and one for slot 17, which the feed does not reach.
        write("IMG_0_1", new byte[] {1});
        write("IMG_1_2", new byte[] {2});
        write("IMG_17_1", new byte[] {3});
        int[] newCount = {-1};

        refresh(newCount);

        // Old article 0 now sits at index 2, so two new articles came in ahead of it and each
        // cached file moves down by two: IMG_0_1 becomes IMG_2_1 with its bytes kept, IMG_1_2
        // becomes IMG_3_2, and IMG_17_1 is deleted.
        assertEquals(2, newCount[0]);
        assertEquals(Arrays.asList("IMG_2_1", "IMG_3_2"), imageFiles());
        assertArrayEquals(new byte[] {1}, java.nio.file.Files.readAllBytes(mContext.getFileStreamPath("IMG_2_1").toPath()));
    }

    @Test
    public void unmatchedArticlesDropEveryCachedImage() throws Exception {
        // Neither stored title occurs in the sample feed, so no article can be matched and nothing
        // shifts.
        mPrefs.edit().putString("WD_TITLE0", "gone").putString("WD_TITLE1", "gone too").commit();
        write("IMG_0_1", new byte[] {1});
        write("other", new byte[] {1});
        int[] newCount = {-1};

        refresh(newCount);

        // With no match, newCount stays -1 and every IMG_ file is deleted, while files without
        // that prefix are left alone.
        assertEquals(-1, newCount[0]);
        assertEquals(new ArrayList<String>(), imageFiles());
        assertTrue(mContext.getFileStreamPath("other").exists());
    }

    private void write(String name, byte[] data) throws Exception {
        FileOutputStream out = mContext.openFileOutput(name, 0);
        out.write(data);
        out.close();
    }

    /**
     * The names are sorted so the comparison does not depend on the order that fileList returns.
     */
    private List<String> imageFiles() {
        List<String> names = new ArrayList<String>();
        for (String f : mContext.fileList()) if (f.startsWith("IMG_")) names.add(f);
        java.util.Collections.sort(names);
        return names;
    }
}
