/*
 * Feeds an ExpandableListView with named groups of widget entries, each row showing an icon and a
 * label. Callers build the contents with addGroup, which wraps raw configs as WidgetInfo and keeps
 * existing WidgetInfo objects as they are. Group ids come from a running counter, while child ids
 * are just positions within their group. Row views are inflated on demand or reused, and each
 * entry's icon is fetched from the dialog manager once and cached on the entry.
 */
package com.cyvevo.bookviewer.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;

import java.util.ArrayList;
import java.util.Collection;

public class WidgetsListAdapter extends BaseExpandableListAdapter {
	/**
	 * One header with its entries; group_id stays fixed for the group's life even if positions
	 * shift.
	 */
	static class Group {
		public Group(int group_id, String text) {
			this.group_id = group_id;
			this.text = text;
			this.widgets = new ArrayList<EditUIDialog.WidgetInfo>();
		}
		final int group_id;
		final String text;
		final ArrayList<EditUIDialog.WidgetInfo> widgets;
	}

	private DialogManager dmgr;
	private Context context;
	private ArrayList<Group> groups;
	private int group_id_counter;

	public WidgetsListAdapter(DialogManager dmgr, Context context) {
		this.dmgr = dmgr;
		this.context = context;
		this.groups = new ArrayList<Group>();
	}
	protected void addGroup(String name, Collection<?> widgets) {
		// Pre-increment makes the first group's id 1, the second 2, and so on.
		Group gr = new Group(++group_id_counter, name);
		// Elements that are neither BaseConfig nor WidgetInfo are skipped without error, so a
		// group can end up with fewer entries than the collection.
		for (Object obj : widgets) {
			if (obj instanceof BaseConfig)
				gr.widgets.add(new EditUIDialog.WidgetInfo((BaseConfig) obj));
			else if (obj instanceof EditUIDialog.WidgetInfo)
				gr.widgets.add((EditUIDialog.WidgetInfo) obj);
		}
		this.groups.add(gr);
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).widgets.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// The position doubles as the id, so ids are only unique within one group.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		EditUIDialog.WidgetInfo wi = (EditUIDialog.WidgetInfo) getChild(groupPosition, childPosition);
		// Reuses the recycled row when the list passes one and inflates a fresh layout only
		// otherwise.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.cmd_child_layout, null);
		}
		ImageView iv = (ImageView) convertView.findViewById(R.id.iv_icon);
		// The icon is fetched from the dialog manager only on first display; later binds reuse the
		// drawable stored on the WidgetInfo.
		if (wi.icon_drawable == null)
			wi.icon_drawable = dmgr.getIcon(wi.wcfg);
		iv.setBackgroundDrawable(wi.icon_drawable);
		TextView tv = (TextView) convertView.findViewById(R.id.tv_child);
		tv.setText(wi.text);
		// Clears any compound drawables left on a recycled TextView so only the ImageView shows
		// the icon.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).widgets.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Returns the counter-assigned id, not the position, for example 3 for the third group
		// added.
		return groups.get(groupPosition).group_id;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Group group = (Group) getGroup(groupPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.cmd_group_layout, null);
		}
		TextView tv = (TextView) convertView.findViewById(R.id.tv_group);
		tv.setText(group.text);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}
	
	
}
