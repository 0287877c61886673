/*
 * Keeps the sort, filter and grouping choices made on an option panel, stores them as JSON in
 * preferences, and turns the active choice into a SortFilterState for a listener. The constructor
 * registers this object as the panel's listener, restores state through load, then syncs panel
 * visibility and views; endInitialization sends the first SortFilterState. Each panel callback
 * updates per-grouping maps, per-display-filter maps or the search fields, saves, and calls
 * callbackSortFilterChange. While the content context switches, mHandleChange is false, so panel
 * callbacks fired during the panel refresh are ignored. Both outgoing listeners are called without
 * null checks, so they must be set before endInitialization or any panel change.
 */
package com.cyvevo.bookstall.eink;

import android.text.TextUtils;
import android.view.View;

import com.cyvevo.bookshelf.lib.Grouping;
import com.cyvevo.bookshelf.lib.GroupingConfigState;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.OnFilterSortingChangeListeners;
import com.cyvevo.util.ContainerAndArraysUtils;
import com.cyvevo.util.NotFoundElementException;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance listens both to the option panel (grouping, display filter, sort direction, sort
 * type) and to content-context changes, and keeps all their shared state in the fields below.
 */
public class EinkRequestStateMachine implements ContentContext.IReineterContentContextChangeListener, Grouping.OnGroupingChangeListener,
        DisplayFilters.OnDisplayFiltersChangeListener, SortDirection.OnSortDirectionChangeListener,
        SortedTypeState.OnSortedTypeStateChangeListener {
    /**
     * Sort choices offered outside ALL_BOOKS and in search; index 0 (AUTHOR) is the default sort
     * type that DisplayFilters returns for READING_NOW and FAVORITES.
     */
    public static final SortedTypeState[] READING_NOW_AND_FAVORITES_STATES = new SortedTypeState[] { SortedTypeState.AUTHOR,
            SortedTypeState.TITLE, SortedTypeState.DATE_OPEN, SortedTypeState.DATE_CREATE };
    /**
     * Sort choices for FOLDER and GENRE grouping; getDefaultSortedTypeState uses index 0 (AUTHOR)
     * as their default.
     */
    public static final SortedTypeState[] GROUPING_FOLDER_AND_GENRES_STATES = new SortedTypeState[] { SortedTypeState.AUTHOR,
            SortedTypeState.TITLE, SortedTypeState.DATE_CREATE };
    /**
     * Sort choices for AUTHOR grouping, and in setSortedTypeStateArray for every grouping other
     * than FOLDER and GENRE while ALL_BOOKS is active; index 0 (TITLE) is the AUTHOR default.
     */
    public static final SortedTypeState[] GROUPING_AUTHOR_STATES = new SortedTypeState[] { SortedTypeState.TITLE, SortedTypeState.SERIES,
            SortedTypeState.DATE_CREATE };

    private ContentContext mContentContext = ContentContext.LIBRARY_DISPLAY;
    /**
     * Per-grouping sort type, direction and config; loadGroupingsDefault fills them for every
     * Grouping.VALUES entry, loadGroupings only for the entries present in the saved JSON.
     */
    private HashMap<Grouping, SortedTypeState> mGroupingStates = new HashMap<Grouping, SortedTypeState>();
    private HashMap<Grouping, SortDirection> mGroupingSortdirectionStates = new HashMap<Grouping, SortDirection>();
    private HashMap<Grouping, GroupingConfigState> mGroupingConfigStates = new HashMap<Grouping, GroupingConfigState>();
    /**
     * The display filter currently chosen on the panel; every callback and view update branches on
     * whether it is ALL_BOOKS.
     */
    private DisplayFilters mLastDisplayFiltersState = DisplayFilters.ALL_BOOKS;

    // Last selected not null grouping
    private Grouping mLastGroupingState = Grouping.FOLDER;
    // currently selected grouping. NONE if display filters is not "ALL_BOOKS"
    private Grouping mCurrentGroupingState = Grouping.FOLDER;
    /**
     * Per-display-filter sort type and direction, used only when the display filter is not
     * ALL_BOOKS.
     */
    private HashMap<DisplayFilters, SortedTypeState> mDisplayFiltersStates = new HashMap<DisplayFilters, SortedTypeState>();
    private HashMap<DisplayFilters, SortDirection> mDisplaySortdirectionStates = new HashMap<DisplayFilters, SortDirection>();

    /**
     * Sort settings used only when the content context is SEARCH; they are saved and restored
     * separately from the library settings.
     */
    private SortDirection mSearchSortDirection = SortDirection.ASC;
    private SortedTypeState mSearchSortedTypeState = SortedTypeState.AUTHOR;

    /**
     * Cleared during reinitContentContext so panel callbacks fired by the resulting view updates
     * neither save nor notify.
     */
    private boolean mHandleChange = true;

    private Grouping.OnGroupingChangeListener mOnGroupingChangeListener;
    private OnFilterSortingChangeListeners mOnFilterSortingChangeListeners;

    private Preferences mPreferences;
    private OptionPanel mOptionPanel;
    private TopPanel mTopPanel;

    /**
     * Setting visibility, then load, then the view updates is required: the view methods read the
     * maps that load fills, and reading them first would pass nulls to the panel.
     */
    public EinkRequestStateMachine(Preferences preferences, OptionPanel optionPanel, TopPanel topPanel) {
        mPreferences = preferences;
        mOptionPanel = optionPanel;
        mTopPanel = topPanel;
        mOptionPanel.setOnGroupingChangeListener(this);
        mOptionPanel.setOnDisplayFiltersChangeListener(this);
        mOptionPanel.setOnSortDirectionChangeListener(this);
        mOptionPanel.setOnSortedTypeStateChangeListener(this);
        if (mPreferences.isOptionPanelVisible()) {
            mOptionPanel.setVisibility(View.VISIBLE);
        } else {
            mOptionPanel.setVisibility(View.GONE);
        }
        load();
        setOptionPanelSortOptionVisibility();
        changeOptionPanelView();
    }

    /**
     * Call to complete component initialization. Must be called when component initialized.
     */
    public void endInitialization() {
        // Sends the restored state to the filter-sorting listener; the constructor cannot do this
        // itself because that listener is only set afterwards.
        callbackSortFilterChange();
    }

    /**
     * Built fresh from the stored search sort type and direction; the search string is not added
     * here, unlike in callbackSortFilterChange.
     */
    public SortFilterState getSearchSortFilterState() {
        return mSearchSortedTypeState.getSortFilterState(mSearchSortDirection);
    }

    // ///// ---- Callbacks
    @Override
    public void reinitContentContext(ContentContext contentContext) {
        // Only an actual context change refreshes the panel; no SortFilterState is sent here, so
        // the next panel change or endInitialization produces one.
        if (mContentContext != contentContext) {
            mHandleChange = false;
            mContentContext = contentContext;
            setOptionPanelSortOptionVisibility();
            changeOptionPanelView();
            mHandleChange = true;
        }
    }

    /*
     * Grouping.OnGroupingChangeListener (From OptionPanel)
     */
    @Override
    public void onGroupingChange(Grouping grouping) {
        // Reselecting the current grouping is ignored, so nothing is saved or sent twice.
        if (mHandleChange && mCurrentGroupingState != grouping) {
            // Both are updated because grouping can only be picked while ALL_BOOKS is shown, where
            // current and last grouping are the same.
            mLastGroupingState = grouping;
            mCurrentGroupingState = grouping;
            // The sort list is refreshed first so the panel shows the choices for the new grouping
            // before listeners react.
            setSortedTypeStateArray();
            save();
            setSortDirectionOptionPanel();
            mOnGroupingChangeListener.onGroupingChange(grouping);
            callbackSortFilterChange();
        }
    }

    /*
     * DisplayFilters.OnDisplayFiltersChangeListener (From OptionPanel)
     */
    @Override
    public void onDisplayFiltersChange(DisplayFilters newDisplayFilter) {
        if (mHandleChange && mLastDisplayFiltersState != newDisplayFilter) {
            // True only when entering or leaving ALL_BOOKS; for example READING_NOW to FAVORITES
            // gives false, the grouping stays NONE and no grouping callback is sent.
            boolean callOnGroupingChange = mLastDisplayFiltersState == DisplayFilters.ALL_BOOKS || newDisplayFilter == DisplayFilters.ALL_BOOKS;
            mLastDisplayFiltersState = newDisplayFilter;
            if (callOnGroupingChange) {
                if (mLastDisplayFiltersState != DisplayFilters.ALL_BOOKS) {
                    // Groupings apply only to ALL_BOOKS, so other filters use NONE while
                    // mLastGroupingState keeps the grouping to restore on return.
                    mCurrentGroupingState = Grouping.NONE;
                } else {
                    mCurrentGroupingState = mLastGroupingState;
                }
            }
            setSortedTypeStateArray();
            save();
            setSortDirectionOptionPanel();
            // The grouping selector is shown only for ALL_BOOKS, so its visibility follows the new
            // filter.
            setOptionPanelSortOptionVisibility();
            if (callOnGroupingChange) {
                mOnGroupingChangeListener.onGroupingChange(mCurrentGroupingState);
            }
            callbackSortFilterChange();
        }
    }

    /*
     * SortDirection.OnSortDirectionChangeListener (From OptionPanel)
     */
    @Override
    public void onSortDirectionChange(SortDirection newSortDirection) {
        if (mHandleChange) {
            // Search direction is stored apart from library directions so switching contexts
            // restores each one.
            if (mContentContext == ContentContext.SEARCH) {
                mSearchSortDirection = newSortDirection;
            } else {
                // Under ALL_BOOKS the direction is also stored for the remembered grouping,
                // because callbackSortFilterChange and setSortDirectionOptionPanel read it from
                // the grouping map there.
                if (mLastDisplayFiltersState == DisplayFilters.ALL_BOOKS) {
                    mGroupingSortdirectionStates.put(mLastGroupingState, newSortDirection);
                }
                mDisplaySortdirectionStates.put(mLastDisplayFiltersState, newSortDirection);
            }
            save();
            callbackSortFilterChange();
        }
    }

    /*
     * SortedTypeState.OnSortedTypeStateChangeListener (From OptionPanel)
     */
    @Override
    public void onSortedTypeStateChange(SortedTypeState newSortedTypeState) {
        if (mHandleChange) {
            // Only LIBRARY_DISPLAY writes library state; any other context updates the search sort
            // type, whereas onSortDirectionChange checks for SEARCH instead.
            if (mContentContext == ContentContext.LIBRARY_DISPLAY) {
                // A NONE grouping means a non-ALL_BOOKS filter is shown, so the choice belongs to
                // that filter.
                if (mCurrentGroupingState != Grouping.NONE) {
                    mGroupingStates.put(mCurrentGroupingState, newSortedTypeState);
                } else {
                    mDisplayFiltersStates.put(mLastDisplayFiltersState, newSortedTypeState);
                }
            } else {
                mSearchSortedTypeState = newSortedTypeState;
            }

            save();
            callbackSortFilterChange();
        }
    }

    public void setOnGroupingChangeListener(Grouping.OnGroupingChangeListener l) {
        mOnGroupingChangeListener = l;
    }

    public void setOnFilterSortingChangeListeners(OnFilterSortingChangeListeners l) {
        mOnFilterSortingChangeListeners = l;
    }

    // ///// --------- Inner methods
    static SortedTypeState getDefaultSortedTypeState(Grouping grouping) {
        SortedTypeState sortedTypeState;
        switch (grouping) {
        case GENRE:
        case FOLDER:
            sortedTypeState = GROUPING_FOLDER_AND_GENRES_STATES[0];
            break;
        case AUTHOR:
            sortedTypeState = GROUPING_AUTHOR_STATES[0];
            break;
        default:
            sortedTypeState = SortedTypeState.NONE;
            break;
        }
        return sortedTypeState;
    }

    private void callbackSortFilterChange() {
        // In search with an empty search string nothing is sent, so no listener receives a query
        // without criteria.
        if (mContentContext == ContentContext.SEARCH && TextUtils.isEmpty(mTopPanel.getSearchString()))
            return;

        SortFilterState sfs;

        if (mContentContext == ContentContext.LIBRARY_DISPLAY) {
            // Starts from the filter's fixed criteria, for example an immutable WAS_OPEND match
            // for READING_NOW, then adds sorting and grouping.
            sfs = mLastDisplayFiltersState.getDefaultSortFilterState();
            if (mLastDisplayFiltersState == DisplayFilters.ALL_BOOKS) {
                // Grouping config and direction are looked up by the remembered grouping and sort
                // type by the current one; under ALL_BOOKS both hold the same grouping.
                sfs.setGroupingState(mGroupingConfigStates.get(mLastGroupingState));
                SortedTypeState ss = mGroupingStates.get(mCurrentGroupingState);
                SortDirection sd = mGroupingSortdirectionStates.get(mLastGroupingState);
                SortFilterState gsfs = ss.getSortFilterState(sd);
                sfs.add(gsfs);
            } else {
                SortDirection sortDirection = mDisplaySortdirectionStates.get(mLastDisplayFiltersState);
                SortFilterState gsfs = mDisplayFiltersStates.get(mLastDisplayFiltersState).getSortFilterState(sortDirection);
                sfs.add(gsfs);
                // Grouping is cleared because non-ALL_BOOKS filters show an ungrouped list.
                sfs.setGroupingState(null);
            }
        } else {
            // Search combines the search sort settings with the text from the top panel and never
            // groups.
            sfs = mSearchSortedTypeState.getSortFilterState(mSearchSortDirection);
            sfs.setSearchCriteria(mTopPanel.getSearchString());
            sfs.setGroupingState(null);
        }

        mOnFilterSortingChangeListeners.onFilterOrSortingChange(sfs, mContentContext, false);
    }

    /**
     * Pushes the whole remembered state to the panel; used after construction and on context
     * changes.
     */
    private void changeOptionPanelView() {
        mOptionPanel.setDisplayFiltersView(mLastDisplayFiltersState);
        mOptionPanel.setGroupingFilterView(mLastGroupingState);
        setSortedTypeStateArray();
        setSortDirectionOptionPanel();
    }

    private void setSortDirectionOptionPanel() {
        if (mContentContext == ContentContext.SEARCH) {
            mOptionPanel.setSortDirectionView(mSearchSortDirection);
        } else if (mLastDisplayFiltersState == DisplayFilters.ALL_BOOKS) {
            SortDirection sortDirection = mGroupingSortdirectionStates.get(mLastGroupingState);
            mOptionPanel.setSortDirectionView(sortDirection);
        } else {
            SortDirection sortDirection = mDisplaySortdirectionStates.get(mLastDisplayFiltersState);
            mOptionPanel.setSortDirectionView(sortDirection);
        }
    }

    /**
     * Picks the choice list and selected entry: search uses the search type, other filters their
     * own type, ALL_BOOKS the type stored for the current grouping.
     */
    private void setSortedTypeStateArray() {
        if (mContentContext == ContentContext.SEARCH) {
            setSortedTypeStateArrayTemplate(READING_NOW_AND_FAVORITES_STATES, mSearchSortedTypeState);
        } else if (mLastDisplayFiltersState != DisplayFilters.ALL_BOOKS) {
            setSortedTypeStateArrayTemplate(READING_NOW_AND_FAVORITES_STATES, mDisplayFiltersStates.get(mLastDisplayFiltersState));
        } else if (mCurrentGroupingState == Grouping.FOLDER || mCurrentGroupingState == Grouping.GENRE) {
            setSortedTypeStateArrayTemplate(GROUPING_FOLDER_AND_GENRES_STATES, mGroupingStates.get(mCurrentGroupingState));
        } else {
            setSortedTypeStateArrayTemplate(GROUPING_AUTHOR_STATES, mGroupingStates.get(mCurrentGroupingState));
        }
    }

    /**
     * If getLocation throws NotFoundElementException the first entry is selected; for example
     * after defaultLoading the search type is NONE, and index 0 is passed with
     * READING_NOW_AND_FAVORITES_STATES.
     */
    private void setSortedTypeStateArrayTemplate(SortedTypeState[] sortedTypeStates, SortedTypeState selected) {
        int location = 0;
        try {
            location = ContainerAndArraysUtils.getLocation(sortedTypeStates, selected);
        } catch (NotFoundElementException e) {
            e.printStackTrace();
        }
        mOptionPanel.setSortedTypeStateArray(sortedTypeStates, location);
    }

    /**
     * Each saved entry must have grouping_name and sort_type_state; a missing direction falls back
     * to ASC and a missing config to a fresh GroupingConfigState for that grouping.
     */
    private void loadGroupings(JSONArray groupingsArray) throws JSONException {
        int len = groupingsArray.length();
        for (int i = 0; i < len; ++i) {
            JSONObject groupingObject = groupingsArray.getJSONObject(i);
            Grouping grouping = Grouping.valueOf(groupingObject.getString("grouping_name"));
            SortedTypeState sortedTypeState = SortedTypeState.valueOf(groupingObject.getString("sort_type_state"));
            mGroupingStates.put(grouping, sortedTypeState);
            if (groupingObject.has("grouping_sort_direction")) {
                SortDirection sortDirection = SortDirection.valueOf(groupingObject.getString("grouping_sort_direction"));
                mGroupingSortdirectionStates.put(grouping, sortDirection);
            } else {
                mGroupingSortdirectionStates.put(grouping, SortDirection.ASC);
            }

            if (groupingObject.has("grouping_config_state")) {
                String jsonGroupingConfig = groupingObject.getString("grouping_config_state");
                mGroupingConfigStates.put(grouping, new GroupingConfigState(grouping, jsonGroupingConfig));
            } else {
                mGroupingConfigStates.put(grouping, new GroupingConfigState(grouping));
            }
        }
    }

    /**
     * Same layout as loadGroupings but keyed by df_name, with ASC as the fallback direction.
     */
    private void loadDisplayFilters(JSONArray displayFiltersArray) throws JSONException {
        int len = displayFiltersArray.length();
        for (int i = 0; i < len; ++i) {
            JSONObject filterObject = displayFiltersArray.getJSONObject(i);
            DisplayFilters displayFilters = DisplayFilters.valueOf(filterObject.getString("df_name"));
            SortedTypeState sortedTypeState = SortedTypeState.valueOf(filterObject.getString("sort_type_state"));
            mDisplayFiltersStates.put(displayFilters, sortedTypeState);
            if (filterObject.has("df_sort_direction")) {
                SortDirection sortDirection = SortDirection.valueOf(filterObject.getString("df_sort_direction"));
                mDisplaySortdirectionStates.put(displayFilters, sortDirection);
            } else {
                mDisplaySortdirectionStates.put(displayFilters, SortDirection.ASC);
            }
        }
    }

    /**
     * Clears every map before refilling so no partial state from a failed parse survives; the
     * search sort type becomes NONE rather than the field's initial AUTHOR.
     */
    private void defaultLoading() {
        mGroupingStates.clear();
        mDisplayFiltersStates.clear();
        mDisplaySortdirectionStates.clear();
        mGroupingConfigStates.clear();
        mGroupingSortdirectionStates.clear();
        loadGroupingsDefault();
        loadDisplayFiltersDefault();
        mLastDisplayFiltersState = DisplayFilters.ALL_BOOKS;
        mLastGroupingState = Grouping.FOLDER;
        mCurrentGroupingState = Grouping.FOLDER;
        mSearchSortDirection = SortDirection.ASC;
        mSearchSortedTypeState = SortedTypeState.NONE;
    }

    /**
     * Each display filter gets its own built-in sort type and ASC.
     */
    private void loadDisplayFiltersDefault() {
        for (DisplayFilters df : DisplayFilters.VALUES) {
            mDisplayFiltersStates.put(df, df.getDefaultSortedTypeState());
            mDisplaySortdirectionStates.put(df, SortDirection.ASC);
        }
    }

    /**
     * Each grouping gets its list's first sort type, ASC and an empty config.
     */
    private void loadGroupingsDefault() {
        for (Grouping g : Grouping.VALUES) {
            mGroupingStates.put(g, getDefaultSortedTypeState(g));
            mGroupingSortdirectionStates.put(g, SortDirection.ASC);
            mGroupingConfigStates.put(g, new GroupingConfigState(g));
        }
    }

    /**
     * The "{}" fallback means nothing was saved, which selects full defaults; otherwise keys that
     * are missing keep the field initializers or the per-section defaults.
     */
    private void load() {
        final String json = mPreferences.loadSortingFilterState("{}");
        if (json.equals("{}")) {
            defaultLoading();
        } else {
            try {
                final JSONObject saved = new JSONObject(json);
                if (saved.has("groupings")) {
                    loadGroupings(saved.getJSONArray("groupings"));
                } else {
                    loadGroupingsDefault();
                }
                if (saved.has("display_filter")) {
                    mLastDisplayFiltersState = DisplayFilters.valueOf(saved.getString("display_filter"));
                }
                if (saved.has("last_grouping_state")) {
                    mLastGroupingState = Grouping.valueOf(saved.getString("last_grouping_state"));
                }
                // display_filter is read before this check so a non-ALL_BOOKS filter forces NONE
                // regardless of the saved current grouping.
                if (mLastDisplayFiltersState != DisplayFilters.ALL_BOOKS) {
                    mCurrentGroupingState = Grouping.NONE;
                } else if (saved.has("current_grouping_state")) {
                    mCurrentGroupingState = Grouping.valueOf(saved.getString("current_grouping_state"));
                }
                if (saved.has("display_filters_states")) {
                    loadDisplayFilters(saved.getJSONArray("display_filters_states"));
                } else {
                    loadDisplayFiltersDefault();
                }
                if (saved.has("search_direction")) {
                    mSearchSortDirection = SortDirection.valueOf(saved.getString("search_direction"));
                }
                if (saved.has("search_sort_type")) {
                    mSearchSortedTypeState = SortedTypeState.valueOf(saved.getString("search_sort_type"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                defaultLoading();
            }
        }
    }

    /**
     * Save failures are only printed; the in-memory state stays as set by the caller.
     */
    private void save() {
        try {
            _save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every Grouping and every DisplayFilters entry in the layout load reads, substituting
     * defaults for missing sort types; the direction and config maps are read without such a
     * fallback.
     */
    private void _save() throws JSONException {
        final JSONObject obj = new JSONObject();
        final JSONArray groupingsArray = new JSONArray();
        for (final Grouping g : Grouping.VALUES) {
            final JSONObject groupingObject = new JSONObject();
            SortedTypeState sts = mGroupingStates.get(g);
            if (sts == null)
                sts = getDefaultSortedTypeState(g);
            groupingObject.put("grouping_name", g.name());
            groupingObject.put("sort_type_state", sts.name());
            groupingObject.put("grouping_sort_direction", mGroupingSortdirectionStates.get(g).name());
            groupingObject.put("grouping_config_state", mGroupingConfigStates.get(g).toJsonString());
            groupingsArray.put(groupingObject);
        }
        obj.put("groupings", groupingsArray);
        obj.put("display_filter", mLastDisplayFiltersState.name());
        obj.put("last_grouping_state", mLastGroupingState.name());
        obj.put("current_grouping_state", mCurrentGroupingState.name());
        DisplayFilters[] displayFilters = DisplayFilters.VALUES;
        final JSONArray dfArray = new JSONArray();
        for (final DisplayFilters df : displayFilters) {
            final JSONObject dfObject = new JSONObject();
            SortedTypeState sts = mDisplayFiltersStates.get(df);
            if (sts == null)
                sts = df.getDefaultSortedTypeState();

            dfObject.put("df_name", df.name());
            dfObject.put("sort_type_state", sts.name());
            dfObject.put("df_sort_direction", mDisplaySortdirectionStates.get(df).name());
            dfArray.put(dfObject);
        }
        obj.put("display_filters_states", dfArray);
        obj.put("search_direction", mSearchSortDirection.name());
        obj.put("search_sort_type", mSearchSortedTypeState.name());
        mPreferences.saveSortingFilterState(obj.toString());
    }

    /**
     * The display-filter selector is hidden in search, and the grouping selector is shown only for
     * ALL_BOOKS in the library.
     */
    private void setOptionPanelSortOptionVisibility() {
        boolean visibleDisplayCategories = mContentContext != ContentContext.SEARCH;
        boolean visibleGroupFilter = mContentContext != ContentContext.SEARCH && mLastDisplayFiltersState == DisplayFilters.ALL_BOOKS;
        mOptionPanel.setVisibileContent(visibleDisplayCategories, visibleGroupFilter);
    }
}
