/*
 * Holds one news article's fields and converts lists of articles to and from the tag text News
 * caches in preferences. toString writes one item element and puts the image back as an img tag
 * inside the description. convert reverses this by splitting on the tag names.
 */
package hu.privavio.android.ubmgla.news;

import hu.privavio.android.ubmgla.AppDordeZo;
import hu.privavio.android.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class RssItem {
	private String mTitle;
	private String mDescription;
	private String mLink;
	private String mDate;
	private String mImageURI;

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(final String title) {
		this.mTitle = title;
	}

	public void setDescription(final String description) {
		this.mDescription = description;
	}

	public String getDescription() {
		return mDescription;
	}
	
	public String getPubDate() {
		return mDate;
	}

	public void setPubDate(final String date) {
		this.mDate = date;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(final String link) {
		this.mLink = link;
	}
	
	public String getImage() {
		return mImageURI;
	}
	
	public void setImage(final String imageURI) {
		this.mImageURI = imageURI;
	}

	public String toString() {
		return "<item>" + 
				"<title>" + mTitle + "</title>" + 
				"<pubDate>" + mDate + "</pubDate>" + 
				"<description>" + mDescription + (mImageURI != null ? "<img src='" + mImageURI + "'>" : "") + "</description>" +
				"<link>" + mLink + "</link>" + 
				"</item>";
	}
	
	public static List<RssItem> convert(final String xml) {
		List<RssItem> articles = new ArrayList<RssItem>();
		
		if (xml != null && !xml.equals("")) {
			// The pattern matches both opening and closing item tags, so the pieces alternate
			// between empty strings and item bodies. For example, "<item>A</item><item>B</item>"
			// splits into "", "A", "", "B", and the empty pieces are skipped below.
			String[] items = xml.split("</*?item>");
	
			for (String item : items) {
				if (item.length() > 0) {
					RssItem article = new RssItem();
	
					// Get title
					article.setTitle(item.split("</*?title>")[1]);
	
					// Get pubdate
					article.setPubDate(item.split("</*?pubDate>")[1]);
	
					// Get link
					article.setLink(item.split("</*?link>")[1]);
	
					// Get description
					String description = item.split("</*?description>")[1];
					if (description.length() > 0) {
						// Get image URI
						int beginindex = description.indexOf("<img src=");
						int endindex;
						// Only the first img tag is extracted, which matches toString writing at
						// most one. As in RSSHandler, the character after the equals sign is taken
						// as the quote around the URI.
						if (beginindex >= 0) {
							char c = description.charAt(description.indexOf("=", beginindex) + 1);
							endindex = description.indexOf(">", beginindex + 1);
							article.setImage(description.substring(description.indexOf(c, beginindex) + 1, description.indexOf(c, description.indexOf(c, beginindex) + 1)).trim());
							description = description.substring(0, beginindex) + ((endindex < description.length()) ? description.substring(endindex + 1) : "");
						}
					}
					article.setDescription(description);
	
					// Add article to list
					articles.add(article);
				}
			}
		}
		else {
			// An absent or empty cache yields an empty list and is only logged in debug builds.
			if (AppDordeZo.DEBUG) Log.e("convert no items found");
		}

		return articles;
	}
}
