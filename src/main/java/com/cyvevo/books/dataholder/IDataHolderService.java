/*
 * Carries a string key/value store and a delayed PendingIntent request across processes.
 * Stub.asInterface returns the local Stub in its own process and otherwise a Proxy. The Proxy
 * marshals the arguments into a Parcel, sends it with the method's transaction code and reads back
 * any exception and result, while onTransact on the serving side unmarshals the same fields in the
 * same order and calls the abstract method. Every Proxy method recycles both parcels in finally,
 * even when transact throws.
 */
package com.cyvevo.books.dataholder;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written Binder interface of the cross-process key/value store; it can also send a
 * PendingIntent after a delay.
 */
public interface IDataHolderService extends IInterface {
	public abstract class Stub extends Binder implements IDataHolderService {
		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.IDataHolderService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IDataHolderService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IDataHolderService) {
				return (IDataHolderService) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		static final int TRANSACTION_putString = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_getString = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_removeString = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_runIntentDelayed = (IBinder.FIRST_CALL_TRANSACTION + 3);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_putString: {
				data.enforceInterface(DESCRIPTOR);
				// Key first, then value, matching the Proxy's write order; reading them the other
				// way round would store each value under its key's place and vice versa.
				String key = data.readString();
				putString(key, data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getString: {
				data.enforceInterface(DESCRIPTOR);
				String _result = getString(data.readString());
				reply.writeNoException();
				// A null result is written and read back as null, so getString can pass null
				// across the process boundary.
				reply.writeString(_result);
				return true;
			}
			case TRANSACTION_removeString:
				data.enforceInterface(DESCRIPTOR);
				removeString(data.readString());
				reply.writeNoException();
				return true;
			case TRANSACTION_runIntentDelayed: {
				data.enforceInterface(DESCRIPTOR);
				// A leading int of 0 marks a null PendingIntent.
				PendingIntent intent = null;
				// Mirrors the Proxy: it writes 1 before a parceled PendingIntent and 0 alone for
				// null.
				if (0 != data.readInt()) {
					intent = PendingIntent.CREATOR.createFromParcel(data);
				}
				// The timeout long follows the optional PendingIntent, so the intent must be
				// consumed, or skipped by the 0 marker, before readLong.
				runIntentDelayed(intent, data.readLong());
				reply.writeNoException();
				return true;
			}
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IDataHolderService {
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
			public void putString(String key, String value) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					_data.writeString(value);
					mRemote.transact(Stub.TRANSACTION_putString, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String getString(String key) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					mRemote.transact(Stub.TRANSACTION_getString, _data, _reply, 0);
					_reply.readException();
					// Returning inside try still runs finally, so the reply string is read before
					// the parcel is recycled.
					return _reply.readString();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void removeString(String key) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(key);
					mRemote.transact(Stub.TRANSACTION_removeString, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void runIntentDelayed(PendingIntent intent, long timeout) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Without this marker the Stub could not tell a null intent from the start of
					// the timeout long that follows.
					if (intent != null) {
						_data.writeInt(1);
						intent.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeLong(timeout);
					mRemote.transact(Stub.TRANSACTION_runIntentDelayed, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	void putString(String key, String value) throws RemoteException;

	String getString(String key) throws RemoteException;

	void removeString(String key) throws RemoteException;

	void runIntentDelayed(PendingIntent intent, long timeout) throws RemoteException;
}
