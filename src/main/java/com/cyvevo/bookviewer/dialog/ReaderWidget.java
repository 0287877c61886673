/*
 * Lightweight widget that follows a fragment-like lifecycle without a fragment manager. initialize
 * stores the activity, the manager and the parent, packs the config into a new arguments bundle,
 * then calls onAttach, onCreate, onCreateView and onViewCreated in that order. onAttach reads the
 * config back from those arguments, so an override that skips super leaves getConfig null.
 * getReaderDialog and getAllowedModes walk the parent chain up to the enclosing dialog.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.widget.CellLayout;

import java.util.Set;

public abstract class ReaderWidget implements ReaderUiItem {
	static void initialize(ReaderWidget inst, ReaderUiItem parent, DialogManager dmgr, BaseConfig cfg) {
		ReaderActivity ract = dmgr.ract;
		inst.ract = ract;
		inst.dmgr = dmgr;
		inst.args = new Bundle();
		inst.args.putParcelable("config", cfg);
		// The container is the parent's content view when that view is a ViewGroup, otherwise
		// null.
		ViewGroup container = null;
		inst.parent = parent;
		if (parent != null && parent.getContentView() instanceof ViewGroup)
			container = (ViewGroup)parent.getContentView();
		inst.onAttach(ract);
		inst.onCreate(null);
		inst.view = inst.onCreateView(ract.getLayoutInflater(), container, null);
		// The base onCreateView returns null, in which case onViewCreated is skipped.
		if (inst.view != null)
			inst.onViewCreated(inst.view, null);
	}
	
	
	
	private Activity ract;
	private Bundle args;
	private BaseConfig cfg;
	private DialogManager dmgr;
	private ReaderUiItem parent;
	private View view;
	
	
	
	@Override
	public final Bundle getArguments() {
		return args;
	}
	
	@Override
	public final DialogManager getDlgMgr() {
		return dmgr;
	}
	
	@Override
	public final BaseConfig getConfig() {
		return cfg;
	}
	
	@Override
	public final View getContentView() {
		return view;
	}
	
	@Override
	public final Activity getActivity() {
		return ract;
	}
	
	@Override
	public final ReaderUiItem getGuiParent() {
		return parent;
	}
	
	@Override
	public final ReaderDialog getReaderDialog() {
		// Every parent that isn't a ReaderDialog must be a ReaderWidget, or the cast throws; a
		// chain with no dialog returns null.
		ReaderUiItem parent = this.parent;
		while (parent != null)
			if (parent instanceof ReaderDialog)
				return (ReaderDialog)parent;
			else
				parent = ((ReaderWidget)parent).parent;
		return null;
	}
	
	@Override
	public abstract void setEditMode(boolean editmode);
	
	@Override
	public abstract CellLayout.Info[] getModes();
	
	@Override
	public abstract void update();
	
	@Override
	public void onStart() {
	}
	
	@Override
	public void onStop() {
	}
	
	public void onAttach(Activity activity) {
		cfg = getArguments().getParcelable("config");
	}
	
	public void onCreate(Bundle savedInstanceState) {
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}
	
	public Set<CellLayout.Mode> getAllowedModes() {
		// The nearest GrpFragment ancestor decides, and ReaderDialog implements GrpFragment, so a
		// dialog parent matches the first check; with no such ancestor no modes are allowed.
		ReaderUiItem parent = this.parent;
		while (parent != null) {
			if (parent instanceof GrpFragment)
				return ((GrpFragment)parent).allowedModes();
			if (parent instanceof ReaderDialog)
				return ((ReaderDialog)parent).allowedModes();
			else
				parent = ((ReaderWidget)parent).parent;
		}
		return ReaderDialog.ALLOWED_NONE_MODES;
	}
}
