/*
 * Swaps fragments in the drawer content container for feeds and books, and hands web links to an
 * external activity. Before each swap, the current fragment's state is saved into its own
 * arguments under "arg.savedState", so it travels with that fragment onto the back stack. Feed
 * starts skip a search that repeats the current fragment's query, which is read from
 * "arg.searchQuery" in its arguments.
 */
package com.cyvevo.opds.manager;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.cyvevo.opds.BookFragment;
import com.cyvevo.opds.FeedFragment;
import com.cyvevo.opds.OpdsActivity;
import com.cyvevo.opds.R;
import com.cyvevo.opds.db.catalog.CatalogTable;

public class OpdsFragmentManager implements IOpdsFragmentManager {
	
	/**
	 * Read by index in startBookFragment: 0 title, 1 icon blob, 2 termSearch.
	 */
	private static final String[] START_BOOK_CATALOG_PROJECTION = new String[]{
	    "title",
	    "icon",
	    "termSearch"};

	private OpdsActivity mActivity;

	private long[] mCatalogIds;
	private String[] mUrls;
    private boolean mHasSearch;

    public OpdsFragmentManager(OpdsActivity activity,
            long[] catalogIds, String[] urls, boolean hasSearch) {
		mActivity = activity;
		mCatalogIds = catalogIds;
		mUrls = urls;
        mHasSearch = hasSearch;
	}

	// default fragment
	public void startFeedFragment(Bundle savedInstanceState, String searchQuery) {
		// Runs only on a fresh start; with saved state the fragment manager restores the existing
		// fragment itself. The first feed is kept off the back stack and parses icons and
		// searches.
		if (savedInstanceState == null) {
			// set main fragment
			startFeedFragment(mCatalogIds, mUrls, searchQuery, false, true);
		}
	}

	public void release() {
		mActivity = null;
	}

	@Override
	public void startBookFragment(long entryId, int pageId, long catalogId) {
        Uri uri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, catalogId);
        Cursor cursor = mActivity.getContentResolver().query(uri,
            START_BOOK_CATALOG_PROJECTION, null, null, null);
        // With no catalog row for the id, nothing opens.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    saveContentFragmentInstanceState();
                    BookFragment bookFragment = BookFragment.newInstance(catalogId, entryId,
                        pageId, cursor.getString(0), cursor.getBlob(1), cursor.getString(2), mHasSearch);
                    replaceContentFragment(bookFragment, true);
                }
            } finally {
                cursor.close();
            }
        }
	}

	@Override
	public void startFeedFragment(long[] catalogIds, String[] urls, String searchQuery,
		boolean toBackStack, boolean parseIconAndSearchs) {

        // A null query always opens. Otherwise a case-insensitive match with the current query
        // does nothing, so "Tolstoy" followed by "tolstoy" opens only one fragment.
        if (searchQuery == null || !searchQuery.equalsIgnoreCase(getCurrentSearchQurey())) {
            saveContentFragmentInstanceState();
            FeedFragment feedFragment = FeedFragment.newInstance(catalogIds, urls, searchQuery, parseIconAndSearchs);
            replaceContentFragment(feedFragment, toBackStack);
        }
	}

	@Override
	public void startWebFragment(String href) {
		// Opens the link in another app through ACTION_VIEW rather than in a fragment; if no app
		// can handle it, the exception is only printed.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(href));
		try {
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void saveContentFragmentInstanceState() {
		Fragment currentFragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.opds_drawer_content);
		if (currentFragment != null) {
			Bundle bundle = new Bundle();
			currentFragment.onSaveInstanceState(bundle);
			// Requires every fragment in the container to carry an arguments bundle.
			currentFragment.getArguments().putParcelable("arg.savedState", bundle);
		}
	}

	private void replaceContentFragment(Fragment newFragment, boolean addToBackStack) {
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.opds_drawer_content, newFragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // commit schedules the transaction rather than running it at once.
        ft.commit();
	}

    private String getCurrentSearchQurey() {
        Fragment currentFragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.opds_drawer_content);
        return currentFragment != null ? currentFragment.getArguments().getString("arg.searchQuery") : null;
    }
}
