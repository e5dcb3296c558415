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
        BitmapLoadedListener listener = (id, kind, bmp) -> loaded.put(kind, bmp);

        assertNull(article.getArticleImage(ImageDownloaderObj.PRIORITY_HIGH, true));
        assertNull(article.getFaviconImage(ImageDownloaderObj.PRIORITY_LOW, true, listener));
        assertNull(article.getBigImage(listener));
        waitFor("the favicon and big image", () -> loaded.size() == 2);

        assertEquals(200, loaded.get(Article.IMAGE_BIG_ARTICLE).getWidth());
        assertEquals(16, loaded.get(Article.IMAGE_FAVICON).getWidth());
        for (String name : new String[] {"IMG_7_0", "IMG_7_1", "IMG_7_2"}) {
            assertTrue(name, cxt.getFileStreamPath(name).length() > 0);
        }
        // The thumbnail went to the article itself, and a new copy reads it from the cache.
        assertEquals(80, article.getArticleImage(ImageDownloaderObj.PRIORITY_HIGH, false).getWidth());
        assertEquals(80, served(cxt).getArticleImage(0, false).getWidth());
    }
}
