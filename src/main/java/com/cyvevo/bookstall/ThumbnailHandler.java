/*
 * Serves book cover thumbnails on a dedicated looper thread. Requests wait in a shared collection,
 * and a stored cover is read from a bound storage service when one exists; otherwise the book goes
 * to a consumer thread that asks a bound generator service to render one. Finished bitmaps pass
 * through a response thread, which delivers each one either to the UI handler or to the handler
 * named in the request. When no request is pending, the loop pre-generates covers for rows just
 * beyond the visible range, then for every cached book without a stored cover. Pausing and service
 * availability gate all three threads through wait/notify, both on the shared collection and on
 * per-service lock objects.
 */
package com.cyvevo.bookstall;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.GeneratorThumbnail;
import com.cyvevo.books.dataholder.GeneratorThumbnailService;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.books.dataholder.ThumbnailStorage;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.ThumbnailSrc;
import com.cyvevo.bookstall.behavior.BaseEventBehaviorHandler;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.bookstall.info.ObtainThumbnail;
import com.cyvevo.bookstall.info.ResponseThumbnail;
import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Handler for the thumbnail looper. A single MSG_GET_THUMB message runs handleObtainThumb, a loop
 * that holds that looper until it returns.
 */
public class ThumbnailHandler extends AnotherThreadHandler {

    /**
     * MSG_GET_THUMB with arg1 equal to OP_THUMBNAIL is the only message handled here; every
     * message also goes to the superclass first.
     */
    private final static int MSG_GET_THUMB = 1001;
    private final static int OP_THUMBNAIL = 2001;
    /**
     * True while a MSG_GET_THUMB is queued or its loop is running. New requests send a message
     * only while it is false, and the loop returns once clearLastRequests resets it.
     */
    private boolean mIsMessageSended = false;

    /**
     * Both service proxies are null until their connection callback runs, and again after a
     * disconnect or binder death; the loop serves nothing until both are set.
     */
    private GeneratorThumbnail mGeneratorThumbnail;
    private ThumbnailStorage mThumbnailStorage;
    /** The library screens of this process that share its one cover database session; the last one closes it. */
    private static int sStorageSessions;
    /**
     * Set by onStop and cleared by onStart; while it is set, the loop and background generation
     * stop.
     */
    private boolean mPaused = false;
    private CoverSizes coverSizes;
    private GeneratedConsumerThread mGeneratedConsumerThread = new GeneratedConsumerThread();
    private BaseEventBehaviorHandler mBehaviorHandler;
    /**
     * Pending requests, supplied by the behavior handler. It also serves as the monitor that every
     * wake-up of the loop notifies, so each add is followed by notifyAll.
     */
    private Collection<ObtainThumbnail> mWaitHandleCollection;
    /**
     * IDs of snapshotted books not yet checked for a stored cover during background filling; it is
     * refilled only after it empties.
     */
    private Set<Long> mBooks = new TreeSet<Long>();
    /**
     * Starts true so that the first idle pass takes a snapshot of every book cache.
     */
    private boolean mCacheChange = true;
    /**
     * Per-context snapshot of book IDs. An entry is overwritten with -1 once that book has been
     * handled, so later passes skip it.
     */
    private Map<ContentContext, long[]> mGeneratedBooks = new TreeMap<ContentContext, long[]>();

    /**
     * Registers with the UI handler and starts the consumer thread before binding. The binds
     * complete later through the connection callbacks, so requests can queue before either service
     * is ready.
     */
    public ThumbnailHandler(Looper thumbnailLooper, UiHandler uiHandler, CoverSizes coverSizes) {
        super(thumbnailLooper, uiHandler);
        mGeneratedConsumerThread.start();
        this.coverSizes = coverSizes;
        uiHandler.setThumbnailHandler(this);
        mBehaviorHandler = uiHandler.getFabric().getBehaviorHandler();
        mWaitHandleCollection = mBehaviorHandler.getSynchronizedCollectionForThumbs();
        bindThumbsGenerator();
        bindThumbStorage();
        mResponseThread = new ResponseThread();
        mResponseThread.start();

    }

    /**
     * Called from the constructor, and again by the storage death recipient to bind a fresh
     * connection.
     */
    private void bindThumbStorage() {
        Intent bindThumbStorage = new Intent(mUiHandler.getContext(),
                ReaderDataService.class);

        bindThumbStorage
                .setAction("ch.garrebex.books.dataholder.action.BIND_THUMBNAIL_STORAGE");
        mUiHandler.bindService(bindThumbStorage, mThumbnailStorageConnection, this);
    }

