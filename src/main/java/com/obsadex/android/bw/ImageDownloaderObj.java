/*
 * Holds one image request for ImageDownloader, whose worker saves the download under imgFileName
 * and passes articleId, imageType and the bitmap to loadedListener.
 */
package com.obsadex.android.bw;

/**
 * Used by ImageDownloader to queue all the images
 */
public class ImageDownloaderObj {

  public static final int PRIORITY_LOW = 0;
  public static final int PRIORITY_NORM = 1;
  /**
   * HIGH goes to index 0 of the high-priority queue when it is empty, else index 1; NORM goes to
   * its end.
   */
  public static final int PRIORITY_HIGH = 2;
  
  /**
   * Listener class to call the imageLoaded
   */
  public BitmapLoadedListener loadedListener = null;
  
  public String imgFileName = null;
  
  /**
   * The constructor leaves this at 0 unless it is assigned directly.
   */
  public int articleId = 0;
  public int imageType = 0;
  public String imageUrl = null;
  /**
   * A value other than the three constants matches no case in addImageToQueue, so the object is
   * never queued.
   */
  public int priority = PRIORITY_LOW;
  
  public ImageDownloaderObj(String imageUrl, int imageType, String imageFileName, BitmapLoadedListener loadedListener, int priority) {
    this.imageUrl = imageUrl;
    this.loadedListener = loadedListener;
    this.imageType = imageType;
    imgFileName = imageFileName;
    this.priority = priority;
   }
  
}
