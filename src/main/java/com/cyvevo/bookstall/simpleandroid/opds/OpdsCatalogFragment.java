/*
 * Shows the stored OPDS catalogs as a two-line list of title and URL, fed by a cursor loader over
 * the catalog provider. Clicking a row opens it in the OPDS browser. The options menu adds a
 * catalog, and the context menu edits or deletes one. Add and edit only open the dialog: its
 * result comes back through the host activity to the static onDialogResult, which writes the
 * provider. The page-interface methods give no refresh controller and do no sizing, filtering or
 * back handling.
 */
package com.cyvevo.bookstall.simpleandroid.opds;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.BaseDialogFragment;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.simpleandroid.IPageFragmentOperation;
import com.cyvevo.bookstall.widget.refresh.IRefreshController;
import com.cyvevo.opds.OpdsActivity;

import java.util.Collections;

/**
 * The library's OPDS page: lists the catalogs, adds, edits and deletes them with OpdsEditDialog,
 * and opens a catalog in OpdsActivity.
 */
public class OpdsCatalogFragment extends SherlockListFragment implements IPageFragmentOperation,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final int MENU_ADD = 1;
	private static final int MENU_EDIT = 2;
	private static final int MENU_DELETE = 3;
	/**
	 * Context menu selections reach every fragment of the activity, so this group marks the items
	 * this list added.
	 */
	private static final int CONTEXT_GROUP = 7;

	private SimpleCursorAdapter mAdapter;

	public static OpdsCatalogFragment newInstance(Bundle args) {
		OpdsCatalogFragment frag = new OpdsCatalogFragment();
		frag.setArguments(args);
		return frag;
	}

	/**
	 * Applies an OpdsEditDialog result; the host activity hands its onDialogResult here first.
	 * Returns false for any other dialog.
	 */
	public static boolean onDialogResult(Context context, int dlg, int action, Bundle data) {
		if (dlg != BaseDialogFragment.DLG_OPDS_ADD_DIRECTORY && dlg != BaseDialogFragment.DLG_OPDS_EDIT_DIRECTORY) {
			return false;
		}
		// Any action other than OK is dropped, yet still reported as handled.
		if (action == android.R.string.ok) {
			String url = data.getString(OpdsEditDialog.URL_KEY);
			String title = data.getString(OpdsEditDialog.TITLE_KEY);
			// An edit carries the row id; for an add it is replaced by the id the insert returns.
			long id = data.getLong(OpdsEditDialog.ID_KEY);
			if (dlg == BaseDialogFragment.DLG_OPDS_ADD_DIRECTORY) {
				id = OpdsUtil.insertOpdsDirectory(context, url, title);
			} else if (!OpdsUtil.updateOpdsDirectoryUrlTitle(context, id, url, title)) {
				// A failed update is marked with -1, so no icon or search lookup follows.
				id = -1;
			}
			if (id >= 0) {
				OpdsUtil.tryLoadIconAndSearches(context, id, url);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter starts without a cursor; the loader's first result fills it.
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
				new String[] { OpdsUtil.TITLE, OpdsUtil.URL }, new int[] { android.R.id.text1, android.R.id.text2 }, 0);
		setListAdapter(mAdapter);
		// Long-pressing a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The id parameter is the row's _id column, as SimpleCursorAdapter reports it; the cursor
		// is moved to the row to read the other columns.
		Cursor c = mAdapter.getCursor();
		if (c != null && c.moveToPosition(position)) {
			// The browser takes parallel arrays, here each of one element for the single catalog.
			startActivity(new Intent(getActivity(), OpdsActivity.class)
					.putExtra(OpdsUtil.EXTRA_CATALOG_IDS, new long[] { id })
					.putExtra(OpdsUtil.EXTRA_URLS, new String[] { c.getString(OpdsUtil.URL_DATA_INDEX) })
					.putExtra(OpdsUtil.EXTRA_OPEN_SEARCH, new String[] { c.getString(OpdsUtil.OPEN_SEARCH_DATA_INDEX) })
					.putExtra(OpdsUtil.EXTRA_TERM_SEARCH, new String[] { c.getString(OpdsUtil.TERM_SEARCH_DATA_INDEX) }));
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, MENU_ADD, 0, R.string.opds_add_catalog);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_ADD) {
			// A new catalog starts with id -1 and empty fields.
			showEditDialog(BaseDialogFragment.DLG_OPDS_ADD_DIRECTORY, R.string.opds_add_catalog, -1, "", "");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(CONTEXT_GROUP, MENU_EDIT, 0, R.string.opds_edit_catalog);
		menu.add(CONTEXT_GROUP, MENU_DELETE, 0, R.string.opds_delete_catalog);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (item.getGroupId() != CONTEXT_GROUP) {
			return super.onContextItemSelected(item);
		}
		// info.id is the row id of the long-pressed item, and info.position is its place in the
		// cursor.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor c = mAdapter.getCursor();
		if (item.getItemId() == MENU_DELETE) {
			// Deleting needs only the id, so it works even without a current cursor.
			OpdsUtil.deleteOpdsDirectories(getActivity(), Collections.singleton(info.id));
		} else if (c != null && c.moveToPosition(info.position)) {
			showEditDialog(BaseDialogFragment.DLG_OPDS_EDIT_DIRECTORY, R.string.opds_edit_catalog, info.id,
					c.getString(OpdsUtil.URL_DATA_INDEX), c.getString(OpdsUtil.TITLE_DATA_INDEX));
		}
		return true;
	}

	private void showEditDialog(int dialogId, int titleId, long id, String url, String title) {
		OpdsEditDialog.newInstance(dialogId, getString(titleId), id, url, title).show(getFragmentManager(), "opds_edit");
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Rows come sorted by the ID column.
		return new CursorLoader(getActivity(), OpdsUtil.CONTENT_URI, OpdsUtil.PROJECTION_DATA, null, null, OpdsUtil.ID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// The loader owns the cursors, so swapCursor is used here because it does not close the
		// old one.
		mAdapter.swapCursor(c);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor before the loader closes it keeps the list from reading a closed
		// cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public void setSize(int size, ContentContext contentContext, boolean invalidate) {
	}

	@Override
	public IRefreshController getRefreshController() {
		return null;
	}

	@Override
	public void handleFilterOrSorting(boolean aSuperForce) {
	}

	@Override
	public boolean onBackPressed() {
		// Back is never consumed here, so the host handles it.
		return false;
	}
}
