/*
 * Wraps an AreasView that edits the plain selected in SettingsActivity and exposes its add and
 * delete actions in the options menu. The actions are enabled as the view reports and handled by
 * its onMenuCommand. Every method tolerates the view being gone after onDestroyView.
 */
package com.cyvevo.bookviewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

public class PlainEditorFragment extends SherlockFragment {
	private AreasView areas_view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		areas_view = new AreasView((SettingsActivity)getActivity());
		areas_view.setId(R.id.edit_areas);
		return areas_view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Later calls then see no view rather than a detached one.
		areas_view = null;
	}
	
	public SettingsActivity getSettingsActivity() { return (SettingsActivity) getActivity(); }
	public void setSelectedPlain(ReaderAreas.Plain p) {
		if (areas_view != null) areas_view.setPlain(p);
		// The menu appears only while a plain is selected.
		setHasOptionsMenu(p != null);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.area_edit_config, menu);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.cmd_area_add).setEnabled(areas_view != null && areas_view.canAddNew());
		menu.findItem(R.id.cmd_area_del).setEnabled(areas_view != null && areas_view.canDelete());
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// Either id with no view falls through to the superclass, as do all other items.
		return itemId == R.id.cmd_area_del && areas_view != null
			? areas_view.onMenuCommand(item.getItemId()) 
			: itemId == R.id.cmd_area_add && areas_view != null
				? areas_view.onMenuCommand(item.getItemId()) 
				: super.onOptionsItemSelected(item);
	}
}
