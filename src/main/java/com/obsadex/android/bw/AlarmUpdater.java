/*
 * Keeps a single one-shot alarm that starts UpdateService, using the refresh interval in minutes
 * stored in the WIDGET_DROID preferences. The receiver and the service both re-arm the alarm
 * through setNextAlarm, so each run schedules the next one. The service fetches content on a
 * background thread, posts a status-bar notification when new articles arrived, starts
 * WidgetDroid.RotationService to redraw widgets, and then stops itself.
 */
package com.obsadex.android.bw;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.IBinder;

/**
 * Receives broadcast requests to re-schedule the next update.
 * 
 */
public class AlarmUpdater extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// process elapsed alarm times
	    SharedPreferences sharedPrefs = context.getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
	    int minsSleep = sharedPrefs.getInt("WD_UPDATEFREQ_MINS", SettingsActivity.DEFAULT_UPDATE_PERIOD_MINS);
	    if (minsSleep != SettingsActivity.UPDATE_PERIOD_NEVER) {
	    	setNextAlarm(context, minsSleep);
	    }
	}
	
	public static void setNextAlarm(Context context, int inMins) {
		    // schedule next refresh according to user prefs
		    AlarmManager alarmMan = (AlarmManager)context.getSystemService(Service.ALARM_SERVICE);
		    Intent defineIntent = new Intent(context,UpdateService.class);
		    PendingIntent piWakeUp = PendingIntent.getService(context, 0, defineIntent, 0);
		    // Cancelling the matching PendingIntent first leaves at most one pending update; with
		    // UPDATE_PERIOD_NEVER the method only cancels.
		    alarmMan.cancel(piWakeUp);
		    if (inMins!=SettingsActivity.UPDATE_PERIOD_NEVER) {
		    	// One-shot wall-clock alarm, e.g. 30 minutes gives now + 1,800,000 ms; RTC does
		    	// not wake a sleeping device.
		    	alarmMan.set(AlarmManager.RTC, System.currentTimeMillis() + (inMins * 1000 * 60), piWakeUp);
		    }
	}
	
	public static class UpdateService extends Service {
		
		@Override
		public IBinder onBind(Intent intent) {
			return null;
		}
		
		@Override
		public void onStart(Intent inte, int startId) {
			
			final SharedPreferences sharedPrefs = getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
		    // Unlike onReceive, a missing setting here counts as never, so no alarm is re-armed.
		    int minsSleep = sharedPrefs.getInt("WD_UPDATEFREQ_MINS", SettingsActivity.UPDATE_PERIOD_NEVER);
		    if (minsSleep != SettingsActivity.UPDATE_PERIOD_NEVER) {
		    	setNextAlarm(this, minsSleep);
		    }
			
		    Thread updater = new Thread() {
		    	public void run() {
		    		// A one-element array lets updateContent hand back a count; starting at -1
		    		// means no notification unless a positive count is written.
		    		int[] numNewArticles = new int[] {-1};
		    		new HttpUtils().updateContent(UpdateService.this, sharedPrefs, null, numNewArticles);		    		
		    		
		    		if (numNewArticles[0]>0) {
			    		if (numNewArticles[0]==1) {
			    			notifyStatusBar(getString(R.string.newarticle), true);
			    		}
			    		else {
			    			// Puts the count in place of the {number} placeholder, e.g. 3 new
			    			// articles yields the newarticles text containing "3".
			    			notifyStatusBar(getString(R.string.newarticles).replaceAll("\\{number\\}", numNewArticles[0] + ""), true);
			    		}		    		
					}
		    		
		    		// then update widgets because articles have changed
		    		Intent defineIntent = new Intent(UpdateService.this,WidgetDroid.RotationService.class);
		    		startService(defineIntent);
		    		// onStart returns right after starting the thread, so the service stops only
		    		// after the fetch and the widget refresh request.
		    		stopSelf();
		    	}
		    };
		    updater.start();
		    
		}
		
	    final void notifyStatusBar(String text, boolean vibrate) {
	    	Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
	    	try {
	    		notification.ledARGB = Color.RED;	
	    		notification.ledOnMS = 500;
	    		notification.ledOffMS = 1000;
	    		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	    	} catch (Exception e) {
	    	}
	    	Intent intent = new Intent(this, ArticleListActivity.class);
	    	PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
	    	notification.setLatestEventInfo(this, getString(R.string.app_name), text, contentIntent);
	    	NotificationManager nManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	    	// A fixed id makes each new notification replace the previous one instead of stacking.
	    	nManager.notify(R.layout.articlelist, notification);
	    }
	}
	
}
