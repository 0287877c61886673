/*
 * A navigation bar with left and right arrows and a page counter, inflated from a layout, that
 * drives a PageLeafListener. An arrow click calls previous or next only when the listener reports
 * that page exists. pageChange writes the one-based page over the total, for example "3 / 5".
 */
package com.cyvevo.eink.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyvevo.bookstall.R;

public class PaginalListController extends LinearLayout implements View.OnClickListener, PageLeafListener.CallBack {
	private PageLeafListener mListener;
	private TextView mTv;

	public PaginalListController(Context context) {
		super(context);
		init(context);
	}

	public PaginalListController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context c) {
		final LayoutInflater li = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.navigation_panel_eink, this, true);
		findViewById(R.id.arrow_navigation_left).setOnClickListener(this);
		findViewById(R.id.arrow_navigation_right).setOnClickListener(this);
		mTv = (TextView) findViewById(R.id.counter_info);
	}

	/**
	 * This only stores the listener; the counter updates only when something calls pageChange.
	 */
	public void setPageLeafListener(PageLeafListener l) {
		this.mListener = l;
	}

	@Override
	public void onClick(View v) {
		final int clickedId = v.getId();
		if (clickedId == R.id.arrow_navigation_left) {
			if (mListener != null && mListener.hasPrevious()) {
				mListener.previous();
			}
		} else if (clickedId == R.id.arrow_navigation_right) {
			if (mListener != null && mListener.hasNext()) {
				mListener.next();
			}
		}
	}

	@Override
	public void pageChange() {
		if (mListener != null) {
			mTv.setText((mListener.getCurrentPage() + 1) + " / "
					+ mListener.getTotalNumPage());
		}
	}

}
