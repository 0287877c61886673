/*
 * Forwards broadcasts to ReaderDataService, but only while external storage is mounted. A USB
 * state broadcast starts the service only when its "connected" extra changes to false. Any other
 * action is passed on as-is. The process exits at once if GlobalUtils reports an initialization
 * error.
 */
package com.cyvevo.books.dataholder;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

@TargetApi(9)
public class BookScannerReceiver extends BroadcastReceiver {
	
	/**
	 * This static field is shared by all receiver instances in the process. It starts as true, so
	 * a first report of false triggers a scan, while a first report of true does nothing.
	 */
	private static boolean sConnected = true;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (GlobalUtils.getInitializationError() != null) {
			Log.e(BookScannerService.TAG, "<onReceive> ignoring intent since we have initialization error");
			// System.exit does not return, so the return after it is never reached.
			System.exit(-1);
			return;
		}
		
		final String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String action = intent.getAction();
			Intent imtentForScannerService = null;
			if ("android.hardware.usb.action.USB_STATE".equals(action)) {
				Bundle extras = intent.getExtras();
				if(extras != null && extras.containsKey("connected")) {
					boolean connected = extras.getBoolean("connected");
					// Only a change in state counts. For example, true→false starts the service,
					// false→false is ignored, and false→true just records the new state.
					if(connected != sConnected) {
						sConnected = connected;
						if(!sConnected) {
							imtentForScannerService = new Intent("ch.garrebex.bookscanner.action.SCANNER_SCAN", null, 
									context, ReaderDataService.class);
							context.startService(imtentForScannerService);
						}
					}
				}
			} else {
				// Any other action keeps its action string and data URI, so ReaderDataService sees
				// the original request.
				imtentForScannerService = new Intent(action, intent.getData(), 
						context, ReaderDataService.class);
				context.startService(imtentForScannerService);
			}
		}
	}

}
