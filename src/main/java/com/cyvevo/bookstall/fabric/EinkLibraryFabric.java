/*
 * Builds and drives the e-ink library screen, which has two content areas, the library and the
 * search results, each with its own adapter, paged list or grid view and page controller. Only the
 * area matching the current content context is visible. The constructor inflates the layout, wires
 * the option and top panels, creates both adapters and views, and only then sets the layout as the
 * activity's screen; later methods rely on all these fields being set. A change of view type
 * rebuilds the active area's view, and a context switch updates the UI handler, request state
 * machine, option panel and behavior handler in turn. Item clicks open the cached book at the
 * clicked position through the UI handler.
 */
package com.cyvevo.bookstall.fabric;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.Grouping;
import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.adapters.BaseLibraryAdapter;
import com.cyvevo.bookstall.adapters.EinkLibraryAdapter;
import com.cyvevo.bookstall.behavior.BaseEventBehaviorHandler;
import com.cyvevo.bookstall.behavior.EinkEventBehaviorHandler;
import com.cyvevo.bookstall.configs.Config;
import com.cyvevo.bookstall.configs.EinkConfig;
import com.cyvevo.bookstall.eink.EinkRequestStateMachine;
import com.cyvevo.bookstall.eink.OptionPanel;
import com.cyvevo.bookstall.eink.TopPanel;
import com.cyvevo.bookstall.eink.TopPanelListeners;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.eink.widget.PaginalGridView;
import com.cyvevo.eink.widget.PaginalListController;
import com.cyvevo.eink.widget.PaginalListView;

