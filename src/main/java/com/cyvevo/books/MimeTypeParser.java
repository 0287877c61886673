/*
 * Walks an XML pull parser from its current event to the end of the document and collects every
 * type element that has both an extension and a mimetype attribute into one MimeTypes table. Other
 * elements, and type elements missing either attribute, are skipped.
 */
package com.cyvevo.books;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import android.content.res.XmlResourceParser;

/**
 * Reads the mime type table: &lt;MimeTypes&gt; holding &lt;type extension=".ext" mimetype="..."/&gt;.
 * Extensions keep their leading dot.
 */
public class MimeTypeParser {
	public MimeTypes fromXmlResource(XmlResourceParser in) throws XmlPullParserException, IOException {
		MimeTypes mimeTypes = new MimeTypes();
		int eventType = in.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG && "type".equals(in.getName())) {
				String extension = in.getAttributeValue(null, "extension");
				String mimetype = in.getAttributeValue(null, "mimetype");
				if (extension != null && mimetype != null) {
					mimeTypes.put(mimetype, extension);
				}
			}
			eventType = in.next();
		}
		return mimeTypes;
	}
}
