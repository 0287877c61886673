/*
 * Controls the screen backlight with a seeker and an auto button, in one of four layouts. A user
 * move on the seeker sets a manual backlight value, clamped to 0..1, on the reader activity; the
 * auto button returns to system brightness. update() then redraws both controls from the
 * activity's state and reports that state as progress text, repeating a report only when the mode
 * or the percentage has changed. The updating flag keeps onCheckedChanged from writing back to the
 * activity while update() sets the seeker.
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
import com.cyvevo.widget.CellLayout;
import com.cyvevo.widget.Seeker;

public class BrightnessWidget extends ProgressReportWidget  implements Seeker.OnWheelChangeListener, View.OnClickListener {

	private static final CellLayout.Info[] BRIGHTNESS_MODES = {
		new CellLayout.Info(CellLayout.Mode.DISK, 6, 6, 6, 6, false, R.layout.brightness_widget_disk),
		new CellLayout.Info(CellLayout.Mode.RECT, 6, 6, 6, 6, false, R.layout.brightness_widget_rect),
		new CellLayout.Info(CellLayout.Mode.HORZ, 8, 2, 8, 2, true,  R.layout.brightness_widget_horz),
		new CellLayout.Info(CellLayout.Mode.VERT, 2, 8, 2, 8, true,  R.layout.brightness_widget_vert),
	};
	
	private boolean updating;
	/**
	 * Null means nothing has been reported yet, which forces the next report; true follows a
	 * System/Auto report and false a Manual one, with reported_value holding the last manual
	 * percentage.
	 */
	private Boolean reported_sys_auto;
	private int  reported_value;

	@Override
	public CellLayout.Info[] getModes() {
		return BRIGHTNESS_MODES;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
		View view = inflater.inflate(getResId(this), container, false);
		setBackground(view);
		Seeker sb = (Seeker) view.findViewById(R.id.sb_brightness);
		if (sb != null) {
			sb.setClickable(true);
			sb.setOnWheelChangeListener(this);
		}
		// Reset so that the first update of a new view always reports.
		reported_sys_auto = null;
		View btn = view.findViewById(R.id.btn_back);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = view.findViewById(R.id.btn_brightness_auto);
		if (btn != null) {
			btn.setOnClickListener(this);
			btn.setOnLongClickListener(this);
		}
		return view;
	}

	@Override
	public void setEditMode(boolean on) {
		getContentView().setEnabled(!on);
		getContentView().setFocusable(!on);
	}
	
	@Override
	public void update() {
		updating = true;
		super.update();
		Seeker sb = (Seeker)getContentView().findViewById(R.id.sb_brightness);
        ReaderActivity ract = (ReaderActivity)getActivity();
        boolean bl_manual = ract.isBacklightManual();
        float   bl_value = ract.getBacklightValue();
		if (sb != null) {
			sb.setProgress(bl_value);
			sb.setChecked(bl_manual);
		}
		// The auto button is active exactly when the backlight is not manual, and the seeker
		// exactly when it is.
		activate(R.id.btn_brightness_auto, bl_manual ? false : true);
		activate(R.id.sb_brightness, bl_manual);
		updating = false;
		reportBacklightState();
	}

	private void reportBacklightState() {
		if (isReportEnabled()) {
	        ReaderActivity ract = (ReaderActivity)getActivity();
	        if (ract.isBacklightManual()) {
	        	// The rounded percentage is used for the comparison while the message shows a
	        	// truncated one; for 0.567, val is 57 but the text says 56%.
	        	int val = Math.round(ract.getBacklightValue()*100);
				if (reported_sys_auto == null || reported_sys_auto || reported_value != val) {
					reportProgress("Backlight: Manual, <b>" + (int)(ract.getBacklightValue()*100) + "%</b>");
					reported_sys_auto = false;
					reported_value = val;
				}
	        } else {
				if (reported_sys_auto == null || !reported_sys_auto) {
					reportProgress("Backlight: System/Auto");
					reported_sys_auto = true;
				}
	        }
		}
	}
	
	@Override
	public void onProgressChanged(View view, float progress, boolean fromUser) {
		// Only user moves act: the value is clamped, for example 1.2 becomes 1, and moving the
		// seeker always switches to manual.
		if (fromUser) {
			if (progress < 0)
				progress = 0;
			else if (progress > 1)
				progress = 1;
	        ReaderActivity ract = (ReaderActivity)getActivity();
	        ract.setBacklightManual(true, progress);
			update();
		}
	}

	@Override
	public void onStart() {
		// Clears the reported state, so the next update reports again even if nothing changed.
		reported_sys_auto = null;
	}

	@Override
	public void onStartTrackingTouch(View view) {
		GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuBrightness_Slide);
		// Touch start and end both clear the reported state, so the update that follows always
		// reports, even if the value is unchanged.
		reported_sys_auto = null;
	}

	@Override
	public void onStopTrackingTouch(View view) {
		reported_sys_auto = null;
	}

	@Override
	public void onCheckedChanged(View view, boolean isChecked) {
		Seeker sb = (Seeker) view;
        ReaderActivity ract = (ReaderActivity)getActivity();
		// While update() runs, the change is not written back to the activity; update() is still
		// called so the controls match the activity.
		if (!updating)
			ract.setBacklightManual(isChecked, sb.getProgress());
		update();
	}

	@Override
	public void onClick(View v) {
        ReaderActivity ract = (ReaderActivity)getActivity();
		if (v.getId() == R.id.btn_back) {
			getReaderDialog().hide();
			// The back command comes from the widget's "back-cmd" config and defaults to
			// "ShowDiskbar".
			ract.onAction(null, Cmd.valueOfString(getConfig().getString("back-cmd", "ShowDiskbar")));
		} else if (v.getId() == R.id.btn_brightness_auto) {
			Seeker sb = (Seeker)getContentView().findViewById(R.id.sb_brightness);
			GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuBrightness_Auto);
			// Switches to automatic while keeping the seeker's current position as the stored
			// value.
			ract.setBacklightManual(false, sb.getProgress());
			update();
		}
	}
}
