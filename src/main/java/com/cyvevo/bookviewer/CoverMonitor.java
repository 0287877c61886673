/*
 * Mirrors reader pages to a companion cover-display app and turns that app's page broadcasts into
 * reader commands. One receiver, registered in the constructor, handles both the app's page
 * actions and package install/remove events. The static mAccessible flag tracks whether the app is
 * installed. showImage rotates and desaturates each page into a fixed 800×480 RGB_565 bitmap and
 * broadcasts it as PNG bytes, only to that app. Call shutdown to unregister the receiver.
 */
package com.cyvevo.bookviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;

import com.cyvevo.books.GlobalUtils;

import java.io.ByteArrayOutputStream;

public class CoverMonitor {
	
	private static final String TAG = "CoverMonitor";
	/**
	 * Package of the companion app: it gates showImage and is the only receiver of the outgoing
	 * broadcast.
	 */
	private static final String APP_COVERREADER = "com.pocketbook.coverreader";
	private static final String NEXT_PAGE = "com.pocketbook.coverreader.NEXT_PAGE";
	private static final String PREV_PAGE = "com.pocketbook.coverreader.PREV_PAGE";
	private static final String SHOW_TEXT_PAGE = "com.pocketbook.coverreader.SHOW_TEXT_PAGE";
	
	public static final int WIDTH = 480;
	public static final int HEIGHT = 800;
	public static final int DPI = 217;
	

	/**
	 * Static, so it is shared by all instances and readable through isAccessible without an
	 * instance.
	 */
	private static boolean mAccessible = false;
	private static BroadcastReceiver installsBroadcastReceiver;
	
	private Paint mPaint;
	private Matrix mMatrix;
	private Canvas mCanvas;
	/**
	 * -1 matches no rotation, so the first showImage always builds the matrix.
	 */
	private int mRotation = -1;
	private Bitmap mGrayscaleBitmap;
	
	/**
	 * Registered twice with one receiver. Package events need the "package" data scheme, while the
	 * page actions carry no data and would not match a filter with a scheme.
	 */
	private BroadcastReceiver makeInstallsBroadcastReceiver() {
		BroadcastReceiver ret = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (action.equals(NEXT_PAGE)) {
					ReaderActivity ract = ReaderContext.getReaderActivity(); 
					if(ract != null) {
						// Next page from the cover app becomes GoScreenDn on the current activity,
						// sent with no originating view; if no activity is registered, it is
						// ignored.
						ract.onAction(null, Cmd.GoScreenDn);
					}
					return;
				} else if (action.equals(PREV_PAGE)) {
					ReaderActivity ract = ReaderContext.getReaderActivity(); 
					if(ract != null) {
						ract.onAction(null, Cmd.GoScreenUp);
					}
					return;
				} else if (action.equals(SHOW_TEXT_PAGE)) {
					ReaderActivity ract = ReaderContext.getReaderActivity(); 
					if(ract != null) {
						// Passes message code 17 and a delay of 200 to the activity's handler. The
						// outgoing SHOW_TEXT_PAGE in showImage is limited to the companion
						// package, so this app's own image broadcasts do not arrive here.
						ract.handler.resendMessageDelayed(17, null, 200);
					}
					return;
				}
				// package install/removal: track whether the cover reader app is present
				Uri uri = intent.getData();
				if((uri == null) || (action == null)) return;
				// For data such as "package:<name>", the scheme-specific part is the bare package
				// name.
				String packageName = uri.getSchemeSpecificPart();
				if (packageName == null) return;
				if(packageName.equals(APP_COVERREADER)) {
					if(action.equals(Intent.ACTION_PACKAGE_ADDED)) mAccessible = true;
					else if(action.equals(Intent.ACTION_PACKAGE_REMOVED)) mAccessible = false;
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		GlobalUtils.getApplication().registerReceiver(ret, intentFilter);
		IntentFilter intentFilter1 = new IntentFilter();
		intentFilter1.addAction(NEXT_PAGE);
		intentFilter1.addAction(PREV_PAGE);
		intentFilter1.addAction(SHOW_TEXT_PAGE);
		GlobalUtils.getApplication().registerReceiver(ret, intentFilter1);
		return ret;
	}
	private void initGrayscaleConvert() {
		// HEIGHT comes first, so the bitmap is 800 wide by 480 tall, and RGB_565 drops alpha.
		mGrayscaleBitmap = Bitmap.createBitmap(HEIGHT, WIDTH, Bitmap.Config.RGB_565);
		mCanvas = new Canvas(mGrayscaleBitmap);
		mPaint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Zero saturation makes every drawn pixel grayscale.
		cm.setSaturation(0.0f);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(cm);
		mPaint.setColorFilter(filter);
		mMatrix = new Matrix();
	}
	public CoverMonitor() {
		installsBroadcastReceiver = makeInstallsBroadcastReceiver();
		try {
			// Throws NameNotFoundException when the app is absent, which sets the flag to false.
			GlobalUtils.getApplication().getPackageManager().getApplicationInfo(APP_COVERREADER, 0);
			mAccessible = true;
		} catch (PackageManager.NameNotFoundException e) {
			mAccessible = false;
		}
		initGrayscaleConvert();
	}
	public void shutdown() {
		// A single unregister removes both filters registered for this receiver.
		GlobalUtils.getApplication().unregisterReceiver(installsBroadcastReceiver);
	}
	public static boolean isAccessible() {
		return mAccessible;
	}
	public void showImage(Bitmap src, int rotation) {
		if (isAccessible()) {
			// rotate the source into the cover's bitmap orientation; recomputed only when rotation changes
			if(mRotation != rotation) {
				mMatrix.reset();
				// Rotation 0..3 maps to 90, 180, 270 or 360 degrees. Each translate moves the
				// rotated image back into positive coordinates. For rotation 0 on a 480×800
				// source, 90° maps x into -800..0, and translating by the height (800) gives
				// 0..800. Rotation 3 is a full turn and needs no shift.
				mMatrix.postRotate((rotation+1)*90);
				switch(rotation) {
					case 0 : mMatrix.postTranslate(src.getHeight(), 0); break; 
					case 1 : mMatrix.postTranslate(src.getWidth(), src.getHeight()); break;
					case 2 : mMatrix.postTranslate(0, src.getWidth()); break;
				}
				mRotation = rotation;
			}
			mCanvas.drawBitmap(src, mMatrix, mPaint);
			Intent intent = new Intent(SHOW_TEXT_PAGE);
			intent.setPackage(APP_COVERREADER);
			ByteArrayOutputStream bs = new ByteArrayOutputStream();
			// The quality argument is ignored for lossless PNG.
			mGrayscaleBitmap.compress(Bitmap.CompressFormat.PNG, 100, bs);
			intent.putExtra("png", bs.toByteArray());
			GlobalUtils.getApplication().sendBroadcast(intent);
		}
	}
}
