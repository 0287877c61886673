/*
 * When an asset named appinfo exists and has text, the constructor shows a notification that the
 * user cannot clear, with that text as its body. The app's own icon and label are used for the
 * notification where the package manager can find them.
 */
package com.cyvevo.test;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

/**
 * Если в assets лежит файл appinfo с текстом, то при старте покажется нотификация с текстом из appinfo.
 * 
 */

public class TestsHelper {
	/**
	 * A framework layout id is used only as a fixed integer, so each notify call replaces the same
	 * notification.
	 */
	private static final int NOTIFICATION_ID = android.R.layout.simple_list_item_1; // just id
	
	private Context mContext;
	private PackageManager mPm;

	private NotificationManager mNm;
	private AssetManager mAm;

	public TestsHelper(Context context) {
		mContext = context;
		mPm = mContext.getPackageManager();
		mNm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		mAm = mContext.getAssets();
		verifyAndNotifyIfNeed();
	}

	private void verifyAndNotifyIfNeed() {
		
		String text = "";
		try {
			InputStream is = mAm.open("appinfo");
			StringWriter sw = new StringWriter();
			int c;
			// Reads one byte at a time and writes each byte as one char, stopping at end of stream
			// or at a zero byte.
			while ((c = is.read()) > 0) {
				sw.write(c);
			}
			
			text = sw.toString();
			is.close();
			sw.close();
		} catch (IOException e) {
			// A missing asset simply means no notification.
			return; // if no file - it's ok
		}
		
		if (!TextUtils.isEmpty(text)){
			setNotificationBar(text);
		}
		
	}

	private void setNotificationBar(String text) {

		Notification notification = new Notification();
		
		CharSequence tickerText = "";
		
		try {
			ApplicationInfo ai = mPm.getApplicationInfo(mContext.getPackageName(), 0);
			notification.icon = ai.icon;
			tickerText = ai.loadLabel(mPm);
		} catch (PackageManager.NameNotFoundException e) {
			// Without application info the ticker text stays empty and a generic alert icon is
			// shown.
			notification.icon = android.R.drawable.ic_dialog_alert;
		}
		
		notification.flags = Notification.FLAG_NO_CLEAR;
		
		notification.tickerText = tickerText;
		notification.when = System.currentTimeMillis();
		
		Intent intent = new Intent("empty");
		// setLatestEventInfo needs a PendingIntent, so a broadcast with the action "empty" is
		// supplied.
		PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
		
		notification.setLatestEventInfo(mContext, tickerText, text, contentIntent);
		mNm.notify(NOTIFICATION_ID, notification);
	}

	
}
