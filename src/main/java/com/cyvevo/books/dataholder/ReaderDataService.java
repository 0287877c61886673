/*
 * An Android service that clients both start and bind to. Each bind action returns its own binder:
 * per-process book databases, per-process thumbnail caches, a Unix-socket database server, a
 * shared string store, and a scan-status client. Database and cache calls find the caller's handle
 * by the process name derived from the calling PID, so each client process owns its own entries.
 * Scans run in the separate BookScannerService, which this service binds to. Scan requests are
 * debounced through the static handler's MSG_SCAN_DELAY message, and the scanner reports back
 * through a callback binder that updates the shared state, the counters and the package-local
 * broadcasts. Single-file scan requests wait in a set and are sent one at a time while the scanner
 * is idle.
 */
package com.cyvevo.books.dataholder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ReaderDataService extends Service {

    /**
     * Delay in milliseconds applied to a queued scan command when a wait was requested, so a burst
     * of storage or boot events turns into one scan 5000 ms after the last of them.
     */
    private static final long DELAY_MS = 5000;
    public static final String ACTION_BIND_UNIX_SOCKET_SERVER = "ch.garrebex.books.dataholder.action.BIND_UNIX_SOCKET_SERVER";
    public static final String ACTION_BIND_THUMBNAIL_STORAGE = "ch.garrebex.books.dataholder.action.BIND_THUMBNAIL_STORAGE";
    public static final String ACTION_BIND_DATA_HOLDER = "ch.garrebex.books.dataholder.action.BIND_DATA_HOLDER";
    public static final String ACTION_BIND_BOOK_REQUEST = "ch.garrebex.books.dataholder.action.BIND_BOOK_REQUEST";
    public static final String ACTION_BIND_SCANNER_CLIENT_CALLBACK = "ch.garrebex.books.dataholder.action.BIND_SCANNER_CLIENT_CALLBACK";
    public static final String ACTION_REMOVE_SOCKET_CLIENT = "ch.garrebex.books.dataholder.action.REMOVE_SOCKET_CLIENT";
    public static final String EXTRAS_PROCESS_NAME = "proc_name";
    /**
     * Message code for the debounced scan command; it is distinct from 0, the code the handler
     * uses for delayed PendingIntents.
     */
    private static final int MSG_SCAN_DELAY = 4001;
    /**
     * Static string map shared by the data-holder binder and the scan logic; the "scan.filePath"
     * key holds the file the scanner last started, and that path is handed back to startScan when
     * a scan is restarted.
     */
    private static HashMap<String, String> sData = new HashMap<>();
    private static final String TAG = "ReaderDataService";

    private long mStartScanTime;
    /**
     * The no-argument Handler constructor ties this handler to the looper of the thread that first
     * initializes the class, so both message cases run on that thread.
     */
    private static Handler sHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by runIntentDelayed: the message object is a PendingIntent, and it is
                // sent once the requested timeout has elapsed.
                case 0:
                    try{
                        PendingIntent intent = ((PendingIntent)msg.obj);
                        intent.send();
                    }catch (Exception e) {
                        Log.e(TAG,e,"Error executing pending intent");
                    }
                    break;
                // The message object is the scanner command binder captured when the message was
                // posted, which may not be the current connection.
                case MSG_SCAN_DELAY:
                    // Clearing the flag means a later reconnection posts its scan with no extra
                    // delay.
                    sSendedWaitScannerCmd = false;
                    Log.d("GarrebexBookScannerService", "--------------------------------MSG_SCAN_DELAY" +
                            " sScannerState=" + String.valueOf(sScannerState));
                    try{
                        ScannerServiceCommand ssc = (ScannerServiceCommand)msg.obj;
                        // Takes the interrupted file path out of the map so it is passed to
                        // startScan only once; it is null when no file was in progress.
                        String failed = sData.remove("scan.filePath");
                        // A dead binder is skipped here because the death recipient already
                        // rebinds and a new connection posts a fresh message.
                        if(ssc.asBinder().isBinderAlive()){
                            // Without mounted external storage a scan is stopped instead of
                            // started, and the state is left as it is.
                            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                                Log.i("GarrebexBookScannerService",
                                        "!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)");
                                ssc.stopScan();
                                break;
                            }
                            if (!ScannerState.isWork(sScannerState)) {
                                Log.i("GarrebexBookScannerService", "ssc.startScan(failed); failed=" + failed);
                                // The state is set before the remote call, so a message handled
                                // meanwhile sees the scanner as busy instead of starting a second
                                // scan.
                                sScannerState = ScannerState.SENDED_START_SCAN;
                                ssc.startScan(failed);
                            } else {
                                // a scan is already running: restart once it has finished
                                sRescanAfterFinish = true;
                                // A running single-file scan is allowed to finish;
                                // onFileWasScanned then sees the rescan flag and reposts this
                                // message. Any other running scan is stopped and the state reset
                                // to NO_WORK.
                                if (sScannerState != ScannerState.WORK_FILE_SCAN) {
                                    sScannerState = ScannerState.NO_WORK;
                                    ssc.stopScan();
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                    break;
            }
        }
    };
    /**
     * Scanner lifecycle shared through static state: NO_INIT until a bind is attempted,
     * INITIALIZED_BINDER while binding, NO_WORK once connected and idle, SENDED_START_SCAN after
     * startScan, and the WORK_* values while the callbacks report a scan.
     */
    private static ScannerState sScannerState = ScannerState.NO_INIT;
    /**
     * Set when a scan request arrives during a scan. onScanFinished and onFileWasScanned then
     * repost MSG_SCAN_DELAY instead of broadcasting completion.
     */
    private static boolean sRescanAfterFinish = false;
    /**
     * Paths waiting for a single-file scan, filled by SCANNER_SCAN_FILE start commands and the
     * scanFile binder call, and drained by checkSingleFilesScan and the scanner callbacks.
     */
    private Set<String> mSingleFilesWaitScan = new HashSet<String>();

    /**
     * Progress counters written by the scanner callbacks and read back through the scan-info
     * binder.
     */
    private int mTotalDirs = 0;
    private int mTotalFiles = 0;
    private int mScannedDirs = 0;
    private int mScannedFilesCount = 0;
    private int mFoundFiles = 0;
    /**
     * One native database server per client process name. The map is synchronized because binder
     * calls from different processes arrive on different binder threads.
     */
    private Map<String ,JniDbServer> mBookServers = Collections.synchronizedMap(new HashMap<String, JniDbServer>());
    /**
     * One thumbnail cache per client process name; per-entry calls also lock the cache itself.
     */
    private Map<String ,PbrlObjectsCache> mThumbCaches = Collections.synchronizedMap(new HashMap<String, PbrlObjectsCache>());

    /**
     * A single socket server shared by all client processes; clients are registered and removed by
     * process name.
     */
    private JniDbSocketServer mDataSocket = new JniDbSocketServer();

    /**
     * Lets another component drop a socket client by sending the process name in
     * EXTRAS_PROCESS_NAME; an intent without that extra is ignored.
     */
    private BroadcastReceiver mRemoveClientReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(ACTION_REMOVE_SOCKET_CLIENT.equals(action) && intent.hasExtra(EXTRAS_PROCESS_NAME)){
                mDataSocket.removeClient(intent.getStringExtra(EXTRAS_PROCESS_NAME));
            }

        }
    };

    /**
     * When the scanner process dies, the stale binder is cleared and any pending MSG_SCAN_DELAY is
     * dropped, because it carries that dead binder. The service then rebinds, so
     * onServiceConnected posts a new scan.
     */
    private IBinder.DeathRecipient mScannerServiceDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.e("GarrebexBookScannerService", "--------------------------------binderDied"
                    +" fail="+ sData.get("scan.filePath"));
            mScannerServiceCommandRemote = null;
            sScannerState = ScannerState.INITIALIZED_BINDER;
            sHandler.removeMessages(MSG_SCAN_DELAY);
            bindToScanner();
        }
    };
    private ScannerServiceCommand mScannerServiceCommandRemote = null;
    /**
     * True while the posted scan command is meant to wait DELAY_MS. onServiceConnected reads it to
     * keep that delay when a connection arrives in the meantime.
     */
    private static boolean sSendedWaitScannerCmd = false;

    private ServiceConnection mScannerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Resetting to NO_INIT makes the next scan request in onStartCommand bind again.
            sScannerState = ScannerState.NO_INIT;
            if (mScannerServiceCommandRemote != null){
                mScannerServiceCommandRemote.asBinder().unlinkToDeath(mScannerServiceDeathRecipient, 0);
            }
            if (mScannerServiceCommandRemote != null) {
                try {
                    mScannerServiceCommandRemote.destroy();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            mScannerServiceCommandRemote = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // The death link is set before any other call, so a scanner crash during setup
                // still triggers a rebind.
                service.linkToDeath(mScannerServiceDeathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mScannerServiceCommandRemote = ScannerServiceCommand.Stub.asInterface(service);
            try {
                // The scanner gets the socket-server binder and this service's callback binder
                // before any scan command, so progress reports from the first scan reach this
                // service.
                mScannerServiceCommandRemote.setDbSocketServer(mDbSocketServerBinder);
                mScannerServiceCommandRemote.setIpcScannerCallback(mIpcScannerCallbackBinder);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            sScannerState = ScannerState.NO_WORK;
            // Queued single files go first, but only when no interrupted file is recorded.
            // Otherwise a full scan is posted, delayed 5000 ms if a waiting command was pending
            // and immediate if not.
            if (!mSingleFilesWaitScan.isEmpty()
                    && sData.get("scan.filePath")==null) {
                checkSingleFilesScan();
            } else {
                sHandler.removeMessages(MSG_SCAN_DELAY);
                sHandler.sendMessageDelayed(Message.obtain(sHandler, MSG_SCAN_DELAY, mScannerServiceCommandRemote),
                        sSendedWaitScannerCmd ? DELAY_MS : 0);
                sSendedWaitScannerCmd = false;
            }
        }
    };

    /**
     * The state is set to INITIALIZED_BINDER before bindService, so onStartCommand stops seeing
     * NO_INIT and does not bind a second time while the connection is pending.
     */
    private void bindToScanner() {
        sScannerState = ScannerState.INITIALIZED_BINDER;
        Intent service = new Intent(ReaderDataService.this, BookScannerService.class);
        try {
            bindService(service, mScannerServiceConnection, BIND_AUTO_CREATE);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Callbacks the scanner calls over binder. fsScannerStart moves the state to WORK_FS_SCAN,
     * onStartedScan to WORK_BOOKS_SCAN, and onScanFinished and onFileWasScanned back to NO_WORK.
     */
    private IpcScannerCallback.Stub mIpcScannerCallbackBinder = new IpcScannerCallback.Stub() {
        @Override
        public void fsScannerStart() throws RemoteException {
            sScannerState = ScannerState.WORK_FS_SCAN;
            // Resets the per-scan counters; mTotalDirs is set later by onStartedScan.
            mTotalFiles = mScannedDirs = mScannedFilesCount = mFoundFiles = 0;
            // The start time is used in onScanFinished to report how long the scan took.
            mStartScanTime = System.currentTimeMillis();
            Log.d("BookStall", "fsScannerStart()");
            Log.d("GarrebexBookScannerService", "fsScannerStart()");
            // setPackage keeps the broadcast inside this app.
            sendBroadcast(new Intent("ch.garrebex.bookscanner.action.BOOK_SCANNER_START").setPackage(getPackageName()));
        }

        @Override
        public void fsFoundFiles(int totalFiles) throws RemoteException {
            // The count of files the file-system pass found, exposed through getNumFoundFiles.
            mFoundFiles = totalFiles;
            Log.d("BookStall", "fsFoundFiles() ="+totalFiles);
            Log.d("GarrebexBookScannerService", "fsFoundFiles() ="+totalFiles);
        }

        @Override
        public void fsScanEnd() throws RemoteException {
            Log.d("BookStall", "fsScanEnd() =");
            Log.d("GarrebexBookScannerService", "fsScanEnd() =");
        }

        @Override
        public void onStartedScan(int dirs, int files) throws RemoteException {
            Log.d("GarrebexBookScannerService", "onStartedScan(int dirs, int files)");
            // The totals given here are the denominators against which the scanned-dir and
            // scanned-file counters are read.
            sScannerState = ScannerState.WORK_BOOKS_SCAN;
            mTotalDirs = dirs;
            mTotalFiles = files;
        }

        @Override
        public void onStartedScanDir(String dir) throws RemoteException {
            Log.d("GarrebexBookScannerService", "onStartedScanDir dir="+dir);
            mScannedDirs++;
        }

        @Override
        public void onStartedScanFile(String failsFilePath) throws RemoteException {
            // A path that the full scan reaches is taken off the single-file queue so it is not
            // requested again.
            if (mSingleFilesWaitScan.contains(failsFilePath)) {
                mSingleFilesWaitScan.remove(failsFilePath);
            }
            // Records the file in progress; if the scanner dies before onScanFinished, the next
            // MSG_SCAN_DELAY passes this path to startScan.
            sData.put("scan.filePath", failsFilePath);
            mScannedFilesCount++;

        }

        @Override
        public void onFoundNewBooks(int add_size) throws RemoteException {
            // Tells package receivers how many new books the scanner just added.
            Intent add_intent = new Intent("ch.garrebex.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK");
            add_intent.addCategory("android.intent.category.DEFAULT");
            add_intent.putExtra("num_book_portion", add_size);
            add_intent.setPackage(getPackageName());
            sendBroadcast(add_intent);
        }

        @Override
        public void onScanFinished() throws RemoteException {
            sScannerState = ScannerState.NO_WORK;
            // A finished scan has no interrupted file, so the next startScan receives null.
            sData.remove("scan.filePath");
            // With no rescan pending, the next scan alarm is set, completion is broadcast, the
            // duration is reported in whole seconds, and queued single files start. For example, a
            // start at 1,000 ms and a finish at 61,000 ms give a diff of 60,000 and report 60.
            if (!sRescanAfterFinish) {
                sendAlarmForNextScan();
                Log.d("BookStall", "onScanFinished()");
                Log.d("GarrebexBookScannerService", "onScanFinished()");

                Intent complete_intent = new Intent("ch.garrebex.bookscanner.action.BOOK_SCANNER_COMPLETE");
                complete_intent.setPackage(getPackageName());
                sendBroadcast(complete_intent);

                long now = System.currentTimeMillis();
                long diff = now - mStartScanTime;
                GA_TrackerCommands.applicationResponse(
                        GA_TrackerName.LibraryScanning, diff / 1000);
                checkSingleFilesScan();
            } else {
                // A request arrived mid-scan, so a new scan is posted at once with the current
                // binder. The flag is cleared below on both branches.
                sHandler.sendMessageDelayed(Message.obtain(sHandler, MSG_SCAN_DELAY, mScannerServiceCommandRemote), 0);
            }
            sRescanAfterFinish = false;
        }

        @Override
        public void onFileWasScanned(String filePath) throws RemoteException {
            // A single-file scan has ended: the state returns to idle and the path leaves the
            // queue.
            sScannerState = ScannerState.NO_WORK;
            mSingleFilesWaitScan.remove(filePath);
            if (!sRescanAfterFinish) {
                // Completion is broadcast only once the queue is empty; otherwise the next queued
                // file is sent.
                if (mSingleFilesWaitScan.isEmpty()) {
                    Intent complete_intent = new Intent("ch.garrebex.bookscanner.action.BOOK_SCANNER_COMPLETE");
                    complete_intent.setPackage(getPackageName());
                    sendBroadcast(complete_intent);
                } else {
                    checkSingleFilesScan();
                }
            } else {
                sHandler.sendMessageDelayed(Message.obtain(sHandler, MSG_SCAN_DELAY, mScannerServiceCommandRemote), 0);
            }
        }
    };

    /**
     * Status view for clients: each getter returns the current counters or state, and only
     * stopScan and scanFile act on the scanner.
     */
    private final IScanInfoClient.Stub mScanInfoClientBinder = new IScanInfoClient.Stub() {
        @Override
        public int getTotalDirs() throws RemoteException {
            return mTotalDirs;
        }

        @Override
        public int getTotalFiles() throws RemoteException {
            return mTotalFiles;
        }

        @Override
        public int getScannedDirs() throws RemoteException {
            return mScannedDirs;
        }

        @Override
        public int getScannedFilesCount() throws RemoteException {
            return mScannedFilesCount;
        }

        @Override
        public void stopScan() throws RemoteException {
            Log.d("GarrebexBookScannerService", "stopScan() force");
            // With no scanner connection the stop request does nothing.
            if (mScannerServiceCommandRemote != null) {
                try {
                    mScannerServiceCommandRemote.stopScan();
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public String getScannerState() throws RemoteException {
            // Returns the enum constant name, for example "NO_WORK".
            return sScannerState.name();
        }

        @Override
        public int getNumFoundFiles() throws RemoteException {
            return mFoundFiles;
        }

        @Override
        public boolean isScannerWork() throws RemoteException {
            return ScannerState.isWork(sScannerState);
        }

        @Override
        public void scanFile(String filePath) throws RemoteException {
            // The path is queued first and sent only if the scanner is connected and idle. This
            // call does not bind the scanner, so with no connection the path waits until
            // onServiceConnected or a finishing scan calls checkSingleFilesScan.
            mSingleFilesWaitScan.add(filePath);
            checkSingleFilesScan();
        }
    };

    /**
     * String store and delayed-intent runner backed by static state, so values outlive individual
     * binder clients for the life of the process.
     */
    private final IDataHolderService.Stub mDataHolderBinder = new IDataHolderService.Stub() {
        @Override
        public void putString(String key, String value) throws RemoteException {
            sData.put(key, value);
        }

        @Override
        public String getString(String key) throws RemoteException {
            return sData.get(key);
        }

        @Override
        public void removeString(String key) throws RemoteException {
            sData.remove(key);
        }

        @Override
        public void runIntentDelayed(PendingIntent intent, long timeout) {
            // Message code 0 routes the PendingIntent to the handler case that sends it after the
            // timeout in milliseconds.
            sHandler.sendMessageDelayed(sHandler.obtainMessage(0, intent), timeout);
        }
    };

    private final DbSocketServer.Stub mDbSocketServerBinder = new DbSocketServer.Stub() {
        // Both an already-listening server and DbSocketWasCreatedException return true with err 5.
        // A fresh start returns startListen's result with err 0.
        @Override
        public boolean createSocketServer(RpcErrorState errState) throws RemoteException {
            boolean result = false;
            if (mDataSocket.serverWork()) {
                errState.err = 5;
                result = true;
            } else {
                try {
                    result = mDataSocket.startListen(GlobalUtils.getDbSocketFilePath(), GlobalUtils.getDatabaseFile());
                    errState.err = 0;
                } catch (DbSocketWasCreatedException ex) {
                    errState.err = 5;
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void addClient() throws RemoteException {
            // getCallingPid is only meaningful inside the incoming binder call, so the process
            // name is resolved before anything else.
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            mDataSocket.addClient(procName);
        }

        @Override
        public void removeClient() throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            mDataSocket.removeClient(procName);

        }
    };

    private final ThumbnailStorage.Stub mThumbnailStorageBinder = new ThumbnailStorage.Stub() {
        @Override
        public boolean[] coverExist(long[] bookIds, RpcErrorState errState) throws RemoteException {
            // Each answer is whether the caller's cache holds the book id as a decimal string key.
            // A caller that has not opened a cache gets null and err 2.
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            PbrlObjectsCache objCache = mThumbCaches.get(procName);
            boolean[] rets = null;
            if (objCache == null) {
                errState.err = 2;
            } else {
                // Locking the cache keeps concurrent calls from threads of the same process from
                // interleaving on it.
                synchronized (objCache) {
                    rets = new boolean[bookIds.length];
                    for (int i = 0; i < bookIds.length; i++) {
                        rets[i] = objCache.exist(Long.toString(bookIds[i]));
                    }
                    errState.err = 0;
                }
            }
            return rets;
        }

        @Override
        public byte[] getCover(long bookId, RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            PbrlObjectsCache objCache = mThumbCaches.get(procName);
            byte[] ret = null;
            if (objCache == null) {
                errState.err = 2;
            } else {
                synchronized (objCache) {
                    errState.err = 0;
                    ret = objCache.get(Long.toString(bookId));
                }
            }
            return ret;
        }

        @Override
        public boolean setCover(long bookId, byte[] bookData, int priority, RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            PbrlObjectsCache objCache = mThumbCaches.get(procName);
            boolean ret = false;
            if (objCache == null) {
                errState.err = 2;
            } else {
                synchronized (objCache) {
                    errState.err = 0;
                    ret = objCache.put(Long.toString(bookId), bookData, priority);
                }
            }
            return ret;
        }

        @Override
        public void openDb(RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            if (mThumbCaches.containsKey(procName)) {
                errState.err = 3;
            } else {
                PbrlObjectsCache objCache = new PbrlObjectsCache();
                objCache.init(GlobalUtils.getDbCachePath(), 30);
                mThumbCaches.put(procName, objCache);
                errState.err = 0;
            }

        }

        @Override
        public void closeDb(RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            PbrlObjectsCache objCache = mThumbCaches.remove(procName);
            if (objCache == null) {
                errState.err = 2;
            } else {
                synchronized (objCache) {
                    objCache.flash();
                    objCache.release();
                    errState.err = 0;
                }
            }
        }
    };

    /**
     * Book queries run through the caller's own database server. err is 2 with no server, 1 when
     * DbBusyExeption is thrown, and 0 on success; results stay null or false on failure.
     */
    private final BooksRequest.Stub mBooksRequestBinder = new BooksRequest.Stub() {
        @Override
        public long[] getBooks(int offset, int limit, SortFilterState sort_fulfill,
                               boolean needWaitDb, RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            JniDbServer jniDbServer = mBookServers.get(procName);
            long[] ret = null;
            if (jniDbServer == null) {
                errState.err = 2;
            } else {
                try {
                    // err is set to 0 before the call so a thrown DbBusyExeption overwrites it
                    // with 1.
                    errState.err = 0;
                    ret = jniDbServer.getBooks(offset, limit, sort_fulfill, needWaitDb);
                } catch (DbBusyExeption ex) {
                    errState.err = 1;
                }
            }
            return ret;
        }

        @Override
        public BookT[] getRealBooks(long[] bookIds, boolean needWaitDb,
                                    RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            JniDbServer jniDbServer = mBookServers.get(procName);
            BookT[] ret = null;
            if (jniDbServer == null) {
                errState.err = 2;
            } else {
                try {
                    errState.err = 0;
                    ret = jniDbServer.getBooks(bookIds, needWaitDb);
                } catch (DbBusyExeption ex) {
                    errState.err = 1;
                }
            }
            return ret;
        }

        @Override
        public void closeDb(RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            closeDbNative(mBookServers, errState, procName);
        }


        @Override
        public int getCountBooks(SortFilterState sort_fulfill, boolean needWaitDb,
                                 RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            JniDbServer jniDbServer = mBookServers.get(procName);
            // -1 is returned when the caller has no server. A negative count from the server sets
            // err 4 and is passed through; for example, -3 returns -3 with err 4.
            int ret = -1;
            if (jniDbServer == null) {
                errState.err = 2;
            } else {
                try {
                    ret = jniDbServer.getCountBooks(sort_fulfill, needWaitDb);

                    if (ret < 0) {
                        errState.err = 4;
                    } else {
                        errState.err = 0;
                    }
                } catch (DbBusyExeption ex) {
                    errState.err = 1;
                }
            }
            return ret;
        }

        @Override
        public void openDb(RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            openDbNative(mBookServers, errState, procName);
        }

        @Override
        public void setTag(long idBook, int tag, String value, boolean needWaitDb,
                           RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            JniDbServer jniDbServer = mBookServers.get(procName);
            if (jniDbServer == null) {
                errState.err = 2;
            } else {
                try {
                    errState.err = 0;
                    // setTag returns nothing, so err is the caller's only result.
                    jniDbServer.setTag(idBook, tag, value, needWaitDb);
                } catch (DbBusyExeption ex) {
                    errState.err = 1;
                }
            }
        }

        @Override
        public boolean fileWasDeleted(String path, boolean needWaitDb,
                                      RpcErrorState errState) throws RemoteException {
            int callId = getCallingPid();
            String procName = GlobalUtils.getProcessNameByPID(callId);
            JniDbServer jniDbServer = mBookServers.get(procName);
            boolean ret = false;
            if (jniDbServer == null) {
                errState.err = 2;
            } else {
                try {
                    errState.err = 0;
                    // Returns the server's answer for the deleted path, or false when there is no
                    // server or the database is busy.
                    ret = jniDbServer.fileWasDeleted(path, needWaitDb);
                } catch (DbBusyExeption ex) {
                    errState.err = 1;
                }
            }
            return ret;
        }

        @Override
        public String[] getAttrsList(int dims, boolean needWaitDb,
                                     RpcErrorState errState) throws RemoteException {
            String[] ret = null;

            return ret;
        }
    };

    /**
     * The entry is removed before closeDb runs, so even when DbBusyExeption gives err 1, the
     * process no longer has a server in the map.
     */
    private void closeDbNative(Map<String, JniDbServer> bookServers, RpcErrorState errState, String procName) {
        JniDbServer jniDbServer = bookServers.remove(procName);
        if (jniDbServer == null) {
            errState.err = 2;
        } else {
            try {
                jniDbServer.closeDb();
                errState.err = 0;
            } catch (DbBusyExeption ex) {
                errState.err = 1;
            }
        }
    }

    /**
     * An open server gives err 3 and a busy one err 1. Otherwise a new server opens the database
     * file and is stored only when openDb returns true; false gives err 2, and the two exceptions
     * give 3 and 1.
     */
    private void openDbNative(Map<String, JniDbServer> bookServers, RpcErrorState errState, String procName) {
        JniDbServer jniDbServer = bookServers.get(procName);
        if (jniDbServer != null && jniDbServer.isDbOPen()) {
            errState.err = 3;
        } else if (jniDbServer != null && jniDbServer.isDbBusy()) {
            errState.err = 1;
        } else {
            jniDbServer = new JniDbServer();
            try {
                boolean ret = jniDbServer.openDb(GlobalUtils.getDatabaseFile());
                if (ret) {
                    bookServers.put(procName, jniDbServer);
                    errState.err = 0;
                } else {
                    errState.err = 2;
                }
            } catch (DbWasOpenedException ex) {
                errState.err = 3;
            } catch (DbBusyExeption ex) {
                errState.err = 1;
            }

        }
    }


    @Override
    public void onCreate() {
        IntentFilter filter;
        filter = new IntentFilter(ReaderDataService.ACTION_REMOVE_SOCKET_CLIENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRemoveClientReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mRemoveClientReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a START_STICKY restart the system can deliver a null intent, which is treated as
        // having no action.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            Log.d("GarrebexBookScannerService", "onStartCommand action == null !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        }

        Log.d("GarrebexBookScannerService", "onStartCommand intent=" + intent);

        // Single-file request: a pending full-scan message is dropped so the file goes first. A
        // service that never bound binds now, and onServiceConnected then starts the queued file.
        if ("ch.garrebex.bookscanner.action.SCANNER_SCAN_FILE".equals(action)) {
            Uri uri = intent.getData();
            if (uri != null) {
                String filePath = uri.getPath();
                Log.d("GarrebexBookScannerService", "filePath=" + filePath);
                sHandler.removeMessages(MSG_SCAN_DELAY);
                mSingleFilesWaitScan.add(filePath);
                if (sScannerState == ScannerState.NO_INIT) {
                    bindToScanner();
                } else {
                    checkSingleFilesScan();
                }
            }
        } else if ("ch.garrebex.bookscanner.action.SCANNER_SCAN".equals(action)
                || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                || Intent.ACTION_MEDIA_EJECT.equals(action)
                || Intent.ACTION_MEDIA_MOUNTED.equals(action)
                || Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
            // Storage, boot and repeated scan events wait DELAY_MS; a fresh SCANNER_SCAN with no
            // wait pending runs at once. For example, MEDIA_MOUNTED gives wait true and a 5000 ms
            // delay, and each new event removes and reposts the message.
            boolean wait = !"ch.garrebex.bookscanner.action.SCANNER_SCAN".equals(action) || sSendedWaitScannerCmd;
            // Clearing the interrupted path makes the handler pass null to startScan.
            sData.remove("scan.filePath");
            sHandler.removeMessages(MSG_SCAN_DELAY);
            // While still unbound, binding is started and onServiceConnected posts the scan. While
            // a bind is pending, the remote is still null and nothing is posted here.
            if (sScannerState == ScannerState.NO_INIT) {
                bindToScanner();
            } else if (mScannerServiceCommandRemote != null) {
                try {
                    sSendedWaitScannerCmd = wait;
                    sHandler.sendMessageDelayed(Message.obtain(sHandler, MSG_SCAN_DELAY, mScannerServiceCommandRemote), wait ? DELAY_MS : 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, which is why a
        // null intent is handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (sScannerState != ScannerState.NO_INIT) {
            try {
                unbindService(mScannerServiceConnection);
            } catch (Exception e) {
            }
        }
        unregisterReceiver(mRemoveClientReceiver);
        for (JniDbServer dbServer : mBookServers.values()) {
            dbServer.closeAll();
        }
        mBookServers.clear();
        for (PbrlObjectsCache dbCache : mThumbCaches.values()) {
            dbCache.release();
        }
        mThumbCaches.clear();
        mDataSocket.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "*****************************************************bind intent=" + intent);
        IBinder mBinder = null;
        String action = intent.getAction();
        if (ACTION_BIND_BOOK_REQUEST.equals(action)) {
            mBinder = mBooksRequestBinder;
        } else if (ACTION_BIND_THUMBNAIL_STORAGE.equals(action)) {
            mBinder = mThumbnailStorageBinder;
        } else if (ACTION_BIND_UNIX_SOCKET_SERVER.equals(action)) {
            mBinder = mDbSocketServerBinder;
        } else if (ACTION_BIND_DATA_HOLDER.equals(action)) {
            mBinder = mDataHolderBinder;
        } else if (ACTION_BIND_SCANNER_CLIENT_CALLBACK.equals(action)) {
            mBinder = mScanInfoClientBinder;
        } else {
            throw new IllegalStateException(getClass().getName() + " not found need binder");
        }
        return mBinder;
    }

    /**
     * Any earlier alarm is cancelled first, so only one next-scan alarm exists. RTC_WAKEUP fires
     * it 12 hours ahead, that is now plus 43,200,000 ms, and delivers SCANNER_SCAN to this
     * service.
     */
    private void sendAlarmForNextScan() {
        PendingIntent pi = getPendingIntentForAlarmManager();
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pi);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR * 12, pi);
    }

    /**
     * The same request code 0 and the same intent give a PendingIntent that matches the earlier
     * one, which lets cancel remove the previous alarm.
     */
    private PendingIntent getPendingIntentForAlarmManager() {
        Intent send_intent = new Intent("ch.garrebex.bookscanner.action.SCANNER_SCAN");
        send_intent.setClass(getApplicationContext(), ReaderDataService.class);

        // the intent targets this service, so it has to be started as a service
        PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, send_intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        return pi;
    }

    /**
     * Synchronized because binder threads and the handler thread both call it. It sends at most
     * one path per call and only when the queue is non-empty and the scanner is not working.
     */
    private synchronized void checkSingleFilesScan() {

        if (!mSingleFilesWaitScan.isEmpty() && !ScannerState.isWork(sScannerState)) {
            String[] failPaths = new String[mSingleFilesWaitScan.size()];
            mSingleFilesWaitScan.toArray(failPaths);
            // A HashSet has no insertion order, so the chosen path is whichever the set returns
            // first.
            String failPath = failPaths[0];
            File file = new File(failPath);
            if (mScannerServiceCommandRemote != null) {
                // The path leaves the queue only while a scanner is connected; without one it
                // stays queued for a later call.
                mSingleFilesWaitScan.remove(failPath);
                // A path whose file no longer exists is dropped with no scan request, and the
                // state stays idle.
                if (file.exists()) {
                    sScannerState = ScannerState.WORK_FILE_SCAN;
                    try {
                        mScannerServiceCommandRemote.scanFile(failPath);
                    } catch (RemoteException ex) {
                    }
                }
            }
        }
    }

}
