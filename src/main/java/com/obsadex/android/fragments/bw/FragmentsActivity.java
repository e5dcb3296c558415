/*
 * Runs a two-pane screen: a list fragment and a details fragment placed into the frag_list and
 * frag_details containers, plus a list adapter whose article clicks go to the list fragment.
 * onCreate starts an asynchronous load through ContentUtils and passes it a MsgHandler. When that
 * handler gets an update_complete message it calls reloadContent, which pulls the articles from
 * ContentUtils into the adapter and asks the list fragment to show the launch article, then starts
 * the widget service. A killswitch message instead opens KillSwitchActivity and closes this one.
 * Action bar items share the current article, refresh, or open the about and settings screens.
 */
package com.obsadex.android.fragments.bw;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import com.obsadex.android.bw.Article;
import com.obsadex.android.bw.ArticleListAdapter;
import com.obsadex.android.bw.ContentUtils;
import com.obsadex.android.bw.KillSwitchActivity;
import com.obsadex.android.bw.R;
import com.obsadex.android.bw.TrackingUtils;
import com.obsadex.android.bw.WidgetDroid;

import java.util.ArrayList;

public class FragmentsActivity extends Activity {
	private ContentUtils mContentUtils;
	private ArrayList<Article> mArticles;
	private ArticleListFragment mAListFragment;
	private ArticleDetailsFragment mADetailsFragment;
	private ArticleListAdapter mListAdapter;
	private MenuItem mMenuShareItem;
	private MenuItem mMenuSettingsItem;
	private MenuItem mMenuAboutItem;
	private MenuItem mMenuRefreshItem;
	
	/**
	 * Position of the article to show after the first content load, taken from the launching
	 * intent; reset to 0 once used.
	 */
	private int mLaunchArticle = 0;
	
	public static final String INTENT_LOAD_ARTICLE_ID = "LOAD_ARTICLE";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Window features must be requested before setContentView, which is why this comes first
    	// in onCreate.
    	getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
    	ActionBar actionBar = getActionBar();
    	actionBar.setDisplayUseLogoEnabled(true);
    	actionBar.setDisplayShowTitleEnabled(false);

    	if (getIntent() != null) {
    		mLaunchArticle = getIntent().getIntExtra(INTENT_LOAD_ARTICLE_ID, 0);
    	}
    	
    	mContentUtils = ContentUtils.getInstance(this);

    	// link the view
        setContentView(R.layout.fragment_layout);
        
        mAListFragment = new ArticleListFragment();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.frag_list, mAListFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
        
        // The details fragment starts on the first article, if ContentUtils already has articles
        // when its view is created.
        mADetailsFragment = ArticleDetailsFragment.newInstance(this, 0);
        ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.frag_details, mADetailsFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();


        mListAdapter = new ArticleListAdapter(this);
        mListAdapter.setArticleClickListener(mAListFragment);

        // asynchronous loading of articles list and auxiliary info
        mContentUtils.loadContent(new MsgHandler(this), this, false);
    }
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items are kept in fields because onOptionsItemSelected tells them apart by identity
        // rather than by id.
        mMenuRefreshItem = menu.add("Refresh Button");
        mMenuRefreshItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mMenuRefreshItem.setIcon(R.drawable.button_refresh_selector);
        
        mMenuShareItem = menu.add("Share Button");
        mMenuShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mMenuShareItem.setIcon(R.drawable.button_sharearticle_selector);
        
        mMenuSettingsItem = menu.add("Settings Button");
        mMenuSettingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mMenuSettingsItem.setIcon(R.drawable.button_settings_selector);

        mMenuAboutItem = menu.add("About Button");
        mMenuAboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mMenuAboutItem.setIcon(R.drawable.button_about_selector);
        
        return true;
    }
    
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	if (item == mMenuShareItem) {
    		if (mADetailsFragment != null) {
    			String shareLink = mADetailsFragment.getShareLink();
    			// A null or empty link from the details fragment shows a toast instead of opening
    			// the share sheet.
    			if (shareLink != null && shareLink.length() > 0) {
    				TrackingUtils.trackButtonClick(this, "article_share");
					Intent defineIntent = new Intent(android.content.Intent.ACTION_SEND);
					defineIntent.setType("text/plain");
					defineIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareLink);
					startActivity(defineIntent);
    			} else {
    				Toast.makeText(FragmentsActivity.this, "No link available to share", Toast.LENGTH_SHORT).show();
    			}
    		}
    	} else if (item == mMenuRefreshItem) {
    		// Each refresh passes a fresh MsgHandler, so its completion arrives through the same
    		// handleMessage path as the first load.
    		mContentUtils.updateContent(new MsgHandler(this), this);
    	} else if (item == mMenuAboutItem) {
    		Intent aboutIntent = new Intent(FragmentsActivity.this, AboutDialogActivity.class);
    		startActivity(aboutIntent);
    	} else if (item == mMenuSettingsItem) {
    		Intent settingsIntent = new Intent(FragmentsActivity.this, SettingsDialogActivity.class);
    		startActivity(settingsIntent);
    	}
    	
		return true;
	}
    
	
	/**
	 * Called when the content is updated, to force all content-dependent views
	 * to reload from the content utilities class.
	 */
    public void reloadContent() {
    	mArticles = mContentUtils.getArticles();
    	
    	// Hand the new articles to the list adapter
    	mListAdapter.updateArticles(mArticles);
    	// The adapter is attached only on the first reload; later reloads only replace its data.
    	if (mAListFragment.getListAdapter() == null) {
    		mAListFragment.setListAdapter(mListAdapter);
    	}
    	
    	mAListFragment.showDetails(mLaunchArticle);
    	// Reset so later refreshes show position 0 rather than the article the activity was
    	// launched for; e.g. launched with LOAD_ARTICLE 3, the first reload shows 3 and the next
    	// shows 0.
    	mLaunchArticle = 0;
	}
    
	/**
     * Should be run on the handler thread
     *
     */
    private class MsgHandler extends Handler {
    	Context mContext = null;
    	
    	public MsgHandler(Context context) {
    		mContext = context;
    	}
    	
		@Override
		public void handleMessage(Message m) {
			// Messages without a data bundle are ignored; update_complete is checked before
			// killswitch, so a bundle with both only reloads.
			if (m == null || m.getData() == null) return;
            if (m.getData().getBoolean("update_complete", false)) {

            	reloadContent();

            	// Tell the widget to update itself
            	Intent forceUpIntent = new Intent(mContext, WidgetDroid.RotationService.class);
            	startService(forceUpIntent);
            	
            } else if (m.getData().getBoolean("killswitch", false)) {
            	Intent killIntent = new Intent(mContext, KillSwitchActivity.class);
                startActivity(killIntent);
                
            	// Finishing after starting KillSwitchActivity leaves that activity on top with
            	// this screen removed from the back stack.
            	finish();
            }
		}
    }
}
