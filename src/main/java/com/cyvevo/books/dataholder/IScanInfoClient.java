/*
 * Exposes the scanner's progress counters and state name, plus two commands (stop the scan, queue
 * one file), to another process. Both sides collapse most calls into shared paths: onTransact
 * checks the token once and writes one int reply for every counter, and the Proxy routes every
 * call through one call helper that decides from the code what to write and what to read. Because
 * both sides key on transaction codes, adding a method means updating the range check, the switch
 * and the helper's branches together.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written Binder interface that lets the UI read the scanner progress, stop a scan and queue
 * a single file.
 */
public interface IScanInfoClient extends IInterface {
	public abstract class Stub extends Binder implements IScanInfoClient {
		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.IScanInfoClient";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IScanInfoClient asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IScanInfoClient) {
				return (IScanInfoClient) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		static final int TRANSACTION_getTotalDirs = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_getTotalFiles = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getScannedDirs = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_getScannedFilesCount = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_stopScan = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getScannerState = (IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_getNumFoundFiles = (IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_isScannerWork = (IBinder.FIRST_CALL_TRANSACTION + 7);
		static final int TRANSACTION_scanFile = (IBinder.FIRST_CALL_TRANSACTION + 8);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			if (code == INTERFACE_TRANSACTION) {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			// The range check relies on the nine codes being consecutive from getTotalDirs to
			// scanFile; a code outside it, such as FIRST_CALL_TRANSACTION + 9, goes to Binder's
			// default handling before the token is checked.
			if (code < TRANSACTION_getTotalDirs || code > TRANSACTION_scanFile) {
				return super.onTransact(code, data, reply, flags);
			}
			// Checked once for every code in range, before any method runs.
			data.enforceInterface(DESCRIPTOR);
			// Every code in range has a case: six overwrite this value and fall through to the
			// shared int reply, while the other three return early with their own reply.
			int _result = 0;
			switch (code) {
			case TRANSACTION_getTotalDirs:
				_result = getTotalDirs();
				break;
			case TRANSACTION_getTotalFiles:
				_result = getTotalFiles();
				break;
			case TRANSACTION_getScannedDirs:
				_result = getScannedDirs();
				break;
			case TRANSACTION_getScannedFilesCount:
				_result = getScannedFilesCount();
				break;
			case TRANSACTION_getNumFoundFiles:
				_result = getNumFoundFiles();
				break;
			case TRANSACTION_isScannerWork:
				// The boolean travels as an int, 1 or 0; the Proxy turns any non-zero value back
				// into true.
				_result = isScannerWork() ? 1 : 0;
				break;
			case TRANSACTION_stopScan:
				stopScan();
				reply.writeNoException();
				return true;
			case TRANSACTION_scanFile:
				scanFile(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_getScannerState:
				String state = getScannerState();
				reply.writeNoException();
				reply.writeString(state);
				return true;
			}
			// The reply shared by the six counter and flag calls: no exception, then one int.
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}

		private static class Proxy implements IScanInfoClient {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			/**
			 * Sends one call with an optional string argument; returns the int the reply holds,
			 * or the string when the call answers one.
			 */
			private Object call(int code, String arg) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Only scanFile carries an argument; for every other code arg is not written,
					// even when it is not null.
					if (code == Stub.TRANSACTION_scanFile) {
						_data.writeString(arg);
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
					// These two answer nothing beyond a possible exception, so nothing more is
					// read from the reply.
					if (code == Stub.TRANSACTION_scanFile || code == Stub.TRANSACTION_stopScan) {
						return null;
					}
					if (code == Stub.TRANSACTION_getScannerState) {
						return _reply.readString();
					}
					// Autoboxed to Integer, which each int getter casts back and unboxes.
					return _reply.readInt();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public int getTotalDirs() throws RemoteException {
				return (Integer) call(Stub.TRANSACTION_getTotalDirs, null);
			}

			@Override
			public int getTotalFiles() throws RemoteException {
				return (Integer) call(Stub.TRANSACTION_getTotalFiles, null);
			}

			@Override
			public int getScannedDirs() throws RemoteException {
				return (Integer) call(Stub.TRANSACTION_getScannedDirs, null);
			}

			@Override
			public int getScannedFilesCount() throws RemoteException {
				return (Integer) call(Stub.TRANSACTION_getScannedFilesCount, null);
			}

			@Override
			public void stopScan() throws RemoteException {
				call(Stub.TRANSACTION_stopScan, null);
			}

			@Override
			public String getScannerState() throws RemoteException {
				return (String) call(Stub.TRANSACTION_getScannerState, null);
			}

			@Override
			public int getNumFoundFiles() throws RemoteException {
				return (Integer) call(Stub.TRANSACTION_getNumFoundFiles, null);
			}

			@Override
			public boolean isScannerWork() throws RemoteException {
				// A reply of 1 gives true and 0 gives false, matching the Stub's encoding.
				return (Integer) call(Stub.TRANSACTION_isScannerWork, null) != 0;
			}

			@Override
			public void scanFile(String filePath) throws RemoteException {
				call(Stub.TRANSACTION_scanFile, filePath);
			}
		}
	}

	int getTotalDirs() throws RemoteException;

	int getTotalFiles() throws RemoteException;

	int getScannedDirs() throws RemoteException;

	int getScannedFilesCount() throws RemoteException;

	void stopScan() throws RemoteException;

	/**
	 * @return the name of a {@link ScannerState}
	 */
	String getScannerState() throws RemoteException;

	int getNumFoundFiles() throws RemoteException;

	boolean isScannerWork() throws RemoteException;

	void scanFile(String filePath) throws RemoteException;
}
