/*
 * Sends every write and query for the OPDS data provider through one private TaskHandler, so they
 * run one after another on its worker thread. Methods that need a result or must finish before
 * returning block on execute or executeAndGet, then catch and log any failure and fall back to -1
 * or null where a value is expected. insertEntry, and insertUrlsToPage when post is true, enqueue
 * the work and return at once. The pageId argument becomes the task's what value.
 */
package com.cyvevo.opds.manager;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.cyvevo.opds.db.data.DataTables;
import com.cyvevo.opds.handler.Action;
import com.cyvevo.opds.handler.Task;
import com.cyvevo.opds.handler.TaskHandler;
import com.cyvevo.opds.model.Entry;
import com.cyvevo.opds.model.Feed;

import java.util.ArrayList;
import java.util.Arrays;

public class DataOperationManager implements IDataOperationManager {
	private static final String TAG = DataOperationManager.class.getSimpleName();

	private Context mContext;
	private TaskHandler mTaskHandler;

	public DataOperationManager(Context context) {
		mContext = context;
		mTaskHandler = new TaskHandler();
	}

	public void release() {
		// The order matters: cancelAll drops pending work, clearDataDatabase then needs the
		// still-running worker for its blocking delete, and only then does quite stop it. Calling
		// quite first would cancel the delete before it ran.
		mTaskHandler.cancelAll();
		clearDataDatabase();
		mTaskHandler.quite();
		mContext = null;
	}

	@Override
	public int insertFeed(final Feed feed, int pageId) {
		
		// The operations are built on the calling thread; only applyBatch runs on the worker.
		final ArrayList<ContentProviderOperation> operations = feed.build();
		Task task = mTaskHandler.obtainTask(pageId);
		task.action = new Action<Integer>() {
			@Override
			public Integer execute(Task task) throws Exception {
				long feedId = -1;
				ContentProviderResult[] result = mContext.getContentResolver().applyBatch("com.cyvevo.opds.provider.opds_data", operations);
				mContext.getContentResolver().notifyChange(DataTables.Feed.CONTENT_URI, null);
				if (null != result) {
					// The id comes from the URI of the first batch result, the row written by the
					// first operation that feed.build returns.
					feedId = ContentUris.parseId(result[0].uri);
				}
				return (int) feedId;
			}
		};
		int result = -1;
		try {
			// A canceled task yields null, and unboxing it throws inside this try, so the method
			// returns -1 in that case as well.
			result = (Integer) task.executeAndGet();
		} catch (Exception e) {
			Log.e(TAG, "insertFeed - pageId: " + pageId + " " + e.getClass().getName());
			e.printStackTrace();
		}
		return result;
	}

	@Override
	public void insertEntry(final Entry entry, int pageId) {
		if (null != entry) {
			final ArrayList<ContentProviderOperation> operations = entry.build();
			Task task = mTaskHandler.obtainTask(pageId);
			task.action = new Action<Void>() {
				@Override
				public Void execute(Task task) throws Exception {
					mContext.getContentResolver().applyBatch("com.cyvevo.opds.provider.opds_data", operations);
					mContext.getContentResolver().notifyChange(DataTables.Entry.CONTENT_URI, null);
					return null;
				}
			};
			// Fire-and-forget: a failure is stored on the task and cleared when the posted task is
			// recycled, so it is never reported.
			task.post();
		}
	}

	@Override
	public void updateStateToPage(final String url, final int pageId, final int state) {
		Task task = mTaskHandler.obtainTask(pageId);
		task.action = new Action<Void>() {
			@Override
			public Void execute(Task task) throws Exception {
				ContentValues values = new ContentValues();
				values.put("state", state);
				mContext.getContentResolver().update(DataTables.Page.CONTENT_URI, values, 
						"_pageId = " + pageId + " AND url = ?", new String[] { String.valueOf(url) });
				return null;
			}
		};
		try {
			task.execute();
		} catch (Exception e) {
			Log.e(TAG, "updateStateToPage - url: " + url + " " + e.getClass().getName());
			e.printStackTrace();
		}
	}

	@Override
	public void insertUrlsToPage(final String[] urls, final long[] catalogIds, final boolean isNext, final int pageId, boolean post) {
		if (null != urls && urls.length != 0) {
			Task task = mTaskHandler.obtainTask(pageId);
			task.action = new Action<Void>() {
				@Override
				public Void execute(Task task) throws Exception {
					ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
					// urls and catalogIds are paired by index, so catalogIds must be at least as
					// long as urls; every row starts with state 0.
					for (int i = 0; i < urls.length; i++) {
						operations.add(ContentProviderOperation.newInsert(DataTables.Page.CONTENT_URI)
								.withValue("url", urls[i])
								.withValue("next", isNext ? 1 : 0)
								.withValue("_catalogId", catalogIds[i])
								.withValue("_pageId", pageId)
								.withValue("state", 0)
								.build());
					}
					mContext.getContentResolver().applyBatch("com.cyvevo.opds.provider.opds_data", operations);
					mContext.getContentResolver().notifyChange(DataTables.Page.CONTENT_URI, null);
					return null;
				}
			};
			if (post) {
				task.post();
			} else {
				try {
					task.execute();
				} catch (Exception e) {
					Log.e(TAG, "insertUrlsToPage - urls: " + Arrays.toString(urls) + " " + e.getClass().getName());
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, 
			final String sortOrder, int pageId) {
		Task task = mTaskHandler.obtainTask(pageId);
		task.action = new Action<Cursor>() {
			@Override
			public Cursor execute(Task task) throws Exception {
				return mContext.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
			}
		};
		try {
			// The cursor is created on the worker and handed to the caller, who must close it; a
			// cancel or a failure gives null.
			return (Cursor) task.executeAndGet();
		} catch (Exception e) {
			Log.e(TAG, "query - uri: " + uri + " pageId: " + pageId + " " + e.getClass().getName());
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void deleteDataByPageId(final int pageId) {
		final StringBuilder selection = new StringBuilder().append("_pageId").append(" = ").append(pageId);
		Task task = mTaskHandler.obtainTask(-1);
		task.action = new Action<Void>() {
			@Override
			public Void execute(Task task) throws Exception {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				// One delete per table in DataTables.CONTENT_URIS, each limited to rows whose
				// _pageId matches, all applied as a single batch.
				for (Uri uri : DataTables.CONTENT_URIS) {
					operations.add(ContentProviderOperation.newDelete(uri).withSelection(selection.toString(), null).build());
				}				
				mContext.getContentResolver().applyBatch("com.cyvevo.opds.provider.opds_data", operations);
				return null;
			}
		};
		try {
			task.execute();
		} catch (Exception e) {
			Log.e(TAG, "deleteDataByPageId - pageId: " + pageId + " " + e.getClass().getName());
			e.printStackTrace();
		}
	}

	private void clearDataDatabase() {
		// Removes every row of each data table in one blocking batch.
		Task task = mTaskHandler.obtainTask(-1);
		task.action = new Action<Void>() {
			@Override
			public Void execute(Task task) throws Exception {
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				for (Uri uri : DataTables.CONTENT_URIS) {
					operations.add(ContentProviderOperation.newDelete(uri).build());
				}
				mContext.getContentResolver().applyBatch("com.cyvevo.opds.provider.opds_data", operations);
				Log.e(TAG, "clearDataDatabase - completed");
				return null;
			}
		};
		try {
			task.execute();
		} catch (Exception e) {
			Log.e(TAG, "clearDataDatabase - " + e.getClass().getName());
			e.printStackTrace();
		}
	}
}
