package com.obsadex.android.fragments.bw;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obsadex.android.bw.Article;
import com.obsadex.android.bw.BitmapLoadedListener;
import com.obsadex.android.bw.ContentUtils;
import com.obsadex.android.bw.R;

import java.util.ArrayList;

/**
 * Shows one article from ContentUtils.getArticles(). When the article has a big image, it can draw
 * the start of the body beside that image.
 */
public class ArticleDetailsFragment extends Fragment implements View.OnClickListener {
	private TextView mTitleV;
	private TextView mBodyV;
	private TextView mPubtimeV;
	private TextView mOSLinkV;
	private ImageView mBigImageV;
	private ImageView mDefTextTopV;
	private ScrollView mScroller;
	private ContentUtils mContentUtils;
	private Article mArticle;
	/**
	 * Stays -1 until onCreateView reads the container width. That width is the display width used
	 * when laying out text beside the image.
	 */
	private int mContainerWidth = -1;
	
	public static final String MSG_UPDATE_IMG = "update_image";
    private Handler mHandler = new MsgHandler();

	/**
	 * -1 means the density has not been read yet; getDensity fills it in once.
	 */
	private float mDensity = -1f;

	/**
	 * The index is a position in ContentUtils.getArticles(), not an article id.
	 */
	public static ArticleDetailsFragment newInstance(Context cxt, int index) {
        ArticleDetailsFragment f = new ArticleDetailsFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", index);
        f.setArguments(args);

        return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mContentUtils = ContentUtils.getInstance(getActivity());
        
        View v = inflater.inflate(R.layout.article, null);
        
    	mTitleV = (TextView)v.findViewById(R.id.fa_word_title);
    	mBodyV = (TextView)v.findViewById(R.id.fa_definition);
    	mPubtimeV = (TextView)v.findViewById(R.id.fa_pubtime);
    	mOSLinkV = (TextView)v.findViewById(R.id.originalStoryLink);
    	if (mOSLinkV != null) {
    		mOSLinkV.setOnClickListener(this);
    	}
    	mBigImageV = (ImageView)v.findViewById(R.id.fa_bigimage);
    	if (mBigImageV != null) {
    		mBigImageV.setOnClickListener(this);
        }
    	mDefTextTopV = (ImageView)v.findViewById(R.id.fa_definition_top);
    	mScroller = (ScrollView)v.findViewById(R.id.fa_definitionScroller);
        
        // This is outside the try, so container must be non-null here.
        mContainerWidth = container.getWidth();
        
    	// Read the passed in index and get the article.
        try {
        	int articleId = getArguments().getInt("index", 0);
        	
        	ArrayList<Article> articles = mContentUtils.getArticles();
        	// An index past the end leaves mArticle and the views as they were. A negative index
        	// throws, and the exception is only logged.
        	if (articles != null && articles.size() > articleId) {
        		mArticle = articles.get(articleId);
        		showArticle(mArticle);
        	}
        } catch (Exception e) {
        	Log.e("BW", "Error showing details fragment", e);
        }
        
		return v;
	}
	
	public void switchArticle(int articleId) {
		try {
			ArrayList<Article> articles = mContentUtils.getArticles();
			if (articles != null && articles.size() > articleId) {
				mArticle = articles.get(articleId);
				showArticle(mArticle);
			}
		} catch (Exception e) {
			Log.e("BW", "Error showing details fragment", e);
		}
	}
	
