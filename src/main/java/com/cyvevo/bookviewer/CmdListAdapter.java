/*
 * Presents the visible commands as an expandable list: one group per distinct group resource, each
 * group's commands as its children. The constructor builds the groups once and records which group
 * holds the preselected command. The getters then index straight into that list. The two view
 * methods inflate or reuse rows and show an icon beside the selected command and its group.
 */
package com.cyvevo.bookviewer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class CmdListAdapter extends BaseExpandableListAdapter {

	  private Context context;
	  /**
	   * Compared by identity in getChildView; if null, no row or group shows the icon.
	   */
	  private Cmd selected;
	  private ArrayList<Group> groups;
	  
	  /**
	   * One heading; selected is true only if the preselected command is among its commands.
	   */
	  static class Group {
		  final int group_res_id;
		  final String text;
		  boolean selected;
		  final ArrayList<Cmd> commands;
		  
		  public Group(int group_res_id, String text) {
			this.group_res_id = group_res_id;
			this.text = text;
			this.commands = new ArrayList<Cmd>();
		  }
	  }

	  public CmdListAdapter(Context context, Cmd selected) {
		  this.context = context;
		  this.selected = selected;
		  this.groups = new ArrayList<CmdListAdapter.Group>();
		  // Groups are created in order of first appearance. For example, DscaleFitWidth creates
		  // the DisplayMode group, and DmodeReflow later finds it by id and is appended to it. The
		  // lookup is linear in the group count.
		  for (Cmd cmd: Cmd.VALUES) {
			  if (cmd.hidden) continue;
			  int grp_id = cmd.group_res_id;
			  Group group = null;
			  for (Group g: groups) {
				  if (g.group_res_id == grp_id) {
					  group = g;
					  break;
				  }
			  }
			  if (group == null) {
				  // The heading text is resolved once here, so getGroupView does no resource
				  // lookups.
				  group = new Group(grp_id, context.getResources().getString(grp_id));
				  groups.add(group);
			  }
			  group.commands.add(cmd);
			  if (cmd == selected) {
				  group.selected = true;
			  }
		  }
	  }
	  
	  @Override
	  public boolean isChildSelectable(int groupPosition, int childPosition) {
		  return true;
	  }

	  @Override
	  public boolean hasStableIds() {
		  // Holds because group ids are unique group_res_id values by construction, and child ids
		  // are each command's cmd_res_id.
		  return true;
	  }

	  @Override
	  public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		  Cmd cmd = (Cmd)getChild(groupPosition, childPosition);
		  // Rows are reused when convertView is given, so every field below is set on each call,
		  // including hiding the icon again.
		  if (convertView == null) {
			  LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  convertView = infalInflater.inflate(R.layout.cmd_child_layout, null);
		  }
		  ImageView iv = (ImageView) convertView.findViewById(R.id.iv_icon);
		  iv.setVisibility((selected == cmd) ? View.VISIBLE : View.INVISIBLE);
	     
		  TextView tv = (TextView) convertView.findViewById(R.id.tv_child);
		  // The three leading spaces indent child labels relative to the headings.
		  tv.setText("   " + context.getResources().getString(cmd.cmd_res_id));
		  // Clears any compound drawables so the row shows only its text.
		  tv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
	     
		  return convertView;
	  }

	  @Override
	  public Object getChild(int groupPosition, int childPosition) {
		  return groups.get(groupPosition).commands.get(childPosition);
	  }

	  @Override
	  public long getChildId(int groupPosition, int childPosition) {
		  return groups.get(groupPosition).commands.get(childPosition).cmd_res_id;
	  }

	  @Override
	  public int getChildrenCount(int groupPosition) {
		  return groups.get(groupPosition).commands.size();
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
		  return groups.get(groupPosition).group_res_id;
	  }

	  @Override
	  public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		  Group group = (Group)getGroup(groupPosition);
		  if (convertView == null) {
			  LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			  convertView = infalInflater.inflate(R.layout.cmd_group_layout, null);
		  }
		  ImageView iv = (ImageView) convertView.findViewById(R.id.iv_icon);
		  // Marks the group that holds the selected command, so it stands out even when collapsed.
		  iv.setVisibility(group.selected ? View.VISIBLE : View.INVISIBLE);
	     
		  TextView tv = (TextView) convertView.findViewById(R.id.tv_group);
		  tv.setText(group.text);
	     
		  return convertView;
	  }

	  @Override
	  public boolean areAllItemsEnabled() {
		  return true;
	  }
}
