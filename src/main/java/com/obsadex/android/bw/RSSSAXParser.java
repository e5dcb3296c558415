/*
 * Turns raw feed bytes into an RSSFeedModel with a namespace-aware SAX parse. parseRSS builds a
 * fresh RSSXMLHandler for each call, and the handler collects text between tags, creates an
 * Article at each item start, fills it from child elements as they close, and adds it to the model
 * when the item closes. Channel-level tags (ads, killswitch, ad_id, channelCount, channelTitle)
 * set fields on the model directly. Any failure is logged and yields null, so callers must check
 * for it.
 */
package com.obsadex.android.bw;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RSSSAXParser {
    
    /**
     * Passed into every Article the handler creates.
     */
    private Context mContext;
    
    private class RSSXMLHandler extends DefaultHandler {

        // =========================================================== 
        // Fields 
        // =========================================================== 
        private Boolean currentElement = false; 
        private String currentValue = null; 
        private Article mCurrentArticle;
        /**
         * Gives articles consecutive ids from 0 in feed order, and restarts at 0 for each parse
         * because each parse has its own handler.
         */
        private int mArticleId = 0; 
       

        // =========================================================== 
        // Getter & Setter 
        // =========================================================== 
        public RSSFeedModel getParsedObjectModel() {
            return mParsedObject; 
        } 

        // =========================================================== 
        // Methods 
        // =========================================================== 
        @Override 
        public void startElement(String uri, String localName, 
                String qName, Attributes attributes) throws SAXException { 
            // Lets characters() store text only for the element just opened, starting empty so
            // that an element without text does not take the previous one's.
            currentElement = true;
            currentValue = "";
            try {
            // Tag names are matched case-sensitively here but case-insensitively in endElement.
            if (localName.equals("item")) { 
            	mCurrentArticle = new Article(mContext, mArticleId++);
            } else if (localName.equals("thumbnail")) { 
                // A thumbnail or image tag before any item finds mCurrentArticle null; the
                // exception is caught and logged below, and parsing continues.
                mCurrentArticle.setThumbUrl(attributes.getValue("url")); 
            } else if (localName.equals("image")) { 
                mCurrentArticle.setBigImageUrl(attributes.getValue("url"));            	
            } 
            } catch(Exception e) {
            	Log.e("bw", "Error parsing RSS feed start element ", e);
            }
        } 

        /** Gets be called on closing tags like: 
         * </tag> */ 
        @Override 
        public void endElement(String uri, String localName, String qName) 
                throws SAXException { 
        	
        	currentElement = false;

            try {
	            if (localName.equalsIgnoreCase("ads")) {
	            	// For example "2" turns ads on and "0" turns them off; a non-numeric value
	            	// throws, is logged by the outer catch, and leaves showAds at false.
	            	mParsedObject.setShowAds((currentValue != null) && Integer.parseInt(currentValue) > 0);
	            } else if (localName.equalsIgnoreCase("killswitch")) {
	            	// If the text is not an integer, the exception is logged and killSwitch keeps
	            	// its earlier value.
	            	mParsedObject.setKillSwitch(Integer.parseInt(currentValue));
	            } else  if (localName.equalsIgnoreCase("ad_id")) {
	            	// An empty ad_id is ignored, so an earlier non-empty id is kept.
	            	if((currentValue != null) && (currentValue.length()> 0)) {
	            	    mParsedObject.setAdId(currentValue);
	            	}
	            } else  if (localName.equalsIgnoreCase("channelCount")) {
	            	// A bad count is dropped silently and the model keeps its default of 1.
	            	try {
	            	    mParsedObject.setChannelCount(Integer.parseInt(currentValue));
	            	} catch(Exception e) {
	            	    
	            	}
	            } else  if (localName.equalsIgnoreCase("channelTitle")) {
	            	mParsedObject.setChannelTitle(currentValue);
	            } else if (localName.equalsIgnoreCase("item")) { 
	                // Each article joins the model only when its closing item tag arrives.
	                mParsedObject.addArticle(mCurrentArticle); 
	            } 

	            // Article fields such as title are skipped before the first item opens, because no
	            // article exists yet.
	            if (mCurrentArticle != null){ 
	                if (localName.equalsIgnoreCase("pub")) { 
	                    mCurrentArticle.setPublisher(currentValue); 
	                } else if (localName.equalsIgnoreCase("title")) { 
	                    mCurrentArticle.setTitle(currentValue); 
	                } else if (localName.equalsIgnoreCase("description")) { 
	                    mCurrentArticle.setBody(currentValue); 
	                } else if (localName.equalsIgnoreCase("icon")) { 
	                    mCurrentArticle.setFavIconUrl(currentValue); 
	                } else if (localName.equalsIgnoreCase("link")) { 
	                    mCurrentArticle.setStoryUrl(currentValue); 
	                } else if (localName.equalsIgnoreCase("track")) { 
	                    mCurrentArticle.setTrackUrl(currentValue);
	                } else if (localName.equalsIgnoreCase("mippinlink")) { 
	                    mCurrentArticle.setShareLink(currentValue);
	                } else if (localName.equalsIgnoreCase("audio")) { 
	                    mCurrentArticle.addAudioLink(currentValue);
	                } else if (localName.equalsIgnoreCase("pubmsago") && currentValue != null) { 
	                    try{
	                    long pubMsAgo = Long.parseLong(currentValue);
	                    // The feed gives age, not a timestamp: pubmsago of 60000 sets the publish
	                    // time to one minute before this parse ran.
	                    mCurrentArticle.setPubMillis(System.currentTimeMillis() - pubMsAgo); 
	                    }catch(Exception ee) {
	                    	Log.e("bw", "Error parsing RSS feed time element ", ee);
	                    }
	                }
	            } 
            } catch(Exception e) {
            	Log.e("bw", "Error parsing RSS feed end element ", e);
            }
        } 

        /** Called to get tag characters ( ie.g. some text 
         * inside a tag ) */ 
        @Override 
        public void characters(char[] ch, int start, int length) throws SAXException { 
            // The parser may deliver one text in several chunks (around an entity, say), so each
            // is appended; endElement clears the flag, so text between closing tags is ignored.
            if (currentElement) { 
                currentValue += new String(ch, start, length); 
            } 
        } 

        private RSSFeedModel mParsedObject; 

        /**
         * Each handler owns a new model, so results from separate parses never mix.
         */
        public RSSXMLHandler(){
            mParsedObject= new RSSFeedModel(); 
        } 
    }
    
    public RSSSAXParser(Context cxt) {
    	this.mContext = cxt;
    }
    
    /**
     * Returns null for null input or any parser or I/O failure, and otherwise returns the model
     * built so far.
     */
    public RSSFeedModel parseRSS(byte rssFeed[]) {
    	
    	if(rssFeed != null) {
	    	try {
	        	SAXParserFactory spf = SAXParserFactory.newInstance();
	        	spf.setNamespaceAware(true); // so the handler gets the tag name as localName
	        	SAXParser sp = spf.newSAXParser();
	        	XMLReader xr = sp.getXMLReader();
	        	
	        	// Don't resolve external entities from the feed, where the reader supports it
	        	try {
	        	    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        	} catch(SAXException ignored) {
	        	}
	        	
	        	// Each call uses a new handler, so per-parse state is never shared between calls.
	        	RSSXMLHandler myXMLHandler = new RSSXMLHandler();
	        	xr.setContentHandler(myXMLHandler);
	        	
	        	xr.parse(new InputSource(new ByteArrayInputStream(rssFeed)));
	        	return myXMLHandler.getParsedObjectModel();
	        	
	        } catch(Exception e) {
	        	Log.e("bw", "Error parsing RSS feed", e);
	        }
    	}
    	return null;    	
    }
}
