package com.cyvevo.books.dataholder;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteException;

import com.cyvevo.books.GlobalUtils;

/**
 * 
 * ES:
 * Servicio que genera thumbnails de libros a traves de la interfaz GeneratorThumbnail
 * 
 */
public class GeneratorThumbnailService extends Service {
	/** Accion con la que el cliente se enlaza a este servicio usando el AIDL*/
	public final static String ACTION_BIND_THUMBNAIL_GENERATOR = "ch.garrebex.books.dataholder.action.BIND_THUMBNAIL_GENERATOR";

	public final static String ACTION_REMOVE_GENERATOR_CLIENT = 
	"ch.garrebex.books.dataholder.action.REMOVE_GENERATOR_CLIENT";	

	private JniThumbnailGenerator mGenerator = new JniThumbnailGenerator();

	/**
	 * ES:
	 * Receptor que elimina el cliente cuyo nombre de proceso viene en el extra "proc_name"
	 */
	private BroadcastReceiver mRemoveClientReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Requests without the "proc_name" extra are ignored.
			if (intent.hasExtra("proc_name")) {
				// Removes every registration of that process name, unlike the AIDL removeClient,
				// which also passes a size.
				mGenerator.removeClient(intent.getStringExtra("proc_name"));
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter(ACTION_REMOVE_GENERATOR_CLIENT);
		// Registered for the whole lifetime of the service and unregistered in onDestroy; both
		// must stay paired to avoid a leaked receiver.
		registerReceiver(mRemoveClientReceiver, filter);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mRemoveClientReceiver);
		// Released after the receiver is unregistered, so no broadcast can reach a released
		// generator.
		mGenerator.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * ES:
	 * Implemntacion del AIDL
	 */
	private GeneratorThumbnail.Stub mBinder = new GeneratorThumbnail.Stub() {
		/**
		 * ES:
		 * 
		 * @param aBookFileName
		 *            nombre del libro que debo extraer la imagen
		 * @param aThumbnailCoverSize
		 *            Tamaño thumbnail pedido
		 * @param aRemoveAfterCreate
		 *            Si es verdadero, el thumbnail se elimina despues de crearlo
		 */
		@Override
		public byte[] generate(String aBookFileName,
				CoverSizes aThumbnailCoverSize, boolean aRemoveAfterCreate)
				throws RemoteException {
			return mGenerator.generate(aBookFileName, aThumbnailCoverSize,
					aRemoveAfterCreate);
		}

		/**
		 * ES:
		 * Añado el proceso que llama como cliente con el tamaño indicado
		 *  
		 * @param aThumbnailCoverSize
		 *            El thumbnail size que el cliente remoto está usando
		 */
		@Override
		public void addClient(CoverSizes aThumbnailCoverSize)
				throws RemoteException {
			// The client is identified by the caller's process name, looked up from its pid;
			// getCallingPid is only meaningful inside this binder call.
			mGenerator.addClient(
					GlobalUtils.getProcessNameByPID(getCallingPid()),
					aThumbnailCoverSize);
		}

		@Override
		public void removeClient(CoverSizes aThumbnailCoverSize)
				throws RemoteException {
			// Must resolve the same process name that addClient used for the registration to
			// match.
			mGenerator.removeClient(
					GlobalUtils.getProcessNameByPID(getCallingPid()),
					aThumbnailCoverSize);
		}
	};

}
