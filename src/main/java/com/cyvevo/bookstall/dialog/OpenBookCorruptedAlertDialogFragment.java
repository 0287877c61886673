/*
 * Warns that a book may be corrupted and offers to open it anyway. newInstance packs the title,
 * path and open-with flag into the arguments; onCreateDialog reads them back, inflates a custom
 * layout and looks up which installed activities can view the file. The hosting activity must
 * implement the listener interface, which is checked on attach, and receives the path and a
 * viaInternalReader flag. button1 only closes; button2 opens via the internal reader and is hidden
 * when fewer than two viewer activities are found; button3 opens with the stored flag.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OpenBookCorruptedAlertDialogFragment extends SherlockDialogFragment implements View.OnClickListener{
	
	public interface OnOpenBookCorruptedAlertDialogFragmentListener{
		public void onOpenBook(String bookFilePath, boolean viaInternalReader);
	}
	
	private OnOpenBookCorruptedAlertDialogFragmentListener mListener;
	
	private boolean openWith;
	private String bookPath;
	private String bookTitle;
	
	public static OpenBookCorruptedAlertDialogFragment newInstance(String bookTitle, String bookPath, boolean apllicationChooser){
		OpenBookCorruptedAlertDialogFragment dlg = new OpenBookCorruptedAlertDialogFragment();
		Bundle args = new Bundle();
		args.putString("bookTitle", bookTitle);
		args.putString("bookPath", bookPath);
		// Later passed unchanged as the viaInternalReader flag when button3 is pressed.
		args.putBoolean("openWith", apllicationChooser);
		dlg.setArguments(args);
		return dlg;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try{
			mListener = (OnOpenBookCorruptedAlertDialogFragmentListener) activity;
		}catch (ClassCastException e) {
	        // Rethrows with the activity's name so the missing interface is obvious.
	        throw new ClassCastException(activity.toString()
	                + " must implement OnOpenBookCorruptedAlertDialogFragmentListener");
	    }
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		bookTitle = getArguments().getString("bookTitle");
		bookPath = getArguments().getString("bookPath");
		// Defaults to false when the argument is missing.
		openWith = getArguments().getBoolean("openWith", false);
		
		// bookPath must not be null, since new File(null) throws a NullPointerException.
		List<ResolveInfo> apps = getAppList(new File(bookPath));
		
		View customDlgView = getActivity().getLayoutInflater().inflate(R.layout.sa_dlg_open_book_corrupted, null);
		((ImageView)customDlgView.findViewById(android.R.id.icon)).setImageResource(android.R.drawable.ic_menu_info_details);
		((TextView)customDlgView.findViewById(android.R.id.title)).setText(bookTitle == null ? "" : bookTitle);
		((TextView)customDlgView.findViewById(android.R.id.message)).setText(R.string.book_corrupted_open_msg);
		
		(((Button)customDlgView.findViewById(android.R.id.button1))).setOnClickListener(this);
		
		// With fewer than two viewer activities there is no choice to offer, so button2 is removed
		// from the layout.
		if (apps == null
				|| apps.size() < 2) {
			(((Button)customDlgView.findViewById(android.R.id.button2))).setVisibility(View.GONE);
		} else {
			(((Button)customDlgView.findViewById(android.R.id.button2))).setOnClickListener(this);
		}
		(((Button)customDlgView.findViewById(android.R.id.button3))).setOnClickListener(this);
		
		// Built as a plain Dialog with its own theme, so the inflated layout supplies the title,
		// message and all three buttons.
		Dialog dlg = new Dialog(this.getSherlockActivity(), R.style.Theme_Dialog_Sa);
		dlg.setContentView(customDlgView);
		return dlg;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case android.R.id.button1:
			dismiss();
			break;
		case android.R.id.button2:
			mListener.onOpenBook(bookPath, true);
			dismiss();
			break;
		case android.R.id.button3:
			mListener.onOpenBook(bookPath, openWith);
			dismiss();
			break;
		default:
			break;
		}
	}
	
	private List<ResolveInfo> getAppList(File file) {
		// Merges the activities that handle ACTION_VIEW for the file URI with those that handle
		// the file's MIME type, keeping URI matches first and adding only MIME matches not already
		// in the list. Intent.setType clears the data, so the second query matches by type alone.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri  data = Uri.fromFile(file);
		intent.setData(data);
		PackageManager pm = getActivity().getPackageManager();
		List<ResolveInfo> uriApps = pm.queryIntentActivities(intent, 0);

		String mimeType = GlobalUtils.getMimeType(Utils.getFileExtension(file.getName()));
		intent.setType(mimeType);
		List<ResolveInfo> mimeApps = pm.queryIntentActivities(intent, 0);

		List<ResolveInfo> apps = new ArrayList<ResolveInfo>();
		if (uriApps != null) {
			for (ResolveInfo ri : uriApps)
				apps.add(ri);
		}
		if (mimeApps != null) {
			for (ResolveInfo ri : mimeApps)
				if (!apps.contains(ri))
					apps.add(ri);
		}

		return apps;
	}
}