    /**
     * The text fields come from mArticle, not the argument, so callers must assign mArticle first.
     */
    private void showArticle(Article article) {
    	if (article != null) {
    		
	    	mBigImageV.setVisibility(View.GONE);
	    	if (mDefTextTopV != null) {
	    		mDefTextTopV.setVisibility(View.GONE);
	    	}
	    	
	    	mTitleV.setText(mArticle.getTitle());
	    	mBodyV.setText(mArticle.getBody());
	    	mPubtimeV.setText(mArticle.getPubtimeString());
	    	
	    	// don't show the storyUrl link if the url is empty
	    	String link = mArticle.getStoryUrl();
	    	// The literal string "null" counts as no link, the same as null or empty.
	    	mOSLinkV.setVisibility(link != null
	    			&& link.length() != 0
	    			&& !"null".equals(link) ? View.VISIBLE : View.GONE);
	    	
	    	// if it's a youtube link, then call it "view video"
	    	if (link != null && link.indexOf("youtube.com/") != -1) {
	    		mOSLinkV.setText(R.string.view_video);
	    	} else {
	    		mOSLinkV.setText(R.string.view_story);
	    	}
	    	
	    	// Scrolls back to the top so a newly switched article does not open at the previous
	    	// scroll position.
	    	mScroller.fullScroll(ScrollView.FOCUS_UP);
	    	mScroller.computeScroll();
	    	
	    	try { 
	    		// set the big image, if present
	    		if (article.getBigImageUrl() != null) {
			    	// The listener only posts a message, so the views are changed on the handler's
			    	// thread. The article id travels with the message so a late image for another
			    	// article is ignored.
			    	Bitmap bm = article.getBigImage(new BitmapLoadedListener() {
						public void imageLoaded(int articleId, int imageType,
								Bitmap image) {
	 
							// prepare message for main thread
	                        Message msg = mHandler.obtainMessage();
	                        Bundle b = new Bundle();
	                        b.putInt("id", article.getId());
	                        b.putBoolean(MSG_UPDATE_IMG, true);
	                        msg.setData(b);
	                        mHandler.sendMessage(msg);						
						} 
	    			});
	
			    	// Bitmaps under 5 px in either dimension are treated as no image.
			    	if (bm != null && bm.getHeight() >= 5 && bm.getWidth() >= 5) {
				    	mBigImageV.setVisibility(View.VISIBLE);	
				    	mBigImageV.setImageBitmap(bm);
				    	
				    	addBodyTextToImage(bm);
			    	}
	    		}
			} catch (Exception e) {
				mBigImageV.setVisibility(View.GONE);
			}
    	}
    }

    public void onClick(View v) {
    	if (v == mOSLinkV) {
    		if (mArticle != null && mArticle.getStoryUrl() != null
    				&& mArticle.getStoryUrl().length() > 0) {
				Intent defineIntent = new Intent(android.content.Intent.ACTION_VIEW,  Uri.parse(mArticle.getStoryUrl())); 
				startActivity(defineIntent);
    		}
    	}
    }

