package com.obsadex.android.bw;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.admob.android.ads.AdManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Network helpers for the widget: feed refresh, image download and caching in private app files,
 * and tracking pings.
 */
public class HttpUtils {
  
  /**
   * All values are milliseconds. TIMEOUT_CONNECT is always the connect timeout; the per-call wait
   * is the socket read timeout.
   */
  public static final int TIMEOUT_CONNECT = 10000;
  public static final int TIMEOUT_RSSFEED = 30000;
  public static final int TIMEOUT_IMAGES = 15000;

  /*
   * Fetches RSS Updates and adds to Settings
   */
  public ArrayList<Article> updateContent(Context context, SharedPreferences settings, Handler progressDlgHandler, int[] numNewArticlesHolder) {
    // Stays null if the download, parse or kill switch stops the refresh. Otherwise it holds the
    // parsed list even if a later step throws.
    ArrayList<Article> articles = null;
    try {
      // Same preferences file that KillSwitchActivity clears.
      if (settings==null) settings = context.getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
      String rssSiteId = getSiteId(context);
      String urlToDownload = context.getString(R.string.rss_feed_url) + rssSiteId;
      // Get size of current screen and use that to determine image sizes.
      int screenSize = WidgetDroid.getScreenSize(context);
      // Appends with "&", so the rss_feed_url resource must already include a query string. The
      // screen size code picks the image width and the thumbnail width and height; SIZE_SMALL
      // gets the smallest set.
      if (screenSize == WidgetDroid.SIZE_LARGE_HONEYCOMB) urlToDownload += "&iw=470&tw=80&th=60";
      else if (screenSize == WidgetDroid.SIZE_LARGE) urlToDownload += "&iw=470&tw=160&th=120";
      else if (screenSize == WidgetDroid.SIZE_MEDIUM) urlToDownload += "&iw=308&tw=120&th=90";
      else urlToDownload += "&iw=214&tw=80&th=60";
      Log.d("BW", "Downloading Feed: " + urlToDownload);
      // Null on any network failure, which skips straight to the cancel_progress message.
      byte[] result = webRequest(urlToDownload, TIMEOUT_RSSFEED, context, progressDlgHandler);
      if (result != null) {
        setProgressText(progressDlgHandler, context, R.string.processing);
        // Parse XML
        RSSSAXParser saxer = new RSSSAXParser(context);
        RSSFeedModel parsedObject = saxer.parseRSS(result);
        if (parsedObject!=null) {
          Log.d("BW", "Parsed Object, checking kill switch");
          // This path returns without sending cancel_progress. The handler gets a "killswitch"
          // message instead.
          if (parsedObject.getKillSwitch()==1) {
            // Kill Switch is enabled, flag it and exit
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putBoolean("WD_KILLSWITCH", true);
            settingsEditor.commit();
            Log.d("BW", "KILLED");
            if (progressDlgHandler != null) {
              Log.d("BW", "Passing kill switch back");
              Message msg = progressDlgHandler.obtainMessage();
              Bundle b = new Bundle();
              b.putBoolean("killswitch", true);
              msg.setData(b);
              progressDlgHandler.sendMessage(msg);
            }
            return null;
          }
          articles = parsedObject.getArticles();
          // Get list of all files in application dir
          List<String> filesAL = null;
          try {
            // filesAL stays null if listing fails.
            filesAL = Arrays.asList(context.fileList());
          } catch (Exception e) {
          }
          // Check if old list contains first two elements of new list
          // We only check two elements in case they chose to repost the same
          // article a second time
          if (!articles.isEmpty()) {
  
            // Titles and links of the top two articles saved by the previous refresh in the loop
            // below.
            String title0 = settings.getString("WD_TITLE0", null);
            String title1 = settings.getString("WD_TITLE1", null);
            String storyUrl0 = settings.getString("WD_LINK0", null);
            String storyUrl1 = settings.getString("WD_LINK1", null);
            int matchedArticleId = -1;
            // Only the titles are null-checked. A null saved link never equals a non-null one, so
            // it just fails to match.
            if (title0 != null && title1 != null) {
              int i = 0;
              try {
                for (; i < articles.size(); i++) {
                  Article thisArticle = articles.get(i);
                  if (thisArticle.getTitle().equals(title0) && thisArticle.getStoryUrl().equals(storyUrl0)) {
                    // Throws when the match is the last element. The catch below then leaves
                    // matchedArticleId at -1, so every cached image is dropped.
                    Article nextArticle = articles.get(i+1);
                    if (nextArticle.getTitle().equals(title1) && nextArticle.getStoryUrl().equals(storyUrl1)) {
                      // We found the index matching the top saved article
                      // Mark spot in array of new articles that match to one we have
                      matchedArticleId = i;
                      // Number of new articles ahead of the previously shown top one. It is left
                      // untouched when nothing matches.
                      if (numNewArticlesHolder!=null && numNewArticlesHolder.length>0) numNewArticlesHolder[0] = i;
                      break;
                    }
                  }
                }
              } catch (Exception e) {
                Log.d("bw", "Error matching new articles to old", e);
              }
            }
            // A match at 0 means the order is unchanged, so cached images stay where they are.
            if (matchedArticleId > 0) {
              // Runs from the highest slot down so a rename never overwrites a file that has not
              // moved yet. With matchedArticleId = 3, slots 16 to 20 are deleted, 15 moves to 18,
              // and so on down to 0 moving to 3. Only target slots 0 to 18 are kept.
              for (int j = 20; j > -1; j--) {
                // We have a match, so we need to move the data/images to their correct row
                // All data can be retrieved on the fly, except for images
                if (j + matchedArticleId >= 19) {
                  // We are out of space to move the files since they are outside our shown array
                  // so we just delete them since they will never be displayed anymore
                  deleteFile(context, Article.getImageFilename(j, Article.IMAGE_FAVICON));
                  deleteFile(context, Article.getImageFilename(j, Article.IMAGE_ARTICLE));
                  deleteFile(context, Article.getImageFilename(j, Article.IMAGE_BIG_ARTICLE));
                } else {
                  // Old file will be overwritten if it exists
                  renameFile(context, Article.getImageFilename(j, Article.IMAGE_FAVICON), Article.getImageFilename(j+matchedArticleId, Article.IMAGE_FAVICON));
                  renameFile(context, Article.getImageFilename(j, Article.IMAGE_ARTICLE), Article.getImageFilename(j+matchedArticleId, Article.IMAGE_ARTICLE));
                  renameFile(context, Article.getImageFilename(j, Article.IMAGE_BIG_ARTICLE), Article.getImageFilename(j+matchedArticleId, Article.IMAGE_BIG_ARTICLE));
                }
              }
            } else if (matchedArticleId == -1) {
              // Nothing matched, so delete any old files
              String filesPrefix = "IMG_";
              for (String filename : filesAL) {
                if (filename==null) continue;
                if (filename.startsWith(filesPrefix)) context.deleteFile(filename);
              }
            }
            // So any articles/media/files we shuffled around should be all set now, below
            // we refill the main list, which will now show new images
            SharedPreferences.Editor settingsEditor = settings.edit();
            // A successful parse without the kill flag clears any earlier kill.
            settingsEditor.putBoolean("WD_KILLSWITCH", false);
            // Readers must bound the indexed keys by this count. Entries past it from a longer
            // older feed are not removed.
            settingsEditor.putInt("WD_NUMARTICLES", articles.size());
            settingsEditor.putString("WD_SITEID", rssSiteId);
            if (parsedObject.getChannelTitle() != null) settingsEditor.putString("WD_CHANNEL_0_TITLE", parsedObject.getChannelTitle());
            settingsEditor.putLong("WD_TIMESTAMP", System.currentTimeMillis());
            // Stays null if the Wi-Fi service fails, which disables prefetching.
            WifiInfo wifiInfo = null;
            try { 
            	WifiManager mainWifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            	wifiInfo = mainWifi.getConnectionInfo();
            } catch (Exception e) {
            	Log.e("WidgetDroid", "WifiManError", e);
            }
            
            for (int i = 0; i < articles.size(); i++) {
              Article thisArticle = articles.get(i);
              settingsEditor.putString("WD_PUBL" + i, thisArticle.getPublisher());
              settingsEditor.putString("WD_TITLE" + i, thisArticle.getTitle());
              settingsEditor.putString("WD_BODY" + i, thisArticle.getBody());
              settingsEditor.putString("WD_LINK" + i, thisArticle.getStoryUrl());
              settingsEditor.putString("WD_FAVURL" + i, thisArticle.getFavIconUrl());
              settingsEditor.putString("WD_IMGURL" + i, thisArticle.getThumbUrl());
              settingsEditor.putString("WD_BIGIMGURL" + i, thisArticle.getBigImageUrl());
              settingsEditor.putString("WD_TRACK" + i, thisArticle.getTrackUrl());
              settingsEditor.putString("WD_SHARELINK" + i, thisArticle.getShareLink());
              settingsEditor.putLong("WD_PUBMSAGO" + i, thisArticle.getPubMillis());
              ArrayList<String> audioLinks = thisArticle.getAudioLinks();
              settingsEditor.putInt("WD_NUM_MEDIALINKS" + i, (audioLinks==null?0:audioLinks.size()));
              if (audioLinks != null && audioLinks.size() > 0) {
                for (int l = 0; l < audioLinks.size(); l++) settingsEditor.putString("WD_MEDIALINK" + i + "_" + l, audioLinks.get(l));
              }
              // Prefetch the first images while on a connected wifi network
              if (i < 3 && wifiInfo!=null && SupplicantState.COMPLETED.equals(wifiInfo.getSupplicantState())) {
                if (thisArticle.getThumbUrl() != null) thisArticle.getArticleImage(ImageDownloaderObj.PRIORITY_NORM, true);
                if (thisArticle.getFavIconUrl() != null) thisArticle.getFaviconImage(ImageDownloaderObj.PRIORITY_NORM, true, null);
              }
            }
            
            // Test to see if there's even an ads element
            try {
              // If this throws, WD_ADS keeps its earlier value.
              settingsEditor.putBoolean("WD_ADS", parsedObject.getShowAds());
            } catch (Exception e) {
            }
            try {
              String admobId = parsedObject.getAdId();
              if (admobId!=null) {
                settingsEditor.putString("WD_ADMOB_ID", admobId);
                try {
                  // Also update the AdManager with the new id
                  AdManager.setPublisherId(admobId);
                } catch (Exception e) {
                  Log.e("BrandWidget", "Failed to set AdId", e);
                }
              }
            } catch (Exception e) {
            }
              
            // Commit makes the change effective immediately  
            settingsEditor.commit();
          }
        }
      }
    } catch (Exception e) {
      // An exception here means nothing staged in the editor is committed.
      Log.e("WidgetDroid", "Error Parsing Feed", e);
    }
    // Sent on every path except the kill switch, so the progress dialog closes.
    if (progressDlgHandler != null) {
      Message msg = progressDlgHandler.obtainMessage();
      Bundle b = new Bundle();
      b.putBoolean("cancel_progress", true);
      msg.setData(b);
      progressDlgHandler.sendMessage(msg);
    }
    return articles;
  }
  
