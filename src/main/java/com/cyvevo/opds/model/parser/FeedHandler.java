/*
 * A SAX handler that turns one feed page into a Feed and its Entry objects and stores them through
 * IDataOperationManager while parsing. The feed row is written when the first entry starts, or at
 * the feed's end if there are no entries, so m_feedId is known before any Entry is built. Each
 * entry is written at its end tag. Text of known elements collects in mTextBuilder, and unknown
 * markup nested inside them is rebuilt as tag text and counted. Header links go to the feed, and
 * the first next link is queued as a page URL when the feed ends. When collection is enabled, the
 * icon and search hrefs go to CatalogFeedService once the feed is written.
 */
package com.cyvevo.opds.model.parser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvevo.opds.CatalogFeedService;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.model.Feed;
import com.cyvevo.opds.model.HrefType;
import com.cyvevo.opds.model.Link;
import com.cyvevo.opds.model.LinkType;
import com.cyvevo.opds.util.LinkUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FeedHandler extends DefaultHandler {
		
	private Feed mFeed;
	/**
	 * Non-null only between an entry's start and end tags; this is how shared elements such as
	 * title and link are told apart at feed level and entry level.
	 */
	private Entry mEntry;
	/**
	 * Non-null only while inside an element whose text is collected; characters() and the
	 * nested-tag helpers append to it.
	 */
	private StringBuilder mTextBuilder;
	private String mUrl;
	private long mCatalogId;
    private String mHost;
	private int m_pageId;
	private IDataOperationManager mOperations;
	private Context mContext;
	
	/**
	 * The most recent link built; a following price element attaches its price to it, so it is
	 * cleared for links that must not take a price.
	 */
	private Link mLink;
	
	private String mCurrentTag;
	/**
	 * Set while inside a contributor; nested start tags are swallowed and their text goes into the
	 * contributor's text.
	 */
	private String mIgnoreInternalTag;
	private String mCurrentPriceCurrencyCode;
	
	/**
	 * Null unless the constructor is told to collect for the catalog service, and every write to
	 * it is guarded by that check.
	 */
	private CatalogFeedResult mCatalogFeedResult;
	
	/**
	 * Zero means the feed row has not been written yet; this decides whether a first entry or the
	 * feed end writes it.
	 */
	private int mEntryCount;
	/**
	 * Stays -1 until insertFeed returns an id; it is reset at the feed end.
	 */
	private int m_feedId = -1;
	/**
	 * Counts unknown tags nested in the current text element; a count above zero tells putTitle
	 * and putContent that the text holds markup.
	 */
	private int mInternalTagCount = 0;
    private StringBuilder mPriceBuilder = new StringBuilder();

	private static final String TEXT_SPACE = " ";
	private static final String TEXT_LESS = "<";
	private static final String TEXT_LESS_SLESH = "</";
	private static final String TEXT_MORE = ">";
	private static final String TEXT_EQUALS_QUOTE = "=\"";
	private static final String TEXT_QUOTE = "\"";
	
	//the next link. Possible empty
	private String mNextFeedLink;
	
	public FeedHandler(Context context, String url, long catalogId, int _pageId, IDataOperationManager operations, boolean catalogFeedService) {
		this.mContext = context;
		this.mUrl = url;
		this.mCatalogId = catalogId;
		this.mHost = Uri.parse(url).getHost();
		this.m_pageId = _pageId;
		this.mOperations = operations;
		if (catalogFeedService) {
			this.mCatalogFeedResult = new CatalogFeedResult();
		}
	}
	
	/**
	 * Url of this feed handler.
	 */
	public String getUrl() {
		return this.mUrl;
	}
	
	public int getPageId() {
		return this.m_pageId;
	}
	
	private void checkInterrapted() {
		if (Thread.interrupted()) {
			throw new InterraptedThreadException("OpdsHandler - interrupted");
		}
	}

	@Override
	public void startDocument() throws SAXException {
		// Clearing the next link stops a reused handler from carrying a next link over from an
		// earlier document.
		checkInterrapted();
		//reset the next link
		mNextFeedLink = null;
	}
	
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		checkInterrapted();
		
		mCurrentTag = localName;

		// Inside a contributor, each nested start tag is ignored, and mCurrentTag is forced back
		// so characters() still treats the text as the contributor's.
		if (mIgnoreInternalTag != null) {
			mCurrentTag = mIgnoreInternalTag;
			return;
		}

        if (Tags.FEED.equalsIgnoreCase(localName)) {
			mFeed = new Feed(mUrl, m_pageId);
        } else if (Tags.ENTRY.equalsIgnoreCase(localName)) {
			if (mEntryCount == 0) {
				// The feed is written before the first Entry is built, so that the Entry
				// constructor receives a real feed id rather than -1.
				insertFeedToDatabase();
			}
			mEntry = new Entry(mCatalogId, mHost, m_feedId, m_pageId);
        	mEntryCount++;
		} else if (Tags.TITLE.equalsIgnoreCase(localName)
				|| Tags.NAME.equalsIgnoreCase(localName)
				|| Tags.CONTENT.equalsIgnoreCase(localName)
				|| Tags.SUMMARY.equalsIgnoreCase(localName)
				|| Tags.RIGHTS.equalsIgnoreCase(localName)
				|| Tags.PUBLISHED.equalsIgnoreCase(localName)
				|| Tags.LANGUAGE.equalsIgnoreCase(localName)
				|| Tags.ISSUED.equalsIgnoreCase(localName)
				|| Tags.IDENTIFIER.equalsIgnoreCase(localName)
				|| Tags.FORMAT.equalsIgnoreCase(localName)
				|| Tags.EXTENT.equalsIgnoreCase(localName)
                || Tags.ICON.equalsIgnoreCase(localName)) {
			// The nested-tag count restarts for each text element, so markup in one title does not
			// mark the next element.
			mTextBuilder = new StringBuilder();
			mInternalTagCount = 0;
		} else if (Tags.LINK.equalsIgnoreCase(localName)) {

            // The currency code is cleared at every link, so a price only uses a code read after
            // the most recent link.
            mCurrentPriceCurrencyCode = null;
            String type = attributes.getValue(ATTRS.TYPE);
			String rel = attributes.getValue(ATTRS.REL);
			LinkType linkType = LinkType.valueOf(rel, type);

			String href = attributes.getValue(ATTRS.HREF);
            HrefType hrefType = HrefType.getType(href);
            // Relative hrefs are made absolute against the page URL before they are stored
            // anywhere below, search links included.
            if (HrefType.HREF.equals(hrefType)) {
				href = LinkUtil.getAbsoluteHref(mUrl, href);
			}

			String title = attributes.getValue(ATTRS.TITLE);

            String facetGroup = attributes.getValue(ATTRS.FACET_GROUP);

			if (mEntry != null) {
				switch (linkType) {
				case ACQUISITION:
				case BUY:
					// Acquisition and buy links set kind 1 unconditionally, while feed and html
					// links set 0 only when no kind is set yet. So an entry with both ends as 1 in
					// either order: acquisition then feed keeps 1, and feed then acquisition moves
					// 0 to 1.
					mEntry.putKind(1);
					break;
                // Facet links leave the switch and take the active-facet check below, as
                // acquisition and buy links do.
                case FACET:
                    break;
				case FEED:
				case HTML:
					if (mEntry.getKind() < 0) {
						mEntry.putKind(0);
					}
					mLink = new Link(href, hrefType, linkType, type, title, facetGroup, m_pageId);
					mEntry.addLink(mLink, linkType, type);
                    return;
				// Thumbnails and images are stored as plain URLs, and mLink is cleared so that a
				// following price is not attached to an older link.
				case THUMBNAIL:
					mEntry.putThumbnail(href);
					mLink = null;
					return;
				case IMAGE:
					mEntry.putImage(href);
					mLink = null;
                    return;
                default:
					mLink = null;
                    return;
				}
				// acquisition and facet links are kept unless the facet is the active one
				boolean activeFacet = Boolean.parseBoolean(attributes.getValue(ATTRS.ACTIVE_FACET));
				if (!activeFacet) {
					mLink = new Link(href, hrefType, linkType, type, title, facetGroup, m_pageId);
					mEntry.addLink(mLink, linkType, type);
				}
			} else {
				// Outside an entry, the link belongs to the feed header; clearing mLink first
				// means only facet, feed and html links can take a price.
				mLink = null;
				switch(linkType) {
                case FACET:
				case FEED:
				case HTML:
					mLink = new Link(href, hrefType, linkType, type, title, facetGroup, m_pageId);
					mFeed.addLink(mLink);
					break;
				case TERM_SEARCH:
					if (mCatalogFeedResult != null) {
						mCatalogFeedResult.termSearch = href;
					}
					break;
				case OPEN_SEARCH:
					if (mCatalogFeedResult != null) {
						mCatalogFeedResult.openSearch = href;
					}
					break;
				// Only the first next link is kept; later ones are ignored until the feed end
				// consumes and clears it.
				case NEXT:
				{
					//take first only
					if (mNextFeedLink == null) {
						mNextFeedLink = href;
					}					
				}
				break;
				}
			}
		} else if (Tags.CATEGORY.equalsIgnoreCase(localName)) {
            if (attributes != null) {
                String label = attributes.getValue(ATTRS.LABEL);
                // A category is kept only inside an entry and only when it has a label; its term
                // may be null.
                if (!TextUtils.isEmpty(label) && mEntry != null) {
                    String term = attributes.getValue(ATTRS.TERM);
                    mEntry.addCategory(label, term);
                }
            }
		} else if (Tags.PRICE.equalsIgnoreCase(localName)) {
            if (attributes != null) {
                mCurrentPriceCurrencyCode = attributes.getValue(ATTRS.CURRENCY_CODE);
            }
            mTextBuilder = new StringBuilder();
        } else if (Tags.CONTRIBUTOR.equalsIgnoreCase(localName)) {
            // Tags nested in a contributor, such as name, are not handled as their own elements;
            // their text joins the contributor's text.
            mIgnoreInternalTag = Tags.CONTRIBUTOR;
            mTextBuilder = new StringBuilder();
		} else if (mTextBuilder != null) {
			// An unknown element inside collected text is rebuilt as markup and counted, so rich
			// content keeps its structure.
			appendStartTag(localName, attributes);
			mInternalTagCount++;
		}
    }
    @Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		checkInterrapted();
		
		// In contributor mode, every end tag except the contributor's own is dropped; this match
		// is case-sensitive, unlike the checks below.
		if (mIgnoreInternalTag != null && !localName.equals(mIgnoreInternalTag)) {
            return;
        }

        if (Tags.FEED.equalsIgnoreCase(localName)) {
			if (mNextFeedLink != null) {
				// The next-page link is handed over only at the feed end, once parsing of this
				// page has succeeded.
				mOperations.insertUrlsToPage(new String[] {mNextFeedLink},
						new long[] {mCatalogId}, true, m_pageId, true);
				mNextFeedLink = null;
			}
			if (mEntryCount == 0) {
				// A feed with no entries is still written, here, because no entry start tag
				// triggered the write.
				insertFeedToDatabase();
			}
			mFeed = null;
			m_feedId = -1;
        } else if (Tags.ENTRY.equalsIgnoreCase(localName)) {
            mOperations.insertEntry(mEntry, m_pageId);
            mEntry = null;
        } else if (Tags.TITLE.equalsIgnoreCase(localName)) {
			if (mEntry != null) {
				// The same title element names the entry when one is open and the feed otherwise.
				mEntry.putTitle(mTextBuilder.toString(), mInternalTagCount > 0);
			} else {
				mFeed.putTitle(mTextBuilder.toString(), mInternalTagCount > 0);
			}
			mTextBuilder = null;
		} else if (Tags.ICON.equalsIgnoreCase(localName)) {
			String icon = mTextBuilder.toString();
			// The icon is kept only when collection is on and the text is non-empty; the builder
			// is dropped either way.
			if (mCatalogFeedResult != null && !TextUtils.isEmpty(icon)) {
                HrefType hrefType = HrefType.getType(icon);
                if (HrefType.HREF.equals(hrefType)) {
                    icon = LinkUtil.getAbsoluteHref(mUrl, icon);
                }
                mCatalogFeedResult.icon = icon;
			}
			mTextBuilder = null;
        } else if (Tags.NAME.equalsIgnoreCase(localName)) {
			if (mEntry != null) {
				mEntry.addAuthor(mTextBuilder.toString());
			}
			mTextBuilder = null;
        } else if (Tags.LINK.equalsIgnoreCase(localName)) {
			mLink = null;
		} else if (Tags.CONTENT.equalsIgnoreCase(localName)) {
			if (mEntry != null) {
				mEntry.putContent(mTextBuilder.toString(), mInternalTagCount > 0);
			}
			mTextBuilder = null;
		} else if (Tags.SUMMARY.equalsIgnoreCase(localName)) {
			// A summary is used as content only when the entry has none yet.
			if (mEntry != null && !mEntry.containsContent()) {
                mEntry.putContent(mTextBuilder.toString(), mInternalTagCount > 0);
            }
			mTextBuilder = null;
        } else if (Tags.RIGHTS.equalsIgnoreCase(localName)) {
            if (mEntry != null) {
				mEntry.putRights(mTextBuilder.toString());
			}
			mTextBuilder = null;
        } else if (Tags.CONTRIBUTOR.equalsIgnoreCase(localName)) {
            if (mEntry != null) {
                mEntry.putContributor(mTextBuilder.toString());
            }
            mTextBuilder = null;
            // Leaving the contributor ends ignore mode, so later elements are parsed normally
            // again.
            if (mIgnoreInternalTag != null && Tags.CONTRIBUTOR.equals(mIgnoreInternalTag)) {
                mIgnoreInternalTag = null;
            }
        } else if (Tags.PUBLISHED.equalsIgnoreCase(localName)) {
            if (mEntry != null) {
				mEntry.putPublished(mTextBuilder.toString());
            }
            mTextBuilder = null;
        } else if (Tags.LANGUAGE.equalsIgnoreCase(localName)) {
            if (mEntry != null) {
				mEntry.putLanguage(mTextBuilder.toString());
            }
            mTextBuilder = null;
        } else if (Tags.ISSUED.equalsIgnoreCase(localName)) {
            if (mEntry != null) {
				mEntry.putIssued(mTextBuilder.toString());
            }
            mTextBuilder = null;
        } else if (Tags.IDENTIFIER.equalsIgnoreCase(localName)) {
            if (mEntry != null) {
				mEntry.addIsbn(mTextBuilder.toString());
            }
            mTextBuilder = null;
        } else if (Tags.FORMAT.equalsIgnoreCase(localName)) {
            if (mEntry != null) {
                mEntry.addFormat(mTextBuilder.toString());
            }
            mTextBuilder = null;
        } else if (Tags.EXTENT.equalsIgnoreCase(localName)) {
            if (mEntry != null) {
				mEntry.addExtent(mTextBuilder.toString());
            }
            mTextBuilder = null;
        } else if (Tags.CATEGORY.equalsIgnoreCase(localName)) {
			// categories are fully handled in startElement
		} else if (Tags.PRICE.equalsIgnoreCase(localName)) {
            // A price needs text, a currency code and a current link. For example, the text 4.99
            // with code USD gives "4.99 USD", which goes on the link and, inside an entry, on the
            // entry too.
            if (mTextBuilder.length() > 0 && !TextUtils.isEmpty(mCurrentPriceCurrencyCode) && mLink != null) {
                mPriceBuilder.setLength(0);
                mPriceBuilder.append(mTextBuilder);
                mPriceBuilder.append(TEXT_SPACE);
                mPriceBuilder.append(mCurrentPriceCurrencyCode);

                String priceText = mPriceBuilder.toString();
                mLink.addPrice(priceText);
                if (mEntry != null){
                    mEntry.putPrice(priceText);
                }
            }
            mTextBuilder = null;

        } else if (mTextBuilder != null) {
			// Closes markup that was opened by appendStartTag inside collected text.
			appendEndTag(localName);
		}
    }
    @Override
	public void endDocument() throws SAXException {
		checkInterrapted();
	}
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		checkInterrapted();
		
		// Text directly under feed or entry, or inside link or category, is never collected. Text
		// in known elements is added only outside contributor mode or when forced to the
		// contributor. Any other current tag means nested markup, whose text is added whenever a
		// builder is active.
		if (!Tags.FEED.equalsIgnoreCase(mCurrentTag)
				&& !Tags.ENTRY.equalsIgnoreCase(mCurrentTag)) {
			if (Tags.TITLE.equalsIgnoreCase(mCurrentTag)
					|| Tags.NAME.equalsIgnoreCase(mCurrentTag)
					|| Tags.CONTENT.equalsIgnoreCase(mCurrentTag)
					|| Tags.SUMMARY.equalsIgnoreCase(mCurrentTag)
					|| Tags.RIGHTS.equalsIgnoreCase(mCurrentTag)
                    || Tags.CONTRIBUTOR.equalsIgnoreCase(mCurrentTag)
					|| Tags.PUBLISHED.equalsIgnoreCase(mCurrentTag)
					|| Tags.LANGUAGE.equalsIgnoreCase(mCurrentTag)
					|| Tags.ISSUED.equalsIgnoreCase(mCurrentTag)
					|| Tags.IDENTIFIER.equalsIgnoreCase(mCurrentTag)
					|| Tags.FORMAT.equalsIgnoreCase(mCurrentTag)
					|| Tags.EXTENT.equalsIgnoreCase(mCurrentTag)
					|| Tags.PRICE.equalsIgnoreCase(mCurrentTag)) {
                if (mTextBuilder != null && (mIgnoreInternalTag == null || mIgnoreInternalTag.equals(mCurrentTag))) {
                    mTextBuilder.append(new String(ch, start, length));
                }
            } else if (!Tags.LINK.equalsIgnoreCase(mCurrentTag)
					&& !Tags.CATEGORY.equalsIgnoreCase(mCurrentTag)) {
				if (mTextBuilder != null) {
					mTextBuilder.append(new String(ch, start, length));
				}
			}
		}
	}
	/**
	 * Attributes are written from last to first, and their values are copied as given. For
	 * example, an element a with href x then title t becomes <a title="t" href="x">.
	 */
	private void appendStartTag(String tag, Attributes attributes) {
		mTextBuilder.append(TEXT_LESS);
		mTextBuilder.append(tag);
		
		if (attributes != null) {
			for (int i = attributes.getLength() - 1; i >= 0; i--) {
				mTextBuilder.append(TEXT_SPACE);
				mTextBuilder.append(attributes.getLocalName(i));
				mTextBuilder.append(TEXT_EQUALS_QUOTE);
				mTextBuilder.append(attributes.getValue(i));
				mTextBuilder.append(TEXT_QUOTE);
			}
		}
		mTextBuilder.append(TEXT_MORE);
	}
	
	private void appendEndTag(String tag) {
		mTextBuilder.append(TEXT_LESS_SLESH);
		mTextBuilder.append(tag);
		mTextBuilder.append(TEXT_MORE);
		
	}
	/**
	 * Hands the catalog id, page URL and collected icon and search hrefs to CatalogFeedService as
	 * extras; it runs only when mCatalogFeedResult is non-null.
	 */
	private void loadCatalogFeed() {
		Intent intent = new Intent(mContext, CatalogFeedService.class);
		
		intent.putExtra("extra.catalogId", mCatalogId);
		intent.putExtra("extra.url", mUrl);
		intent.putExtra("extra.icon", mCatalogFeedResult.icon);
		intent.putExtra("extra.openSearch", mCatalogFeedResult.openSearch);
		intent.putExtra("extra.termSearch", mCatalogFeedResult.termSearch);
		
		mContext.startService(intent);
	}
	private void insertFeedToDatabase() {
		m_feedId = mOperations.insertFeed(mFeed, m_pageId);
		// The icon and search links appear in the header before any entry, so they are known by
		// the time the feed is written; the service is started only if at least one was found.
		if (mCatalogFeedResult != null &&
				(mCatalogFeedResult.icon != null ||
						mCatalogFeedResult.openSearch != null
						|| mCatalogFeedResult.termSearch != null)) {
			loadCatalogFeed();
		}
	}
	
	static class Tags {
    	public static final String FEED = "feed";
    	public static final String TITLE = "title";
    	public static final String ENTRY = "entry";
    	public static final String CONTENT = "content";
    	
    	public static final String SUMMARY = "summary";
    	public static final String CATEGORY = "category";
    	public static final String NAME = "name";
    	
		public static final String ICON = "icon";
    	public static final String RIGHTS = "rights";
        public static final String CONTRIBUTOR = "contributor";
    	
        public static final String PUBLISHED = "published";
        public static final String LANGUAGE = "language";
        public static final String ISSUED = "issued";
        public static final String IDENTIFIER = "identifier";
        public static final String FORMAT = "format";
        public static final String EXTENT = "extent";
        
    	public static final String LINK = "link";
    	public static final String PRICE = "price";
	}
	
	static class ATTRS {
    	
    	public static final String HREF = "href";
        public static final String LABEL = "label";
    	public static final String REL = "rel";
    	public static final String TITLE = "title";
    	public static final String TYPE = "type";
    	public static final String CURRENCY_CODE = "currencycode";
        public static final String TERM = "term";
        public static final String FACET_GROUP = "facetGroup";
        public static final String ACTIVE_FACET = "activeFacet";
	}
}
