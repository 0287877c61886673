/*
 * A SAX handler that reads only the header of a catalog feed, collecting its icon text and its
 * term-search and open-search link hrefs into a CatalogFeedResult. Relative hrefs are resolved
 * against the feed URL given to the constructor. Parsing ends on purpose at the first entry
 * element, when ForceStopThreadException is thrown. An interrupted thread makes any callback throw
 * InterraptedThreadException. getResult is meant to be read once the parse has stopped.
 */
package com.cyvevo.opds.model.parser;

import android.content.Context;
import android.text.TextUtils;

import com.cyvevo.opds.model.HrefType;
import com.cyvevo.opds.model.LinkType;
import com.cyvevo.opds.util.LinkUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CatalogFeedHandler extends DefaultHandler {
	
	private CatalogFeedResult mResult;
	private StringBuilder mIconBuilder;
	private String mCurrentTag;
	private String mUrl;
	
	public CatalogFeedHandler(Context context, String url) {
		mUrl = url;
		mResult = new CatalogFeedResult();
	}

	/**
	 * Thread.interrupted() also clears the flag, so an interrupt is reported once, as an unchecked
	 * exception that unwinds out of the SAX parser.
	 */
	private void checkInterrapted() {
		if (Thread.interrupted()) {
			throw new InterraptedThreadException("OpdsHandler - interrupted");
		}
	}

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		checkInterrapted();

		// Kept so that characters() can tell whether incoming text belongs to the icon element; it
		// is never cleared, but text after the icon is ignored because mIconBuilder is then null.
		mCurrentTag = localName;
		
		if (Tags.ICON.equals(localName)) {
			mIconBuilder = new StringBuilder();
		} else if (Tags.LINK.equalsIgnoreCase(localName)) {
			
			String type = attributes.getValue(ATTRS.TYPE);
			String rel = attributes.getValue(ATTRS.REL);
			// The link kind depends on both rel and type; only the two search kinds are stored,
			// and every other link is ignored.
			LinkType linkType = LinkType.valueOf(rel, type);
			
			switch (linkType) {
            case TERM_SEARCH: {
				String href = attributes.getValue(ATTRS.HREF);
                HrefType hrefType = HrefType.getType(href);
                // Only plain hrefs are turned into absolute search hrefs; any other kind HrefType
                // reports is stored unchanged.
                if (HrefType.HREF.equals(hrefType)) {
                    href = LinkUtil.getAbsoluteSearchHref(mUrl, href);
                }
                mResult.termSearch = href;
				break;
            }
            case OPEN_SEARCH: {
				String href = attributes.getValue(ATTRS.HREF);
                HrefType hrefType = HrefType.getType(href);
                if (HrefType.HREF.equals(hrefType)) {
                    href = LinkUtil.getAbsoluteSearchHref(mUrl, href);
                }
                mResult.openSearch = href;
				break;
            }
			}
        } else if (Tags.ENTRY.equalsIgnoreCase(localName)) {
			// feed header is over, stop parsing
			throw new ForceStopThreadException();
		}
    }
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		checkInterrapted();

		if (Tags.ICON.equals(localName)) {
			// An icon element with no text yields null rather than an empty string, so the
			// emptiness check below only lets real text through.
			mResult.icon = mIconBuilder.length() > 0 ? mIconBuilder.toString() : null;
            if (!TextUtils.isEmpty(mResult.icon)) {
                HrefType hrefType = HrefType.getType(mResult.icon);
                if (HrefType.HREF.equals(hrefType)) {
                    mResult.icon = LinkUtil.getAbsoluteHref(mUrl, mResult.icon);
                }
            }
			// Dropping the builder makes characters() ignore any later text until another icon
			// element starts.
			mIconBuilder = null;
		} 		
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		checkInterrapted();
		
		if (Tags.ICON.equalsIgnoreCase(mCurrentTag)) {
			// The builder exists only between the start and end of an icon element.
			if (mIconBuilder != null) {
				mIconBuilder.append(new String(ch, start, length));
			}
		} 
	}
	
	public CatalogFeedResult getResult() {
		return mResult;
	}
	
	static class Tags {
    	public static final String ENTRY = "entry";
		public static final String ICON = "icon";
		public static final String LINK = "link";
    }
    
    static class ATTRS {
    	public static final String HREF = "href";
        public static final String LABEL = "label";
    	public static final String REL = "rel";
    	public static final String TITLE = "title";
    	public static final String TYPE = "type";
    }
}
