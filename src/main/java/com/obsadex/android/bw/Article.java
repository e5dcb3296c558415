package com.obsadex.android.bw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Article data model
 * 
 */
public class Article implements BitmapLoadedListener {
	/**
	 * These image kinds also form the last part of the cache filename. Article 42's thumbnail is
	 * "IMG_42_1", so changing a value orphans cached files.
	 */
	public static final int IMAGE_FAVICON = 0;
	public static final int IMAGE_ARTICLE = 1;
	public static final int IMAGE_BIG_ARTICLE = 2;
	
	private static final Pattern AMP_PATTERN = Pattern.compile("&amp;");
	private static final Pattern BR_PATTERN = Pattern.compile("<br/>");
	/**
	 * The match is non-greedy, so each tag is removed on its own rather than everything between
	 * the first "<" and the last ">".
	 */
	private static final Pattern TAG_PATTERN = Pattern.compile("\\<.*?\\>");
	private static final Pattern WID_HS_PATTERN = Pattern.compile("remoteThumb.jsp");
	
	private String title;
	private String storyUrl;
	private String thumbUrl;
	private String faviconUrl;
	private String publisher;
	private String body;
	private String bigImageUrl, trackUrl;
	private String widgetImgUrl;
	private String mShareLink;
	
	private int mArticleId;
	private boolean mFavIconDownloadQueued = false;
	private boolean mArticleDownloadQueued = false;
	private boolean mBigImageDownloadQueued = false;
	private final Context mContext;
	private Bitmap mFavImage;
	private Bitmap mArticleImage;
	private Bitmap mBigImage;
	private Bitmap mWidgetImage;
	private long mPubTimeMillis;
	private Handler mCardHandler;
	private ArrayList<String> mAudioLinks;
	private String cutBody;
	private Bitmap cutBodyImg;

	private static ImageDownloader mImageDownloader;
	
	public Article(Context context, int articleId) {
		mContext = context;
		mArticleId = articleId;
	}
	
	public String getTitle() {
		return title==null ? "" : title;
	}
	public void setTitle(String title) {
		// Null stays null here, and the getter turns it into "".
		this.title = title==null ? title : AMP_PATTERN.matcher(title).replaceAll("&").trim();
	}
	
	public String getStoryUrl() {
		return storyUrl;
	}
	public void setStoryUrl(String storyUrl) {
		// Empty URLs become null, so null checks elsewhere cover both cases.
		if (storyUrl!=null && storyUrl.length()==0) storyUrl = null;
		this.storyUrl = storyUrl==null ? storyUrl : AMP_PATTERN.matcher(storyUrl).replaceAll("&");
	}
	
	public String getThumbUrl() {
		return thumbUrl;
	}
	public void setThumbUrl(String thumbUrl) {
		if (thumbUrl!=null && thumbUrl.length()==0) thumbUrl = null;
		if (thumbUrl!=null) thumbUrl = AMP_PATTERN.matcher(thumbUrl).replaceAll("&");
		if (thumbUrl!=null) widgetImgUrl = WID_HS_PATTERN.matcher(thumbUrl).replaceAll("remoteImage.jsp");
		this.thumbUrl = thumbUrl;
		// Clearing the queued flag lets the new URL be requested.
		mArticleDownloadQueued = false;
	}
	
	public String getWidgetImageUrl() {
		return widgetImgUrl;
	}
	
	public String getFavIconUrl() {
		return faviconUrl;
	}
	public void setFavIconUrl(String faviconUrl) {
		if (faviconUrl!=null && faviconUrl.length()==0) faviconUrl = null;
		this.faviconUrl = faviconUrl==null ? faviconUrl : AMP_PATTERN.matcher(faviconUrl).replaceAll("&");
		mFavIconDownloadQueued = false;
	}
	
	public String getPublisher() {
		return publisher==null ? "" : publisher;
	}
	public void setPublisher(String publisher) {
		this.publisher = publisher==null ? publisher : AMP_PATTERN.matcher(publisher).replaceAll("&");
	}
	
	public String getBody() {
		return body==null ? "" : body;
	}
	public void setBody(String body) {
		// The order matters. "&amp;" is decoded first, then "<br/>" becomes a newline before the
		// remaining tags are stripped, otherwise TAG_PATTERN would delete the breaks. For example,
		// "a<br/><b>b</b>" becomes "a\nb".
		this.body = body==null ? body : TAG_PATTERN.matcher(BR_PATTERN.matcher(AMP_PATTERN.matcher(body).replaceAll("&")).replaceAll("\n")).replaceAll("").trim();
	}
	
