/*
 * Shows one catalog entry as a book page with a cover, title, authors, categories, an info block,
 * an HTML description and a row of download and buy buttons. Three loaders query the entry,
 * category and link rows for the entry and page ids passed through newInstance. Each loader result
 * is first parsed into fields by an init method and then pushed into the views by the matching
 * bind method. The same init/bind pairs can instead be fed from a saved bundle, which skips the
 * queries. Clicks on links, buttons and description hyperlinks are forwarded to the host activity
 * through OnBookFragmentCallback.
 */
package com.cyvevo.opds;

import android.app.Activity;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.cyvevo.opds.db.data.DataCursorLoader;
import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.manager.SettingsManager;
import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.model.LinkType;
import com.cyvevo.opds.util.CustomLinkMovementMethod;
import com.cyvevo.opds.util.FragmentUtil;
import com.cyvevo.opds.util.Util;

public class BookFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Covers are cached in memory only. While a cover loads, or when a null URL is passed because
	 * covers are disabled, the book icon is shown, and resetViewBeforeLoading clears any earlier
	 * cover first.
	 */
	private static final DisplayImageOptions COVER_DISPLAY_IMAGE_OPTIONS = new DisplayImageOptions.Builder() //
			.showStubImage(R.drawable.opds_ic_book) //
			.showImageForEmptyUri(R.drawable.opds_ic_book) //
			.resetViewBeforeLoading(true) //
			.cacheInMemory(true) //
			.cacheOnDisc(false) //
			.decodingOptions(new BitmapFactory.Options()) //
			.build();

	/**
	 * Keys into the argument bundle that newInstance writes.
	 */
	private static final String ARG_SUBTITLE = "arg.subtitle";

	private static final String ARG_ICON = "arg.icon";

	private static final String ARG_TERM_SEARCH = "arg.termSearch";

	private static final String ARG_HAS_SEARCH = "arg.hasSearch";

	private static final String ARG_CATALOG_ID = "arg.catalogId";

	private static final String ARG_ENTRY_ID = "arg.entryId";

	private static final String ARG_PAGE_ID = "arg.pageId";

	/**
	 * Keys for the values onSaveInstanceState writes and the Bundle overloads of the init methods
	 * read back.
	 */
	private static final String EXTRA_TITLE = "extra.title";

	private static final String EXTRA_AUTHORS = "extra.authors";

	private static final String EXTRA_CATEGORIES = "extra.categories";

	private static final String EXTRA_INFO = "extra.info";

	private static final String EXTRA_CONTENT = "extra.content";

	private static final String EXTRA_BUTTON_LINK_IDS = "extra.button.linkIds";

	private static final String EXTRA_BUTTON_HREFS = "extra.button.hrefs";

	private static final String EXTRA_BUTTON_FORMATS = "extra.button.formats";

	private static final String EXTRA_BUTTON_PRICES = "extra.button.prices";

	private static final String EXTRA_CONTENT_TAG_CONTAINS = "extra.contentTagContains";

	/**
	 * Puts every parameter into the argument bundle so it survives recreation of the fragment; a
	 * null icon makes the action bar fall back to the launcher icon.
	 */
	public static final BookFragment newInstance(long catalogId, long entryId, int pageId, String subtitle, byte[] icon, String termSearch, boolean hasSearch) {

		BookFragment fragment = new BookFragment();

		Bundle args = new Bundle();
		args.putLong(ARG_CATALOG_ID, catalogId);
		args.putLong(ARG_ENTRY_ID, entryId);
		args.putInt(ARG_PAGE_ID, pageId);
		args.putString(ARG_SUBTITLE, subtitle);
		args.putByteArray(ARG_ICON, icon);
		args.putString(ARG_TERM_SEARCH, termSearch);
		args.putBoolean(ARG_HAS_SEARCH, hasSearch);

		fragment.setArguments(args);

		return fragment;
	}

	// Loader id's
	private static final int LOADER_ID_ENTRY = 100;

	private static final int LOADER_ID_CATEGORY = 101;

	private static final int LOADER_ID_LINKS = 102;

	// Columns requested from the databases
	private static final String[] ENTRY_PROJECTION = { "title", "titleTagContains", "content", "contentTagContains", "image", //
			"authors", "language", "rights", "contributor", "publicshed", "issued", "infoFormats", "isbns", "extents" };

	/**
	 * The Cursor overloads of the init methods read columns by position, so reordering any
	 * projection means changing the indices there too.
	 */
	private static String[] CATEGORY_PROJECTION = { "label", "term" };

	private static String[] LINK_PROJECTION = { "href", "linkType", "dataType", "prices", "_id" };

	/**
	 * Copied from the arguments in onActivityCreated and used to build each loader's URI or
	 * selection.
	 */
	private long mEntryId;

	private int mPageId;

	private SettingsManager mSettings;

	private IDataOperationManager mOperations;

	private OnBookFragmentCallback mOnBookCallback;

	private CharSequence mTitle;

	private CharSequence mAuthors;

	private CharSequence mCategories;

	private CharSequence mInfo;

	private String mContent;

	private String mCoverUrl;

	private boolean mContentTagContains;

	/**
	 * Parallel arrays indexed by link row. A slot with a null href is skipped, a non-null format
	 * marks a download button and a non-null price marks a buy button.
	 */
	private long[] mButtonLinkIdArray;

	private String[] mButtonHrefArray;

	private String[] mButtonFormatArray;

	private String[] mButtonPriceArray;

	// View items
	private ImageView mCoverView;

	private TextView mTitleView;

	private TextView mAuthorsView;

	private LinearLayout mButtonsLayout;

	private View mCategoriesLineView;

	private TextView mCategoriesView;

	private View mInfoLineView;

	private TextView mInfoView;

	private View mContentLineView;

	private WebView mContentView;

	// Click listeners
	private View.OnClickListener mOnDownloadClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// The tag is the DownloadLinkHolder attached in bindLinkData; only download buttons
			// get this listener, so the cast matches.
			DownloadLinkHolder holder = (DownloadLinkHolder) v.getTag();
			mOnBookCallback.onDownloadButtonClicked(holder.catalogId, holder.linkId, holder.title, holder.authors);
		}
	};

	private View.OnClickListener mOnBuyClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			// Buy buttons carry their link href as the tag.
			mOnBookCallback.onBuyButtonClicked((String) v.getTag());
		}
	};

	private CustomLinkMovementMethod.OnCustomLinkMovementMethodListener mOnCategoryLinkMovementMethodListener = new CustomLinkMovementMethod.OnCustomLinkMovementMethodListener() {

		public void onCustomLinkClicked(TextView textView, String link) {
			// The clicked link text is forwarded as a category term, together with the catalog id
			// from the arguments.
			mOnBookCallback.onCategoryLinkClicked(getArguments().getLong(ARG_CATALOG_ID), link);
		}
	};

	private CustomLinkMovementMethod.OnCustomLinkMovementMethodListener mOnCustomQueryLinkMovementMethodListener = new CustomLinkMovementMethod.OnCustomLinkMovementMethodListener() {

		public void onCustomLinkClicked(TextView textView, String query) {
			mOnBookCallback.onCustomQueryClicked(query);
		}
	};

	private WebViewClient mWebViewClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			mOnBookCallback.onWebLinkClicked(url);

			// Returning true stops the WebView from navigating, so every link in the description
			// is handed to the host instead.
			return true;
		}
	};

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// The host activity must implement both interfaces; otherwise these casts throw
		// ClassCastException when the fragment is attached.
		mOperations = (IDataOperationManager) activity;
		mOnBookCallback = (OnBookFragmentCallback) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Created with this fragment as the preference listener and released in onDestroyView, so
		// cover loading can follow settings changes.
		mSettings = new SettingsManager(getSherlockActivity(), this);

		View v = inflater.inflate(R.layout.opds_book_fragment, null);

		mCoverView = (ImageView) v.findViewById(R.id.opds_cover);
		mTitleView = (TextView) v.findViewById(R.id.opds_title);
		mAuthorsView = (TextView) v.findViewById(R.id.opds_authors);
		mButtonsLayout = (LinearLayout) v.findViewById(R.id.opds_buttons);

		mCategoriesLineView = v.findViewById(R.id.opds_categories_line);
		mCategoriesView = (TextView) v.findViewById(R.id.opds_categories);
		mInfoLineView = v.findViewById(R.id.opds_info_line);
		mInfoView = (TextView) v.findViewById(R.id.opds_info);
		mContentLineView = v.findViewById(R.id.opds_content_line);
		mContentView = (WebView) v.findViewById(R.id.opds_content);

		// Link clicks in the authors text become free search queries, while those in the
		// categories text become category lookups.
		mAuthorsView.setMovementMethod(new CustomLinkMovementMethod(mOnCustomQueryLinkMovementMethodListener));
		mCategoriesView.setMovementMethod(new CustomLinkMovementMethod(mOnCategoryLinkMovementMethodListener));

		mContentView.setClickable(false);

		mContentView.getSettings().setUserAgentString("1");
		// With JavaScript off and the WebViewClient intercepting navigation, the description is
		// shown as static markup.
		mContentView.getSettings().setJavaScriptEnabled(false);
		mContentView.setWebViewClient(mWebViewClient);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		Bundle arguments = getArguments();
		// When the arguments carry a bundle under this key, its EXTRA_* values are used in place
		// of the three queries.
		Bundle state = arguments.getParcelable("arg.savedState");

		mEntryId = arguments.getLong(ARG_ENTRY_ID);
		mPageId = arguments.getInt(ARG_PAGE_ID);

		ActionBar actionBar = getSherlockActivity().getSupportActionBar();

		if (actionBar != null) {

			// The action bar shows the subtitle and the catalog icon passed in; without icon bytes
			// the launcher icon is used.
			actionBar.setSubtitle(arguments.getString(ARG_SUBTITLE));

			byte[] iconArray = arguments.getByteArray(ARG_ICON);

			if (iconArray != null) {

				Drawable ic = Util.fromByteArray(getSherlockActivity(), iconArray);

				actionBar.setIcon(ic);

			} else {

				actionBar.setIcon(R.drawable.ic_launcher);
			}
		}

		if (state != null) {

			initEntryData(state);
			initCategoryData(state);
			initLinkData(state);

			bindEntryData();
			bindCategoryData();
			bindLinkData();

		} else {

			// restartLoader drops any earlier loader under the same id, so the entry is queried
			// fresh. Each of the three results arrives in onLoadFinished on its own, independently
			// of the others.
			getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID_ENTRY, null, this);
			getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID_CATEGORY, null, this);
			getSherlockActivity().getSupportLoaderManager().restartLoader(LOADER_ID_LINKS, null, this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		// Saves the formatted display values rather than raw rows, so a restore can bind without
		// running the queries again.
		super.onSaveInstanceState(outState);

		// Entry
		outState.putCharSequence(EXTRA_TITLE, mTitle);
		outState.putCharSequence(EXTRA_AUTHORS, mAuthors);
		outState.putCharSequence(EXTRA_CATEGORIES, mCategories);
		outState.putCharSequence(EXTRA_INFO, mInfo);
		outState.putString(EXTRA_CONTENT, mContent);
		outState.putBoolean(EXTRA_CONTENT_TAG_CONTAINS, mContentTagContains);

		// Link
		outState.putLongArray(EXTRA_BUTTON_LINK_IDS, mButtonLinkIdArray);
		outState.putStringArray(EXTRA_BUTTON_HREFS, mButtonHrefArray);
		outState.putStringArray(EXTRA_BUTTON_FORMATS, mButtonFormatArray);
		outState.putStringArray(EXTRA_BUTTON_PRICES, mButtonPriceArray);
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();

		// Pairs with the SettingsManager created in onCreateView.
		mSettings.release();
	}

	// //////////////////////////////////////////////////////////////////////
	// Data
	// //////////////////////////////////////////////////////////////////////
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		// An unknown id matches no case, so null is returned.
		DataCursorLoader loader = null;

		long entryId = mEntryId;

		switch (id) {
		case LOADER_ID_ENTRY: {

			int pageId = mPageId;

			Uri uri = ContentUris.withAppendedId(DataTables.Entry.CONTENT_URI, entryId);

			loader = new DataCursorLoader(getSherlockActivity(), uri, ENTRY_PROJECTION, null, null, null, mOperations, pageId);
			break;
		}

		case LOADER_ID_CATEGORY: {

			int pageId = mPageId;

			// Categories and links are filtered on their owning entry. The id is a long, so
			// concatenating it yields a plain numeric literal.
			String selection = "_entryId = " + entryId;

			loader = new DataCursorLoader(getSherlockActivity(), DataTables.Category.CONTENT_URI, CATEGORY_PROJECTION, selection, null, null, mOperations, pageId);
			break;
		}

		case LOADER_ID_LINKS: {

			int pageId = mPageId;

			// Link types are stored as enum ordinals, so only acquisition and buy rows reach
			// initLinkData, which maps each ordinal back with LinkType.values().
			String selection = "_entryId = " + entryId + " AND (linkType = " + LinkType.ACQUISITION.ordinal() + " OR linkType = " + LinkType.BUY.ordinal() + ")";

			loader = new DataCursorLoader(getSherlockActivity(), DataTables.Link.CONTENT_URI, LINK_PROJECTION, selection, null, null, mOperations, pageId);
			break;
		}
		}

		return loader;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// Each loader updates only its own section and leaves the others as last bound.
		int loaderId = loader.getId();

		switch (loaderId) {
		case LOADER_ID_ENTRY:
			initEntryData(data);
			bindEntryData();
			break;

		case LOADER_ID_CATEGORY:
			initCategoryData(data);
			bindCategoryData();
			break;

		case LOADER_ID_LINKS:
			initLinkData(data);
			bindLinkData();
			break;
		}
	}

	public void onLoaderReset(Loader<Cursor> loader) {
	}

	// COLUMN PROJECTION:
	// title, titleTagContains, content,
	// contentTagContains, image, authors,
	// language, rights, contributor, publicshed,
	// issued, infoFormats, isbns, extents
	/**
	 * This method is used for initialization of all the entry-data
	 * 
	 * @param data
	 *            Cursor which contains all entry-data
	 */
	private void initEntryData(Cursor data) {

		// Only the first row is read. A null or empty cursor leaves the previous field values
		// untouched, and bindEntryData then shows them again.
		if (data != null && data.moveToFirst()) {

			// Entry.Cursor -> Title
			mTitle = Util.formatTextWithTags(data.getString(0), data.getInt(1) > 0);

			// Entry.Cursor -> Content
			mContent = data.getString(2);

			// Entry.Cursor -> ContentTagContains
			mContentTagContains = data.getInt(3) > 0 ? true : false;

			// Entry.Cursor -> Cover
			mCoverUrl = data.getString(4);

			// Entry.Cursor -> Authors
			mAuthors = FragmentUtil.formatSearchTerm(data.getString(5), getArguments().getBoolean(ARG_HAS_SEARCH));

			// Entry.Cursor -> Info
			mInfo = FragmentUtil.formatInfo(//
					getSherlockActivity(), //
					data.getString(6), //
					data.getString(7), //
					data.getString(8), //
					data.getString(9), //
					data.getString(10), //
					data.getString(11), //
					data.getString(12), //
					data.getString(13)//
			);
		}
	}

	/**
	 * This method is used for setting of all the entry-data
	 * 
	 * @param data
	 *            Bundle which contains all entry-data
	 */
	private void initEntryData(Bundle data) {

		// Counterpart of onSaveInstanceState for the entry section; categories and links are
		// restored by their own overloads.
		mTitle = data.getCharSequence(EXTRA_TITLE);
		mAuthors = data.getCharSequence(EXTRA_AUTHORS);
		mInfo = data.getCharSequence(EXTRA_INFO);
		mContent = data.getString(EXTRA_CONTENT);
		mContentTagContains = data.getBoolean(EXTRA_CONTENT_TAG_CONTAINS);
	}

	/**
	 * This method is used for binding of all the entry-data
	 */
	private void bindEntryData() {

		// ActionBar -> Title

		getSherlockActivity().getSupportActionBar().setTitle(mTitle);

		// View -> Cover
		ImageLoader.getInstance().displayImage(isLoadCover() ? mCoverUrl : null, mCoverView, COVER_DISPLAY_IMAGE_OPTIONS);

		// View -> Title
		mTitleView.setText(mTitle);

		// View -> Authors
		mAuthorsView.setText(mAuthors);

		// View -> Info
		if (!TextUtils.isEmpty(mInfo)) {

			// The info and content sections are only switched to visible when they have text; an
			// empty value leaves their visibility as the layout or an earlier bind set it.
			mInfoView.setText(mInfo);
			mInfoView.setVisibility(View.VISIBLE);
			mInfoLineView.setVisibility(View.VISIBLE);
		}

		// View -> Content
		if (!TextUtils.isEmpty(mContent)) {

			// Passes the background colour as a string, the raw description and its markup flag to
			// FragmentUtil.generateWebSource, and loads the result below.
			String content = FragmentUtil.generateWebSource(//
					Util.getColorAsString(getSherlockActivity(), R.color.opds_book_bg), mContent, mContentTagContains);

			// loadDataWithBaseURL passes the markup without building a data URL, so no escaping is
			// needed; the charset is given as the encoding.
			mContentView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
			mContentView.setVisibility(View.VISIBLE);
			mContentLineView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This method is used for initialization of all the category-data
	 * 
	 * @param data
	 *            Cursor which contains all category-data
	 */
	private void initCategoryData(Cursor data) {

		// All category rows are appended into one HTML string, and appendCategoryRow also receives
		// the search term from the arguments.
		if (data != null && data.moveToFirst()) {

			String searchTerm = getArguments().getString(ARG_TERM_SEARCH);

			StringBuilder sb = new StringBuilder();

			do {

				// Category.Cursor -> Label
				// Category.Cursor -> Term
				FragmentUtil.appendCategoryRow(sb, data.getString(0), data.getString(1), searchTerm);

			} while (data.moveToNext());

			// If no row produced output, mCategories keeps its previous value (null on a first
			// load), and bindCategoryData then shows nothing.
			if (sb.length() > 0) {

				mCategories = Html.fromHtml(sb.toString());
			}
		}
	}

	/**
	 * This method is used for setting of all the category-data
	 * 
	 * @param data
	 *            Bundle which contains all category-data
	 */
	private void initCategoryData(Bundle data) {

		// Counterpart of onSaveInstanceState for the categories text.
		mCategories = data.getCharSequence(EXTRA_CATEGORIES);
	}

	/**
	 * This method is used for binding of all the category-data
	 */
	private void bindCategoryData() {

		// View -> Categories
		if (!TextUtils.isEmpty(mCategories)) {

			mCategoriesView.setText(mCategories);
			mCategoriesView.setVisibility(View.VISIBLE);
			mCategoriesLineView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * This method is used for initialization of all the link-data
	 * 
	 * @param data
	 *            Cursor which contains all link-data
	 */
	private void initLinkData(Cursor data) {

		// The arrays are sized to the row count, so index equals the cursor position. A row that
		// yields nothing leaves null (or 0 for the id) at its index.
		if (data != null && data.moveToFirst()) {

			int count = data.getCount();

			mButtonLinkIdArray = new long[count];
			mButtonHrefArray = new String[count];
			mButtonFormatArray = new String[count];
			mButtonPriceArray = new String[count];

			// Example: rows ACQUISITION with a known type, ACQUISITION with an unknown type, and
			// BUY with no price give hrefs [h0, null, h2], formats [F, null, null] and prices
			// [null, null, 0.00 USD]. bindLinkData then builds a download button F and a buy
			// button 0.00 USD.
			int index = 0;

			// Link.LINKTYPE
			do {

				// The stored integer is a LinkType ordinal, matching the selection built in
				// onCreateLoader.
				LinkType linkType = LinkType.values()[data.getInt(1)];

				if (LinkType.ACQUISITION.equals(linkType)) {

					// Link.DATATYPE
					BookType bookType = BookType.getByMimeType(data.getString(2));

					// An acquisition link whose MIME type BookType does not recognise is dropped
					// by leaving its href null.
					if (bookType != null) {

						// Link.HREF
						mButtonHrefArray[index] = data.getString(0);

						mButtonFormatArray[index] = bookType.toString();

						// Link._ID
						mButtonLinkIdArray[index] = data.getLong(4);
					}

				} else if (LinkType.BUY.equals(linkType)) {

					// Link.HREF
					mButtonHrefArray[index] = data.getString(0);

					// Link.PRICES
					mButtonPriceArray[index] = data.getString(3);

					// A buy link without a price still gets a button, labelled 0.00 USD.
					if (TextUtils.isEmpty(mButtonPriceArray[index])) {

						mButtonPriceArray[index] = "0.00 USD";
					}
				}

				// The index advances on every row, including skipped ones, which keeps all four
				// arrays aligned with cursor positions.
				index++;

			} while (data.moveToNext());
		}
	}

	/**
	 * This method is used for setting of all the link-data
	 * 
	 * @param data
	 *            Bundle which contains all link-data
	 */
	private void initLinkData(Bundle data) {

		// These arrays can be null when no links were loaded before saving; bindLinkData checks
		// the href array.
		mButtonLinkIdArray = data.getLongArray(EXTRA_BUTTON_LINK_IDS);
		mButtonHrefArray = data.getStringArray(EXTRA_BUTTON_HREFS);

		mButtonFormatArray = data.getStringArray(EXTRA_BUTTON_FORMATS);
		mButtonPriceArray = data.getStringArray(EXTRA_BUTTON_PRICES);
	}

	/**
	 * This method is used for binding of all the link-data
	 */
	private void bindLinkData() {

		// View -> Buttons
		mButtonsLayout.removeAllViews();

		// Because removeAllViews runs first, a rebind replaces the buttons rather than duplicating
		// them. A null href array means no links, so the row stays empty.
		if (mButtonHrefArray != null) {

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			for (int i = 0; i < mButtonHrefArray.length; i++) {

				if (mButtonHrefArray[i] != null) {

					// The format is checked first: acquisition rows carry a format but no price,
					// and buy rows the reverse.
					if (mButtonFormatArray[i] != null) {

						DownloadLinkHolder holder = new DownloadLinkHolder();

						// The holder fixes the catalog, link id, title and author text at bind
						// time; an empty title or author text is sent as null.
						holder.catalogId = getArguments().getLong(ARG_CATALOG_ID);
						holder.linkId = mButtonLinkIdArray[i];
						holder.title = !TextUtils.isEmpty(mTitle) ? mTitle.toString() : null;
						holder.authors = !TextUtils.isEmpty(mAuthors) ? mAuthors.toString() : null;

						Button b = new Button(getSherlockActivity());
						b.setText(mButtonFormatArray[i]);
						b.setOnClickListener(mOnDownloadClickListener);

						b.setBackgroundResource(R.drawable.btn_default_holo_light);

						b.setTag(holder);

						mButtonsLayout.addView(b, lp);

					} else if (mButtonPriceArray[i] != null) {

						Button b = new Button(getSherlockActivity());
						b.setText(mButtonPriceArray[i]);
						b.setOnClickListener(mOnBuyClickListener);
						b.setBackgroundResource(R.drawable.btn_default_holo_light);
						// The href goes into the tag so mOnBuyClickListener can pass it on.
						b.setTag(mButtonHrefArray[i]);

						mButtonsLayout.addView(b, lp);
					}
				}
			}
		}
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Any preference change runs isLoadCover again. Switching to none replaces the cover with
		// the book icon because a null URL is passed.
		ImageLoader.getInstance().displayImage(isLoadCover() ? mCoverUrl : null, mCoverView, COVER_DISPLAY_IMAGE_OPTIONS);
	}

	// //////////////////////////////////////////////////////////////////////
	// Helper
	// //////////////////////////////////////////////////////////////////////
	private boolean isLoadCover() {

		// none never loads covers, all always does, and any other value loads them only on Wi-Fi.
		// For example, an unset value on a mobile connection returns false.
		boolean isLoadCover = true;

		String permission = mSettings.getCoverLoadPermission();

		if ("none".equals(permission)) {

			isLoadCover = false;

		} else if ("all".equals(permission)) {

			isLoadCover = true;

		} else if (Util.getActiveNetworkType(getSherlockActivity()) != ConnectivityManager.TYPE_WIFI) {

			isLoadCover = false;
		}

		return isLoadCover;
	}

	// //////////////////////////////////////////////////////////////////////
	// Listener
	// //////////////////////////////////////////////////////////////////////
	public interface OnBookFragmentCallback {

		/**
		 * Implemented by the host activity, which receives every click this fragment forwards.
		 */
		void onCategoryLinkClicked(long catalogId, String term);

		void onCustomQueryClicked(String query);

		void onWebLinkClicked(String url);

		void onBuyButtonClicked(String url);

		void onDownloadButtonClicked(long catalogId, long linkId, String title, String authors);
	}

	// //////////////////////////////////////////////////////////////////////
	// Helping Holder
	// //////////////////////////////////////////////////////////////////////
	private class DownloadLinkHolder {

		/**
		 * Values a download click hands to onDownloadButtonClicked, built once per button in
		 * bindLinkData.
		 */
		long catalogId;

		long linkId;

		String title;

		String authors;
	}
}
