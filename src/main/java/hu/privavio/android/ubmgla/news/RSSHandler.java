/*
 * Parses an RSS feed from a URL with SAX and collects one RssItem per item element. Each start tag
 * clears the text buffer, characters appends to it, and each end tag copies the buffered text into
 * the matching field of the article being built. Closing an item stores that article and starts a
 * fresh one. Any I/O, parse or setup failure makes getLatestRssItems return null instead of a
 * list.
 */
package hu.privavio.android.ubmgla.news;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RSSHandler extends DefaultHandler {
	private RssItem mCurrentArticle = new RssItem();
	private List<RssItem> mArticleList = new ArrayList<RssItem>();

	/**
	 * Holds the text since the latest start tag. SAX may call characters several times for one
	 * element, so text is appended rather than assigned.
	 */
	StringBuffer mChars = new StringBuffer();

	public void startElement(final String uri, final String localName, final String qName, final Attributes atts) {
		mChars = new StringBuffer();
	}

	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		if (localName.equalsIgnoreCase("title")) {
			mCurrentArticle.setTitle(mChars.toString());
		} else if (localName.equalsIgnoreCase("link")) {
			mCurrentArticle.setLink(mChars.toString());
		} else if (localName.equalsIgnoreCase("description")) {
			String description = mChars.toString();
			// Every img tag is cut out of the description and its src becomes the image; with
			// several images, the last one wins. For example, "Hi <img src='a.png'> you" gives the
			// image a.png and the description "Hi  you".
			int beginindex = description.indexOf("<img src=");
			int endindex;
			while(beginindex >= 0) {
				// The character right after the equals sign is taken as the quote, and the URI
				// runs up to the next copy of that character.
				char c = description.charAt(description.indexOf("=", beginindex) + 1);
				endindex = description.indexOf(">", beginindex + 1);
				mCurrentArticle.setImage(description.substring(description.indexOf(c, beginindex) + 1, description.indexOf(c, description.indexOf(c, beginindex) + 1)).trim());
				// If the tag has no closing bracket, the rest of the description is dropped with
				// it.
				description = description.substring(0, beginindex) + ((endindex >= 0) ? description.substring(endindex + 1) : "");
				beginindex = description.indexOf("<img src=");
			}
			
			mCurrentArticle.setDescription(description);
		} else if (localName.equalsIgnoreCase("pubDate")) {
			mCurrentArticle.setPubDate(mChars.toString());
		} else if (localName.equalsIgnoreCase("item")) {
			// Fields seen before the first item, such as the channel title, also land on the
			// current article and are overwritten only by the item's own tags.
			mArticleList.add(mCurrentArticle);
			mCurrentArticle = new RssItem();
		}
	}

	public void characters(final char[] ch, final int start, final int length) {
		mChars.append(new String(ch, start, length));
	}

	public List<RssItem> getLatestRssItems(final String feedUrl) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// endElement matches on localName, which only a namespace-aware parser fills
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xmlReader = sp.getXMLReader();
			URL url = new URL(feedUrl);
			xmlReader.setContentHandler(this);
			// Never resolve external entities from the remote feed
			xmlReader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
					// External entities resolve to empty input, so the parser reads nothing beyond
					// the feed stream.
					return new InputSource(new StringReader(""));
				}
			});
			InputStream input = url.openStream();
			try {
				xmlReader.parse(new InputSource(input));
			} finally {
				// The stream is closed in finally, so a parse error does not leave the connection
				// open.
				input.close();
			}
		} catch (IOException e) {
			Log.e("RSS Handler IO", e.getMessage() + " >> " + e.toString());
			return null;
		} catch (SAXException e) {
			Log.e("RSS Handler SAX", e.toString());
			return null;
		} catch (ParserConfigurationException e) {
			Log.e("RSS Handler Parser Config", e.toString());
			return null;
		}

		return mArticleList;
	}
}
