/*
 * Offers a chooser of the activities that can view one book file and passes the picked one to the
 * hosting LibraryActivity's UI handler. onCreateDialog looks up ACTION_VIEW activities twice, by
 * the file URI and then by MIME type, and fills two parallel lists: the ResolveInfo entries shown
 * by AppAdapter and an explicit launch Intent at the same index. onItemClick relies on that shared
 * index to pick the Intent for the tapped row, then closes the dialog. The file path must arrive
 * through newInstance's arguments.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenBookWithDialogFragment extends SherlockDialogFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Parallel to appIntents: index i in both lists describes the same target activity; both are
	 * filled only in onCreateDialog.
	 */
	private List<ResolveInfo> apps;
	private List<Intent> appIntents;
	private File file;

	
	/**
	 * Stores the path under the "filePath" argument key that onCreateDialog reads back; a fragment
	 * built any other way has no path to open.
	 */
	public static OpenBookWithDialogFragment newInstance(String filePath) {
		OpenBookWithDialogFragment dlg = new OpenBookWithDialogFragment();
		Bundle args = new Bundle();
		args.putString("filePath", filePath);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// prepare dialog
		file = new File(getArguments().getString("filePath"));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		final Uri data = Uri.fromFile(file);
		intent.setData(data);
		PackageManager pm = getActivity().getPackageManager();

		// The first lookup matches on the file URI alone, before any type is set.
		List<ResolveInfo> appsForUri = pm.queryIntentActivities(intent, 0);
		String mimeType = GlobalUtils.getMimeType(Utils.getFileExtension(file.getName()));
		// Setting the type also clears the data URI on this intent, so the second lookup matches
		// on the MIME type only.
		intent.setType(mimeType);
		List<ResolveInfo> appsForType = pm.queryIntentActivities(intent, 0);

		apps = new ArrayList<ResolveInfo>();
		appIntents = new ArrayList<Intent>();
		if (appsForUri != null) {
			for (ResolveInfo ri : appsForUri) {
				apps.add(ri);
				Intent i = new Intent(Intent.ACTION_VIEW);
				// Naming one component makes each launch intent go straight to that activity
				// instead of a system chooser.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				i.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
				i.setData(data);
				appIntents.add(i);
			}
		}
		if (appsForType != null) {
			for (ResolveInfo ri : appsForType) {
				// Activities already collected by the URI lookup are skipped so a row is not
				// listed twice; new ones get an intent carrying both URI and type.
				if (!apps.contains(ri)) {
					apps.add(ri);
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					i.setComponent(new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
					// setType alone would clear the data uri
					i.setDataAndType(data, mimeType);
					appIntents.add(i);
				}
			}
		}

		Dialog dlg = null;
		// With no matching activity the base fragment's dialog is returned and no list is shown.
		if (apps.size() == 0) {
			dlg = super.onCreateDialog(savedInstanceState);
		} else {
			AppAdapter adapter = new AppAdapter(getSherlockActivity(), apps);
			View customDlgView = getActivity().getLayoutInflater().inflate(R.layout.sa_dlg_open_with, null);
			((ImageView)customDlgView.findViewById(android.R.id.icon)).setImageResource(android.R.drawable.ic_menu_info_details);
			((TextView)customDlgView.findViewById(android.R.id.title)).setText(R.string.open_with);
			ListView lv = (ListView)customDlgView.findViewById(android.R.id.list);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(this);
			
			dlg = new Dialog(getSherlockActivity(), R.style.Theme_Dialog_Sa);
			dlg.setContentView(customDlgView);
		}
		return dlg;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// position indexes appIntents directly, which holds because the adapter shows apps in the
		// same order. The hosting activity must be a LibraryActivity or the cast fails.
		Intent intent = appIntents.get(position);
		((LibraryActivity) getSherlockActivity()).getUiHandler().openBook(intent);
		dismiss();
	}

	private static class ViewHolder {
		ImageView icon;
		TextView text;
	}

	private static class AppAdapter extends BaseAdapter {
		PackageManager pm;
		LayoutInflater inflater;
		List<ResolveInfo> apps;

		AppAdapter(Context context, List<ResolveInfo> apps) {
			pm = context.getPackageManager();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.apps = apps;
		}
		
		@Override
		public int getCount() {
			return apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.sa_dlg_open_with_list_item, null);
				holder = new ViewHolder();
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
				holder.text = (TextView) convertView.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.icon.setImageDrawable(apps.get(position).loadIcon(pm));
			holder.text.setText(apps.get(position).loadLabel(pm));

			return convertView;
		}
	}

}
