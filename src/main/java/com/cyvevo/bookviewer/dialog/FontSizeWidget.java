/*
 * Shows the reader's scale controls: a wheel that zooms the page and buttons that pick a fit mode,
 * pick a font or go back. The wheel works on the natural logarithm of the frame's scale factor.
 * Its range comes from the frame's min and max factors, and each user drag is passed to the frame
 * as a ratio to initial_scale, the factor captured when the touch began. reported_scale holds the
 * last percentage shown, so the progress text changes only when the whole percent changes; -1
 * forces the next report. is_paginated is read once in onCreate and chooses both the layout set
 * and how update() marks the buttons.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.Seeker;

public class FontSizeWidget extends ProgressReportWidget implements Seeker.OnWheelChangeListener, View.OnClickListener {
	/**
	 * Layout variants used when the document is not paginated; PAGE_SIZE_MODES differs from this
	 * set only in its disk layout.
	 */
	private final static CellLayout.Info [] FONT_SIZE_MODES = new CellLayout.Info[] {
		new CellLayout.Info(CellLayout.Mode.DISK, 6, 6, 6, 6, false, R.layout.fontsize_widget_disk),
		new CellLayout.Info(CellLayout.Mode.RECT, 6, 6, 6, 6, false, R.layout.fontsize_widget_rect),
		new CellLayout.Info(CellLayout.Mode.HORZ, 6, 2, 6, 2, true,  R.layout.fontsize_widget_horz),
		new CellLayout.Info(CellLayout.Mode.VERT, 2, 6, 2, 6, true,  R.layout.fontsize_widget_vert),
	};

	private final static CellLayout.Info [] PAGE_SIZE_MODES = new CellLayout.Info[] {
		new CellLayout.Info(CellLayout.Mode.DISK, 6, 6, 6, 6, false, R.layout.pagesize_widget_disk),
		new CellLayout.Info(CellLayout.Mode.RECT, 6, 6, 6, 6, false, R.layout.fontsize_widget_rect),
		new CellLayout.Info(CellLayout.Mode.HORZ, 6, 2, 6, 2, true,  R.layout.fontsize_widget_horz),
		new CellLayout.Info(CellLayout.Mode.VERT, 2, 6, 2, 6, true,  R.layout.fontsize_widget_vert),
	};

	private ReaderFrame frame;
	/**
	 * min_scale and max_scale give the wheel's range in log form; initial_scale is the base that
	 * drag ratios are computed against.
	 */
	private float max_scale, min_scale, initial_scale;
	/**
	 * Last percentage reported, or -1 when nothing has been reported yet.
	 */
	private int reported_scale;
	private boolean is_paginated;

	/**
	 * Returns false when no document is loaded, so a missing document is treated as non-paginated.
	 */
	private static boolean isDocPaginated() {
		Document doc = ReaderContext.getJniWrapper().getDocument();
		return doc != null && doc.getPaginationMode() == DisplayPagination.PAGINATED;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		frame = getDlgMgr().frame;
		// Read only once, so getModes() and update() agree for as long as this widget lives.
		is_paginated = isDocPaginated();
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getResId(this), container, false);
        setBackground(view);

        // Reset so the first report after inflation is always shown.
        reported_scale = -1;
        Seeker sk = (Seeker)view.findViewById(R.id.sb_scale);
        if (sk != null)
        	sk.setOnWheelChangeListener(this);

		setClickListener(view, R.id.btn_font_select);
		setClickListener(view, R.id.btn_scale_fit_width);
		setClickListener(view, R.id.btn_scale_fit_height);
		setClickListener(view, R.id.btn_scale_fit_screen);
		setClickListener(view, R.id.btn_scale_original);

		setClickListener(view, R.id.btn_back);
		return view;
	}
    
	/**
	 * Registers this widget for both click and long click; ids that are absent from the inflated
	 * layout are skipped.
	 */
	private void setClickListener(View root, int res_id) {
		View btn = root.findViewById(res_id);
		if (btn != null) {
			btn.setOnClickListener(this);
			btn.setOnLongClickListener(this);
		}
	}

	public CellLayout.Info [] getModes() {
		return is_paginated ? PAGE_SIZE_MODES : FONT_SIZE_MODES;
	}
	
	@Override
	public void setEditMode(boolean enable) {
    	// Any scaling in progress is ended first, whichever way edit mode is switched.
    	frame.onScaleEnd(null, true);
    	Seeker sk = (Seeker)getContentView().findViewById(R.id.sb_scale);
    	if (enable) {
        	getContentView().setEnabled(false);
        	getContentView().setFocusable(false);
        	// With the listener detached, wheel movement in edit mode cannot reach the frame.
        	if (sk != null)
        		sk.setOnWheelChangeListener(null);
    	} else {
    		getContentView().setEnabled(true);
    		getContentView().setFocusable(true);
    		if (sk != null)
    			sk.setOnWheelChangeListener(this);
    	}
	}

	/**
	 * Example: min 0.5 and max 4 give a wheel range of about -0.693 to 1.386, and a current factor
	 * of 1.0 puts the wheel at 0 and reports 100 %.
	 */
	@Override 
	public void onStart() {
		reported_scale = -1;
    	initial_scale = frame.getCurrScaleFactor();
		max_scale = frame.getMaxScaleFactor();
		min_scale = frame.getMinScaleFactor();
    	Seeker sk = (Seeker)getContentView().findViewById(R.id.sb_scale);
    	if (sk != null) {
    		// the seeker works on the logarithm of the scale factor
    		sk.setMin((float)Math.log(min_scale));
    		sk.setMax((float)Math.log(max_scale));
    		// A NaN current factor leaves the wheel position and the text as they were.
    		if (!Float.isNaN(initial_scale)) {
    			float progress = (float)Math.log(initial_scale);
    			sk.setProgress(progress);
    			reportScaleProgress(progress);
    		}
    	}
    }
	
	public void onStartTrackingTouch(View wheel) {
		// A scale gesture starts only when the frame reports a stable transition; it covers the
		// whole frame area.
		if (frame.hasStableTransion()) {
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuFont_Slide);
			frame.onScaleBegin(null, 0,0, frame.getWidth(), frame.getHeight());
		}
    	reported_scale = -1;
    	// Later drag ratios are taken relative to the factor at touch-down.
    	initial_scale = frame.getCurrScaleFactor();
	}

	public void onStopTrackingTouch(View wheel) {
		// If scaling started, it is ended and the base is refreshed; otherwise the drag changed
		// nothing, so the wheel snaps back to the current factor.
		if (frame.isScalingNow()) {
			frame.onScaleEnd(null, false);
	    	reported_scale = -1;
	    	initial_scale = frame.getCurrScaleFactor();
		} else {
	    	reported_scale = -1;
	    	initial_scale = frame.getCurrScaleFactor();
			float progress = (float)Math.log(initial_scale);
			((Seeker)wheel).setProgress(progress);
		}
	}
	
	private void reportScaleProgress(float progress) {
		if (isReportEnabled() && !Float.isNaN(progress)) {
			// Example: progress 0.405 gives exp ≈ 1.4995, which rounds to 150.
			int scl = (int)Math.round(Math.exp(progress) * 100);
			// Text is updated only when reporting is enabled and the percentage has changed.
			if (reported_scale != scl) {
				String tscl = Integer.toString((int)Math.round(Math.exp(progress) * 100));
				reportProgress("Scale: <b>" + tscl + " %</b>");
				reported_scale = scl;
			}
		}

	}

    public void onProgressChanged(View wheel, float progress, boolean fromUser) {

    	// User drags are ignored unless a scale gesture is active, for instance when
    	// onStartTrackingTouch did not begin one.
    	if (fromUser && !frame.isScalingNow())
    		return;

    	// Example: initial_scale 1.2 and progress ln(1.8) give a ratio of 1.5 passed to onScale.
    	float scale = (float)(Math.exp(progress) / initial_scale);
    	if (Float.isNaN(scale))
    		return;
		// Changes made in code (fromUser false) only update the text and do not scale the frame.
		if (fromUser)
    		frame.onScale(null, scale, 0,0,0);
		reportScaleProgress(progress);
	}

	public void onCheckedChanged(View view, boolean isChecked) {
	}


	@Override
	public void onClick(View v) {
		ReaderActivity ract = getDlgMgr().ract;
		if (v.getId() == R.id.btn_back) {
			getReaderDialog().hide();
			// The back command comes from the "back-cmd" config entry and defaults to ShowDiskbar.
			ract.onAction(null,Cmd.valueOfString(getConfig().getString("back-cmd", "ShowDiskbar")));
		} else if (v.getId() == R.id.btn_font_select) {
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuFont_Select);
			// Every dialog is closed before the font picker opens.
			getDlgMgr().closeAll();
			ract.onAction(null,Cmd.DlgSelectFont);
		} else if (v.getId() == R.id.btn_scale_fit_width) {
			ract.onAction(null,Cmd.DscaleFitWidth);
		} else if (v.getId() == R.id.btn_scale_fit_height) {
			ract.onAction(null,Cmd.DscaleFitHeight);
		} else if (v.getId() == R.id.btn_scale_fit_screen) {
			ract.onAction(null,Cmd.DscaleFitScreen);
		} else if (v.getId() == R.id.btn_scale_original) {
			ract.onAction(null,Cmd.DscaleOrigScale);
		}
	}

	@Override
	public void update() {
		super.update();
		Seeker sk = (Seeker)getContentView().findViewById(R.id.sb_scale);
		if (sk != null) {
			max_scale = frame.getMaxScaleFactor();
			min_scale = frame.getMinScaleFactor();
	    	initial_scale = frame.getCurrScaleFactor();
	    	// A NaN current factor returns here, so neither the wheel nor the button states below
	    	// are updated.
	    	if (Float.isNaN(initial_scale))
	    		return;
			sk.setMin((float)Math.log(min_scale));
			sk.setMax((float)Math.log(max_scale));
    		float progress = (float)Math.log(initial_scale);
			sk.setProgress(progress);
			reportScaleProgress(progress);
		}
    	ReaderView rw = frame.getPrimaryReader();
		// Non-paginated documents mark only the font button and the wheel as inactive and leave
		// the fit buttons untouched.
		if (!is_paginated) {
            activate(R.id.btn_font_select, false);
            activate(R.id.sb_scale, false);
		} else {
			// Without a primary reader, the DEFAULT mode and scale are used.
			DisplayMode dmode = rw != null ? rw.smgr.dmode : DisplayMode.DEFAULT;
			DisplayScale scl = rw != null ? rw.smgr.dscale : DisplayScale.DEFAULT;
			switch (dmode) {
			// In PAGE mode, each fit button is active only when it matches the current scale.
			case PAGE:
				activate(R.id.btn_scale_fit_width, scl == DisplayScale.FIT_WIDTH);
				activate(R.id.btn_scale_fit_height, scl == DisplayScale.FIT_HEIGHT);
				activate(R.id.btn_scale_fit_screen, scl == DisplayScale.FIT_PAGE);
				activate(R.id.btn_scale_original, scl == DisplayScale.ORIGINAL);
				activate(R.id.sb_scale, true);
				break;
			case BOOK:
			// BOOK and SCREEN modes activate only the fit-screen button.
			case SCREEN:
				activate(R.id.btn_scale_fit_width, false);
				activate(R.id.btn_scale_fit_height, false);
				activate(R.id.btn_scale_fit_screen, true);
				activate(R.id.btn_scale_original, false);
				activate(R.id.sb_scale, true);
				break;
			// In SCROLL mode, FIT_WIDTH activates only the width button, and any other scale
			// activates the other three. Modes not listed leave the states unchanged.
			case SCROLL:
				activate(R.id.btn_scale_fit_width, scl == DisplayScale.FIT_WIDTH);
				activate(R.id.btn_scale_fit_height, scl != DisplayScale.FIT_WIDTH);
				activate(R.id.btn_scale_fit_screen, scl != DisplayScale.FIT_WIDTH);
				activate(R.id.btn_scale_original, scl != DisplayScale.FIT_WIDTH);
				activate(R.id.sb_scale, true);
				break;
			}
		}
	}

}
