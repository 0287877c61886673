/*
 * Loads key-to-text pairs from an XML pull parser into Properties and looks them up.
 * fromXmlResource walks the events from the current one to the end of the document. An entry start
 * tag takes the key from its key attribute, text events after it are joined, and the entry end tag
 * stores the pair.
 */
package com.cyvevo.books;

import java.io.IOException;
import java.util.Properties;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Translations {
	private Properties properties;

	private Translations() {
		properties = new Properties();
	}
	static Translations fromXmlResource(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Translations translations = new Translations();
		String name = null;
		String translated = null;
		int eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				if ("entry".equals(xpp.getName())) {
					name = xpp.getAttributeValue(null, "key");
				}

			} else if(eventType == XmlPullParser.TEXT) {
				if (name != null) {
					if (translated == null)
						translated = xpp.getText();
					else
						translated += xpp.getText();
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if ("entry".equals(xpp.getName())) {
					// An entry with no key attribute or no text is skipped, and a repeated key
					// overwrites the earlier one.
					if (name != null && translated != null)
						translations.properties.put(name, translated);
					name = null;
					translated = null;
				}

			}
			eventType = xpp.next();
		}
		return translations;
	}
	/**
	 * A missing key returns the input unchanged, and null is looked up and returned as the string
	 * "null".
	 */
	public String translate(String string) {
		String key = string == null ? "null" : string;
		String ret_string = properties.getProperty(key);
		return ret_string != null ? ret_string : key;
	}
	/**
	 * Unlike translate, this returns null for a null or missing key.
	 */
	public String translate_raw(String string) {
		return string == null ? null : properties.getProperty(string);
	}
}
