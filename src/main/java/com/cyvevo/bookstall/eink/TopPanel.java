/*
 * Drives the top bar, which switches between a library state and a search state. Toggling the
 * search button enters search. The back button or onBackButtonPressed returns from search to
 * library, or asks the listeners to finish when already in the library. Each state change hides
 * one bar section, shows the other and passes the new ContentContext to TopPanelListeners. The
 * options toggle shows or hides the OptionPanel and saves that choice in Preferences. The search
 * field submits its text when the keyboard's search action is used.
 */
package com.cyvevo.bookstall.eink;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvevo.bookshelf.lib.Grouping;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.ContentContext;

public class TopPanel implements //
		View.OnClickListener, //
		CompoundButton.OnCheckedChangeListener, //
		Grouping.OnGroupingChangeListener, //
		TopPanelListeners.TopPanelCallback {

	private ViewGroup mTopPanelView;

	private OptionPanel mOptionPanel;

	private Preferences mPreferences;

	private CompoundButton mOptionBut;

	private EditText mSearchEditText;

	private View mBackButton;

	private TopPanelListeners mTopPanelListeners;

	/**
	 * Starts in library display; setStateLibrary and setStateSearch act only when this differs
	 * from their target state.
	 */
	private ContentContext mContentContext = ContentContext.LIBRARY_DISPLAY;

	public TopPanel(ViewGroup topPanleView, OptionPanel optionPanel, Preferences preferences,
			TopPanelListeners topPanelListeners) {
		mPreferences = preferences;
		mOptionPanel = optionPanel;
		mTopPanelView = topPanleView;
		mTopPanelListeners = topPanelListeners;
		// Registers this panel as the callback, so the listeners can reach it through searchEnd.
		mTopPanelListeners.setTopPanelCallback(this);

		mOptionBut = ((CompoundButton) mTopPanelView.findViewById(R.id.bt_options));
		mOptionBut.setOnCheckedChangeListener(this);
		((CompoundButton) mTopPanelView.findViewById(R.id.bt_search)).setOnCheckedChangeListener(this);
		mBackButton = mTopPanelView.findViewById(R.id.bt_back);
		mBackButton.setOnClickListener(this);

		// Runs after the listener is attached, so when the stored value differs from the button's
		// current state, onCheckedChanged shows or hides the option panel and saves the value
		// again.
		mOptionBut.setChecked(mPreferences.isOptionPanelVisible());

		mSearchEditText = (EditText) mTopPanelView.findViewById(R.id.search_str_id);
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean result = false;

				// Only the search action is consumed; any other action returns false and keeps its
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String searchedStr = v.getEditableText().toString();
					mTopPanelListeners.searchStringChange(searchedStr);
					result = true;
				}
				return result;
			}
		});

	}

	public String getSearchString() {
		return mSearchEditText.getEditableText().toString();
	}

	private void back() {
		// The search text is cleared on every back press, before the state is checked.
		mSearchEditText.setText("");
		if (mContentContext == ContentContext.LIBRARY_DISPLAY) {
			mTopPanelListeners.finish();
		} else if (mContentContext == ContentContext.SEARCH) {
			setStateLibrary();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			back();
		}
	}

	private void setStateLibrary() {
		if (mContentContext != ContentContext.LIBRARY_DISPLAY) {
			mContentContext = ContentContext.LIBRARY_DISPLAY;
			mTopPanelView.findViewById(R.id.top_bar_search_id).setVisibility(View.GONE);
			mTopPanelView.findViewById(R.id.top_bar_content_id).setVisibility(View.VISIBLE);
			if (mTopPanelListeners != null) {
				mTopPanelListeners.reinitContentContext(mContentContext);
			}
		}
	}

	private void setStateSearch() {
		// The guard keeps repeated search toggles, which fire on both check and uncheck, from
		// clearing text already typed in search mode.
		if (mContentContext != ContentContext.SEARCH) {
			mSearchEditText.setText("");
			mTopPanelView.findViewById(R.id.top_bar_search_id).setVisibility(View.VISIBLE);
			mTopPanelView.findViewById(R.id.top_bar_content_id).setVisibility(View.GONE);
			mContentContext = ContentContext.SEARCH;
			if (mTopPanelListeners != null) {
				mTopPanelListeners.reinitContentContext(mContentContext);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		final int id = buttonView.getId();
		// Dispatch is by view id, so both toggle buttons share this one listener.
		if (id == R.id.bt_options) {
			setOptPanelVisible(isChecked);
			mPreferences.setOptionPanelVisible(isChecked);

		} else if (id == R.id.bt_search) {
			setStateSearch();
		}
	}

	private void setOptPanelVisible(boolean isChecked) {
		if (isChecked) {
			mOptionPanel.setVisibility(View.VISIBLE);
		} else {
			mOptionPanel.setVisibility(View.GONE);
		}
	}

	public void onBackButtonPressed() {
		back();
	}

	@Override
	public void onGroupingChange(Grouping groupingFilter) {
	}

	@Override
	public void searchEnd() {
	}

}
