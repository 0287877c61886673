/*
 * Hosts the area editor screen and keeps its three fragments in step: plain properties, area
 * commands and the plain editor. Fragments report the user's choice through setSelectedPlain and
 * setSelectedArea, which store it and show either the properties panel or the commands panel.
 * Fragments read the choice back through getSelectedPlain and getSelectedArea. The options menu
 * opens the options screen, swaps in the gesture editor or saves areas, and leaving the screen
 * saves all settings through the native wrapper.
 */
package com.cyvevo.bookviewer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookviewer.lib.JniWrapper;

import java.util.List;

public class SettingsActivity extends SherlockFragmentActivity {
	private static final String TAG = "PBRD SETTINGS";

	/**
	 * Records the view the menu set as content, so the gesture editor is inflated only once.
	 */
	private View curret_view;
	/**
	 * Index into the plain list of ReaderAreas; -1 means no plain is selected.
	 */
	private int selected_plain = -1;
	private ReaderAreas.Area config_area;

	public SettingsActivity() {
		this.config_area = null;
	}
	

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		Log.i(TAG, "start settings activity...");
		setContentView(R.layout.areas_editor);
	}


	@Override
	protected void onStart() {
		Log.i(TAG, "onStart");
		ReaderContext.startCurrActivity(this);
		super.onStart();

		// Both side panels start hidden, so only the editor shows until a plain or an area is
		// chosen.
		FragmentManager fmgr = getSupportFragmentManager();
		Fragment frag_props = fmgr.findFragmentById(R.id.frag_area_props);
		Fragment frag_cmds = fmgr.findFragmentById(R.id.frag_area_cmds);
		if (null != frag_props || null != frag_cmds) {
			FragmentTransaction trans = fmgr.beginTransaction();
			if (null != frag_props)
				trans.hide(frag_props);
			if (null != frag_cmds)
				trans.hide(frag_cmds);
			trans.commit();
		}
	}
	
	@Override
	protected void onStop() {
        Log.i(TAG, "onStop");
		super.onStop();
		// Whenever the native wrapper exists, all settings are written on each stop, so edits
		// persist however the screen is left.
		JniWrapper jdev = ReaderContext.getJniWrapper();
		if (null != jdev) {
			jdev.saveSettings("all");
		}
		ReaderContext.stopCurrActivity(this);
	}
	
	

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.settings_config, menu);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		return true;
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		if (itemId == R.id.edit_options) {
			startActivity(new Intent(this, OptionsActivity.class));
		} else if (itemId == R.id.edit_gestures) {
			// Replaces the whole area-editor layout with the gesture editor. Choosing the item
			// again while the gesture editor is shown does nothing.
			if (!(curret_view instanceof GesturesView)) {
				GesturesView gv = (GesturesView)getLayoutInflater().inflate(R.layout.gestures_view, null, false);
				curret_view = gv;
		        setContentView(gv);
			}
		} else if (itemId == R.id.btn_areas_save) {
			ReaderAreas.getInstance(this).saveAreas();
		} else if (itemId == R.id.edit_areas || itemId == R.id.btn_areas_edit
				|| itemId == R.id.btn_areas_save || itemId == R.id.btn_areas_add) {
			// do nothing
		} else if (itemId == android.R.id.home) {
            finish();
        } else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	
	/**
	 * Passes the plain, which may be null, to all three fragments. In one transaction it shows the
	 * properties panel and hides the commands panel.
	 */
	public void setSelectedPlain(int idx) {
        selected_plain = idx;
        ReaderAreas.Plain plain = getSelectedPlain();
        FragmentManager fmgr = getSupportFragmentManager();
		FragmentTransaction trans = fmgr.beginTransaction();
        Fragment frag = fmgr.findFragmentById(R.id.frag_area_props);
        if (frag instanceof PlainPropsFragment) {
        	((PlainPropsFragment)frag).setSelectedPlain(plain);
            trans.show(frag);
        }
        frag = fmgr.findFragmentById(R.id.frag_area_cmds);
        if (frag instanceof PlainCmdsFragment) {
        	((PlainCmdsFragment)frag).setSelectedPlain(plain);
            trans.hide(frag);
        }
        frag = fmgr.findFragmentById(R.id.frag_area_editor);
        if (frag instanceof PlainEditorFragment) {
        	((PlainEditorFragment)frag).setSelectedPlain(plain);
    	}
		trans.commit();
	}
	
	
	

	
	public void setSelectedArea(ReaderAreas.Area area) {
        config_area = area;
        FragmentManager fmgr = getSupportFragmentManager();
        Fragment frag_props = fmgr.findFragmentById(R.id.frag_area_props);
        Fragment frag_cmds = fmgr.findFragmentById(R.id.frag_area_cmds);
        if (frag_cmds instanceof PlainCmdsFragment) {
        	((PlainCmdsFragment)frag_cmds).setSelectedArea(area);
        }
        // A non-null area swaps the commands panel in for the properties panel, and null swaps
        // them back. The isHidden check skips the transaction when the panels already show the
        // right side.
        if (null != config_area) {
        	if (null != frag_props && null != frag_cmds
        			&& frag_cmds.isHidden()) {
        		FragmentTransaction trans = fmgr.beginTransaction();
        		trans.show(frag_cmds);
        		trans.hide(frag_props);
        		trans.commit();
            }
        } else {
        	if (null != frag_props && null != frag_cmds
        			&& !frag_cmds.isHidden()) {
        		FragmentTransaction trans = fmgr.beginTransaction();
        		trans.hide(frag_cmds);
        		trans.show(frag_props);
        		trans.commit();
            }
        }
    }
	
	
	public ReaderAreas.Plain getSelectedPlain() {
		List<ReaderAreas.Plain> plains = ReaderAreas.getInstance(this).getPlains();
        // An out-of-range index gives null, for example -1 before any selection, or 3 when only
        // two plains exist.
        return selected_plain >= 0 && selected_plain < plains.size() ? plains.get(selected_plain) : null;
    }
	
	public ReaderAreas.Area getSelectedArea() { return config_area; };
	
}
