/*
 * Coordinates the book library screen on its looper thread. It keeps an in-memory cover cache and
 * a book cache keyed by id, plus per-content-context state: the id window, adapter, visibility and
 * sort/filter. It asks RequestBooksHandler and ThumbnailHandler for books and covers, and handles
 * the messages that carry book results and shortcut thumbnails back to it. Initialization finishes
 * only after all three of setRequestBooksHandler, setThumbnailHandler and setLibraryFabric have
 * been called. It also opens books, builds launcher shortcuts, binds services for other handlers,
 * and listens to scanner and download broadcasts between onResume and onPause.
 */
package com.cyvevo.bookstall;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.ScannerState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.cache.BookCacheIds;
import com.cyvevo.bookstall.dialog.OpenBookCorruptedAlertDialogFragment;
import com.cyvevo.bookstall.dialog.OpenBookWithDialogFragment;
import com.cyvevo.bookstall.fabric.LibraryAbstractFabric;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.info.ObtainThumbnail;
import com.cyvevo.bookstall.info.ResponseThumbnail;
import com.cyvevo.bookstall.info.SingleBookUpdater;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.OnFilterSortingChangeListeners;
import com.cyvevo.bookstall.interfaces.TypeDisplay;
import com.cyvevo.bookstall.interfaces.TypeViewContent;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UiHandler extends Handler implements OnFilterSortingChangeListeners, ContentContext.IReineterContentContextChangeListener, OpenBookCorruptedAlertDialogFragment.OnOpenBookCorruptedAlertDialogFragmentListener {

	/**
	 * Message codes read in handleMessage; the bind and unbind codes are sent by bindService and
	 * unbindService when they are called off the looper thread, so the actual binding always
	 * happens on this handler's thread.
	 */
	public static final int MSG_RESPONSE_BOOKT_INFO = 501;
	public static final int MSG_BIND_SERVICE = 502;
	public static final int MSG_UNBIND_SERVICE = 503;

	/**
	 * Action codes passed to the fabric's onHandleAction; KEY_SCAN_FORCE_USER is the Bundle key
	 * sent with SCAN_FORCE_COMPLETED, holding whether scanForce had started the scan.
	 */
	public static class Actions {
		public final static int SCAN_FORCE_STARTED = 1;
		public final static int SCAN_FORCE_COMPLETED = 2;
		public final static int SCAN_WORK = 3;

		public final static String KEY_SCAN_FORCE_USER = "isScanForceUser";
	}

	private Activity mActivity;
	/**
	 * Set to true only by the shortcut paths that finish the activity after setting a result;
	 * callers read it through isSetResultForActivityBeforeFinish.
	 */
	private boolean mSetResultForActivityBeforeFinish;

	private FragmentManager mFragmentManager;

	/**
	 * FULL_STATE makes createShortcut use the DIALOG origin; any other state uses LAUNCHER.
	 */
	private LibraryState mLibraryState;

	// type of covers
	private TypeDisplay mTypeDisplay = TypeDisplay.COLOR;

	private RequestBooksHandler mRequestBooksHandler;
	private ThumbnailHandler mThumbnailHandler;
	private SingleBookUpdater mSingleBookUpdater;

	private LibraryAbstractFabric mLibraryAbstractFabric;

	// cache of bitmap - ram
	private LruCache<BookT, Bitmap> mBitmapCache;

	/**
	 * Pending book intent, held while thumbnail work stops; realOpenBook starts it either at once
	 * or from onThumbnailThreadWaited, then sets it back to null.
	 */
	private Intent mOpenBookIntent;
	
	private IScanInfoClient mScanInfoClient;
	
	/**
	 * True from scanForce until the scan-complete broadcast reports it to the fabric and clears
	 * it.
	 */
	private boolean mIsScanForce;

	// available ContentContext
	private EnumSet<ContentContext> mContentContexts = EnumSet.noneOf(ContentContext.class);
	/**
	 * Indexed by ContentContext ordinal; a slot stays null for any context the fabric does not
	 * list as supported, and slots are filled once by createAndSetContentContexts.
	 */
	private ContentContextInside[] mContentInsides = new ContentContextInside[ContentContext.VALUES.length];

	/**
	 * Books keyed by id; each context's BookCacheIds maps list positions to these ids. onStop
	 * clears it.
	 */
	private LongSparseArray<BookT> mBookCache = new LongSparseArray<BookT>();

	public UiHandler(Activity activity, FragmentManager fragmentManager, LibraryState libraryState) {
		this.mActivity = activity;
		mSetResultForActivityBeforeFinish = false;
		this.mFragmentManager = fragmentManager;
		this.mLibraryState = libraryState;

		// The cache budget is one sixth of the heap limit, in kilobytes; for example, a 64 MB
		// limit gives 65536 KB, and 65536 / 6 = 10922 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 6;
		this.mBitmapCache = new LruCache<BookT, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(BookT key, Bitmap value) {
				// A null or recycled bitmap still counts as one unit, so every entry has a weight.
				if (value == null || value.isRecycled()) {
					return 1;
				}
				// The cache size will be measured in kilobytes rather than
				// number of items.
				final int bitmapSize = value.getRowBytes() * value.getHeight() / 1024;
				// Bitmaps under 1 KB round down to 0 and are counted as 1 instead.
				return bitmapSize == 0 ? 1 : bitmapSize;
			}

		};

		// Binds the scanner callback service as soon as the handler exists;
		// mScannerServiceConnection fills mScanInfoClient, and destroy unbinds it.
		Intent scanIntent = new Intent("ch.garrebex.books.dataholder.action.BIND_SCANNER_CLIENT_CALLBACK", null, mActivity, ReaderDataService.class);
		activity.bindService(scanIntent, mScannerServiceConnection, Context.BIND_AUTO_CREATE);
	}

	// ///////////////////////////
	// ///////// Handler ////////
	// ///////////////////////////
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_RESPONSE_BOOKT_INFO:
			if (msg.obj instanceof ObtainBook) {
				onBooksObtained((ObtainBook) msg.obj);
			}
			// The thumbnail handler is told the book cache changed even when the message object is
			// not an ObtainBook.
			mThumbnailHandler.bookCacheChange();
			break;
		// Thumbnail reply for a shortcut request. The image is scaled to the launcher icon size,
		// and a null image gives a null cover, so createShotcut falls back to the default icon
		// resource. The requester's handler is notified before the shortcut is built.
		case 10001:
			ResponseThumbnail rsp = (ResponseThumbnail) msg.obj;
			Bitmap bitmap = rsp.image == null ? null : getScaledIconBitmap(rsp.image, GlobalUtils.getLauncherIconSize(mActivity));
			CreateShortcut createShortcut = rsp.obtainThumbnail.createShortcut;
			if (createShortcut.handler != null) {
				Message.obtain(createShortcut.handler, createShortcut.msgHandlerResultShortcut).sendToTarget();
			}
			createShotcut(new CreateShortcut(createShortcut, bitmap));
			break;
		case MSG_BIND_SERVICE:
			BindStruct bs = (BindStruct) msg.obj;
			bindServiceInternally(bs);
			break;
		case MSG_UNBIND_SERVICE:
			BindStruct bs1 = (BindStruct) msg.obj;
			unbindServiceInternally(bs1);
			break;
		}
	}

	// //////////////////////////////////
	// inner functions & Methods block//
	// //////////////////////////////////

	public IScanInfoClient getScanInfoClient() {
		return mScanInfoClient;
	}

	/**
	 * Identity of one bind request. The hash is computed once from the same three fields that
	 * equals compares, so the contains checks on mServiceConnections find duplicates.
	 */
	private static class BindStruct {
		final Intent intent;
		final ServiceConnection serviceConnection;
		final AnotherThreadHandler threadHandler;
		final int hashCode;

		BindStruct(Intent intent, ServiceConnection serviceConnection, AnotherThreadHandler threadHandler) {
			this.intent = intent;
			this.serviceConnection = serviceConnection;
			this.threadHandler = threadHandler;
			final int prime = 31;
			int result = 1;
			// All three constructor arguments must be non-null, because their hashCode is called
			// here.
			result = prime * result + intent.hashCode();
			result = prime * result + serviceConnection.hashCode();
			result = prime * result + threadHandler.hashCode();
			hashCode = result;
		}

		@Override
		public int hashCode() {
			return hashCode;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;

			if (getClass() != obj.getClass())
				return false;
			BindStruct other = (BindStruct) obj;

			if (!intent.equals(other.intent))
				return false;
			if (!serviceConnection.equals(other.serviceConnection))
				return false;
			if (!threadHandler.equals(other.threadHandler))
				return false;
			return true;
		}

	}

	public LibraryState getLibraryState() {
		return mLibraryState;
	}

	LongSparseArray<BookT> getBookCache() {
		return mBookCache;
	}

	/**
	 * The slot for the context must already exist, which means the context is supported and
	 * createAndSetContentContexts has run.
	 */
	int getStartVisiblePosition(ContentContext contentContext) {
		ContentContextInside cci = mContentInsides[contentContext.ordinal()];
		return cci.bookCacheIds.getStartVisible();
	}

	int getEndVisiblePosition(ContentContext contentContext) {
		ContentContextInside cci = mContentInsides[contentContext.ordinal()];
		return cci.bookCacheIds.getEndVisible();
	}

	BookCacheIds getBookCache(ContentContext contentContext) {
		return mContentInsides[contentContext.ordinal()].bookCacheIds;
	}

	public SingleBookUpdater getSingleBookUpdater() {
		return mSingleBookUpdater;
	}

	/**
	 * The lookup uses only the book; the result is null when the cover was never cached, was
	 * evicted, or was cleared by onStop or destroy.
	 */
	public Bitmap getCoverFromCache(int position, BookT book, ContentContext contentContext) {
		Bitmap image = null;
		image = mBitmapCache.get(book);
		return image;
	}

	public boolean isThumbnailExist(BookT book) {
		// check from memory cache of covers
		Bitmap image = mBitmapCache.get(book);
		if (image != null) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps an existing entry; the new bitmap is dropped when a cover is already cached for the
	 * book.
	 */
	public void addCoverToCache(BookT book, Bitmap bitmap) {
		if (!isThumbnailExist(book)) {
			mBitmapCache.put(book, bitmap);
		}
	}

	/**
	 * Requests a cover with cache use enabled, for a list position; the result is handled by the
	 * thumbnail handler rather than returned here.
	 */
	public void addWaitingImage(int position, ContentContext contentContext, CoverSizes coverSizes, BookT book) {
		ObtainThumbnail obtainThumbnail = new ObtainThumbnail(contentContext, true);
		obtainThumbnail.book = book;
		obtainThumbnail.position = position;
		obtainThumbnail.coverSizes = coverSizes;
		mThumbnailHandler.obtainThumb(obtainThumbnail);
	}

	/**
	 * Position -1 marks a request not tied to a list row; the result is addressed to sender with
	 * msgResultProcessId as the message code.
	 */
	public void getAsyncImage(BookT book, ContentContext contentContext, CoverSizes cs, Handler sender, int msgResultProcessId, boolean isUseCashe) {
		ObtainThumbnail obtainThumbnail = new ObtainThumbnail(contentContext, isUseCashe);
		obtainThumbnail.book = book;
		obtainThumbnail.position = -1;
		obtainThumbnail.coverSizes = cs;
		obtainThumbnail.toHandler = sender;
		obtainThumbnail.toHandlerWhat = msgResultProcessId;
		mThumbnailHandler.obtainThumb(obtainThumbnail);
	}

	public void setTypeDisplay(TypeDisplay typeDisplay) {
		this.mTypeDisplay = typeDisplay;
	}

	public TypeDisplay getTypeDisplay() {
		return mTypeDisplay;
	}

	public void clearContetContextResources(ContentContext contentContext) {
		ContentContextInside cci = mContentInsides[contentContext.ordinal()];
		cci.clearResources();
	}

	/**
	 * Any cached cover for the book is removed first, so a response with a null image leaves the
	 * book uncached. The adapter refresh is posted so it runs on this handler's thread.
	 */
	public void responseForRequestThumbnail(final ResponseThumbnail rtmb) {
		final BookT book = rtmb.obtainThumbnail.book;
		if (book != null) {
			Bitmap bitmap = mBitmapCache.get(book);
			if (bitmap != null) {
				mBitmapCache.remove(book);
			}
			if (rtmb.image != null) {
				mBitmapCache.put(rtmb.obtainThumbnail.book, rtmb.image);
				ContentContext contentContext = rtmb.obtainThumbnail.contentContext;
				final ContentContextInside cci = mContentInsides[contentContext.ordinal()];
				post(new Runnable() {

					@Override
					public void run() {
						if (cci.adapter != null) {
							cci.adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	/**
	 * Each of the three setters calls the readiness check, so the order does not matter: whichever
	 * completes the set triggers initialization.
	 */
	public void setRequestBooksHandler(RequestBooksHandler requestBooksHandler) {
		this.mRequestBooksHandler = requestBooksHandler;
		checkFullSettingNeedMembersAndSetupListeners();
	}

	public void setThumbnailHandler(ThumbnailHandler searchHandler) {
		this.mThumbnailHandler = searchHandler;
		checkFullSettingNeedMembersAndSetupListeners();
	}

	public void setLibraryFabric(LibraryAbstractFabric libraryAbstractFabric) {
		this.mLibraryAbstractFabric = libraryAbstractFabric;
		checkFullSettingNeedMembersAndSetupListeners();
	}

	public Context getContext() {
		return mActivity;
	}

	/**
	 * Returns null when the context has no slot, when the position maps to id -1, or when the id
	 * is not in mBookCache.
	 */
	public BookT getBookFromCache(ContentContext contentContext, int position) {
		BookT book = null;
		ContentContextInside cci = mContentInsides[contentContext.ordinal()];
		if (cci != null) {
			long id = cci.bookCacheIds.get(position);
			if (id != -1) {
				book = mBookCache.get(id);
			}
		}
		return book;
	}

	/**
	 * When setVisibleRange returns true, a request is built from the context's current sort/filter
	 * state and sent, but only if the request is non-null.
	 */
	public void setVisiblePositions(int startPosition, int endPosition, ContentContext contentContext, BaseAdapter adapter) {
		ContentContextInside cci = mContentInsides[contentContext.ordinal()];
		if (cci.adapter != adapter) {
			cci.adapter = adapter;
		}
		BookCacheIds bookCacheIds = cci.bookCacheIds;
		// Only the result of setVisibleRange decides whether the request is built; the adapter is
		// replaced only when a different one is passed in.
		if (bookCacheIds.setVisibleRange(startPosition, endPosition)) {
			ObtainBook obtainBooks = bookCacheIds.makeBookRequest(cci.sortFilterState);
			if (obtainBooks != null) {
				mRequestBooksHandler.obtainBooksAsync(obtainBooks);
			}
		}
	}

	/**
	 * Synchronized because the setters may be called from different threads;
	 * endViewsInitialization is always run on the looper thread, either directly or through post.
	 */
	private synchronized void checkFullSettingNeedMembersAndSetupListeners() {
		if (mRequestBooksHandler != null && mThumbnailHandler != null && mLibraryAbstractFabric != null) {

			if (inMainThread()) {
				endViewsInitialization();
			} else {
				post(new Runnable() {
					public void run() {
						endViewsInitialization();
					}
				});
			}
		}
	}

	/**
	 * True when the caller runs on this handler's looper thread.
	 */
	private boolean inMainThread() {
		return getLooper().getThread() == Thread.currentThread();
	}

	/**
	 * SingleBookUpdater is created before the content contexts, and the fabric's endInitialization
	 * is called last, after the slots exist.
	 */
	private void endViewsInitialization() {

		mSingleBookUpdater = new SingleBookUpdater(this, mRequestBooksHandler);

		createAndSetContentContexts();
		mLibraryAbstractFabric.endInitialization();
	}

	/**
	 * Runs only while the set is empty, so the slots are built once; the fabric's starting context
	 * then becomes the visible one.
	 */
	private void createAndSetContentContexts() {
		// all ContentContext and set to Handler
		if (mContentContexts.isEmpty() && mLibraryAbstractFabric != null) {
			ContentContext[] contentContextSupport = mLibraryAbstractFabric.getContentContextSupport();
			for (ContentContext cc : contentContextSupport) {
				mContentContexts.add(cc);
				ContentContextInside cci = new ContentContextInside(cc);
				mContentInsides[cc.ordinal()] = cci;
			}
			setCurrentContentContext(mLibraryAbstractFabric.getStartedContentContext());
		}
	}

	public Set<ContentContext> getAllContentContexts() {
		return mContentContexts;
	}

	/**
	 * Builds a fresh set from the slots flagged visible; the result is not backed by the handler's
	 * state.
	 */
	public Set<ContentContext> getVisibleContentContexts() {
		EnumSet<ContentContext> vis = EnumSet.noneOf(ContentContext.class);
		for (ContentContextInside cci : mContentInsides) {
			if (cci != null && cci.isVisible) {
				vis.add(cci.contentContext);
			}
		}
		return vis;
	}

	/**
	 * After this, only one context is visible: the given one if it has a slot, otherwise the
	 * fabric's started context.
	 */
	private void setCurrentContentContext(ContentContext contentContext) {
		boolean v = false;
		for (ContentContextInside cci : mContentInsides) {
			if (cci != null) {
				cci.isVisible = contentContext == cci.contentContext;
				v |= cci.isVisible;
			}
		}
		if (!v) {
			ContentContext sup = mLibraryAbstractFabric.getStartedContentContext();
			ContentContextInside cci = mContentInsides[sup.ordinal()];
			cci.isVisible = true;
		}

	}

	/**
	 * Returns false when the cover for the book at this position is already cached, or when the
	 * context has no slot. Otherwise it returns true for positions from startVisible-1 through
	 * endVisible; for example, with start 10 and end 20, positions 9 to 20 are waiting.
	 */
	boolean isThumbnailWaiting(int position, ContentContext contentContext) {
		boolean waiting = false;
		ContentContextInside cci = mContentInsides[contentContext.ordinal()];
		if (cci != null && cci.bookCacheIds != null) {
			long bookId = cci.bookCacheIds.get(position);
			if (bookId != -1) {
				BookT book = mBookCache.get(bookId);
				if (book != null && mBitmapCache.get(book) != null) {
					return waiting;
				}
			}
			waiting = position >= cci.bookCacheIds.getStartVisible() - 1 && position <= cci.bookCacheIds.getEndVisible();
		}
		return waiting;
	}

	// ////////////////////////////////
	// ContentContextChangeListener //
	// ////////////////////////////////

	@Override
	public void reinitContentContext(ContentContext contentContext) {
		// Builds the slots first if initialization has not yet created them.
		if (mContentContexts.isEmpty()) {
			createAndSetContentContexts();
		}
		setCurrentContentContext(contentContext);
	}

	// ////////////////////////////////
	// Filter and sorting methods //
	// ////////////////////////////////

	public void onTypeViewContentChange(ContentContext contentContext, TypeViewContent typeViewContent) {
		if (mLibraryAbstractFabric != null) {
			ContentContextInside cci = mContentInsides[contentContext.ordinal()];
			if (cci == null) {
				createAndSetContentContexts();
				cci = mContentInsides[contentContext.ordinal()];
			}
			// Pending thumbnail requests are cleared whenever the fabric is set.
			mThumbnailHandler.clearLastRequests();
		}

	}

	@Override
	public void onFilterOrSortingChange(SortFilterState sortFilterState, ContentContext contentContext, boolean force) {
		if (sortFilterState != null && contentContext != null && mRequestBooksHandler != null && mThumbnailHandler != null) {
			ContentContextInside cci = mContentInsides[contentContext.ordinal()];
			// Reloads only when forced or when the new state differs from the stored copy.
			if (cci != null && (force || !sortFilterState.equals(cci.sortFilterState))) {
				filterChange(cci, sortFilterState);
			}
		}
	}

	public void recreateListContentForFilter(ContentContext contentContext) {
		ContentContextInside cci = mContentInsides[contentContext.ordinal()];
		if (cci != null) {
			filterChange(cci, cci.sortFilterState);
		}
	}

	private void filterChange(ContentContextInside cci, SortFilterState sortFilterState) {
		if (cci != null && sortFilterState != null) {
			// Stores a clone, which is the state the next onFilterOrSortingChange compares
			// against.
			cci.sortFilterState = sortFilterState.clone();
			cci.bookCacheIds.reset();
			// Passing -1 with true resets the adapter size until the initial response reports the
			// total.
			mLibraryAbstractFabric.setSizeAdapter(-1, cci.contentContext, true);
			obtainBooks(cci, sortFilterState);
		}
	}

	private void addNewBooks(ContentContextInside cci, SortFilterState sortFilterState) {
		obtainBooks(cci, sortFilterState);
	}

	private void obtainBooks(ContentContextInside cci, SortFilterState sortFilterState) {
		if (cci != null && sortFilterState != null) {
			ObtainBook obtainBooks = cci.bookCacheIds.makeInitialBookRequest(sortFilterState);
			mRequestBooksHandler.obtainBooksAsync(obtainBooks);
		}
	}

	/**
	 * Only a response whose version equals the context's current BookCacheIds version is applied;
	 * any other is dropped. The adapter size is set only for an initial request.
	 */
	private void onBooksObtained(ObtainBook rqst) {
		BookCacheIds bookCacheIds = getBookCache(rqst.contentContext);
		int version = bookCacheIds.getVersion();
		if (version == rqst.version) {
			if (rqst.initialize) {
				mLibraryAbstractFabric.setSizeAdapter(rqst.result_total_books, rqst.contentContext, false);
			}
			bookCacheIds.setBooks(rqst);
			ContentContextInside cci = mContentInsides[rqst.contentContext.ordinal()];
			BaseAdapter adapter = cci.adapter;
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The loop may remove entries while iterating, which CopyOnWriteArrayList allows because it
	 * iterates over a snapshot. Any exception from unbinding the scanner connection is ignored.
	 */
	public void destroy() {
		mBitmapCache.evictAll();
		mLibraryAbstractFabric.onQuit();
		for (BindStruct bs : mServiceConnections) {
			unbindServiceInternally(bs);
		}
		try {
			mActivity.unbindService(mScannerServiceConnection);
		} catch (Exception e) {
		}
	}

	public LibraryAbstractFabric getFabric() {
		return mLibraryAbstractFabric;
	}

	/**
	 * Uses the first path that exists. A book with a nonzero error count goes through the
	 * corrupted-book dialog, which reports back through onOpenBook with the same show flag. When
	 * no path exists, a forced scan starts instead.
	 */
	public void openBook(BookT book, boolean show) {
		File file = prepareOpenBook(book);
		if (file != null) {
			if (book.getErrorCount() == 0L) {
				if (show) {
					openBookWith(file);
				} else {
					openBookForce(file);
				}
			} else {
				OpenBookCorruptedAlertDialogFragment dlg = OpenBookCorruptedAlertDialogFragment.newInstance(book.getTitle(), file.getAbsolutePath(), show);
				dlg.show(mFragmentManager, "OpenBookCorruptedAlertDialogFragment");
			}
		} else {
			// file not found, launch the file scan
			scanForce();
		}
	}

	/**
	 * Returns the first existing file in path order, or null when the book is null, has no paths,
	 * or none of them exist.
	 */
	private File prepareOpenBook(BookT book) {
		File file = null;
		if (book != null) {
			String[] paths = book.getPaths();
			if (paths != null && paths.length != 0) {
				for (String path : paths) {
					File checkFile = new File(path);
					if (checkFile.exists()) {
						file = checkFile;
						break;
					}
				}
			}
		}
		return file;
	}

	/**
	 * Files ending in .acsm, checked case-insensitively, go to any handler through the browsable
	 * and default categories. Every other file goes to the named reader activity in this package,
	 * with single-top and reorder-to-front flags.
	 */
	public void openBookForce(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String ext = Utils.getFileExtension(file.getAbsolutePath());
		String mimeType = GlobalUtils.getMimeType(ext);
		intent.setDataAndType(Uri.fromFile(file), mimeType);
		if (!file.getName().toLowerCase(Locale.ENGLISH).endsWith(".acsm")) {
			intent.setComponent(new ComponentName(mActivity, "com.cyvevo.bookviewer.ReaderActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else {
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
		}
		openBook(intent);
	}

	private void openBookWith(File file) {
		OpenBookWithDialogFragment dlg = OpenBookWithDialogFragment.newInstance(file.getAbsolutePath());
		dlg.show(mFragmentManager, "OpenBookWithDialogFragment");
	}

	@Override
	public void onOpenBook(String bookPath, boolean show) {
		if (show) {
			openBookWith(new File(bookPath));
		} else {
			openBookForce(new File(bookPath));
		}
	}

	/**
	 * The flag is set before the fabric is told the scan started, so its value is already true
	 * during that callback.
	 */
	public void scanForce() {
		GA_TrackerCommands.buttonPress(GA_TrackerName.LibraryScan);
		GlobalUtils.launchBookscannerServiceForce(mActivity);
		mIsScanForce = true;
		mLibraryAbstractFabric.onHandleAction(UiHandler.Actions.SCAN_FORCE_STARTED, null);
	}
	
	public boolean isScanForce() {
		return mIsScanForce;
	}

	/**
	 * A RemoteException from the scanner service is ignored; nothing happens when the service is
	 * not connected.
	 */
	public void stopScan() {
		if (mScanInfoClient != null) {
			try {
				mScanInfoClient.stopScan();
			} catch (RemoteException e) {

			}
		}
	}

	/**
	 * Stores the intent, frees the caches and stops thumbnail work. If the thumbnail thread is
	 * already waiting, the book opens now; otherwise onThumbnailThreadWaited opens it later.
	 */
	public void openBook(Intent intent) {
		mOpenBookIntent = intent;
		onStop();
		mThumbnailHandler.onStop();
		if (mThumbnailHandler.isStateWaiting()) {
			realOpenBook();
		}
	}

	/**
	 * Adapters are only touched on the looper thread; calls from other threads are posted.
	 */
	public void notifyDataChanged() {
		if (inMainThread()) {
			notifyDataChangedInternally();
		} else {
			post(new Runnable() {

				@Override
				public void run() {
					notifyDataChangedInternally();
				}
			});
		}
	}

	private void notifyDataChangedInternally() {
		Set<ContentContext> visibleContentContexts = getVisibleContentContexts();
		for (ContentContext contentContext : visibleContentContexts) {
			ContentContextInside cci = mContentInsides[contentContext.ordinal()];
			if (cci.adapter != null) {
				cci.adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * If no activity can handle the intent, thumbnail work is restarted; the pending intent is
	 * cleared in every case.
	 */
	private void realOpenBook() {
		if (mOpenBookIntent != null) {
			try {
				mActivity.startActivity(mOpenBookIntent);
			} catch (ActivityNotFoundException e) {
				mThumbnailHandler.onStart();
			}
		}
		mOpenBookIntent = null;
	}

	void onThumbnailThreadWaited() {
		realOpenBook();
	}

	/**
	 * Frees covers and books only; the per-context id windows in BookCacheIds are left as they
	 * are.
	 */
	void onStop() {
		mBitmapCache.evictAll();
		mBookCache.clear();
	}

	private List<BindStruct> mServiceConnections = new CopyOnWriteArrayList<>();

	/**
	 * An equal request, with the same intent, connection and handler, is ignored.
	 * bindServiceInternally checks again, because a posted message may arrive after another bind
	 * of the same request.
	 */
	void bindService(Intent bindIntent, ServiceConnection sc, AnotherThreadHandler handler) {
		BindStruct bs = new BindStruct(bindIntent, sc, handler);
		if (!mServiceConnections.contains(bs)) {
			if (inMainThread()) {
				bindServiceInternally(bs);
			} else {
				Message.obtain(this, UiHandler.MSG_BIND_SERVICE, 0, 0, bs).sendToTarget();
			}
		}

	}

	/**
	 * Matches on the connection alone and takes the first match.
	 */
	void unbindService(ServiceConnection sc) {
		BindStruct bs = null;
		for (BindStruct bindStruct : mServiceConnections) {
			if (bindStruct.serviceConnection.equals(sc)) {
				bs = bindStruct;
				break;
			}
		}
		if (bs != null) {
			if (inMainThread()) {
				unbindServiceInternally(bs);
			} else {
				Message.obtain(this, UiHandler.MSG_UNBIND_SERVICE, 0, 0, bs).sendToTarget();
			}
		}

	}

	private void bindServiceInternally(BindStruct bs) {
		if (!mServiceConnections.contains(bs)) {
			mActivity.bindService(bs.intent, bs.serviceConnection, Activity.BIND_AUTO_CREATE);
			mServiceConnections.add(bs);
		}

	}

	/**
	 * Removes the entry before calling onPreUnbind and unbinding; an IllegalArgumentException from
	 * unbindService is swallowed.
	 */
	private void unbindServiceInternally(BindStruct bs) {
		if (mServiceConnections.contains(bs)) {
			mServiceConnections.remove(bs);
			bs.threadHandler.onPreUnbind(bs.serviceConnection);
			try {
				mActivity.unbindService(bs.serviceConnection);
			} catch (IllegalArgumentException e) {

			}
		}
	}

	/**
	 * The launch intent points at the book's first existing path; if no path exists, creation is
	 * cancelled. A LAUNCHER request returns the shortcut as the activity result and finishes. Any
	 * other origin broadcasts the install action with duplicates disallowed.
	 */
	void createShotcut(CreateShortcut createShotcut) {
		String bookTitle = getShortcutName(createShotcut.book);

		Intent launchReaderIntent = new Intent(Intent.ACTION_VIEW);
		launchReaderIntent.addCategory(Intent.CATEGORY_BROWSABLE);
		launchReaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
		launchReaderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		boolean bookExist = false;
		String[] paths = createShotcut.book.getPaths();
		if (paths != null && paths.length > 0) {
			for (String path : paths) {
				File bookFile = new File(path);
				if (bookFile.exists()) {
					bookExist = true;
					String bookExt = Utils.getFileExtension(bookFile.getName());
					String mimeType = GlobalUtils.getMimeType(bookExt);
					launchReaderIntent.setDataAndType(Uri.fromFile(bookFile), mimeType);
					break;
				}
			}
			if (!bookExist) {
				cancelShortcutCreate(createShotcut.from);
				return;
			}
		} else {
			cancelShortcutCreate(createShotcut.from);
			return;
		}

		Intent shortcutIntent = new Intent();
		if (createShotcut.from != CreateShortcut.From.LAUNCHER) {
			shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		}

		if (createShotcut.cover != null) {
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, createShotcut.cover);
		} else {
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
					Intent.ShortcutIconResource.fromContext(mActivity, R.drawable.sa_shortcut_default_cover));
		}

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchReaderIntent);

		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, bookTitle);

		if (createShotcut.from == CreateShortcut.From.LAUNCHER) {
			mActivity.setResult(Activity.RESULT_OK, shortcutIntent);
			mSetResultForActivityBeforeFinish = true;
			mActivity.finish();
		} else {
			shortcutIntent.putExtra("duplicate", false); // not allow
															// duplicate
			mActivity.sendBroadcast(shortcutIntent);
		}

	}

	public boolean isSetResultForActivityBeforeFinish() {
		return mSetResultForActivityBeforeFinish;
	}

	/**
	 * Falls back from title to author to the file name of the first path, and then to an empty
	 * string; for example, a book with no title or author and path /books/a.epub gives a.epub.
	 */
	public static String getShortcutName(BookT book) {
		String bookTitle = "";

		bookTitle = book.getTitle();
		if (TextUtils.isEmpty(bookTitle)) {
			bookTitle = book.getAuthor();
			if (TextUtils.isEmpty(bookTitle)) {
				String[] paths = book.getPaths();
				if (paths != null && paths.length != 0) {
					String book_path = paths[0];
					File bookFile = new File(book_path);
					bookTitle = bookFile.getName();
				} else {
					bookTitle = "";
				}
			}
		}

		return bookTitle;
	}

	/**
	 * A LAUNCHER request ends the activity with RESULT_CANCELED; any other origin only shows a
	 * toast.
	 */
	private void cancelShortcutCreate(CreateShortcut.From from) {
		if (from == CreateShortcut.From.LAUNCHER) {
			mActivity.setResult(Activity.RESULT_CANCELED);
			mSetResultForActivityBeforeFinish = true;
			mActivity.finish();
		} else {
			Toast.makeText(mActivity, R.string.shortcut_not_created, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Per-context state: the id window, the adapter that setVisiblePositions last registered, the
	 * visibility flag, and the last applied sort/filter state, which stays null until the first
	 * filter change.
	 */
	private static class ContentContextInside {
		final BookCacheIds bookCacheIds;
		final ContentContext contentContext;
		BaseAdapter adapter;
		boolean isVisible;
		SortFilterState sortFilterState;

		ContentContextInside(ContentContext cc) {
			contentContext = cc;
			bookCacheIds = new BookCacheIds(contentContext);
		}

		void clearResources() {
			bookCacheIds.reset();
		}
	}
	
	
	/**
	 * A start broadcast notifies the fabric. A new-book broadcast reloads visible contexts, while
	 * hidden ones are reset and queued with the fabric for reinit. Any other action reloads
	 * content the same way, after first reporting completion for the complete action.
	 */
	private BroadcastReceiver mScannerCompleteReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if (action.equals("ch.garrebex.bookscanner.action.BOOK_SCANNER_START")) {
				mLibraryAbstractFabric.onHandleAction(UiHandler.Actions.SCAN_FORCE_STARTED, null);
			} else if (action.equals("ch.garrebex.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK")) {
				for (ContentContextInside cci : mContentInsides) {
					if (cci != null) {
						if (cci.isVisible) {
							addNewBooks(cci, cci.sortFilterState);
						} else {
							cci.clearResources();
							mLibraryAbstractFabric.addWaitingReinitContentContext(cci.contentContext);
						}
					}
				}
			} else {
				if(action.equals("ch.garrebex.bookscanner.action.BOOK_SCANNER_COMPLETE")) {
					Bundle args = new Bundle();
					// The flag is read into the bundle before it is reset, so the fabric learns
					// whether this scan was user-forced.
					args.putBoolean(Actions.KEY_SCAN_FORCE_USER, mIsScanForce);
					mLibraryAbstractFabric.onHandleAction(UiHandler.Actions.SCAN_FORCE_COMPLETED, args);
					mIsScanForce = false;
				}
				reinitContent();
			}
		}
	};
	/**
	 * One receiver is registered with two filters, and the new-book filter also requires the
	 * default category; onPause removes both with a single unregisterReceiver call.
	 */
	private void registerScannerReceiver(Context context) {
		IntentFilter filter = new IntentFilter("ch.garrebex.bookscanner.action.BOOK_SCANNER_COMPLETE");
		filter.addAction("ch.garrebex.bookscanner.action.BOOK_SCANNER_START");
		context.registerReceiver(mScannerCompleteReceiver, filter);
		filter = new IntentFilter("ch.garrebex.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		context.registerReceiver(mScannerCompleteReceiver, filter);

	}

	void onPause() {
		mActivity.unregisterReceiver(mScannerCompleteReceiver);

		mActivity.unregisterReceiver(mDownloadReceiver);
	}

	/**
	 * The download filter matches only file-scheme data. Content is reloaded on every resume.
	 */
	void onResume() {
		registerScannerReceiver(mActivity);

		IntentFilter downloadFilter = new IntentFilter("ch.garrebex.intent.action.DOWNLOAD_COMPLETED");
		downloadFilter.addDataScheme("file");
		mActivity.registerReceiver(mDownloadReceiver, downloadFilter);

		reinitContent();
	}

	/**
	 * Skips contexts that never had a sort/filter state applied. Visible contexts request books
	 * again, and hidden ones are reset and left for the fabric to reinit.
	 */
	private void reinitContent() {
		for (ContentContextInside cci : mContentInsides) {
			if (cci != null && cci.sortFilterState != null) {
				if (cci.isVisible) {
					addNewBooks(cci, cci.sortFilterState);
				} else {
					cci.clearResources();
					mLibraryAbstractFabric.addWaitingReinitContentContext(cci.contentContext);
				}
			}
		}
	}

	/**
	 * When the scanner reports it is working but not in the file-scan state, SCAN_WORK is posted
	 * to the fabric. A RemoteException is only logged.
	 */
	private ServiceConnection mScannerServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mScanInfoClient = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("BookStall", "onServiceConnected");
			mScanInfoClient = IScanInfoClient.Stub.asInterface(service);
			try {

				ScannerState state = ScannerState.valueOf(mScanInfoClient.getScannerState());
				boolean mScanWork = mScanInfoClient.isScannerWork();
				if (mScanWork && state != ScannerState.WORK_FILE_SCAN) {
					post(new Runnable() {

						@Override
						public void run() {							
							mLibraryAbstractFabric.onHandleAction(UiHandler.Actions.SCAN_WORK, null);
						}
					});
				}

			} catch (RemoteException e) {
				Log.d("BookStall", "RemoteException", e);
				e.printStackTrace();
			}
		}
	};

	/**
	 * Shows a toast with the downloaded file's name; intents without data are ignored.
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Uri filePathUri = intent.getData();
			if (filePathUri != null) {

				File file = new File(filePathUri.getPath());
				Toast.makeText(mActivity, mActivity.getString(R.string.garrebex_download_complete, file.getName()), Toast.LENGTH_LONG).show();
			}
		}
	};

	/**
	 * Scales the longer side to targetSize and centres the result on a transparent square; for
	 * example, 300x450 with a target of 96 gives s = 96/450, a 64x96 image drawn at (16, 0).
	 */
	private Bitmap getScaledIconBitmap(Bitmap bitmap, int targetSize) {
		float height = bitmap.getHeight();
		float width = bitmap.getWidth();
		/* Scale is the factor for the Bitmap to scale to the target size. */
		final float s = ((float) targetSize) / (Math.max(height, width));
		int tW = (int) (width * s);
		int tH = (int) (height * s);
		Bitmap tScaledBitmap = Bitmap.createScaledBitmap(bitmap, tW, tH, false);
		/*
		 * Now create a new pre scaled Bitmap with exact the size of the icon.
		 * To center the Bitmap it's drawn at the correct coordinates.
		 */
		Bitmap result = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
		Canvas copy = new Canvas(result);
		copy.drawColor(0);
		copy.drawBitmap(tScaledBitmap, (targetSize - tW) / 2, (targetSize - tH) / 2, null);
		return result;
	}

	/**
	 * Returns true when the shortcut was built at once or the book is null, and false when no
	 * cover was available and the thumbnail handler was asked to fetch one. A null cover argument
	 * is first looked up in the cache.
	 */
	public boolean createShortcut(BookT book, Bitmap cover, Handler handler, int msgHandlerResultShortcut) {
		boolean bIsLaunchApp = false;
		if (book != null) {
			int launcherIconSize = GlobalUtils.getLauncherIconSize(mActivity);

			CreateShortcut createShortcut;
			if (cover == null) {
				cover = mBitmapCache.get(book);
			}
			CreateShortcut.From from = mLibraryState == LibraryState.FULL_STATE ? CreateShortcut.From.DIALOG : CreateShortcut.From.LAUNCHER;
			if (cover != null) {
				cover = getScaledIconBitmap(cover, launcherIconSize);
				createShortcut = new CreateShortcut(cover, book, launcherIconSize, from, handler, msgHandlerResultShortcut);
				createShotcut(createShortcut);
				bIsLaunchApp = true;
			} else {
				createShortcut = new CreateShortcut(null, book, launcherIconSize, from, handler, msgHandlerResultShortcut);
				mThumbnailHandler.createShortcut(createShortcut);
			}
		} else {
			bIsLaunchApp = true;
		}
		return bIsLaunchApp;
	}

}
