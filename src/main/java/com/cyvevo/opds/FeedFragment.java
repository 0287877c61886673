/*
 * Shows one page of a catalog feed in a grid. For each catalog id and url pair given at creation
 * it starts a catalog task under a page id, and four loaders read the rows stored for that page
 * back into the title, the subtitle and icon, a FeedStateManager and the entry adapter. The page
 * id is fixed once in newInstance and ties together the stored rows, the running tasks and the
 * loader queries; onDestroy removes the tasks and deletes the data by it. FeedStateManager gets
 * the page cursor and entry count, and through onNextFeedsLoadStarted it asks for more urls to be
 * fetched once the grid reaches its end. Clicks, failures, HTML responses and loading state go to
 * the host activity, which must implement the interfaces cast in onAttach.
 */
package com.cyvevo.opds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.opds.adapter.DetailViewStrategy;
import com.cyvevo.opds.adapter.EntryCursorAdapter;
import com.cyvevo.opds.db.catalog.CatalogTable;
import com.cyvevo.opds.db.data.DataCursorLoader;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.dialog.LoginDialog;
import com.cyvevo.opds.manager.FeedStateManager;
import com.cyvevo.opds.manager.ICatalogOperationManager;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.manager.IDialogManager;
import com.cyvevo.opds.manager.SettingsManager;
import com.cyvevo.opds.model.engine.CatalogManager;
import com.cyvevo.opds.model.engine.CatalogTask;
import com.cyvevo.opds.util.StreamUtil;
import com.cyvevo.opds.util.Util;

import java.net.HttpURLConnection;
import java.util.Arrays;

