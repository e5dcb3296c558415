/*
 * Checks the image queue: images requested through Article are fetched, written to
 * IMG_<slot>_<type> files and handed to listeners, and a later Article for the same slot reads
 * them from those files. The second test queues several favicons directly on the ImageDownloader
 * singleton and records which threads call back and which files get written. Listeners run off the
 * test thread, so results go into concurrent collections that waitFor polls.
 */
package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImageDownloaderTest extends AppTestBase {

    /** A stored article's images as the sample feed serves them; slot 7, which a refresh does not prefetch. */
    private static Article served(Context cxt) {
        Article article = new Article(cxt, 7);
        article.setThumbUrl("http://127.0.0.1:8765/img/thumb1.png");
        article.setFavIconUrl("http://127.0.0.1:8765/img/icon.png");
        article.setBigImageUrl("http://127.0.0.1:8765/img/big1.png");
        return article;
    }

    @Test
    public void queuedImagesAreSavedAndHandedToTheirListeners() throws Exception {
        Context cxt = RuntimeEnvironment.getApplication();
        Article article = served(cxt);
        final Map<Integer, Bitmap> loaded = new ConcurrentHashMap<Integer, Bitmap>();
        // The map is keyed by image type, so its size counts how many distinct types have been
        // delivered.
        BitmapLoadedListener listener = (id, kind, bmp) -> loaded.put(kind, bmp);

        // Each getter returns null at first because nothing is cached yet; the thumbnail request
        // has no listener, so only two callbacks are awaited.
        assertNull(article.getArticleImage(ImageDownloaderObj.PRIORITY_HIGH, true));
        assertNull(article.getFaviconImage(ImageDownloaderObj.PRIORITY_LOW, true, listener));
        assertNull(article.getBigImage(listener));
        waitFor("the favicon and big image", () -> loaded.size() == 2);

        // The widths tell the sample images apart: 200 for the big image, 16 for the favicon and
        // 80 for the thumbnail.
        assertEquals(200, loaded.get(Article.IMAGE_BIG_ARTICLE).getWidth());
        assertEquals(16, loaded.get(Article.IMAGE_FAVICON).getWidth());
        // All three image types must have left a non-empty file for slot 7.
        for (String name : new String[] {"IMG_7_0", "IMG_7_1", "IMG_7_2"}) {
            assertTrue(name, cxt.getFileStreamPath(name).length() > 0);
        }
        // The thumbnail went to the article itself, and a new copy reads it from the cache.
        assertEquals(80, article.getArticleImage(ImageDownloaderObj.PRIORITY_HIGH, false).getWidth());
        // A freshly built Article holds no bitmap, so a width of 80 here can only come from the
        // file written earlier.
        assertEquals(80, served(cxt).getArticleImage(0, false).getWidth());
    }

    @Test
    public void imagesQueuedTogetherShareOneWorkerAndAnErrorPageIsNotCached() throws Exception {
        Context cxt = RuntimeEnvironment.getApplication();
        final Set<Thread> workers = ConcurrentHashMap.newKeySet();
        final AtomicInteger calls = new AtomicInteger();
        BitmapLoadedListener listener = (id, kind, bmp) -> { workers.add(Thread.currentThread()); calls.incrementAndGet(); };
        // Slots 10 to 12 ask for the favicon, and slot 13 asks for a path the server does not
        // have, all at low priority and queued back to back.
        for (int i = 10; i < 14; i++) {
            ImageDownloader.getInstance(cxt).addImageToQueue(new ImageDownloaderObj("http://127.0.0.1:8765/img/"
                    + (i < 13 ? "icon.png" : "missing.png"), Article.IMAGE_FAVICON, "IMG_" + i + "_0", listener, ImageDownloaderObj.PRIORITY_LOW));
        }
        // All four callbacks are awaited, so the failed image must still report to its listener.
        waitFor("the four favicons", () -> calls.get() >= 4);

        // A single thread delivered all four images, so requests queued together are handled by
        // one worker rather than one thread each.
        assertEquals(1, workers.size());
        assertTrue(cxt.getFileStreamPath("IMG_12_0").length() > 0);
        // The missing image's response is not written to IMG_13_0, while a good image for slot 12
        // is written.
        assertFalse(cxt.getFileStreamPath("IMG_13_0").exists());
    }
}
