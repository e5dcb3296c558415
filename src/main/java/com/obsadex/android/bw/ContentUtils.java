/*
 * Keeps one process-wide list of articles and fills it either from shared preference entries keyed
 * by article index or, when none are stored, from a background HTTP update that shows a progress
 * dialog. The caller passes a Handler that gets a bundle with the update-complete flag. Messages
 * from the updater thread go to an inner handler, which updates or dismisses the dialog and
 * forwards completion or killswitch to the handler last given to updateContent. The articles,
 * settings and instance are static, so every caller shares them. The class also turns a
 * publication time into a localized "time ago" string.
 */
package com.obsadex.android.bw;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

public class ContentUtils {
	
	/**
	 * Bundle keys shared by the updater, the inner handler and callers' handlers; each message
	 * carries one flag or a progress text under these names.
	 */
	public final static String MSG_UPDATE_COMPL = "update_complete";
	public final static String MSG_UPDATE_PROGDLG = "update_progress";
	public final static String MSG_KILLSWITCH = "killswitch";
	public final static String MSG_CANCEL_PROGDLG = "cancel_progress";
	
	/**
	 * Localized "time ago" templates, each loaded on first use by getPubtimeString and then kept
	 * for the life of the process.
	 */
	private static String mYearsAgo;
	private static String mYearAgo;
	private static String mMonthsAgo;
	private static String mMonthAgo;
	private static String mDaysAgo;
	private static String mDayAgo;
	private static String mHoursAgo;
	private static String mHourAgo;
	private static String mMinsAgo;
	private static String mMinAgo;
	private static String mJustPubl;
	
	private static ContentUtils mContentUtils;
	/**
	 * Set by the constructor, so it reads the "WIDGET_DROID" preferences of the first context
	 * passed to getInstance.
	 */
	private static SharedPreferences mSettings;
	private Context mContext;
	/**
	 * Shown by updateContent and dismissed by MsgHandler or by the failure path of updateContent.
	 */
	private ProgressDialog mUpdateDlg = null;
	/**
	 * Target for the messages MsgHandler forwards; each call to updateContent replaces it.
	 */
	private Handler mActionHandler;
	/**
	 * The initial array of articles
	 * Populated either by storage or downloaded content
	 */
	private static ArrayList<Article> mArticles;
	
	private ContentUtils(Context cxt) {
		this.mContext = cxt;
		mSettings = mContext.getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
	}

	/**
	 * The context of the first call is kept; contexts passed in later calls are ignored.
	 */
	public static ContentUtils getInstance(Context cxt) {
		if (mContentUtils == null)
			mContentUtils = new ContentUtils(cxt);
		
		return mContentUtils;
	}
	
	/**
	 * Null until loadContent has run; the updater thread can replace the list at any time.
	 */
	public ArrayList<Article> getArticles() {
		
		return mArticles;
		
	}
	
	/**
	 * Loads from preferences when a reload is forced or the list does not exist yet, and starts a
	 * network update when nothing is stored; otherwise the existing list stays as it is.
	 */
	public void loadContent(Handler finishedHandler, Context cxt, boolean forceReload) {
		
		
		if (mArticles == null) {
			mArticles = new ArrayList<Article>();
			
			forceReload = true;
		}
		
		
		if (forceReload) {
			// -1 marks a count never saved; both -1 and 0 lead to a network update.
			int numStoredArticles = mSettings.getInt("WD_NUMARTICLES", -1);
			
			
			if (numStoredArticles < 1) {
				//no articles stored - force an update
				updateContent(finishedHandler, cxt);
			} else {
				// A reload starts from an empty list, so stored articles are not added twice.
				mArticles = new ArrayList<Article>();
				for (int i=0; i<numStoredArticles; i++) {
					Article thisArticle = getArticleObj(i);
					
					mArticles.add(thisArticle);
					
				}

			}
			
		}
		
		// Sent on every path, so callers can refresh from getArticles once it arrives.
		if (finishedHandler != null) {
			Message msg = finishedHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putBoolean(MSG_UPDATE_COMPL, true);
			msg.setData(bundle);
			finishedHandler.sendMessage(msg);
		}
		
	}

	
	
