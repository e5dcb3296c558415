/*
 * Downloads audio files by URL into /sdcard/music, one new thread per start request, and reports
 * progress as status bar notifications. Each start adds to a count of unfinished starts. The
 * worker checks external storage, claims the URL in a map that also holds its notification id,
 * streams the response to a file and posts progress messages to a main-thread handler that builds
 * the notification. The service stops itself when a worker that got past the storage check brings
 * the count to zero. A finished download's notification opens the file as audio; the others open
 * the article list.
 */
package com.obsadex.android.bw;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class DownloadService extends Service {
	private Handler mHandler;
	/**
	 * An entry exists only while its download runs; its value is the notification id used by every
	 * progress update for that URL.
	 */
	private ConcurrentHashMap<String, Integer> downloads = new ConcurrentHashMap<String, Integer>(); //url, notificationid
	/**
	 * Starts whose thread has not ended yet; the service stops only when the last one ends.
	 */
	private final AtomicInteger mPendingStarts = new AtomicInteger();

	private static final String MSG_NOTIFICATION_ID = "download_id";	
	private static final String MSG_DL_URL = "download_url";
	private static final String MSG_UPDATE_TXT = "update_text";
	private static final String MSG_UPDATE_PERCENT = "update_percent";
	private static final String MSG_DETAIL = "update_detail";
	
	public void onCreate() {
	    super.onCreate();
	}

	/**
	 * Started through an intent whose "download_url" extra names the file to fetch.
	 */
	public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);
	    
	    // Service callbacks run on the main thread, so the handler, and the notifications it
	    // builds, run there too.
	    if (mHandler == null)
	    	mHandler = new MsgHandler(this);
	    
	    final String downloadUrl = intent.getStringExtra(MSG_DL_URL);
	    final Service service = this;

	    
	    
	    Thread dlThread = new Thread() {
			public void run() {
			    
			    String state = Environment.getExternalStorageState();

			    // Any state other than mounted, including read-only, means nothing is written.
			    if (!state.equals(Environment.MEDIA_MOUNTED))  {
			    	String msg;
			    	String title;
			    	
			    	// The shared state means the card is mounted to another device, for example
			    	// over USB.
			    	if (state.equals(Environment.MEDIA_SHARED)) {
			    		msg = "Plese check that your SD Card isn't mounted to another device";
			    		title = "SD Card Busy";
			    	} else {
			    		msg = "Please insert an SD Card";
			    		title = "No SD Card";
			    	}
			    	// A dialog is built and shown on the main thread, and a service's needs a system window.
			    	mHandler.post(new Runnable() {
			    		public void run() {
			    			AlertDialog dialog = new AlertDialog.Builder(service)
			 				.setTitle(title)
			 				.setIcon(android.R.drawable.ic_dialog_alert)
			 				.setMessage(msg)
			 				.setPositiveButton(android.R.string.ok, null)
			 				.create();
			    			// A service has no activity window, so the dialog uses a system alert
			    			// window type.
			    			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			    			dialog.show();
			    		}
			    	});
			    	mPendingStarts.decrementAndGet();
			    } else {
			    	// A null URL, or one already being downloaded, is ignored, so the same file is
			    	// never written by two threads at once. The random id keys the status bar
			    	// notification for this URL, so each progress update replaces the same notification.
			    	if (downloadUrl != null && downloads.putIfAbsent(downloadUrl, new Random().nextInt()) == null) {
						File destinationDir = new File("/sdcard/music/");
						if (!destinationDir.exists())
							destinationDir.mkdirs();
			
			    		// Runs synchronously on this thread and returns after the download ends or
			    		// fails, so the map entry is removed only then.
			    		webRequest(downloadUrl, 10000, service, mHandler);
			    		downloads.remove(downloadUrl);
			    	}

			    	// A download asked for meanwhile keeps the service running.
			    	if (mPendingStarts.decrementAndGet() == 0)
			    		service.stopSelf();
			    }
				
			}
	    };
    	// The count goes up before the thread starts, so a running worker cannot see zero while
    	// this start is still pending.
    	mPendingStarts.incrementAndGet();
    	dlThread.start();
	}

	/**
	 * Binding is not supported; the service is used only through start requests.
	 */
	public IBinder onBind(Intent intent) {
	    return null;
	}
	
	
    private class MsgHandler extends Handler {
    	
    	public MsgHandler(Context context) {
 		   super();
    	}
    	
    	/**
    	 * A notification is built only when the text, percent, URL and id are all present; detail
    	 * may be null.
    	 */
    	public void handleMessage(Message msg) {
    		 if (msg != null && msg.getData() != null) {
    			 String updateProgressText = msg.getData().getString(MSG_UPDATE_TXT);
    			 int updatePercent = msg.getData().getInt(MSG_UPDATE_PERCENT, -1);
    			 int downloadId = msg.getData().getInt(MSG_NOTIFICATION_ID, -1);
    			 String downloadUrl = msg.getData().getString(MSG_DL_URL);
    			 String detail = msg.getData().getString(MSG_DETAIL);
    			 
    			 
    			 if (updatePercent != -1 && updateProgressText != null && downloadUrl != null && downloadId != -1) {
    				 try {
    					 // The notification text is the file name taken from the URL, the same
    					 // name used for the saved file.
    					 notifyStatusBar(HttpUtils.getFilenameFromUrl(downloadUrl), detail, updateProgressText, updatePercent, downloadId);
    				 } catch (Exception e) { 
    					 Log.d("bw", "Error updating Notification for Download: " + downloadId, e);
    					 
    					 
    				 }
    			 }
    		 }
    	}
    }

	/**
	 * Timeouts are in milliseconds and apply both to connecting and to waiting for data.
	 */
	private void webRequest(String downloadUrl, int httpTimeout, Context cxt, Handler progressDialogHandler) {
		
		try {
	        DefaultHttpClient httpclient = new DefaultHttpClient();
	        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), httpTimeout);
	        HttpConnectionParams.setSoTimeout(httpclient.getParams(), httpTimeout);
	        HttpProtocolParams.setUserAgent(httpclient.getParams(), WidgetDroid.getUserAgent(cxt));
	        // The id is read from the map entry claimed by the caller before this method runs.
	        updateProgress(progressDialogHandler, cxt.getString(R.string.connecting), null, 0, downloads.get(downloadUrl), downloadUrl);
	        
	        HttpGet httpget = new HttpGet(downloadUrl);
	        HttpResponse response = httpclient.execute(httpget);
	        
	        if (response != null) {
	        	// An error page is not the file: the download fails and nothing is saved.
	        	if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
	        		throw new IOException("Download failed with " + response.getStatusLine() + ": " + downloadUrl);
	        
		        File musicDir = new File("/sdcard/music/");
		        File destinationFile = new File(musicDir, HttpUtils.getFilenameFromUrl(downloadUrl));
		        // A file name that resolves outside the music folder, such as one made of ".."
		        // segments, is rejected before anything is written.
		        if (!destinationFile.getCanonicalPath().startsWith(musicDir.getCanonicalPath() + File.separator)) {
		        	throw new IOException("Invalid file name for download: " + downloadUrl);
		        }
		        // Opening the stream creates the file or empties an existing file of the same
		        // name.
		        FileOutputStream fos = new FileOutputStream(destinationFile);
		        
	        	try {
		        
	  		        HttpEntity entity = response.getEntity();			
			        if (entity != null) {
			        
			            InputStream input = entity.getContent();
			            BufferedInputStream buffIS = new BufferedInputStream(input);
				        // The length is -1 when the server does not send it; progress updates are
				        // then skipped and only the final state is shown.
				        long fileLength = entity.getContentLength();
				        
				        
				        long sizetmp = 0;
				        
				        int len = 0;
				        
				        byte[] buffer = new byte[8192];
				        int cntr = 0;
				        
				        // Reading stops when read returns -1 at the end of the stream.
				        while ((len = buffIS.read(buffer)) > 0) {
				        	cntr++;
				        	sizetmp += len;
				        	fos.write(buffer, 0, len);
				        	
				        	// Progress goes out every 30 reads, when the length is known. Example: 491,520
				        	// of 983,040 bytes gives "480/960 KB" and 50 percent.
				        	if (cntr == 30 && fileLength > 0) { //up to 8192 * 30 bytes (approx 240 KB) written, push a progress update
							    updateProgress(progressDialogHandler, cxt.getString(R.string.downloading), 
							    		new StringBuilder().append((sizetmp/1024)).append("/").append((fileLength/1024)).append(" KB").toString() , 
							    		(int) ((sizetmp * 100L) / fileLength),
							    		downloads.get(downloadUrl), downloadUrl);
		
				        		cntr = 0;
				        	}
				        }		
		        		        			            
				        fos.flush();
		    	        		            
				        // Reads any bytes left in the entity.
				        entity.consumeContent();
			        }
			    } catch (Exception ehttp) {
			        Log.d("BW", "Error downloading file", ehttp);
			        // A partial file would later play as if complete, so it goes, and the outer catch
			        // reports the download as failed.
			        destinationFile.delete();
			        throw ehttp;
			    } finally {
		 	    	try {
		 	    		fos.close();
		 	    	} catch (Exception eio) {
		 	    		//ignore close failures and carry on
		 	    	}
		 	    	// Also closes the connection that a failed read left open.
		 	    	httpclient.getConnectionManager().shutdown();
		 	    }
	        }
		    // A percent of 100 makes the notification switch to the app icon and open the file
		    // when tapped.
		    updateProgress(progressDialogHandler, cxt.getString(R.string.complete), null, 100, downloads.get(downloadUrl), downloadUrl);
	        
		} catch (Throwable thr) {
			//any throwable here (timeout, interrupt, ...) marks the download as failed
			Log.e("WidgetDroid","Timeout of " + httpTimeout + "ms exceeded while downloading " + downloadUrl + " - " + thr.getMessage());

			updateProgress(progressDialogHandler, cxt.getString(R.string.dlfailed), null, 0, downloads.get(downloadUrl), downloadUrl);
				
		}
	}
	
	/**
	 * Packs one progress state into a message for the main-thread handler; with a null handler
	 * nothing is sent.
	 */
	private void updateProgress(Handler handler, String state, String detail, int percent, int notificationId, String downloadUrl) {
		if (handler != null) {
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString(MSG_UPDATE_TXT, state);
			bundle.putInt(MSG_UPDATE_PERCENT, percent);
			bundle.putInt(MSG_NOTIFICATION_ID, notificationId);
			bundle.putString(MSG_DL_URL, downloadUrl);
			bundle.putString(MSG_DETAIL, detail);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Posting with the same notification id replaces that download's earlier notification rather
	 * than adding a new one.
	 */
	private void notifyStatusBar(String msgTxt, String detail, String progTxt, int percent, int notificationId) {
		Notification updateNotify = new Notification((percent == 100) ? R.drawable.icon : android.R.drawable.stat_sys_download, progTxt, System.currentTimeMillis());
		
		NotificationManager updateNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		RemoteViews updateContentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		
		updateContentView.setImageViewResource(R.id.dl_icon, R.drawable.icon);
		updateContentView.setTextViewText(R.id.dl_text, msgTxt + ((detail == null) ? "" : " ( " + detail + " )"));
		// The progress bar's maximum is 100, so percent is used directly.
		updateContentView.setProgressBar(R.id.dl_progress, 100, percent, false);
		
		
		if (percent == 100) {
			Intent updateIntent = new Intent(Intent.ACTION_VIEW);
			// The file URI is built from the file name, matching the folder the download is saved
			// to.
			updateIntent.setDataAndType(Uri.parse("file:///sdcard/music/" + msgTxt), "audio/mp3" );
			PendingIntent pendingUpdateIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
			updateNotify.contentIntent = pendingUpdateIntent;
			
		} else {
			
			PendingIntent blankIntent = PendingIntent.getActivity(this, 0, 
					new Intent(this, ArticleListActivity.class), 0);
			updateNotify.contentIntent = blankIntent;
		}
		
		
			
		updateNotify.contentView = updateContentView;
		
		
		updateNotifyManager.notify(notificationId, updateNotify);
		
	}




}
