/*
 * Exposes a native scanner, JniBookScanner, to other processes through the ScannerServiceCommand
 * binder. Clients must call setDbSocketServer before startScan or scanFile, because initScanner
 * calls mDbSocketServer directly; setIpcScannerCallback is optional. Scan work is posted to a
 * single background HandlerThread, so queued scans run one at a time in order. Progress from the
 * native side goes through OnScannerCallback to the client's IpcScannerCallback. A RemoteException
 * while reaching the client ends the process. destroy queues release and quit on the scanner
 * thread, then clears every field so the next call builds everything again.
 */
package com.cyvevo.books.dataholder;

import android.app.Service;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookscanner.lib.JniBookScanner;
import com.cyvevo.bookscanner.lib.OnScanProgressCallback;
import com.cyvevo.bookscanner.lib.ScannerWasCreatedException;

public class BookScannerService extends Service {

	public static final String TAG = "GarrebexBookScannerService";
	private static final int MSG_QUIT = 3001;
	/**
	 * Set only when createScanner succeeds or reports that a scanner already exists. destroy
	 * resets it so the next initScanner creates the scanner again.
	 */
	private boolean mScannerCreated = false;
	private JniBookScanner mBookScanner;
	private DbSocketServer mDbSocketServer;
	private IpcScannerCallback mIpcScannerCallback;
	private ScannerServiceCommand.Stub mBinder = new ScannerServiceCommand.Stub() {

		// The scanner object and the thread are created only once, but createSocketServer and
		// addClient run on every call. Each startScan or scanFile therefore adds one client, while
		// destroy removes only one.
		private void initScanner() {
			if(mBookScanner == null) {
				mBookScanner = new JniBookScanner();
			}

			try {
				RpcErrorState err = new RpcErrorState();
				mDbSocketServer.createSocketServer(err);
				mDbSocketServer.addClient();
			} catch (RemoteException e) {
				System.exit(0);
			}

			if(mScannerHandler == null) {
				HandlerThread thread = new HandlerThread("scanner_thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
				thread.start();
				mScannerHandler = new ScannerHandler(thread.getLooper());
			}

			// If getPossibleMountPoints returns null, createScanner is not called and the flag
			// stays false. Posted scans then do nothing, and the next call tries again.
			if(!mScannerCreated) {
				try {
					mScannerCreated = GlobalUtils.getPossibleMountPoints() != null ? 
							mBookScanner.createScanner(
									GlobalUtils.getPossibleMountPoints(), new String[]{"/"},
									new String[]{GlobalUtils.getResourcesDir()}, GlobalUtils.getDbSocketFilePath()) : false;
				} catch (ScannerWasCreatedException e) {
					// An already existing native scanner is treated as success rather than as an
					// error.
					mScannerCreated = true;
				}
			}
		}

		@Override
		public void startScan(final String failsFile) throws RemoteException {
			initScanner();
			// The binder call returns as soon as the task is queued. The flag and the scanner
			// field are read when the task runs, not when it is posted.
			mScannerHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mScannerCreated) {
						mBookScanner.scan(failsFile, mScannerCallback);
					}
				}
			});
		}

		@Override
		public void stopScan() throws RemoteException {
			if(mBookScanner != null) {
				// This is called directly on the binder thread rather than posted, so it is not
				// queued behind a scan that is running on the scanner thread.
				mBookScanner.stop();
			}
		}

		@Override
		public void destroy() throws RemoteException {
			// The local copy lets the queued release still reach the scanner after mBookScanner is
			// set to null further down.
			final JniBookScanner scanner = mBookScanner;
			final boolean releaseOnScannerThread = mScannerHandler != null && scanner != null;
			if(releaseOnScannerThread) {
				// Queued behind already posted scans, so the scanner is released only after they finish.
				mScannerHandler.post(new Runnable() {
					@Override
					public void run() {
						scanner.releaseScanner();
					}
				});
			}
			if(mScannerHandler != null)	{
				// MSG_QUIT is queued after the release task, so the looper quits only after
				// releaseScanner has run.
				Message.obtain(mScannerHandler, MSG_QUIT).sendToTarget();
			}
			
			// With the handler cleared, the next initScanner starts a fresh thread.
			mScannerHandler = null;
			
			if(mDbSocketServer != null) {
				try {
					// This balances one addClient call from initScanner. A dead peer is only
					// printed.
					mDbSocketServer.removeClient();
				} catch (DeadObjectException e) {
					e.printStackTrace();
				}
			}
			mDbSocketServer = null;
			mIpcScannerCallback = null;
			
			// When the release was posted, it must not run here too, so the scanner is released
			// exactly once.
			if(mBookScanner != null && !releaseOnScannerThread) {
				// Released immediately only when there is no scanner thread that could be using it.
				mBookScanner.releaseScanner();
			}
			
			mBookScanner = null;
			mScannerCreated = false;
		}

		@Override
		public void setDbSocketServer(DbSocketServer dbSocket) throws RemoteException {
			mDbSocketServer = dbSocket;
		}
		
		@Override
		public void setIpcScannerCallback(IpcScannerCallback callback) throws RemoteException {
			mIpcScannerCallback = callback;
		}

		@Override
		public void scanFile(final String path) throws RemoteException {
			initScanner();
			mScannerHandler.post(new Runnable() {
				@Override
				public void run() {
					if(mScannerCreated) {
						// The client is told about each file only after scanFile returns on the
						// scanner thread.
						mBookScanner.scanFile(path);
						if(mIpcScannerCallback != null) {
							try {
								mIpcScannerCallback.onFileWasScanned(path);
							} catch (RemoteException e) {
								Log.e(TAG, "onFileWasScanned(" + path + ")", e);
								System.exit(0);
							}
						}
					}
				}
			});
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private ScannerHandler mScannerHandler;
	/**
	 * Being a static class, it holds no reference to the service. Posted Runnables bypass
	 * handleMessage, and only MSG_QUIT is acted on, by stopping the looper.
	 */
	private static class ScannerHandler extends android.os.Handler {
		ScannerHandler(Looper scannerLooper) {
			super(scannerLooper);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_QUIT:
				getLooper().quit();
				break;
			default:
				break;
			}
		};
	}
	
	/**
	 * Each method relays a native progress event to mIpcScannerCallback if one is set, and ends
	 * the process with status 0 on RemoteException.
	 */
	private class OnScannerCallback implements OnScanProgressCallback {

		@Override
		public void fsScannerStart() {
			if(mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.fsScannerStart();
				} catch (RemoteException e) {
					Log.e(TAG, "fsScannerStart", e);
					System.exit(0);
				}
			}
		}
		
		@Override
		public void fsFoundFiles(int count) {
			if(mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.fsFoundFiles(count);
				} catch (RemoteException e) {
					Log.e(TAG, "fsFoundFiles", e);
					System.exit(0);
				}
			}
		}

		@Override
		public void fsScannerEnd() {
			if(mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.fsScanEnd();
				} catch (RemoteException e) {
					Log.e(TAG, "fsScannerEnd", e);
					System.exit(0);
				}
			}
		}
		
		@Override
		public void onStartedScan(int files, int dirs) {
			if(mIpcScannerCallback != null) {
				try {
					// The order is swapped here: dirs is passed as the first argument and files as
					// the second.
					mIpcScannerCallback.onStartedScan(dirs, files);
				} catch (RemoteException e) {
					Log.e(TAG,"onStartedScan", e);
					System.exit(0);
				}
			}
		}

		@Override
		public void onStartedScanDir(String path) {
			if(mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onStartedScanDir(path);
				} catch (RemoteException e) {
					Log.e(TAG,"onStartedScanDir", e);
					System.exit(0);
				}
			}
		}

		@Override
		public void onStartedScanFile(String path) {
			if(mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onStartedScanFile(path);
				} catch (RemoteException e) {
					e.printStackTrace();
					System.exit(0);
				}
			}
		}

		@Override
		public void onFoundNewBooks(int count) {
			if(mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onFoundNewBooks(count);
				} catch (RemoteException e) {
					Log.e(TAG, "onFoundNewBooks", e);
					System.exit(0);
				}
			}
		}

		@Override
		public void onScanFinished() {
			if(mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onScanFinished();
				} catch (RemoteException e) {
					Log.e(TAG, "onScanFinished", e);
					System.exit(0);
				}
			}
		}

	}
	
	/**
	 * This one instance is passed to every scan call. Because it is an inner class, it reads
	 * mIpcScannerCallback at the moment each event fires.
	 */
	private OnScannerCallback mScannerCallback = new OnScannerCallback();

}