  /**
   * Writes the downloaded bytes to imgFileName even when decoding fails or throws. A zero-length
   * body is written too, but then no bitmap is returned.
   */
  public Bitmap loadImageFromUrl(Context context, String imageUrl, String imgFileName) {
    Bitmap bm = null;
    byte[] imageBytes = null;
    if (imageUrl!=null) {
      try {
        // The 10 s connect value is also used as the read timeout here.
        imageBytes = webRequest(imageUrl, TIMEOUT_CONNECT, context, null);
        if (imageBytes != null && imageBytes.length > 0) {
          bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        }
      } catch (Throwable t) {
        Log.e("BrandWidget", "Image Load Error: " + imageUrl);
      } finally {
        if (imageBytes != null && imageUrl != null) {
          try (FileOutputStream fos = context.openFileOutput(imgFileName, Context.MODE_PRIVATE)) {
            fos.write(imageBytes);
            fos.flush();
          } catch (IOException e) {
            Log.e("BrandWidget", "Image Load Error: " + imageUrl);
          }
        }
      }
    }
    return bm;
  }
  
  /*
   * Downloads an image and also writes it to the application directory.
   */
  public BitmapDrawable loadImageFromUrlAndSave(Context context, String imageUrl, String fileName) {
    // Writes before decoding. An empty or failed download deletes the file so an outdated image is
    // not kept.
    BitmapDrawable bd = null;
    if (imageUrl==null) return null;
    try {
      // With a null context, no progress messages are sent.
      byte[] imageBytes = webRequest(imageUrl, TIMEOUT_IMAGES, null, null);
      if (imageBytes != null && imageBytes.length > 0) {
        // Save file
        try (FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
          fos.write(imageBytes);
          fos.flush();
        }
        // Now that it's done, load it into drawable
        Bitmap bm = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        bd = new BitmapDrawable(bm);
      } else {
        deleteFile(context, fileName);
      }
    } catch (Exception e) {
      deleteFile(context, fileName);
    }
    return bd;
  }
  