	public String getTrackUrl() {
		return trackUrl;
	}
	public void setTrackUrl(String trackUrl) {
		if (trackUrl!=null && trackUrl.length()==0) trackUrl = null;
		this.trackUrl = trackUrl==null ? trackUrl : AMP_PATTERN.matcher(trackUrl).replaceAll("&");
	}
	
	public String getBigImageUrl() {
		return bigImageUrl;
	}
	public void setBigImageUrl(String bigImageUrl) {
		if (bigImageUrl!=null && bigImageUrl.length()==0) bigImageUrl = null;
		this.bigImageUrl = bigImageUrl==null ? bigImageUrl : AMP_PATTERN.matcher(bigImageUrl).replaceAll("&");
		mBigImageDownloadQueued = false;
	}
	
	public int getId() {
		return mArticleId;
	}
	public void setId(int articleId) {
		mArticleId = articleId;
	}
	
	public String getShareLink() {
		return mShareLink==null ? "" : mShareLink;
	}
	public void setShareLink(String shareLink) {
		mShareLink = shareLink;
	}
	
	/**
	 * Returns a Bitmap of the favicon. If the bitmap isn't ready, the specified
	 * listener (or this article, if none is given) will be notified when the
	 * bitmap is ready.
	 */
	public Bitmap getFaviconImage(int priority, boolean downloadIfNotExist, BitmapLoadedListener bll) {
		
		// if we don't have it, are we in the process of requesting it?
		if (mFavImage==null && !mFavIconDownloadQueued) {
			// look in the cache
			try (InputStream cached = mContext.openFileInput(getImageFilename(IMAGE_FAVICON))) {
				// A missing cache file throws and leads to the download branch. A file that exists
				// but does not decode gives null and queues nothing.
				mFavImage = BitmapFactory.decodeStream(cached);
			} catch (Throwable e) {
				if (downloadIfNotExist && getFavIconUrl()!=null) {
					// queue up the request for download
					BitmapLoadedListener listener = bll==null ? this : bll;
					// Set before queueing so that repeated calls add no duplicates until
					// imageLoaded or a new URL clears it.
					mFavIconDownloadQueued = true;
					ImageDownloaderObj thisDL = new ImageDownloaderObj(getFavIconUrl(), IMAGE_FAVICON, getImageFilename(IMAGE_FAVICON), listener, priority);
					// The downloader is static, so all articles share it. It is created lazily
					// from the first caller's context.
					if (mImageDownloader==null) mImageDownloader = ImageDownloader.getInstance(mContext);
					mImageDownloader.addImageToQueue(thisDL);
				}
			}
		}
		return mFavImage;
	}
	
	/**
	 * On a cache miss this loads over the network on the calling thread and queues nothing.
	 */
	public Bitmap getWidgetImage() {
		
		if (widgetImgUrl==null) return null;
		if (mWidgetImage==null) {
			// look in the cache
			try (InputStream cached = mContext.openFileInput(getImageFilename(IMAGE_ARTICLE))) {
				mWidgetImage = BitmapFactory.decodeStream(cached);
			} catch (Throwable e) {
				HttpUtils http = new HttpUtils();
				mWidgetImage = http.loadImageFromUrl(mContext, this.thumbUrl, getImageFilename(IMAGE_ARTICLE));
			}
		}
		return mWidgetImage;
	}
	
	/**
	 * Returns a Bitmap of the image associated with the story. If the bitmap
	 * isn't ready, it is queued for download and this article is notified
	 * when it is ready.
	 */
	public Bitmap getArticleImage(int priority, boolean downloadIfNotExist) {
		
		if (thumbUrl==null) return null;
		// if we don't have it, are we in the process of requesting it?
		if (mArticleImage==null && !mArticleDownloadQueued) {
			// look in the cache
			try (InputStream cached = mContext.openFileInput(getImageFilename(IMAGE_ARTICLE))) {
				mArticleImage = BitmapFactory.decodeStream(cached);
			} catch (Throwable e) {
				if (downloadIfNotExist && getThumbUrl()!=null) {
					// queue up the request for download
					mArticleDownloadQueued = true;
					ImageDownloaderObj thisDL = new ImageDownloaderObj(getThumbUrl(), IMAGE_ARTICLE, getImageFilename(IMAGE_ARTICLE), this, priority);
					if (mImageDownloader==null) mImageDownloader = ImageDownloader.getInstance(mContext);
					mImageDownloader.addImageToQueue(thisDL);
				} 
			}
		}
		return mArticleImage;
	}
	