    /**
     * Called from the constructor, and again by the generator death recipient to bind a fresh
     * connection.
     */
    private void bindThumbsGenerator() {
        Intent bindGenerator = new Intent(mUiHandler.getContext(),
                GeneratorThumbnailService.class);

        bindGenerator
                .setAction("ch.garrebex.books.dataholder.action.BIND_THUMBNAIL_GENERATOR");
        mUiHandler.bindService(bindGenerator, mThumbGeneratorConnection, this);
    }

    @Override
    public void handleMessage(Message msg) {
        // Any exception from the long-running loop is logged here instead of reaching the looper.
        try {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_GET_THUMB:
                    if (msg.arg1 == OP_THUMBNAIL) {
                        handleObtainThumb();
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("BookStall", "Error handling message "+msg, e);
        }
    }

    /**
     * True while the loop is blocked in one of its waits; isStateWaiting reads it under the same
     * monitor.
     */
    private boolean mWaited = true;

    @SuppressWarnings("ThrowablePrintedToSystemOut")
    private void handleObtainThumb() {
        //noinspection InfiniteLoopStatement
        while (true) {
            synchronized (mWaitHandleCollection) {
                mWaited = false;
                // Each wait sits inside a while because any notifyAll on the shared monitor wakes
                // it, whether from a request, a connection or a resume.
                if (mThumbnailStorage == null || mGeneratorThumbnail == null) {
                    mWaited = true;
                    mUiHandler.onThumbnailThreadWaited();
                    while (mThumbnailStorage == null || mGeneratorThumbnail == null) {
                        try {
                            mWaitHandleCollection.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mWaited = false;
                }
                if (mPaused) {
                    mWaited = true;
                    mUiHandler.onThumbnailThreadWaited();
                    while (mPaused) {
                        try {
                            mWaitHandleCollection.wait();
                        } catch (InterruptedException e) {

                        }
                    }
                    mWaited = false;
                }
            }
            // An empty queue triggers background work. A true result means that work stopped early
            // because of a pause, a new request or lost storage, so the loop restarts to re-check
            // its gates.
            if (mWaitHandleCollection.isEmpty()) {
                if (mQuited || !mIsMessageSended) {
                    return;
                }

                if (generateAndPushCoverBeforehand() || generateCoversToCoverDb()) {
                    continue;
                }
                synchronized (mWaitHandleCollection) {
                    mWaited = true;
                    mUiHandler.onThumbnailThreadWaited();
                    // Reached only when background work found nothing to do; the loop then sleeps
                    // until obtainThumb or createShortcut adds a request.
                    while (mWaitHandleCollection.isEmpty()) {
                        try {
                            mWaitHandleCollection.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    mWaited = false;
                }
            }
            if (mQuited || !mIsMessageSended) {
                return;
            }
            // Handles one request per iteration, so the gates are re-checked between requests.
            WhileState ws = handleThumbnailFromWaitingCollection();
            //noinspection ConstantConditions
            if (ws == WhileState.RETURN || mQuited || !mIsMessageSended) {
                return;
            }
        }

    }

    /**
     * Only marks the caches as changed; a new snapshot is taken after the current mBooks set has
     * been drained.
     */
    public void bookCacheChange() {
        mCacheChange = true;
    }

    /**
     * Queues generation, for storage only, of covers missing from the cover database. It returns
     * true when stopped by continueBeforehandGeneration and false when there was nothing left to
     * queue.
     */
    private boolean generateCoversToCoverDb() {
        UiHandler handler = mUiHandler;
        Set<ContentContext> ccs = handler.getAllContentContexts();
        // A new snapshot is taken only when the previous set of IDs is used up and a cache change
        // was reported.
        if (mBooks.isEmpty() && mCacheChange) {
            mGeneratedBooks.clear();
            for (ContentContext cc : ccs) {
                long[] snap = handler.getBookCache(cc).getSnapshotBooksIds();
                if (snap != null) {
                    mGeneratedBooks.put(cc, snap);
                    for (int i = 0; i < snap.length; i++) {
                        long id = snap[i];
                        // Negative IDs are skipped; -1 is also the marker written back for books
                        // already handled.
                        if (id >= 0) {
                            mBooks.add(id);
                        }
                    }
                }
            }
        }
        mCacheChange = false;
        if (!mBooks.isEmpty()) {
            // Visible contexts come first, followed by every other context not already listed, so
            // on-screen books are filled before hidden ones.
            List<ContentContext> ccList = new ArrayList<ContentContext>(handler.getVisibleContentContexts());
            for (ContentContext cc : ccs) {
                if (!ccList.contains(cc)) ccList.add(cc);
            }
            for (ContentContext cc : ccList) {
                // Checked before every context and every book, so a real request or a pause
                // interrupts the pass at once.
                if (!continueBeforehandGeneration()) return true;

                long[] cache = mGeneratedBooks.get(cc);
                if (cache == null) continue;
                for (int i = 0; i < cache.length; i++) {
                    if (!continueBeforehandGeneration()) return true;

                    long id = cache[i];
                    if (id >= 0) {
                        BookT book = handler.getBookCache().get(id);
                        if (book != null) {
                            // Books with a nonzero error count are left in mBooks untouched and
                            // are skipped on every pass.
                            if (book.getErrorCount() != 0) {
                                continue;
                            }
                            String[] pathes = book.getPaths();
                            if (pathes != null) {
                                // Marks the slot handled. The contains check ensures that a book
                                // appearing in several contexts is queued only once.
                                cache[i] = -1;
                                if (!mBooks.contains(id)) continue;
                                mBooks.remove(id);
                            } else continue;
                            GeneratedStruct gs;
                            if (mThumbnailStorage != null) {
                                try {
                                    synchronized (mThumbnailStorage) {
                                        RpcErrorState errorState = new RpcErrorState();
                                        // On an RPC error, a missing result or an existing cover,
                                        // the book is skipped without generating.
                                        boolean[] exists = mThumbnailStorage.coverExist(new long[]{id}, errorState);
                                        if (errorState.err != 0 || exists == null || exists[0]) {
                                            continue;
                                        }
                                        // No request is attached and addToCache is false, so the
                                        // generated cover is only written to storage;
                                        // responseCover ignores it.
                                        gs = new GeneratedStruct(null, book, coverSizes, true, false);
                                        mGeneratedConsumerThread.add(gs);
                                    }

                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
            // Returns true if the last book processed was followed by an interruption, so the
            // caller loops again instead of sleeping.
            return !continueBeforehandGeneration();
        }
        return false;
    }

    /**
     * Builds a request with the shortcut pseudo-context and a square size taken from
     * createShortcut.size. The result is delivered to the UI handler with what 10001.
     */
    void createShortcut(CreateShortcut createShortcut) {
        ObtainThumbnail obtainThumbForShortcut = new ObtainThumbnail(ContentContext.NO_CONTEXT_CREATE_SHORTCUT, false);
        obtainThumbForShortcut.createShortcut = createShortcut;
        obtainThumbForShortcut.coverSizes = new CoverSizes(createShortcut.size, createShortcut.size);
        obtainThumbForShortcut.book = createShortcut.book;
        obtainThumbForShortcut.toHandler = mUiHandler;
        obtainThumbForShortcut.toHandlerWhat = 10001;
        // Adds the request before sending the message and notifying, so the woken loop always
        // finds it.
        mWaitHandleCollection.add(obtainThumbForShortcut);
        if (!mIsMessageSended) {
            mIsMessageSended = true;
            sendMessageSelf(MSG_GET_THUMB, OP_THUMBNAIL, 0, null);
        }
        synchronized (mWaitHandleCollection) {
            mWaitHandleCollection.notifyAll();
        }
    }

    /**
     * Background work continues only while not paused, with no request pending and with storage
     * bound.
     */
    private boolean continueBeforehandGeneration() {
        return !mPaused && mWaitHandleCollection.isEmpty() && mThumbnailStorage != null;
    }

    /**
     * Pre-fetches covers for rows adjacent to each visible range, about one screen-length on each
     * side. For example, visible 10..14 gives diff 4, forward positions 15..17 and backward
     * positions 9..7. The backward range stops at 0.
     */
    private boolean generateAndPushCoverBeforehand() {
        UiHandler handler = mUiHandler;
        for (ContentContext cc : handler.getVisibleContentContexts()) {
            int startPos = handler.getStartVisiblePosition(cc);
            int endPos = handler.getEndVisiblePosition(cc);
            int diff = Math.abs(endPos - startPos);
            for (int i = endPos + 1; i < diff + endPos; i++) {
                if (!continueBeforehandGeneration()) return true;
                addCoverToCacheFromPosition(i, coverSizes, cc);
            }
            for (int i = startPos - 1; i >= 0 && i > startPos - diff; i--) {
                if (!continueBeforehandGeneration()) return true;
                addCoverToCacheFromPosition(i, coverSizes, cc);
            }
        }
        return !continueBeforehandGeneration();
    }

    /**
     * Books whose thumbnail the UI already has are skipped; the others are read from storage or
     * generated and added to the app cache.
     */
    private void addCoverToCacheFromPosition(int position,
                                             CoverSizes coverSizes, ContentContext cc) {
        BookT book = mUiHandler.getBookFromCache(cc, position);
        if (book != null) {
            if (!mUiHandler.isThumbnailExist(book)) {
                getCover(coverSizes, book, ThumbnailSrc.SRC_ANY, null, true);
            }
        }
    }

    /**
     * The labelled block lets each early exit share a single end. A request with its own handler
     * always gets a reply, possibly a null bitmap, while UI-handler requests for unusable books
     * get none.
     */
    private void getCover(CoverSizes coverSizes, BookT book, ThumbnailSrc thumbnailSrc, ObtainThumbnail obtainThumbnail, boolean addToAppCache) {
        object:
        {
            if (book.getErrorCount() != 0) {
                if (obtainThumbnail != null && obtainThumbnail.toHandler != null)
                    responseCover(obtainThumbnail, null);
                break object;
            }
            String[] pathes = book.getPaths();
            if (pathes == null) {
                if (obtainThumbnail != null && obtainThumbnail.toHandler != null)
                    responseCover(obtainThumbnail, null);
                break object;
            }
            byte[] raw = null;
            // SRC_GENERATE bypasses the stored-cover lookup and forces a fresh generation.
            if (thumbnailSrc != ThumbnailSrc.SRC_GENERATE) {
                try {
                    synchronized (mThumbnailStorageSync) {
                        // Blocks the calling thread until the storage connection sets the proxy
                        // and notifies this lock.
                        while (mThumbnailStorage == null) {
                            try {
                                mThumbnailStorageSync.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        RpcErrorState errorState = new RpcErrorState();
                        byte[] _raw = mThumbnailStorage.getCover(book
                                .getId(), errorState);
                        // On an RPC error raw stays null, so the book falls through to generation.
                        if (errorState.err == 0) {
                            raw = _raw;
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

            if (raw == null) {
                // Generated covers are written to storage unless the source was SRC_GENERATE.
                GeneratedStruct gs = new GeneratedStruct(obtainThumbnail, book, coverSizes, thumbnailSrc != ThumbnailSrc.SRC_GENERATE, addToAppCache);
                mGeneratedConsumerThread.add(gs);
            } else {
                Bitmap bm = getBitmapFromByteArray(raw);
                responseCover(obtainThumbnail, bm);
            }
        }
    }

    /**
     * Returns null when the bytes do not decode or decoding runs out of memory. When the behavior
     * handler returns a different bitmap, the decoded original is recycled, since only the
     * returned one is kept.
     */
    private Bitmap getBitmapFromByteArray(byte[] raw) {
        Bitmap result = null;
        try {
            Bitmap bm = BitmapFactory.decodeByteArray(raw, 0,
                    raw.length);
            if (bm != null) {
                Bitmap bitmap = mBehaviorHandler.onRawCoverBitmapObtained(bm);
                if (bitmap != bm) {
                    bm.recycle();
                }
                result = bitmap;
            }
        } catch (OutOfMemoryError e) {
        }

        return result;
    }

    /**
     * The behavior handler picks and removes the next request. CONTINUE tells the loop to go on;
     * RETURN ends it.
     */
    private WhileState handleThumbnailFromWaitingCollection() {
        ObtainThumbnail obtainThumbnail = mBehaviorHandler.getNextAndRemoveElementForThumb(mWaitHandleCollection);
        if (obtainThumbnail == null) {
            return WhileState.CONTINUE;
        }
        // A UI request whose row is no longer waiting for a thumbnail, for example one scrolled
        // away, is dropped; shortcut requests and requests with their own handler are always
        // served.
        if (obtainThumbnail.contentContext != ContentContext.NO_CONTEXT_CREATE_SHORTCUT
                && !mUiHandler.isThumbnailWaiting(obtainThumbnail.position,
                obtainThumbnail.contentContext)
                && obtainThumbnail.toHandler == null) {
            return WhileState.CONTINUE;
        }
        // addToDbCache selects both paths: true reads storage first and stores generated covers,
        // while false always generates and stores nothing.
        getCover(obtainThumbnail.coverSizes, obtainThumbnail.book, obtainThumbnail.addToDbCache ? ThumbnailSrc.SRC_ANY : ThumbnailSrc.SRC_GENERATE, obtainThumbnail, obtainThumbnail.addToDbCache);
        // If the queue was cleared or the handler quit during getCover, the flag is reset so that
        // the next request sends a fresh message.
        if (mQuited || !mIsMessageSended) {
            mIsMessageSended = false;
            return WhileState.RETURN;
        }
        return WhileState.CONTINUE;
    }

    private ResponseThread mResponseThread;

    /**
     * Queues the bitmap for the response thread; a null request means background work and is
     * dropped.
     */
    private void responseCover(ObtainThumbnail obtainThumbnail, Bitmap bitmap) {
        if (obtainThumbnail != null) {
            ResponseThumbnail response = new ResponseThumbnail();
            response.obtainThumbnail = obtainThumbnail;
            response.image = bitmap;
            mResponseThread.add(response);
        }
    }

    /**
     * Runs on the response thread. Requests without a target go to the UI handler; the others are
     * posted to their own handler with their own what code and the response as the object.
     */
    private void response(ResponseThumbnail response) {
        if (response.obtainThumbnail.toHandler == null) {
            mUiHandler.responseForRequestThumbnail(response);
        } else {
            Message.obtain(response.obtainThumbnail.toHandler,
                    response.obtainThumbnail.toHandlerWhat, response).sendToTarget();
        }

    }

    /**
     * Ignored after quit. The message is sent at most once until the loop ends, and notifyAll
     * wakes a loop waiting on an empty queue.
     */
    public void obtainThumb(ObtainThumbnail obtainThumbnail) {
        if (mQuited) return;
        mWaitHandleCollection.add(obtainThumbnail);
        if (!mIsMessageSended) {
            mIsMessageSended = true;
            sendMessageSelf(MSG_GET_THUMB, OP_THUMBNAIL, 0, null);
        }
        synchronized (mWaitHandleCollection) {
            mWaitHandleCollection.notifyAll();
        }

    }

    /**
     * Clears the queue and any queued message, then wakes the loop. Resetting the flag makes a
     * running loop return at its next check.
     */
    @Override
    public void clearLastRequests() {
        mWaitHandleCollection.clear();
        removeMessages(MSG_GET_THUMB);
        synchronized (mWaitHandleCollection) {
            mWaitHandleCollection.notifyAll();
        }
        mIsMessageSended = false;
    }

    /**
     * Interrupting makes each worker's wait throw, and its run method then returns.
     */
    @Override
    protected void onQuit() {
        mGeneratedConsumerThread.interrupt();
        mResponseThread.interrupt();
        mUiHandler.unbindService(mThumbGeneratorConnection);
        mUiHandler.unbindService(mThumbnailStorageConnection);
    }

    /**
     * On generator death, clears the proxy and rebinds. Threads that need the generator wait on
     * their lock until the new connection notifies.
     */
    private IBinder.DeathRecipient mGeneratorThumbnailDeathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            mGeneratorThumbnail = null;
            try {
                mUiHandler.unbindService(mThumbGeneratorConnection);
            } catch (Exception e) {
                Log.e("BookStall", "unbind exception =" + e.getMessage());
            }
            bindThumbsGenerator();
        }
    };


    /**
     * Read under the monitor that guards writes to mWaited, so the value seen is current.
     */
    boolean isStateWaiting() {
        synchronized (mWaitHandleCollection) {
            return mWaited;
        }
    }

    /**
     * Pausing the response thread also discards its undelivered responses.
     */
    @Override
    public void onStop() {
        mPaused = true;
        mResponseThread.pause(true);
        mGeneratedConsumerThread.onPause(true);
    }

    /**
     * Resumes both worker threads and wakes a loop waiting for resume.
     */
    @Override
    public void onStart() {
        mPaused = false;
        mResponseThread.pause(false);
        mGeneratedConsumerThread.onPause(false);
        synchronized (mWaitHandleCollection) {
            mWaitHandleCollection.notifyAll();
        }
    }


    /**
     * Cover sizes already registered with the generator through addClient; all of them are
     * registered again on each generator connect.
     */
    private Set<CoverSizes> mRegisteredGenerateClients = new HashSet<CoverSizes>();

    /**
     * Monitor on which code that needs the generator proxy waits until a connection notifies it.
     */
    private Object mGeneratorThumbnailSync = new Object();

    private ServiceConnection mThumbGeneratorConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mGeneratorThumbnail != null) {
                mGeneratorThumbnail.asBinder().unlinkToDeath(mGeneratorThumbnailDeathRecipient, 0);
            }
            mGeneratorThumbnail = null;
        }


        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Registers the death link and then re-registers known sizes before waking waiters, so
            // a restarted generator knows every client size before generating.
            mGeneratorThumbnail = GeneratorThumbnail.Stub.asInterface(service);
            try {
                service.linkToDeath(mGeneratorThumbnailDeathRecipient, 0);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            try {
                if (!mRegisteredGenerateClients.isEmpty()) {
                    for (CoverSizes cs : mRegisteredGenerateClients) {
                        try {
                            mGeneratorThumbnail.addClient(cs);
                        } catch (RemoteException e) {
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Wakes three kinds of waiters: generate calls waiting for the proxy, the consumer
            // thread's run loop, and the request loop's service gate.
            synchronized (mGeneratorThumbnailSync) {
                mGeneratorThumbnailSync.notifyAll();
            }
            synchronized (mGeneratedConsumerThread) {
                mGeneratedConsumerThread.notifyAll();
            }
            synchronized (mWaitHandleCollection) {
                mWaitHandleCollection.notifyAll();
            }
            mGeneratedConsumerThread.generatorInit();

        }

    };

    /**
     * For the generator, broadcasts a client-removal intent carrying this process's name, limited
     * to this app's package. For storage, it decrements the shared session count and closes the
     * database when the count reaches zero. For example, two connected handlers give a count of 2,
     * and only the second unbind closes the database.
     */
    @Override
    public void onPreUnbind(ServiceConnection serviceConnection) {

        if (mThumbGeneratorConnection.equals(serviceConnection)) {

            Intent removeClientIntent = new Intent(
                    "ch.garrebex.books.dataholder.action.REMOVE_GENERATOR_CLIENT");
            removeClientIntent
                    .putExtra("proc_name", GlobalUtils.getProcessNameByPID(android.os.Process.myPid()));
            removeClientIntent.setPackage(mUiHandler.getContext().getPackageName());
            mUiHandler.getContext().sendBroadcast(removeClientIntent);
        } else if (mThumbnailStorageConnection.equals(serviceConnection)) {
            synchronized (mThumbnailStorageConnection) {
                if (mThumbnailStorage != null && --sStorageSessions == 0) {
                    try {
                        mThumbnailStorage.closeDb(new RpcErrorState());
                    } catch (RemoteException e) {
                        e.printStackTrace();

                    }
                }
            }
        }

    }

    /**
     * On storage death, clears the proxy and rebinds; the new connection opens the database again
     * and increments the session count.
     */
    private IBinder.DeathRecipient mThumbnailStorageDeathRecipient = new IBinder.DeathRecipient() {

        @Override
        public void binderDied() {
            mThumbnailStorage = null;
            try {
                mUiHandler.unbindService(mThumbnailStorageConnection);
            } catch (Exception e) {
                Log.e("BookStall", "unbind exception =" + e.getMessage());
            }
            bindThumbStorage();
        }
    };

    /**
     * Monitor on which getCover and generate wait until the storage proxy is set.
     */
    private Object mThumbnailStorageSync = new Object();

    private ServiceConnection mThumbnailStorageConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName className) {
            if (mThumbnailStorage != null) {
                try {
                    mThumbnailStorage.asBinder().unlinkToDeath(mThumbnailStorageDeathRecipient, 0);
                } catch (Exception e) {

                }
            }
            mThumbnailStorage = null;
        }


        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            mThumbnailStorage = ThumbnailStorage.Stub.asInterface(service);
            try {
                service.linkToDeath(mThumbnailStorageDeathRecipient, 0);
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            try {
                // The cover database is opened on every connect; the process's last library screen
                // closes it in the pre-unbind callback.
                mThumbnailStorage.openDb(new RpcErrorState());
                // The count is incremented only if openDb did not throw, which keeps it matched
                // with the decrement made when unbinding.
                sStorageSessions++;
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            // Wakes getCover and generate waiting for storage, and the request loop waiting at its
            // service gate.
            synchronized (mThumbnailStorageSync) {
                mThumbnailStorageSync.notifyAll();
            }
            synchronized (mWaitHandleCollection) {
                mWaitHandleCollection.notifyAll();
            }

        }

    };

    /**
     * Delivers responses off the looper thread. It uses a stack, so the most recent response is
     * delivered first.
     */
    private class ResponseThread extends Thread {
        private Stack<ResponseThumbnail> responses = new Stack<ResponseThumbnail>();
        private boolean paused = false;

        @Override
        public void run() {
            while (!isInterrupted()) {
                synchronized (this) {
                    while (responses.isEmpty() || paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                try {
                    // The pop happens outside the lock, so a pause that clears the stack in
                    // between raises EmptyStackException, which is caught.
                    ResponseThumbnail rt = responses.pop();
                    response(rt);
                } catch (EmptyStackException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Pausing drops every queued response; delivery resumes only for responses added
         * afterwards.
         */
        void pause(boolean pause) {
            synchronized (this) {
                paused = pause;
                if (pause) {
                    responses.clear();
                }
                notifyAll();
            }
        }

        void add(ResponseThumbnail responseThumbnail) {
            synchronized (this) {
                responses.add(responseThumbnail);
                notifyAll();
            }
        }
    }

    /**
     * Performs generator calls on its own thread. Ordinary requests collect in a list, while
     * shortcut requests use a single slot that a newer one overwrites.
     */
    private class GeneratedConsumerThread extends Thread {
        List<GeneratedStruct> generateRequest = new ArrayList<GeneratedStruct>();
        GeneratedStruct generatedStructShortcut;
        boolean pause = false;

        /**
         * Calls onPause with the current value only to notify a consumer waiting for work.
         */
        synchronized void add(GeneratedStruct generatedStruct) {
            if (generatedStruct != null) {
                if (generatedStruct.obtainThumbnail == null || generatedStruct.obtainThumbnail.createShortcut == null) {
                    generateRequest.add(generatedStruct);
                } else {
                    generatedStructShortcut = generatedStruct;
                }
                onPause(pause);
            }
        }

        synchronized void onPause(boolean pause) {
            this.pause = pause;
            notifyAll();
        }

        /**
         * Called after the generator connects, to wake a consumer blocked on a null proxy.
         */
        synchronized void generatorInit() {
            onPause(pause);
        }

        @SuppressWarnings({"DanglingJavadoc", "ThrowablePrintedToSystemOut"})
        private void generate() {
            if (mGeneratorThumbnail == null) return;
            if (generateRequest.isEmpty() && generatedStructShortcut == null) return;
            GeneratedStruct gs = null;
            boolean handleShortcut = false;
            synchronized (this) {
            if (generatedStructShortcut == null) {
                for (int i = generateRequest.size() - 1; i >= 0; i--) {
                    GeneratedStruct _gs = generateRequest.get(i);
                    if (_gs == null || _gs.obtainThumbnail == null) continue;
                    if (_gs.obtainThumbnail.toHandler != null) {
                        gs = _gs;
                        generateRequest.remove(i);
                        break;
                    }
                    int position = _gs.obtainThumbnail.position;
                    ContentContext cc = _gs.obtainThumbnail.contentContext;
                    if (position >= 0) {
                        int startVisible = mUiHandler.getStartVisiblePosition(cc);
                        int endVisible = mUiHandler.getEndVisiblePosition(cc);
                        if (position >= startVisible && position <= endVisible) {
                            gs = _gs;
                            generateRequest.remove(i);
                            break;
                        }

                    }
                }
                /**
                 * no visible generated items
                 */
                if (gs == null) {
                    gs = generateRequest.remove(generateRequest.size() - 1);
                }
            } else {
                handleShortcut = true;
                gs = generatedStructShortcut;
                generatedStructShortcut = null;
            }
            }
            if (gs == null) return;
            BookT book = gs.book;
            if (book == null) {
                if (gs.obtainThumbnail != null && gs.obtainThumbnail.toHandler != null)
                    responseCover(gs.obtainThumbnail, null);
                return;
            }
            String pathes[] = book.getPaths();
            try {
                // Each cover size is registered with the generator once per set, and the set is
                // re-sent on reconnect.
                if (!mRegisteredGenerateClients.contains(gs.coverSizes)) {
                    synchronized (mGeneratorThumbnailSync) {
                        while (mGeneratorThumbnail == null) {
                            try {
                                mGeneratorThumbnailSync.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        mGeneratorThumbnail.addClient(gs.coverSizes);
                    }
                    mRegisteredGenerateClients.add(gs.coverSizes);
                }
                byte[] cover = null;
                String path = null;
                // try each path until one of them yields a cover
                for (String p : pathes) {
                    // The wait is repeated for every path, so a generator restart in the middle of
                    // the loop blocks here rather than failing.
                    synchronized (mGeneratorThumbnailSync) {
                        while (mGeneratorThumbnail == null) {
                            try {
                                mGeneratorThumbnailSync.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                        cover = mGeneratorThumbnail.generate(p, coverSizes,
                                false);
                    }
                    path = p;
                    if (cover != null) {
                        break;
                    }
                }
                Bitmap bm = null;
                if (cover != null) {
                    if (gs.addTodbStorage) {
                        synchronized (mThumbnailStorageSync) {
                            while (mThumbnailStorage == null) {
                                try {
                                    mThumbnailStorageSync.wait();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The stored priority depends on the extension of the path that
                            // produced the cover.
                            mThumbnailStorage.setCover(book.getId(), cover, ThumbnailHandler.getPriority(ThumbnailSrc.SRC_CACHE, path), new RpcErrorState());
                        }
                    }
                    bm = getBitmapFromByteArray(cover);
                    // Only background pre-fetch for adjacent rows sets addToCache, which puts the
                    // bitmap straight into the UI cover cache.
                    if (bm != null && gs.addToCache) {
                        mUiHandler.addCoverToCache(book, bm);
                    }
                } else {
                    // When no path produced a cover, a null cover is recorded in storage with the
                    // priority of the last path tried.
                    mThumbnailStorage.setCover(book.getId(), null, ThumbnailHandler.getPriority(ThumbnailSrc.SRC_CACHE, path), new RpcErrorState());
                }
                // Requests with their own handler always get a reply, possibly null; UI requests
                // get one only when a bitmap was produced.
                if ((gs.obtainThumbnail != null && gs.obtainThumbnail.toHandler != null) || bm != null) {
                    responseCover(gs.obtainThumbnail, bm);
                }
            } catch (RemoteException e) {
                // After an RPC failure the request is not re-queued; only requests with their own
                // handler get a null reply.
                e.printStackTrace();
                if (gs.obtainThumbnail != null && gs.obtainThumbnail.toHandler != null)
                    responseCover(gs.obtainThumbnail, null);
            } catch (NullPointerException e) {
                Log.e("BookStall", "nullpoinerex = " + e + " mThumbnailStorage=" + mThumbnailStorage
                        + " mGeneratorThumbnail=" + mGeneratorThumbnail);
                e.printStackTrace();
                // Puts the request back into the slot it came from, so it is tried again on the
                // next pass.
                synchronized (this) {
                    if (!handleShortcut) {
                        generateRequest.add(gs);
                    } else {
                        generatedStructShortcut = gs;
                    }
                }
            }
        }

        @Override
        public void run() {
            // Sleeps while paused, while there is no work, or while the generator is unbound.
            while (!isInterrupted()) {
                synchronized (this) {
                    // The consumer wakes when the regular queue is non-empty or a shortcut
                    // request is pending.
                    while (pause || (generateRequest.isEmpty() && generatedStructShortcut == null) || mGeneratorThumbnail == null) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
                generate();
            }
        }
    }

    /**
     * SRC_GENERATE gives 20. Otherwise the file name is checked case-insensitively: "Book.PDF"
     * gives 100 and "a.fb2" gives 50. The check is a plain suffix test with no dot, so "xepub"
     * also gives 100.
     */
    private static int getPriority(ThumbnailSrc thumbnailSrc, String filename) {

        if (thumbnailSrc == ThumbnailSrc.SRC_GENERATE) {

            return 20;
        } else {
            filename = filename.toLowerCase(Locale.getDefault());
            return filename.endsWith("epub") || filename.endsWith("pdf") ? 100 : 50;
        }
    }

    /**
     * Tells the request loop whether to keep going or to return after handling one request.
     */
    private enum WhileState {CONTINUE, RETURN}

    /**
     * One unit of work for the consumer thread. obtainThumbnail is null for background generation;
     * addTodbStorage writes the result to storage, and addToCache puts the bitmap into the UI
     * cover cache.
     */
    private class GeneratedStruct {
        final ObtainThumbnail obtainThumbnail;
        final BookT book;
        final CoverSizes coverSizes;
        final boolean addTodbStorage;
        final boolean addToCache;

        GeneratedStruct(ObtainThumbnail obtainThumbnail, BookT book, CoverSizes coverSizes, boolean addTodbStorage, boolean addToCache) {
            this.obtainThumbnail = obtainThumbnail;
            this.book = book;
            this.coverSizes = coverSizes;
            this.addTodbStorage = addTodbStorage;
            this.addToCache = addToCache;
        }
    }
}
