/*
 * Hosts the library screen as a swipeable pager of book pages and shows the progress of the book
 * scanner on a pull-to-refresh layout. The constructor restores the last selected tab from the
 * activity's private preferences, builds one argument bundle per page, and wires the pager and
 * refresh layout to this object as listener. Page changes save the new index, re-point the UI
 * handler's content context and hand the page's refresh controller to the layout. While resumed
 * and a scan runs, a handler message re-posts itself every 200 ms to refresh the scan counters,
 * and onPause stops it.
 */
package com.cyvevo.bookstall.fabric;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.ScannerState;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.behavior.BaseEventBehaviorHandler;
import com.cyvevo.bookstall.behavior.SimpleAndroidBehaviorHandler;
import com.cyvevo.bookstall.configs.Config;
import com.cyvevo.bookstall.configs.SimpleAndroidConfig;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.bookstall.simpleandroid.GarrebexWebViewFragment;
import com.cyvevo.bookstall.simpleandroid.FileManagerFragment;
import com.cyvevo.bookstall.simpleandroid.IPageFragmentOperation;
import com.cyvevo.bookstall.simpleandroid.PageFragment;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;
import com.cyvevo.bookstall.widget.refresh.RefreshLayout;

import java.util.Locale;

public class SimpleAndroidLibraryFabric extends LibraryAbstractFabric implements ViewPager.OnPageChangeListener, RefreshLayout.OnRefreshListener {
    /**
     * Log tag; onResume's RemoteException branch logs under a different tag.
     */
    private static final String TAG = "BookStall";
    private static final SimpleAndroidConfig sConfig = new SimpleAndroidConfig();
    /**
     * Preference key for the selected tab, read in the constructor and written on every page
     * change.
     */
    private static final String KEY_CURRENT_PAGE_INDEX = "currentPageIndex";
    private SharedPreferences mPrefs;
    private int mCurrentPageIndex;
    /**
     * Time the current tab became visible; onPageSelected and onQuit use it to report seconds
     * spent on a tab.
     */
    private long mTime = System.currentTimeMillis();
    /**
     * Starts true so a scan update message cannot re-post itself before onResume has run.
     */
    private boolean mPaused = true;

    private static final int MSG_UPDATE_SCAN_PANEL = 1001;
    /**
     * The anonymous Handler uses the looper of the thread that builds this object and keeps a
     * reference to it, which the lint suppression accepts.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_SCAN_PANEL:
                    // Each tick redraws the counters, then schedules the next tick only while
                    // resumed, so the 200 ms loop ends by itself after onPause even if a message
                    // was already queued.
                    updateShowingScanPanel();
                    if (!mPaused) {
                        sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
                    }
                    break;
                default:
                    break;
            }
        };
    };

    private SimpleAndroidBehaviorHandler mBehaviorHandler;
    private RefreshLayout mRefreshLayout;
    private ViewGroup mBottomCustomMenuPanel;

    /**
     * Pager position i maps to entry i here; the pager has at most as many pages as PAGE_TITLES,
     * so only the leading entries are reached by swiping.
     */
    public static final ContentContext[] sContentContexts = new ContentContext[] {
            ContentContext.GARREBEX_WEBVIEW,
            ContentContext.GARREBEX_LAST_ADDED, ContentContext.SIMPLE_PAGE_RECENT, ContentContext.SIMPLE_PAGE_ALL,
            ContentContext.SIMPLE_PAGE_FAVORITES, ContentContext.SIMPLE_PAGE_FILE_MANAGER, ContentContext.SIMPLE_PAGE_OPDS, ContentContext.SIMPLE_PAGE_BOOK_INFO };

    private static final int[] PAGE_TITLES = {
            R.string.garrebex_frag_title_wv,
            R.string.garrebex_frag_last_added,
            R.string.recent_read_title,
            R.string.all_books,
            R.string.favorites,
            R.string.folders,
            R.string.opds_catalogs, };

    /**
     * One argument bundle per page, indexed like PAGE_TITLES and filled by initDefaultBundles
     * before the adapter can ask for any fragment.
     */
    private Bundle[] mDefArgs = new Bundle[PAGE_TITLES.length];

