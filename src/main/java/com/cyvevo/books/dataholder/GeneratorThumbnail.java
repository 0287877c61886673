/*
 * Binder interface for thumbnail generation with a Stub and Proxy pair: the Proxy packs each
 * call's arguments into a Parcel and sends a synchronous transaction, and Stub.onTransact unpacks
 * them in the same order and calls the local implementation. A CoverSizes argument travels behind
 * an int marker, 1 followed by its fields or 0 for null, so both sides must keep that layout.
 * generate returns raw bytes, while addClient and removeClient return nothing but still carry back
 * any exception.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 *
 * ES:
 * Definicion de la interfaz con la que haré disponible los metodos de la clase:
 * extraer el thumbnail, añadir cliente y eliminar cliente
 *
 */
public interface GeneratorThumbnail extends IInterface {
	public abstract class Stub extends Binder implements GeneratorThumbnail {
		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.GeneratorThumbnail";

		/**
		 * ES:
		 * Construyo mi objeto binder
		 */
		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * ES:
		 * Cast en el Stub tipo GeneratorThumbnail
		 * 
		 * @param obj
		 * @return
		 */
		public static GeneratorThumbnail asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// When the binder lives in the same process the local object is returned directly and
			// no parceling happens; otherwise calls go through a Proxy.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof GeneratorThumbnail) {
				return (GeneratorThumbnail) iin;
			}
			return new Proxy(obj);
		}

		/**
		 * ES:
		 * retorna este binder
		 * 
		 */
		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * These codes are the contract between Proxy and Stub; renumbering them on one side only
		 * would dispatch calls to the wrong method.
		 */
		static final int TRANSACTION_generate = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_addClient = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_removeClient = (IBinder.FIRST_CALL_TRANSACTION + 2);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {

			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_generate: {
				// Throws if the caller did not write the same descriptor token, so parcels built
				// for another interface are refused.
				data.enforceInterface(DESCRIPTOR);
				String _arg0;
				_arg0 = data.readString();
				CoverSizes _arg1;
				// Reads the null marker written by the Proxy; only a non-zero value is followed by
				// the CoverSizes fields.
				if ((0 != data.readInt())) {
					_arg1 = CoverSizes.CREATOR.createFromParcel(data);
				} else {
					_arg1 = null;
				}
				boolean _arg2;
				// The boolean arrives as an int, 1 for true and 0 for false.
				_arg2 = (0 != data.readInt());
				byte[] _result = generate(_arg0, _arg1, _arg2);
				// Writes the no-exception header that the Proxy's readException checks before it
				// reads the result.
				reply.writeNoException();
				reply.writeByteArray(_result);
				return true;
			}

			case TRANSACTION_addClient: {
				data.enforceInterface(DESCRIPTOR);
				CoverSizes _arg0;
				if ((0 != data.readInt())) {
					_arg0 = CoverSizes.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				addClient(_arg0);
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_removeClient: {
				data.enforceInterface(DESCRIPTOR);
				CoverSizes _arg0;
				if ((0 != data.readInt())) {
					_arg0 = CoverSizes.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				removeClient(_arg0);
				reply.writeNoException();
				return true;
			}

			default:
				// Unknown codes go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements GeneratorThumbnail {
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
			public byte[] generate(String bookFileName,
					CoverSizes thumbnailCoverSizes, boolean removeAfterCreate)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				byte[] _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(bookFileName);
					if (thumbnailCoverSizes != null) {
						_data.writeInt(1);
						thumbnailCoverSizes.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(removeAfterCreate ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_generate, _data, _reply,
							0);
					// Rethrows on this side an exception the remote Stub reported, before any
					// result is read.
					_reply.readException();
					_result = _reply.createByteArray();
				} finally {
					// Both parcels go back to the pool in finally, even when transact or
					// readException throws.
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void addClient(CoverSizes thumbnailCoverSizes)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (thumbnailCoverSizes != null) {
						_data.writeInt(1);
						thumbnailCoverSizes.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_addClient, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void removeClient(CoverSizes thumbnailCoverSizes)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (thumbnailCoverSizes != null) {
						_data.writeInt(1);
						thumbnailCoverSizes.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					mRemote.transact(Stub.TRANSACTION_removeClient, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	byte[] generate(String bookFileName, CoverSizes thumbnailCoverSizes,
			boolean removeAfterCreate) throws RemoteException;

	void addClient(CoverSizes thumbnailCoverSizes) throws RemoteException;

	void removeClient(CoverSizes thumbnailCoverSizes) throws RemoteException;
}
