/*
 * Lists one folder as rows for a list view, with sub-folders and files whose extension is
 * supported. Each call to openFolder rebuilds the row data, sorts it, reports the folder through
 * the callback and refreshes the list. Paths in the current delete list are filtered out, so they
 * are hidden before they are removed. Only in multiple-choice mode do file rows keep a
 * position-keyed check state and count. Clicks routed through performItemClick either open a
 * folder, toggle a file's check or open the file as a book.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class FileManagerAdapter extends BaseAdapter {
	/**
	 * Called at the end of every openFolder, even when the folder is missing or unreadable and the
	 * list ends up empty.
	 */
	interface OnFolderOperationCallback {
		void onFolderOpened(String aCurrentFolderPath);
	}

	private static final String FB2_ZIP_EXT = "FB2.ZIP";
	private static final String FB2_ZIP_TITLE = "FB2\nZIP";
	private LayoutInflater mInflater;
	/**
	 * Number of positions currently true in mCheckStates; it changes only when setItemChecked
	 * actually flips a value.
	 */
	private int mCheckStatesCount;
	private List<Data> mData = new ArrayList<Data>();
	private String mCurrentFolder;
	private int mChoiceMode;
	/**
	 * Keyed by list position in mData and allocated only when the choice mode is not NONE, so the
	 * MULTIPLE-mode branches rely on it being non-null.
	 */
	private SparseBooleanArray mCheckStates;
	private UiHandler mUiHandler;
	/**
	 * Absolute paths hidden by the filter; it is replaced on every openFolder call and may be
	 * null.
	 */
	private ArrayList<String> mDeleteFileList;
	private OnFolderOperationCallback mCallback;

	private int mCheckBackgroundColor;
	private Drawable mFolderDrawable;

	public FileManagerAdapter(Activity activity, int aChoiceMode, String[] aSupportedExtensions,
			OnFolderOperationCallback aCallback) {
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallback = aCallback;
		mChoiceMode = aChoiceMode;
		if (mChoiceMode != ListView.CHOICE_MODE_NONE) {
			if (mCheckStates == null) {
				mCheckStates = new SparseBooleanArray();
			}
		}
		mCheckBackgroundColor = activity.getResources().getColor(R.color.holo_green);
		mFolderDrawable =  activity.getResources().getDrawable(R.drawable.sa_folder);
		mUiHandler = ((LibraryActivity)activity).getUiHandler();
		mSupportedExtensions = aSupportedExtensions;
		mFileComparator = new FileComparator();
		// Keeps directories and files with an accepted extension, minus pending deletions; it
		// reads mDeleteFileList at listing time, so openFolder assigns that list before calling
		// listFiles.
		mFileNameFilter = new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				File file = new File(dir, filename);
				return (file.isDirectory() || isFileExtensionAccept(file)) && !ignoreFile(file);
			}

			private boolean isFileExtensionAccept(File file) {
				String extension = Utils.getFileExtension(file.getAbsolutePath());
				for (String ext : mSupportedExtensions ) {
					// Compared case-insensitively, so a supported ".epub" also matches
					// "BOOK.EPUB".
					if (ext.equalsIgnoreCase(extension)) {
						return true;
					}
				}
				return false;
			}

			private boolean ignoreFile(File file) {
				return (mDeleteFileList == null) ? false : mDeleteFileList.contains(file.getAbsolutePath());
			}
		};
	}

	public ArrayList<String> getDeleteFileList() {
		return mDeleteFileList;
	}

	/**
	 * Always clears the old rows first, so a missing or unreadable folder still notifies the
	 * callback and shows an empty list.
	 */
	void openFolder(String path, ArrayList<String> aDeleteFileList) {
		mDeleteFileList = aDeleteFileList;
		mCurrentFolder = path;
		mData.clear();
		File folder = new File(path);

		if (folder.exists()) {
			File[] list = folder.listFiles(mFileNameFilter);
			// if access denied, list will be null
			if (list != null) {
				Arrays.sort(list, mFileComparator);
				for (File file : list) {
					Data data = new Data();
					data.path = file.getAbsolutePath();
					data.name = file.getName();
					if (file.isFile()) {
						// For "Book.epub" the first character of the extension is dropped and the
						// rest uppercased to "EPUB"; the English locale keeps the case mapping
						// independent of the device language.
						data.ext = Utils.getFileExtension(file.getAbsolutePath()).substring(1).toUpperCase(Locale.ENGLISH);
						// The combined extension is shown as a two-line badge so it fits the icon
						// text.
						if (FB2_ZIP_EXT.equals(data.ext)) {
							data.ext = FB2_ZIP_TITLE;
						}
						data.type = Data.TYPE_FILE;
					} else {
						data.type = Data.TYPE_FOLDER;
					}
					mData.add(data);
				}
			}
		}
		mCallback.onFolderOpened(mCurrentFolder);
		notifyDataSetChanged();
	}

	/**
	 * Ignores INVALID_ROW_ID, other choice modes and folder rows; the count moves only on a real
	 * change, so setting the same value twice does not count it twice.
	 */
	public void setItemChecked(int position, boolean value) {
		if (position == ListView.INVALID_ROW_ID) {
			return;
		}
		if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
			if (!mData.isEmpty() && getItemViewCheckable(position)) {
				boolean itemCheckChanged;
				boolean oldValue = mCheckStates.get(position);
				mCheckStates.put(position, value);
				itemCheckChanged = oldValue != value;
				if (itemCheckChanged) {
					if (value) {
						mCheckStatesCount++;
					} else {
						mCheckStatesCount--;
					}
					notifyDataSetChanged();
				}
			}
		}
	}
	
	public int getCheckedItemCount() {
		return mCheckStatesCount;
	}

	public boolean getItemChecked(int position) {
		return (mCheckStates == null) ? false : mCheckStates.get(position);
	}

	/**
	 * Walks the sparse array from its end, so the paths come out from the highest checked position
	 * to the lowest; the keys index the current mData.
	 */
	public ArrayList<String> getCheckedItemList() {
		ArrayList<String> checkedItemList = new ArrayList<String>();
		if (mCheckStates != null) {
			for (int i = mCheckStates.size() - 1; i >= 0; i--) {
				if (mCheckStates.valueAt(i)) {
					int position = mCheckStates.keyAt(i);
					checkedItemList.add(mData.get(position).path);
				}
			}
		}
		return checkedItemList;
	}

	public String getCurrentFolder() {
		return mCurrentFolder;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public int getViewTypeCount() {
		// Folder and file rows use different layouts, so two view types keep recycled views
		// matched to the holder fields getView expects.
		return Data.TYPE_MAX;
	}

	@Override
	public int getItemViewType(int position) {
		return mData.get(position).type;
	}
	
	boolean getItemViewCheckable(int position) {
		return mData.get(position).type == Data.TYPE_FILE;
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change whenever the folder is reloaded.
		return (long) position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		int type = getItemViewType(position);

		// Holder fields are filled per row type and cached in the view tag for reuse.
		if (convertView == null) {
			holder = new ViewHolder();

			switch (type) {
			case Data.TYPE_FOLDER:
				convertView = mInflater.inflate(R.layout.sa_file_mngr_list_item_checked, null);
				holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
				holder.title = (TextView) convertView.findViewById(android.R.id.title);
				break;
			case Data.TYPE_FILE:
				convertView = mInflater.inflate(R.layout.sa_file_mngr_list_item2_checked, null);
				holder.icon2 = (TextView) convertView.findViewById(android.R.id.icon);
				holder.title = (TextView) convertView.findViewById(android.R.id.title);
				holder.check = (CheckBox) convertView.findViewById(android.R.id.checkbox);
				switch (mChoiceMode) {
				case ListView.CHOICE_MODE_NONE:
					break;
				case ListView.CHOICE_MODE_MULTIPLE:
					// The checkbox is made visible only in multiple-choice mode.
					holder.check.setVisibility(View.VISIBLE);
					break;
				case ListView.CHOICE_MODE_SINGLE:
					break;
				case ListView.CHOICE_MODE_MULTIPLE_MODAL:
					break;
				}
				break;
			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Data data = mData.get(position);

		switch (type) {
		case Data.TYPE_FOLDER:
			holder.icon.setImageDrawable(mFolderDrawable);
			holder.title.setText(data.name);
			break;
		case Data.TYPE_FILE:
			holder.icon2.setText(data.ext);
			holder.title.setText(data.name);

			switch (mChoiceMode) {
			case ListView.CHOICE_MODE_NONE:
				break;
			case ListView.CHOICE_MODE_MULTIPLE:
				boolean isCheck = mCheckStates.get(position);
				holder.check.setChecked(isCheck);
				// Background 0 is a fully transparent color; it is reset explicitly because a
				// recycled row may still carry the checked color.
				convertView.setBackgroundColor(isCheck ? mCheckBackgroundColor : 0);
				break;
			case ListView.CHOICE_MODE_SINGLE:
				break;
			case ListView.CHOICE_MODE_MULTIPLE_MODAL:
				break;
			}
			break;
		}

		return convertView;
	}

	/**
	 * Folders open only in NONE mode and with a null delete list; in MULTIPLE mode file clicks
	 * toggle the check, otherwise the file is opened as a book.
	 */
	public void performItemClick(int position) {
		Data data = mData.get(position);
		
		switch (data.type) {
		case Data.TYPE_FOLDER:
			if (mChoiceMode == ListView.CHOICE_MODE_NONE) {
				openFolder(data.path, null);
			}
			break;
		case Data.TYPE_FILE:
			if (mChoiceMode == ListView.CHOICE_MODE_MULTIPLE) {
				setItemChecked(position, !mCheckStates.get(position));
			} else {
				mUiHandler.openBookForce(new File(mData.get(position).path));
			}
			break;
		}
	}
	
	/**
	 * The type values double as view-type indices in the range 0 to TYPE_MAX - 1.
	 */
	static class Data {
		public static final int TYPE_FOLDER = 0;
		public static final int TYPE_FILE = 1;
		public static final int TYPE_MAX = TYPE_FILE + 1;

		public int type;
		public String path;
		public String name;
		public String ext;
	}

	/**
	 * Folder rows fill icon; file rows fill icon2 with the extension text and also use check.
	 */
	class ViewHolder {
		public ImageView icon;
		public TextView icon2;
		public TextView title;
		public CheckBox check;
	}

	/**
	 * Declared after the nested types but assigned in the constructor before any listing happens.
	 */
	private String[] mSupportedExtensions;
	private Comparator<File> mFileComparator;
	private FilenameFilter mFileNameFilter;
}
