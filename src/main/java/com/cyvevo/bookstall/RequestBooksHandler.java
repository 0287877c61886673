/*
 * Runs the library's book queries on a background looper against a bound remote service, and hands
 * the results back to the UI handler. The constructor starts the bind. Each message then blocks in
 * waitBooksRequest until the connection publishes the service, so requests sent early simply wait.
 * Results that touch the shelf are posted to the UI handler, which fills its book cache before the
 * answer is dispatched. A static counter shared by all instances makes the last disconnecting
 * screen close the database.
 */
package com.cyvevo.bookstall;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.info.GetTagCallbackHandlerObject;
import com.cyvevo.bookstall.info.ObtainBook;
import com.cyvevo.bookstall.info.SetTagStruct;

/**
 * Serves the library's book queries on its own looper through the BooksRequest service: windows
 * of book ids with their BookT records, tag reads and writes, and deleted-file notices.
 */
public class RequestBooksHandler extends AnotherThreadHandler {
	private static final int MSG_OBTAIN_BOOKS = 1001;
	private static final int MSG_SET_TAG = 1003;
	private static final int MSG_GET_TAG = 1004;
	private static final int MSG_FILE_DELETED = 1005;

	/**
	 * Guards mBooksRequest and the quit flag; waiters sleep on it until the connection arrives or
	 * the handler quits.
	 */
	private final Object mSync = new Object();
	private BooksRequest mBooksRequest;
	/** The library screens of this process that share its one database session; the last one closes it. */
	private static int sSessions;

	/**
	 * The service binds asynchronously, so mBooksRequest is still null here and any message queued
	 * now waits for it.
	 */
	public RequestBooksHandler(Looper looper, UiHandler uiHandler) {
		super(looper, uiHandler);
		Intent intent = new Intent(uiHandler.getContext(), ReaderDataService.class);
		intent.setAction(ReaderDataService.ACTION_BIND_BOOK_REQUEST);
		uiHandler.bindService(intent, mConnection, this);
		uiHandler.setRequestBooksHandler(this);
	}

	public void obtainBooksAsync(ObtainBook obtainBook) {
		sendMessageSelf(MSG_OBTAIN_BOOKS, 0, 0, obtainBook);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		BooksRequest br = waitBooksRequest();
		if (br == null) {
			return;
		}
		// A nonzero err after a call means that call failed; each case checks it before using the
		// results.
		RpcErrorState err = new RpcErrorState();
		try {
			switch (msg.what) {
			case MSG_OBTAIN_BOOKS:
				obtainBooks(br, (ObtainBook) msg.obj, err);
				break;
			case MSG_SET_TAG: {
				final SetTagStruct st = (SetTagStruct) msg.obj;
				br.setTag(st.book.getId(), st.bookTag.getNativeOrdinal(), st.value, true, err);
				if (err.err == 0) {
					// the shelf keeps showing the cached record, so it takes the new value too
					mUiHandler.post(new Runnable() {
						public void run() {
							st.book.update(st.bookTag, st.value);
							mUiHandler.notifyDataChanged();
						}
					});
				}
				break;
			}
			case MSG_GET_TAG: {
				GetTagCallbackHandlerObject gt = (GetTagCallbackHandlerObject) msg.obj;
				// A request without a book skips the query, so msgCallbackObj is left as the
				// caller set it.
				BookT[] books = gt.book == null ? null : br.getRealBooks(new long[] { gt.book.getId() }, true, err);
				if (err.err == 0 && books != null && books.length == 1 && books[0] != null) {
					gt.msgCallbackObj = getTagValue(books[0], gt);
				}
				// The reply is sent even when the query failed, so the caller always hears back
				// unless a RemoteException is thrown first.
				Message.obtain(gt.handlerCallback, gt.msgWhat, gt).sendToTarget();
				break;
			}
			case MSG_FILE_DELETED:
				br.fileWasDeleted((String) msg.obj, true, err);
				break;
			}
		} catch (RemoteException e) {
			Log.e("BookStall", "RequestBooksHandler " + msg.what, e);
		}
	}