	/**
	 * Draws the first lines of the body into a bitmap as tall as the image and as wide as the
	 * space left beside it, then puts the rest in the body view. It stops early when the article
	 * has audio links, there is no top view or body, or the image is wider than 2/3 of the
	 * container. Example: container 720, image 400 wide gives 400 <= 480, textWidth 720-400-30 =
	 * 290, and lines break at 275 px.
	 */
	private void addBodyTextToImage(Bitmap articleImage) {
		try {
			// if there is an audio link, do not need to do this
			if (mArticle.getAudioLinks() != null && mArticle.getAudioLinks().size() > 0) {
				return;
			}
			
			// check that the requirements are met
			if (mDefTextTopV == null) {
				return;
			}
			
	    	if (mArticle.getBody() == null) {
	    		return;
	    	}

			// get the dimensions
			int displayWidth = mContainerWidth;
			int imgHeight = articleImage.getHeight();
			int imgWidth = articleImage.getWidth();
			
			int textWidth = displayWidth - imgWidth - 30;
			
			// if the image uses up too much width, don't use it
			if (imgWidth > (displayWidth * 2 / 3)) {
				return;
			}
			
			// create a blank canvas and draw the background color
			Bitmap outBMP = Bitmap.createBitmap(textWidth, imgHeight, Bitmap.Config.ARGB_4444);
			
			Canvas c = new Canvas(outBMP);
			c.drawColor(Color.WHITE);
			
			// define properties of the text
			TextPaint tPaint = new TextPaint();
			// At density 2.0 the text is 50 px, and each line advances 50 + 16 = 66 px.
			int textSize = (int)(25f * getDensity());
			tPaint.setTextSize(textSize);
			tPaint.setColor(Color.BLACK);
			tPaint.setAntiAlias(true);
			tPaint.setTypeface(Typeface.SANS_SERIF);
			
			String text = mArticle.getBody();
			// The 15 px subtracted leaves room for the 14 px left offset used in drawText.
			int charsFit = tPaint.breakText(text, true, textWidth - 15, null);
			
			// logic to check if there is an LF in the text
			// before where it would normally break
			if (text.indexOf('\n') >= 0 && text.indexOf('\n') < charsFit) {
				charsFit = text.indexOf('\n');
			} else {
				try {
					int lastSpace = text.substring(0, charsFit).lastIndexOf(' ');
					if (lastSpace > 0) {
						charsFit = lastSpace;
					}
				} catch (Exception e) {
				}
			}

			// start loop where we'll paint the text
			for (int y = textSize; 
					y < imgHeight
					&& text.length() > 0
					&& charsFit >= 0;
					y += (int)(8f * getDensity()) + textSize) {
				
				try {
					// get the substring to display, without linefeeds
					String toDisplay = text.substring(0, charsFit);
					toDisplay = toDisplay.replaceAll("\n", "");
					
					// draw the text at this Y coordinate
					c.drawText(toDisplay ,14 ,y ,tPaint);
					
					// update the text to reflect what we've already printed
					if (text.length() > charsFit) {
						// The +1 drops the space or newline the line was broken at; a word broken for
						// want of one keeps all its letters.
						text = text.substring(charsFit + (Character.isWhitespace(text.charAt(charsFit)) ? 1 : 0));
					} else {
						text = "";
					}
					
					// next, find how much text fits on one line
					charsFit = tPaint.breakText(text, true, textWidth - 15, null);
					
					// if there is a linefeed, use it
					if (text.indexOf('\n') >= 0 && text.indexOf('\n') < charsFit) {
						charsFit = text.indexOf('\n');
					} else {
						// find the last space character, don't split words if we can help it
						try {
							int lastSpace = text.substring(0, charsFit).lastIndexOf(' ');
							if (lastSpace > 0) {
								charsFit = lastSpace;
							}
						} catch (Exception e) {
							break;
						}
					}
				} catch (Exception e) {
					// could not print out the text, get out of loop
					break;
				}
			}
			
			// set the text body to be what was cut out
			mBodyV.setText(text);
			
			// set the body image
			mDefTextTopV.setVisibility(View.VISIBLE);
			mDefTextTopV.setImageBitmap(outBMP);
			
			// And store the text we cut out
			mArticle.setCutBodyImg(outBMP);
			mArticle.setCutBody(text);
			
		} catch (Exception e) {
			// couldn't get it done.
		}
	}
    
    public String getShareLink() {
    	return mArticle == null ? null : mArticle.getShareLink();
    }

    public float getDensity() {
		// Needs an attached activity; after the first call the cached value is returned.
		if (mDensity == -1.0f) {
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			mDensity = metrics.density;
		}
		return mDensity;
	}

    /**
     * Should be run on the handler thread
     *
     */
    private class MsgHandler extends Handler {
    	
		@Override
		public void handleMessage(Message m) {
			if (m == null || m.getData() == null) {
				return;
			}
			
            int articleIdInMsg = m.getData().getInt("id");
			
            if (m.getData().getBoolean(MSG_UPDATE_IMG, false)) {
            	// Ignores images that finished loading for an article no longer shown.
            	if (mArticle.getId() == articleIdInMsg) {
            		// Got the image! Show it!

    				try {
        				Bitmap bd = mArticle.getBigImage(null);

        				if (bd != null) {
        			    	mBigImageV.setVisibility(View.VISIBLE);	
        			    	mBigImageV.setImageBitmap(bd);
        			    	
        			    	// Reflows from the full body each time, because addBodyTextToImage
        			    	// reads mArticle.getBody().
        			    	addBodyTextToImage(bd);
        				}
    				} catch (Exception e) {
    				}
            	}
        	}
		}
    }
}
