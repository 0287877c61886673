/*
 * Binder interface for passing scan progress to a listener in another process: scan start and end
 * signals, int counts, and directory and file paths. Each Proxy method sends a one-way
 * transaction, so the caller doesn't wait for the listener, gets no return value, and exceptions
 * thrown by the listener's code are not passed back. Stub.onTransact reads each argument in the
 * order the matching Proxy method wrote it and calls the local implementation, writing nothing
 * into the reply.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IpcScannerCallback extends IInterface {
	public abstract class Stub extends Binder implements
			IpcScannerCallback {
		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.IpcScannerCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * @param obj
		 * @return
		 */
		public static IpcScannerCallback asInterface(
				final IBinder obj) {
			// A null binder yields null rather than a Proxy wrapping nothing, so callers must
			// null-check the result.
			if (obj == null) {
				return null;
			}
			// A same-process binder returns the implementation itself, so its methods then run
			// directly on the calling thread instead of through a one-way transaction.
			final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IpcScannerCallback) {
				return (IpcScannerCallback) iin;
			}
			return new Proxy(obj);
		}

		@Override public IBinder asBinder() {
			return this;
		}
		
		/**
		 * Codes must match on both ends; a code missing from the switch falls to Binder's default
		 * handling and reaches no callback method.
		 */
		static final int TRANSACTION_fsScannerStart    	= (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_fsFoundFiles      	= (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_fsScanEnd 			= (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_onStartedScan      = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_onStartedScanDir 	= (IBinder.FIRST_CALL_TRANSACTION + 4);
		
		static final int TRANSACTION_onStartedScanFile 	= (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_onFoundNewBooks 	= (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_onScanFinished 	= (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_onFileWasScanned 		= (IBinder.FIRST_CALL_TRANSACTION + 8);
		
		@Override
		public boolean onTransact(final int code, final Parcel data,
				final Parcel reply, final int flags) throws RemoteException {

			// Shared by the cases for their first int argument; each case assigns it before use.
			int _arg0;
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_fsScannerStart:
				// Throws SecurityException when the parcel's interface token differs from
				// DESCRIPTOR, so a mismatched caller never reaches the callback.
				data.enforceInterface(DESCRIPTOR);
				this.fsScannerStart();
				// Nothing is written to the reply, matching the one-way calls the Proxy makes,
				// which read no reply.
				return true;
			case TRANSACTION_fsFoundFiles:
				data.enforceInterface(DESCRIPTOR);
				_arg0 = data.readInt();
				this.fsFoundFiles(_arg0);
				return true;
			case TRANSACTION_fsScanEnd:
				data.enforceInterface(DESCRIPTOR);
				this.fsScanEnd();
				return true;
			case TRANSACTION_onStartedScan:
				data.enforceInterface(DESCRIPTOR);
				// Two ints arrive as numberOfDirs then numberOfFiles; swapping these reads would
				// swap the values given to onStartedScan.
				_arg0 = data.readInt();
				final int _arg1 = data.readInt();
				this.onStartedScan(_arg0, _arg1);
				return true;

			case TRANSACTION_onStartedScanDir:
				data.enforceInterface(DESCRIPTOR);
				final String dirPath = data.readString();
				this.onStartedScanDir(dirPath);
				return true;

			case TRANSACTION_onStartedScanFile:
				data.enforceInterface(DESCRIPTOR);
				final String scanFilePath = data.readString();
				this.onStartedScanFile(scanFilePath);
				return true;

			case TRANSACTION_onFoundNewBooks:
				data.enforceInterface(DESCRIPTOR);
				_arg0 = data.readInt();
				this.onFoundNewBooks(_arg0);
				return true;

			case TRANSACTION_onScanFinished:
				data.enforceInterface(DESCRIPTOR);
				this.onScanFinished();
				return true;

			case TRANSACTION_onFileWasScanned:
				data.enforceInterface(DESCRIPTOR);
				final String scannedFilePath = data.readString();
				this.onFileWasScanned(scannedFilePath);
				return true;

			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IpcScannerCallback {
			private IBinder mRemote;

			Proxy(final IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void fsScannerStart() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// FLAG_ONEWAY makes transact return once the call is queued for the remote
					// side, which is why no reply parcel is obtained or read.
					mRemote.transact(Stub.TRANSACTION_fsScannerStart, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					// The data parcel is recycled in finally so it returns to the pool even if
					// transact throws, for instance when the remote process has died.
					_data.recycle();
				}
			}

			public void fsFoundFiles(final int count) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(count);
					mRemote.transact(Stub.TRANSACTION_fsFoundFiles, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override
			public void fsScanEnd() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_fsScanEnd, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override public void onStartedScan(final int numberOfDirs, final int numberOfFiles) 
				throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// This write order has to stay in step with the reads in the Stub's
					// onStartedScan case.
					_data.writeInt(numberOfDirs);
					_data.writeInt(numberOfFiles);
					mRemote.transact(Stub.TRANSACTION_onStartedScan, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override public void onStartedScanDir(final String currentlyDirPath) 
				throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(currentlyDirPath);
					mRemote.transact(Stub.TRANSACTION_onStartedScanDir, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override public void onStartedScanFile(final String failsFilePath) 
				throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null path is written as null and comes back as null from readString on the
					// Stub side.
					_data.writeString(failsFilePath);
					mRemote.transact(Stub.TRANSACTION_onStartedScanFile, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override public void onFoundNewBooks(final int foundOne) throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The int is forwarded unchanged; no range check happens on either side.
					_data.writeInt(foundOne);
					mRemote.transact(Stub.TRANSACTION_onFoundNewBooks, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override public void onScanFinished() throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_onScanFinished, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}

			@Override public void onFileWasScanned(final String lastFoundBookPathInData) 
				throws RemoteException {
				final Parcel _data = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(lastFoundBookPathInData);
					mRemote.transact(Stub.TRANSACTION_onFileWasScanned, _data, null,
							IBinder.FLAG_ONEWAY);
				} finally {
					_data.recycle();
				}
			}
		}
	}

	/**
	 * @throws RemoteException
	 */
	void fsScannerStart() throws RemoteException;
	
	/**
	 * @throws RemoteException
	 */
	void fsFoundFiles(int count) throws RemoteException;
	
	/**
	 * @throws RemoteException
	 */
	void fsScanEnd() throws RemoteException;
	
	/**
	 * @throws RemoteException
	 */
	void onStartedScan(int numberOfDirs, int numberOfFiles) throws RemoteException;
	
	/**
	 * @throws RemoteException
	 */
	void onStartedScanDir(String currentlyDirPath) throws RemoteException;
	
	/**
	 * @throws RemoteException
	 */
	void onStartedScanFile(String failsFilePath) throws RemoteException;
	
	/**
	 * @throws RemoteException
	 */
	void onFoundNewBooks(int foundOne) throws RemoteException;
	
	/**
	 * @throws RemoteException
	 */
	void onScanFinished() throws RemoteException;
	
	/**
	 * @throws RemoteException
	 */
	void onFileWasScanned(String lastFoundBookPathInData) throws RemoteException;
}
