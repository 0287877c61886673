/*
 * Keeps a most-recently-used list of widget configurations for UI editing, shows its first three
 * as labelled icons, and lets the dialog manager hit-test them by screen position. appendWidget
 * moves or inserts a config at the front and caps the list at 20. onStop writes the first 10 into
 * a static JSON array that onViewCreated reads back, so the list survives recreation of the dialog
 * within the process. The buttons save the edit, toggle the center dashbar, or open a grouped
 * picker of recent, template and property widgets whose choice is appended.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;
import com.cyvevo.widget.CellLayout;

import java.util.ArrayList;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EditUIDialog extends ReaderDialog implements View.OnClickListener {
	/**
	 * Index 0 is the most recent; entry i is shown in tv_items[i] for i under 3.
	 */
	private ArrayList<WidgetInfo> lastWidgets;
	/**
	 * Static, so shared by all instances; set only in onStop, and left unchanged when the list is
	 * empty.
	 */
	private static JSONArray savedLastWidgets;
	private TextView tv_items[];
	public EditUIDialog() {
		super(R.layout.edit_ui_layoit);
	}

	@Override
	public void onViewCreated(View view, Bundle saved) {
		super.onViewCreated(view, saved);
		View root = getContentView();
		setClick(R.id.btn_save);
		setClick(R.id.btn_dash);
		setClick(R.id.btn_more);

		tv_items = new TextView[3];
		tv_items[0] = (TextView) root.findViewById(R.id.tv_item0);
		tv_items[1] = (TextView) root.findViewById(R.id.tv_item1);
		tv_items[2] = (TextView) root.findViewById(R.id.tv_item2);
		lastWidgets = new ArrayList<EditUIDialog.WidgetInfo>();
		// Entries that fail to parse are logged and skipped.
		if (savedLastWidgets != null) {
			for (int i = 0; i < savedLastWidgets.length(); i++) {
				try {
					BaseConfig wc = new BaseConfig("", savedLastWidgets.getJSONObject(i));
					lastWidgets.add(new WidgetInfo(wc));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		updateItems();
	}
	private void updateItems() {
		for (int i = 0; i < tv_items.length; i++)
			updateItem(i);
		getContentView().invalidate();
	}
	private void updateItem(int idx) {
		// Slots past the end of the list are cleared and made INVISIBLE, which keeps their layout
		// space.
		if (lastWidgets.size() <= idx) {
			tv_items[idx].setCompoundDrawables(null, null, null, null);
			tv_items[idx].setText("");
			tv_items[idx].setVisibility(View.INVISIBLE);
		} else {
			WidgetInfo wi = lastWidgets.get(idx);
			// The icon is built once per WidgetInfo and cached; a background, if any, is layered
			// beneath it.
			if (wi.icon_drawable == null) {
				wi.icon_drawable = getDlgMgr().getIcon(wi.wcfg);
				if (wi.icon_drawable != null) {
					Drawable bg = getDlgMgr().getBackground(wi.wcfg);
					if (bg != null) {
						wi.icon_drawable = new LayerDrawable(new Drawable[] {
								bg, wi.icon_drawable });
					}
				}
			}
			tv_items[idx].setText(wi.text);
			tv_items[idx].setCompoundDrawablesWithIntrinsicBounds(
					wi.icon_drawable, null, null, null);
			tv_items[idx].setVisibility(View.VISIBLE);
		}
	}
	private void setClick(int id) {
		View view = getContentView().findViewById(id);
		if (view != null)
			view.setOnClickListener(this);
	}
	static class WidgetInfo {
		final BaseConfig wcfg;
		final String text;
		Drawable icon_drawable;
		public WidgetInfo(BaseConfig wcfg) {
			this.wcfg = wcfg;
			this.text = wcfg.toText();
		}
		@Override
		public String toString() {
			return text;
		}
	}
	@Override
	public int getZpriority() {
		return 10;
	}
	public BaseConfig appendWidget(BaseConfig wcfg) {
		// Re-creating the config from its exported form keeps later changes by the caller out of
		// the stored entry.
		wcfg = new BaseConfig("", wcfg.exportBaseConfig());
		for (int i = 0; i < lastWidgets.size(); i++) {
			WidgetInfo item = lastWidgets.get(i);
			// A duplicate is moved to the front and the stored instance is returned instead of the
			// new copy; e.g. [A, B, C] plus a copy of C becomes [C, A, B] and returns the stored
			// C.
			if (wcfg.eq(item.wcfg)) {
				if (i != 0) {
					lastWidgets.remove(item);
					lastWidgets.add(0, item);
					updateItems();
				}
				return item.wcfg;
			}
		}
		lastWidgets.add(0, new WidgetInfo(wcfg));
		while (lastWidgets.size() > 20)
			lastWidgets.remove(lastWidgets.size() -1);
		updateItems();
		return wcfg;
	}
	@Override
	public Set<CellLayout.Mode> allowedModes() {
		return ALLOWED_ICON_MODES;
	}

	@Override
	public int getGravity() {
		return Gravity.CENTER;
	}

	@Override
	public BaseConfig getWidgetAt(int x, int y) {
		for (int i = 0; i < tv_items.length; i++) {
			View child = tv_items[i];
			if (child != null
					&& child.getVisibility() == View.VISIBLE) {
				// x and y are compared with each view's global visible rect, so they are screen
				// coordinates; the manager's shared temp_rect is reused for the test.
				Rect temp_rect = getDlgMgr().temp_rect;
				if (child.getGlobalVisibleRect(temp_rect)
						&& temp_rect.contains(x, y))
					return lastWidgets.get(i).wcfg;
			}
		}
		return null;
	}
	@Override
	public boolean isMovable() {
		return true;
	}

	@Override
	public void onClick(View v) {
		int view_id = v.getId();
		if (view_id == R.id.btn_save) {
			// Edit mode is stopped before the changes are saved.
			getDlgMgr().stopEditMode();
			getDlgMgr().saveChanges();
		} else if (view_id == R.id.btn_dash) {
			ReaderDialog dlg = getDlgMgr().getDialog("center_dashbar");
			// Toggles the center dashbar: shows it when absent, hides it otherwise.
			if (dlg == null)
				getDlgMgr().showDashbar();
			else
				dlg.hide();
		} else if (view_id == R.id.btn_more) {
			showAllWidgets();
		}
	}
	@Override
	public void onStop() {
		// Failures while exporting are caught so clearEditUIDialog and super.onStop still run.
		try {
			if (lastWidgets.size() > 0) {
				BaseConfig saved = new BaseConfig();
				for (int i = 0; i < 10 && i < lastWidgets.size(); i++)
					saved.append("widgets", lastWidgets.get(i).wcfg);
				savedLastWidgets = saved.exportBaseConfig().getJSONArray(
						"widgets");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		getDlgMgr().clearEditUIDialog(this);
		super.onStop();
	}
	private void addPropertyWidgets(String prfix, String title,
			WidgetsListAdapter adapter) {
		ArrayList<BaseConfig> widgets = new ArrayList<BaseConfig>();
			JniWrapper jdev = ReaderContext.getJniWrapper();
		for (String prop : jdev.listSubProperties(prfix, true)) {
			ReaderProperty p = jdev.getProperty(prop);
			if (p == null)
				continue;
			if (p.isAdvanced() || p.isHidden())
				continue;
			// Each property widget starts from a copy of this dialog's config and then overrides
			// type, class, property and text.
			BaseConfig wcfg = new BaseConfig("", getConfig().exportBaseConfig());
			wcfg.putString("type", "widget");
			wcfg.putString("class", "PropertyWidget");
			wcfg.putString("property", p.name());
			wcfg.putString("text", GlobalUtils.getTranslation(p.name()));
			widgets.add(wcfg);
		}
		// A prefix with no visible properties adds no group.
		if (widgets.size() > 0)
			adapter.addGroup(title, widgets);
	}
	private void showAllWidgets() {
		final WidgetsListAdapter adapter = new WidgetsListAdapter(getDlgMgr(), getActivity());
		if (lastWidgets.size() > 0)
			adapter.addGroup("Last Widgets", lastWidgets);
		JSONObject json = GlobalUtils.readJSONFrom("template-widgets.json", true);
		BaseConfig cfg = new BaseConfig("", json);
		adapter.addGroup(cfg.getString("name", "Widgets"), cfg.getList("widgets"));
		json = GlobalUtils.readJSONFrom("template-buttons.json", true);
		BaseConfig buttonsCfg = new BaseConfig("",json);
		adapter.addGroup(buttonsCfg.getString("name", "Buttons"), buttonsCfg.getList("widgets"));
		addPropertyWidgets("app", "Application properties", adapter);
		addPropertyWidgets("prf", "Profile preferences", adapter);
		addPropertyWidgets("lib", "Formatter preferences", adapter);
		addPropertyWidgets("doc", "Document properties", adapter);
		ExpandableListView lst = new ExpandableListView(getActivity());
		lst.setAdapter(adapter);
		AlertDialog.Builder bld = new AlertDialog.Builder(getActivity());
		bld.setTitle("Select a widget");
		bld.setView(lst);
		final AlertDialog dialog = bld.create();
		dialog.show();
		lst.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A picked child goes through appendWidget, so it lands at the front of the recent
				// list, and the picker closes.
				WidgetInfo wi = (WidgetInfo)adapter.getChild(groupPosition, childPosition);
				appendWidget(wi.wcfg);
				dialog.dismiss();
				return false;
			}
		});
	}
}
