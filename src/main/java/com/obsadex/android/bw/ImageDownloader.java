package com.obsadex.android.bw;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Class meant to be used in conjunction with BitmapLoadedListener in order
 * to asynchronously download all images and process to completion without
 * using more than one instance of this class at a time.
 */
public class ImageDownloader {
  
  /**
   * Process-wide instance. It keeps the Context of the first caller.
   */
  private static ImageDownloader mInstance = null;
  
  public ArrayList<ImageDownloaderObj> mDownloadQueue;
  public ArrayList<ImageDownloaderObj> mHighPriorityQueue;
  
  private Context mContext;
  private HttpUtils mHttpUtils;
  
  private Thread mProcThread;
  /**
   * Set when a worker is started, and cleared by it when both queues are empty. Guarded, with the
   * queues, by this instance's lock.
   */
  private boolean mRunning = false;
  
  private ImageDownloader(Context context) {
    mContext = context;
    mDownloadQueue = new ArrayList<ImageDownloaderObj>();
    mHighPriorityQueue = new ArrayList<ImageDownloaderObj>();
  }
  
  public static ImageDownloader getInstance(Context context) {
    if (mInstance == null) {
      mInstance = new ImageDownloader(context);
    }
    return mInstance;
  }
  
  public synchronized void addImageToQueue(ImageDownloaderObj mObj) {
    switch (mObj.priority) {
    case ImageDownloaderObj.PRIORITY_LOW:
      mDownloadQueue.add(mObj);
      break;
    case ImageDownloaderObj.PRIORITY_NORM:
      mHighPriorityQueue.add(mObj);
      break;
    case ImageDownloaderObj.PRIORITY_HIGH:
      // Goes second in line, behind the item currently waiting at the head. An unknown priority
      // queues nothing but still starts the worker.
      mHighPriorityQueue.add((mHighPriorityQueue.isEmpty() ? 0 : 1), mObj); // Define index
      break;
    }
    if (!mRunning) startProcessing();
  }
  
  private void startProcessing() {
    if (mHttpUtils==null) mHttpUtils = new HttpUtils();
    // Lock boolean, before the thread runs, so a second add starts no second worker
    mRunning = true;
    mProcThread = new Thread() {
      public void run() {
        // Store local copies of the fields
        ArrayList<ImageDownloaderObj> mDownloadQueueLoc = mDownloadQueue;
        ArrayList<ImageDownloaderObj> mHighPriorityQueueLoc = mHighPriorityQueue;
        Context mContextLoc = mContext;
        // Start the loop, ends when no more links to process
        while (!mDownloadQueueLoc.isEmpty() || !mHighPriorityQueue.isEmpty()) {
          // CheckQueue (Priority, then other)
          ImageDownloaderObj thisObj = null;
          Bitmap imgResult = null;
          try {
            // Get Image Object
            synchronized (ImageDownloader.this) {
              if (!mHighPriorityQueueLoc.isEmpty()) {
                thisObj = mHighPriorityQueueLoc.get(0);
                // Taken off the queue before downloading, so an item that fails is not retried.
                mHighPriorityQueueLoc.remove(thisObj);
              } else if (!mDownloadQueueLoc.isEmpty()) {
                thisObj = mDownloadQueueLoc.get(0);
                mDownloadQueueLoc.remove(thisObj);
              }
            }
            // Download image and add to the object
            if (thisObj!=null) imgResult = mHttpUtils.loadImageFromUrl(mContextLoc, thisObj.imageUrl, thisObj.imgFileName);
            // Let the object's listener know that the image has been loaded
            if (thisObj != null && thisObj.loadedListener != null) {
              // Also called with a null bitmap when the download or decode fails, so listeners
              // must handle null.
              thisObj.loadedListener.imageLoaded(thisObj.articleId, thisObj.imageType, imgResult);
            }
            // Sleep for a little
            sleep(200);
          } catch (Throwable t) {
            // Lets loop one more time
          }
        }
        // Unlock boolean; an image queued since the loop found the queues empty gets a new worker
        synchronized (ImageDownloader.this) {
          mRunning = false;
          if (!mDownloadQueue.isEmpty() || !mHighPriorityQueue.isEmpty()) startProcessing();
        }
      }
    };
    mProcThread.setPriority(Thread.MIN_PRIORITY);
    mProcThread.start();
  }
}