    private SimplePageAdapter mPageAdapter;
    private ViewPager mViewPager;


    protected SimpleAndroidLibraryFabric(Activity activity, Preferences preferences, UiHandler handler, LibraryState libraryState) {
        super(activity, preferences, handler, libraryState);
        Log.i(TAG, "SimpleAndroidLibraryFabric----");
        mPrefs = activity.getPreferences(Activity.MODE_PRIVATE);
        // Defaults to the first tab when nothing was saved yet.
        mCurrentPageIndex = mPrefs.getInt(KEY_CURRENT_PAGE_INDEX, 0);
        // Reads sContentContexts at mCurrentPageIndex, so the saved index has to be loaded on the
        // line above first.
        mBehaviorHandler = new SimpleAndroidBehaviorHandler(activity, getStartedContentContext());

        // Must run before the adapter is attached, because getItem passes these bundles to new
        // fragments.
        initDefaultBundles();

        View root = mInflater.inflate(R.layout.sa_main, null);
        mRefreshLayout = (RefreshLayout) root.findViewById(R.id.sa_refresher);
        mRefreshLayout.setOnRefreshListener(this);

        mBottomCustomMenuPanel = (ViewGroup) root.findViewById(R.id.sa_bottom_custom_menu);

        mViewPager = (ViewPager) root.findViewById(R.id.pager);
        PagerTitleStrip strip = (PagerTitleStrip) root.findViewById(R.id.pager_title_strip);
        strip.setNonPrimaryAlpha(0.75f);
        mPageAdapter = new SimplePageAdapter(((SherlockFragmentActivity) activity).getSupportFragmentManager());
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.setOnPageChangeListener(this);
        // Selecting the saved tab here restores the last position; the page change listener is
        // already set on the line above.
        mViewPager.setCurrentItem(mCurrentPageIndex);

        // Replaces the whole activity content with the inflated library layout.
        mActivity.setContentView(root);
    }

    @Override
    public void onPause() {
        mPaused = true;
        // Drops any queued tick at once rather than waiting for the handler to see mPaused.
        mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
    }

    @Override
    public void onResume() {
        mPaused = false;
        IScanInfoClient sc = mUiHandler.getScanInfoClient();
        if (sc != null) {
            try {
                // The scanner reports its state as an enum constant name, converted back with
                // valueOf.
                com.cyvevo.books.dataholder.ScannerState ss = com.cyvevo.books.dataholder.ScannerState.valueOf(sc.getScannerState());
                Log.d(TAG, "ss=" + ss);
                // A scanner that is idle, or is in WORK_FILE_SCAN, hides the panel; any other
                // working state shows it and starts the 200 ms polling loop.
                if (!sc.isScannerWork() || ss == ScannerState.WORK_FILE_SCAN) {
                    hideScanPanel();
                    mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
                } else {
                    showScanPanel();
                    mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
                }
            } catch (RemoteException e) {
                Log.e("GarrebexBookScannerService", "onResume hideScanPanel RemoteException");
                hideScanPanel();
                mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
            }
        }
    }

    @Override
    public BaseEventBehaviorHandler getBehaviorHandler() {
        return mBehaviorHandler;
    }

    @Override
    public Config getConfig() {
        return sConfig;
    }

    @Override
    public void endInitialization() {
        // Applies the current page's filter and sort once setup is done; a page whose fragment the
        // adapter has not built yet is skipped.
        int curItem = mViewPager.getCurrentItem();
        IPageFragmentOperation frag = mPageAdapter.getFragment(curItem);
        if (frag != null) {
            frag.handleFilterOrSorting(false);
        }

        updateViewPagerLayoutParams();
    }

    @Override
    public ContentContext[] getContentContextSupport() {
        return sContentContexts;
    }

    @Override
    public ContentContext getStartedContentContext() {
        // Valid only while mCurrentPageIndex stays within sContentContexts.
        return sContentContexts[mCurrentPageIndex];
    }