public class FeedFragment extends SherlockFragment 
	implements CatalogTask.OnCatalogTaskCallback, LoaderManager.LoaderCallbacks<Cursor>,
			   AdapterView.OnItemClickListener, FeedStateManager.OnFeedStateManagerCallback,
			   AbsListView.OnScrollListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Argument keys. The urls and catalog ids are stored as parallel arrays, so index i of each
	 * names the same catalog.
	 */
	private static final String ARG_URLS = "arg.urls";
	private static final String ARG_CATALOG_ID = "arg.catalogId";
	private static final String ARG_PAGE_ID = "arg.pageId";
	public static final String ARG_SAVED_STATE = "arg.savedState";
	public static final String ARG_SEARCH_QUERY = "arg.searchQuery";
	private static final String ARG_CATALOG_FEED_SERVICE = "arg.catalogFeedService";
	private static final String TAG = FeedFragment.class.getSimpleName();
	
	/**
	 * Loader ids, matched in both onCreateLoader and onLoadFinished; any other id reaching
	 * onLoadFinished throws IllegalStateException.
	 */
	private static final int LOADER_ID_TITLE = 0;
	private static final int LOADER_ID_SUBTITLE = 1;
	private static final int LOADER_ID_PAGE = 2;
	private static final int LOADER_ID_ENTRY = 3;
	
	/**
	 * Message codes for mHandler; each one sets a single part of the action bar.
	 */
	private static final int MSG_SET_TITLE = 0;
	private static final int MSG_SET_SUBTITLE = 1;
	private static final int MSG_SET_ICON_RES = 2;
	private static final int MSG_SET_ICON_DRAWABLE = 3;

	private IDataOperationManager mDataOperationManager;
	private ICatalogOperationManager mCatalogOperationManager;
	private IDialogManager mDialogManager;
	
	private OnFeedFragmentCallback mOnFeedFragmentCallback;
	
	private GridView mGridView;
	private View mEmptyView;
	private View mProgressView;
	private EntryCursorAdapter mAdapter;
	
	/**
	 * Parallel to mCatalogIds. The login callback finds a catalog's index in mCatalogIds and uses
	 * the url at that same index.
	 */
	private String[] mUrls;
	private long[] mCatalogIds;
	private FeedStateManager mFeedStateManager;
	
	/**
	 * Set once a next-urls load has begun while the grid is at its end, and cleared when the user
	 * scrolls away, so each arrival at the end starts at most one load.
	 */
	private boolean mIsNextUrlsLoadStarted;
	private SettingsManager mSettings;
	/**
	 * Keys this fragment's rows in the data tables and its catalog tasks; every loader selection
	 * filters on it.
	 */
	private int mPageId;
	
	/**
	 * Applies action bar changes posted with a delay by setTitle(Cursor) and setSubtitle(Cursor).
	 * arg1 carries a resource id and obj carries a string or drawable.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any exception is printed and dropped, for example if the activity is gone by the
			// time a delayed message runs.
			try {
				switch (msg.what) {
				case MSG_SET_TITLE:
					getSherlockActivity().getSupportActionBar().setTitle((String)msg.obj);
					break;
				case MSG_SET_SUBTITLE:
					getSherlockActivity().getSupportActionBar().setSubtitle((String)msg.obj);
					break;
				case MSG_SET_ICON_RES:
					getSherlockActivity().getSupportActionBar().setIcon(msg.arg1);
					break;
				case MSG_SET_ICON_DRAWABLE:
					getSherlockActivity().getSupportActionBar().setIcon((Drawable)msg.obj);
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	private LoginDialog.OnLoginDialogCallback mOnLoginDialogCallback = new LoginDialog.OnLoginDialogCallback() {
		@Override
		public void onLoginDialogCanceled(long catalogId) {
			// Cancelling is reported as a page failure only when no entries are shown yet;
			// otherwise the entries already loaded stay visible.
			if (mAdapter.getCount() == 0)
				mOnFeedFragmentCallback.onFeedFragmentFailed(mPageId);
		}
		
		@Override
		public void onLoginDialogAccepted(long catalogId, String oldLogin, String oldPassword, String newLogin, String newPassword) {
			// Linear search for the catalog's position, so that its url can be taken from the
			// parallel mUrls array.
			int index = -1;
			for (int i = 0; i < mCatalogIds.length; i ++) {
				if (catalogId == mCatalogIds[i]) {
					index = i;
					break;
				}
			}
			// Restarts only the task for the catalog whose login was accepted, with the
			// feed-service flag false. An id not found in this page is ignored.
			if (index >= 0) 
				CatalogManager.startTask(getSherlockActivity(), mDataOperationManager, mCatalogOperationManager, 
						FeedFragment.this, mUrls[index], catalogId, mPageId, false);
		}
	};
	
	private IntentFilter mNetworkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	/**
	 * On each connectivity change the adapter gets the new active network type.
	 */
	private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null)
				mAdapter.setActiveNetworkType(Util.getActiveNetworkType(getSherlockActivity()));
		}
	};
	
	/**
	 * Init Fragment with specified arguments
	 */
	public static FeedFragment newInstance(long[] catalogIds, String[] urls, String searchQuery, boolean catalogFeedService) {
		Log.d(TAG, "newInstance - catalogIds: "+Arrays.toString(catalogIds));
		Log.d(TAG, "newInstance - urls: "+Arrays.toString(urls));
		Log.d(TAG, "newInstance - searchQuery: "+searchQuery);
		
		Bundle args = new Bundle();
		// The cast keeps only the low 32 bits of the clock, so the id can be negative.
		int pageId = (int)System.currentTimeMillis();
		args.putInt(ARG_PAGE_ID, pageId);
		args.putLongArray(ARG_CATALOG_ID, catalogIds);
		args.putStringArray(ARG_URLS, urls);
		args.putString(ARG_SEARCH_QUERY, searchQuery);
		args.putBoolean(ARG_CATALOG_FEED_SERVICE, catalogFeedService);
		
		FeedFragment frag = new FeedFragment();
		frag.setArguments(args);
		
		return frag;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Each cast throws ClassCastException if the host activity does not implement that
		// interface.
		mDataOperationManager = (IDataOperationManager)activity;
		mCatalogOperationManager = (ICatalogOperationManager)activity;
		mDialogManager = (IDialogManager)activity;
		mOnFeedFragmentCallback = (OnFeedFragmentCallback)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mOnFeedFragmentCallback.onLoadingProcess(false);
		mSettings = new SettingsManager(getSherlockActivity(), this);
		
		// Registered per view and unregistered in onDestroyView, so the register and unregister
		// calls stay paired.
		getSherlockActivity().registerReceiver(mNetworkReceiver, mNetworkFilter);
		
		mUrls = getArguments().getStringArray(ARG_URLS);
		mCatalogIds = getArguments().getLongArray(ARG_CATALOG_ID);
		mPageId = getArguments().getInt(ARG_PAGE_ID);
		
		// When the arguments carry a saved-state bundle, the page rows and tasks are taken as
		// already present, so nothing is inserted or started again.
		Bundle outState = (Bundle)getArguments().getParcelable(ARG_SAVED_STATE);
		if (outState == null) {
			mDataOperationManager.insertUrlsToPage(mUrls, mCatalogIds, false, mPageId, false);
			boolean catalogFeedService = getArguments().getBoolean(ARG_CATALOG_FEED_SERVICE);
			// Starts one task per catalog, each paired with the url at the same index, all under
			// this fragment's page id.
			for (int i = 0; i < mCatalogIds.length; i ++) 
				CatalogManager.startTask(getSherlockActivity(), mDataOperationManager, mCatalogOperationManager, 
					this, mUrls[i], mCatalogIds[i], mPageId, catalogFeedService);
		}
		
		View view = inflater.inflate(R.layout.opds_feed_fragment, null);
		
		mProgressView = view.findViewById(android.R.id.progress);
		mEmptyView = view.findViewById(android.R.id.empty);
		mGridView = (GridView)view.findViewById(android.R.id.list);
		mGridView.setOnItemClickListener(this);
		mGridView.setOnScrollListener(this);
		
		// The last argument is true when the page merges more than one catalog.
		mAdapter = new EntryCursorAdapter(getSherlockActivity(), mSettings.getCoverLoadPermission(), 
										  Util.getActiveNetworkType(getSherlockActivity()), mCatalogIds.length > 1);
		DetailViewStrategy detailViewStrategy = new DetailViewStrategy(mAdapter);
		mAdapter.setEntryViewStrategy(detailViewStrategy);
		mGridView.setAdapter(mAdapter);
		// The state manager gets the urls, the page id and all three views. This fragment is its
		// callback for failures, loading state and next-url loads.
		mFeedStateManager = new FeedStateManager(mUrls, mPageId, mProgressView, mEmptyView, mGridView, this);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		String searchQuery = getArguments().getString(ARG_SEARCH_QUERY);
		// A search page shows the query as its title. Otherwise the title loader reads the feed
		// title stored for the first url.
		if (searchQuery != null) 
			setTitle(searchQuery);
		else 
			getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID_TITLE, null, this);
		// With several catalogs no single catalog row applies, so the subtitle is cleared and the
		// launcher icon is set. With one catalog its row is loaded.
		if (mCatalogIds.length > 1) 
			setSubtitle();
		else 
			getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID_SUBTITLE, null, this);
		getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID_PAGE, null, this);
		getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID_ENTRY, null, this);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mSettings.release();
		getSherlockActivity().unregisterReceiver(mNetworkReceiver);
		mFeedStateManager.release();
		mOnFeedFragmentCallback.onLoadingProcess(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Stops any tasks still running for this page and deletes its stored data. Both happen
		// only when the fragment itself is destroyed, not on every view rebuild.
		CatalogManager.removeTasksByPageId(mPageId);
		mDataOperationManager.deleteDataByPageId(mPageId);
	}
	
	//--------------------------------------- LoaderManager.LoaderCallbacks implementation ---------------------------------------
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
		AsyncTaskLoader loader = null;
		
		if (loaderId == LOADER_ID_TITLE) {
			String[] projection = { "title" };
			StringBuilder selection = new StringBuilder();
			// The url is quoted with sqlEscapeString because it is inlined into the SQL; the page
			// id is an int and is appended as is.
			selection.append("_pageId = ").append(mPageId)
					 .append(" AND url = ").append(DatabaseUtils.sqlEscapeString(mUrls[0]));
			loader = new DataCursorLoader(getSherlockActivity(), DataTables.Feed.CONTENT_URI, 
										  projection, selection.toString(), IDataOperationManager.EMPTY_SELECTION_ARGS, null, 
										  mDataOperationManager, mPageId);
		} else if (LOADER_ID_SUBTITLE == loaderId) {
			// Reads the first catalog's title and icon blob by row id. The cursor column order
			// (title, icon) is what setSubtitle(Cursor) relies on.
			Uri uri = ContentUris.withAppendedId(CatalogTable.CONTENT_URI, mCatalogIds[0]);
			String[] projection = {"title", "icon"};
			loader = new CursorLoader(getSherlockActivity(), uri, projection, null, null, null);
		} else if (LOADER_ID_PAGE == loaderId) {
			// All page rows for this fragment. FeedStateManager.PROJECTION fixes the columns the
			// state manager reads.
			String selection = "_pageId = " + mPageId;
			loader = new DataCursorLoader(getSherlockActivity(), DataTables.Page.CONTENT_URI, 
					  FeedStateManager.PROJECTION, selection, IDataOperationManager.EMPTY_SELECTION_ARGS, null, 
					  mDataOperationManager, mPageId);
		} else if (LOADER_ID_ENTRY == loaderId) {
			loader = new DataCursorLoader(getSherlockActivity(), DataTables.Entry.CONTENT_URI, 
										  EntryCursorAdapter.PROJECTION, EntryCursorAdapter.getSelection(mPageId), 
										  IDataOperationManager.EMPTY_SELECTION_ARGS, null, 
										  mDataOperationManager, mPageId);
		}
		
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		int loaderId = loader.getId();
		if (loaderId == LOADER_ID_TITLE) {
			setTitle(c);
		} else if (LOADER_ID_SUBTITLE == loaderId) {
			setSubtitle(c);
		} else if (LOADER_ID_PAGE == loaderId) {
			mFeedStateManager.changePageCursor(c);
		} else if (LOADER_ID_ENTRY == loaderId) {
			// A null cursor is passed on as an entry count of -1, so the state manager can tell
			// "no cursor" apart from zero entries.
			mFeedStateManager.changeEntryCount(c != null ? c.getCount() : -1);
			mAdapter.changeCursor(c);
		} else {
			throw new IllegalStateException();
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int loaderId = loader.getId();
		if (LOADER_ID_ENTRY == loaderId) {
			// Only the adapter holds a cursor past delivery, so only the entry loader needs its
			// cursor released on reset.
			mAdapter.changeCursor(null);
		}
	}

	private void setTitle(String searchQuery) {
		// Builds a styled title: the localized search label followed by the query in italic
		// markup, parsed by Html.fromHtml.
		CharSequence title = Html.fromHtml(getString(R.string.opds_search) + ": <i>" + searchQuery + "</i>");
		getSherlockActivity().getSupportActionBar().setTitle(title);
	}
	
	private void setTitle(Cursor c) {
		String title = null;
		try {
			// Falls back to the app name when the cursor is null, has no row, or holds an empty
			// title.
			if (c != null && c.moveToFirst()) 
				title = c.getString(0);
			if (TextUtils.isEmpty(title)) 
				title = getString(R.string.opds_app_name);
			// Removing any pending title message first means that, of several loads within 300 ms,
			// only the last one reaches the action bar.
			mHandler.removeMessages(MSG_SET_TITLE);
			Message msg = mHandler.obtainMessage(MSG_SET_TITLE);
			msg.obj = title;
			mHandler.sendMessageDelayed(msg, 300L);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void setSubtitle(Cursor c) {
		String title = null;
		byte[] icon = null;
		// With no row, the title and icon stay null, so the subtitle is cleared and the launcher
		// icon is used.
		if (c != null && c.moveToFirst()) {
			title = c.getString(0);
			icon = c.getBlob(1);
		}
		
		mHandler.removeMessages(MSG_SET_SUBTITLE);
		Message msg = mHandler.obtainMessage(MSG_SET_SUBTITLE);
		msg.obj = title;
		mHandler.sendMessageDelayed(msg, 300L);
		// Both the missing-blob case and the case where decoding returns null fall back to the
		// launcher icon resource.
		if (icon == null) {
			mHandler.removeMessages(MSG_SET_ICON_RES);
			msg = mHandler.obtainMessage(MSG_SET_ICON_RES);
			msg.arg1 = R.drawable.ic_launcher;
			mHandler.sendMessageDelayed(msg, 300L);
		} else {
			Drawable ic = Util.fromByteArray(getSherlockActivity(), icon);
			if (ic != null) {
				mHandler.removeMessages(MSG_SET_ICON_DRAWABLE);
				msg = mHandler.obtainMessage(MSG_SET_ICON_DRAWABLE);
				msg.obj = ic;
				mHandler.sendMessageDelayed(msg, 300L);
			} else {
				mHandler.removeMessages(MSG_SET_ICON_RES);
				msg = mHandler.obtainMessage(MSG_SET_ICON_RES);
				msg.arg1 = R.drawable.ic_launcher;
				mHandler.sendMessageDelayed(msg, 300L);
			}
		}
	}
	
	/**
	 * Runs synchronously, unlike the delayed cursor-based variant, because it needs no loaded
	 * data.
	 */
	private void setSubtitle() {
		getSherlockActivity().getSupportActionBar().setSubtitle(null);
		getSherlockActivity().getSupportActionBar().setIcon(R.drawable.ic_launcher);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		if (mAdapter != null) {
			// View type 0 opens a nested feed and type 1 opens a book; other types are ignored.
			// The url is passed only when this page came from exactly one url.
			switch (mAdapter.getItemViewType(position)) {
			case 0:
				mOnFeedFragmentCallback.onFeedItemClicked(id, mPageId, mAdapter.getItemCatalogId(position), 
														  mUrls.length == 1 ? mUrls[0] : null);
				break;
			case 1:
				mOnFeedFragmentCallback.onBookItemClicked(id, mPageId, mAdapter.getItemCatalogId(position));
				break;
			default:
				break;
			}
		}
	}
	
	//--------------------------------------- FeedStateManager.OnFeedStateManagerCallback ---------------------------------------
	
	@Override
	public void onFeedFragmentFailed(int pageId) {
		// Cancels the page's remaining tasks before telling the activity, so no further results
		// are written for a failed page.
		CatalogManager.removeTasksByPageId(pageId);
		mOnFeedFragmentCallback.onFeedFragmentFailed(pageId);
	}
	
	//--------------------------------------- CatalogTask.OnCatalogTaskCallback ---------------------------------------
	
	@Override
	public void onCatalogTaskMessage(int what, CatalogTask catalogTask) {
		// For message code 3 with an HTTP 401 response, the login dialog is shown for that
		// catalog, prefilled with the task's current login and password.
		if (3 == what && HttpURLConnection.HTTP_UNAUTHORIZED == catalogTask.getResponseCode()) {
			mDialogManager.showLoginDialog(catalogTask.getCatalogId(), catalogTask.getLogin(), 
										   catalogTask.getPassword(), mOnLoginDialogCallback);
		} else if (1 == what) {
			String contentType = catalogTask.getContentType();
			// For message code 1, an HTML content type is reported only when the page has a single
			// catalog. A merged page ignores it.
			if (StreamUtil.containsHtmlContentType(contentType) && mCatalogIds.length == 1) 
				mOnFeedFragmentCallback.onHtmlContentType(catalogTask.getUrl());
		}
	}
	
	//--------------------------------------- FeedStateManager.OnFeedStateManagerCallback ---------------------------------------
	
	@Override
	public boolean onNextFeedsLoadStarted(Long[] nextIds, String[] nextUrls) {
		boolean result = false;
		// Next pages are fetched only while the last item is fully visible. Returning false tells
		// the caller nothing was started.
		if (isGridInLastPosition()) {
			
			// nextIds and nextUrls are read in parallel by index. The application context is used
			// so the tasks do not hold the activity.
			for (int i = 0; i < nextIds.length; i ++) {
				CatalogManager.startTask(getSherlockActivity().getApplicationContext(), mDataOperationManager, mCatalogOperationManager, 
										 this, nextUrls[i], nextIds[i], mPageId, false);
			}
			result = true;
		}
		return result;
	}
	
	@Override
	public void onLoadingProcess(boolean loading) {
		mOnFeedFragmentCallback.onLoadingProcess(loading);
	}
	
	private boolean isGridInLastPosition() {
		boolean result = false;
		if (mGridView != null && mAdapter != null && mGridView.getVisibility() == View.VISIBLE) {
			final int lastPos = mAdapter.getCount() - 1;
			// lastPos > 0 needs at least two items. For example, with 10 items, lastPos is 9 and
			// must equal the last visible position.
			if (lastPos > 0 && lastPos == mGridView.getLastVisiblePosition()) {
				final int lastChildPos = mGridView.getChildCount() - 1;
				if (lastChildPos > 0) {
					final View child = mGridView.getChildAt(lastChildPos);
					// The last child's bottom must not pass the grid's bottom edge, meaning the
					// final row is fully on screen.
					if (child != null && child.getBottom() <= mGridView.getBottom()) 
						result = true;
				 }
			}
		}
		return result;
	}
	
	//--------------------------------------- OnScrollListener implementation ---------------------------------------
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The end is reached when the visible range covers the last item. For example, first 6
		// plus 4 visible equals a total of 10.
		if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 0) {
			if (!mIsNextUrlsLoadStarted && mFeedStateManager.hasNextUrlsToLoad()) 
				mIsNextUrlsLoadStarted = mFeedStateManager.startLoadNextUrls();
		} else if (mIsNextUrlsLoadStarted) {
			// Leaving the end resets the flag, so a later return to the end can start the next
			// load.
			mIsNextUrlsLoadStarted = false;
		}
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	//--------------------------------------- OnSharedPreferenceChangeListener implementation ---------------------------------------
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any preference change re-reads the cover load permission and redraws all items, whatever
		// key changed.
		if (mAdapter != null) {
			mAdapter.setImageLoaderPermission(mSettings.getCoverLoadPermission());
			mAdapter.notifyDataSetChanged();
		}
	}
	
	//--------------------------------------- OnFeedFragmentCallback ---------------------------------------
	
	public interface OnFeedFragmentCallback {
		/**
		 * Implemented by the host activity, which gets clicks, failures, HTML responses and
		 * loading state.
		 */
		public void onFeedItemClicked(long entryId, int pageId, long catalogId, String url);
		public void onBookItemClicked(long entryId, int pageId, long catalogId);
		public void onHtmlContentType(String url);
		public void onFeedFragmentFailed(int pageId);
		public void onLoadingProcess(boolean isLoading);
	}
}
