/*
 * Defines a hand-written Binder interface for querying and updating a book database held in
 * another process. Stub turns incoming transaction codes into calls on the abstract methods, and
 * Proxy on the client side packs arguments into a Parcel and unpacks the reply. Each method has an
 * RpcErrorState out-parameter. The server side fills a fresh instance, and the reply carries it
 * back after the result, behind a presence flag, where the Proxy copies it into the caller's
 * object. Proxy writes and onTransact reads must stay in the same order and use the same types, or
 * the fields shift.
 */
package com.cyvevo.books.dataholder;

import android.os.RemoteException;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

public interface BooksRequest extends android.os.IInterface {

	 public static abstract class Stub extends android.os.Binder implements BooksRequest {

		/**
		 * The Proxy writes this as the interface token, and enforceInterface on the server checks
		 * it, so both sides must use the same string.
		 */
		private static final java.lang.String DESCRIPTOR = "com.cyvevo.books.dataholder.BooksRequest";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder in the same process returns the Stub itself, so calls skip parceling. A remote
		 * binder is wrapped in a Proxy, and null gives null.
		 */
		public static BooksRequest asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof BooksRequest))) {
				return ((BooksRequest) iin);
			}
			return new Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
			switch (code) {

			// A descriptor query is answered without checking the interface token.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			// The read order is offset, size, a presence int with the SortFilterState, then
			// needWaitDb as an int, matching Proxy.getBooks.
			case TRANSACTION_getBooks: {
				data.enforceInterface(DESCRIPTOR);
				int arg0 = data.readInt();
				int arg1 = data.readInt();
				SortFilterState arg2;
				// A nonzero int means a SortFilterState follows. Zero means the filter is null,
				// and nothing more is read for it.
				if ((0 != data.readInt())) {
					arg2 = SortFilterState.CREATOR.createFromParcel(data);
				} else {
					arg2 = null;
				}
				boolean arg3 = (0 != data.readInt());
				// The caller's RpcErrorState never crosses the process boundary. A new one is
				// filled by the implementation and sent back. Since it was just created, the flag
				// written below is always 1.
				RpcErrorState errState = new RpcErrorState();
				long[] _result = getBooks(arg0, arg1, arg2, arg3, errState);
				reply.writeNoException();
				// The reply layout is the exception header, then the id array, then the error flag
				// and the error state. Proxy.getBooks reads it in that order.
				reply.writeLongArray(_result);
				if(errState != null) {
					reply.writeInt(1);
					errState.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_getRealBooks: {
				data.enforceInterface(DESCRIPTOR);
				long[] arg0;
				// The array is read as written by writeLongArray on the Proxy side, with its
				// length prefix.
				arg0 = data.createLongArray();
				boolean arg1 = (0 != data.readInt());
				RpcErrorState errState = new RpcErrorState();
				BookT[] _result = getRealBooks(arg0, arg1, errState);
				reply.writeNoException();
				// The flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE. Proxy.getRealBooks reads
				// the array back with BookT.CREATOR.
				reply.writeTypedArray(_result, 1);
				if(errState != null) {
					reply.writeInt(1);
					errState.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_getCountBooks: {
				data.enforceInterface(DESCRIPTOR);
				SortFilterState arg0;
				if ((0 != data.readInt())) {
					arg0 = SortFilterState.CREATOR.createFromParcel(data);
				} else {
					arg0 = null;
				}
				boolean arg1 = (0 != data.readInt());
				RpcErrorState errState = new RpcErrorState();
				int _result = getCountBooks(arg0, arg1, errState);
				reply.writeNoException();
				reply.writeInt(_result);
				if(errState != null) {
					reply.writeInt(1);
					errState.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_fileWasDeleted: {
				data.enforceInterface(DESCRIPTOR);
				String arg0 = data.readString();
				boolean arg1 = (0 != data.readInt());
				RpcErrorState errState = new RpcErrorState();
				boolean _result = fileWasDeleted(arg0, arg1, errState);
				reply.writeNoException();
				// The boolean travels as an int, 1 or 0, and the Proxy treats any nonzero value as
				// true.
				reply.writeInt((_result ? 1 : 0));
				if(errState != null) {
					reply.writeInt(1);
					errState.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_setTag: {
				data.enforceInterface(DESCRIPTOR);
				// The read order is book id as a long, tag as an int, value as a string, then
				// needWaitDb. No result comes before the error state.
				long idBook  = data.readLong();
				int tagName  = data.readInt();
				String value = data.readString();
				boolean arg1 = (0 != data.readInt());
				RpcErrorState errState = new RpcErrorState();
				setTag(idBook, tagName, value, arg1, errState);
				reply.writeNoException();
				if(errState != null) {
					reply.writeInt(1);
					errState.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_getAttrsList: {
				data.enforceInterface(DESCRIPTOR);
				int typeTag = data.readInt();
				boolean arg0 = (0 != data.readInt());
				RpcErrorState errState = new RpcErrorState();
				String[] _result = getAttrsList(typeTag,arg0, errState);
				reply.writeNoException();
				reply.writeStringArray(_result);
				if(errState != null) {
					reply.writeInt(1);
					errState.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			
			// openDb and closeDb carry only the interface token, so the reply holds just the error
			// flag and the error state.
			case TRANSACTION_openDb: {
				data.enforceInterface(DESCRIPTOR);
				RpcErrorState errState = new RpcErrorState();
				openDb(errState);
				reply.writeNoException();
				if(errState != null) {
					reply.writeInt(1);
					errState.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			
			case TRANSACTION_closeDb: {
				data.enforceInterface(DESCRIPTOR);
				RpcErrorState errState = new RpcErrorState();
				closeDb(errState);
				reply.writeNoException();
				if(errState != null) {
					reply.writeInt(1);
					errState.writeToParcel(reply, 1);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			
			}
			// Codes not handled above, including unknown ones, go to Binder.onTransact.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Client side of the interface. Each method takes two Parcels, writes the token and
		 * arguments, and calls transact with flags 0, so it blocks until the server replies. It
		 * then reads the exception header, the result and the error state. Both Parcels are
		 * recycled in finally, even when transact or readException throws.
		 */
		private static class Proxy implements BooksRequest {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public long[] getBooks(int offset, int size, SortFilterState filterState, boolean needWaitDb, RpcErrorState errState) throws android.os.RemoteException {
				long[] res = null;
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(offset);
					_data.writeInt(size);
					if (filterState != null) {
						_data.writeInt(1);
						filterState.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(needWaitDb ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_getBooks, _data, _reply, 0);
					// This rethrows an exception the server wrote into the reply. A reply from
					// writeNoException passes through.
					_reply.readException();
					res = _reply.createLongArray();
					// The Stub shown always sends 1 here, so callers must pass a non-null errState
					// or this line throws.
					if(_reply.readInt() != 0) {
						errState.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return res;
			}

			@Override
			public BookT[] getRealBooks(long[] bookIds, boolean needWaitDb, RpcErrorState errState) throws android.os.RemoteException {
				BookT[] _result = null;
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLongArray(bookIds);
					_data.writeInt((needWaitDb ? 1 : 0));
					mRemote.transact(Stub.TRANSACTION_getRealBooks, _data, _reply, 0);
					_reply.readException();
					// BookT.CREATOR must match the writeTypedArray call in the Stub.
					_result = _reply.createTypedArray(BookT.CREATOR);
					if(_reply.readInt() != 0) {
						errState.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public int getCountBooks(SortFilterState filterState, boolean needWaitDb, RpcErrorState errState) throws android.os.RemoteException {
				int _result = 0;
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if ((filterState != null)) {
						_data.writeInt(1);
						filterState.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					_data.writeInt(needWaitDb ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_getCountBooks, _data, _reply, 0);
					_reply.readException();
					// The count is read before the error flag, mirroring the write order in the
					// Stub.
					_result = _reply.readInt();
					if(_reply.readInt() != 0) {
						errState.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public boolean fileWasDeleted(String path, boolean needWaitDb, RpcErrorState errState) throws android.os.RemoteException {
				boolean _result = false;
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(path);
					_data.writeInt(needWaitDb ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_fileWasDeleted, _data, _reply, 0);
					_reply.readException();
					// Any nonzero int decodes as true, so 1 becomes true and 0 becomes false.
					_result = (0 != _reply.readInt());
					if(_reply.readInt() != 0) {
						errState.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setTag(long idBook, int tagName, String value, boolean needWaitDb, RpcErrorState errState) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeLong(idBook);
					_data.writeInt(tagName);
					_data.writeString(value);
					_data.writeInt(needWaitDb ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_setTag, _data, _reply, 0);
					_reply.readException();
					if(_reply.readInt() != 0) {
						errState.readFromParcel(_reply);
					}
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public String[] getAttrsList(int attrsListType, boolean needWaitDb, RpcErrorState errState) throws android.os.RemoteException {
				String[] res = null;
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(attrsListType);
					data.writeInt(needWaitDb ? 1 : 0);
					mRemote.transact(Stub.TRANSACTION_getAttrsList, data, reply, 0);
					reply.readException();
					res = reply.createStringArray();
					if(reply.readInt() != 0) {
						errState.readFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return res;
			}

			@Override
			public void openDb(RpcErrorState errState) throws RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_openDb, data, reply, 0);
					reply.readException();
					if(reply.readInt() != 0) {
						errState.readFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void closeDb(RpcErrorState errState) throws RemoteException {
				android.os.Parcel data = android.os.Parcel.obtain();
				android.os.Parcel reply = android.os.Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(Stub.TRANSACTION_closeDb, data, reply, 0);
					reply.readException();
					if(reply.readInt() != 0) {
						errState.readFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
			
		}

		/**
		 * Stub and Proxy share these codes. Each method needs a distinct value at or above
		 * FIRST_CALL_TRANSACTION, and changing one without the other sends calls to the wrong
		 * case.
		 */
		static final int TRANSACTION_getBooks          = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_getRealBooks      = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getCountBooks     = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_fileWasDeleted    = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_setTag            = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_getAttrsList      = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
		static final int TRANSACTION_openDb            = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
		static final int TRANSACTION_closeDb           = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
	}


	 /**
	  * The errStare argument is an out-parameter. Through the Proxy it is filled from the reply,
	  * while a local Stub call passes the caller's object to the implementation directly.
	  */
	 long[] getBooks(int offset, int size, SortFilterState filterState, boolean needWaitDb, RpcErrorState errStare) throws android.os.RemoteException ;
	 BookT[] getRealBooks(long[] bookIds, boolean needWaitDb, RpcErrorState errStare) throws android.os.RemoteException ;
	 int     getCountBooks(SortFilterState filterState, boolean needWaitDb, RpcErrorState errStare) throws android.os.RemoteException ;
	 boolean fileWasDeleted(String path, boolean needWaitDb, RpcErrorState errStare) throws android.os.RemoteException ;
	 void    setTag(long idBook, int tagName, String value, boolean needWaitDb, RpcErrorState errStare) throws android.os.RemoteException ;
	 String[] getAttrsList(int typeTag, boolean needWaitDb, RpcErrorState errStare) throws android.os.RemoteException ;
	 void openDb(RpcErrorState errStare) throws android.os.RemoteException ;
	 void closeDb(RpcErrorState errStare) throws android.os.RemoteException ;
}
