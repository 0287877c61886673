/*
 * Hosts one page of the book library and shows its books as a list or a grid, with empty and
 * progress placeholders, search, sorting and favorite toggling. Each page is bound to one
 * ContentContext taken from its arguments, and every change of filter, sort or search ends in
 * handleFilterOrSorting, which hands the current SortFilterState to the UiHandler to reload that
 * context. The UiHandler calls setSize back with the result count, and that count picks the
 * visible state. The fabric keeps a shared set of contexts waiting for reinit: a favorite change
 * on one page marks the other pages, and each page clears its own mark after it reloads. Sort
 * choices and the list/grid mode are stored in the activity's preferences, so they survive the
 * fragment being recreated.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.adapters.BaseLibraryAdapter;
import com.cyvevo.bookstall.adapters.SimpleAndroidLibraryAdapter;
import com.cyvevo.bookstall.dialog.ProgressDialog;
import com.cyvevo.bookstall.fabric.SimpleAndroidLibraryFabric;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.widget.SaCustomMenuView;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageFragment extends SherlockFragment implements SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, SaCustomMenuView.OnTypeViewChangeListener,
        SaCustomMenuView.OnSortingChangeListener, IPageFragmentOperation, TextView.OnEditorActionListener {

    private static final String TAG = "BookStall";

    public enum ContentState {
        EMPTY, PROGRESS, CONTENT
    }

    public static final String KEY_EMPTY_TEXT_RESOURCE = "emptyTextResource";

    /**
     * Activity-private preferences, so every page of the same activity shares them; sort keys are
     * prefixed with the context name, but the view-type key is not, so list/grid mode is common to
     * all pages.
     */
    private SharedPreferences mPrefs;

    private static final String KEY_TYPE_VIEW_CONTENT = "TypeViewContent";
    /**
     * Message code passed to createShortcut; when it arrives at mHandler, the shortcut progress
     * dialog is dismissed.
     */
    private static final int MSG_SHORTCUT_CREATED = 3001;
    private static final int DLG_PROGRESS_ID = 4001;

    private TypeViewContent mTypeViewContent;
    private ContentContext mContentContext;
    private SimpleAndroidLibraryAdapter mAdapter;

    private FrameLayout mContentFrame;
    private View mEmptyView;
    private View mProgressView;

    private UiHandler mUiHandler;
    private SimpleAndroidLibraryFabric mFabric;
    /**
     * Last size received by setSize, kept so onCreateView can apply it once views exist; the
     * initial -2 is negative, so a new view starts in PROGRESS.
     */
    private int mTempSize = -2;

    /**
     * Stays null until setContentState runs with views present; the refresh controller treats null
     * as not ready.
     */
    private ContentState mContentState;

    private ProgressDialog mProgressDialog;

    /**
     * Set on the first resume of a page whose arguments contain "firstPage", so the initial load
     * runs once per fragment instance.
     */
    private boolean mFirstPage;

    public static PageFragment newInstance(Bundle args) {
        PageFragment frag = new PageFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * Created without a Looper, so it runs on the thread that builds the fragment. Code 0 carries
     * debounced search text, and MSG_SHORTCUT_CREATED closes the shortcut progress dialog.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                internalHandleSearch((String) msg.obj);
                break;
            case MSG_SHORTCUT_CREATED: {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                }
                mProgressDialog = null;
                break;
            }
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getPreferences scopes the file to this activity; it must be read here because onCreate
        // reads sort state from it straight away.
        mPrefs = activity.getPreferences(Context.MODE_PRIVATE);
        LibraryActivity parentActivity = (LibraryActivity) getActivity();
        mUiHandler = parentActivity.getUiHandler();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before menu callbacks are expected; without it onCreateOptionsMenu and
        // onPrepareOptionsMenu would not be called for this page.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // The "contentContext" argument must hold a valid enum name; a missing or unknown value
        // makes valueOf throw, so the page cannot be created without it.
        mContentContext = ContentContext.valueOf(this.getArguments().getString("contentContext"));
        mSortFilterState = readSortFilterState(mPrefs, mContentContext, getArguments());
        SaConfig conf = new SaConfig(getActivity().getApplicationContext());
        // mTypeViewContent is only assigned by setTypeViewContent, which runs later from
        // onCreateView; the adapter receives the actual type through onTypeViewContentChange at
        // that point.
        mAdapter = new SimpleAndroidLibraryAdapter(getActivity(),
                mTypeViewContent,
                mContentContext,
                mFavoriteCheckedChangeListener, conf);
        mAdapter.setUiHandler(mUiHandler);
        mFabric = (SimpleAndroidLibraryFabric) mUiHandler.getFabric();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sa_page_fragment, null);
        mEmptyView = v.findViewById(android.R.id.empty);
        ((TextView) mEmptyView).setText(this.getArguments().getInt(KEY_EMPTY_TEXT_RESOURCE, R.string.empty));
        mProgressView = v.findViewById(android.R.id.progress);
        mContentFrame = (FrameLayout) v.findViewById(android.R.id.content);
        // Sort state is read again here so a recreated view picks up what onStop last persisted,
        // replacing what onCreate read.
        mSortFilterState = readSortFilterState(mPrefs, mContentContext, getArguments());
        // The content frame is empty at this point, so this call always builds the list or grid,
        // even when the stored type equals the current one.
        setTypeViewContent(getTypeViewFromPrefs());
        // Replays the last known size so the new views show the right placeholder, e.g. -2 gives
        // PROGRESS and 7 gives CONTENT.
        setSize(mTempSize, mContentContext, true);
        return v;
    }

    TypeViewContent getTypeViewFromPrefs() {
        // Falls back to LIST when nothing is stored yet.
        return TypeViewContent.valueOf(mPrefs.getString(KEY_TYPE_VIEW_CONTENT, TypeViewContent.LIST.name()));
    }

    /**
     * Walks the view tree depth-first and collects every TextView, including the root when it is
     * one; used to reach the text fields inside the SearchView.
     */
    private List<TextView> getTextViews(View v) {
        List<TextView> ret = new ArrayList<TextView>();
        if (v instanceof TextView) {
            ret.add((TextView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                ret.addAll(getTextViews(vg.getChildAt(i)));
            }
        }
        return ret;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reload logic: a first page loads once on its first resume; any other resume loads only
        // when another page flagged this context, and that flag also forces the reload inside
        // handleFilterOrSorting.
        mUiHandler.notifyDataChanged();
        if (this.getArguments().containsKey("firstPage") && !mFirstPage) { // first page
            mFirstPage = !mFirstPage;
            getActivity().supportInvalidateOptionsMenu();
            handleFilterOrSorting(false);
        } else if (mFabric.isNeedToReinitContentContext(mContentContext)) {
            getActivity().supportInvalidateOptionsMenu();
            handleFilterOrSorting(false);
        }
    }

    @Override
    public void onStop() {
        // Only the sorting setting is persisted; filter and search criteria are rebuilt from
        // arguments and not restored.
        writeSortFilterState(mPrefs, mContentContext, mSortFilterState);
        super.onStop();
    }

    /**
     * Rebuilds the content view only when the type changes or the frame has no child yet, and
     * returns true when it did. The choice is committed to preferences at once, so other pages and
     * getTypeViewFromPrefs see it. Any type other than LIST or SKETCH throws.
     */
    public boolean setTypeViewContent(TypeViewContent type) {
        if ((mTypeViewContent != type) || (mContentFrame.getChildCount() <= 0)) {
            mTypeViewContent = type;
            mPrefs.edit().putString(KEY_TYPE_VIEW_CONTENT, type.name()).commit();
            mContentFrame.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            switch (type) {
            case LIST: {
                mAbsListContent = (AbsListView) inflater.inflate(R.layout.sa_list, null);
                ((ListView) mAbsListContent).setAdapter(mAdapter);
                break;
            }
            case SKETCH: {
                mAbsListContent = (AbsListView) inflater.inflate(R.layout.sa_grid, null);
                // Column count and width must be set before the grid is shown; the same helper
                // reapplies them on configuration changes.
                initGridView(mAbsListContent);
                ((GridView) mAbsListContent).setAdapter(mAdapter);
                break;
            }
            default:
                throw new RuntimeException("Incorrect type argument. type: " + type);
            }

            mAbsListContent.setFastScrollEnabled(true);
            mAbsListContent.setOnItemClickListener(this);
            mAbsListContent.setOnItemLongClickListener(this);

            // Tells the adapter the new mode so it can choose matching item layouts for the view
            // attached below.
            mAdapter.onTypeViewContentChange(mTypeViewContent);

            mContentFrame.addView(mAbsListContent);
            mFabric.onTypeViewContentChanged();
            return true;
        }

        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getActivity().supportInvalidateOptionsMenu();
        // The frame's first child is the current list or grid; for a ListView, initGridView does
        // nothing.
        initGridView(mContentFrame.getChildAt(0));
    }

    private void initGridView(View view) {
        if (view != null && view instanceof GridView) {
            SaConfig conf = new SaConfig(getActivity().getApplicationContext());
            GridView gv = (GridView) view;
            // The scroll state is saved before the columns change and restored after, so the
            // visible position survives a rotation that changes the column count.
            Parcelable state = gv.onSaveInstanceState();
            gv.setNumColumns(conf.getNumColumns(getActivity().getApplicationContext()));
            gv.setColumnWidth(conf.columnWidth);
            gv.onRestoreInstanceState(state);
        }
    }

    /**
     * Shows exactly one of the empty text, the progress view or the content frame. Before
     * onCreateView sets mEmptyView, the call is ignored and mContentState is left unchanged.
     */
    public void setContentState(ContentState state) {
        if (mEmptyView != null) {
            mContentState = state;
            switch (state) {
            case EMPTY: {
                mEmptyView.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
                mContentFrame.setVisibility(View.GONE);
                break;
            }
            case PROGRESS: {
                mEmptyView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                mContentFrame.setVisibility(View.GONE);
                break;
            }
            case CONTENT: {
                mEmptyView.setVisibility(View.GONE);
                mProgressView.setVisibility(View.GONE);
                mContentFrame.setVisibility(View.VISIBLE);
                break;
            }
            }

        }
    }

    public ContentState getContentState() {
        return mContentState;
    }

    public BaseLibraryAdapter getAdapter() {
        return mAdapter;
    }

    /////////////////// OPTIONS MENU ///////////////////

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
        // Before the menu is built, a pending reinit for this context is served with a forced
        // reload, so a page that comes into view shows data updated by other pages.
        mUiHandler.notifyDataChanged();
        if (mFabric.isNeedToReinitContentContext(mContentContext)) {
            handleFilterOrSorting(true);
        }
        updateCustomMenu();

        inflater.inflate(getMenuResourceByContentContext(mContentContext), menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Expanding the search restores any stored criteria through the debounced path;
                // with none, null is sent, which clears the search only if one was set.
                if (mSortFilterState != null) {
                    String searchCriterias = mSortFilterState.getSearchCriteria();
                    if (searchCriterias != null) {
                        handleSearch(searchCriterias);
                        return true;
                    }
                }
                handleSearch(null);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing clears the filter and empties the query text; setQuery with submit
                // false does not fire onQueryTextSubmit.
                handleSearch(null);
                SearchView searchView = (SearchView) item.getActionView();
                if (searchView != null) {
                    searchView.setQuery(null, false);
                }
                return true;
            }
        });
        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            // Every inner TextView gets this fragment as editor listener so the IME search key
            // hides the keyboard.
            List<TextView> tvs = getTextViews(searchView);
            for (TextView tv : tvs) {
                tv.setOnEditorActionListener(this);
            }
            searchView.setOnQueryTextListener(this);
            // When a search is active, for example after rotation, the action view is reopened and
            // filled so the field matches the loaded results.
            if (!TextUtils.isEmpty(mSortFilterState.getSearchCriteria())) {
                searchItem.expandActionView();
                searchView.setQuery(mSortFilterState.getSearchCriteria(), false);
            }
        }
    }

    /**
     * Recent uses its own menu resource; All, Favorites and the last-added context share one. Null
     * or any other context throws.
     */
    private int getMenuResourceByContentContext(ContentContext contentContext) {
        if (contentContext == null) {
            throw new RuntimeException("getMenuResourceByContentContext - contentContext: " + contentContext);
        }
        int sa_menu;
        switch (contentContext) {
        case SIMPLE_PAGE_ALL:
        case SIMPLE_PAGE_FAVORITES:
        case GARREBEX_LAST_ADDED: {
            sa_menu = R.menu.sa_menu;
            break;
        }
        case SIMPLE_PAGE_RECENT: {
            sa_menu = R.menu.sa_menu_recent;
            break;
        }
        default:
            throw new RuntimeException("getMenuResourceByContentContext - contentContext: " + contentContext);
        }
        return sa_menu;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        final int titleRes;
        // The scan item's title and checked state both follow whether the fabric currently shows
        // the scan panel, so onOptionsItemSelected can read the checked flag as that state.
        if (mFabric.isScanPanelShown()) {
            titleRes = R.string.scan_stop;
        } else {
            titleRes = R.string.scan;
        }
        MenuItem scanItem = menu.findItem(R.id.menu_scan);
        scanItem.setTitle(titleRes);
        scanItem.setChecked(titleRes == R.string.scan_stop);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean retValue = true;
        int id = item.getItemId();
        if (R.id.menu_about_app == id) {
            handleAboutDialog();
        } else if (R.id.menu_adobe_drm == id) {
            GlobalUtils.startAdobeDrmActivity(this.getSherlockActivity().getApplicationContext(), null);
        } else if (R.id.menu_scan == id) {
            // Acts only when the checked flag and panel state agree: both on stops scanning, both
            // off forces a scan. A mismatched pair does nothing until the menu is prepared again.
            if (item.isChecked() && mFabric.isScanPanelShown()) {
                mUiHandler.stopScan();
            } else if (!item.isChecked() && !mFabric.isScanPanelShown()) {
                mUiHandler.scanForce();
            }
        } else {
            retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }

    /**
     * Swapping the sort type builds a new state that keeps all filter settings plus one sorting
     * setting. For example, switching from TITLE to TIME_ADDED gives TIME_ADDED with DES. Choosing
     * the current type again is only tracked, with no reload.
     */
    private void handleChangeSortType(SortType sortType) {
        GA_TrackerCommands.selectItem(GA_TrackerName.Library_SelectedSorting, sortType.name(), null);
        SortType oldSortType = mSortFilterState.getSortingSettings().get(0).getSortType();
        if (oldSortType != sortType) {
            SortFilterState sfs = new SortFilterState();
            for (FilterSetting filterSetting : mSortFilterState.getFilterSettings()) {
                sfs.add(filterSetting);
            }
            sfs.add(new SortingSetting(sortType, getSortDirectionFromSortType(sortType)));
            mSortFilterState = sfs;
            getActivity().supportInvalidateOptionsMenu();
            handleFilterOrSorting(false);
        }
    }

    /**
     * Time-based sorts show the newest first (DES), and text sorts run alphabetically (ASC); any
     * other type throws.
     */
    private SortDirection getSortDirectionFromSortType(SortType sortType) {
        if (sortType == null) {
            throw new IllegalArgumentException("BookStall.getSortDirectionFromSortType - sortType: " + sortType);
        }
        final SortDirection direction;
        switch (sortType) {
        case TIME_ADDED:
        case TIME_OPENED:
            direction = SortDirection.DES;
            break;
        case TITLE:
        case AUTHOR:
            direction = SortDirection.ASC;
            break;
        default:
            throw new RuntimeException("BookStall.getSortDirectionFromSortType - sortType: " + sortType);
        }
        return direction;
    }

    private void handleAboutDialog() {
        GlobalUtils.startAboutActivity(this.getSherlockActivity().getApplicationContext());
    }

    @Override
    public void setSize(int size, ContentContext contentContext, boolean changeState) {
        if (contentContext == mContentContext) {
            if (mAdapter != null) {
                mAdapter.setSize(size, changeState);
                if (size == 0) {
                    setContentState(ContentState.EMPTY);
                } else if (size > 0) {
                    setContentState(ContentState.CONTENT);
                } else {
                    setContentState(ContentState.PROGRESS);
                }
            } else {
                setContentState(ContentState.PROGRESS);
            }
            mTempSize = size;
        }
    }

    /////////////////// Filtering & Sorting  ///////////////////
    private SortFilterState mSortFilterState;

    @Override
    public void handleFilterOrSorting(boolean superForce) {
        // Another page may have switched the shared list/grid preference, so the view type is
        // synced before reloading.
        setTypeViewContent(getTypeViewFromPrefs());
        // force must be computed before the waiting mark is removed below, or a pending reinit
        // would be lost.
        boolean force = superForce || mFabric.isNeedToReinitContentContext(mContentContext);
        mUiHandler.onFilterOrSortingChange(mSortFilterState, mContentContext, force);
        mFabric.removeWaitingReinitContentContext(mContentContext);
    }

    /**
     * Builds the state from an optional filter in the arguments (filterType, filterOp and
     * filterValue together) plus one sorting setting. A stored "<CONTEXT>.sortType" or
     * ".sortDirection" wins over the argument default; if both are absent, Enum.valueOf receives
     * null and throws.
     */
    private SortFilterState readSortFilterState(SharedPreferences prefs, ContentContext contentContext, Bundle args) {
        FilterType filterType;
        FilterOp filterOp;
        String filterValue;
        final FilterSetting filterSetting;

        FilterSetting tempFilterSetting = null;
        if (args.containsKey("filterType")) {
            filterType = FilterType.valueOf(args.getString("filterType"));
            filterOp = FilterOp.valueOf(args.getString("filterOp"));
            filterValue = args.getString("filterValue");
            tempFilterSetting = new FilterSetting(filterType, filterOp, filterValue);
        }
        filterSetting = tempFilterSetting;
        String contentContextName = contentContext.name();
        SortType sortType = SortType.valueOf(prefs.getString(contentContextName + ".sortType", args.getString("sortType")));
        SortDirection sortDirection = SortDirection.valueOf(prefs.getString(contentContextName + ".sortDirection",
                args.getString("sortDirection")));
        SortingSetting sortingSetting = new SortingSetting(sortType, sortDirection);
        SortFilterState state = new SortFilterState();
        if (filterSetting != null) {
            state.add(filterSetting);
        }
        state.add(sortingSetting);
        return state;
    }

    private void writeSortFilterState(SharedPreferences prefs, ContentContext contentContext, SortFilterState state) {
        String contentContextName = contentContext.name();
        SharedPreferences.Editor edit = prefs.edit();
        // Relies on the state holding at least one sorting setting, which readSortFilterState and
        // handleChangeSortType always add.
        SortingSetting sortingSetting = state.getSortingSettings().get(0);
        edit.putString(contentContextName + ".sortType", sortingSetting.getSortType().name());
        edit.putString(contentContextName + ".sortDirection", sortingSetting.getSortDirection().name());
        edit.commit();
    }

    /////////////////// SearchView.OnQueryTextListener ///////////////////
    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView carry on with its default handling; both callbacks
        // go through the debounce.
        handleSearch(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        handleSearch(newText);
        return false;
    }

    // Debounces search input: only the last text within 400 ms is applied
    private void handleSearch(String text) {
        // Dropping the pending message restarts the delay, so typing "a", "ab", "abc" within 400
        // ms searches only for "abc".
        mHandler.removeMessages(0);
        Message msg = mHandler.obtainMessage(0);
        msg.obj = text;
        mHandler.sendMessageDelayed(msg, 400);
    }

    /**
     * Runs on mHandler after the delay. Empty text is normalized to null. A reload happens only
     * when the text differs from the stored criteria, or when the stored criteria are null; so
     * null to null still reloads, while "abc" to "abc" does not.
     */
    private void internalHandleSearch(String text) {
        if (mSortFilterState == null) {
            throw new RuntimeException("handleSearch.RuntimeException - mSortFilterState: " + mSortFilterState);

        }
        String searchCriterias = mSortFilterState.getSearchCriteria();
        if (searchCriterias == null || !searchCriterias.equals(text)) {
            if (TextUtils.isEmpty(text)) {
                mSortFilterState.setSearchCriteria(null);
            } else {
                mSortFilterState.setSearchCriteria(text);
            }
            handleFilterOrSorting(false);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        BookT book = mUiHandler.getBookFromCache(mContentContext, position);
        // In shortcut-creation mode a tap makes a shortcut instead of opening the book. A false
        // result means the work continues asynchronously, so a non-cancelable dialog stays up
        // until MSG_SHORTCUT_CREATED reaches mHandler.
        if ((mUiHandler.getLibraryState() == LibraryState.CREATE_SHORTCUT) && book != null) {
            boolean sync = mUiHandler.createShortcut(book, null, mHandler, MSG_SHORTCUT_CREATED);
            if (!sync) {
                mProgressDialog = ProgressDialog.newInstance(DLG_PROGRESS_ID, -1);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show(getFragmentManager(), "progress_dlg_in_list");
            }
        } else {
            mUiHandler.openBook(book, false);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mUiHandler.getLibraryState() != LibraryState.CREATE_SHORTCUT) {
            BookInfoDialog bookInfoDialog = BookInfoDialog.newInstance(mContentContext, position);
            bookInfoDialog.show(getFragmentManager(), "book_info_tag");
        }
        // Always consumes the long press, so no click follows it, even in shortcut mode where no
        // dialog is shown.
        return true;
    }

    public void notifyDataSetChange() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns "" for null or empty input, otherwise the last path segment, e.g. "books/novel.epub"
     * gives "novel.epub".
     */
    public static String getFileName(String path) {
        return !TextUtils.isEmpty(path) ? new File(path).getName() : "";
    }

    /////////////////// OnTypeViewChangeListener ///////////////////
    @Override
    public void onTypeViewChanged(TypeViewContent tvContent) {
        // The UiHandler is told the type shown before the toggle. The new type is then derived
        // from the stored preference, flipping LIST to SKETCH and back, and the tvContent argument
        // is not read.
        mUiHandler.onTypeViewContentChange(mContentContext, mTypeViewContent);
        setTypeViewContent(getTypeViewFromPrefs() == TypeViewContent.LIST ? TypeViewContent.SKETCH : TypeViewContent.LIST);
        handleFilterOrSorting(false);
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onSortingChanged(SortType sortType) {
        handleChangeSortType(sortType);
    }

    /////////////////// UPDATE CUSTOM MENU ///////////////////
    private void updateCustomMenu() {
        // A new menu view is built on every call, showing the current view type and, except on the
        // recent page, the current sort type with a sorting selector.
        final SaCustomMenuView customMenuView = new SaCustomMenuView(getActivity());
        customMenuView.setTypeView(mTypeViewContent, this);
        if (mContentContext == ContentContext.SIMPLE_PAGE_RECENT) {
            customMenuView.setWithSorting(false);
        }
        if (mSortFilterState != null && mContentContext != ContentContext.SIMPLE_PAGE_RECENT) {
            customMenuView.setSortType(mSortFilterState.getSortingSettings().get(0).getSortType(), this);
        }

        ActionBar actionBar = getSherlockActivity().getSupportActionBar();
        ViewGroup bottomCustomMenuPanel = mFabric.getBottomCustomMenuPanel();

        final int orientation = getActivity().getResources().getConfiguration().orientation;
        // In landscape the menu sits in the action bar and the bottom panel is emptied and hidden;
        // in portrait the action bar gets its normal title, home and logo, and the menu moves to
        // the bottom panel.
        if (Configuration.ORIENTATION_LANDSCAPE == orientation) {
            actionBar.setCustomView(customMenuView);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View customMenuIcon = customMenuView.findViewById(android.R.id.icon);
            customMenuIcon.invalidate();
            bottomCustomMenuPanel.removeAllViews();
            bottomCustomMenuPanel.setVisibility(View.GONE);
        } else {
            actionBar.setCustomView(null);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_USE_LOGO);
            bottomCustomMenuPanel.removeAllViews();
            bottomCustomMenuPanel.addView(customMenuView);
            bottomCustomMenuPanel.setVisibility(View.VISIBLE);
        }
    }

    /////////////////// OnEditorActionListener ///////////////////
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action hides the keyboard, but true is returned for every action, so
        // none reaches the default editor handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        return true;
    }

    /////////////////// IRefreshController ///////////////////
    @Override
    public IRefreshController getRefreshController() {
        return mPageRefreshController;
    }

    private AbsListView mAbsListContent = null;
    /**
     * Refresh is allowed when the page is empty, or when its content is scrolled fully to the top:
     * the first visible position is 0 or less, and the first child is missing or its top is not
     * above the list's top. It is never allowed while loading or before any state is set.
     */
    private IRefreshController mPageRefreshController = new IRefreshController() {
        @Override
        public boolean isReadyToRefresh() {
            boolean ret = false;
            if (mContentState != null && ContentState.PROGRESS != mContentState) {
                if (ContentState.EMPTY == mContentState) {
                    ret = true;
                } else if (mAbsListContent != null) {
                    int firstVisibleItem = mAbsListContent.getFirstVisiblePosition();
                    int listTop = mAbsListContent.getTop();
                    if (firstVisibleItem <= 0) {
                        View firstChild = mAbsListContent.getChildAt(0);
                        if (firstChild == null || firstChild.getTop() >= listTop) {
                            ret = true;
                        }
                    }
                }
            }
            return ret;
        }
    };

    /////////////////// IPageFragmentOperation ///////////////////
    @Override
    public boolean onBackPressed() {
        // Never consumes back, leaving it to the activity.
        return false;
    }

    /////////////////// CompoundButton.OnCheckedChangeListener //////////////
    private CompoundButton.OnCheckedChangeListener mFavoriteCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The row position is read from the button's tag, so whatever binds the button must
            // store an Integer there, or the cast fails.
            int position = (Integer) buttonView.getTag();
            BookT bookT = mUiHandler.getBookFromCache(mContentContext, position);
            if (bookT != null) {
                mUiHandler.getSingleBookUpdater().setBookFavorite(bookT, isChecked);
            }

            // On the favorites page the list itself depends on the flag, so it reloads at once
            // with force.
            if (mContentContext == ContentContext.SIMPLE_PAGE_FAVORITES) {
                handleFilterOrSorting(true);
            }
            // Every other context is marked for reinit so it reloads the next time it resumes or
            // builds its menu; this page's own context is not marked.
            for (ContentContext cc : ContentContext.VALUES) {
                if (cc != mContentContext) {
                    mFabric.addWaitingReinitContentContext(cc);
                }
            }

        }
    };

}
