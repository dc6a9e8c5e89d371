/*
 * Reads an XML stream with a pull parser and builds one Book from it. An "entry" start tag creates
 * the Book, and the "link", "attribute" and "summary" tags after it fill its fields from the next
 * parser event. Parse or I/O errors are printed, and whatever Book was built so far is returned.
 * change rewrites the cover image path before it is stored.
 */
package com.norvodor.shuyou.widget;

import android.util.Log;
import android.util.Xml;

import com.norvodor.shuyou.model.Book;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BookXmlPull {

	public BookXmlPull() {

	}

	public static Book XmlPull(InputStream inStream) {
		// Stays null, and is returned as null, if the stream has no "entry" tag.
		Book book = null;
		XmlPullParser xmlParser = Xml.newPullParser();
		try {
			xmlParser.setInput(inStream, "UTF-8");
			int evtType = xmlParser.getEventType();
			while (evtType != XmlPullParser.END_DOCUMENT) {
				switch (evtType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					Log.i("zyt", xmlParser.getName());
					// Each "entry" replaces the previous Book, so only the last entry's fields are
					// returned.
					if (xmlParser.getName().equals("entry")) {
						book = new Book();
					} else if (xmlParser.getName().equals("link")) {
						if (xmlParser.getAttributeValue(null, "rel").equals(
								"image")) {
							String img = change(xmlParser
									.getAttributeValue(null, "href"));
							book.setCover_image(img);
						}
						// This next() plus the loop's own next() skips two events, so the event
						// right after a link tag is never examined.
						xmlParser.next();
					} else if (xmlParser.getName().equals("attribute")) {
						// The first attribute's value names the field, and next() moves to the
						// element's text; for example <attribute name="author">X</attribute> sets
						// the author to X.
						String name = xmlParser.getAttributeValue(0);
						xmlParser.next();
						if (name.equals("title")) {
							book.setBook_name(xmlParser.getText());
						} else if (name.equals("author")) {
							book.setAuthor(xmlParser.getText());
						} else if (name.equals("isbn13")) {
							book.setIsbn(xmlParser.getText());
						} else if (name.equals("publisher")) {
							book.setPublisher(xmlParser.getText());
						} else if (name.equals("pubdate")) {
							book.setPublish_date(xmlParser.getText());
						}
					} else if (xmlParser.getName().equals("summary")) {
						xmlParser.next();
						book.setBrief_introduction(xmlParser.getText());
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				}
				evtType = xmlParser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return book;
	}

	// Swaps the first "spic" in the image path for "mpic"; a path without it stays as it is.
	public static String change(String imgPath) {
		String beforeChange = "spic";
		String afterChange = "mpic";
		int changeIndex = imgPath.indexOf(beforeChange);
		if (changeIndex < 0) {
			return imgPath;
		}
		// Both markers are four characters, so exactly the matched "spic" is replaced;
		// ".../spic/a.jpg" becomes ".../mpic/a.jpg".
		imgPath = imgPath.substring(0, changeIndex) + afterChange
				+ imgPath.substring(changeIndex + afterChange.length());
		return imgPath;
	}

}
