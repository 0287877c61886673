/*
 * Turns feed and book fragment callbacks into activity actions: opening feeds, books and web
 * links, starting downloads, showing the progress indicator and running a search across catalogs.
 * Catalog ids and the two search template arrays are parallel, with index i describing the same
 * catalog in each. Item clicks look up the entry's link on the page through the activity's query
 * before choosing where to go. release drops the activity and handler, so no callback may run
 * after it.
 */
package com.cyvevo.opds.manager;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.cyvevo.opds.BookFragment;
import com.cyvevo.opds.FeedFragment;
import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.R;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.model.LinkType;
import com.cyvevo.opds.util.LinkUtil;

import java.util.ArrayList;

public class OpdsActivityCallbackManager
    implements FeedFragment.OnFeedFragmentCallback, BookFragment.OnBookFragmentCallback {

    private OpdsActivity mActivity;
    private Handler mHandler;
    private Runnable mOnBackPressedRunnable = new Runnable() {
        @Override
        public void run() {
            mActivity.onBackPressed();
        }
    };

    private long[] mCatalogIds;
    private String[] mOpenSearches;
    private String[] mTermSearches;

    public OpdsActivityCallbackManager(OpdsActivity activity, Handler handler,
            long[] catalogIds, String[] openSearches, String[] termSearches) {

        mActivity = activity;
        mHandler = handler;

        mCatalogIds = catalogIds;
        mOpenSearches = openSearches;
        mTermSearches = termSearches;
    }

    public void release() {
        mActivity = null;
        mHandler = null;
    }

    @Override
    public void onLoadingProcess(boolean loading) {
        // Any exception from the progress indicator is swallowed, so a loading report cannot break
        // the caller.
        try {
            mActivity.setSupportProgressBarIndeterminateVisibility(loading);
        } catch (Exception e) {
            // ignored
        }
    }

    @Override
    public void onDownloadButtonClicked(long catalogId, long linkId, String title, String authors) {
        mActivity.startDownload(catalogId, linkId, title, authors);
    }

    @Override
    public void onHtmlContentType(String href) {
        if (href != null) {
            mActivity.startWebFragment(href);
        }
    }

    @Override
    public void onWebLinkClicked(String href) {
        mActivity.startWebFragment(href);
    }

    @Override
    public void onCategoryLinkClicked(long catalogId, String href) {
        String[] urls = new String[] {href};
        // A category link opens one URL of one catalog on the back stack, with no search query and
        // parseIconAndSearchs false.
        mActivity.startFeedFragment(new long[] {catalogId}, urls, null, true, false);
    }

    @Override
    public void onCustomQueryClicked(String query) {
        // Does nothing for an empty query or when no open search templates were given.
        if (!TextUtils.isEmpty(query) && mOpenSearches != null) {
            String url;
            int count = mOpenSearches.length;
            ArrayList<String> urls = new ArrayList<String>(count);
            ArrayList<Long> ids = new ArrayList<Long>(count);
            // For each catalog the open search template wins and the term search is the fallback;
            // a catalog with neither is skipped. Example: open {A, "", ""} and term {x, B, ""}
            // give URLs from A and B with the first two ids. mTermSearches must be at least as
            // long as mOpenSearches.
            for (int i = 0; i < count; i++) {
                if (!TextUtils.isEmpty(mOpenSearches[i])) {
                    url = LinkUtil.getSearchRequestUrl(mOpenSearches[i], query);
                    urls.add(url);
                    ids.add(mCatalogIds[i]);
                } else if (!TextUtils.isEmpty(mTermSearches[i])) {
                    url = LinkUtil.getSearchRequestUrl(mTermSearches[i], query);
                    urls.add(url);
                    ids.add(mCatalogIds[i]);
                }
            }
            // If every catalog was skipped there are no URLs, and nothing opens.
            if (!urls.isEmpty()) {
                String[] urlsArray = urls.toArray(new String[0]);
                // The copy unboxes the Long list into the long[] that startFeedFragment takes.
                long[] idsArray = new long[ids.size()];
                for (int j = 0; j < idsArray.length; j++) {
                    idsArray[j] = ids.get(j);
                }
                // Only ids of catalogs that had a search template are passed, so ids and URLs
                // line up.
                mActivity.startFeedFragment(idsArray, urlsArray, query, true, false);
            }
        }
    }

    @Override
    public void onFeedItemClicked(long entryId, int pageId, long catalogId, String fromUrl) {
        String[] projection = new String[] {"href", "linkType"};

        // Selects this entry's links on this page, leaving out the link back to fromUrl (quoted by
        // sqlEscapeString) and keeping only feed and HTML links. The parentheses are needed
        // because AND binds tighter than OR; without them any HTML row of any entry would match.
        StringBuilder sb = new StringBuilder();
        sb.append("_entryId").append(" = ").append(entryId);
        sb.append(" AND ").append("_pageId").append(" = ").append(pageId);
        if (fromUrl != null) {
            sb.append(" AND ").append("href").append(" != ").append(DatabaseUtils.sqlEscapeString(fromUrl));
        }
        sb.append(" AND ");
            sb.append('(').append("linkType").append(" = ").append(LinkType.FEED.ordinal());
            sb.append(" OR ").append("linkType").append(" = ").append(LinkType.HTML.ordinal());
        sb.append(')');

        // Sorted by linkType, so only the first row, which has the lowest ordinal among the
        // matches, decides where to go.
        Cursor cursor = mActivity.query(DataTables.Link.CONTENT_URI,
            projection, sb.toString(), null, "linkType", pageId);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    LinkType linkType = LinkType.valueOf(cursor.getInt(1));
                    switch (linkType) {
                        case FEED:
                            String[] urls = new String[] {cursor.getString(0)};
                            mActivity.startFeedFragment(new long[] {catalogId}, urls, null, true, false);
                            return;
                        case HTML:
                            mActivity.startWebFragment(cursor.getString(0));
                            return;
                    }
                    return;
                }
            } finally {
                // The finally block closes the cursor on the early returns too.
                cursor.close();
            }
        }

        // Reached when the cursor is null or has no matching link.
        Toast.makeText(mActivity, R.string.opds_cant_open_feed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBookItemClicked(long entryId, int pageId, long catalogId) {
        mActivity.startBookFragment(entryId, pageId, catalogId);
    }

    @Override
    public void onFeedFragmentFailed(int pageId) {
        Toast.makeText(mActivity, R.string.opds_cant_open_feed, Toast.LENGTH_SHORT).show();
        // Posted rather than called, so back navigation runs after the current callback returns
        // instead of inside it.
        mHandler.post(mOnBackPressedRunnable);
    }

    @Override
    public void onBuyButtonClicked(String url) {
        mActivity.startWebFragment(url);
    }
}
