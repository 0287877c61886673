/*
 * Runs a catalog-browsing screen. It takes catalog ids, feed URLs and optional search strings from
 * the launching Intent, and it returns to the library screen when the ids or URLs are missing or
 * empty. After a valid launch it builds a set of manager objects and passes almost every interface
 * method to one of them. Fragment callbacks go to the callback manager, data calls to the data
 * manager, credentials to the catalog manager, dialogs to the dialog manager, and downloads to the
 * work-service manager. The activity itself keeps only the typed search text, which survives
 * recreation through the saved-instance bundle.
 */
package com.cyvevo.opds;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.opds.dialog.LoginDialog;
import com.cyvevo.opds.dialog.MessageDialog;
import com.cyvevo.opds.manager.CatalogOperationManager;
import com.cyvevo.opds.manager.DataOperationManager;
import com.cyvevo.opds.manager.DialogManager;
import com.cyvevo.opds.manager.ICatalogOperationManager;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.manager.IDialogManager;
import com.cyvevo.opds.manager.IOpdsFragmentManager;
import com.cyvevo.opds.manager.OpdsActivityCallbackManager;
import com.cyvevo.opds.manager.OpdsFragmentManager;
import com.cyvevo.opds.manager.SettingsManager;
import com.cyvevo.opds.manager.WorkServiceManager;
import com.cyvevo.opds.model.BookType;
import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.model.Feed;
import com.cyvevo.opds.model.engine.CatalogManager;
import com.cyvevo.opds.util.Util;

