/*
 * Carries three calls of the database socket server across processes. Stub.asInterface returns the
 * local object when the binder lives in this process and otherwise wraps it in a Proxy. The Proxy
 * writes the interface token and sends the method's transaction code, and onTransact on the
 * serving side checks the token and runs the matching method. Only createSocketServer returns
 * data; addClient and removeClient return nothing but a possible exception. Each side must read
 * fields in exactly the order the other writes them.
 */
package com.cyvevo.books.dataholder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Hand-written Binder interface of the database socket server. createSocketServer replies with its
 * result, then an int flag and the RpcErrorState when the flag is non-zero.
 */
public interface DbSocketServer extends IInterface {
	public abstract class Stub extends Binder implements DbSocketServer {
		private static final String DESCRIPTOR = "com.cyvevo.books.dataholder.DbSocketServer";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static DbSocketServer asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			// queryLocalInterface finds the object only in the process that created the Stub, so a
			// same-process caller skips parceling and its RpcErrorState is filled by the method
			// itself.
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof DbSocketServer) {
				return (DbSocketServer) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		static final int TRANSACTION_createSocketServer = (IBinder.FIRST_CALL_TRANSACTION);
		static final int TRANSACTION_addClient = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_removeClient = (IBinder.FIRST_CALL_TRANSACTION + 2);

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_createSocketServer: {
				data.enforceInterface(DESCRIPTOR);
				// The caller's RpcErrorState is not sent with the request; a fresh one is filled
				// here and returned in the reply.
				RpcErrorState errState = new RpcErrorState();
				boolean _result = createSocketServer(errState);
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				// The flag is always 1, so the Proxy always reads the error state after the
				// result; a 0 here would make it leave errState as the caller passed it.
				reply.writeInt(1);
				errState.writeToParcel(reply, 1);
				return true;
			}
			case TRANSACTION_addClient:
				data.enforceInterface(DESCRIPTOR);
				addClient();
				reply.writeNoException();
				return true;
			case TRANSACTION_removeClient:
				data.enforceInterface(DESCRIPTOR);
				removeClient();
				reply.writeNoException();
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements DbSocketServer {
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
			public boolean createSocketServer(RpcErrorState errState) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_createSocketServer, _data, _reply, 0);
					_reply.readException();
					// Reads follow the Stub's write order: result int, then the flag, then the
					// error state.
					_result = (0 != _reply.readInt());
					if (_reply.readInt() != 0) {
						errState.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void addClient() throws RemoteException {
				call(Stub.TRANSACTION_addClient);
			}

			@Override
			public void removeClient() throws RemoteException {
				call(Stub.TRANSACTION_removeClient);
			}

			/**
			 * Shared by the two calls that send only the token and read back only a possible
			 * exception.
			 */
			private void call(int code) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}

	boolean createSocketServer(RpcErrorState errState) throws RemoteException;

	void addClient() throws RemoteException;

	void removeClient() throws RemoteException;
}
