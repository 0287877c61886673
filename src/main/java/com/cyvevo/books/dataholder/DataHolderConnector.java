/*
 * Wraps a bound connection to ReaderDataService and forwards string store, lookup, removal and
 * delayed PendingIntent calls over the IDataHolderService binder. Binding is asynchronous: bind()
 * only asks for the connection, and the ServiceConnection callback later fills the interface and
 * sets the bound flag. Until then, and after unbind() or a disconnect, each forwarding method
 * skips the remote call and returns false or null, the same result as a RemoteException.
 */
package com.cyvevo.books.dataholder;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyvevo.books.Log;

public class DataHolderConnector {

	public final static String BACKUP_KEY = "scan.filePath";

	private final static String TAG = "DataHolderConnector";

	/**
	 * Null until onServiceConnected runs, and reset to null when the service process disconnects.
	 */
	private IDataHolderService mIDataHolderService;
	
	private boolean mBoundDataHolderService = false;

	/**
	 * Set once bindService returned without throwing, so unbind() knows there is a connection to
	 * release.
	 */
	private boolean mBindRequested = false;

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mDataHolderServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Both fields are cleared so later calls take the not-bound path instead of using a
			// dead binder.
			mIDataHolderService = null;
			mBoundDataHolderService = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIDataHolderService = IDataHolderService.Stub.asInterface(service);
			mBoundDataHolderService = true;
		}
	};

	/**
	 * Bind DataHolder Service
	 * 
	 * @param ctx
	 */
	public void bind(Context ctx) {
		try {
			Intent mDataHolderIntent = new Intent(
					"ch.garrebex.books.dataholder.action.BIND_DATA_HOLDER", null, ctx,
					ReaderDataService.class);
			ctx.bindService(mDataHolderIntent, mDataHolderServiceConnection,
					Context.BIND_AUTO_CREATE);
			mBindRequested = true;
		} catch (Exception e) {
			Log.e(TAG, e, "Error while binding service");
		}
	}

	/**
	 * Unbind DataHolder Service
	 * 
	 * @param ctx
	 */
	public void unbind(Context ctx) {
		try {
			// Skips unbinding when bind() was never requested, because unbindService throws for a
			// connection that was never bound.
			if (mBindRequested) {
				ctx.unbindService(mDataHolderServiceConnection);
				mBindRequested = false;
				// The interface reference stays set; the cleared bound flag alone keeps the
				// forwarding methods from using it.
				mBoundDataHolderService = false;
			}
		} catch (Exception e) {
			Log.e(TAG, e, "Error while binding service");
		}
	}

	public boolean putString(String key, String value) {
		boolean res = false;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				mIDataHolderService.putString(key, value);
				res = true;
			} catch (RemoteException e) {
				Log.e(TAG, e, "putStringDataHolder - RemoteException");
			}
		}
		return res;
	}

	/**
	 * Null comes back both when not connected and when the remote call throws, so callers can't
	 * tell these apart from a null the service returns.
	 */
	public String getString(String key) {
		String result = null;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				result = mIDataHolderService.getString(key);
			} catch (RemoteException e) {
				Log.e(TAG, e, "getStringDataHolder - RemoteException");
			}
		}
		return result;
	}

	public boolean removeString(String key) {
		boolean res = false;
		if (mBoundDataHolderService && mIDataHolderService != null) {
			try {
				mIDataHolderService.removeString(key);
				res = true;
			} catch (RemoteException e) {
				Log.e(TAG, e, "removeStringDataHolder - RemoteException");
			}
		}
		return res;
	}
	 
	public boolean runIntentDelayed(PendingIntent pendingIntent, long delay) {
		boolean res = false;
		// A null intent or a negative delay is refused locally with false and no remote call; a
		// delay of 0 is accepted.
		if (mBoundDataHolderService && mIDataHolderService != null && pendingIntent != null && delay >= 0) {
			try {
				mIDataHolderService.runIntentDelayed(pendingIntent, delay);
				res = true;
			} catch (RemoteException e) {
				Log.e(TAG, e, "removeStringDataHolder - RemoteException");
			}
		}
		return res;
	}
	 
}