public class OpdsActivity extends SherlockFragmentActivity implements
        IDataOperationManager, FeedFragment.OnFeedFragmentCallback,
        BookFragment.OnBookFragmentCallback, IOpdsFragmentManager, MenuItem.OnActionExpandListener,
        SearchView.OnQueryTextListener, IDialogManager, ICatalogOperationManager {
    /**
     * Required extras: both arrays must be present and non-empty, or initStartData rejects the
     * launch.
     */
    public static final String EXTRA_CATALOG_IDS = "extra.catalog.ids";
    public static final String EXTRA_URLS = "extra.urls";

    /**
     * Optional search strings. The search menu item is shown only if at least one element of
     * either array is non-empty.
     */
    public static final String EXTRA_OPEN_SEARCH = "extra.openSearch";
    public static final String EXTRA_TERM_SEARCH = "extra.termSearch";
    /**
     * Initial query, read from the Intent only once in onCreate and given to the first feed
     * fragment.
     */
    public static final String EXTRA_SEARCH_QUERY = "extra.search.query";

    /**
     * Bundle key under which onSaveInstanceState stores mSearchQuery and initStartData reads it
     * back. It is separate from EXTRA_SEARCH_QUERY, which is read from the Intent instead.
     */
    private static final String EXTRA_SEARCH_QUERY_INTERNAL = "extra.search.query.internal";

    /**
     * Created in the constructor, so it is bound to the looper of the thread that builds the
     * activity. It is shared with the callback manager.
     */
    private Handler mHandler;

    private long[] mCatalogIds;
    private String[] mUrls;

    private String[] mOpenSearches;
    private String[] mTermSearches;

    private OpdsFragmentManager mOpdsFragmentManager;
    private OpdsActivityCallbackManager mFragmentCallbackManager;

    private DataOperationManager mDataOperationManager;
    private CatalogOperationManager mCatalogOperationManager;
    private SettingsManager mSettingsManager;
    private DialogManager mDialogManager;

    private WorkServiceManager mWorkServiceManager;

    /**
     * Computed once by hasSearch during initStartData. It controls the search menu item and is
     * passed to the fragment manager.
     */
    private boolean mHasSearch;
    private MenuItem mSearchItem;
    /**
     * Text currently typed in the search view. It is restored into the view on expand and cleared
     * on submit.
     */
    private String mSearchQuery;

    public OpdsActivity() {
        mHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView; Android throws if content
        // has already been added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.opds_activity);
        // On rejection no manager is created and all manager fields stay null, which is why
        // onDestroy checks each one before releasing it.
        if (!initStartData(savedInstanceState)) {
            Util.startLibraryActivity(this);
            finish();
        } else {
            GlobalUtils.recordStartActivity("opds", getIntent().getDataString());
            // Up navigation is enabled only on API 11 and later. A tap on it is handled in
            // onOptionsItemSelected by going to the library screen.
            if (Build.VERSION.SDK_INT >= 11) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.opds_drawer_layout);
            // Locked closed, so the drawer cannot be opened by a swipe on this screen.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            mOpdsFragmentManager = new OpdsFragmentManager(this, mCatalogIds, mUrls, mHasSearch);
            mFragmentCallbackManager = new OpdsActivityCallbackManager(this, mHandler,
                    mCatalogIds, mOpenSearches, mTermSearches);
            mDataOperationManager = new DataOperationManager(getApplicationContext());
            mCatalogOperationManager = new CatalogOperationManager(getApplicationContext());
            mSettingsManager = new SettingsManager(getApplicationContext(), null);
            mDialogManager = new DialogManager(this);
            // Takes the settings manager, so it has to be built after mSettingsManager.
            mWorkServiceManager = new WorkServiceManager(this, mSettingsManager);
            // The first feed fragment is started last, after every manager exists, because the
            // fragment callbacks that reach this activity are forwarded to those managers.
            mOpdsFragmentManager.startFeedFragment(savedInstanceState,
                    getIntent().getStringExtra(EXTRA_SEARCH_QUERY));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each manager can be null when onCreate finished early on invalid start data.
        if (mWorkServiceManager != null) {
            mWorkServiceManager.release();
        }
        if (mDialogManager != null) {
            mDialogManager.release();
        }
        if (mSettingsManager != null) {
            mSettingsManager.release();
        }
        if (mCatalogOperationManager != null) {
            mCatalogOperationManager.release();
        }
        if (mDataOperationManager != null) {
            mDataOperationManager.release();
        }
        if (mFragmentCallbackManager != null) {
            mFragmentCallbackManager.release();
        }
        if (mOpdsFragmentManager != null) {
            mOpdsFragmentManager.release();
        }
        // Runs whether or not startup succeeded, since it is a static call that does not depend on
        // the managers.
        CatalogManager.removeAll();
    }

    @Override
    public void onBackPressed() {
        // An empty back stack means the first feed is showing, so Back opens the library screen
        // instead of only closing this one. Otherwise the previous fragment is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            Util.startLibraryActivity(this);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(EXTRA_SEARCH_QUERY_INTERNAL, mSearchQuery);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.opds_menu, menu);
        mSearchItem = menu.findItem(R.id.opds_menu_search);
        // Hidden when neither search array has a non-empty element. Listeners are attached only in
        // that case.
        mSearchItem.setVisible(mHasSearch);
        if (mHasSearch) {
            mSearchItem.setOnActionExpandListener(this);
            SearchView searchView = (SearchView) mSearchItem.getActionView();
            searchView.setOnQueryTextListener(this);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        if (android.R.id.home == id) {
            Util.startLibraryActivity(this);
            finish();
        } else if (R.id.opds_menu_settings == id) {
            Util.startOpdsPreferenceActivity(this);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        SearchView searchView = (SearchView) item.getActionView();
        // Puts back the saved text. The false argument fills the field without submitting it.
        searchView.setQuery(mSearchQuery, false);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQuery(null, false);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Cleared before the view collapses, so a later expand starts from an empty field.
        mSearchQuery = null;
        mSearchItem.collapseActionView();
        // A typed query takes the same path as a custom query sent from a fragment.
        mFragmentCallbackManager.onCustomQueryClicked(query);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        mSearchQuery = newText;
        return true;
    }

    /**
     * This method and those below it up to onWebLinkClicked forward fragment events unchanged to
     * the callback manager. That manager was built with the catalog ids and search strings it
     * needs to act on them.
     */
    @Override
    public void onFeedItemClicked(long entryId, int pageId, long catalogId, String fromUrl) {
        mFragmentCallbackManager.onFeedItemClicked(entryId, pageId, catalogId, fromUrl);
    }

    @Override
    public void onBookItemClicked(long entryId, int pageId, long catalogId) {
        mFragmentCallbackManager.onBookItemClicked(entryId, pageId, catalogId);
    }

    @Override
    public void onFeedFragmentFailed(final int pageId) {
        mFragmentCallbackManager.onFeedFragmentFailed(pageId);
    }

    @Override
    public void onHtmlContentType(final String url) {
        mFragmentCallbackManager.onHtmlContentType(url);
    }

    @Override
    public void onLoadingProcess(boolean loading) {
        mFragmentCallbackManager.onLoadingProcess(loading);
    }

    @Override
    public void onBuyButtonClicked(String url) {
        mFragmentCallbackManager.onBuyButtonClicked(url);
    }

    @Override
    public void onCategoryLinkClicked(long catalogId, String url) {
        mFragmentCallbackManager.onCategoryLinkClicked(catalogId, url);
    }

    @Override
    public void onCustomQueryClicked(String query) {
        mFragmentCallbackManager.onCustomQueryClicked(query);
    }

    @Override
    public void onDownloadButtonClicked(long catalogId, long linkId, String title, String authors) {
        mFragmentCallbackManager.onDownloadButtonClicked(catalogId, linkId, title, authors);
    }

    @Override
    public void onWebLinkClicked(String url) {
        mFragmentCallbackManager.onWebLinkClicked(url);
    }

    /**
     * The data methods below forward to the data manager, which was built on the application
     * context, not on this activity.
     */
    @Override
    public int insertFeed(Feed feed, int pageId) {
        return mDataOperationManager.insertFeed(feed, pageId);
    }

    @Override
    public void insertEntry(final Entry entry, final int pageId) {
        mDataOperationManager.insertEntry(entry, pageId);
    }

    @Override
    public void updateStateToPage(String url, int pageId, int state) {
        mDataOperationManager.updateStateToPage(url, pageId, state);
    }

    @Override
    public void insertUrlsToPage(String[] urls, long[] catalogIds, boolean isNext, int pageId,
                                 boolean post) {
        mDataOperationManager.insertUrlsToPage(urls, catalogIds, isNext, pageId, post);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
                        int pageId) {
        return mDataOperationManager.query(uri, projection, selection, selectionArgs, sortOrder, pageId);
    }

    @Override
    public void deleteDataByPageId(int pageId) {
        mDataOperationManager.deleteDataByPageId(pageId);
    }

    /**
     * Fragment navigation requested through IOpdsFragmentManager goes to the fragment manager,
     * which was built with the launch ids, URLs and the search flag.
     */
    @Override
    public void startBookFragment(long entryId, int pageId, long catalogId) {
        mOpdsFragmentManager.startBookFragment(entryId, pageId, catalogId);
    }

    @Override
    public void startFeedFragment(long[] catalogIds, String[] urls, String searchQuery, boolean toBackStack,
                                  boolean parseIconAndSearchs) {
        mOpdsFragmentManager.startFeedFragment(catalogIds, urls, searchQuery, toBackStack, parseIconAndSearchs);
    }

    @Override
    public void startWebFragment(String href) {
        mOpdsFragmentManager.startWebFragment(href);
    }

    /**
     * Credential reads and writes for a catalog go to the catalog operation manager.
     */
    @Override
    public String getLogin(long catalogId) {
        return mCatalogOperationManager.getLogin(catalogId);
    }

    @Override
    public String getPassword(long catalogId) {
        return mCatalogOperationManager.getPassword(catalogId);
    }

    @Override
    public void updateLoginPassword(long catalogId, String login, String password) {
        mCatalogOperationManager.updateLoginPassword(catalogId, login, password);
    }

    /**
     * The dialog methods below forward to the dialog manager, which holds this activity as its
     * context.
     */
    @Override
    public void showLoginDialog(long catalogId, String login, String password,
                                LoginDialog.OnLoginDialogCallback callback) {
        mDialogManager.showLoginDialog(catalogId, login, password, callback);
    }

    @Override
    public void onLoginDialogAccepted(long catalogId, String oldLogin, String oldPassword, String newLogin,
                                      String newPassword) {
        mDialogManager.onLoginDialogAccepted(catalogId, oldLogin, oldPassword, newLogin, newPassword);
    }

    @Override
    public void onLoginDialogCanceled(long catalogId) {
        mDialogManager.onLoginDialogCanceled(catalogId);
    }

    @Override
    public void showUnzipDialog(String filePath, String mimeType, MessageDialog.OnMessageDialogCallback callback) {
        mDialogManager.showUnzipDialog(filePath, mimeType, callback);
    }

    @Override
    public void showOpenBookDialog(String filePath, BookType bookType, MessageDialog.OnMessageDialogCallback callback) {
        mDialogManager.showOpenBookDialog(filePath, bookType, callback);
    }

    @Override
    public void onMessageDialogAccepted(int dialogId, Bundle data) {
        mDialogManager.onMessageDialogAccepted(dialogId, data);
    }


    @Override
    public void onMessageDialogCanceled(int dialogId, Bundle data) {
        mDialogManager.onMessageDialogCanceled(dialogId, data);
    }

    @Override
    public void showDownloadProgressDialog(String title, String summary) {
        mDialogManager.showDownloadProgressDialog(title, summary);
    }

    @Override
    public void updateDownloadProgressDialog(int current, int total) {
        mDialogManager.updateDownloadProgressDialog(current, total);
    }

    @Override
    public void hideDownloadProgressDialog() {
        mDialogManager.hideDownloadProgressDialog();
    }

    @Override
    public void showUnzipProgressDialog(String title, CharSequence summary) {
        mDialogManager.showUnzipProgressDialog(title, summary);
    }

    @Override
    public void hideUnzipProgressDialog() {
        mDialogManager.hideUnzipProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super always runs first. Only request codes that the work-service manager accepts are
        // passed to it.
        if (WorkServiceManager.permitRequestCode(requestCode)) {
            mWorkServiceManager.handleRequestResult(requestCode, resultCode, data);
        }
    }

    /**
     * Not part of any implemented interface here. It passes a download request straight to the
     * work-service manager.
     */
    public void startDownload(long catalogId, long linkId, String title, String authors) {
        mWorkServiceManager.startDownload(catalogId, linkId, title, authors);
    }

    /**
     * Returns true only when both ids and URLs are non-null with at least one element; their
     * lengths are not compared to each other. The saved query is restored before the check, so it
     * is set even when the launch is rejected.
     */
    private boolean initStartData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mSearchQuery = savedInstanceState.getString(EXTRA_SEARCH_QUERY_INTERNAL);
        }
        mCatalogIds = getIntent().getLongArrayExtra(EXTRA_CATALOG_IDS);
        mUrls = getIntent().getStringArrayExtra(EXTRA_URLS);
        mOpenSearches = getIntent().getStringArrayExtra(EXTRA_OPEN_SEARCH);
        mTermSearches = getIntent().getStringArrayExtra(EXTRA_TERM_SEARCH);
        mHasSearch = hasSearch();
        return mCatalogIds != null && mUrls != null && mCatalogIds.length != 0 && mUrls.length != 0;
    }

    /**
     * For example, openSearches {null, ""} with termSearches {"x"} returns true from the second
     * loop. Both arrays null, or all their elements empty, returns false.
     */
    private boolean hasSearch() {
        if (mOpenSearches != null) {
            for (String tmp : mOpenSearches) {
                if (!TextUtils.isEmpty(tmp)) {
                    return true;
                }
            }
        }
        if (mTermSearches != null) {
            for (String tmp : mTermSearches) {
                if (!TextUtils.isEmpty(tmp)) {
                    return true;
                }
            }
        }
        return false;
    }

}
