/*
 * Holds the result of parsing one feed: the articles in document order plus channel-level flags
 * such as ads, the ad id, the kill switch and the channel count. The SAX handler fills it field by
 * field through the setters and addArticle, and callers only read it afterwards.
 */
package com.obsadex.android.bw;

import java.util.ArrayList;

public class RSSFeedModel {    
    private ArrayList<Article> articles;
    
    private String channelTitle;
    
    private boolean showAds = false;
    /**
     * Stays 1 unless the feed carries a channelCount that parses as an integer.
     */
    private int channelCount = 1;
    /**
     * Stays 0 unless a killswitch value is parsed; only KILLSWITCH_KILLALL (1) is named here.
     */
    private int killSwitch = 0;
    
    public static final int KILLSWITCH_KILLALL = 1;
    private String adId;
    
    public int getKillSwitch() {
        return killSwitch;
    }

    public void setKillSwitch(int killSwitch) {
        this.killSwitch = killSwitch;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public String getChannelTitle() {
        return channelTitle;
    }

    public void setChannelTitle(String channelTitle) {
        this.channelTitle = channelTitle;
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }
    
    /**
     * The list is created on the first add, so a feed with no item elements leaves getArticles
     * returning null rather than an empty list.
     */
    public void addArticle(Article article) {
        if(articles == null) {
            articles = new ArrayList<Article>();
        }
        articles.add(article);
    }
    
    public ArrayList<Article> getArticles() {
        return articles;
    }

    public void setShowAds(boolean ads) {
        showAds = ads;
    }
    
    public boolean getShowAds() {
        return showAds;
    }
}
