/*
 * Holds one OPDS link as a pending content provider insert and attaches it to either an entry or a
 * feed through a back reference to the parent's insert in the same batch. Links compare and hash
 * by href alone, so sets of links keep only the first link seen for each href.
 */
package com.cyvevo.opds.model;

import android.content.ContentProviderOperation;

import com.cyvevo.opds.db.data.DataTables;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class Link {

    private ContentProviderOperation.Builder mLinkBuilder;
    private LinkedHashSet<String> mPriceSet = new LinkedHashSet<String>();
    private String mHref;

    public Link(String href, HrefType hrefType, LinkType linkType, String dataType, String title, String facetGroup, int pageId) {
        mHref = href;
        // hrefType and linkType are stored by ordinal, so reordering those enum constants changes
        // the meaning of rows already stored.
        mLinkBuilder = ContentProviderOperation.newInsert(DataTables.Link.CONTENT_URI)
                .withValue("href", href)
                .withValue("hrefType", hrefType.ordinal())
                .withValue("linkType", linkType.ordinal())
                .withValue("dataType", dataType)
                .withValue("title", title)
                .withValue("facetGroup", facetGroup)
                .withValue("_pageId", pageId);
    }

    public void addPrice(String price) {
        mPriceSet.add(price);
    }

    /**
     * Sets _entryId from the result of the batch operation at index entryId. When prices were
     * added, they are stored joined with ", ", for example "5 USD, 4 EUR"; with no prices the
     * column is left unset.
     */
    public void entryBuild(ArrayList<ContentProviderOperation> operations, int entryId) {
        mLinkBuilder.withValueBackReference("_entryId", entryId);
        StringBuilder sb = new StringBuilder();
        for (String s : mPriceSet) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(s);
        }
        if (sb.length() > 0) {
            mLinkBuilder.withValue("prices", sb.toString());
        }
        operations.add(mLinkBuilder.build());
    }

    public void feedBuild(ArrayList<ContentProviderOperation> operations, int feedId) {
        operations.add(mLinkBuilder.withValueBackReference("_feedId", feedId).build());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mHref == null) ? 0 : mHref.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Link other = (Link) obj;
        if (mHref == null) {
            if (other.mHref != null)
                return false;
        } else if (!mHref.equals(other.mHref))
            return false;
        return true;
    }
}
