/*
 * Robolectric tests for DownloadService, which saves a media link into /sdcard/music and reports
 * progress and the outcome through a notification. The tests start the service with a download_url
 * extra, taken either from a media-link click on an article page or built by hand. runService
 * waits for a notification other than "Connecting…" and returns the first one posted. The tests
 * then check the saved file and what the finished notice opens. Storage is mounted before each
 * test, and the target files are deleted before and after so that no earlier download is seen.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

public class DownloadServiceTest extends AppTestBase {

    /**
     * This is the file a download of audio/episode1.wav is expected to create.
     */
    private static final File SAVED = new File("/sdcard/music/episode1.wav");
    private static final File MISSING = new File("/sdcard/music/missing.wav");
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Storage must be mounted, or the service shows the no-SD-card dialog and does not
        // download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SAVED.delete();
        MISSING.delete();
    }

    @After
    public void removeDownload() {
        SAVED.delete();
    }

    private Notification runService(Intent intent) throws Exception {
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Until the download ends the only notice reads "Connecting…", so any other ticker means
        // it finished one way or the other.
        waitFor("the download to end", () -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (!"Connecting…".contentEquals(n.tickerText)) return true;
            }
            return false;
        });
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void audioLinkDownloadsIntoMusicAndThenPlays() throws Exception {
        ArticleDetailsActivityTest.storeFeed();
        ArticleDetailsActivity page = ArticleDetailsActivityTest.page(1, true).get();
        // The first media link of article 1 is the episode1.wav audio.
        ViewGroup item = (ViewGroup) ((ViewGroup) page.findViewById(R.id.fa_medialinks)).getChildAt(0);
        assertEquals("episode1.wav", ((TextView) item.findViewById(R.id.media_filename)).getText().toString());
        item.performClick();
        Intent download = shadowOf(page).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The click only starts the service with the URL. runService then runs that intent.
        assertEquals("http://127.0.0.1:8765/audio/episode1.wav", download.getStringExtra("download_url"));

        Notification done = runService(download);

        assertEquals("Download complete", done.tickerText.toString());
        // The finished notice opens the saved file for viewing.
        Intent play = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("file:///sdcard/music/episode1.wav", play.getDataString());
        // The saved file must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(FEED_DIR, "audio/episode1.wav").toPath()), Files.readAllBytes(SAVED.toPath()));

        // Saved, the item now plays the file.
        page = ArticleDetailsActivityTest.page(1, true).get();
        item = (ViewGroup) ((ViewGroup) page.findViewById(R.id.fa_medialinks)).getChildAt(0);
        // The label switches from downloading to playing once the file is on the card.
        assertEquals("Play Audio", ((TextView) item.findViewById(R.id.media_title)).getText().toString());
        item.performClick();
        assertEquals(Uri.fromFile(SAVED), shadowOf(page).getNextStartedActivity().getData());
    }

    @Test
    public void nameOutsideTheMusicFolderFailsTheDownload() throws Exception {
        // A name of ".." would resolve outside the music folder, so the service must fail it.
        Intent intent = new Intent(mContext, DownloadService.class).putExtra("download_url", "http://127.0.0.1:8765/audio/..");
        Notification failed = runService(intent);
        assertEquals("Download failed", failed.tickerText.toString());
    }

    @Test
    public void errorStatusOrCutDownloadFailsAndLeavesNoFile() throws Exception {
        Intent intent = new Intent(mContext, DownloadService.class).putExtra("download_url", "http://127.0.0.1:8765/audio/missing.wav");
        // The 404 response fails the download, and no empty file is left behind.
        assertEquals("Download failed", runService(intent).tickerText.toString());
        assertFalse(MISSING.exists());

        ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The earlier failure notice was cancelled, so this run waits for a new one. The cut path
        // sends fewer bytes than it announces.
        intent.putExtra("download_url", "http://127.0.0.1:8765/cut/audio/episode1.wav");
        assertEquals("Download failed", runService(intent).tickerText.toString());
        assertFalse(SAVED.exists());
    }

    @Test
    public void withoutAnSdCardTheDownloadShowsNoSdCardInstead() throws Exception {
        ArticleDetailsActivityTest.storeFeed();
        ArticleDetailsActivity page = ArticleDetailsActivityTest.page(1, true).get();
        // Storage is unmounted after the page opens, so only the download step sees the missing
        // card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ((ViewGroup) page.findViewById(R.id.fa_medialinks)).getChildAt(0).performClick();
        // The log is cleared so that any request made by the service would show.
        sRequests.clear();

        Robolectric.buildService(DownloadService.class, shadowOf(page).getNextStartedService()).create().startCommand(0, 1);
        waitFor("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No SD Card", shadowOf(dialog).getTitle().toString());
        assertEquals("Please insert an SD Card", shadowOf(dialog).getMessage().toString());
        // Without a card the service asks the server for nothing.
        assertTrue(sRequests.isEmpty());
        assertFalse(SAVED.exists());
    }
}
