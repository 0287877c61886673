/*
 * Builds the content provider inserts for one OPDS feed: the feed row with its URL, page and
 * title, then one insert per distinct link, each back-referencing the feed row for _feedId.
 */
package com.cyvevo.opds.model;

import android.content.ContentProviderOperation;

import com.cyvevo.opds.db.data.DataTables;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public class Feed {

    private ContentProviderOperation.Builder mFeedBuilder;

    private LinkedHashSet<Link> links = new LinkedHashSet<Link>();

    public Feed(String url, int pageId) {
        mFeedBuilder = ContentProviderOperation.newInsert(DataTables.Feed.CONTENT_URI)
                .withValue("url", url)
                .withValue("_pageId", pageId);
    }

    public void putTitle(String title, boolean titleTagContains) {
        mFeedBuilder
                .withValue("title", title)
                .withValue("titleTagContains", titleTagContains ? 1 : 0);
    }

    public void addLink(Link link) {
        links.add(link);
    }

    /**
     * The feed insert sits at index 0, which feedBuild uses as the back reference, so the list is
     * applied as a batch that starts with it.
     */
    public ArrayList<ContentProviderOperation> build() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        int feedId = 0;
        operations.add(mFeedBuilder.build());
        for (Link link : links) {
            link.feedBuild(operations, feedId);
        }

        return operations;
    }

}