	/**
	 * Returns a Bitmap of the full-size image associated with the story. If the bitmap
	 * isn't ready, the specified listener will be notified when the bitmap is
	 * ready.
	 */
	public Bitmap getBigImage(BitmapLoadedListener bll) {
		
		if (bigImageUrl==null) return null;
		// if we don't have it, are we in the process of requesting it?
		if (mBigImage==null) {
			// look in the cache
			try (InputStream cached = mContext.openFileInput(getImageFilename(IMAGE_BIG_ARTICLE))) {
				mBigImage = BitmapFactory.decodeStream(cached);
			} catch (Throwable e) {
				if (getBigImageUrl()!=null && !mBigImageDownloadQueued) {
					// queue up the request for download
					mBigImageDownloadQueued = true;
					// Priority is fixed at PRIORITY_HIGH and the listener is the caller's. imageLoaded below
					// has no branch for big images, so the queued flag stays set until
					// setBigImageUrl runs.
					ImageDownloaderObj thisDL = new ImageDownloaderObj(getBigImageUrl(), IMAGE_BIG_ARTICLE, getImageFilename(IMAGE_BIG_ARTICLE), bll, ImageDownloaderObj.PRIORITY_HIGH);
					thisDL.articleId = mArticleId;
					if (mImageDownloader==null) mImageDownloader = ImageDownloader.getInstance(mContext);
					mImageDownloader.addImageToQueue(thisDL);
				} 
			}
		}
		return mBigImage;
	}
	
	// -- BitmapLoadedListener stuff below --
	
	@Override
	public void imageLoaded(int articleId, int imageId, Bitmap bmp) {
		
		// store the bitmap where it should be
		if (imageId == IMAGE_FAVICON) {
			// Clearing the flag allows a later retry if bmp is null.
			mFavIconDownloadQueued = false;
			mFavImage = bmp;
			// this is because other pages that don't call us may depend on
			// the same favicon as we do
			sendListRefresh();
		}
		else if (imageId == IMAGE_ARTICLE) {
			mArticleDownloadQueued = false;
			mArticleImage = bmp;
			// this is because other pages that don't call us may depend on
			// the same thumbnail as we do (though not likely)
			sendListRefresh();
		}
	}

	// grab a bitmap filename
	public String getImageFilename(int imageId) {
		// Must stay identical to the static overload below, because both name the same cache
		// files.
		return "IMG_" + mArticleId + "_" + imageId;
	}
	
	// grab a bitmap filename
	public static String getImageFilename(int articleId, int imageId) {
		return "IMG_" + articleId + "_" + imageId;
	}
	
	// handler that receives a list refresh request when an image has loaded
	public void setCardHandler(Handler cardHandler) {
		mCardHandler = cardHandler;
	}
	
	private void sendListRefresh() {
		// issue a refresh request for any lists that this card is available to
		if (mCardHandler!=null) {
			Message msg = mCardHandler.obtainMessage();
			// set the desired refresh type
			Bundle b = new Bundle();
			// Receivers read the article id under this exact key.
			b.putInt("MSG_REFERSH_LIST", mArticleId);
			msg.setData(b);
			mCardHandler.sendMessage(msg);
		}
	}

	public void clearBigImage() {
		mBigImage = null;
	}
	
	public long getPubMillis() {
		// Zero means unset. The first read stamps the current time and keeps it, so later reads
		// agree.
		if (mPubTimeMillis == 0) {
			// use the current time
			mPubTimeMillis = System.currentTimeMillis();
		}
		return mPubTimeMillis;
	}
	
	public void setPubMillis(long when) {
		mPubTimeMillis = when;
	}
	
	public String getPubtimeString() {
		if (mPubTimeMillis == 0) {
			// use the current time
			mPubTimeMillis = System.currentTimeMillis();
		}
		return ContentUtils.getPubtimeString(mContext, mPubTimeMillis);
	}

	/**
	 * The favicon and widget image are kept.
	 */
	public void clearCachedImages() {
		mArticleImage = null;
		mBigImage = null;
	}

    public ArrayList<String> getAudioLinks() {
    	return mAudioLinks;
    }

	public void addAudioLink(String audioLink) {
		
		// Null links are ignored and duplicates skipped. getAudioLinks returns null until the
		// first link is added.
		if (audioLink!=null) {
			if (mAudioLinks==null) {
				mAudioLinks = new ArrayList<String>();
			}
			if (!mAudioLinks.contains(audioLink)) {
				mAudioLinks.add(audioLink);
			}
		}
	}

	public void setCutBody(String cutBody) {
		this.cutBody = cutBody;
	}
	
	public String getCutBody() {		
		return cutBody;
	}

	public void setCutBodyImg(Bitmap bodyImg) {
		this.cutBodyImg = bodyImg;
	}

	public Bitmap getCutBodyImg() {
		return cutBodyImg;
	}
}
