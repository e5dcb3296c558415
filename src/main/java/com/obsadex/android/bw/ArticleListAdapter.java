/*
 * Feeds article rows to the list or grid, optionally with one advert row at position 0, so each
 * article index is the row position minus one when ads are on. Each row view stores its article
 * index as its view id, which onClick hands to the registered ArticleClickListener or, if there is
 * none, uses to open the details screen directly. Articles are given this adapter's handler, whose
 * refresh messages trigger notifyDataSetChanged at most about once a second. updateArticles swaps
 * the backing list, and setAdsEnabled sets a static flag shared by every adapter instance.
 */
package com.obsadex.android.bw;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ArticleListAdapter extends BaseAdapter implements View.OnClickListener {
	// Status codes
    public static final String MSG_REFRESH_LIST = "MSG_REFERSH_LIST";
    private MsgHandler mHandler;
    /**
     * Time of the handler's last notifyDataSetChanged; -1 lets the first refresh through at once.
     */
    private long lastNotify = -1;
    private Context mContext;
    private LayoutInflater mLayoutInflator;
    private ArrayList<Article> mArticles;
    public static boolean mShowAds = false;
    /**
     * The single advert row view, inflated once and reused.
     */
    private View adView;
    private ArticleClickListener mArticleClickListener;
    
	public static interface ArticleClickListener {
		public abstract void articleClicked(int itemId);
	}
	
	public void setArticleClickListener(ArticleClickListener ocl) {
		mArticleClickListener = ocl;
	}
    
	public ArticleListAdapter(Context context) {
		mContext = context;
		mHandler = new MsgHandler(context);
	}
    
    public int getCount() {
        // For example, 10 articles with ads on give 11 rows; with no article list the count is 0
        // even if ads are on.
        return (mArticles != null ? mArticles.size() + (mShowAds ? 1 : 0) : 0);
    }
    
    public Object getItem(int position) {
        // The row's article, as getView finds it; the advert row has none.
        int articleId = (position - (mShowAds ? 1 : 0));
    	// With ads on, position 3 maps to article 2; out-of-range positions return null.
    	return ((mArticles != null && articleId >= 0 && mArticles.size() > articleId) ? mArticles.get(articleId) : null);
    }
    
    public long getItemId(int position) {
        return 0;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        
        if (mShowAds && (position == 0)) {
        	if (adView == null) {
	        	if (mLayoutInflator == null)
	        		mLayoutInflator = (LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
	            adView = mLayoutInflator.inflate(R.layout.advertlistitem, null);
        	}
        	// Id -1 marks the advert view so it is never taken as a recycled article row below.
        	adView.setId(-1);
        	adView.setVisibility(View.VISIBLE);
        	adView.bringToFront();
        	row = adView;
        } else {
        	ViewHolder holder;
            // First, see if we are able to recycle the view
            if ((convertView == null) || (convertView.getId() == -1)){
                if (mLayoutInflator == null)
                    mLayoutInflator = (LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
                convertView = mLayoutInflator.inflate(R.layout.articlelistitem, null);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.ali_image);
                holder.pubtime = (TextView) convertView.findViewById(R.id.ali_pubtime);
                holder.shortBody = (TextView) convertView.findViewById(R.id.ali_shortbody);
                holder.title = (TextView) convertView.findViewById(R.id.ali_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            convertView.setPadding(0, 0, 0, 0);
            row = convertView;
            // Hold onto the id of the nav element that this view represents
            // (since click on the view fires to listener, and nothing is passed in)
            int articleId = (position - (mShowAds ? 1 : 0));
            row.setId(articleId); 
            if (mArticleClickListener != null)
            	row.setOnClickListener(this);
            
            // Update the view based on this article object
            Article thisArticle = mArticles.get(articleId);
            // The article gets the adapter's handler, which throttles the refreshes it receives.
            thisArticle.setCardHandler(mHandler);
            thisArticle.setId(articleId);
            boolean useIconIfNoImage;
            
            // Designate whether we should use a default image or not
            if (LaunchActivity.isTabletVersion(mContext) 
            		&& mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                useIconIfNoImage = true;
            else
            	useIconIfNoImage = false;
            // On a tablet in portrait, the app icon serves as a placeholder. Otherwise the image
            // view is emptied and shrunk to zero size, so the text takes its space until a bitmap
            // arrives.
            if (useIconIfNoImage)
            	holder.image.setImageResource(R.drawable.icon);
            else {
	        	holder.image.setImageBitmap(null);
	        	holder.image.setLayoutParams(new RelativeLayout.LayoutParams(0, 0));
            }
            
            // Handle image for article, if one exists
        	boolean imageAvailable = true;
            if (thisArticle.getThumbUrl() != null) {
	            Bitmap aImage = thisArticle.getArticleImage(ImageDownloaderObj.PRIORITY_HIGH, true);
	            // Bitmaps smaller than 5 pixels in both dimensions count as no image.
	            if ((aImage != null) && (aImage.getHeight() < 5) && (aImage.getWidth() < 5)) {
	            	aImage = null;
	            	imageAvailable = false;
	            }
	        	// The bitmap is shown at its own pixel size, and only once the parent has been
	        	// laid out with a nonzero width.
	        	if ((aImage != null) && (parent != null) && (parent.getWidth() != 0)) {
		            holder.image.setLayoutParams(new RelativeLayout.LayoutParams(aImage.getWidth(), aImage.getHeight()));
		        	holder.image.setImageBitmap(aImage);
	        	}
            } else
            	imageAvailable = false;
            
            // Handle the body text of the article
            if (!imageAvailable) {
                // No image, use the body text
                String bodyText = thisArticle.getBody();
                // Without an image, the body is cut to 100 characters plus an ellipsis; a
                // 150-character body, for example, shows its first 100.
                if (bodyText != null) {
                    holder.shortBody.setVisibility(View.VISIBLE);
                    if (bodyText.length() > 100)
                        bodyText = bodyText.substring(0, 100) + "...";
                    holder.shortBody.setText(bodyText);
                }
            } else {
            	// With an image, body text is shown only on a wide parent (landscape, or wider
            	// than 550 pixels), cut to 200 characters; otherwise it is hidden.
            	if ((parent.getWidth() > parent.getHeight()) || (parent.getWidth() > 550)) {
            		String bodyText = thisArticle.getBody();
	                if (bodyText != null) {
	                    holder.shortBody.setVisibility(View.VISIBLE);
	                    if (bodyText.length() > 200)
	                        bodyText = bodyText.substring(0, 200) + "...";
	                    holder.shortBody.setText(bodyText);
	                }
            	} else
            		holder.shortBody.setVisibility(View.GONE);
            }
            
            holder.title.setText(thisArticle.getTitle());
            holder.pubtime.setText(thisArticle.getPubtimeString());
        }
        
        return row;
    }
    
    public void updateArticles(ArrayList<Article> articles) {
        mArticles = articles;
        // Notifying makes the view call getCount and getView again for the new data.
        notifyDataSetChanged();
    }
    
    public void onClick(View v) {
    	// The view id is the article index set in getView.
    	if (mArticleClickListener != null)
    		mArticleClickListener.articleClicked(v.getId());
    	else {
			// Without a listener, the details screen is started directly rather than for a result.
			Intent defineIntent = new Intent(mContext, ArticleDetailsActivity.class);
	        defineIntent.putExtra("LOAD_ARTICLE", v.getId());
	        defineIntent.putExtra("PARENT_LISTVIEW", true);
	        mContext.startActivity(defineIntent);
    	}
    }

    static class ViewHolder {
        ImageView image;
        TextView title;
        TextView pubtime;
        TextView shortBody;
    }
    
    public void setAdsEnabled(boolean adsOn) {
    	// Static, so the setting reaches every adapter instance.
    	mShowAds = adsOn;
    }
    
    private class MsgHandler extends Handler {
        public MsgHandler(Context context) {
        }

        @Override
        public void handleMessage(Message msg)
        {
            if ((msg != null) && (msg.getData() != null)) {
                int status = msg.getData().getInt(MSG_REFRESH_LIST, -1);
                if (status != -1) {
                    try {
                        // Throttle list refreshes to at most one per second
                        if (lastNotify < System.currentTimeMillis() - 1000) {
                            notifyDataSetChanged();
                            lastNotify = System.currentTimeMillis();
                        } else if (!hasMessages(1)) {
                            // A refresh inside the second is put off to its end, not dropped.
                            Message later = obtainMessage(1);
                            later.setData(msg.getData());
                            sendMessageDelayed(later, 1000);
                        }
                    } catch (Exception ex) {}
                }
            }
        }
    }
}
