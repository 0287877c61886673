package com.cyvevo.reader.appwidgets;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.GeneratorThumbnail;
import com.cyvevo.books.dataholder.GeneratorThumbnailService;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortType;
import com.cyvevo.bookshelf.lib.SortingSetting;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;

/**
 * The Class AppwidgetCoversLoader.
 * 
 */
public class AppwidgetCoversLoader implements Runnable {

	/**
	 * Change book action.
	 * 
	 */
	public static final String ACTION_NOTIFICATION_BOOKDATA_CHANGE = "ch.garrebex.bookshelf.appwidget.action.NOTIFICATION_BOOKDATA_CHANGE";

	/**
	 * The Constant EXTRA_BOOK_ARRAY_ID.
	 * 
	 */
	public static final String EXTRA_BOOK_ARRAY_ID = "book_ids";

	/**
	 * Message kinds for the work thread; MSG_WHAT_END is sent after pending MSG_WHAT_ADD messages
	 * are removed, so it stops the thread without running queued cover work.
	 */
	private static final int MSG_WHAT_ADD = 2001;

	private static final int MSG_WHAT_END = 2002;

	/**
	 * Values carried in arg2 to tell what msg.obj holds; only OBJ_GENERATOR_STRUCT is cast to
	 * GeneratorStruct.
	 */
	private static final int OBJ_EMPTY = 1000;

	private static final int OBJ_GENERATOR_STRUCT = 1001;

	/**
	 * Values carried in arg1; OPERATION_ADD_TO_CACHE_CANCEL comes last in a batch and carries the
	 * broadcast action to send once the batch is done.
	 */
	private static final int OPERATION_ADD_TO_CACHE = 501;

	private static final int OPERATION_ADD_TO_CACHE_CANCEL = 502;

	private static final int OPERATION_END_WORK = 503;

	/**
	 * Set by getInstance and cleared by the work thread on MSG_WHAT_END, or by halt when the
	 * thread never built its handler.
	 */
	private static AppwidgetCoversLoader sInstance;

	/** The m books request. */
	private BooksRequest mBooksRequest;

	/** The m cache. */
	private HashMap<BookT, CoversHolder> mCache = new HashMap<BookT, CoversHolder>();

	/** The m context. */
	private Context mContext;

	/** The m halted. */
	private boolean mHalted;

	/** The m my looper. */
	private volatile Looper mMyLooper;

	/** The m thread handler. */
	private volatile MyThreadHandler mThreadHandler;

	/**
	 * When the thumbnail service dies, the connection is dropped and the thumbnail service is
	 * bound again, unless halted.
	 */
	private IBinder.DeathRecipient mGeneratorThumbnailDeathRecipient = new IBinder.DeathRecipient() {

		@Override
		public void binderDied() {
			mGeneratorThumbnail = null;
			try {
				mContext.unbindService(mThumbGeneratorConnection);
			} catch (Exception e) {
				Log.e(Defines.TAG, "unbind exception =" + e.getMessage());
			}
			bindThumbsGenerator();
		}
	};

	/** The m generator thumbnail. */
	private GeneratorThumbnail mGeneratorThumbnail;

	private ServiceConnection mThumbGeneratorConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Unlink before dropping the reference so a later death of the old binder does not
			// trigger a rebind.
			if (mGeneratorThumbnail != null)
				mGeneratorThumbnail.asBinder().unlinkToDeath(mGeneratorThumbnailDeathRecipient, 0);
			mGeneratorThumbnail = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			mGeneratorThumbnail = GeneratorThumbnail.Stub.asInterface(service);

