/*
 * Shows the file browser page of the simple library, with an up button above a list backed by
 * FileManagerAdapter. Each mode change or reload builds a fresh adapter through setAdapter, and
 * the folder is restored from the previous adapter or from saved preferences. A long click starts
 * an action mode, which uses a multiple-choice adapter. Delete stores the checked paths in
 * mDeleteFileList, so the rebuilt list hides them while an undo popup is shown. Dismissing the
 * popup without undo deletes the files, reports the count and marks other content pages for
 * reinitialisation.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.fabric.SimpleAndroidLibraryFabric;
import com.cyvevo.bookstall.info.SingleBookUpdater;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;

import java.io.File;
import java.util.ArrayList;

public class FileManagerFragment extends SherlockListFragment implements IPageFragmentOperation, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, View.OnClickListener {
	/**
	 * Preferences key for the last opened folder, written by the folder callback.
	 */
	private static final String KEY_CURRENT_FOLDER = "currentFolder";
	private static final String TAG = "BookStall";
	private static final String CLASS_NAME = "FileManagerFragment::";

	public static FileManagerFragment newInstance(Bundle args) {
		FileManagerFragment frag = new FileManagerFragment();
		frag.setArguments(args);
		return frag;
	}

	private PopupWindow mUndoPopup;
	private ArrayList<String> mDeleteFileList;
	private FileManagerAdapter mAdapter;
	private SharedPreferences mPrefs;
	private ActionMode mActionMode;
	private FileManagerAdapter.OnFolderOperationCallback mFolderOperationCallback = new FileManagerAdapter.OnFolderOperationCallback() {
		public void onFolderOpened(String path) {
			// commit writes synchronously, so the folder is saved before the header is updated.
			mPrefs.edit().putString(KEY_CURRENT_FOLDER, path).commit();
			File currentFile = new File(path);
			String parent = currentFile.getParent();
			mBackView.setVisibility(parent != null ? View.VISIBLE : View.INVISIBLE);
			// A root such as "/" has no parent, so the up button is hidden and the full path is
			// shown instead of the empty name.
			String title = (parent != null) ? currentFile.getName() : path;
			mBackTitle.setText(title);
		}
	};
	private SimpleAndroidLibraryFabric mFabric;
	private View mBackView;
	private TextView mBackTitle;
	private String[] mSupportedExtensions;

	public void setSize(int size, ContentContext contentContext, boolean invalidate) {}

	/**
	 * Finishing an active action mode reaches onDestroyActionMode, which rebuilds the adapter;
	 * otherwise it is rebuilt directly, so either way the list ends in NONE mode.
	 */
	public void handleFilterOrSorting(boolean superForce) {
		if (mActionMode != null) {
			mActionMode.finish();
		} else {
			setAdapter(ListView.CHOICE_MODE_NONE);
		}
	}
	
	@Override
	public void onCreate(Bundle aSavedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(aSavedInstanceState);
		mFabric = (SimpleAndroidLibraryFabric) ((LibraryActivity) getActivity()).getUiHandler().getFabric();
		mPrefs = getSherlockActivity().getPreferences(Context.MODE_PRIVATE);
		initSupportedExtensions();
	}

	/**
	 * Each supported extension gets a leading dot, and ".acsm" takes the extra last slot, so n
	 * extensions give n + 1 entries.
	 */
	private void initSupportedExtensions() {
		String[] supportedExtentions = GlobalUtils.getSupportedExtentions();
		mSupportedExtensions = new String[supportedExtentions.length + 1];
		for (int i = supportedExtentions.length - 1; i >= 0; i--) {
			mSupportedExtensions[i] = "." + supportedExtentions[i];
		}
		mSupportedExtensions[supportedExtentions.length] = ".acsm";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sa_file_mngr_fragment, null);
		mBackView = view.findViewById(R.id.sa_file_mngr_up_btn);
		mBackView.setOnClickListener(this);
		mBackTitle = (TextView) view.findViewById(R.id.sa_file_mngr_up_title);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().supportInvalidateOptionsMenu();
		getListView().setOnItemLongClickListener(this);
		getListView().setOnItemClickListener(this);
		setAdapter(ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Does nothing before the view exists. The folder falls back to external storage when neither
	 * the old adapter nor the preferences give one that still exists.
	 */
	void setAdapter(int choiceMode) {
		if (getView() != null) {
			FileManagerAdapter adapter = mAdapter;
			String currentFolder = null;
			if (adapter != null) {
				currentFolder = adapter.getCurrentFolder();
			} else {
				currentFolder = mPrefs.getString(KEY_CURRENT_FOLDER, Environment.getExternalStorageDirectory()
						.getAbsolutePath());
			}
			if (!new File(currentFolder).exists()) {
				currentFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
			}

			mAdapter = new FileManagerAdapter(getSherlockActivity(), choiceMode, mSupportedExtensions, mFolderOperationCallback);
			// Scroll state is saved before the adapter swap and restored after the folder is
			// listed, so switching modes keeps the list position.
			Parcelable state = getListView().onSaveInstanceState();
			setListAdapter(mAdapter);
			mAdapter.openFolder(currentFolder, mDeleteFileList);
			getListView().onRestoreInstanceState(state);
			// The up button only works in NONE mode, so navigation can't change the folder while
			// items are checked.
			mBackView.setEnabled(choiceMode == ListView.CHOICE_MODE_NONE);
		}
	}

	/**
	 * Rebuilds the list in multiple mode and then replays the press as a click; on a folder
	 * nothing gets checked, the count stays 0 and the action mode finishes at once.
	 */
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long aId) {
		if (mActionMode == null) {
			mActionMode = getSherlockActivity().startActionMode(mActionModeCallback);
			setAdapter(ListView.CHOICE_MODE_MULTIPLE);
			performItemClick(position);
		}
		return true;
	}

	public void onItemClick(AdapterView<?> aParent, View aView, int position, long id) {
		performItemClick(position);
	}
	
	/**
	 * The action mode ends when the last check is cleared; otherwise its title tracks the count.
	 */
	private void performItemClick(int position) {
		mAdapter.performItemClick(position);
		if (mActionMode != null) {
			if (mAdapter.getCheckedItemCount() == 0) {
				mActionMode.finish();
			} else {
				setActionModeTitle(mActionMode);
			}
		}
	}

	public void onClick(View aView) {
		if (R.id.sa_file_mngr_up_btn == aView.getId() && mAdapter != null) {
			String currentFolder = mAdapter.getCurrentFolder();
			if (currentFolder != null) {
				String parent = new File(currentFolder).getParent();
				if (parent != null) {
					mAdapter.openFolder(parent, null);
				}
			}
		}
	}
	
	private void setActionModeTitle(ActionMode mode) {
		int count = mAdapter.getCheckedItemCount();
		// A null title is used when nothing is checked.
		mode.setTitle(count > 0 ? 
				getResources().getQuantityString(R.plurals.book_selected, count, count) : null);
	}

	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() {
		// Tells an undo-button dismissal apart from any other dismissal, which confirms the
		// deletion.
		private boolean mUndoClicked;

		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			actionMode.getMenuInflater().inflate(R.menu.sa_menu_file_mngr_context, menu);
			setActionModeTitle(actionMode);
			return true;
		}

		// Clears any earlier pending deletion when the action mode is prepared.
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			mDeleteFileList = null;
			return true;
		}

		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
			if (item.getItemId() == R.id.menu_delete) {
				final ArrayList<String> checkedFilePathes = mAdapter.getCheckedItemList();
				if (!checkedFilePathes.isEmpty()) {
					mDeleteFileList = checkedFilePathes;
					// прячем книжку на время "отмены" и показываем
					// панельку с кнопкой отмены
					LayoutInflater inflater = getSherlockActivity()
							.getLayoutInflater();
					View popupView = inflater.inflate(R.layout.sa_file_mngr_undo_panel, null);
					TextView undoTitle = (TextView) popupView.findViewById(android.R.id.text1);

					int size = checkedFilePathes.size();
					undoTitle.setText(getResources().getQuantityString(R.plurals.book_deleted, size, size));
					View undoButton = popupView.findViewById(android.R.id.button1);
					undoButton.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (mUndoPopup != null) {
								mUndoClicked = true;
								mUndoPopup.dismiss();
								mUndoPopup = null;
							}
						}
					});
					// The background drawable together with outside touch lets a touch outside the
					// popup dismiss it, which takes the delete branch.
					mUndoPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					mUndoPopup.setOutsideTouchable(true);
					mUndoPopup.setBackgroundDrawable(new BitmapDrawable(getActivity().getResources()));
					mUndoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// Undo just drops the pending list and reloads, so the hidden files
							// show again.
							if (mUndoClicked) {
								mDeleteFileList = null;
								mUndoClicked = false;
								setAdapter(ListView.CHOICE_MODE_NONE);
							} else {
								// Reads the list the rebuilt adapter received in
								// onDestroyActionMode, which is the set of checked paths.
								ArrayList<String> deleteFiles = mAdapter.getDeleteFileList();
								int deleted = deleteFiles(deleteFiles);
								if (deleted > 0) {
									// Other content pages are queued for reinitialisation only
									// when at least one file went away; this page and the OPDS
									// page are skipped.
									for (ContentContext cc : mFabric.getContentContextSupport()) {
										if (!cc.equals(ContentContext.SIMPLE_PAGE_FILE_MANAGER)) {
											if (!cc.equals(ContentContext.SIMPLE_PAGE_OPDS)) {
												mFabric.addWaitingReinitContentContext(cc);
											}
										}
									}
								}
								// For example, 2 of 3 files removed produces a message with 2 and
								// 3.
								String msg = getString(R.string.deleted_files, deleted, 
										deleteFiles != null ? deleteFiles.size() : 0);
								Toast.makeText(getSherlockActivity(), msg, Toast.LENGTH_SHORT).show();
								mDeleteFileList = null;
								setAdapter(ListView.CHOICE_MODE_NONE);
							}
						}

						// Counts only files whose delete succeeded and tells the book updater
						// about each of them.
						private int deleteFiles(ArrayList<String> fileList) {
							int deleted = 0;
							if (fileList != null) {
								SingleBookUpdater updater = ((LibraryActivity)getActivity()).getUiHandler().getSingleBookUpdater();
								for (String path : fileList) {
									File file = new File(path);
									if (file.delete()) {
										updater.fileWasDeleted(path);
										deleted++;
									}
								}
							}
							return deleted;
						}
					});
					mUndoPopup.showAtLocation(mBackView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
			// Finishing always reaches onDestroyActionMode, whose rebuild passes mDeleteFileList,
			// so the chosen files vanish from the list while the popup is up.
			actionMode.finish();
			return true;
		}

		public void onDestroyActionMode(ActionMode actionMode) {
			// Cleared before the rebuild so later clicks are handled as plain clicks.
			mActionMode = null;
			setAdapter(ListView.CHOICE_MODE_NONE);
		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		updateCustomMenu();
		inflater.inflate(R.menu.sa_menu_file_mngr, menu);
	}

	/**
	 * Empties and hides the shared bottom panel and resets the action bar to logo, home and title
	 * for this page.
	 */
	private void updateCustomMenu() {
		ViewGroup bottomCustomMenuPanel = mFabric.getBottomCustomMenuPanel();
		bottomCustomMenuPanel.removeAllViews();
		bottomCustomMenuPanel.setVisibility(View.GONE);
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setCustomView(null);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_SHOW_TITLE);
	}

	/**
	 * Unhandled items fall through to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		
		if (R.id.menu_about_app == id) {
			GlobalUtils.startAboutActivity(getSherlockActivity().getApplicationContext());
		} else if(R.id.menu_adobe_drm == id) {
			GlobalUtils.startAdobeDrmActivity(getSherlockActivity().getApplicationContext(), null);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public IRefreshController getRefreshController() {
		return null;
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
}
