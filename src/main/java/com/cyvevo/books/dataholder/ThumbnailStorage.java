/*
 * Gives another process access to the thumbnail cache: checking which book ids have covers,
 * reading and storing a cover with a priority, and opening and closing its database. Every call
 * carries an RpcErrorState that the serving method fills in. onTransact writes the normal result,
 * then a flag of 1 and the error state, and the Proxy's readErr reads them back into the caller's
 * object after the result, so a caller learns of failures through errState as well as through
 * RemoteException.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written Binder interface of the thumbnail cache. Each reply is the normal result followed
 * by an int flag, then the RpcErrorState when the flag is non-zero.
 */
public interface ThumbnailStorage extends IInterface {
	public abstract class Stub extends Binder implements ThumbnailStorage {
		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.ThumbnailStorage";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static ThumbnailStorage asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof ThumbnailStorage) {
				return (ThumbnailStorage) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		static final int TRANSACTION_coverExist = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_getCover = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_setCover = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_openDb = (IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_closeDb = (IBinder.FIRST_CALL_TRANSACTION + 4);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			// One fresh RpcErrorState per transaction; it is built even for codes that return
			// early and never send it.
			RpcErrorState errState = new RpcErrorState();
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_coverExist: {
				data.enforceInterface(DESCRIPTOR);
				// createLongArray builds a new array from the parcel, matching the Proxy's
				// writeLongArray; the boolean array result is written with its length, so the
				// Proxy's createBooleanArray gets it back whole.
				boolean[] _result = coverExist(data.createLongArray(), errState);
				reply.writeNoException();
				reply.writeBooleanArray(_result);
				break;
			}
			case TRANSACTION_getCover: {
				data.enforceInterface(DESCRIPTOR);
				byte[] _result = getCover(data.readLong(), errState);
				reply.writeNoException();
				reply.writeByteArray(_result);
				break;
			}
			case TRANSACTION_setCover: {
				data.enforceInterface(DESCRIPTOR);
				long id = data.readLong();
				// Fields are read in the Proxy's write order: id, cover bytes, priority.
				byte[] bytes = data.createByteArray();
				int priority = data.readInt();
				boolean _result = setCover(id, bytes, priority, errState);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				break;
			}
			case TRANSACTION_openDb:
				data.enforceInterface(DESCRIPTOR);
				openDb(errState);
				reply.writeNoException();
				break;
			case TRANSACTION_closeDb:
				data.enforceInterface(DESCRIPTOR);
				closeDb(errState);
				reply.writeNoException();
				break;
			default:
				return super.onTransact(code, data, reply, flags);
			}
			// Every handled call ends with this trailer. The flag is always 1, so the Proxy always
			// reads the error state, and the normal result written in each case above comes before
			// it.
			reply.writeInt(1);
			errState.writeToParcel(reply, 1);
			return true;
		}

		private static class Proxy implements ThumbnailStorage {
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

			@Override
			public boolean[] coverExist(long[] bookIds, RpcErrorState errState) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLongArray(bookIds);
					mRemote.transact(Stub.TRANSACTION_coverExist, _data, _reply, 0);
					_reply.readException();
					boolean[] _result = _reply.createBooleanArray();
					// The error trailer follows the result in the reply, so it can only be read
					// once the result has been consumed.
					readErr(_reply, errState);
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public byte[] getCover(long bookId, RpcErrorState errState) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(bookId);
					mRemote.transact(Stub.TRANSACTION_getCover, _data, _reply, 0);
					_reply.readException();
					byte[] _result = _reply.createByteArray();
					readErr(_reply, errState);
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean setCover(long bookId, byte[] data, int priority, RpcErrorState errState)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(bookId);
					_data.writeByteArray(data);
					_data.writeInt(priority);
					mRemote.transact(Stub.TRANSACTION_setCover, _data, _reply, 0);
					_reply.readException();
					boolean _result = (0 != _reply.readInt());
					readErr(_reply, errState);
					return _result;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void openDb(RpcErrorState errState) throws RemoteException {
				call(Stub.TRANSACTION_openDb, errState);
			}

			@Override
			public void closeDb(RpcErrorState errState) throws RemoteException {
				call(Stub.TRANSACTION_closeDb, errState);
			}

			/**
			 * openDb and closeDb send only the token and read back only the exception and the
			 * error trailer.
			 */
			private void call(int code, RpcErrorState errState) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
					readErr(_reply, errState);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * A 0 flag leaves errState as the caller passed it; any other value means the next
			 * bytes are an RpcErrorState.
			 */
			private static void readErr(Parcel reply, RpcErrorState errState) {
				if (reply.readInt() != 0) {
					errState.readFromParcel(reply);
				}
			}
		}
	}

	boolean[] coverExist(long[] bookIds, RpcErrorState errState) throws RemoteException;

	byte[] getCover(long bookId, RpcErrorState errState) throws RemoteException;

	boolean setCover(long bookId, byte[] data, int priority, RpcErrorState errState) throws RemoteException;

	void openDb(RpcErrorState errState) throws RemoteException;

	void closeDb(RpcErrorState errState) throws RemoteException;
}
