/*
 * Walks the playlist XML with a namespace-aware pull parser, remembering the most recently opened
 * tag, and returns the text of the first location element as a URL. XML or read errors give null,
 * as does a document without location text. A malformed location throws MalformedURLException,
 * which is an IOException, so it also yields null.
 */
package com.brideria.radiostreams.core.parsers;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XSPFParser implements IParser {

	@Override
	public URL parseStreamUrl(String playListString) {
				
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			
			xpp.setInput(new StringReader(playListString));
			int eventType = xpp.getEventType();
			
			String currentTag = null;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if(eventType == XmlPullParser.START_TAG) {
					currentTag = xpp.getName();
				} else if(eventType == XmlPullParser.TEXT) {
					if (currentTag.equalsIgnoreCase("location")) {
						return new URL(xpp.getText());
					}
				}
				eventType = xpp.next();
			}
		} catch(XmlPullParserException e) {
		} catch(IOException e) {		
		}
		
		return null;
	}	
}