	/**
	 * Builds one article from the preference keys ending in its index. Missing strings become ""
	 * for title, publisher and body, null for URLs, and 0 for the publication time.
	 */
	public Article getArticleObj(int articleId) {
		Article thisArticle = new Article(mContext, articleId);
		
		thisArticle.setId(articleId);
		thisArticle.setTitle(mSettings.getString("WD_TITLE" + articleId, ""));
		thisArticle.setPublisher(mSettings.getString("WD_PUBL" + articleId, ""));
		String body = mSettings.getString("WD_BODY" + articleId, "");
		
		// Line breaks become newlines before the tags are stripped so they survive. Example:
		// "<p>Hi<br/>there</p>" becomes "<p>Hi\nthere</p>" and then "Hi\nthere".
		body = body.replaceAll("<br/>", "\n");
		body = body.trim();
		// The non-greedy match removes each tag on its own; '.' does not match a newline, so a tag
		// split across lines is left in place.
		body = body.replaceAll("\\<.*?\\>", ""); //strip html tags
		
		thisArticle.setBody(body);
		thisArticle.setFavIconUrl(mSettings.getString("WD_FAVURL" + articleId, null));
		thisArticle.setThumbUrl(mSettings.getString("WD_IMGURL" + articleId, null));
		thisArticle.setStoryUrl(mSettings.getString("WD_LINK" + articleId, null));
		thisArticle.setBigImageUrl(mSettings.getString("WD_BIGIMGURL" + articleId, null));
		thisArticle.setTrackUrl(mSettings.getString("WD_TRACK" + articleId, null));
		thisArticle.setShareLink(mSettings.getString("WD_SHARELINK" + articleId, null));
		thisArticle.setPubMillis(mSettings.getLong("WD_PUBMSAGO" + articleId, 0));

		// Media links are stored under "WD_MEDIALINK" plus the article index, "_" and the link
		// position, and are added in that order.
		int numMediaLinks = mSettings.getInt("WD_NUM_MEDIALINKS" + articleId, 0);
		if (numMediaLinks > 0) {
			for (int i=0; i<numMediaLinks; i++) {
				thisArticle.addAudioLink(mSettings.getString("WD_MEDIALINK" + articleId + "_" + i, null));
			}
		}

		return thisArticle;
	}
	
	/**
	 * Shows a cancelable, indeterminate dialog and starts a thread that replaces the article list
	 * with the result of HttpUtils. Progress and failure messages from HttpUtils reach MsgHandler
	 * through dialogHandler.
	 */
	public void updateContent(final Handler finishedHandler, final Context cxt) {
		//start a dlg msg handler -> republishes to finishedHandler
		mActionHandler = finishedHandler;
		
		// A Handler built with no looper binds to the calling thread's looper, so this method must
		// be called on a thread that has one, such as the UI thread.
		final Handler dialogHandler = new MsgHandler();
		
		
		try {
			
	        mUpdateDlg = ProgressDialog.show(cxt, null, cxt.getString(R.string.loading), true, true);
	        
	        Thread updaterThread = new Thread() {
	    		public void run() {
	    			HttpUtils httpUtils = new HttpUtils();
	        		// Runs off the UI thread; the list is replaced as a whole rather than filled
	        		// in place.
	        		mArticles = httpUtils.updateContent(cxt, mSettings, dialogHandler, null);
	        		
	        		// Sent once the HttpUtils call returns, whatever it reported through
	        		// dialogHandler.
	        		if (finishedHandler != null) {
	        			Message msg = finishedHandler.obtainMessage();
	        			Bundle bundle = new Bundle();
	        			bundle.putBoolean(MSG_UPDATE_COMPL, true);
	        			msg.setData(bundle);
	        			finishedHandler.sendMessage(msg);
	        		}
	        		
	    		}
	        };
	        updaterThread.start();
	        
		} catch (Exception e) {
			if (mUpdateDlg != null && mUpdateDlg.isShowing()) {
				mUpdateDlg.dismiss();
			}
		}
	}

	
/**
 * Translates updater messages into dialog changes and forwards the final outcome to
 * mActionHandler.
 */
private class MsgHandler extends Handler {
		
	   public MsgHandler() {
		   super();
		   
		   
	   }

