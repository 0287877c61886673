/*
 * Carries the data of one page load between its connection and parser runnables. Both runnables
 * are created once per task and kept across reuse. The connection side stores the stream, response
 * code and content type. The parser side reads that stream into the FeedHandler. Runnable state
 * codes are translated into CatalogManager codes and forwarded to its handleState. initCatalogTask
 * must run before the task is queued, and recycle clears the per-load fields.
 */
package com.cyvevo.opds.model.engine;

import android.content.Context;

import com.cyvevo.opds.manager.ICatalogOperationManager;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.model.parser.FeedHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class CatalogTask implements ConnectionRunnable.TaskRunnableConnectionMethods,
		ParserRunnable.TaskRunnableParserMethods {

	/**
	 * Static and shared by every task, it also serves as the lock for mCurrentThread.
	 */
	private static CatalogManager sCatalogManager;
	Runnable mConnectionRunnable;
	Runnable mParserRunnable;

	private InputStream mInputStream;
	private int mResponseCode;
	private String mContentType;
	private String mUrl;
	private long mCatalogId;
	private IDataOperationManager mDataOperationManager;
	private ICatalogOperationManager mCatalogOperationManager;
	private FeedHandler mOpdsHandler;

	private Thread mCurrentThread;

	/**
	 * Held weakly, so the callback can be collected while a load is pending, and
	 * getOnCatalogTaskCallback then returns null.
	 */
	private WeakReference<OnCatalogTaskCallback> mOnCatalogTaskCallbackWeakRef;

	CatalogTask() {
		mConnectionRunnable = new ConnectionRunnable(this);
		mParserRunnable = new ParserRunnable(this);
		sCatalogManager = CatalogManager.getInstance();
	}

	void initCatalogTask(CatalogManager catalogManager, Context context, IDataOperationManager dataOperationManager,
			ICatalogOperationManager catalogOperationManager, OnCatalogTaskCallback onCatalogTaskCallback, String url,
			long catalogId, int _pageId, boolean catalogFeedService) {
		sCatalogManager = catalogManager;
		mOnCatalogTaskCallbackWeakRef = new WeakReference<OnCatalogTaskCallback>(onCatalogTaskCallback);
		mUrl = url;
		mCatalogId = catalogId;
		mDataOperationManager = dataOperationManager;
		mCatalogOperationManager = catalogOperationManager;
		// A new FeedHandler is built on each init, and it is the only place the page id is kept.
		mOpdsHandler = new FeedHandler(context, url, catalogId, _pageId, dataOperationManager, catalogFeedService);
	}

	public int getPageId() {
		// Returns -1 before init and after recycle, because the handler is null then.
		return mOpdsHandler != null ? mOpdsHandler.getPageId() : -1;
	}

	public long getCatalogId() {
		return mCatalogId;
	}

	public IDataOperationManager getDataOperationManager() {
		return mDataOperationManager;
	}

	Runnable getConnectionRunnable() {
		return mConnectionRunnable;
	}

	Runnable getParserRunnable() {
		return mParserRunnable;
	}

	/*
	 * Returns the Thread that this Task is running on. The method must first
	 * get a lock on the static pool instance, because the thread can change.
	 */
	public Thread getCurrentThread() {
		synchronized (sCatalogManager) {
			return mCurrentThread;
		}
	}

	public void setCurrentThread(Thread thread) {
		synchronized (sCatalogManager) {
			mCurrentThread = thread;
		}
	}

	@Override
	public void setParserThread(Thread thread) {
		setCurrentThread(thread);
	}

	@Override
	public FeedHandler getOpdsHandler() {
		return mOpdsHandler;
	}

	@Override
	public void handleParserState(int state) {
		// Any state other than completed or failed, including PARSER_STARTED, becomes
		// CatalogManager.PARSER_STARTED.
		int outState;
		switch (state) {
		case ParserRunnable.PARSER_COMPLETED:
			outState = CatalogManager.PARSER_COMPLETED;
			break;
		case ParserRunnable.PARSER_FAILED:
			outState = CatalogManager.PARSER_FAILED;
			break;
		default:
			outState = CatalogManager.PARSER_STARTED;
			break;
		}
		handleState(outState);
	}

	@Override
	public void setConnectionThread(Thread thread) {
		setCurrentThread(thread);
	}

	void handleState(int state) {
		sCatalogManager.handleState(this, state);
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public String getLogin() {
		// Credentials are looked up again on every call, from the catalog id.
		return mCatalogOperationManager.getLogin(mCatalogId);
	}

	@Override
	public String getPassword() {
		return mCatalogOperationManager.getPassword(mCatalogId);
	}

	@Override
	public InputStream getInputStream() {
		return mInputStream;
	}

	@Override
	public int getResponseCode() {
		return mResponseCode;
	}

	@Override
	public String getContentType() {
		return mContentType;
	}

	@Override
	public void setInputStream(InputStream inputStream, int responseCode, String contentType) {
		mInputStream = inputStream;
		mResponseCode = responseCode;
		mContentType = contentType;
	}

	@Override
	public void handleConnectionState(int state) {
		int outState;
		switch (state) {
		case ConnectionRunnable.CONNECTION_COMPLETED:
			outState = CatalogManager.CONNECTION_COMPLETED;
			break;
		case ConnectionRunnable.CONNECTION_FAILED:
			outState = CatalogManager.CONNECTION_FAILED;
			break;
		default:
			outState = CatalogManager.CONNECTION_STARTED;
			break;
		}
		handleState(outState);
	}

	public OnCatalogTaskCallback getOnCatalogTaskCallback() {
		return (mOnCatalogTaskCallbackWeakRef != null) ? mOnCatalogTaskCallbackWeakRef.get() : null;
	}

	/**
	 * Only per-load results are reset here. The URL, catalog id and managers stay set until the
	 * next initCatalogTask overwrites them. A failing close is only printed.
	 */
	void recycle() {
		if (mOnCatalogTaskCallbackWeakRef != null) {
			mOnCatalogTaskCallbackWeakRef.clear();
			mOnCatalogTaskCallbackWeakRef = null;
		}

		if (mInputStream != null) {
			try {
				mInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mInputStream = null;
		}
		mResponseCode = 0;
		mContentType = null;
		mOpdsHandler = null;
	}

	public interface OnCatalogTaskCallback {

		public void onCatalogTaskMessage(int msg, CatalogTask catalogTask);
	}
}
