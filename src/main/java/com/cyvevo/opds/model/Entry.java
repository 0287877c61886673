/*
 * Collects the fields of one parsed OPDS entry and turns them into a batch of content provider
 * inserts: one entry row, one row per distinct category label and one row per distinct link.
 * Repeated values such as authors, ISBNs and formats are kept in insertion-ordered sets and joined
 * into comma-separated columns at build time. Content, thumbnail, image and price keep the first
 * value set, while title, language and the other plain put methods keep the last.
 */
package com.cyvevo.opds.model;

import android.content.ContentProviderOperation;
import android.text.TextUtils;

import com.cyvevo.opds.db.data.DataTables;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class Entry {

    /**
     * Kind mirrored from the builder so getKind can report it; it stays -1 until putKind sets
     * another value.
     */
    private int mKind = -1;

    private LinkedHashSet<String> authorSet = new LinkedHashSet<String>();
    private LinkedHashSet<String> infoFormatSet = new LinkedHashSet<String>();
    /**
     * BookType names of acquisition and buy links, kept apart from infoFormatSet, which holds the
     * raw format strings from addFormat.
     */
    private LinkedHashSet<String> mimeTypeFormatSet = new LinkedHashSet<String>();
    private LinkedHashSet<String> isbnSet = new LinkedHashSet<String>();
    private LinkedHashSet<String> extentSet = new LinkedHashSet<String>();
    private LinkedHashSet<String> categorySet = new LinkedHashSet<String>();
    private ArrayList<ContentProviderOperation.Builder> mCategoryBuilders = new ArrayList<ContentProviderOperation.Builder>();

    private LinkedHashSet<Link> mLinks = new LinkedHashSet<Link>();

    private ContentProviderOperation.Builder mEntryBuilder;
    private int mPageId;
    private boolean mContainsContent;
    private boolean mContainsThumbnail;
    private boolean mContainsImage;
    private boolean mContainsPrice;

    public Entry(long catalogId, String host, int feedId, int pageId) {
        mPageId = pageId;
        mEntryBuilder = ContentProviderOperation.newInsert(DataTables.Entry.CONTENT_URI)
                .withValue("host", host)
                .withValue("_catalogId", catalogId)
                .withValue("_feedId", feedId)
                .withValue("_pageId", pageId);
        putKind(-1);//default KIND
    }

    public void putTitle(String title, boolean titleTagContains) {
        mEntryBuilder
                .withValue("title", title)
                .withValue("titleTagContains", titleTagContains ? 1 : 0);
    }

    public void putContent(String content, boolean contentTagContains) {
        // Only the first call stores content, and later calls are ignored even when the first one
        // passed an empty string.
        if (!mContainsContent) {
            mEntryBuilder
                    .withValue("content", content)
                    .withValue("contentTagContains", contentTagContains ? 1 : 0);
            mContainsContent = true;
        }
    }

    public boolean containsContent() {
        return mContainsContent;
    }

    public void putThumbnail(String thumbnail) {
        // The first non-empty thumbnail wins, and null or empty values don't block a later one;
        // putImage follows the same rule.
        if (!mContainsThumbnail) {
            if (!TextUtils.isEmpty(thumbnail)) {
                mEntryBuilder.withValue("thumbnail", thumbnail);
                mContainsThumbnail = true;
            }
        }
    }

    public void putImage(String image) {
        if (!mContainsImage) {
            if (!TextUtils.isEmpty(image)) {
                mEntryBuilder.withValue("image", image);
                mContainsImage = true;
            }
        }
    }

    public void putLanguage(String language) {
        mEntryBuilder.withValue("language", language);
    }

    public void putRights(String rights) {
        mEntryBuilder.withValue("rights", rights);
    }

    public void putContributor(String contributor) {
        mEntryBuilder.withValue("contributor", contributor);
    }

    public void putPublished(String published) {
        mEntryBuilder.withValue("publicshed", published);
    }

    public void putIssued(String issued) {
        mEntryBuilder.withValue("issued", issued);
    }

    public void putKind(int kind) {
        mKind = kind;
        mEntryBuilder.withValue("kind", kind);
    }

    public int getKind() {
        return mKind;
    }

    public void putPrice(String price) {
        // Only the first price is kept, whatever its value.
        if (!mContainsPrice) {
            mEntryBuilder.withValue("price", price);
            mContainsPrice = true;
        }
    }

    public void addAuthor(String author) {
        if (!TextUtils.isEmpty(author)) {
            authorSet.add(author);
        }
    }

    public void addIsbn(String isbn) {
        if (!TextUtils.isEmpty(isbn)) {
            isbnSet.add(isbn);
        }
    }

    public void addFormat(String mimeType) {
        if (!TextUtils.isEmpty(mimeType)) {
            infoFormatSet.add(mimeType);
        }
    }

    public void addExtent(String extent) {
        if (!TextUtils.isEmpty(extent)) {
            extentSet.add(extent);
        }
    }

    /**
     * Each label gets one category insert, built only the first time the label is seen, so a
     * repeated label with a different term is dropped. Empty labels are skipped, and build fills
     * in _entryId.
     */
    public void addCategory(String label, String term) {
        if (!TextUtils.isEmpty(label)) {
            if (categorySet.add(label)) {
                ContentProviderOperation.Builder categoryBuilder = ContentProviderOperation.newInsert(DataTables.Category.CONTENT_URI)
                        .withValue("label", label)
                        .withValue("term", term)
                        .withValue("_pageId", mPageId);
                mCategoryBuilders.add(categoryBuilder);
            }
        }
    }

    /**
     * Links are deduplicated by href through Link.equals. Only a new acquisition or buy link adds
     * its BookType name, so "application/fb2+zip" records FB2 and an unknown mime type records
     * nothing. Other link types are stored without a format.
     */
    public void addLink(Link link, LinkType linkType, String mimeType) {
        if (mLinks.add(link)) {
            switch (linkType) {
                case ACQUISITION:
                case BUY:
                    BookType bookType = BookType.getByMimeType(mimeType);
                    if (bookType != null) {
                        mimeTypeFormatSet.add(bookType.name());
                    }
                    break;
            }
        }
    }

    /**
     * The entry insert is placed first, at index 0, and every category and link insert
     * back-references index 0 for _entryId. The list must therefore be applied as a batch with the
     * entry insert at index 0 for those ids to resolve to the new entry.
     */
    public ArrayList<ContentProviderOperation> build() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        int entryId = 0;
        operations.add(mEntryBuilder
                .withValue("authors", fromSetToString(authorSet))
                .withValue("infoFormats", fromSetToString(infoFormatSet))
                .withValue("mimeTypeFormats", fromSetToString(mimeTypeFormatSet))
                .withValue("isbns", fromSetToString(isbnSet))
                .withValue("extents", fromSetToString(extentSet))
                .withValue("categories", fromSetToString(categorySet))
                .build());
        for (ContentProviderOperation.Builder categoryBuilder : mCategoryBuilders) {
            operations.add(categoryBuilder
                    .withValueBackReference("_entryId", entryId)
                    .build());
        }
        for (Link link : mLinks) {
            link.entryBuild(operations, entryId);
        }

        return operations;
    }

    /**
     * Joins in insertion order with ", ", so {"A", "B"} gives "A, B" and an empty set gives an
     * empty string.
     */
    private String fromSetToString(Set<String> set) {
        StringBuilder sb = new StringBuilder();
        for (String s : set) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(s);
        }
        return sb.toString();
    }

}
