/*
 * Menu bar with a button that switches between list and grid (SKETCH) display and a spinner that
 * chooses the sort order. setTypeView and setSortType apply a state set from code while the
 * listener is detached, then attach the caller's listener. As a result, the listener hears only
 * user changes. Spinner positions 0, 1 and 2 stand for TITLE, AUTHOR and TIME_ADDED in both
 * directions and index the entries of R.array.sorting_array.
 */
package com.cyvevo.bookstall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

public class SaCustomMenuView extends LinearLayout {
	
	private static final String TAG = SaCustomMenuView.class.getSimpleName(); 
	
	private ImageButton mTypeViewButton;
	private Spinner mSortingSpinner;

	private OnTypeViewChangeListener mOnTypeViewChangeListener;
	
	/**
	 * True in grid (SKETCH) mode. Each button click inverts it.
	 */
	private boolean mIsGridTypeView;
	
	public interface OnTypeViewChangeListener {
		public void onTypeViewChanged(TypeViewContent typeViewContent);
	}
	
	private OnClickListener mTypeViewClickListener = new OnClickListener() {
		public void onClick(View v) {
			// The state is flipped before the listener hears the new mode. The button image is not
			// changed here; only setTypeView sets it.
			mIsGridTypeView = !mIsGridTypeView;
			if (mOnTypeViewChangeListener != null) {
				mOnTypeViewChangeListener.onTypeViewChanged(mIsGridTypeView? TypeViewContent.SKETCH: TypeViewContent.LIST);
			}
		}
	};

	
	public interface OnSortingChangeListener {
		public void onSortingChanged(SortType sortType);
	}
	
	private OnSortingChangeListener mOnSortingChangeListener;
	
	/**
	 * Last spinner position that was set from code or already reported; a selection callback for
	 * this position is not reported again.
	 */
	private int mSortPosition = -1;
	
	public AdapterView.OnItemSelectedListener mSortingItemSelectorListener = new AdapterView.OnItemSelectedListener() {
		
		
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// This ignores the callback for a position that was already recorded. For example,
			// after setSortType(AUTHOR) records 1, the spinner's callback for 1 is dropped.
			if (position == mSortPosition) {
				return;
			}
			// The position is recorded before the switch, so an unknown position is also
			// remembered and is then logged.
			mSortPosition = position;
			if (mOnSortingChangeListener != null) {
				// This mapping is the inverse of getSpinnerPositionFromSortType, and the two must
				// change together.
				switch (position) {
				case 0: 
					mOnSortingChangeListener.onSortingChanged(SortType.TITLE);
					break;
				case 1: 
					mOnSortingChangeListener.onSortingChanged(SortType.AUTHOR);
					break;
				case 2: 
					mOnSortingChangeListener.onSortingChanged(SortType.TIME_ADDED);
					break;
				default:
					Log.e(TAG, "SortingItemSelectorListener.onItemSelected - bad position: " + position);
				}
			}
		}

		
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	
    public SaCustomMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
        
    }
    
    public SaCustomMenuView(Context context) {
    	super(context);
    	init(context);
    }
    
    /**
     * Inflates the layout into this view and connects both children. Both constructors call it, so
     * the setters can rely on the button and spinner existing.
     */
    private void init(Context context) {
		inflate(context, R.layout.sa_menu_custom, this);
		
		mTypeViewButton = (ImageButton) findViewById(R.id.sa_type_view_menu);
		mTypeViewButton.setOnClickListener(mTypeViewClickListener);

		mSortingSpinner = (Spinner) findViewById(R.id.sa_sorting_menu);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        		context, R.array.sorting_array, R.layout.sa_simple_spinner_item);
        adapter.setDropDownViewResource(R.layout.sa_simple_list_item_single_choice);
        mSortingSpinner.setAdapter(adapter);
        // mSortPosition starts at -1, so the spinner's first callback passes the duplicate check
        // unless setSortType ran first.
        mSortingSpinner.setOnItemSelectedListener(mSortingItemSelectorListener);
        
    }
    
    /**
     * A null value is ignored and the current listener is kept. In list mode the button shows the
     * grid icon, and the other way round, to offer the other mode.
     */
    public void setTypeView(TypeViewContent tvContent, OnTypeViewChangeListener listener) {
    	if (tvContent != null) {
            // Detached while the state changes. If the default case throws, the listener stays
            // null.
            mOnTypeViewChangeListener = null;
    		
    		switch (tvContent) {
			case LIST:
				mTypeViewButton.setImageResource(R.drawable.sa_ic_grid_type);
				mIsGridTypeView = false;
				break;
			case SKETCH:
				mTypeViewButton.setImageResource(R.drawable.sa_ic_list_type);
				mIsGridTypeView = true;
				break;
			default:
				throw new IllegalArgumentException("IllegalArgumentException tvContent: " + tvContent);
			}
    		
    		mOnTypeViewChangeListener = listener;
    	}
    }
    
    public void setSortType(SortType sortType, OnSortingChangeListener listener) {
        // The position is recorded first so that a selection callback triggered by setSelection,
        // even one delivered later on layout, is not delivered as a user change.
        mOnSortingChangeListener = null;

        // Gives 0 to 2 for the three known sort types and -1 for any other.
        mSortPosition = getSpinnerPositionFromSortType(sortType);
        mSortingSpinner.setSelection(mSortPosition);
        
        mOnSortingChangeListener = listener;
    }

    public void setWithSorting(boolean isWithSorting) {
    	// INVISIBLE keeps the spinner's space in the layout, which GONE would not.
    	mSortingSpinner.setVisibility(isWithSorting? VISIBLE: INVISIBLE);
    }
    
	/**
	 * Returns -1 for a sort type outside TITLE, AUTHOR and TIME_ADDED.
	 */
	private int getSpinnerPositionFromSortType(SortType sortType) {
		int index = -1;
		
		switch (sortType) {
		case TITLE:
			index = 0;
			break;
		
		case AUTHOR:
			index = 1;
			break;
		
		case TIME_ADDED:
			index = 2;
			break;

		default:
			break;
		}    
		
		return index;
	}
	
    
}