    @Override
    public void onTypeViewContentChange(TypeViewContent typeViewContent) {
        // Stores the view type for the content context that is currently active, then tells the UI
        // handler about the same pair.
        mPreferences.setTypeViewContent(typeViewContent, mContentContext);
        mUiHandler.onTypeViewContentChange(mContentContext, typeViewContent);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {

        // Reports the tab being left, not the new one: mCurrentPageIndex still holds the old
        // position here. Example: 90500 ms on tab 3 is sent as "all" with 90 seconds, because of
        // integer division.
        GA_TrackerCommands.selectItem(GA_TrackerName.Library_SelectedTab, getPageNameForPosition(mCurrentPageIndex),
                (System.currentTimeMillis() - mTime) / 1000);
        mTime = System.currentTimeMillis();

        mCurrentPageIndex = position;
        // commit writes synchronously, so the tab survives even if the process dies right after
        // the swipe.
        mPrefs.edit().putInt(KEY_CURRENT_PAGE_INDEX, position).commit();
        int curItem = mViewPager.getCurrentItem();
        // May be null when getItem has not run for this position on this adapter.
        IPageFragmentOperation frag = mPageAdapter.getFragment(curItem);
        mUiHandler.reinitContentContext(sContentContexts[mCurrentPageIndex]);

        IRefreshController refreshController = null;
        if (frag != null) {
            frag.handleFilterOrSorting(false);
            refreshController = frag.getRefreshController();
        }
        // A null controller is passed on when the page has no fragment yet, so the layout never
        // keeps the previous page's controller.
        mRefreshLayout.setRefreshController(refreshController);
        updateViewPagerLayoutParams();
    }

    /**
     * Maps a tab position to its reporting name; positions without a case, such as 6, come back as
     * "undefined:" plus the number, e.g. "undefined:6".
     */
    private String getPageNameForPosition(int position) {
        String s;
        switch (position) {
            case 0:
                s = "bookshop";
                break;
            case 1:
                s = "garrebex_added";
                break;
            case 2:
                s = "recent";
                break;
            case 3:
                s = "all";
                break;
            case 4:
                s = "favorites";
                break;
            case 5:
                s = "file manager";
                break;
            default:
                s = "undefined:" + position;
        }
        return s;
    }

    private void initDefaultBundles() {

        // the web view page and the last added page share one argument bundle
        Bundle prevArgs = new Bundle();
        mDefArgs[0] = prevArgs;
        prevArgs.putString("contentContext", ContentContext.GARREBEX_LAST_ADDED.name());
        prevArgs.putString("sortType", SortType.TIME_ADDED.name());
        prevArgs.putString("sortDirection", SortDirection.DES.name());
        mDefArgs[1] = prevArgs;

        Bundle recentArgs = new Bundle();
        recentArgs.putString("contentContext", ContentContext.SIMPLE_PAGE_RECENT.name());
        // The recent and favourites pages filter with an empty value, so the filter type alone
        // picks the books.
        recentArgs.putString("filterType", FilterType.WAS_OPEND.name());
        recentArgs.putString("filterOp", FilterOp.MATCHES.name());
        recentArgs.putString("filterValue", "");
        recentArgs.putString("sortType", SortType.TIME_OPENED.name());
        recentArgs.putString("sortDirection", SortDirection.DES.name());
        mDefArgs[2] = recentArgs;

        Bundle allArgs = new Bundle();
        allArgs.putString("contentContext", ContentContext.SIMPLE_PAGE_ALL.name());
        allArgs.putString("sortType", SortType.TITLE.name());
        allArgs.putString("sortDirection", SortDirection.ASC.name());
        mDefArgs[3] = allArgs;

        Bundle favoritesArgs = new Bundle();
        favoritesArgs.putString("contentContext", ContentContext.SIMPLE_PAGE_FAVORITES.name());
        favoritesArgs.putString("filterType", FilterType.FAVORITE.name());
        favoritesArgs.putString("filterOp", FilterOp.MATCHES.name());
        favoritesArgs.putString("filterValue", "");
        favoritesArgs.putString("sortType", SortType.TIME_ADDED.name());
        favoritesArgs.putString("sortDirection", SortDirection.DES.name());
        favoritesArgs.putInt("emptyTextResource", R.string.empty_favorite);
        mDefArgs[4] = favoritesArgs;

        Bundle filemanagerArgs = new Bundle();
        mDefArgs[5] = filemanagerArgs;
        // The file manager and catalog pages get empty bundles: no content context, filter or
        // sort.
        mDefArgs[6] = new Bundle();

        // Marks the tab restored at startup. With a saved index of 0 or 1 the shared bundle is
        // marked, so both of the first two pages see firstPage as true.
        mDefArgs[mCurrentPageIndex].putBoolean("firstPage", true);

    }

    /**
     * Builds each page's fragment on demand and keeps a typed reference so the outer class can
     * reach live pages.
     */
    class SimplePageAdapter extends FragmentPagerAdapter {

        /**
         * Filled only as getItem runs; entries for pages not built yet stay null, and callers
         * check for that.
         */
        private IPageFragmentOperation[] mPages = new IPageFragmentOperation[PAGE_TITLES.length];

        public SimplePageAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {

            // Positions 0, 5 and 6 get their own fragment types; every other position uses the
            // generic PageFragment with its bundle.
            switch (position) {
                case 0:
                    mPages[position] = GarrebexWebViewFragment.newInstance(mDefArgs[position]);
                    break;
                case 5:
                    mPages[position] = FileManagerFragment.newInstance(mDefArgs[position]);
                    break;
                case 6:
                    mPages[position] = com.cyvevo.bookstall.simpleandroid.opds.OpdsCatalogFragment.newInstance(mDefArgs[position]);
                    break;
                default:
                    mPages[position] = PageFragment.newInstance(mDefArgs[position]);
            }
            return (Fragment) mPages[position];
        }

        @Override
        public int getCount() {
            // Outside FULL_STATE the last two pages (folders, catalogs) are left out: they cannot pick a book.
            return (mLibraryState == LibraryState.FULL_STATE) ? mDefArgs.length : mDefArgs.length - 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased with the device locale.
            return mActivity.getText(PAGE_TITLES[position]).toString().toUpperCase(Locale.getDefault());
        }

        public IPageFragmentOperation getFragment(int position) {
            return mPages[position];
        }
    }

    @Override
    public boolean setSizeAdapter(int height, ContentContext contentContext, boolean force) {
        // Goes over every bundle slot, including pages not counted in the current state; their
        // null fragments are skipped. The method always returns false.
        for (int i = 0; i < mDefArgs.length; i++) {
            IPageFragmentOperation frag = mPageAdapter.getFragment(i);
            if (frag != null) {
                frag.setSize(height, contentContext, force);
            }
        }
        return false;
    }

    public ViewGroup getBottomCustomMenuPanel() {
        return mBottomCustomMenuPanel;
    }

    private void showScanPanel() {
        // Shows the refresh indicator with a blank sub-label, then fills in the counters at once
        // instead of waiting for the first 200 ms tick.
        mRefreshLayout.startRefresh();
        mRefreshLayout.setUpdatingSublabel("");
        updateShowingScanPanel();
    }

    private void updateShowingScanPanel() {
        IScanInfoClient sc = mUiHandler.getScanInfoClient();
        if (sc == null) {
            mRefreshLayout.setUpdatingSublabel("");
        } else {
            try {
                String scanStateStr = sc.getScannerState();
                // An unknown or null state string makes valueOf throw; the catch below then blanks
                // the sub-label.
                ScannerState ss = ScannerState.valueOf(scanStateStr);
                // Filesystem scan shows found files; book scan shows scanned of total; any other
                // state shows an empty sub-label.
                if (ss == ScannerState.WORK_FS_SCAN) {
                    int fsFiles = sc.getNumFoundFiles();
                    updateScanPanelFoundFiles(fsFiles);
                } else if (ss == ScannerState.WORK_BOOKS_SCAN) {
                    int totalFiles = sc.getTotalFiles();
                    int scannedFiles = sc.getScannedFilesCount();
                    updateScanPanel(totalFiles, scannedFiles);
                } else {
                    mRefreshLayout.setUpdatingSublabel("");
                }
            } catch (Exception e) {
                Log.e(TAG, "showScanPanel", e);
                mRefreshLayout.setUpdatingSublabel("");
            }
        }
    }

    private void hideScanPanel() {
        mRefreshLayout.completeRefresh(500);
    }

    private void updateScanPanel(int total, int current) {
        // The format string takes the scanned count first, then the total, e.g. 12 and 40.
        mRefreshLayout.setUpdatingSublabel(mActivity.getString(R.string.scan_panel_message, current, total));
    }

    private void updateScanPanelFoundFiles(int total) {
        mRefreshLayout.setUpdatingSublabel(mActivity.getString(R.string.scan_panel_message_found, total));
    }

    @Override
    public void onHandleAction(int action, Bundle data) {
        // Actions 1 and 3 both show the panel and start polling, action 2 hides it and stops
        // polling, and any other action is ignored.
        switch (action) {
            case 1:
                showScanPanel();
                // If this arrives while paused, the tick runs once and does not re-post, since the
                // handler checks mPaused.
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
                break;
            case 2:
                hideScanPanel();
                mHandler.removeMessages(MSG_UPDATE_SCAN_PANEL);
                // The completion toast appears only when the bundle marks the scan as one the user
                // forced.
                if (data != null && data.getBoolean("isScanForceUser")) {
                    Toast.makeText(mActivity.getApplicationContext(), mActivity.getText(R.string.scan_complete),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case 3:
                showScanPanel();
                mHandler.sendEmptyMessageDelayed(MSG_UPDATE_SCAN_PANEL, 200);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        updateViewPagerLayoutParams();
    }

    private void updateViewPagerLayoutParams() {
        if (mViewPager != null) {
            ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
            int bottomHeight = 0;
            // Tabs 0 and 5 never get bottom padding; the others get sa_bottom_padding_height, but
            // only when not in landscape. Example: tab 3 in portrait is padded, tab 3 in landscape
            // gets 0.
            if (mViewPager.getCurrentItem() != 5 && mViewPager.getCurrentItem() != 0) {
                if (Configuration.ORIENTATION_LANDSCAPE != mActivity.getResources().getConfiguration().orientation) {
                    bottomHeight = mActivity.getResources().getDimensionPixelSize(R.dimen.sa_bottom_padding_height);
                }
            }
            mViewPager.setPadding(0, 0, 0, bottomHeight);
            // Setting the same params object again asks the pager to lay itself out anew with the
            // changed padding.
            mViewPager.setLayoutParams(params);
        }
    }

    @Override
    public void onQuit() {
        // Sends the time spent on the tab still open at quit, the same way as a tab change does.
        GA_TrackerCommands.selectItem(GA_TrackerName.Library_SelectedTab, getPageNameForPosition(mCurrentPageIndex),
                (System.currentTimeMillis() - mTime) / 1000);
    }

    @Override
    public void onStartRefresh(boolean isManualStartRefresh) {
        // The scanner is forced only when the refresh was not started manually; the options menu
        // is rebuilt in both cases.
        if (!isManualStartRefresh) {
            mUiHandler.scanForce();
        }
        ((SherlockFragmentActivity) mActivity).supportInvalidateOptionsMenu();
    }

    @Override
    public void onCancelRefreshClick() {
        mUiHandler.stopScan();
    }

    public boolean isScanPanelShown() {
        // Reads the refresh layout's own state, so it is false before the layout exists.
        return mRefreshLayout != null && mRefreshLayout.isRefreshing();
    }

    public void onTypeViewContentChanged() {
        // Re-attaches the current page's refresh controller after a view type change, or null if
        // the page has no fragment yet.
        if (mViewPager != null && mPageAdapter != null) {
            int curItem = mViewPager.getCurrentItem();
            IPageFragmentOperation frag = mPageAdapter.getFragment(curItem);
            IRefreshController refreshController = null;
            if (frag != null) {
                refreshController = frag.getRefreshController();
            }
            mRefreshLayout.setRefreshController(refreshController);
        }
    }

    @Override
    public void onRefreshCompleted() {
        ((SherlockFragmentActivity) mActivity).supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onBackPressed() {
        // Returns false when the current page has no fragment, so the activity handles back
        // itself.
        boolean handle = false;
        int item = mViewPager.getCurrentItem();

        IPageFragmentOperation frag = mPageAdapter.getFragment(item);
        if (frag != null) {
            handle = frag.onBackPressed();
        }

        return handle;
    }
}
