/*
 * Hosts the article list screen: onCreate builds either a phone list or a wide-screen grid bound
 * to ArticleListAdapter, reads the ad settings, and asks ContentUtils to load content, whose
 * completion comes back through MsgHandler into reloadContent. A bottom menu bar slides in and out
 * by animation, and the static flags isMenuVisible, mPortraitMenuState and mMenuLandscapeOverride
 * carry its state across orientation changes. resetMenuBar reapplies that state on create, on
 * window focus and on configuration change. Row clicks arrive through articleClicked and open the
 * details screen for a result, so that screen can close this one too. Background update alarms are
 * switched off while the screen is resumed and restored on pause.
 */
package com.obsadex.android.bw;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdManager;

import java.util.ArrayList;

/**
 * Shows the list (or grid) of articles along with a custom menu bar.
 */
public class ArticleListActivity extends Activity implements View.OnClickListener,
        ArticleListAdapter.ArticleClickListener {

    private ArticleListAdapter mListAdapter = null;
    private ImageView mRefreshBtn;
    private ImageView mShareAppBtn;
    private ImageView mSettingsBtn;
    private ImageView mAboutBtn;
    /**
     * Holds either the list or the grid view from the layout, as chosen by setupViews; typing it
     * as AdapterView lets both share the same code.
     */
    private AdapterView<ListAdapter> mListView = null;
    private ContentUtils mContentUtils;
    private TextView mLastUpdateTime = null;
    /**
     * Request code used by launchStory; onActivityResult only acts on this one.
     */
    public static final int LAUNCH_STORY = 1;
    /**
     * Result code ArticleDetailsActivity can return to make this screen finish as well.
     */
    public static final int RESULT_CLOSE = 2;
    public static final int RESULT_OK = 3;
    /**
     * Read from the WD_ADS setting in onCreate, then forced to false by setupViews on wide
     * landscape screens before it is passed to the adapter.
     */
    public static boolean mShowAds = false;
    public static ArrayList<Article> mArticles;
    /**
     * Current menu bar visibility, updated only when a slide animation ends.
     */
    public static boolean isMenuVisible = true;
    /**
     * Visibility to restore in portrait, and also in landscape once the user has toggled the bar
     * with the MENU key.
     */
    public static boolean mPortraitMenuState = true;
    /**
     * Set when the MENU key is pressed in landscape; from then on resetMenuBar keeps the current
     * visibility instead of hiding the bar.
     */
    public static boolean mMenuLandscapeOverride = false;
    /**
     * Cached display density; -1 means it has not been read yet, see getDensity.
     */
    private static float mDensity = -1;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Cleared so a new instance starts with the default per-orientation menu behaviour.
        mMenuLandscapeOverride = false;
        setContentView(R.layout.articlelist);

        // Setup buttons
        mRefreshBtn = (ImageView) findViewById(R.id.al_button_refresh);
        mShareAppBtn = (ImageView) findViewById(R.id.al_button_share_app);
        mSettingsBtn = (ImageView) findViewById(R.id.al_button_settings);
        mAboutBtn = (ImageView) findViewById(R.id.al_button_about);
        mRefreshBtn.setOnClickListener(this);
        mShareAppBtn.setOnClickListener(this);
        mSettingsBtn.setOnClickListener(this);
        mAboutBtn.setOnClickListener(this);

        ImageView closeIV = (ImageView) findViewById(R.id.al_close_img);
        closeIV.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finish();
            }
        });
        
        // Initialize article list adapter
        mListAdapter = new ArticleListAdapter(this);
        // Rows report clicks to articleClicked rather than opening details themselves, so the
        // details screen is started for a result.
        mListAdapter.setArticleClickListener(this);

        mContentUtils = ContentUtils.getInstance(this);

        // Setup AdMob
        mShowAds = mContentUtils.getSettings().getBoolean("WD_ADS", false);
        // A missing id leaves AdManager untouched, and any failure while setting the publisher id
        // is ignored.
        try {
            String admobId = mContentUtils.getSettings().getString("WD_ADMOB_ID", null);
            if (admobId != null)
                AdManager.setPublisherId(admobId);
        } catch (Exception ex) {}

        // Order matters here: mContentUtils must be set before refreshUpdateTime reads its
        // settings, and the adapter must exist before setupViews attaches it.
        refreshUpdateTime();
        setupViews();

        // Loading is asynchronous; completion or a kill signal arrives later in
        // MsgHandler.handleMessage.
        mContentUtils.loadContent(new MsgHandler(this), this, false);

        resetMenuBar();
    }

    // Initialize proper listview/gridview depending on tablet or phone
    private void setupViews() {
        try {
        	int width = this.getWindowManager().getDefaultDisplay().getWidth(); 
        	// The grid is used only when the display is wider than 900 pixels and wider than it is
        	// tall. For example, 1280x800 picks the grid and 800x1280 the list. Ads are switched
        	// off for the grid, and the unused view is hidden so only one shows.
        	if(width > 900 && width > this.getWindowManager().getDefaultDisplay().getHeight()) {
        		View v = findViewById(R.id.articlelist);
        		if (v != null)
        			v.setVisibility(View.GONE); 
	            mListView = (AdapterView<ListAdapter>) findViewById(R.id.articlegrid);
	            mShowAds = false;
        	} else {
        		View v = findViewById(R.id.articlegrid);
        		if (v != null)
        			v.setVisibility(View.GONE); 
	            mListView = (AdapterView<ListAdapter>) findViewById(R.id.articlelist);
        	}
        } catch (Exception ex) {
            // If anything above throws, the list view is used.
            mListView = (AdapterView<ListAdapter>) findViewById(R.id.articlelist);
        }
        mListView.setVisibility(View.VISIBLE);
        mListView.setAdapter(mListAdapter);
        // Passes the final ad flag so the adapter adds or drops its leading advert row.
        mListAdapter.setAdsEnabled(mShowAds);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Notification clearing, alarm disabling and tracking share one try block, so a failure in
        // one silently skips the rest.
        try {
            NotificationManager notifyMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears the notification posted under the articlelist layout id.
            notifyMgr.cancel(R.layout.articlelist);

            // Turn off background alarms while we are on the app
            AlarmUpdater.setNextAlarm(this, SettingsActivity.UPDATE_PERIOD_NEVER);

            TrackingUtils.trackPageView(this, "index", 0, null);
        } catch (Exception ex) {}
    }

    @Override
    protected void onPause() {
        super.onPause();
        TrackingUtils.syncTracking(this);

        // Turn on background alarms now that we are off the app
        SharedPreferences sharedPrefs = getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
        // Restores the user's update period, defaulting to never if none was saved.
        int minsSleep = sharedPrefs.getInt("WD_UPDATEFREQ_MINS", SettingsActivity.UPDATE_PERIOD_NEVER);
        AlarmUpdater.setNextAlarm(this, minsSleep);
    }

    // Update the timestamp displayed below the menu
    private void refreshUpdateTime() {
        if (mLastUpdateTime == null)
            mLastUpdateTime = (TextView) findViewById(R.id.al_lastupdate);
        // A value of -1 means no update has been recorded, and the label is blanked.
        long lastUpdateTime = mContentUtils.getSettings().getLong("WD_TIMESTAMP", -1);
        if (lastUpdateTime == -1)
            mLastUpdateTime.setText("");
        else
            mLastUpdateTime.setText(ContentUtils.getPubtimeString(this, lastUpdateTime));
    }

    // Called after loading new content is complete
    public void reloadContent() {
        // A null result leaves the adapter with its previous data; the adapter is reattached only
        // if the view has lost it.
        mArticles = mContentUtils.getArticles();
        if (mArticles != null) {
            mListAdapter.updateArticles(mArticles);
            if (mListView.getAdapter() == null)
                mListView.setAdapter(mListAdapter);
        }

        // Reset the title if available
        try {
            TextView mChannelTitle = (TextView) findViewById(R.id.al_title);
            // The title comes from the first channel's stored title and is left unchanged when
            // that title is missing.
            String chanText = mContentUtils.getSettings().getString("WD_CHANNEL_0_TITLE", null);
            if ((mChannelTitle != null) && (chanText != null)) {
                mChannelTitle.setText(chanText);
            }
        } catch (Exception ex) {}

        refreshUpdateTime();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Reapplied on regaining focus so the bar matches the state stored while another screen
    	// was on top.
    	if (hasFocus)
    	    resetMenuBar();
    }

    // Capture MENU key presses and show/hide our custom menu
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch(keyCode)
        {
            // Toggling in landscape sets the override, so resetMenuBar will not hide the bar again
            // on the next focus change or rotation.
            case KeyEvent.KEYCODE_MENU:
                //  Show / hide our custom menu bar
            	if (isPortrait() == false)
            	    mMenuLandscapeOverride = true;		
                setMenuVisibility(!isMenuVisible, false);
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    // Animate the hide/show of the custom menu bar
    private void setMenuVisibility(final boolean visible, boolean instant) {
        final RelativeLayout rl = (RelativeLayout) findViewById(R.id.al_menubar);
        // The slide distance is 47 dp in pixels, e.g. 70.5 at density 1.5. The list padding uses
        // it truncated to 70 so the bar does not cover the last row.
        final float animDist = 47 * getDensity();
        
        // Only animate if the menu bar is not already in the requested state
        if (!((visible&&(rl.isEnabled())) || ((!visible) && (!rl.isEnabled())))) {
        	// Padding is removed before hiding starts, but added only after showing completes.
        	if (!visible)
            	mListView.setPadding(0, 0, 0, 0);
            TranslateAnimation ta; 
            if (!visible)
            	ta = new TranslateAnimation(0,0, 0, animDist);
            else
            	ta = new TranslateAnimation(0,0, animDist, 0);
            // An instant change still waits one second and then jumps with zero duration, giving
            // the layout time to settle after create or rotation.
            if (instant)
            	ta.setStartOffset(1000);
            // Fill-after keeps the bar drawn at its translated position while the view itself
            // stays put, so clickability is toggled by hand when the animation ends.
            ta.setFillAfter(true);
            ta.setFillEnabled(true);
            ta.setDuration(instant ? 0 : 200);
            ta.setAnimationListener(new Animation.AnimationListener() {
    			public void onAnimationStart(Animation animation) {}
    			public void onAnimationRepeat(Animation animation) {}
    			public void onAnimationEnd(Animation animation) {
    				// Remember the user's menu state for the current
    				// portrait/landscape orientation.
    				if (isPortrait() || mMenuLandscapeOverride)
    				    mPortraitMenuState = visible;
                    if (visible)
                        mListView.setPadding(0, 0, 0, (int)animDist);
                    isMenuVisible = visible;
                    rl.setEnabled(isMenuVisible);
                    rl.setClickable(isMenuVisible);
                    findViewById(R.id.al_button_about).setClickable(isMenuVisible);
                    findViewById(R.id.al_button_settings).setClickable(isMenuVisible);
                    findViewById(R.id.al_button_share_app).setClickable(isMenuVisible);
                    findViewById(R.id.al_button_refresh).setClickable(isMenuVisible);
                }
            });
            // The drop shadow slides with the same animation so it stays attached to the bar.
            findViewById(R.id.al_dropshadow_btm).startAnimation(ta);
            rl.clearAnimation();
            rl.startAnimation(ta);
        } else {
            mListView.setPadding(0, 0, 0, visible ? (int)animDist : 0);
        }
    }

    // Handle button clicks
    public void onClick(View v) {
        if (v == mRefreshBtn) {
            // A refresh reports back through a new MsgHandler, just like the initial load.
            mContentUtils.updateContent(new MsgHandler(this), this);
        } else if (v == mShareAppBtn) {
            TrackingUtils.trackButtonClick(this, "app_share");
            Intent defineIntent = new Intent(android.content.Intent.ACTION_SEND);  
            defineIntent.setType("text/plain");
            defineIntent.putExtra(android.content.Intent.EXTRA_TEXT,
            		getString(R.string.share_app_url) + getString(R.string.siteid));
            startActivity(defineIntent);
        } else if (v == mSettingsBtn) {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            startActivity(settingsIntent);
        } else if (v == mAboutBtn) {
            Intent aboutIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutIntent);
        }
    }

    // Launch article details screen
    public void launchStory(int id)
    {
    	Intent defineIntent = new Intent(this, ArticleDetailsActivity.class);
        defineIntent.putExtra("LOAD_ARTICLE", id);
        defineIntent.putExtra("PARENT_LISTVIEW", true);
        // Started for a result so onActivityResult can close this screen when details returns
        // RESULT_CLOSE.
        startActivityForResult(defineIntent,LAUNCH_STORY);
    }

    // Capture onResult from ArticleDetailsActivity so we can check for any menu
    // items that close ourselves as well (up/home)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode){
            case LAUNCH_STORY: 
                if(resultCode==RESULT_CLOSE){
                    finish();
                }
                break;
            default:
                break;
        }
    }

    // When the user rotates the screen, we need to refresh our views
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Views are rebuilt here, so a rotation can switch between list and grid without
        // recreating the activity.
        setupViews();
        resetMenuBar();
    }

    // Restore the menu bar state appropriate for the current orientation
    private void resetMenuBar() {
        boolean showMenu;
        // There are three cases. After a landscape MENU toggle, the current visibility is kept. In
        // portrait, the stored portrait state is restored. Otherwise, in landscape, the bar is
        // hidden.
        if (mMenuLandscapeOverride)
        	showMenu = isMenuVisible;
        else {
            if (isPortrait()) {
                showMenu = mPortraitMenuState;
            }
            else {
                showMenu = false;
            }
        }
        // Applied with the instant variant, which jumps after the one-second start offset.
        setMenuVisibility(showMenu, true);
    }

    // Returns true if the current display is in portrait mode
    public boolean isPortrait() {
        Display defDisplay = getWindowManager().getDefaultDisplay();
        // A square display counts as landscape, since only a strictly narrower width counts as
        // portrait.
        return (defDisplay.getWidth() < defDisplay.getHeight()); 
    }

    // Get the screen density based on the default display (usually the only
    // display for Android so this is fine).
    public float getDensity() {
        // Read once; the static cache is shared by all instances.
        if (mDensity == -1) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mDensity = metrics.density;
        }
        return mDensity;
    }

    @Override
    public void articleClicked(int itemId) {
        launchStory(itemId);
    }

    /**
     * Handler passed to ContentUtils; its messages carry boolean flags in their data bundle.
     */
    private class MsgHandler extends Handler {
        Context mContext = null;

        public MsgHandler(Context context) {
            mContext = context;
        }

        @Override
        public void handleMessage(Message msg)
        {
            if ((msg != null) && (msg.getData() != null)) {
                // After new content is loaded, the list is refreshed and RotationService is
                // started.
                if (msg.getData().getBoolean("update_complete", false)) {
                    reloadContent();
                    Intent forceUpIntent = new Intent(mContext, WidgetDroid.RotationService.class);
                    startService(forceUpIntent);
                } else if (msg.getData().getBoolean("killswitch", false)) {
                    Intent killIntent = new Intent(mContext, KillSwitchActivity.class);
                    startActivity(killIntent);
                    finish();
                }
            }
        }
    }
}
