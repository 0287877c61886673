/*
 * Provides the options panel for the library and search screens: two radio groups, a grouping
 * spinner, a sort-type spinner and a sort-direction toggle. Each control reports the user's choice
 * to a listener set from outside, as a domain value (TypeViewContent, DisplayFilters, Grouping,
 * SortedTypeState, SortDirection). init() binds the child views and adapters and must run before
 * anything else. The set...View methods push state the other way, from the owner into the widgets.
 * Around each such change they clear mCheckedChangeHandle or mItemSelectedHandle, so the change is
 * not echoed back to the listeners. The library-only controls are shown or hidden according to the
 * content context.
 */
package com.cyvevo.bookstall.eink;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cyvevo.bookshelf.lib.Grouping;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.eink.widget.EinkSpinner;
import com.cyvevo.util.AndroidMinVersionSupport;

import java.util.ArrayList;

public class OptionPanel extends LinearLayout implements //
		RadioGroup.OnCheckedChangeListener, //
		AdapterView.OnItemSelectedListener, //
		CompoundButton.OnCheckedChangeListener, ContentContext.IReineterContentContextChangeListener {

	// For Library type content
	// ____________________________

	private static final int SPINNER_GROUPING_FOLDER_SELECTION = 0;
	/**
	 * Spinner positions that must match the order in which AllBookFilterAdapter adds its items
	 * (folder 0, author 1, genre 2); otherwise setGroupingFilterView selects the wrong entry.
	 */
	private static final int SPINNER_GROUPING_AUTHOR_SELECTION = 1;
	private static final int SPINNER_GROUPING_GENRE_SELECTION = 2;

	private RadioGroup mTypeViewGroup;
	private RadioGroup mDisplayCategoriesGroup;
	private View mGroupingChangerWrapper;
	private EinkSpinner mGroupedChooser;
	private AllBookFilterAdapter mAllBookFilterAdapter;

	/**
	 * Black paint and border thickness in pixels used by onDraw; both are set in init.
	 */
	private Paint mPaint;
	private float mWidthBorder;

	// For Library and Search
	// _____________________________

	private CompoundButton mSortDirectionView;

	/**
	 * Sort-type spinner whose items come from mSortingAdapter and are replaced as a whole by
	 * setSortedTypeStateArray.
	 */
	private EinkSpinner mChooseSortType;

	private LayoutInflater mInflater;

	private SortingAdapter mSortingAdapter;

	/**
	 * Guards for the widget callbacks: while a guard is false, the matching onCheckedChanged or
	 * onItemSelected ignores the event, so state set by the owner is not reported back as a user
	 * change.
	 */
	private boolean mCheckedChangeHandle = true;
	private boolean mItemSelectedHandle = true;

	public OptionPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Looks up child views by id, so the panel's children must already be inflated; it must run
	 * before any setter, callback or draw, because they all use the fields filled here.
	 */
	public void init() {
		mPaint = new Paint();
		mPaint.setColor(Color.BLACK);

		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The resource dimension is rounded to whole pixels, then kept as a float for the drawRect
		// calls.
		mWidthBorder = (float) getContext().getResources().getDimensionPixelSize(R.dimen.option_panel_border_w_eink);

		// For Library and Search
		// ____________________________________
		{
			mSortDirectionView = (CompoundButton) findViewById(R.id.sort_direction);
			mSortDirectionView.setOnCheckedChangeListener(this);

			mChooseSortType = (EinkSpinner) findViewById(R.id.choose_sort_type_id);
			mChooseSortType.setOnItemSelectedListener(this);
			// The sorting adapter starts empty; its entries arrive later through
			// setSortedTypeStateArray.
			mSortingAdapter = new SortingAdapter(getContext());
			mChooseSortType.setAdapter(mSortingAdapter);
		}

		// For Library
		// ____________________________
		{

			mDisplayCategoriesGroup = (RadioGroup) findViewById(R.id.display_categories_group_id);
			mDisplayCategoriesGroup.setOnCheckedChangeListener(this);

			mTypeViewGroup = (RadioGroup) findViewById(R.id.content_type_view_group_id);
			mTypeViewGroup.setOnCheckedChangeListener(this);

			mGroupingChangerWrapper = findViewById(R.id.grouped_wrapper_id);
			mGroupedChooser = (EinkSpinner) findViewById(R.id.grouped_spinner_id);
			mGroupedChooser.setOnItemSelectedListener(this);
			// This adapter adds its three grouping entries in its own constructor, so the grouping
			// spinner has content at once.
			mAllBookFilterAdapter = new AllBookFilterAdapter(getContext());
			mGroupedChooser.setAdapter(mAllBookFilterAdapter);

		}

	}

	// For Library
	// _____________________________________________

	public void setTypeViewContent(TypeViewContent typeViewContent) {
		// Suppresses the radio group callback, so checking a button here does not send the value
		// just supplied back to the type-view listener.
		mCheckedChangeHandle = false;
		switch (typeViewContent) {
			case DETAIL:
				mTypeViewGroup.check(R.id.type_detail);
				break;
			case LIST:
				mTypeViewGroup.check(R.id.type_list);
				break;
			case SKETCH:
				mTypeViewGroup.check(R.id.type_sketch);
				break;
		}
		mCheckedChangeHandle = true;
	}

	void setDisplayFiltersView(DisplayFilters displayFilters) {
		mCheckedChangeHandle = false;
		switch (displayFilters) {
			case ALL_BOOKS:
				mDisplayCategoriesGroup.check(R.id.all_book_id);
				break;
			case READING_NOW:
				mDisplayCategoriesGroup.check(R.id.now_reading_id);
				break;
			case FAVORITES:
				mDisplayCategoriesGroup.check(R.id.favorites_id);
				break;
		}
		mCheckedChangeHandle = true;
	}

	/**
	 * The two areas can be shown independently here, while reinitContentContext switches both
	 * together from the content context.
	 */
	void setVisibileContent(boolean visibleDisplayCategories, boolean visibleGroupingPanel) {
		mDisplayCategoriesGroup.setVisibility(visibleDisplayCategories ? VISIBLE : GONE);
		mGroupingChangerWrapper.setVisibility(!visibleGroupingPanel ? GONE : VISIBLE);
	}

	public void setOnTypeViewContentChangeListener(TypeViewContent.OnTypeViewContentChangeListener l) {
		mOnTypeViewContentChangeListener = l;
	}

	void setOnGroupingChangeListener(Grouping.OnGroupingChangeListener l) {
		mOnGroupingChangeListener = l;
	}

	void setOnDisplayFiltersChangeListener(DisplayFilters.OnDisplayFiltersChangeListener l) {
		mOnDisplayFiltersChangeListener = l;
	}

	void setOnSortDirectionChangeListener(SortDirection.OnSortDirectionChangeListener l) {
		mOnSortDirectionChangeListener = l;
	}

	void setOnSortedTypeStateChangeListener(SortedTypeState.OnSortedTypeStateChangeListener l) {
		mOnSortedTypeStateChangeListener = l;
	}

	/**
	 * Maps the grouping to its spinner position; a value other than these three leaves the
	 * selection unchanged.
	 */
	void setGroupingFilterView(Grouping groupingFilter) {
		mItemSelectedHandle = false;
		switch (groupingFilter) {
			case FOLDER:
				mGroupedChooser.setSelection(SPINNER_GROUPING_FOLDER_SELECTION);
				break;
			case GENRE:
				mGroupedChooser.setSelection(SPINNER_GROUPING_GENRE_SELECTION);
				break;
			case AUTHOR:
				mGroupedChooser.setSelection(SPINNER_GROUPING_AUTHOR_SELECTION);
				break;
		}
		mItemSelectedHandle = true;
	}

	/**
	 * A checked toggle means ascending, the same mapping onCheckedChanged uses when reporting a
	 * user change.
	 */
	void setSortDirectionView(SortDirection sortDirection) {
		mCheckedChangeHandle = false;
		switch (sortDirection) {
			case ASC:
				mSortDirectionView.setChecked(true);
				break;
			case DES:
				mSortDirectionView.setChecked(false);
				break;
		}
		mCheckedChangeHandle = true;
	}

	/**
	 * Rebuilds the sort spinner from the given states, labelling each with its localized name,
	 * then selects the entry at selection, an index into sortedTypeStates. For example, {TITLE,
	 * AUTHOR} with selection 1 lists Title and Author and selects Author without notifying the
	 * listener.
	 */
	void setSortedTypeStateArray(SortedTypeState[] sortedTypeStates, int selection) {
		final Context context = getContext();
		ArrayList<SortingHelper> helpers = new ArrayList<SortingHelper>();
		for (SortedTypeState sts : sortedTypeStates) {
			String name = context.getString(sts.getNameStringId());
			helpers.add(new SortingHelper(name, sts));
		}
		// Auto-notify is turned off so that clear and the bulk add do not each refresh the
		// spinner; the single notifyDataSetChanged below refreshes it once and turns auto-notify
		// back on.
		mSortingAdapter.setNotifyOnChange(false);
		mSortingAdapter.clear();
		AndroidMinVersionSupport.addCollectionInAdapter(helpers, mSortingAdapter);
		mSortingAdapter.notifyDataSetChanged();
		mItemSelectedHandle = false;
		mChooseSortType.setSelection(selection);
		mItemSelectedHandle = true;
	}

	/**
	 * Draws three filled strips mWidthBorder wide on the left, bottom and right edges, leaving the
	 * top open. For a 600 x 80 panel with a 2 px border the strips are (0,0)-(2,80),
	 * (0,78)-(600,80) and (598,0)-(600,80).
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();

		canvas.drawRect(0, 0, mWidthBorder, h, mPaint);
		canvas.drawRect(0, h - mWidthBorder, w, h, mPaint);
		canvas.drawRect(w - mWidthBorder, 0, w, h, mPaint);
	}

	/**
	 * Only the sort-direction toggle is handled here; checked is reported as ASC and unchecked as
	 * DES.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mCheckedChangeHandle) {
			if (buttonView == mSortDirectionView) {
				mOnSortDirectionChangeListener.onSortDirectionChange(isChecked ? SortDirection.ASC
						: SortDirection.DES);
			}
		}
	}

	/**
	 * Translates the checked radio id into the matching domain value; any id not listed, such as
	 * -1 when a group is cleared, is ignored.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (mCheckedChangeHandle) {
			if (group == mDisplayCategoriesGroup) {
				if (checkedId == R.id.all_book_id) {
					mOnDisplayFiltersChangeListener.onDisplayFiltersChange(DisplayFilters.ALL_BOOKS);
				} else if (checkedId == R.id.now_reading_id) {
					mOnDisplayFiltersChangeListener.onDisplayFiltersChange(DisplayFilters.READING_NOW);
				} else if (checkedId == R.id.favorites_id) {
					mOnDisplayFiltersChangeListener.onDisplayFiltersChange(DisplayFilters.FAVORITES);
				}
			} else if (group == mTypeViewGroup) {
				if (checkedId == R.id.type_list) {
					mOnTypeViewContentChangeListener.onTypeViewContentChange(TypeViewContent.LIST);
				} else if (checkedId == R.id.type_detail) {
					mOnTypeViewContentChangeListener.onTypeViewContentChange(TypeViewContent.DETAIL);
				} else if (checkedId == R.id.type_sketch) {
					mOnTypeViewContentChangeListener.onTypeViewContentChange(TypeViewContent.SKETCH);
				}
			}
		}
	}

	/**
	 * Reads the domain value from the helper at the selected position of whichever spinner fired,
	 * and passes it to the grouping or sort-type listener.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (mItemSelectedHandle) {
			if (parent == mGroupedChooser) {
				Grouping groupingFilter = mAllBookFilterAdapter.getItem(position).grouping;
				mOnGroupingChangeListener.onGroupingChange(groupingFilter);
			} else if (parent == mChooseSortType) {
				SortedTypeState sortedTypeState = mSortingAdapter.getItem(position).sortedTypeState;
				mOnSortedTypeStateChangeListener.onSortedTypeStateChange(sortedTypeState);
			}
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Library display shows the category filters and the grouping controls; any other context
	 * hides both and leaves only the sort and type controls.
	 */
	@Override
	public void reinitContentContext(ContentContext contentContext) {
		if (contentContext == ContentContext.LIBRARY_DISPLAY) {
			mDisplayCategoriesGroup.setVisibility(VISIBLE);
			findViewById(R.id.grouped_wrapper_id).setVisibility(VISIBLE);
		} else {
			mDisplayCategoriesGroup.setVisibility(GONE);
			findViewById(R.id.grouped_wrapper_id).setVisibility(GONE);
		}
	}

	/**
	 * Set by the owner through the setOn...Listener methods. The callbacks call them directly, so
	 * each listener must be assigned before the user can change the matching control.
	 */
	private TypeViewContent.OnTypeViewContentChangeListener mOnTypeViewContentChangeListener;
	private DisplayFilters.OnDisplayFiltersChangeListener mOnDisplayFiltersChangeListener;
	private Grouping.OnGroupingChangeListener mOnGroupingChangeListener;
	private SortedTypeState.OnSortedTypeStateChangeListener mOnSortedTypeStateChangeListener;
	private SortDirection.OnSortDirectionChangeListener mOnSortDirectionChangeListener;

	/**
	 * Fixed list of the three groupings in the order FOLDER, AUTHOR, GENRE, which the
	 * SPINNER_GROUPING_* constants depend on.
	 */
	private class AllBookFilterAdapter extends ArrayAdapter<GroupingHelper> {

		AllBookFilterAdapter(Context context) {
			super(context, 0);
			add(new GroupingHelper(context.getString(R.string.option_allbook_type_folder), Grouping.FOLDER));
			add(new GroupingHelper(context.getString(R.string.option_allbook_type_author), Grouping.AUTHOR));
			add(new GroupingHelper(context.getString(R.string.option_allbook_type_genre), Grouping.GENRE));
		}

		/**
		 * Inflates a new text item on each call and shows the helper's label; the same kind of
		 * view serves both the closed spinner and its drop-down.
		 */
		private View getViewInternally(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) OptionPanel.this.mInflater.inflate(R.layout.spinner_options_item_eink, null);
			tv.setText(getItem(position).name);
			return tv;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getViewInternally(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getViewInternally(position, convertView, parent);
		}

	}

	/**
	 * Pairs a display label with the grouping it selects.
	 */
	private static class GroupingHelper {
		Grouping grouping;
		String name;

		GroupingHelper(String name, Grouping groupingFilter) {
			this.name = name;
			this.grouping = groupingFilter;
		}

	}

	/**
	 * Pairs a localized label with the sort state it selects; built in setSortedTypeStateArray.
	 */
	private static class SortingHelper {
		String name;
		SortedTypeState sortedTypeState;

		SortingHelper(String name, SortedTypeState sortedTypeState) {
			this.name = name;
			this.sortedTypeState = sortedTypeState;
		}
	}

	/**
	 * Adapter for the sort types, filled only by setSortedTypeStateArray; its rows are built the
	 * same way as the grouping rows.
	 */
	private class SortingAdapter extends ArrayAdapter<SortingHelper> {

		SortingAdapter(Context context) {
			super(context, 0);
		}

		private View getViewInternally(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) OptionPanel.this.mInflater.inflate(R.layout.spinner_options_item_eink, null);
			tv.setText(getItem(position).name);
			return tv;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getViewInternally(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getViewInternally(position, convertView, parent);
		}
	}
}
