/*
 * Keeps a home-screen widget cycling through up to five articles stored in SharedPreferences.
 * onUpdate starts RotationService, which builds RemoteViews for the next article on a background
 * thread, pushes them to every instance of this provider, and asks for a one-shot alarm that
 * restarts the service ten seconds later. While the screen is off, the service registers a
 * screen-on receiver instead of setting the alarm, and rotation resumes when that broadcast
 * arrives. The static mWidgetActive flag is set by the enable, disable and delete callbacks and
 * gates every scheduling call. Static helpers give a screen size class, a cached user agent string
 * and the screen state.
 */
package com.obsadex.android.bw;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.obsadex.android.fragments.bw.FragmentsActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class WidgetDroid extends AppWidgetProvider {

	/**
	 * Size classes returned by getScreenSize; SIZE_LARGE_HONEYCOMB takes the place of SIZE_LARGE
	 * on API 11 and above.
	 */
	public static final int SIZE_SMALL = 0;
	public static final int SIZE_MEDIUM = 1;
	public static final int SIZE_LARGE = 2;
	public static final int SIZE_LARGE_HONEYCOMB = 3;
	
	public static final String IN_FULL_ARTICLE = "in_full_article";
	
	public static final String KEY_USERAGENT = "WD_USERAGENT";
	/**
	 * Holds the index last shown, kept in the range 0 to NUM_ARTICLES_TO_ROTATE - 1 by
	 * buildUpdate.
	 */
	public static final String KEY_CURRENT_WIDGET_ARTICLE = "WD_CURRENT_ARTICLE";
	public static final String KEY_WIDGET_INSTALLED = "WD_INSTALLED"; 
	public static final String KEY_UPDATEFREQ_MINS = "WD_UPDATEFREQ_MINS";
	public static final String KEY_NUM_ARTICLES = "WD_NUMARTICLES";
	public static final String KEY_ADS = "WD_ADS";
	public static final String KEY_WIDGET_POWER_SAVING = "WD_WIDGET_POWER_SAVING";
	public static final String KEY_ADMOB_ID = "WD_ADMOB_ID";
	public static final String KEY_TIMESTAMP = "WD_TIMESTAMP"; 
	/**
	 * Per-article keys get the article index appended, so KEY_TITLE for article 3 is read as
	 * "WD_TITLE3"; media links also append "_" and the link number, as in "WD_MEDIALINK3_0".
	 */
	public static final String KEY_TITLE = "WD_TITLE";
	public static final String KEY_LINK = "WD_LINK";
	public static final String KEY_BODY = "WD_BODY";
	public static final String KEY_PUBL = "WD_PUBL";
	public static final String KEY_FAVURL = "WD_FAVURL";
	public static final String KEY_THUMBURL = "WD_IMGURL";
	public static final String KEY_BIGIMGURL = "WD_BIGIMGURL";
	public static final String KEY_TRACK = "WD_TRACK";
	public static final String KEY_SHARE_LINK = "WD_SHARELINK";
	public static final String KEY_CHANNEL_0_TITLE = "WD_CHANNEL_0_TITLE";
	public static final String KEY_NUM_MEDIALINKS = "WD_NUM_MEDIALINKS";
	public static final String KEY_MEDIALINK = "WD_MEDIALINK";	
	public static final String KEY_SITEID = "WD_SITEID";
	public static final String KEY_PUBMSAGO = "WD_PUBMSAGO";
	public static final String KEY_KILLSWITCH = "WD_KILLSWITCH";
	
	public static final String CHECK_UPDATE = "CHECK_UPDATE";
	public static final String FORCE_UPDATE = "FORCE_UPDATE";
	
	public static final String PREFS_NAME = "WIDGET_DROID";
	/**
	 * The modulus of the rotation index, so articles 0 to 4 take turns.
	 */
	private static final int NUM_ARTICLES_TO_ROTATE = 5;

	/**
	 * Filled lazily by getUserAgent and reused for the rest of the process.
	 */
	public static String USER_AGENT = null;
	public static final String FAKE_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 1.5; en-us; T-Mobile G1 Build/CRB43) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The ids are not used; the service updates by ComponentName, which redraws every placed
        // instance at once.
        context.startService(new Intent(context, RotationService.class));
	}
	
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		mWidgetActive = true;
	}
	
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		mWidgetActive = false;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Rotation goes on while another of this provider's widgets is still placed.
		mWidgetActive = hasWidgets(context);
	}

	/**
	 * Starts true, so a new process will schedule rotation before any enable callback arrives;
	 * scheduleArticleRotation sets no alarm while it is false.
	 */
	static boolean mWidgetActive = true;

	/** Whether any of this provider's widgets is still placed. */
	static boolean hasWidgets(Context context) {
		return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetDroid.class)).length > 0;
	}

	public static class RotationService extends Service {
		/**
		 * Static so that a later onStart or onDestroy can unregister the receiver left behind by
		 * an earlier start.
		 */
		static BroadcastReceiver mReceiver;		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
        @Override
        public void onStart(Intent intent, int startId) {
        		final Context context = this;
        		final Service thisService = this;
        		// onStart returns at once, and the thread calls stopSelf itself once the next
        		// rotation is arranged.
        		Thread updaterThread = new Thread() {
        			public void run() {        			
        				RemoteViews updateViews = buildUpdate(context);
        				if (updateViews != null) {
        					try {
        						ComponentName thisWidget = new ComponentName(context, WidgetDroid.class); 
        						AppWidgetManager manager = AppWidgetManager.getInstance(context); 
        						if (thisWidget != null && manager != null && updateViews != null)
        							manager.updateAppWidget(thisWidget, updateViews);
        						// With the screen on, the next alarm is set right away; otherwise
        						// control falls through to wait for screen-on, so no ten-second
        						// wakeups occur while the display is dark.
        						boolean screenOn = isScreenOn(context);
        						if (screenOn) {
        							scheduleArticleRotation(context);
        							thisService.stopSelf();
        							return;
        						}
        					} catch (Exception e) {
        						Log.e("WidgetDroid", "Update Service Failed to Start", e);
        						return;
        					}

        					try {
								// A receiver from an earlier off-screen update goes first, so only one waits.
								if (mReceiver != null) try {context.unregisterReceiver(mReceiver);} catch (Exception e) {}
								mReceiver = new BroadcastReceiver() {
								    public void onReceive(Context context, Intent intent) {
								        if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
								        	//turn on the timer again, unless the widgets were removed meanwhile
											mWidgetActive = hasWidgets(context);
											try {scheduleArticleRotation(context);} catch (Exception e) {}										
								        	try {context.unregisterReceiver(mReceiver);} catch (Exception e) {}
											// stopSelf leads to onDestroy, which schedules once
											// more; because both calls use an equal PendingIntent,
											// AlarmManager replaces the first alarm instead of
											// adding a second.
											thisService.stopSelf();
								        }
								 }};								
								context.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON)); 
        					}
        					catch (Exception e) {}
        				}
        			}
        		};
        		
        		updaterThread.start();
        }
        
		@Override
		public void onDestroy() {
			super.onDestroy();
			if (mReceiver != null) 
				try{unregisterReceiver(mReceiver);} catch (Exception e) {}
			// Scheduling here keeps rotation going however the service ends, and the screen-on
			// receiver is dropped first so nothing waits for a broadcast after the service is
			// gone.
			try {scheduleArticleRotation(this);} catch (Exception e) {}			
		}

		/**
		 * Advances the stored index, fills a fresh RemoteViews with title, body, time, play button
		 * and image, then attaches the click intent. An exception while filling is logged, and the
		 * partly filled views are still returned with their click intent.
		 */
		public RemoteViews buildUpdate(Context context) {
			RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget);
			Article thisArticle;
			SharedPreferences settings = getSharedPreferences(WidgetDroid.PREFS_NAME, Context.MODE_PRIVATE);
			
			boolean killSwitched = settings.getBoolean(WidgetDroid.KEY_KILLSWITCH, false);
			//get the current article
			int articleToLoad = settings.getInt(WidgetDroid.KEY_CURRENT_WIDGET_ARTICLE, 0) + 1;			
			// Example: a stored index of 4 becomes 5 % 5 = 0, wrapping to the first article; with
			// nothing stored the default 0 gives 1 as the first article shown.
			articleToLoad = articleToLoad % NUM_ARTICLES_TO_ROTATE;
			
			try {
				//save the next article ID
				SharedPreferences.Editor editor = settings.edit();					
				editor.putInt(KEY_CURRENT_WIDGET_ARTICLE, articleToLoad);
				// The index is saved before loading, so a failure below still moves the next
				// rotation on.
				editor.commit();
				
				thisArticle = new Article(this, articleToLoad);

				//see if we've been remotely "killed"
										
				if (killSwitched) {
					thisArticle.setTitle(getString(R.string.kill_dialog_title));
					thisArticle.setPubMillis(System.currentTimeMillis()-1);
				} 
				else {						
					//CHeck to see if there is any stored content
					if (settings == null || settings.getLong(KEY_TIMESTAMP, 0) == 0 || settings.getInt(KEY_NUM_ARTICLES, 0) < 1) {			
						thisArticle.setPublisher(getString(R.string.loading_title));
						thisArticle.setTitle(getString(R.string.loading));
						thisArticle.setPubMillis(System.currentTimeMillis()-1);						
						Intent updateServiceIntent = new Intent(context, AlarmUpdater.UpdateService.class);
						startService(updateServiceIntent);
						
					} else {
						
						//here we have stored content, so lets use it						
						if (settings.getString(KEY_PUBL+articleToLoad, null) == null)
							articleToLoad = 0;
						thisArticle.setPublisher(settings.getString(KEY_PUBL+articleToLoad, getString(R.string.loading_title)));
						thisArticle.setTitle(settings.getString(KEY_TITLE+articleToLoad, getString(R.string.loading)));
						thisArticle.setBody(settings.getString(KEY_BODY+articleToLoad, ""));
						thisArticle.setFavIconUrl(settings.getString(KEY_FAVURL+articleToLoad, null));
						thisArticle.setThumbUrl(settings.getString(KEY_THUMBURL+articleToLoad, null));
						thisArticle.setBigImageUrl(settings.getString(KEY_BIGIMGURL+articleToLoad, null));			
						thisArticle.setTrackUrl(settings.getString(KEY_TRACK+articleToLoad, null));
						thisArticle.setPubMillis(settings.getLong(KEY_PUBMSAGO+articleToLoad, 0));
						if (settings.getInt(KEY_NUM_MEDIALINKS+articleToLoad, 0) > 0) {
							// Only the first media link of an article is read.
							thisArticle.addAudioLink(settings.getString(KEY_MEDIALINK+articleToLoad+"_"+0, null));
						}
					}
				}
								
				//Set the Title
				String title = "";
				if (thisArticle.getTitle() == null)
					title = "";
				else 
					title = thisArticle.getTitle();
				// Titles longer than 100 characters are cut to 100 plus "...", for example 130
				// characters become 103; the body is treated the same way at 200.
				if (title.length() > 100) title = title.substring(0, 100)+"...";
				updateViews.setTextViewText(R.id.wid_article_title, title);
				
				//Set the Body
				try {
					String body = "";
					if (thisArticle.getBody() == null)
						body = "";
					else
						body = thisArticle.getBody();
					if (body.length() > 200) body = body.substring(0, 200) + "...";
					updateViews.setTextViewText(R.id.wid_article_body, body);
				} catch (Exception e) {}
				
				//Set the Published time (x mins ago) 
				String pubtimeStr = thisArticle.getPubtimeString();
				updateViews.setTextViewText(R.id.wid_article_pubtime, pubtimeStr);															
				
				if (thisArticle.getAudioLinks() != null && thisArticle.getAudioLinks().size() > 0) {
					//If the article is already downloaded, allow the user to launch it with another player
					String targetFile = "/sdcard/music/" + HttpUtils.getFilenameFromUrl(thisArticle.getAudioLinks().get(0));
					File targetFileObj = new File(targetFile);
					PendingIntent dlPendingIntent = null;
					if (targetFileObj.exists()) {
						try {
							Intent outsideIntent = new Intent(android.content.Intent.ACTION_VIEW);
							outsideIntent.setDataAndType(Uri.fromFile(targetFileObj), "audio/mp3");
							updateViews.setImageViewResource(R.id.wid_playbtn, R.drawable.playicon);
							dlPendingIntent = PendingIntent.getActivity(context, 0, outsideIntent, 0);
						} catch (Exception e) {
							Log.d("bw", "Error finding player for audio", e);
						}
					} else {
						//Or, download the podcast
						Intent downloadIntent = new Intent(context, DownloadService.class);
						downloadIntent.putExtra("download_url", thisArticle.getAudioLinks().get(0));
						updateViews.setImageViewResource(R.id.wid_playbtn, R.drawable.dlicon);
						// The intent differs only in its extra, so the URL shown now replaces the one kept.
						dlPendingIntent = PendingIntent.getService(context, 0, downloadIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					}
										
					updateViews.setViewVisibility(R.id.wid_playbtn, View.VISIBLE);
					if (dlPendingIntent != null) {						
						updateViews.setOnClickPendingIntent(R.id.wid_playbtn, dlPendingIntent);
					}					
				} else {
					updateViews.setViewVisibility(R.id.wid_playbtn, View.GONE);
				}
				
				if (thisArticle.getWidgetImageUrl() == null) {
					updateViews.setViewVisibility(R.id.wid_article_img, View.GONE);					
				} else {
					Bitmap thumb = thisArticle.getWidgetImage();		
					// A bitmap 5 pixels wide or narrower counts as no image, and the view is
					// hidden.
					if (thumb != null && thumb.getWidth() > 5) {								
						updateViews.setViewVisibility(R.id.wid_article_img, View.VISIBLE);
						updateViews.setImageViewBitmap(R.id.wid_article_img, thumb);
					} else {
						updateViews.setViewVisibility(R.id.wid_article_img, View.GONE);
					}
				}
									
			} catch (Exception e) {
				Log.e("WidgetDroid", "Error Updating Display", e);				
			}

			//Pending intent for clicking on the widget
			if (killSwitched) {
				Intent launchIntent = new Intent(context, LaunchActivity.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
				try {pendingIntent.cancel();} catch (Exception e) {}
				pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
				updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
			} else {
				if (LaunchActivity.isTabletVersion(this)) {
					//launch FragmentsActivity and set its starting index
					Intent launchIntent = new Intent(context, FragmentsActivity.class);
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					launchIntent.putExtra("LOAD_ARTICLE", articleToLoad);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
					try {pendingIntent.cancel();} catch (Exception e) {}
					pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
					updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
				} else {
					Intent launchIntent = new Intent(context, ArticleDetailsActivity.class);
					// The type takes part in intent matching, so this PendingIntent is kept apart
					// from any intent for the same activity that has no type.
					launchIntent.setType("xyz"); //dummy MIME type
					launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					launchIntent.putExtra("LOAD_ARTICLE", articleToLoad);
					PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
					try {pendingIntent.cancel();} catch (Exception e) {}
					pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
					updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);					
				}						
			}							
			
			return updateViews;
		}
	}

	private static int SCREEN_WIDTH = -1;
	private static int SCREEN_HEIGHT = -1;
	/**
	 * The dimensions are cached on the first call, and the class comes from the shorter side:
	 * 240x320 gives 240 and SIZE_SMALL, 320x480 gives SIZE_MEDIUM, and 480x800 gives SIZE_LARGE,
	 * or SIZE_LARGE_HONEYCOMB on API 11 and above. If reading the metrics fails, both values stay
	 * at -1, the result is SIZE_SMALL, and the next call tries again.
	 */
	public static int getScreenSize(Context context) {
		if (SCREEN_HEIGHT == -1 || SCREEN_WIDTH == -1)
			setScreenDims(context);
		int screenValue = Math.min(SCREEN_WIDTH, SCREEN_HEIGHT);
		if (screenValue <= 240) return SIZE_SMALL;
		if (screenValue <= 320) return SIZE_MEDIUM;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) return SIZE_LARGE_HONEYCOMB;
		return SIZE_LARGE;
	}
	
	private static void setScreenDims(Context context) {
		try {
			DisplayMetrics dm = new DisplayMetrics();
		    ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).
	    	getDefaultDisplay().getMetrics(dm);
		    SCREEN_WIDTH = dm.widthPixels;
		    SCREEN_HEIGHT = dm.heightPixels;
		} catch (Exception e) {}
	}
		
	/**
	 * Get the user agent.
	 * If this fails, just return some hardcoded value
	 */
	public static String getUserAgent(Context context) {		
		// The string is built once, from the release, the lowercased language and country, and the
		// device name, for example "Android 4.0; en-us; device" inside the template; any exception
		// during the build leaves FAKE_USER_AGENT cached instead.
		if (USER_AGENT == null) {
			try {
				StringBuffer mUserAgent = new StringBuffer();
				//VERSION
				String mVersionRelease = Build.VERSION.RELEASE;
				if (mVersionRelease.length() > 0) {
					mUserAgent.append(mVersionRelease);
				} else {
					// default to "1.0"
					mUserAgent.append("1.0");
				}			
		        
				// LANGUAGE
				mUserAgent.append("; ");
				Locale l = Locale.getDefault();
				String language = l.getLanguage();
				if (language != null) {
					mUserAgent.append(language.toLowerCase());
					String country = l.getCountry();
					if (country != null) {
						mUserAgent.append("-");
						mUserAgent.append(country.toLowerCase());
					}
				} else {
					// default to "en"
					mUserAgent.append("en");
				}
		        
				// MODEL
				String model = Build.DEVICE;
				if (model.length() > 0) {
					mUserAgent.append("; ");
					mUserAgent.append(model);
				}
		
				USER_AGENT = String.format("Mozilla/5.0 (Linux; U; Android %s) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2", mUserAgent);
			} catch (Exception e) {
				USER_AGENT = FAKE_USER_AGENT;
			}
		}
		return USER_AGENT;		
	}
	
	/**
	 * Schedule an article rotation in 10 seconds.
	 * Power saving only suppresses it below SDK 7.
	 * @param context
	 */
	public static void scheduleArticleRotation(Context context) {
		try {
			// An alarm is set only while mWidgetActive is true and either power saving is off or
			// Build.VERSION.SDK parses to 7 or more; if the parse fails, the exception is caught
			// and no alarm is set.
			if (mWidgetActive && (!context.getSharedPreferences(WidgetDroid.PREFS_NAME, Context.MODE_PRIVATE)
					.getBoolean(KEY_WIDGET_POWER_SAVING, false) || Double.parseDouble(Build.VERSION.SDK) >= 7.0)) {
				// Get the AlarmManager Service
				AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// Create an Intent to start the RotationService
				Intent rotationIntent = new Intent(context, RotationService.class);

				// Create an PendingIntent that holds the RotationService intent
				PendingIntent rotationPendingIntent = 
					PendingIntent.getService(context, 0, rotationIntent, 0);

				// Set a one-shot alarm
				alarmManager.set(AlarmManager.RTC_WAKEUP, 
						System.currentTimeMillis() +  10 * 1000, 
						rotationPendingIntent);
			}
		} catch (Exception e) {}
	}
    
	/**
	 * Returns true below SDK 7 and whenever the reflective call fails, so in those cases the
	 * service reschedules directly instead of waiting for screen-on.
	 */
	static boolean isScreenOn(Context context) {
        boolean screenOn = true;
        if (Double.parseDouble(Build.VERSION.SDK) >= 7.0) {	        
	        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
	       	try {
	       		Method isScreenOnMethod = pm.getClass().getDeclaredMethod("isScreenOn");
	       		screenOn = (Boolean)isScreenOnMethod.invoke(pm);
	       	} catch (Exception e) {}	
        }
        return screenOn;
	}	
}
