package com.obsadex.android.bw;

import android.graphics.Bitmap;

/**
 * Interface to implement when you intend to listen for bitmap load completion
 */
public interface BitmapLoadedListener {
    
    /**
     * Called to indicate a newly loaded image.
     */
    public void imageLoaded(int articleId, int imageType, Bitmap image);
}