	   @Override
	   public void handleMessage(Message msg) {
		   
			
		   if (msg != null && msg.getData() != null) {
			   
			   String updateProgressText = msg.getData().getString(MSG_UPDATE_PROGDLG);
			   
			   boolean doKillswitch = msg.getData().getBoolean(MSG_KILLSWITCH, false);
			   boolean doUpdateFinished = msg.getData().getBoolean(MSG_UPDATE_COMPL, false);
			   
			   // The order is killswitch, then completion, then progress text, then cancel; only
			   // the first matching flag takes effect.
			   if (doKillswitch) {
					
					if (mUpdateDlg != null && mUpdateDlg.isShowing()) {
						mUpdateDlg.dismiss();
		            	
		            }
					
					if (mActionHandler != null) {
						Message failMsg = mActionHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putBoolean(MSG_KILLSWITCH, true);
		 				failMsg.setData(bundle);
		 				mActionHandler.sendMessage(failMsg);
						
					}
					
			   } else if (doUpdateFinished) {
					
					if (mUpdateDlg != null && mUpdateDlg.isShowing()) {
						mUpdateDlg.dismiss();
		            	
		            }
					
					if (mActionHandler != null) {
						Message successMsg = mActionHandler.obtainMessage();
						Bundle bundle = new Bundle();
						bundle.putBoolean(MSG_UPDATE_COMPL, true);
		 				successMsg.setData(bundle);
		 				mActionHandler.sendMessage(successMsg);
						
					}
					
			   } else if (updateProgressText != null) {
					if (mUpdateDlg != null && mUpdateDlg.isShowing()) {
						mUpdateDlg.setMessage(updateProgressText);
			   	
			   		}
			   } else if (msg.getData().getBoolean(MSG_CANCEL_PROGDLG)) {
					
					if (mUpdateDlg != null && mUpdateDlg.isShowing()) {
						mUpdateDlg.dismiss();
		            	
		            }
					
			   }
		   }
			
   	}
	} //end msghandler
	
	
	
	
	
	/**
	 * Publication time string
	 * @param mContext
	 * @param pubTimeMillis
	 */
	public static String getPubtimeString(Context mContext, long pubTimeMillis) {
		// Minutes are turned into hours, then days, with 30-day months and 365-day years, and the
		// largest unit above zero wins. Example: 4,620 minutes gives 77 hours and 3 days, so the
		// days template gets "{number}" replaced by 3.
		StringBuffer timeString = new StringBuffer();
		
		
		// Any failure, such as a missing resource, returns whatever was appended so far, which may
		// be "".
		try {
			
			long diffMin = (System.currentTimeMillis() - pubTimeMillis) / 60000;
			int diffHours = ((int)diffMin/60);
			int diffdays = diffHours/24;
			int diffMonths = diffdays/30;
			int diffYears = diffdays/365;
			// Leaves only the minutes past the whole hours; this value is used only when the hours
			// are 0, where it equals the full difference.
			diffMin -= (diffHours * 60);

			if (diffYears > 0) {
				if (mYearAgo == null)
					mYearAgo = mContext.getString(R.string.time_year_ago);
				if (mYearsAgo == null)
					mYearsAgo = mContext.getString(R.string.time_years_ago);
				
				// Exactly 1 uses the singular text; above 1, every "{number}" in the plural
				// template is replaced.
				timeString.append(diffYears > 1 ? mYearsAgo.replaceAll("\\{number\\}", "" + diffYears) : mYearAgo);

			} else if (diffMonths > 0) {
				if (mMonthAgo == null)
					mMonthAgo = mContext.getString(R.string.time_month_ago);
				if (mMonthsAgo == null)
					mMonthsAgo = mContext.getString(R.string.time_months_ago);
				
				timeString.append(diffMonths > 1 ? mMonthsAgo.replaceAll("\\{number\\}", "" + diffMonths) : mMonthAgo);
			} else if (diffdays > 0) {
				if (mDayAgo == null)
					mDayAgo = mContext.getString(R.string.time_day_ago);
				if (mDaysAgo == null)
					mDaysAgo = mContext.getString(R.string.time_days_ago);
				timeString.append(diffdays > 1 ? mDaysAgo.replaceAll("\\{number\\}", "" + diffdays) : mDayAgo);
			} else if (diffHours > 0) {
				if (mHourAgo == null)
					mHourAgo = mContext.getString(R.string.time_hour_ago);
				if (mHoursAgo == null)
					mHoursAgo = mContext.getString(R.string.time_hours_ago);				
				timeString.append(diffHours > 1 ? mHoursAgo.replaceAll("\\{number\\}", "" + diffHours) : mHourAgo);
			} else if (diffMin > 0) {
				if (mMinAgo == null)
					mMinAgo = mContext.getString(R.string.time_min_ago);
				if (mMinsAgo == null)
					mMinsAgo = mContext.getString(R.string.time_mins_ago);
				timeString.append(diffMin > 1 ? mMinsAgo.replaceAll("\\{number\\}", "" + diffMin) : mMinAgo);
			} else {
				// Also reached when the publication time lies in the future, because every
				// difference is then 0 or below.
				if (mJustPubl == null)
					mJustPubl = mContext.getString(R.string.time_just_publ);
				
				timeString.append(mJustPubl);
			}
		} catch (Exception e) {}
		return timeString.toString();
	}

	
	public SharedPreferences getSettings() {
		
		return mSettings;
				
	}
	
	
}
