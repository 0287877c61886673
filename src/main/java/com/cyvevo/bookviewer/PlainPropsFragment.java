/*
 * Mirrors the selected plain's modes (page, scrn, scrl, ascrl) and its force flag in five
 * checkboxes. setSelectedPlain loads a plain into the boxes, and onCheckedChanged writes each
 * toggle back into the plain that SettingsActivity reports as selected.
 */
package com.cyvevo.bookviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockFragment;

public class PlainPropsFragment extends SherlockFragment implements CompoundButton.OnCheckedChangeListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.areas_plain_props, container, false);
	}
	public SettingsActivity getSettingsActivity() { return (SettingsActivity) getActivity(); }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setOnCheckedChangeListener(view, R.id.chk_areas_page);
		setOnCheckedChangeListener(view, R.id.chk_areas_scrn);
		setOnCheckedChangeListener(view, R.id.chk_areas_scrl);
		setOnCheckedChangeListener(view, R.id.chk_areas_ascrl);
		setOnCheckedChangeListener(view, R.id.chk_areas_force);
	}
	private void setOnCheckedChangeListener(View view, int chk_id) {
		View chk = view.findViewById(chk_id);
		// Missing views and views that are not checkboxes are skipped.
		if (chk instanceof CheckBox)
			((CheckBox) chk).setOnCheckedChangeListener(this);
	}
	
	private void setChecked(int chk_id, boolean checked) {
		// Only valid while the view exists, since getView() is dereferenced.
		View chk = getView().findViewById(chk_id);
		if (chk instanceof CheckBox)
			((CheckBox) chk).setChecked(checked);
	}
	
	public void setSelectedPlain(ReaderAreas.Plain p) {
		// A null plain clears every box. Each setChecked that changes a box fires
		// onCheckedChanged, so the values also reach whatever plain getSelectedPlain returns at
		// that moment.
		setChecked(R.id.chk_areas_page, p != null && p.modes.contains(ReaderAreas.Mode.page));
		setChecked(R.id.chk_areas_scrn, p != null && p.modes.contains(ReaderAreas.Mode.scrn));
		setChecked(R.id.chk_areas_scrl, p != null && p.modes.contains(ReaderAreas.Mode.scrl));
		setChecked(R.id.chk_areas_ascrl, p != null && p.modes.contains(ReaderAreas.Mode.ascrl));
		setChecked(R.id.chk_areas_force, p != null && p.force);
	}
	
	private void setMode(ReaderAreas.Plain p, boolean isChecked, ReaderAreas.Mode m) {
		// Adds or removes only this mode, leaving the others.
		if (isChecked) p.modes.add(m);
		else p.modes.remove(m);
	}
	@Override
	public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
		// With no plain selected, toggles change nothing.
		ReaderAreas.Plain p = getSettingsActivity().getSelectedPlain();
		// Each box id maps to one mode, except the force box, which sets the flag directly.
		if (p != null)
			if      (btn.getId() == R.id.chk_areas_page) 	setMode(p, isChecked, ReaderAreas.Mode.page);
			else if (btn.getId() == R.id.chk_areas_scrn)	setMode(p, isChecked, ReaderAreas.Mode.scrn);
			else if (btn.getId() == R.id.chk_areas_scrl)	setMode(p, isChecked, ReaderAreas.Mode.scrl);
			else if (btn.getId() == R.id.chk_areas_ascrl)	setMode(p, isChecked, ReaderAreas.Mode.ascrl);
			else if (btn.getId() == R.id.chk_areas_force) 	p.force = isChecked;
	}
}