  /**
   * Fire-and-forget GET on its own thread. The response body is ignored; only the cookie is kept.
   */
  public void pingUrlThreaded(final Context context, final String url, final int maxWaitTime) {
    Thread t = new Thread() {
      public void run() {
        try {
          // Set up Connection Paramaters
          DefaultHttpClient httpclient = new DefaultHttpClient();
          HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), TIMEOUT_CONNECT);
          HttpConnectionParams.setSoTimeout(httpclient.getParams(), maxWaitTime);
          HttpProtocolParams.setUserAgent(httpclient.getParams(), WidgetDroid.getUserAgent(context));
          
          HttpGet httpget = new HttpGet(url);
          httpget.addHeader("referer", context.getString(R.string.rss_feed_url) + getSiteId(context));
          if (trackCookie != null) httpget.addHeader("cookie", trackCookie);
          // Execute HTTP Get Request
          HttpResponse response = httpclient.execute(httpget);
          Header[] headers = response.getHeaders("Set-Cookie");
          if (headers!=null && headers.length>0) {
              // Keeps the first Set-Cookie up to its first ';', or whole when it has none.
              String trackPart = headers[0].getValue();
              trackCookie = trackPart.indexOf(";") < 0 ? trackPart : trackPart.substring(0, trackPart.indexOf(";"));
          }
        }catch (Throwable t) {
          // We don't care, it's just a ping
          Log.e("BrandWidget", "Timeout of " + maxWaitTime + "ms exceeded while downloading " + url + " - " + t.getMessage());
        }
      }
    };
    t.start();
  }
  
  /**
   * Shared by all instances and ping threads.
   */
  private static volatile String trackCookie = null;
  
  /**
   * Returns the whole body or null. An error status gives null too, so an error page is never
   * taken for content. Any Throwable, not only a timeout, gives null.
   */
  private byte[] webRequest(String url,  int maxWaitTime, Context context, Handler progressDlgHandler) {
    byte[] responseBytes = null;
    try {
      DefaultHttpClient httpclient = new DefaultHttpClient();
      HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), TIMEOUT_CONNECT);
      HttpConnectionParams.setSoTimeout(httpclient.getParams(), maxWaitTime);
      HttpProtocolParams.setUserAgent(httpclient.getParams(), WidgetDroid.getUserAgent(context));
      
      // Update to loading if we have a progress dialog
      setProgressText(progressDlgHandler, context, R.string.connecting);
      
      HttpGet httpget = new HttpGet(url);
      // Execute HTTP Get Request
      HttpResponse response = httpclient.execute(httpget);
      
      setProgressText(progressDlgHandler, context, R.string.downloading);
      
      if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        HttpEntity httpentity = response.getEntity();
        if (httpentity != null) {
          InputStream is = httpentity.getContent();
          ByteArrayOutputStream bStrm = new ByteArrayOutputStream();
          int ch;
          while((ch = is.read())!=-1) bStrm.write(ch);
          bStrm.flush();
          responseBytes = bStrm.toByteArray();
          bStrm.close();
          // Ensure data stream has been closed
          httpentity.consumeContent();
        }
      }
    } catch (Throwable t) {
      Log.e("BrandWidget", "Timeout of " + maxWaitTime + "ms exceeded while downloading " + url + " - " + t.getMessage());
      responseBytes = null;
    }
    return responseBytes;
  }
  
  /**
   * Does nothing when either the handler or the context is null.
   */
  private void setProgressText(Handler handler, Context context, int textResource) {
    if (handler != null && context != null) {
      Message msg = handler.obtainMessage();
      Bundle b = new Bundle();
      b.putString("update_progress", context.getString(textResource));
      msg.setData(b);
      handler.sendMessage(msg);
    }
  }
  
  public static String getFilenameFromUrl(String url) {
    String retText = url;
    try {
      retText = url.substring(url.lastIndexOf('/')+1).replaceAll("%20"," ").replaceAll("&amp;", "&");
    }  catch (Exception e) {
      // just in case there's an error, we don't want to change from url
    }
    return retText;
  }
  
  /**
   * A missing file or any error is ignored.
   */
  private void deleteFile(Context context, String filename) {
    try {
      if (context.getFileStreamPath(filename).exists()) context.deleteFile(filename);
    } catch (Exception e) {
    }
  }
  
  /**
   * On a failed rename the source is deleted, so the image does not linger in the wrong slot.
   */
  private void renameFile(Context context, String oldName, String newName) {
    try {
      File f = context.getFileStreamPath(oldName);
      if (f.exists()) {
        boolean success = f.renameTo(context.getFileStreamPath(newName));
        if (!success) f.delete();
      }
    } catch (Exception e) {
      Log.d("bw", "Error moving file: ", e);
    }
  }
  
  /**
   * Read from resources once, then cached for the life of the process.
   */
  private static String SITE_ID = null;
  public static String getSiteId(Context context) {
    if (SITE_ID==null) SITE_ID = context.getString(R.string.siteid);
    return SITE_ID;
  }
}
