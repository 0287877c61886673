/*
 * Lists the plains from ReaderAreas in whichever widget the layout puts under list_areas_plains, a
 * single-choice ListView or a Spinner, and reports the chosen position to SettingsActivity. The up
 * and down buttons move the selected plain one place by removing and reinserting it in the
 * adapter, then reselect it. The delete menu item is enabled only for a selected plain other than
 * the first whose areas list is empty.
 */
package com.cyvevo.bookviewer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;

import java.util.List;

public class PlainsListFragment extends SherlockFragment implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {
	/**
	 * Built in onActivityCreated; the position checks use it whenever the view exists.
	 */
	private ArrayAdapter<ReaderAreas.Plain> plains;
	public SettingsActivity getSettingsActivity() { return (SettingsActivity) getActivity(); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is never called.
		setHasOptionsMenu(true);
	}
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return inflater.inflate(R.layout.areas_plains_list, container, false); }
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.areas_list_config, menu);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Recomputed on each menu preparation so it follows the selection.
		menu.findItem(R.id.btn_areas_del).setEnabled(canDelete());
	}
	private boolean canDelete() {
		boolean deletable = false;
		if (getView() != null) {
			View lst = getView().findViewById(R.id.list_areas_plains);
			// Stays -1 for other widgets or when nothing is selected, which fails the range test.
			int position = -1;
			if (lst instanceof ListView) position = ((ListView)lst).getCheckedItemPosition();
			if (lst instanceof Spinner) position = ((Spinner)lst).getSelectedItemPosition();
			// Position 0 is never deletable; with 3 plains only positions 1 and 2 qualify, and
			// only if they have no areas.
			if (position > 0 && position < plains.getCount()) {
				ReaderAreas.Plain p = plains.getItem(position);
				deletable = (p.areas.size() == 0);
			}
		}
		return deletable;
	}

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (getView() != null) {
			View lst = getView().findViewById(R.id.list_areas_plains);
			Context ctx = getActivity();
			// A Spinner rejects item-click listeners, so it reports picks through onItemSelected
			// alone.
			if (lst instanceof ListView) {
				plains = new PlainAdapter(ctx, false, ReaderAreas.getInstance(ctx).getPlains());
				((ListView)lst).setAdapter(plains);
				((ListView)lst).setOnItemClickListener(this);
				((ListView)lst).setOnItemSelectedListener(this);
			} else if (lst instanceof Spinner) {
				plains = new PlainAdapter(ctx, true, ReaderAreas.getInstance(ctx).getPlains());
				((Spinner)lst).setAdapter(plains);
				((Spinner)lst).setOnItemSelectedListener(this);
			}
			
			getView().findViewById(R.id.btn_areas_up).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { shiftItemUp(); }
			});
			getView().findViewById(R.id.btn_areas_dn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { shiftItemDn(); }
			});
		}
	}
	/**
	 * The activity is told first, then the widget is moved to match; -1 passes through for a
	 * cleared selection.
	 */
	private void setSelectedPlain(int position) {
		getSettingsActivity().setSelectedPlain(position);
		if (getView() != null) {
			View lst = getView().findViewById(R.id.list_areas_plains);
			if (lst instanceof ListView) {
				((ListView)lst).setItemChecked(position, true);
				((ListView)lst).setSelection(position);
			} else if (lst instanceof Spinner) 
				((Spinner)lst).setSelection(position);
		}
	}
	private void shiftItemUp() { 
		if (getView() != null) {
			View lst = getView().findViewById(R.id.list_areas_plains);
			int position = -1;
			if (lst instanceof ListView) position = ((ListView)lst).getCheckedItemPosition();
			if (lst instanceof Spinner) position = ((Spinner)lst).getSelectedItemPosition();
			// The first plain cannot move up; for example, position 2 is removed and reinserted at
			// 1.
			if (position > 0 && position < plains.getCount()) {
				ReaderAreas.Plain p = plains.getItem(position);
				plains.remove(p);
				plains.insert(p, --position);
				plains.notifyDataSetChanged();
				setSelectedPlain(position);
			}
		}
	}
	private void shiftItemDn() {
		if (getView() != null) {
			View lst = getView().findViewById(R.id.list_areas_plains);
			int position = -1;
			if (lst instanceof ListView) position = ((ListView)lst).getCheckedItemPosition();
			if (lst instanceof Spinner) position = ((Spinner)lst).getSelectedItemPosition();
			// The last plain cannot move down; with 4 plains positions 0 to 2 qualify, and 1 moves
			// to 2.
			if (position >= 0 && position < plains.getCount()-1) {
				ReaderAreas.Plain p = plains.getItem(position);
				plains.remove(p);
				plains.insert(p, ++position);
				plains.notifyDataSetChanged();
				setSelectedPlain(position);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ListView: click on item
		if (parent.getId() == R.id.list_areas_plains)
			setSelectedPlain(position);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// item selected
		if (parent.getId() == R.id.list_areas_plains)
			setSelectedPlain(position);
	}

	/**
	 * -1 tells the activity that no plain is selected.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// selection cleared
		if (parent.getId() == R.id.list_areas_plains)
			setSelectedPlain(-1);
	}


	/**
	 * Rows show each plain's toString(), and is_spinner picks the built-in spinner or
	 * single-choice row layouts.
	 */
	class PlainAdapter extends ArrayAdapter<ReaderAreas.Plain> {
		public PlainAdapter(Context context, boolean is_spinner, List<ReaderAreas.Plain> lst) {
			super(context, is_spinner ? android.R.layout.simple_spinner_item : android.R.layout.simple_list_item_single_choice, lst);
			if (is_spinner)
				setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
	}
}
