package com.obsadex.android.bw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ImageDownloaderTest extends AppTestBase {

    @Test
    public void queuedImagesAreSavedAndHandedToTheirListeners() throws Exception {
        Context cxt = RuntimeEnvironment.getApplication();
        new HttpUtils().updateContent(cxt, null, null, null);
        Article article = ContentUtils.getInstance(cxt).getArticleObj(0);
        final Map<Integer, Bitmap> loaded = new ConcurrentHashMap<Integer, Bitmap>();
        BitmapLoadedListener listener = (id, kind, bmp) -> loaded.put(kind, bmp);

        assertNull(article.getArticleImage(ImageDownloaderObj.PRIORITY_HIGH, true));
        assertNull(article.getFaviconImage(ImageDownloaderObj.PRIORITY_LOW, true, listener));
        assertNull(article.getBigImage(listener));
        waitFor("the favicon and big image", () -> loaded.size() == 2);

        assertEquals(200, loaded.get(Article.IMAGE_BIG_ARTICLE).getWidth());
        assertEquals(16, loaded.get(Article.IMAGE_FAVICON).getWidth());
        for (String name : new String[] {"IMG_0_0", "IMG_0_1", "IMG_0_2"}) {
            assertTrue(name, cxt.getFileStreamPath(name).length() > 0);
        }
        // The thumbnail went to the article itself, and a new copy reads it from the cache.
        assertEquals(80, article.getArticleImage(ImageDownloaderObj.PRIORITY_HIGH, false).getWidth());
        assertEquals(80, ContentUtils.getInstance(cxt).getArticleObj(0).getArticleImage(0, false).getWidth());
    }
}
