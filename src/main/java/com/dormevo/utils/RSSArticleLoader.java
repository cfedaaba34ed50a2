/*
 * Fetches an RSS feed from a URL on a background thread and turns each channel item into an
 * ArticleData, as a support-library loader. loadInBackground attaches android.sax listeners to the
 * rss/channel/item element tree, then streams the feed through a SAX reader. The listeners fill a
 * shared holder as elements open and close, and each finished item is appended to the result list.
 * Enclosure images are downloaded during parsing. A failure stores its message for getErrorString
 * and returns null, and deliverResult caches the last result so that a restart delivers it again
 * instead of reloading.
 */
package com.dormevo.utils;

import android.content.Context;
import android.sax.Element;
import android.sax.ElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class RSSArticleLoader extends AsyncTaskLoader<List<ArticleData>> 
{
	/**
	 * An enclosure whose type attribute is missing or not in this set is never downloaded.
	 */
	final static Set<String> SUPPORTED_IMAGE_TYPES = Collections.unmodifiableSet(
			new HashSet<String>(
				Arrays.asList(
						new String[] {"image/bmp", "image/gif", "image/jpeg",
									  "image/png", "image/x-png", "image/tiff",
									  "image/x-icon", "image/x-xbitmap"})));
	/**
	 * pubDate values are tried against these patterns in order: first with a trailing time zone,
	 * then without one.
	 */
	final static String RSS_WORKAROUND_PATTERNS[] = { "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss" };
		
	private URL fRssURL;
	private String fUserAgent;
	private List<ArticleData> fData;
	/**
	 * Cleared at the start of each load, so after a load it holds only that load's failure
	 * message.
	 */
	private String fLoaderError;
	
	public RSSArticleLoader(Context context, URL rssUrl, String userAgent) 
	{
		super(context);
		fRssURL = rssUrl;
		fUserAgent = userAgent;
		fData = null;
		
		// Preload the ImageDownloader class
		try {
			// Class.forName initializes the class, so its static setup runs here on the caller's
			// thread rather than during the first enclosure download.
			Class.forName("com.dormevo.utils.ImageDownloader");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	@Override public List<ArticleData> loadInBackground() 
	{
		try
		{
			fLoaderError = null;
			final ArrayList<ArticleData> list = new ArrayList<ArticleData>();
			
			// Holds the article currently being parsed
			final class ArticleHolder { public ArticleData fArticle = null; }
			// Anonymous listeners can only capture final locals, so the current article lives in a
			// field of this final holder.
			final ArticleHolder workingArticle = new ArticleHolder();
			
			RootElement root = new RootElement("rss");
			// requireChild makes a feed without a channel end in a SAXException and a null result,
			// while a channel with no items yields an empty list.
			Element channel = root.requireChild("channel");
			Element item = channel.getChild("item");
			
			item.setElementListener(new ElementListener() {
				@Override public void start(Attributes atts) { workingArticle.fArticle = new ArticleData(); }
				// Items are appended in document order as they close, whether or not every field
				// was set.
				@Override public void end() { list.add(workingArticle.fArticle); workingArticle.fArticle = null; }
			});
	
			// Grab image
			item.getChild("enclosure").setStartElementListener(new StartElementListener() 
			{
				@Override public void start(Attributes atts) 
				{
					// The download blocks the parse until it finishes. Any caught failure is
					// logged and leaves the article without an image, but the item is still kept.
					if(workingArticle.fArticle != null && SUPPORTED_IMAGE_TYPES.contains(atts.getValue("type"))) 
					{
						try {
							workingArticle.fArticle.setImage(ImageDownloader.downloadImage(null, fUserAgent, new URL(atts.getValue("url"))));
						} catch (MalformedURLException e) {
							Log.e(getClass().getSimpleName(), String.format("Invalid image url '%s'", atts.getValue("url")), e);
							e.printStackTrace();
						} catch (IOException e) {
							Log.e(getClass().getSimpleName(), String.format("Error downloading image '%s'", atts.getValue("url")), e);
							e.printStackTrace();
						} catch(ExceptionInInitializerError e) {
							Log.e(getClass().getSimpleName(), "Error", e);
						}
					}
				}
			});
			
			// Handle the rest of the one off stuff
			item.getChild("title").setEndTextElementListener(new EndTextElementListener() 
			{ @Override public void end(String body) {
				if(workingArticle.fArticle != null) workingArticle.fArticle.setTitle(body.trim());
			} });
			
			item.getChild("link").setEndTextElementListener(new EndTextElementListener() 
			{ @Override public void end(String body) {
				if(workingArticle.fArticle != null) workingArticle.fArticle.setURL(body.trim());
			} });
			
			
			
			item.getChild("description").setEndTextElementListener(new EndTextElementListener() 
			{ @Override public void end(String body) {
				if(workingArticle.fArticle != null) workingArticle.fArticle.setText(body.trim());
			} });
			
			item.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() 
			{ @Override public void end(String body) {
				try {
					// A value matching neither pattern is logged, and the article is left without
					// a date.
					if(workingArticle.fArticle != null)
						workingArticle.fArticle.setDate(DateUtils.parseDate(body.trim(), RSS_WORKAROUND_PATTERNS));
				} catch (DateParseException e) {
					Log.e(getClass().getName(), String.format("Error parsing date '%s' in RSS feed %s", body.trim(), fRssURL.toString()), e);
				}
			} });
			
			// Grab the originator of the article
			item.getChild("source").setStartElementListener(new StartElementListener() 
														{
																@Override public void start(Attributes atts) 
																{
																	// The url comes from the source start tag and the
																	// name from its text at the end tag, so both come
																	// from one element.
																	if(workingArticle.fArticle != null) workingArticle.fArticle.setArticleSourceURL(atts.getValue("url"));
																}
														} );
			
			item.getChild("source").setEndTextElementListener(new EndTextElementListener()
															{
																@Override public void end(String body) 
																{
																	if(workingArticle.fArticle != null) workingArticle.fArticle.setArticleSourceName(body.trim());
																}
															} );
			
			// Closing in finally runs even when parsing throws, and the exception then reaches the
			// catch blocks below.
			InputStream is = fRssURL.openStream();
			try 
			{
				SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			    XMLReader reader = parser.getXMLReader();
			    // Do not resolve external entities from the feed
			    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    reader.setContentHandler(root.getContentHandler());
			    reader.parse(new InputSource(is));
			}
			finally
			{
				is.close();
			}
		    
			return list;
		} 
		catch(IOException e) 	{ fLoaderError = e.getLocalizedMessage(); Log.e(getClass().getSimpleName(), String.format("Error loading rss url %s", fRssURL.toString()), e); }
		catch(SAXException e) 	{ fLoaderError = e.getLocalizedMessage(); Log.e(getClass().getSimpleName(), String.format("Error parsing rss from url %s", fRssURL.toString()), e); }
		catch(ParserConfigurationException e) { fLoaderError = e.getLocalizedMessage(); Log.e(getClass().getSimpleName(), "Error getting rss parser", e); }
		catch(Exception e) 		{ fLoaderError = e.getLocalizedMessage(); Log.e(getClass().getSimpleName(), "Unknown error getting rss parser", e); }
		// Reached only after a caught exception, with fLoaderError already set.
		return null;
	}

	public String getErrorString() { return fLoaderError; }
	
	@Override public void deliverResult(List<ArticleData> data) 
	{
		// While stopped, the result is only cached, and onStartLoading delivers it on the next
		// start.
		if(isStarted()) super.deliverResult(data);
		fData = data;
	}
	
	/**
	 * Only a null cache, after a failed load or a reset, starts a new fetch.
	 */
	@Override protected void onStartLoading() { if(fData != null) deliverResult(fData); else forceLoad(); }
	@Override protected void onStopLoading() { cancelLoad(); }
	@Override protected void onReset() { super.onReset(); onStopLoading(); fData = null; }

}