public class EinkLibraryFabric extends LibraryAbstractFabric implements AdapterView.OnItemLongClickListener,
		AdapterView.OnItemClickListener, Grouping.OnGroupingChangeListener,
		TopPanelListeners {
	private final Config mConfig = new EinkConfig();
	/**
	 * Kept in step with the active context by reinitContentContext.
	 */
	private EinkEventBehaviorHandler mBehaviorHandler;
	private ViewGroup mRoot;
	private ViewGroup mWrapperLibraryAbsList;
	private ViewGroup mWrapperSearchAbsList;
	private OptionPanel mOptionPanel;
	private TopPanel mTopPanel;
	/**
	 * Page controllers for each area; getAbsListView picks one by context and links it both ways
	 * to the view it builds.
	 */
	private PaginalListController mLibraryListController;
	private PaginalListController mSearchListController;
	private TopPanelListeners.TopPanelCallback mTopPanelCallback;
	private View mLibraryControllerWrapper;
	private View mSearchControllerWrapper;
	private BaseLibraryAdapter mLibraryAdapter;
	private BaseLibraryAdapter mSearchAdapter;
	/**
	 * The view currently attached for each area; it is replaced whenever that area's view type
	 * changes.
	 */
	private AbsListView mLibraryListView;
	private AbsListView mSearchListView;
	private EinkRequestStateMachine mEinkRequestStateMachine;

	public EinkLibraryFabric(Activity activity, Preferences preferences, UiHandler handler, LibraryState libraryState) {
		super(activity, preferences, handler, libraryState);
		// Starts in LIBRARY_DISPLAY, the context getStartedContentContext reports, which also
		// matches the base default of mContentContext.
		mBehaviorHandler = new EinkEventBehaviorHandler(activity, getStartedContentContext());
		mRoot = (ViewGroup) mInflater.inflate(R.layout.main_eink, null);
		mWrapperLibraryAbsList = (ViewGroup) mRoot.findViewById(R.id.holder_library_adapter_view);
		mWrapperSearchAbsList = (ViewGroup) mRoot.findViewById(R.id.holder_search_adapter_view);
		mOptionPanel = (OptionPanel) mRoot.findViewById(R.id.options_panel);
		mOptionPanel.init();
		// mContentContext still holds the base default, LIBRARY_DISPLAY, here, so the panel shows
		// the library's saved view type.
		mOptionPanel.setTypeViewContent(mPreferences.getTypeViewContent(mContentContext));
		mOptionPanel.setOnTypeViewContentChangeListener(this);
		ViewGroup topPanleView = (ViewGroup) mRoot.findViewById(R.id.top_bar_eink_id);
		// The top panel gets this object as its TopPanelListeners, so calls such as
		// searchStringChange and setTopPanelCallback land here.
		mTopPanel = new TopPanel(topPanleView, mOptionPanel, preferences, this);
		// Controllers must be found before getAbsListView runs, since it reads them to link each
		// new view to its pager.
		mLibraryListController = (PaginalListController) mRoot.findViewById(R.id.navig_library_id);
		mSearchListController = (PaginalListController) mRoot.findViewById(R.id.navig_search_id);
		mLibraryControllerWrapper = mRoot.findViewById(R.id.navig_library_wrapper_id);
		mSearchControllerWrapper = mRoot.findViewById(R.id.navig_search_wrapper_id);

		// Adapters come before the views because each view receives its adapter when built; each
		// context keeps its own saved view type.
		mLibraryAdapter = getAbsListViewAdapter(ContentContext.LIBRARY_DISPLAY);
		mSearchAdapter = getAbsListViewAdapter(ContentContext.SEARCH);
		mLibraryListView = getAbsListView(mPreferences.getTypeViewContent(ContentContext.LIBRARY_DISPLAY),
				ContentContext.LIBRARY_DISPLAY, mLibraryAdapter);
		mSearchListView = getAbsListView(mPreferences.getTypeViewContent(ContentContext.SEARCH), ContentContext.SEARCH,
				mSearchAdapter);
		mWrapperLibraryAbsList.addView(mLibraryListView);
		mWrapperSearchAbsList.addView(mSearchListView);
		// Built after both panels exist because it takes them; grouping changes come back to this
		// object and filter or sort changes go to the UI handler.
		mEinkRequestStateMachine = new EinkRequestStateMachine(preferences, mOptionPanel, mTopPanel);
		mEinkRequestStateMachine.setOnGroupingChangeListener(this);
		mEinkRequestStateMachine.setOnFilterSortingChangeListeners(mUiHandler);
		// The layout becomes the activity's screen only once every child is wired, then visibility
		// is applied for the starting context.
		mActivity.setContentView(mRoot);
		setVisibilityLists();
	}

	/**
	 * Builds a paged view for one context: LIST and DETAIL share the paged list layout, SKETCH
	 * uses the paged grid. The view reports content changes to the context's controller and the
	 * controller turns pages on the view, so each points at the other. Clicks and long clicks go
	 * to this object; any other type throws IllegalStateException.
	 */
	private AbsListView getAbsListView(TypeViewContent newType, ContentContext contentContext,
			BaseLibraryAdapter adapter) {
		AbsListView absListView;
		PaginalListController plc;
		if (contentContext == ContentContext.LIBRARY_DISPLAY)
			plc = mLibraryListController;
		else
			plc = mSearchListController;
		switch (newType) {
		case LIST:
		case DETAIL:
			PaginalListView listContent = (PaginalListView) mInflater.inflate(R.layout.list_content_eink, null);
			absListView = listContent;
			listContent.setOnItemClickListener(this);
			listContent.setOnItemLongClickListener(this);
			listContent.setContentChangeCallBack(plc);
			listContent.setAdapter(adapter);
			plc.setPageLeafListener(listContent);
			break;
		case SKETCH:
			PaginalGridView gridContent = (PaginalGridView) mInflater.inflate(R.layout.grid_content_eink, null);
			gridContent.setOnItemClickListener(this);
			gridContent.setOnItemLongClickListener(this);
			gridContent.setContentChangeCallBack(plc);
			gridContent.setAdapter(adapter);
			plc.setPageLeafListener(gridContent);
			absListView = gridContent;
			break;
		default:
			throw new IllegalStateException("TypeViewContent must be LIST, DETAIL or SKETCH");
		}
		return absListView;
	}

	@Override
	public void onTypeViewContentChange(TypeViewContent typeViewContent) {
		// The new type is saved for the current context first, because the rebuild below reads it
		// back from preferences.
		mPreferences.setTypeViewContent(typeViewContent, mContentContext);
		switch (mContentContext) {
		case LIBRARY_DISPLAY:
			mLibraryListView = getAbsListView(mPreferences.getTypeViewContent(ContentContext.LIBRARY_DISPLAY),
					ContentContext.LIBRARY_DISPLAY, mLibraryAdapter);
			// Clearing the wrapper drops the old view; the new one has already registered with the
			// controller, replacing the old page target.
			mWrapperLibraryAbsList.removeAllViews();
			mWrapperLibraryAbsList.addView(mLibraryListView);
			// The adapter is told of the new type as well, so its items match the new view.
			mLibraryAdapter.onTypeViewContentChange(typeViewContent);
			break;
		case SEARCH:
			mSearchListView = getAbsListView(mPreferences.getTypeViewContent(ContentContext.SEARCH),
					ContentContext.SEARCH, mSearchAdapter);
			mWrapperSearchAbsList.removeAllViews();
			mWrapperSearchAbsList.addView(mSearchListView);
			mSearchAdapter.onTypeViewContentChange(typeViewContent);
			break;
		// Any other context fails here, after the preference has already been saved.
		default:
			throw new RuntimeException("mContentContext must be LIBRARY_DISPLAY or SEARCH");
		}
		// The UI handler is told last, once the new view and adapter are in place.
		mUiHandler.onTypeViewContentChange(mContentContext, typeViewContent);
	}

	private BaseLibraryAdapter getAbsListViewAdapter(ContentContext contentContext) {
		BaseLibraryAdapter adapter = new EinkLibraryAdapter(mActivity,
				mPreferences.getTypeViewContent(contentContext), contentContext);
		adapter.setUiHandler(mUiHandler);
		return adapter;
	}

	@Override
	public void onQuit() {
	}

	@Override
	public boolean onBackPressed() {
		// Back is always reported as handled; the top panel decides what it does.
		mTopPanel.onBackButtonPressed();
		return true;
	}

	@Override
	public void reinitContentContext(ContentContext contentContext) {
		// Switching to the context already active does nothing.
		if (mContentContext != contentContext) {
			ContentContext old = mContentContext;
			mContentContext = contentContext;
			mUiHandler.reinitContentContext(mContentContext);
			mEinkRequestStateMachine.reinitContentContext(mContentContext);
			// Leaving search clears its cached resources and sets the search adapter to zero items
			// with invalidation, so search starts empty the next time it is shown.
			if (old == ContentContext.SEARCH) {
				mUiHandler.clearContetContextResources(old);
				mSearchAdapter.setSize(0, true);
			}
			mOptionPanel.reinitContentContext(mContentContext);
			// Visibility and the option panel's view type follow the new context only after the UI
			// handler and state machine have been updated.
			setVisibilityLists();
			mOptionPanel.setTypeViewContent(mPreferences.getTypeViewContent(contentContext));
			mBehaviorHandler.reinitContentContext(contentContext);
		}
	}

	private void setVisibilityLists() {
		// Shows the list and pager of the current context and hides the other pair; any other
		// context leaves visibility as it was.
		switch (mContentContext) {
		case LIBRARY_DISPLAY:
			mLibraryControllerWrapper.setVisibility(View.VISIBLE);
			mWrapperLibraryAbsList.setVisibility(View.VISIBLE);
			mWrapperSearchAbsList.setVisibility(View.GONE);
			mSearchControllerWrapper.setVisibility(View.GONE);
			break;

		case SEARCH:
			mLibraryControllerWrapper.setVisibility(View.GONE);
			mWrapperLibraryAbsList.setVisibility(View.GONE);
			mWrapperSearchAbsList.setVisibility(View.VISIBLE);
			mSearchControllerWrapper.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public BaseEventBehaviorHandler getBehaviorHandler() {
		return mBehaviorHandler;
	}

	@Override
	public void endInitialization() {
		// Delegated entirely to the request state machine.
		mEinkRequestStateMachine.endInitialization();
	}

	@Override
	public Config getConfig() {
		return mConfig;
	}

	@Override
	public ContentContext[] getContentContextSupport() {
		return new ContentContext[] { ContentContext.LIBRARY_DISPLAY, ContentContext.SEARCH };
	}

	@Override
	public ContentContext getStartedContentContext() {
		return ContentContext.LIBRARY_DISPLAY;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
		// The book is looked up by position in the active context's cache; a null result makes the
		// click a no-op.
		BookT book = mUiHandler.getBookFromCache(mContentContext, position);
		if (book != null) {
			mUiHandler.openBook(book, false);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Returning true marks every long click as consumed, with no other action.
		return true;
	}

	@Override
	public void onGroupingChange(Grouping value) {

	}

	@Override
	public void finish() {
		mActivity.finish();
	}

	@Override
	public void setTopPanelCallback(TopPanelListeners.TopPanelCallback callBack) {
		this.mTopPanelCallback = callBack;
	}

	@Override
	public void searchStringChange(String search) {
		// Search text always updates the search context's sort/filter state, whatever context is
		// active; the value returned by setSearchCriteria is what reaches the UI handler.
		mUiHandler.onFilterOrSortingChange(
				mEinkRequestStateMachine.getSearchSortFilterState().setSearchCriteria(search), ContentContext.SEARCH,
				false);
	}

	@Override
	public boolean setSizeAdapter(int size, ContentContext contentContext, boolean invalidate) {
		// Routes the new item count to the adapter of the given context and returns true for every
		// context; other contexts leave both adapters untouched.
		switch (contentContext) {
		case LIBRARY_DISPLAY:
			mLibraryAdapter.setSize(size, invalidate);
			break;
		case SEARCH:
			mSearchAdapter.setSize(size, invalidate);
		default:
			break;
		}
		return true;
	}

}