	private static Object getTagValue(BookT book, GetTagCallbackHandlerObject gt) {
		switch (gt.tag) {
		case TAG_ANNOTATION:
			return book.getAnnotation();
		case TAG_PUBLISHER:
			return book.getPublisher();
		case TAG_IS_FAVORITE:
			return book.isFavorite();
		default:
			return null;
		}
	}

	/**
	 * Fills the request with the ids of its window (the total count too for an initial request),
	 * puts their records into the UiHandler's book cache and sends the answer back on the UI
	 * thread. A failed query leaves the request unanswered.
	 */
	private void obtainBooks(BooksRequest br, final ObtainBook ob, RpcErrorState err) throws RemoteException {
		if (ob.initialize) {
			int total = br.getCountBooks(ob.sortFilterState, true, err);
			if (err.err != 0) {
				return;
			}
			ob.result_total_books = total;
			// The window shrinks to the total: size 50 with 12 matching books becomes 12.
			ob.size = Math.min(ob.size, total);
		}
		// A window of size 0 asks the service nothing and yields an empty result.
		long[] ids = ob.size > 0 ? br.getBooks(ob.offset, ob.size, ob.sortFilterState, true, err) : new long[0];
		if (err.err != 0 || ids == null) {
			return;
		}
		final BookT[] books = ids.length > 0 ? br.getRealBooks(ids, true, err) : new BookT[0];
		if (err.err != 0 || books == null) {
			return;
		}
		ob.result_books_ids = ids;
		// The service may return fewer ids than asked for, so size follows the ids actually
		// received.
		ob.size = Math.min(ob.size, ids.length);
		// The cache is filled before the answer goes out, and dispatchMessage runs the answer at
		// once on the UI thread, so the receiver already finds every record.
		mUiHandler.post(new Runnable() {
			public void run() {
				for (BookT book : books) {
					if (book != null) {
						mUiHandler.getBookCache().put(book.getId(), book);
					}
				}
				mUiHandler.dispatchMessage(Message.obtain(mUiHandler, UiHandler.MSG_RESPONSE_BOOKT_INFO, ob));
			}
		});
	}

	/** Blocks the looper until the service is connected; null once the handler has quit. */
	private BooksRequest waitBooksRequest() {
		synchronized (mSync) {
			// The loop tests again after each wake, since notifyAll also fires when the handler
			// quits.
			while (mBooksRequest == null && !mQuited) {
				try {
					mSync.wait();
				} catch (InterruptedException e) {
					return null;
				}
			}
			return mQuited ? null : mBooksRequest;
		}
	}

	@Override
	protected void onQuit() {
		synchronized (mSync) {
			mSync.notifyAll();
		}
		// Waiters are woken first, so a blocked message returns null instead of waiting on a
		// service that is being unbound.
		mUiHandler.unbindService(mConnection);
	}

	@Override
	public void onPreUnbind(ServiceConnection serviceConnection) {
		synchronized (mSync) {
			// Only a handler that got connected counts down, and the one that brings the count to
			// zero closes the database.
			if (mBooksRequest != null && --sSessions == 0) {
				try {
					mBooksRequest.closeDb(new RpcErrorState());
				} catch (RemoteException e) {
					Log.e("BookStall", "closeDb", e);
				}
			}
			mBooksRequest = null;
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			BooksRequest br = BooksRequest.Stub.asInterface(service);
			try {
				// A failed open is only logged; the service is published anyway.
				br.openDb(new RpcErrorState());
			} catch (RemoteException e) {
				Log.e("BookStall", "openDb", e);
			}
			synchronized (mSync) {
				mBooksRequest = br;
				sSessions++;
				// Wakes every message blocked in waitBooksRequest.
				mSync.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (mSync) {
				// Later messages block again until a new connection arrives.
				mBooksRequest = null;
			}
		}
	};
}
