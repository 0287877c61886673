/*
 * Runs catalog page downloads and parses on two thread pools and reports progress on the handler's
 * thread. startTask reuses a pooled CatalogTask or creates one, registers it under its page id,
 * writes page state 1 and queues its connection runnable. The runnables report back through
 * handleState, which sends a 200 response to the parser pool and posts everything else to the
 * handler. The handler writes the page state, calls the task's callback and, on a final state,
 * returns the task to the reuse queue. removeTasksByPageId and removeAll interrupt and drop
 * pending work.
 */
package com.cyvevo.opds.model.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.cyvevo.opds.manager.ICatalogOperationManager;
import com.cyvevo.opds.manager.IDataOperationManager;
import com.cyvevo.opds.model.parser.FeedHandler;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CatalogManager {

	/**
	 * The connection pool is fixed at 8 threads, while the parser pool is sized to the processor
	 * count read once at class load.
	 */
	private static final int CORE_POOL_SIZE = 8;
	private static final int MAXIMUM_POOL_SIZE = 8;
	private static final int KEEP_ALIVE_TIME = 1;

	private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

	private static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();

	/**
	 * Codes carried in Message.what. They differ from the runnables' own -1/0/1 codes, which
	 * CatalogTask translates into these.
	 */
	public static final int CONNECTION_FAILED = 1;
	public static final int CONNECTION_STARTED = 2;
	public static final int CONNECTION_COMPLETED = 3;
	public static final int PARSER_FAILED = 4;
	public static final int PARSER_STARTED = 5;
	public static final int PARSER_COMPLETED = 6;


	private static final CatalogManager sInstance = new CatalogManager();

	private final BlockingQueue<Runnable> mConnectionWorkQueue;
	private final BlockingQueue<Runnable> mParserWorkQueue;

	/**
	 * Finished tasks wait here so startTask can reuse them instead of allocating new ones.
	 */
	private final Queue<CatalogTask> mCatalogTaskWorkQueue;

	/**
	 * Maps each page id to its live tasks, so all work for one page can be cancelled together.
	 */
	private final SparseArray<Set<CatalogTask>> mCatalogTaskArray;

	private final ThreadPoolExecutor mConnectionThreadPool;
	private final ThreadPoolExecutor mParserThreadPool;

	private CatalogManager() {
		// Instantiates a new CatalogManager singleton instance
		mCatalogTaskWorkQueue = new LinkedBlockingQueue<CatalogTask>();
		mCatalogTaskArray = new android.util.SparseArray<Set<CatalogTask>>();
		mConnectionWorkQueue = new LinkedBlockingQueue<Runnable>();
		mParserWorkQueue = new LinkedBlockingQueue<Runnable>();
		mConnectionThreadPool = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME,
				KEEP_ALIVE_TIME_UNIT, mConnectionWorkQueue);
		mParserThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, KEEP_ALIVE_TIME,
				KEEP_ALIVE_TIME_UNIT, mParserWorkQueue);
	}

	/**
	 * Returns the singleton class' instance
	 */
	public static CatalogManager getInstance() {
		return sInstance;
	}

	/**
	 * State numbers written to the page are 2 when the connection starts, 3 after a parse, 4 on
	 * any failure and 5 on a 401 response; startTask writes 1.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			CatalogTask catalogTask = (CatalogTask) msg.obj;
			switch (msg.what) {
			case CONNECTION_STARTED:
				catalogTask.getDataOperationManager().updateStateToPage(catalogTask.getUrl(), catalogTask.getPageId(),
						2);
				break;
			case PARSER_STARTED:
				break;
			case CONNECTION_COMPLETED:
				// Only a 401 can arrive here as CONNECTION_COMPLETED, because handleState sends
				// 200 to the parser pool and turns other codes into CONNECTION_FAILED. Any other
				// code throws.
				if (HttpURLConnection.HTTP_UNAUTHORIZED == catalogTask.getResponseCode()) {
					catalogTask.getDataOperationManager().updateStateToPage(catalogTask.getUrl(),
							catalogTask.getPageId(), 5);
					break;
				}
				throw new RuntimeException("CatalogManager - (ui)handler imcorrect msg: " + msg.what);
			case PARSER_COMPLETED:
				catalogTask.getDataOperationManager().updateStateToPage(catalogTask.getUrl(), catalogTask.getPageId(),
						3);
				break;
			case CONNECTION_FAILED:
			case PARSER_FAILED:
				catalogTask.getDataOperationManager().updateStateToPage(catalogTask.getUrl(), catalogTask.getPageId(),
						4);
				break;
			default:
				throw new IllegalStateException();
			}

			// The callback is held weakly, so it may already be gone and come back null.
			CatalogTask.OnCatalogTaskCallback onCatalogTaskCallback = catalogTask.getOnCatalogTaskCallback();
			if (onCatalogTaskCallback != null)
				onCatalogTaskCallback.onCatalogTaskMessage(msg.what, catalogTask);

			// Recycling happens after the callback, because recycle clears the stream, response
			// code and handler that the callback may still read. The started states are not final,
			// so they keep the task alive.
			switch (msg.what) {
			case CONNECTION_FAILED:
			case CONNECTION_COMPLETED:
			case PARSER_FAILED:
			case PARSER_COMPLETED:
				sInstance.recycleTask(catalogTask);
				break;
			}
		}
	};

	public void handleState(CatalogTask catalogTask, int state) {
		switch (state) {
		case CatalogManager.CONNECTION_COMPLETED:
			int responseStatus = catalogTask.getResponseCode();
			switch (responseStatus) {
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				mHandler.obtainMessage(state, catalogTask).sendToTarget();
				break;
			case HttpURLConnection.HTTP_OK:
				// The parse runs on the same task object, and the stream stays open until recycle
				// closes it.
				mParserThreadPool.execute(catalogTask.getParserRunnable());
				break;
			default:
				mHandler.obtainMessage(CatalogManager.CONNECTION_FAILED, catalogTask).sendToTarget();
				break;
			}
			break;
		default:
			mHandler.obtainMessage(state, catalogTask).sendToTarget();
		}
	}


	/**
	 * The page id is read from the FeedHandler before recycle nulls it, since after that the task
	 * can no longer find its set. An emptied set is dropped so the array does not keep dead keys.
	 */
	void recycleTask(CatalogTask catalogTask) {
		if (catalogTask != null) {
			FeedHandler fHandler = catalogTask.getOpdsHandler();
			if (fHandler != null) {
				int pageId = catalogTask.getOpdsHandler().getPageId();
				Set<CatalogTask> array = mCatalogTaskArray.get(pageId);
				if (array != null) {
					array.remove(catalogTask);
					if (array.isEmpty())
						mCatalogTaskArray.remove(pageId);
				}
			}
			// recycles it in the task pool
			catalogTask.recycle();
			mCatalogTaskWorkQueue.offer(catalogTask);
		}
	}

	public static void removeTasksByPageId(int pageId) {
		// Locks the same monitor that CatalogTask uses for its thread field, so a thread cannot be
		// swapped mid-cancel.
		synchronized (sInstance) {
			Set<CatalogTask> array = sInstance.mCatalogTaskArray.get(pageId);
			if (array != null) {
				for (CatalogTask catalogTask : array) {
					if (catalogTask.getPageId() == pageId) {
						Thread thread = catalogTask.getCurrentThread();
						if (thread != null)
							thread.interrupt();
						// remove only takes out runnables still waiting in a queue, so running
						// work is stopped by the interrupt alone.
						sInstance.mConnectionThreadPool.remove(catalogTask.getConnectionRunnable());
						sInstance.mParserThreadPool.remove(catalogTask.getParserRunnable());
					}
				}
				array.clear();
				sInstance.mCatalogTaskArray.delete(pageId);
			}
		}
	}

	public static void removeAll() {
		// The queues are copied before they are cleared so the loops can still reach each queued
		// task through its runnable.
		Object[] connectionObjs = sInstance.mConnectionWorkQueue.toArray();
		int connectionObjsLen = connectionObjs.length;

		Object[] parserObjs = sInstance.mParserWorkQueue.toArray();
		int parserObjsLen = parserObjs.length;

		synchronized (sInstance) {
			sInstance.mCatalogTaskArray.clear();
			sInstance.mConnectionWorkQueue.clear();
			sInstance.mParserWorkQueue.clear();
			for (int i = 0; i < connectionObjsLen; i++) {
				// the work queues hold the runnables, not the tasks themselves
				CatalogTask catalogTask = (CatalogTask) ((ConnectionRunnable) connectionObjs[i]).mConnectionTask;
				Thread thread = catalogTask.getCurrentThread();
				if (thread != null)
					thread.interrupt();
				sInstance.mConnectionThreadPool.remove(catalogTask.getConnectionRunnable());
			}
			for (int i = 0; i < parserObjsLen; i++) {
				CatalogTask catalogTask = (CatalogTask) ((ParserRunnable) parserObjs[i]).mParserTask;
				Thread thread = catalogTask.getCurrentThread();
				if (thread != null)
					thread.interrupt();
				sInstance.mParserThreadPool.remove(catalogTask.getParserRunnable());
			}
		}		
	}

	public static CatalogTask startTask(Context context, IDataOperationManager dataOperationManager,
			ICatalogOperationManager catalogOperationManager, CatalogTask.OnCatalogTaskCallback onCatalogTaskCallback,
			String baseUrl, long catalogId, int _pageId, boolean catalogFeedService) {

		// poll returns null when no recycled task is waiting, and a fresh task is built in that
		// case.
		CatalogTask catalogTask = sInstance.mCatalogTaskWorkQueue.poll();
		if (catalogTask == null)
			catalogTask = new CatalogTask();
		catalogTask.initCatalogTask(sInstance, context, dataOperationManager, catalogOperationManager,
				onCatalogTaskCallback, baseUrl, catalogId, _pageId, catalogFeedService);
		Set<CatalogTask> array = sInstance.mCatalogTaskArray.get(_pageId);
		if (array == null) {
			array = new HashSet<CatalogTask>();
			sInstance.mCatalogTaskArray.put(_pageId, array);
		}
		array.add(catalogTask);
		// State 1 is written before execute, so the page shows as pending before any worker thread
		// runs.
		dataOperationManager.updateStateToPage(baseUrl, _pageId, 1);
		sInstance.mConnectionThreadPool.execute(catalogTask.getConnectionRunnable());

		return catalogTask;
	}

	/**
	 * getActiveCount is approximate, so the sum is only an estimate.
	 */
	public static int getCountActiveCatalogThreads() {
		return sInstance.mConnectionThreadPool.getActiveCount() + sInstance.mParserThreadPool.getActiveCount();
	}
}
