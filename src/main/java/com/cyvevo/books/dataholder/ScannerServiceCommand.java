/*
 * Sends commands to the scanner service across processes: start a scan with a file path, scan one
 * file, stop, destroy, and hand over two remote objects, the DbSocketServer and the
 * IpcScannerCallback. None of the calls returns data. The remote objects travel as binders, and
 * the receiving side rebuilds them with each interface's own Stub.asInterface, so they arrive as
 * Proxies in another process or as the original object in the same one.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written Binder interface of the scanner service. The socket server and the progress
 * callback travel as binders (writeStrongBinder / asInterface(readStrongBinder)).
 */
public interface ScannerServiceCommand extends IInterface {
	public abstract class Stub extends Binder implements ScannerServiceCommand {
		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.ScannerServiceCommand";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ScannerServiceCommand asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ScannerServiceCommand) {
				return (ScannerServiceCommand) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		static final int TRANSACTION_startScan = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_stopScan = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_destroy = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_setDbSocketServer = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setIpcScannerCallback = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_scanFile = (IBinder.FIRST_CALL_TRANSACTION + 5);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// Every case that runs a method breaks to the shared no-exception reply below; only
			// INTERFACE_TRANSACTION and unknown codes return early.
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_startScan:
				data.enforceInterface(DESCRIPTOR);
				startScan(data.readString());
				break;
			case TRANSACTION_stopScan:
				data.enforceInterface(DESCRIPTOR);
				stopScan();
				break;
			case TRANSACTION_destroy:
				data.enforceInterface(DESCRIPTOR);
				destroy();
				break;
			case TRANSACTION_setDbSocketServer:
				data.enforceInterface(DESCRIPTOR);
				// A null binder, sent when the Proxy was given null, comes back as null here
				// because asInterface returns null for it.
				setDbSocketServer(DbSocketServer.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_setIpcScannerCallback:
				data.enforceInterface(DESCRIPTOR);
				setIpcScannerCallback(IpcScannerCallback.Stub.asInterface(data.readStrongBinder()));
				break;
			case TRANSACTION_scanFile:
				data.enforceInterface(DESCRIPTOR);
				scanFile(data.readString());
				break;
			default:
				return super.onTransact(code, data, reply, flags);
			}
			reply.writeNoException();
			return true;
		}

		private static class Proxy implements ScannerServiceCommand {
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
			 * Sends one call whose only argument is a string, a binder, or nothing.
			 */
			private void call(int code, String str, IInterface binder) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The code alone decides the argument: startScan and scanFile send str, the
					// two setters send the binder, and stopScan and destroy send only the token.
					if (code == Stub.TRANSACTION_startScan || code == Stub.TRANSACTION_scanFile) {
						_data.writeString(str);
					} else if (code == Stub.TRANSACTION_setDbSocketServer
							|| code == Stub.TRANSACTION_setIpcScannerCallback) {
						// asBinder gives the Stub itself for a local object or the wrapped remote
						// binder for a Proxy, so a Proxy passed along forwards the original
						// service's binder.
						_data.writeStrongBinder(binder != null ? binder.asBinder() : null);
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void startScan(String failsFile) throws RemoteException {
				call(Stub.TRANSACTION_startScan, failsFile, null);
			}

			@Override
			public void stopScan() throws RemoteException {
				call(Stub.TRANSACTION_stopScan, null, null);
			}

			@Override
			public void destroy() throws RemoteException {
				call(Stub.TRANSACTION_destroy, null, null);
			}

			@Override
			public void setDbSocketServer(DbSocketServer dbSocket) throws RemoteException {
				call(Stub.TRANSACTION_setDbSocketServer, null, dbSocket);
			}

			@Override
			public void setIpcScannerCallback(IpcScannerCallback callback) throws RemoteException {
				call(Stub.TRANSACTION_setIpcScannerCallback, null, callback);
			}

			@Override
			public void scanFile(String path) throws RemoteException {
				call(Stub.TRANSACTION_scanFile, path, null);
			}
		}
	}

	void startScan(String failsFile) throws RemoteException;

	void stopScan() throws RemoteException;

	void destroy() throws RemoteException;

	void setDbSocketServer(DbSocketServer dbSocket) throws RemoteException;

	void setIpcScannerCallback(IpcScannerCallback callback) throws RemoteException;

	void scanFile(String path) throws RemoteException;
}
