/*
 * Reads an OpenSearch description to find the first Url element whose type names the Atom media
 * type. Its template is resolved against the description URL, and parsing then stops with
 * ForceStopThreadException. getTemplate returns the resolved template, or null when none was
 * found.
 */
package com.cyvevo.opds.model.parser;

import com.cyvevo.opds.util.LinkUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OpenSearchDescriptionHandler extends DefaultHandler {
	private static final String TAG_URL = "Url";
	private static final String ATTR_TYPE = "type";
	private static final String ATTR_TEMPLATE = "template";
	private static final String TYPE_ATOM = "application/atom+xml";
	
	private String mUrl;
	private String mTemplate;
	
	public OpenSearchDescriptionHandler(String url) {
		this.mUrl = url;
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		// The element name is matched case-sensitively, so only Url with this exact case is
		// checked.
		if (TAG_URL.equals(localName)) {
			String type = attributes.getValue(ATTR_TYPE);
			// A contains check, not equals, so a type with parameters, for example with a profile
			// parameter appended, still matches.
			if (type != null && type.contains(TYPE_ATOM)) {
				mTemplate = attributes.getValue(ATTR_TEMPLATE);
				if (mTemplate != null) {
					mTemplate = LinkUtil.getAbsoluteSearchHref(mUrl, mTemplate);
					
					//we have all information, so stop parsing
					throw new ForceStopThreadException();
				}
			}
		}
	}
	
	public String getTemplate() {
		return mTemplate;
	}
}