			try {
				// A failed link is ignored; the service can then be used without death handling.
				service.linkToDeath(mGeneratorThumbnailDeathRecipient, 0);
			} catch (RemoteException e) {
			}
			// Widgets are told to refresh because covers can now be generated.
			Intent intent = new Intent(ACTION_NOTIFICATION_BOOKDATA_CHANGE);
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	};

	/** The m directory thumbnail. */
	private File mDirectoryThumbnail;

	private ServiceConnection mBookDataServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBooksRequest = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			mBooksRequest = BooksRequest.Stub.asInterface(service);
			try {
				// The database is opened as soon as the service connects; errors from openDb are
				// not checked.
				mBooksRequest.openDb(new RpcErrorState());
			} catch (RemoteException e) {
			}
			// Widgets are told to refresh because book queries now return results instead of null
			// or 0.
			Intent intent = new Intent(ACTION_NOTIFICATION_BOOKDATA_CHANGE);
			intent.setPackage(mContext.getPackageName());
			mContext.sendBroadcast(intent);
		}
	};

	private Bitmap mNinePatchCover;

	/**
	 * Instantiates a new appwidget covers loader.
	 * 
	 * @param context
	 *            the context
	 */
	private AppwidgetCoversLoader(Context context) {

		mContext = context;
		mHalted = false;
		// Sets the thumbnail folder and empties it, so files from a previous run do not linger.
		setCoversFolder(context);
		mNinePatchCover = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.cover_shadow);
		bindBookDataService();
		bindThumbsGenerator();

		// The work thread builds its own looper and handler; until it does, operation() drops
		// messages.
		Thread t = new Thread(null, this, "cache_cover_thread");
		t.start();
	}

	/**
	 * Gets the single instance of AppwidgetCoversLoader.
	 * 
	 * @param context
	 *            the context
	 * @return single instance of AppwidgetCoversLoader
	 */
	static public AppwidgetCoversLoader getInstance(Context context) {

		// Double-checked creation; the context of the first caller is kept for the life of the
		// instance.
		if (sInstance == null) {
			synchronized (AppwidgetCoversLoader.class) {
				if (sInstance == null) {
					sInstance = new AppwidgetCoversLoader(context);
				}
			}
		}
		return sInstance;
	}

	/** Binds the thumbnail generator service unless halted. */
	private void bindThumbsGenerator() {
		synchronized (this) {
			if (!mHalted) {
				Intent intent = new Intent(mContext, GeneratorThumbnailService.class);
				intent.setAction("ch.garrebex.books.dataholder.action.BIND_THUMBNAIL_GENERATOR");
				mContext.bindService(intent, mThumbGeneratorConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/** Binds the book data service unless halted. */
	private void bindBookDataService() {
		// Locked on this so it does not race with halt; after halt no new bind is made.
		synchronized (this) {
			if (!mHalted) {
				Intent rdbBookDataService = new Intent(mContext, ReaderDataService.class);
				rdbBookDataService.setAction("ch.garrebex.books.dataholder.action.BIND_BOOK_REQUEST");
				mContext.bindService(rdbBookDataService, mBookDataServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Sets the cover can generated.
	 */
	public void setCoverCanGenerated() {

		// Clears the no-cover flag on every cached book so generation is tried again.
		synchronized (mCache) {
			Collection<CoversHolder> c = mCache.values();
			for (CoversHolder h : c) {
				h.setCoverNoGenerated(false);
			}
		}
	}

	/**
	 * Gets the last read count.
	 * 
	 * @return the last read count
	 */
	public int getLastReadCount() {

		// Returns 0 until the book data service is connected or if the query reports an error.
		if (mBooksRequest == null)
			return 0;
		int result = 0;
		RpcErrorState errState = new RpcErrorState();
		try {
			result = mBooksRequest.getCountBooks(getLastReadSortFilterState(), true, errState);
			if (errState.err != 0) {
				result = 0;
			}
		} catch (RemoteException e) {
		}
		return result;
	}

	/**
	 * Gets the last read sort filter state.
	 * 
	 * @return the last read sort filter state
	 */
	private SortFilterState getLastReadSortFilterState() {

		SortFilterState ret = new SortFilterState();
		// Books that were opened, newest opened first.
		ret.add(new FilterSetting(FilterType.WAS_OPEND, FilterOp.MATCHES, ""));
		ret.add(new SortingSetting(SortType.TIME_OPENED, SortDirection.DES));
		return ret;
	}

	/**
	 * Gets the last read books.
	 * 
	 * @param startPosition
	 *            the start position
	 * @param count
	 *            the count
	 * @return the last read books
	 */
	public BookT[] getLastReadBooks(int startPosition, int count) {

		// Returns null when the service is not connected, on error, or when there are no matching
		// books.
		if (mBooksRequest == null)
			return null;
		RpcErrorState errState = new RpcErrorState();
		long[] bookIds = null;
		try {
			bookIds = mBooksRequest.getBooks(startPosition, count, getLastReadSortFilterState(), true,
					errState);
			if (errState.err != 0 || bookIds == null || bookIds.length == 0)
				return null;
			BookT[] bookT = mBooksRequest.getRealBooks(bookIds, true, errState);
			if (errState.err != 0) {
				return null;
			}
			return bookT;
		} catch (RemoteException e) {
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		// Background priority, lowered a further step, so cover work does not compete with the UI.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND + Process.THREAD_PRIORITY_LESS_FAVORABLE);
		Looper.prepare();
		mMyLooper = Looper.myLooper();
		mThreadHandler = new MyThreadHandler();
		Looper.loop();
	}

	/**
	 * Clean all.
	 */
	public void cleanAll() {
		// Deletes the files of every holder, then any other file left in the thumbnail folder.
		synchronized (mCache) {
			Collection<CoversHolder> c = mCache.values();
			for (CoversHolder ci : c) {
				ci.cleanTotal();
			}
			mCache.clear();
			if (mDirectoryThumbnail != null) {
				File[] files = mDirectoryThumbnail.listFiles();
				if (files != null)
					for (File file : files) {
						file.delete();
					}
			}
		}
	}

	/**
	 * Halt.
	 */
	public void halt() {

		// Sets the halt flag first so work that is running discards its result instead of caching
		// it.
		synchronized (this) {
			mHalted = true;
			try {
				mContext.unbindService(mBookDataServiceConnection);
			} catch (IllegalArgumentException e) {
			}
			try {
				mContext.unbindService(mThumbGeneratorConnection);
			} catch (IllegalArgumentException e) {
			}
		}

		// Blocks until the work thread has a looper, then stops it.
		finalizeWorkThreadHandler();
	}

	/**
	 * Clean cover image.
	 * 
	 * @param bookT
	 *            the book info
	 */
	public void cleanBookFromCache(BookT bookT) {

		synchronized (mCache) {
			// Drops one reference; the entry is removed only once its cover file no longer exists.
			if (mCache.containsKey(bookT)) {
				CoversHolder coversHolder = mCache.get(bookT);
				coversHolder.cleanRef();
				if (coversHolder.isEmpty()) {
					mCache.remove(bookT);
				}
			}
		}
	}

	/**
	 * Generate resources.
	 * 
	 * @param bookTs
	 *            the book infos
	 * @param configurator
	 *            the configurator
	 * @param actionCacheChange
	 *            the action cache change
	 */
	public void generateResources(BookT[] bookTs, CacheAppWidgetConfigurator configurator,
			String actionCacheChange) {

		// An empty array sends nothing, so no change broadcast is made.
		int length = bookTs.length;
		if (length >= 1) {
			for (BookT bookT : bookTs) {
				GeneratorStruct generatorStruct = new GeneratorStruct();
				generatorStruct.configurator = configurator;
				generatorStruct.bookT = bookT;
				operation(MSG_WHAT_ADD, OPERATION_ADD_TO_CACHE, OBJ_GENERATOR_STRUCT, generatorStruct);
			}
			// Queued after the books of the batch, so the broadcast goes out once they are all
			// processed.
			operation(MSG_WHAT_ADD, OPERATION_ADD_TO_CACHE_CANCEL, OBJ_EMPTY, actionCacheChange);
		}
	}

	/**
	 * Checks if is can generated cover.
	 * 
	 * @param bookT
	 *            the book info
	 * @return true, if is can generated cover
	 */
	public boolean isCanGeneratedCover(BookT bookT) {
		synchronized (mCache) {
			// True when the book is not cached or a cover was not marked as impossible.
			if (!mCache.containsKey(bookT))
				return true;
			else {
				CoversHolder covers = mCache.get(bookT);
				if (covers == null || !covers.isCoverNoGenerated())
					return true;
			}
			return false;
		}
	}

	/**
	 * Gets the info.
	 * 
	 * @param bookT
	 *            the book info
	 * @param coverSizes
	 *            the cover sizes
	 * @return the info
	 */
	public BookInfo getBook(BookT bookT, CoverSizes coverSizes) {

		// coverPath stays null when the book has no cached holder.
		BookInfo info = new BookInfo();
		info.book = bookT;
		synchronized (mCache) {
			if (mCache.containsKey(bookT)) {
				CoversHolder ch = mCache.get(bookT);
				if (ch != null) {
					info.coverPath = ch.getCoverPath(coverSizes);
					info.coverNoGenerated = ch.isCoverNoGenerated();
				}
			}
		}
		return info;
	}

	/**
	 * Sets the covers folder.
	 * 
	 * @param context
	 *            the new covers folder
	 */
	private void setCoversFolder(Context context) {

		// Private files; the launcher reads the covers through CoverProvider.
		mDirectoryThumbnail = context.getDir("appwidgets_thumbs", Context.MODE_PRIVATE);
		if (mDirectoryThumbnail != null) {
			Utils.cleanDirectory(mDirectoryThumbnail);
		}
	}

	/**
	 * Notify book cache change.
	 * 
	 * @param chacheChangeAction
	 *            the chache change action
	 */
	private void notifyBookCacheChange(String chacheChangeAction) {

		mContext.sendBroadcast(new Intent(chacheChangeAction).setPackage(mContext.getPackageName()));
	}

	/**
	 * Sends an operation message to the work thread.
	 * 
	 * @param what
	 *            the message what
	 * @param operationId
	 *            the operation id
	 * @param objectId
	 *            the object type id
	 * @param object
	 *            the object
	 */
	private void operation(int what, int operationId, int objectId, Object object) {
		// Messages are dropped without notice until the work thread has created its handler.
		if (mThreadHandler != null) {
			Message msg = mThreadHandler.obtainMessage();
			msg.what = what;
			msg.arg1 = operationId;
			msg.arg2 = objectId;
			msg.obj = object;
			mThreadHandler.sendMessage(msg);
		}
	}

	/**
	 * Verify and add to cache.
	 * 
	 * @param generatorStruct
	 *            the generator struct
	 */
	private void verifyAndAddToCache(GeneratorStruct generatorStruct) {

		CoversHolder coversHolder;
		synchronized (this) {
			// Runs on the work thread; an existing holder is reused so larger covers are not made
			// twice.
			if (mHalted)
				return;
		}
		if ((coversHolder = mCache.get(generatorStruct.bookT)) != null) {
			addToCache(generatorStruct, coversHolder);
		} else {
			addToCache(generatorStruct, new CoversHolder());
		}
	}

	/**
	 * Adds the to cache.
	 * 
	 * @param generatorStruct
	 *            the generator struct
	 * @param coverHolder
	 *            the cover holder
	 */
	private void addToCache(GeneratorStruct generatorStruct, CoversHolder coverHolder) {

		// The bitmap is made before the halt check; if halted meanwhile, its file is deleted and
		// nothing is cached.
		generateBitmap(generatorStruct, coverHolder);
		synchronized (this) {
			if (mHalted) {
				coverHolder.cleanTotal();
				return;
			}
		}
		synchronized (mCache) {
			mCache.put(generatorStruct.bookT, coverHolder);
		}
	}

	/**
	 * Adds the bitmap.
	 * 
	 * @param source
	 *            the source
	 * @param generatorStruct
	 *            the generator struct
	 * @param coversHolder
	 *            the covers holder
	 * @param coverSources
	 *            the cover sources
	 */
	private void addBitmap(Bitmap source, GeneratorStruct generatorStruct,
			CoversHolder coversHolder, CoverSizes coverSources) {

		if (coverSources == null) {
			// Without requested sizes, the size of the bitmap itself is recorded.
			coverSources = new CoverSizes(source.getWidth(), source.getHeight());
		}
		// Names come from the current time in milliseconds; two covers written in the same
		// millisecond get the same name.
		String path = mDirectoryThumbnail.getAbsolutePath() + '/' + System.currentTimeMillis() + ".png";
		try {
			Utils.bitmapToFile(source, new File(path));
			coversHolder.putCoverPath(coverSources, path, generatorStruct.configurator.getWidget());
		} catch (IOException e) {
		}
	}

	/**
	 * Finalize work thread handler.
	 */
	private void finalizeWorkThreadHandler() {
		// Polls every 100 ms until run() has published the looper.
		while (mMyLooper == null) {
			synchronized (this) {
				try {
					wait(100);
				} catch (InterruptedException e) {
				}
			}
		}
		// With no handler nothing else can reset the instance, so it is reset here.
		if (mThreadHandler == null) {
			if (mDirectoryThumbnail != null) {
				Utils.cleanDirectory(mDirectoryThumbnail);
			}
			synchronized (AppwidgetCoversLoader.class) {
				sInstance = null;
			}
		} else {
			// Queued cover work is dropped so the end message runs next.
			mThreadHandler.removeMessages(MSG_WHAT_ADD);
			operation(MSG_WHAT_END, OPERATION_END_WORK, OBJ_EMPTY, null);
		}
	}

	/**
	 * Generate bitmap.
	 * 
	 * @param generatorStruct
	 *            the generator struct
	 * @param coversHolder
	 *            the cover holder
	 */
	void generateBitmap(GeneratorStruct generatorStruct, CoversHolder coversHolder) {

		Bitmap bitmap = null;
		BookT book = generatorStruct.bookT;
		String[] paths;
		CoverSizes coverSizes = null;
		// books with errors get no cover
		if (book.getErrorCount() != 0) {
			coversHolder.setCoverNoGenerated(true);
			return;
		}
		CacheAppWidgetConfigurator configurator = generatorStruct.configurator;
		coverSizes = configurator.getCoverSizes();
		boolean isCoverExist = coversHolder.isCoverExist(coverSizes);
		if (!isCoverExist) {
			// get local cover part
			paths = book.getPaths();
			// Without a connected generator or a book path nothing is marked, so a later call can
			// try again.
			if (mGeneratorThumbnail != null && paths != null && paths.length != 0) {
				byte[] data = null;
				try {
					// Tries each path of the book until one gives bytes that decode into a bitmap.
					for (String path : paths) {
						data = mGeneratorThumbnail.generate(path, coverSizes, false);
						if (data == null) {
							continue;
						}
						bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
						if (bitmap != null)
							break;
					}
				} catch (RemoteException e) {
					Log.e(Defines.TAG, "RemoteException e book=" + book);
					return;
				} catch (NullPointerException e) {
					return;
				}
				if (bitmap != null) {
					// Very short images are centred on a white canvas of full height; for example
					// height 100 with h 400 is drawn at y 150.
					if (bitmap.getHeight() < coverSizes.h / 3) {
						Bitmap tbitmap = bitmap;
						bitmap = Bitmap.createBitmap(bitmap.getWidth(), coverSizes.h, bitmap.getConfig());
						Canvas canvas = new Canvas(bitmap);
						canvas.drawColor(Color.WHITE);
						canvas.drawBitmap(tbitmap, 0, (coverSizes.h - tbitmap.getHeight()) / 2, null);
						tbitmap.recycle();
					}
					// Adds 8 pixels each way for the shadow frame; the cover is drawn at offset
					// (4, 3) inside it.
					Bitmap dst = Bitmap.createBitmap(bitmap.getWidth() + 8, bitmap.getHeight() + 8, bitmap
							.getConfig());
					Canvas canvas = new Canvas(dst);
					NinePatch np = new NinePatch(mNinePatchCover, mNinePatchCover.getNinePatchChunk(),
							"XML 9-patch");
					Rect bounds = new Rect(0, 0, dst.getWidth(), dst.getHeight());
					np.draw(canvas, bounds);

					canvas.drawBitmap(bitmap, 4, 3, null);
					addBitmap(dst, generatorStruct, coversHolder, coverSizes);
					dst.recycle();
					bitmap.recycle();
				} else {
					// No path gave an image, so the book is marked and not tried again.
					coversHolder.setCoverNoGenerated(true);
				}
			} else {
				Log.e(Defines.TAG, "mGeneratorThumbnail =" + mGeneratorThumbnail + " paths=" + paths);
			}
		} else {
			// One more widget shows the cover already made.
			coversHolder.mCoverInfo.ref++;
		}
	}

	/**
	 * The Class CoversHolder.
	 */
	private static class CoversHolder {

		/**
		 * Holds one cover per book; a request for a larger size replaces it.
		 */
		private CoverInfo mCoverInfo;

		private boolean coverNoGenerated;

		public CoversHolder() {
			mCoverInfo = new CoverInfo();
			coverNoGenerated = false;
		}

		boolean isCoverNoGenerated() {
			return coverNoGenerated;
		}

		void setCoverNoGenerated(boolean coverNoGenerated) {
			this.coverNoGenerated = coverNoGenerated;
		}

		/**
		 * A cover counts only when its size is at least the requested one and its file still
		 * exists.
		 */
		boolean isCoverExist(CoverSizes coverSizes) {

			if (mCoverInfo.coverSizes != null && mCoverInfo.coverSizes.compareTo(coverSizes) >= 0
					&& mCoverInfo != null && !TextUtils.isEmpty(mCoverInfo.coverPath))
				return (new File(mCoverInfo.coverPath)).exists();

			return false;
		}

		void putCoverPath(CoverSizes coverSizes, String coverPath, ReaderAppWidgetsType readerAppWidgetsType) {
			if (!TextUtils.isEmpty(coverPath)) {
				// Replaces the stored cover when none is usable or the new size is larger; the old
				// file is deleted.
				if (!isCoverExist(coverSizes) || mCoverInfo.coverSizes == null
						|| mCoverInfo.coverSizes.compareTo(coverSizes) < 0) {
					// The widgets that showed the old cover show this one, and so does the one
					// that asked for it.
					int ref = mCoverInfo.ref;
					mCoverInfo.clean();
					mCoverInfo.ref = ref + 1;
					mCoverInfo.coverSizes = coverSizes;
					mCoverInfo.coverPath = coverPath;
				}
			}
		}

		void cleanRef() {
			mCoverInfo.ref--;
			// Never goes below 0; at 0 the cover file is deleted.
			if (mCoverInfo.ref <= 0) {
				mCoverInfo.ref = 0;
				mCoverInfo.clean();
			}
		}

		/**
		 * The requested size is not used; the one stored cover is returned.
		 */
		String getCoverPath(CoverSizes coverSizes) {
			return mCoverInfo.coverPath;
		}

		boolean isEmpty() {
			return !mCoverInfo.exist();
		}

		void cleanTotal() {
			mCoverInfo.clean();
		}

		static class CoverInfo {
			int ref;
			CoverSizes coverSizes;
			String coverPath;

			CoverInfo() {
				ref = 0;
			}

			/**
			 * Deletes the cover file but keeps the path and sizes.
			 */
			void clean() {
				ref = 0;
				if (!TextUtils.isEmpty(coverPath)) {
					File file = new File(coverPath);
					if (file.exists())
						file.delete();
				}
			}

			boolean exist() {
				boolean exist = false;
				if (!TextUtils.isEmpty(coverPath)) {
					File file = new File(coverPath);
					exist = file.exists();
				}
				return exist;
			}
		}
	}

	/**
	 * The Class MyThreadHandler.
	 * 
	 * 
	 */
	@SuppressLint("HandlerLeak")
	private class MyThreadHandler extends Handler {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MSG_WHAT_ADD:
				if (msg.arg1 == OPERATION_ADD_TO_CACHE) {
					if (msg.arg2 == OBJ_GENERATOR_STRUCT && msg.obj != null) {
						verifyAndAddToCache((GeneratorStruct) msg.obj);
					}
				} else if (msg.arg1 == OPERATION_ADD_TO_CACHE_CANCEL) {
					notifyBookCacheChange((String) msg.obj);
				}
				break;
			case MSG_WHAT_END:
				if (mDirectoryThumbnail != null) {
					Utils.cleanDirectory(mDirectoryThumbnail);
				}
				synchronized (AppwidgetCoversLoader.class) {
					sInstance = null;
				}
				// Ends Looper.loop so the work thread exits.
				mMyLooper.quit();
				break;
			}
		}
	}

	private static class GeneratorStruct {
		CacheAppWidgetConfigurator configurator;
		BookT bookT;
	}

	public boolean isCoverExist(BookT book, CacheAppWidgetConfigurator configurator) {
		// Reads the cache without the mCache lock.
		CoversHolder coversHolder = mCache.get(book);
		if (coversHolder == null) {
			return false;
		}
		return coversHolder.isCoverExist(configurator.getCoverSizes());
	}

}
