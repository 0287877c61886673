/*
 * Lets the user pick a command for each gesture field of the selected area (tap, dbl, ttb, btt,
 * ltr, rtl, vdr, hdr), with one button per field labelled with that command's text. A click opens
 * ReaderActivity's command assigner seeded with the field's value. The result is written back into
 * SettingsActivity's selected area, and every label is refreshed via setSelectedArea.
 */
package com.cyvevo.bookviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class PlainCmdsFragment extends SherlockFragment implements  View.OnClickListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.areas_plain_cmds, container, false);
	}
	/**
	 * The cast assumes the fragment is hosted by a SettingsActivity.
	 */
	public SettingsActivity getSettingsActivity() { return (SettingsActivity) getActivity(); }
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setOnClickListener(view, R.id.cmd_area_set_tap, null);
		setOnClickListener(view, R.id.cmd_area_set_dbl, null);
		setOnClickListener(view, R.id.cmd_area_set_ttb, null);
		setOnClickListener(view, R.id.cmd_area_set_btt, null);
		setOnClickListener(view, R.id.cmd_area_set_ltr, null);
		setOnClickListener(view, R.id.cmd_area_set_rtl, null);
		setOnClickListener(view, R.id.cmd_area_set_vdr, null);
		setOnClickListener(view, R.id.cmd_area_set_hdr, null);
	}
	
	/**
	 * Also used to refresh labels, so reattaching the listener is expected. Missing views are
	 * skipped, and views that are not TextViews get no label.
	 */
	private void setOnClickListener(View root, int chk_id, String cmdstr) {
		View v = root.findViewById(chk_id);
		if (v != null) {
			v.setOnClickListener(this);
			if (v instanceof TextView) {
				// Relies on Cmd.valueOfString returning a Cmd for every string here, null
				// included.
				Cmd cmd = Cmd.valueOfString(cmdstr);
				((TextView) v).setText(cmd.cmd_res_id);
			}
		}
	}
	
	/**
	 * The plain is ignored; selecting one clears the area labels.
	 */
	public void setSelectedPlain(ReaderAreas.Plain p) { setSelectedArea(null); }
	/**
	 * A null area resets every label, and the view must exist.
	 */
	public void setSelectedArea(final ReaderAreas.Area ca) {
		setOnClickListener(getView(), R.id.cmd_area_set_tap, ca == null ? null : ca.tap);
		setOnClickListener(getView(), R.id.cmd_area_set_dbl, ca == null ? null : ca.dbl);
		setOnClickListener(getView(), R.id.cmd_area_set_ttb, ca == null ? null : ca.ttb);
		setOnClickListener(getView(), R.id.cmd_area_set_btt, ca == null ? null : ca.btt);
		setOnClickListener(getView(), R.id.cmd_area_set_ltr, ca == null ? null : ca.ltr);
		setOnClickListener(getView(), R.id.cmd_area_set_rtl, ca == null ? null : ca.rtl);
		setOnClickListener(getView(), R.id.cmd_area_set_vdr, ca == null ? null : ca.vdr);
		setOnClickListener(getView(), R.id.cmd_area_set_hdr, ca == null ? null :  ca.hdr);

	}
	
	@Override
	public void onClick(final View v) {
		// Clicks do nothing while no area is selected.
		final ReaderAreas.Area ca = getSettingsActivity().getSelectedArea();
		if (ca != null) {
			final int viewId = v.getId();
			String init = null; 
			if (viewId == R.id.cmd_area_set_tap)		init = ca.tap;
			else if (viewId == R.id.cmd_area_set_dbl)	init = ca.dbl;
			else if (viewId == R.id.cmd_area_set_ltr)	init = ca.ltr;
			else if (viewId == R.id.cmd_area_set_rtl)	init = ca.rtl;
			else if (viewId == R.id.cmd_area_set_ttb)	init = ca.ttb;
			else if (viewId == R.id.cmd_area_set_btt)	init = ca.btt;
			else if (viewId == R.id.cmd_area_set_vdr)	init = ca.vdr;
			else if (viewId == R.id.cmd_area_set_hdr)	init = ca.hdr;

			// The callback captures the view id and the area, and uses the same id-to-field
			// mapping to pick the field to write.
			ReaderActivity.runCommandAssigner(getActivity(), init, new ReaderActivity.OnCommandAssign() {
				@Override
				public void onAssign(Cmd cmd) {
					// Stores the constant's name; a null Cmd clears the field.
					final String val = cmd == null ? null : cmd.name();
					if (viewId == R.id.cmd_area_set_tap)		ca.tap = val;
					else if (viewId == R.id.cmd_area_set_dbl)	ca.dbl = val;
					else if (viewId == R.id.cmd_area_set_ltr)	ca.ltr = val;
					else if (viewId == R.id.cmd_area_set_rtl)	ca.rtl = val;
					else if (viewId == R.id.cmd_area_set_ttb)	ca.ttb = val;
					else if (viewId == R.id.cmd_area_set_btt)	ca.btt = val;
					else if (viewId == R.id.cmd_area_set_vdr)	ca.vdr = val;
					else if (viewId == R.id.cmd_area_set_hdr)	ca.hdr = val;
					// Redraw all labels from the updated area.
					setSelectedArea(ca);
				}
			});
		}
	}
}
