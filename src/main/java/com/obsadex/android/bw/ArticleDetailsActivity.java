/*
 * Shows one article at a time from a numbered series that ContentUtils supplies, with swipes,
 * trackball moves and buttons for stepping between articles, opening the story link, sharing, and
 * reaching other screens. onCreate either asks ContentUtils to refresh content, passing mHandler,
 * or loads the requested article directly. MsgHandler then receives refresh results, articles
 * loaded off the UI thread by showArticleInThread, and notices that a big image has finished
 * loading. Stepping between articles goes through animTransition: it copies the current article
 * into the "animout" views, shows the next one with showArticle, then slides both holders. Menu
 * bar state lives in static fields of ArticleListActivity, so it is shared with that screen.
 */
package com.obsadex.android.bw;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdManager;

import java.io.File;
import java.util.ArrayList;

/**
 * ArticleDetailsActivity is the activity used to display an article.
 *
 */
public class ArticleDetailsActivity extends Activity implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener, Animation.AnimationListener{
	/**
	 * Bundle key marking a message as an image-loaded notice; MsgHandler tests it before any other
	 * message kind.
	 */
	public final static String MSG_UPDATE_IMG = "update_image";
	/**
	 * Intent extra with the zero-based index of the article to open; a missing extra opens index
	 * 0.
	 */
	public final static String INTENT_LOAD_ARTICLE_ID = "LOAD_ARTICLE";
	/**
	 * Intent extra that is true when the list screen started this one; it decides whether home
	 * starts a new list or only finishes.
	 */
	public final static String INTENT_PARENT_LISTVIEW = "PARENT_LISTVIEW";
	private RelativeLayout fullArticleLayout = null;
	private ImageView closeButton = null;
	private TextView originalStoryLink = null;
	private TextView pubTime = null;
	private ImageView bigImage = null;
	private ImageView mBrandLogo;
	private ImageView defTextTop = null;
	private String link = null;
	private TextView articleNumber = null;
	/**
	 * Zero-based index of the shown article; it is the key passed to getArticleObj and the id
	 * compared against every handler message.
	 */
	private int articleNum = 0;
	/**
	 * Replaced from the WD_NUMARTICLES setting before articles are shown; nextArticle and the dot
	 * counters are bounded by it.
	 */
	private int totalArticles = 5;
	private ScrollView mScroller = null;
	private TextView defintionView = null;
	private TextView titleView = null;
	private GestureDetector mGesture = null;
	/**
	 * The "animout" views hold a copy of the outgoing article while it slides off screen;
	 * onAnimationEnd empties them.
	 */
	private TextView titleViewOut = null;
	private TextView defAnimOut = null;
	private TextView pubTimeAnimOut = null;
	private ImageView imgAnimOut = null;
	private ImageView defTextTopAnimOut = null;
	private LinearLayout mTextHolderView = null;
	private LinearLayout mTextOutHolderView = null;
	private TextView dots1 = null;
	private TextView dots2 = null;
	private TextView dots3 = null;
	private Article mArticle = null;
	/**
	 * Static cache of the screen density shared by every instance; -1 means it has not been read
	 * yet.
	 */
	private static float mDensity = -1;
	private Handler mHandler;
	private SharedPreferences mSettings = null;
	private LayoutInflater mLayoutInflator;
	private ContentUtils mContentUtils;
	private ImageView mHomeBtn;
	private ImageView mShareBtn;
	private ImageView mSettingsBtn;
	private ImageView mAboutBtn;
	private boolean mIsParentListView = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.article);
        mContentUtils = ContentUtils.getInstance(this);
		// Reset before the extras are read, so an activity started with no intent shows the first
		// article.
		articleNum = 0;
		if(getIntent() != null){
			articleNum = getIntent().getIntExtra(INTENT_LOAD_ARTICLE_ID, 0);	
			mIsParentListView = getIntent().getBooleanExtra(INTENT_PARENT_LISTVIEW, false);
			// When not opened from the list, the landscape override is cleared so resetMenuBar
			// falls back to the saved portrait menu state.
			if(!mIsParentListView)
				ArticleListActivity.mMenuLandscapeOverride = false;
		}
		titleView = (TextView) findViewById(R.id.fa_word_title);
		defintionView = (TextView)findViewById(R.id.fa_definition);
		// Optional view; every later use checks it for null.
		try {
			defTextTop =(ImageView)findViewById(R.id.fa_definition_top);
		} catch (Throwable t){
		}
		pubTime = (TextView)findViewById(R.id.fa_pubtime);
		originalStoryLink = (TextView)findViewById(R.id.originalStoryLink);
		if(originalStoryLink != null)
			originalStoryLink.setOnClickListener(this);
		bigImage = (ImageView)findViewById(R.id.fa_bigimage);
		if (bigImage != null){
			bigImage.setOnTouchListener(this);
			bigImage.setOnClickListener(this);
		}
		articleNumber = (TextView)findViewById(R.id.fa_articlenum);
		mGesture = new GestureDetector(this,this);
		titleViewOut = (TextView) findViewById(R.id.fa_word_title_animout);
		defAnimOut = (TextView) findViewById(R.id.fa_definition_animout);
		pubTimeAnimOut = (TextView) findViewById(R.id.fa_pubtime_animout);
		imgAnimOut = (ImageView) findViewById(R.id.fa_bigimage_animout);
		try {
			defTextTopAnimOut =(ImageView)findViewById(R.id.fa_definition_top_animout);
		} catch (Throwable t){
		}

		mScroller = (ScrollView)findViewById(R.id.fa_definitionScroller);
		// Touches on the scroller reach the gesture detector, so a fling over the text changes
		// article.
		mScroller.setOnTouchListener(this);
		dots1 = (TextView)findViewById(R.id.fa_dots1);
		dots2 = (TextView)findViewById(R.id.fa_dots2);
		dots3 = (TextView)findViewById(R.id.fa_dots3);
		mTextHolderView = (LinearLayout)findViewById(R.id.fa_text_holder);
		mTextOutHolderView = (LinearLayout)findViewById(R.id.fa_textout_holder);
		fullArticleLayout = (RelativeLayout) findViewById(R.id.fullarticle);
		
		mHomeBtn = (ImageView) findViewById(R.id.article_button_home);
		mShareBtn = (ImageView) findViewById(R.id.article_button_share);
		mSettingsBtn = (ImageView) findViewById(R.id.article_button_settings);
		mAboutBtn = (ImageView) findViewById(R.id.article_button_about);
		closeButton = (ImageView) findViewById(R.id.fa_close_img);
		mBrandLogo = (ImageView) findViewById(R.id.fa_brand_img);
		
		if(mHomeBtn != null)
			mHomeBtn.setOnClickListener(this);
		if(mShareBtn != null)
			mShareBtn.setOnClickListener(this);
		if(mSettingsBtn != null)
			mSettingsBtn.setOnClickListener(this);
		if(mAboutBtn != null)
			mAboutBtn.setOnClickListener(this);
		if(closeButton != null)
			closeButton.setOnClickListener(this);
		if(mBrandLogo != null)
			mBrandLogo.setOnClickListener(this);
		// Built on the UI thread, so messages posted from the load thread or the image listener
		// are handled on the UI thread.
		mHandler = new MsgHandler(this);
		if (mSettings == null)
			mSettings = this.getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
		try {
			// The ads holder follows the static flag that MsgHandler refreshes after each content
			// update.
			findViewById(R.id.fa_ads).setVisibility(ArticleListActivity.mShowAds ? View.VISIBLE : View.GONE);
		} catch (Exception e){
		}
		try {
			String admobId = mSettings.getString("WD_ADMOB_ID", null);
			if (admobId != null)
				AdManager.setPublisherId(admobId);
		} catch (Exception e){
		}
		try {
			TextView mChannelTitle =  (TextView) findViewById(R.id.fa_title);
			String chanText = mSettings.getString("WD_CHANNEL_0_TITLE", null);
			if(mChannelTitle != null && chanText!=null)
				mChannelTitle.setText(chanText);
		} catch (Exception e){
		}
		// A refresh runs when FORCE_UPDATE is set, or when CHECK_UPDATE is set and
		// isContentExpired is true. In that case nothing is shown yet and the first article
		// arrives through the update_complete message. Otherwise the stored article is shown at
		// once.
		if(getIntent() != null 
		 && (getIntent().getBooleanExtra("FORCE_UPDATE", false)
		 || (isContentExpired() && getIntent().getBooleanExtra("CHECK_UPDATE", false)))){
			mContentUtils.updateContent(mHandler, this); 
		} else {
			if(mSettings != null){
				// Falls back to 1 when the setting has never been stored.
				totalArticles = mSettings.getInt("WD_NUMARTICLES", 1);
				articleNumber.setText("1 / " + totalArticles);
				setArticleNumDots();
				mArticle = mContentUtils.getArticleObj(articleNum);
				showArticle(mArticle);
			}
			// mArticle can be null here if the lookup found nothing, and then a null tracking URL
			// is passed.
			TrackingUtils.trackPageView(this,"articlce",0,mArticle == null ? null : mArticle.getTrackUrl());
		}
		// Runs after the views are bound and restores the menu bar position without animation.
		resetMenuBar();
    }
    
    /**
     * Loads and shows the specified article in a thread
     * @param articleId
     */
    private void showArticleInThread(final int articleId) {
    	// The article lookup runs off the UI thread. Its fields are copied into a Bundle and
    	// posted to mHandler, whose default branch rebuilds the Article only if articleNum still
    	// equals this id, so a load that finishes after the user moved on is dropped.
    	Thread loadThread = new Thread(){
    		public void run(){
    			Article thisArticle = mContentUtils.getArticleObj(articleId);
    			Message msg = mHandler.obtainMessage();
    			Bundle b = new Bundle();
    			b.putInt("id", articleId);
    			b.putString("title_text", thisArticle.getTitle());
    			b.putString("pub_text", thisArticle.getPublisher());
    			b.putString("def_text", thisArticle.getBody());
    			b.putString("img_url", thisArticle.getThumbUrl());
    			b.putString("link_url", thisArticle.getStoryUrl());
    			b.putString("big_img_url", thisArticle.getBigImageUrl());
    			b.putString("track_url", thisArticle.getTrackUrl());
    			b.putLong("pubmsago", thisArticle.getPubMillis());
    			msg.setData(b);
    			mHandler.sendMessage(msg);
    		}
    	};
    	loadThread.start();
	}
    
    /**
     * Shows the specified article in the scrollview
     * @param article the article to show
     */
    private void showArticle(final Article article){
    	// A null article leaves the views untouched.
    	if(article != null){
    		// Scrolls to the top so each newly shown article starts at its beginning.
    		mScroller.fullScroll(ScrollView.FOCUS_UP);
    		setArticleNumDots();
    		final int thisArticleNum = article.getId();
    		// Uses the article's own zero-based id, shown one-based: id 2 of 5 reads "3 / 5".
    		articleNumber.setText(""+(thisArticleNum + 1) + " / " + totalArticles);
			titleView.setText(article.getTitle());
 			defintionView.setText(article.getBody());
			pubTime.setText(article.getPubtimeString());
			link = article.getStoryUrl();
			// The image and the text-beside-image bitmap stay hidden until a usable bitmap is
			// confirmed further down.
			bigImage.setVisibility(View.GONE);
			if(defTextTop != null)
				defTextTop.setVisibility(View.GONE);
			// The link row is shown only for a non-empty link that is not the literal text "null".
			originalStoryLink.setVisibility((link != null && link.length() != 0 && !"null".equals(link)) ? View.VISIBLE : View.GONE);
			
			// Links to the video site get the view_video label; all others get view_story.
			if (link != null && link.indexOf("youtube.com/")!=-1)
				originalStoryLink.setText(R.string.view_video);
			else
				originalStoryLink.setText(R.string.view_story);
				
			mScroller.computeScroll();
			final String imgUrl = article.getThumbUrl();
			LinearLayout mediaLinksHolder = (LinearLayout)findViewById(R.id.fa_medialinks);
			// The media rows are rebuilt from nothing on every call, so a redraw after rotation
			// does not duplicate them.
			mediaLinksHolder.removeAllViews();
			ArrayList<String> audioLinks = article.getAudioLinks();
			if(audioLinks != null){
				if(mLayoutInflator == null)
					mLayoutInflator = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				try{
					for(final String thisLink : audioLinks){
						View childView = mLayoutInflator.inflate(R.layout.mediaitemlayout, null);
						// Each audio link maps to a local path built from its file name. Tapping
						// the row plays that file if it exists; otherwise it hands the URL to
						// DownloadService.
						String fileUri = "/sdcard/music/"
										+ HttpUtils.getFilenameFromUrl(thisLink);
						final File audioFile = new File(fileUri);
						final ArticleDetailsActivity activity = this;
						childView.setOnClickListener(  new View.OnClickListener(){
							public void onClick(View v) {
								if(audioFile != null && audioFile.exists()){
									try{
										Intent playIntent = new Intent(Intent.ACTION_VIEW);
										playIntent.setDataAndType(Uri.fromFile(audioFile), "audio/mp3");
										startActivity(playIntent);
									} catch (Exception exc){
										Log.d("bw", "Error finding player for audio", exc);
									}
								} else {
									Intent defineIntent = new Intent(activity, DownloadService.class);
									defineIntent.putExtra("download_url", thisLink);
									startService(defineIntent);
								}
							}
						});
						String mp3Title = thisLink;
						int titleStart = thisLink.lastIndexOf('/');
						if(titleStart > -1 && titleStart < (thisLink.length()-2)){
							mp3Title = thisLink.substring( titleStart +1);
						}
						mp3Title = mp3Title.replaceAll("%20", " ");
						TextView mp3NameView = (TextView) childView.findViewById(R.id.media_filename);
						mp3NameView.setText(mp3Title);
						// Touches on the file name also feed the gesture detector, so swipes still
						// work over the media list.
						mp3NameView.setOnTouchListener(this);
						mediaLinksHolder.addView(childView );
						if(audioFile != null && audioFile.exists()){
							TextView mediaTitle = (TextView)childView.findViewById(R.id.media_title);
							mediaTitle.setText("Play Audio");
						}
					} 
				} catch (Exception exc){
					Log.d("BrandWidget", "Error", exc);
				}
				// A one-pixel grey line closes the list of audio rows.
				LinearLayout ll = new LinearLayout(this);
				ll.setBackgroundColor(getResources().getColor(R.color.grey));
				ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
				mediaLinksHolder.addView(ll);
			}
			if(imgUrl != null){
				try{
				// getBigImage returns the bitmap if one is already available. Otherwise the
				// listener later posts a MSG_UPDATE_IMG message carrying this article's id, and
				// MsgHandler applies it only if that article is still the one shown.
				Bitmap bm = article.getBigImage(new BitmapLoadedListener(){
					public void imageLoaded(int articleId, int imageType,
							Bitmap image) {
						Message msg = mHandler.obtainMessage();
		    			Bundle b = new Bundle();
		    			b.putInt("id", article.getId());
		    			b.putBoolean(MSG_UPDATE_IMG, true);
		    			msg.setData(b);
		    			mHandler.sendMessage(msg);
					}});
				// Bitmaps under 5 px on either side are treated as no image.
				if(bm != null && bm.getHeight() >= 5 && bm.getWidth() >= 5){
				 bigImage.setVisibility(View.VISIBLE);
				 bigImage.setImageBitmap(bm);
				 addBodyTextToImage(bm);
				}
				} catch (Exception exc){
					bigImage.setVisibility(View.GONE);
				}
			}
			
    	}
    }

	@Override
	protected void onPause() {
		super.onPause();
		//Make sure to sync the tracking calls.
		TrackingUtils.syncTracking(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		//need to add saving state for if another application interrupts like an On call, or sms.
	}
	
	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {
		// The story link opens only when it is non-empty.
		if(v == originalStoryLink && link != null && link.length() > 0){
			Intent defineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			this.startActivity(defineIntent);
		} else if (v == bigImage && link != null &&link.indexOf("youtube.com/")!=-1){
            Intent defineIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            this.startActivity(defineIntent);
		}else if (v == closeButton){
			// RESULT_CLOSE tells the caller the article view was closed with the close button.
			setResult(ArticleListActivity.RESULT_CLOSE);
			finish();
		} else if (v == mHomeBtn || v == mBrandLogo){
			// When the list screen started this one, finishing is enough to return to it;
			// otherwise a new list activity is started first.
			if(!mIsParentListView){
				Intent defineIntent = new Intent(this, ArticleListActivity.class);
				startActivity(defineIntent);
			}
			finish();
		} else if (v == mShareBtn) {
			// Until the update in progress loads an article there is no link to share.
			String shareLink = mArticle == null ? null : mArticle.getShareLink();
			if(shareLink == null || shareLink.length() <= 0){
				Toast.makeText(this, "No link available to share", Toast.LENGTH_SHORT).show();
			} else {
				TrackingUtils.trackButtonClick(this, "article_share");
				Intent defineIntent = new Intent(android.content.Intent.ACTION_SEND);
				defineIntent.setType("text/plain");
				// Add data to the intent, the receiving app will decide what to do with it.
				defineIntent.putExtra(Intent.EXTRA_TEXT, mArticle.getShareLink());
				startActivity(defineIntent);
			}
		} else if (v == mSettingsBtn) {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			startActivity(settingsIntent);
		} else if (v == mAboutBtn) {
			Intent aboutIntent = new Intent(this, AboutActivity.class);
			startActivity(aboutIntent);
		}
	}
    
	/**
	 * Shows the next article in the series.
	 */
	private void nextArticle() {
			// Nothing moves until an article is shown, since the transition starts from it.
			if(mArticle != null && articleNum < totalArticles -1 ){
					animTransition(false);
					// Runs after animTransition has already swapped mArticle, so the tracked URL
					// belongs to the newly shown article.
					TrackingUtils.trackPageView(this,"articlce",0,mArticle == null ? null : mArticle.getTrackUrl());
			}
	}

	/**
	 * Shows the previous article in the series. 
	 */
	private void prevArticle() {
			// Stops at index 0; unlike nextArticle, going back records no page view.
			if(mArticle != null && articleNum > 0){
				animTransition(true);
			}
	}
	
	/**
	 * dots1 gets one dot for each article before the current one, and dots3 one dot for each
	 * article after it. With articleNum 1 of 5, dots1 is "." and dots3 is "...".
	 */
	private void setArticleNumDots() {
		if(totalArticles > 0 && articleNum < totalArticles){
			String dotStr = "...................";
			dots1.setVisibility(View.VISIBLE);
			dots2.setVisibility(View.VISIBLE);
			dots3.setVisibility(View.VISIBLE);
			if(articleNum > 0)
				dots1.setText(dotStr.substring(0, articleNum));
			else
				dots1.setText("");
			if(articleNum < totalArticles)
				dots3.setText(dotStr.substring(articleNum, totalArticles-1));
			else
				dots3.setText("");
		}
	}
	
	/**
	 * Animates the transition of the scrollview either right or left.
	 * @param movePrev if true, animate right, if false animate left.
	 */
	private void animTransition(boolean movePrev) {
		// Slides span the scroller's full width; for example, 480 px moves a view exactly off a
		// 480 px scroller.
		int animDist = mScroller.getWidth();
		int animDur = 500;
		titleViewOut.setText(mArticle.getTitle());
		// The cut body is used when there is one, so text already drawn beside the image is not
		// repeated below it.
		defAnimOut.setText(mArticle.getCutBody() != null ? mArticle.getCutBody() : mArticle.getBody());
		pubTimeAnimOut.setText(mArticle.getPubtimeString());
		Bitmap outImage = mArticle.getBigImage(null);
		if(outImage == null){
			imgAnimOut.setVisibility(View.GONE);
			if(defTextTopAnimOut != null)
				defTextTopAnimOut.setVisibility(View.GONE);
		} else {
			if(defTextTopAnimOut != null && mArticle.getCutBodyImg() != null){
				defTextTopAnimOut.setImageBitmap(mArticle.getCutBodyImg());
				defTextTopAnimOut.setVisibility(View.VISIBLE);
			}
			imgAnimOut.setVisibility(View.VISIBLE);
			imgAnimOut.setImageBitmap(outImage);
		}
		
		// This 1 ms slide, kept after it ends, jumps the live holder off screen before its content
		// is replaced, so the next article never flashes in place before it slides in.
		TranslateAnimation tAnim2 = new TranslateAnimation( 
				0f,  
				movePrev ? -animDist : animDist, 
				0f,
				 0f );
			
			tAnim2.setStartOffset(0);
			tAnim2.setDuration(1);
			tAnim2.setFillAfter(true);
			tAnim2.setFillEnabled(true);
			mTextHolderView.startAnimation(tAnim2);

		// The index changes only after the outgoing copy is filled, because showArticle below
		// overwrites the live views.
		if(movePrev)
			articleNum--;
		else
			articleNum++;
		mArticle = mContentUtils.getArticleObj(articleNum);
		showArticle(mArticle);
		
		// The outgoing copy slides from 0 to the opposite side over 500 ms. When moving next with
		// a 480 px width, it goes to -480 while the new article comes in from +480 to 0.
		TranslateAnimation tOut = new TranslateAnimation( 
				0f,  
				movePrev ? animDist : -animDist, 
				0f,
				 0f );
			
			tOut.setStartOffset(0);
			tOut.setDuration(animDur);
		
		TranslateAnimation tAnim3 = new TranslateAnimation( 
				movePrev ? -animDist : animDist,  
				0f, 
				0f,
				 0f );
			
			tAnim3.setStartOffset(5);
			tAnim3.setFillAfter(true);
			tAnim3.setFillEnabled(true);
			tAnim3.setDuration(animDur);
			mTextHolderView.startAnimation(tAnim3);
			// Only the outgoing slide has the listener, so the copies are emptied once they have
			// left the screen.
			tOut.setAnimationListener(this);
			mTextOutHolderView.startAnimation(tOut);
	}
	
	/**
	 * Handles the gesture, passing on the gesture to the underlying mGesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches outside the child views feed the same detector, so flings anywhere drive
		// onFling.
		return mGesture.onTouchEvent(event);
	}
	
	public boolean onTrackballEvent(MotionEvent event) {
		float y = event.getY();
		float x = event.getX();

		// Purely horizontal trackball motion beyond ±0.2 changes article: x=0.5, y=0 moves next.
		// Any vertical motion instead scrolls the text by 15 px in its direction.
		if (y == 0){
			if (x > .2){
				nextArticle();
			}
			else if (x<-.2){
				prevArticle();
			}
		}else {
				mScroller.smoothScrollBy(0, event.getY() > 0 ? 15 : -15);
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Every view given this listener shares the one detector, so all of them treat flings the
		// same way.
		return mGesture.onTouchEvent(event);
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onDown(android.view.MotionEvent)
	 */
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onFling(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only mostly horizontal flings count: vertical speed under 800 px/s and horizontal speed
		// over 400 px/s. A rightward fling (positive x) goes back. For example, vx=600 and vy=100
		// calls prevArticle, while vy=900 is left for scrolling.
		if (Math.abs(velocityY) < 800){
			if (velocityX > 400) {
				prevArticle();
				return true;
			}
			else if (velocityX < -400) {
				nextArticle();
				return true;
			}
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onLongPress(android.view.MotionEvent)
	 */
	public void onLongPress(MotionEvent e) {
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onScroll(android.view.MotionEvent, android.view.MotionEvent, float, float)
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.view.MotionEvent)
	 */
	public void onShowPress(MotionEvent e) {
	}

	/* (non-Javadoc)
	 * @see android.view.GestureDetector.OnGestureListener#onSingleTapUp(android.view.MotionEvent)
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
	 */
	public void onAnimationEnd(Animation animation) {
		// Emptying the outgoing copies lets their text and bitmaps go once the slide is over.
		titleViewOut.setText("");
		defAnimOut.setText("");
		pubTimeAnimOut.setText("");
		try{
		imgAnimOut.setImageBitmap(null);
		} catch (Exception exc){}
		// The try lets clearing go on when defTextTopAnimOut is null because the layout has no
		// such view.
		try {
			defTextTopAnimOut.setImageBitmap(null);
		} catch (Exception ex) {}
		mScroller.computeScroll();
		
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
	 */
	public void onAnimationRepeat(Animation animation) {
		
	}

	/* (non-Javadoc)
	 * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
	 */
	public void onAnimationStart(Animation animation) {
		
	}
	
	/**
	 * Determines if the content is "expired" based on the last update, and the number of mins between updates.
	 * @return true if the time since the last update exceeds the update period.
	 */
	private boolean isContentExpired() {
		// Loads the preferences itself if onCreate has not done so yet.
		if(mSettings == null)
			mSettings = this.getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
		long saveTime = mSettings.getLong("WD_TIMESTAMP" , 0);
		int updateFreqMins = mSettings.getInt("WD_UPDATEFREQ_MINS" , SettingsActivity.DEFAULT_UPDATE_PERIOD_MINS);
		long millisSinceLastGet = System.currentTimeMillis() - saveTime;
		// With a period of 60 minutes, the limit is 3,600,000 ms. A timestamp that was never saved
		// reads as 0, which always counts as expired.
		return  (millisSinceLastGet >= (updateFreqMins * 60 * 1000));
	}
	
	/**
	 * Sets the visibility of the menu bar depending on the window focus.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// When focus returns, the shared menu state is reapplied without animation, since
			// another screen may have changed it.
			setMenuVisibility(ArticleListActivity.isMenuVisible, true);
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// The layout is made visible again on every result; only RESULT_OK starts a content
		// refresh.
		fullArticleLayout.setVisibility(View.VISIBLE);
		if(resultCode == Activity.RESULT_OK){
			//force the update if the settings were changed.
			mContentUtils.updateContent(mHandler, this);
		}
	}
	
	/**
	 * Toggles the menu bar on menu button press.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key in landscape sets the override. This makes the toggle also update the
			// saved portrait state, and makes resetMenuBar follow the global visible flag.
			int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
			int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
			if(displayWidth > displayHeight)
				ArticleListActivity.mMenuLandscapeOverride  = true;
			setMenuVisibility(!ArticleListActivity.isMenuVisible, false);
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * sets the menubar visibility
	 * @param isVisible visible or not
	 * @param noAnim if true, will go directly to destination with no animation.
	 */
	private void setMenuVisibility(final boolean isVisible, boolean noAnim) {
		// The menu bar's enabled flag records whether it is showing, so nothing happens when the
		// requested state already holds.
		final RelativeLayout rl = (RelativeLayout)findViewById(R.id.fa_menubar);
		if (
		    ( isVisible && !(rl.isEnabled())) ||
		    (!isVisible && rl.isEnabled())
		    ) {
			// The slide distance is 47 dp converted to pixels; at density 1.5 that is 70.5 px.
			// Hiding slides the bar down by this distance, and showing slides it back up from
			// there.
			float animDist = 47 * getDensity();
			TranslateAnimation ta;
			if (!isVisible){
				ta = new TranslateAnimation(0, 0, 0, animDist);
			}
			else {
				ta = new TranslateAnimation(0, 0, animDist, 0);
			}
			ta.setFillAfter(true);
			ta.setFillEnabled(true);
			// A zero duration still ends through the listener, so the shared state and the button
			// clickability are updated in both modes.
			ta.setDuration(noAnim ? 0 : 200);  
			ta.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					
					// The result is saved as the portrait state only in portrait or under the
					// landscape override, so plain landscape changes leave the portrait preference
					// alone.
					if (isPortrait() || ArticleListActivity.mMenuLandscapeOverride){
						ArticleListActivity.mPortraitMenuState = isVisible;
					}
					ArticleListActivity.isMenuVisible = isVisible;
					rl.setEnabled(isVisible);
					rl.setClickable(isVisible);
					findViewById(R.id.article_button_about).setClickable(isVisible);
					findViewById(R.id.article_button_home).setClickable(isVisible);
					findViewById(R.id.article_button_settings).setClickable(isVisible);
					findViewById(R.id.article_button_share).setClickable(isVisible);
	            }
	            public void onAnimationRepeat(Animation animation) {}
	            public void onAnimationStart(Animation animation) {}
	        });
			findViewById(R.id.fa_dropshadow_btm).startAnimation(ta);
			// Any running animation is cleared first. With noAnim the animation is only attached
			// and runs on the next draw; otherwise it starts at once.
			rl.clearAnimation();
			if(noAnim){
				rl.setAnimation(ta);
			} else {
				rl.startAnimation(ta);
			}
			
		}
	}
	/**
	 * When the image takes at most half the display width and the article has no audio links, the
	 * opening lines of the body are drawn into a bitmap placed beside the image. The rest of the
	 * text goes into the definition view, and both parts are stored on mArticle so animTransition
	 * can reuse them.
	 */
	private void addBodyTextToImage(Bitmap articleImage){
		try {
			if ((mArticle.getAudioLinks() == null  || mArticle.getAudioLinks().size() <= 0)//Test to see if it has mp3's
				&&
				defTextTop != null
				&& 
				mArticle.getBody() != null
			){	
				int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
				int imgHeight = articleImage.getHeight();
				int imgWidth = articleImage.getWidth();
				// The side area is the display width minus the image and 20 px: a 480 px display
				// and a 200 px image give a 260 px bitmap that is 10 px taller than the image.
				int textWidth = displayWidth - imgWidth - 20;
				if(imgWidth <= displayWidth / 2){
					Bitmap outBMP = Bitmap.createBitmap(textWidth, imgHeight + 10, Bitmap.Config.RGB_565);
					Canvas c = new Canvas(outBMP);
					
					
					c.drawColor(Color.WHITE);
					
					TextPaint tPaint = new TextPaint();
					int textSize = (int)(18 * getDensity());
					tPaint.setTextSize(textSize); 
					tPaint.setColor(Color.BLACK);
					tPaint.setAntiAlias(true);
					tPaint.setTypeface(Typeface.SANS_SERIF);
					
					String text = mArticle.getBody();
					// breakText counts how many characters fit in the width less 15 px. That count
					// is then cut back to the first newline if it falls within it, or else to the
					// last space.
					int charsFit = tPaint.breakText(text, true, textWidth - 15, null);
					
					//check if the text has any linebreaks
					if(text.indexOf('\n') >=0 && text.indexOf('\n') < charsFit)
						charsFit = text.indexOf('\n');//only going to put as many lines as in the text
					else {
						//go to the last space
						try{
							String substr = text.substring(0,charsFit);
							int lastSpace = substr.lastIndexOf(' ');
							if(lastSpace > 0)
								charsFit = lastSpace;
						}catch(Exception exc){}
					}
					// Baselines start at y=20 with text at x=14, and each line moves down by
					// textSize plus 4 dp. At density 1 that puts lines at 20, 42, 64 and so on,
					// stopping once a baseline reaches the image height.
					int starty = 20;
					try {
						while(starty < imgHeight && text.length() > 0 && charsFit >= 0){
							c.drawText(text.substring(0, charsFit).replaceAll("\n", ""), 14, starty , tPaint);
							if(text.length() > charsFit)
								// The +1 drops the space or newline the line was broken at; a word broken
								// for want of one keeps all its letters.
								text = text.substring(charsFit + (Character.isWhitespace(text.charAt(charsFit)) ? 1 : 0));
							else text = "";
							// The line step scales with density, so it stays in proportion to the
							// 18 dp text size.
							starty += textSize + (int)(4 * getDensity());
							charsFit = tPaint.breakText(text, true, textWidth - 15, null);
							// Now we check again for linebreaks or spaces
							if(text.indexOf('\n') >=0 && text.indexOf('\n') < charsFit)
								charsFit = text.indexOf('\n');//only going to put as many lines as in the text
							else {
								//go to the last space
								try{
									String substr = text.substring(0,charsFit);
									int lastSpace = substr.lastIndexOf(' ');
									if(lastSpace > 0)
										charsFit = lastSpace;
								}catch(Exception exc){
									break;
								}
							}
					}
					} catch (Exception exc){
					}
					//reset the view text.
					defintionView.setText(text);
					defTextTop.setVisibility(View.VISIBLE);
					defTextTop.setImageBitmap(outBMP);
					mArticle.setCutBodyImg(outBMP);
					mArticle.setCutBody(text);				
				}
			}
		} catch (Exception exc){
			// just in case there is a problem, this should not take down the app UI experience
			// it is just a pretty UI enhancement, not part of the core functionality
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		//Redraw the page with new bounding boxes and removal of ugly views
		showArticle(mArticle);
		// Rotation can change which menu state applies, so the bar is set again without animation.
		resetMenuBar();
	}


	/**
	 * Tells messages apart by their Bundle keys, in this order: image loaded, update_complete,
	 * killswitch, and otherwise article data from showArticleInThread.
	 */
	private class MsgHandler extends Handler{
		Context mContext = null;
		public MsgHandler(Context context){
			super();
			mContext = context;
		}
		@Override
		public void handleMessage(Message m) {
			if(m != null && m.getData() != null){
				int articleIdInMsg = m.getData().getInt("id");
				// An image notice is applied only while its article index is still the one shown.
				if(m.getData().getBoolean(MSG_UPDATE_IMG, false) && articleNum == articleIdInMsg){
					try{
						Bitmap bd = mArticle.getBigImage(null);
						if(bd != null){
							bigImage.setVisibility(View.VISIBLE);
							bigImage.setImageBitmap(bd);
							addBodyTextToImage(bd);
						}
					} catch (Exception exc){
					}
				} else if(m.getData().getBoolean("update_complete", false)){
					if(mSettings == null)
						mSettings = getSharedPreferences("WIDGET_DROID", Context.MODE_PRIVATE);
					totalArticles = mSettings.getInt("WD_NUMARTICLES", 1);
					// Refreshes the shared ads flag from the newly stored settings.
					ArticleListActivity.mShowAds  = mSettings.getBoolean("WD_ADS", false);
					// The refresh shows the first article, so the page moves there for the loaded one to show.
					articleNum = 0;
					showArticleInThread(0);
					// This runs before the threaded load replaces mArticle, so the page view
					// recorded here uses the article that was shown before.
					TrackingUtils.trackPageView(mContext,"articlce",0,
							mArticle == null ? null : mArticle.getTrackUrl());
				}else if(m.getData().getBoolean("killswitch", false)){
					Intent killIntent = new Intent(mContext, KillSwitchActivity.class);
					startActivity(killIntent);
					finish();
				} else {
					// Article data for an index the user has already left is dropped.
					if(articleNum == articleIdInMsg){
						// The article is rebuilt from the Bundle fields rather than looked up
						// again on the UI thread.
						mArticle = new Article(mContext, m.getData().getInt("id"));
						mArticle.setTitle(m.getData().getString("title_text"));
						mArticle.setPublisher(m.getData().getString("pub_text"));
						mArticle.setBody(m.getData().getString("def_text"));
						mArticle.setThumbUrl(m.getData().getString("img_url"));
						mArticle.setStoryUrl(m.getData().getString("link_url"));
						mArticle.setBigImageUrl(m.getData().getString("big_img_url"));
						mArticle.setTrackUrl(m.getData().getString("track_url"));
						mArticle.setPubMillis(m.getData().getLong("pubmsago"));
						showArticle(mArticle);
						}
					}
			}
			
		}
	}

	/**
	 * Read once from the display metrics and then served from the static cache.
	 */
	public float getDensity(){
		if(mDensity == -1){
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			mDensity = metrics.density;	
		}
		return mDensity;
	}
	
	/**
	 * A square display counts as landscape.
	 */
	public boolean isPortrait(){
		Display  defDisplay = getWindowManager().getDefaultDisplay();
		return defDisplay.getWidth() < defDisplay.getHeight();
	}
	
	/**
	 * Under the landscape override the global visible flag decides; in portrait the saved portrait
	 * state decides; in landscape without the override the bar is hidden.
	 */
	private void resetMenuBar(){
		boolean showMenu = false;
		if( ArticleListActivity.mMenuLandscapeOverride){
			showMenu = ArticleListActivity.isMenuVisible;
		} else {
			if(isPortrait()){
			showMenu = ArticleListActivity.mPortraitMenuState;
			} 
		}
		setMenuVisibility(showMenu, true);
	}


}
