/*
 * Toggles Android method tracing from an ongoing notification. The constructor registers a
 * receiver for ACTION_TRACE, and the notification's button broadcasts that action. Each broadcast
 * either starts tracing to trace<N> on external storage or stops it and moves on to the next
 * number, then rebuilds the notification so its label matches the new state.
 */
package com.cyvevo.books;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Debug;
import android.os.Environment;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.cyvevo.annotation.BadCode;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

@BadCode
public class Tracer {
	private static final String ACTION_TRACE = "ch.garrebex.action.TRACE";
	private static final String TAG = "Tracer";
	private NotificationManager mNm;
	/**
	 * The layout resource id doubles as the notification id, so cancel and notify always address
	 * the same notification.
	 */
	private static final int ID_NOTIF = R.layout.trace_notif ;
	/**
	 * True while tracing runs; it also chooses the button label.
	 */
	private boolean mWork;
	private Context mContext;
	/**
	 * Number used in the next trace file name.
	 */
	private int mNumTrace;
	public Tracer(Context context) {
		mNm =  (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mWork = false;
		mContext = context;
		mNumTrace = getLastNumTraceFile();
		IntentFilter filter = new IntentFilter(ACTION_TRACE);
		// Field initializers run before the constructor body, so mTraceReceiver is already set
		// when it is registered here.
		context.registerReceiver(mTraceReceiver, filter);
	}
	private BroadcastReceiver mTraceReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Stopping moves to the next number, so the next start writes a new file instead of
			// reusing trace<N>.
			if (mWork) {
				Debug.stopMethodTracing();
				++mNumTrace;
			} else {
				// Uses a buffer of 50,000,000 bytes and counts allocations; the method appends
				// ".trace" to the path, which matches the extension scanned for at startup.
				Debug.startMethodTracing(Environment.getExternalStorageDirectory().getPath()+"/trace"+mNumTrace,
						50000000, Debug.TRACE_COUNT_ALLOCS);
			}
			// The flag flips before the panel is rebuilt, so the label shows the action that is
			// now available.
			mWork = !mWork;
			setNotificationPanel();
		}
	};
	public void setNotificationPanel() {
		mNm.cancel(ID_NOTIF);
		Notification notification = new Notification();
		// FLAG_NO_CLEAR stops clear-all from removing the panel, so the toggle stays reachable.
		notification.flags = Notification.FLAG_NO_CLEAR;
		notification.contentView = getRemoteViews();
		notification.when = SystemClock.currentThreadTimeMillis();
		notification.icon = R.drawable.ic_launcher;
		mNm.notify(ID_NOTIF, notification);
	}
	// Next trace number: one above the largest number found in existing .trace file names.
	private int getLastNumTraceFile() {
		// Scans getExternalStorageDirectory(), the same place the traces are written.
		File file = Environment.getExternalStorageDirectory();
		File[] files  = file.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String filename) {
				return filename.endsWith(".trace");
			}
		});
		// Stays 0 when there are no .trace files or none has a digit in its name.
		int num = 0;
		if (files != null && files.length != 0) {
			List<Integer> numFiles = new ArrayList<Integer>();
			for (File f : files) {
				String filename = f.getName();
				// Every digit in the name is joined, not just one run, so "trace12.trace" gives 12
				// and "a1b2.trace" also gives 12. A value above Integer.MAX_VALUE makes parseInt
				// throw NumberFormatException.
				StringBuilder val = new StringBuilder();
				for (int i = 0; i < filename.length(); ++i) {
					char c = filename.charAt(i);
					if (Character.isDigit(c)) {
						val.append(c);
					}
				}
				if (val.length() > 0)
					numFiles.add(Integer.parseInt(val.toString()));
			}
			if (!numFiles.isEmpty()) {
				int max = numFiles.get(0);
				for (int i = 1; i < numFiles.size(); ++i) {
					int val = numFiles.get(i);
					if (val > max)
						max = val;
				}
				num = max + 1;
			}
		}
		return num;
	}
	private RemoteViews getRemoteViews() {
		RemoteViews views = new RemoteViews(mContext.getPackageName(), R.layout.trace_notif);
		// While tracing, the button shows the stop text; otherwise it shows the start text.
		if (mWork) {
			views.setTextViewText(R.id.trace_start, mContext.getString(R.string.stop_trace));
		} else {
			views.setTextViewText(R.id.trace_start, mContext.getString(R.string.trace));
		}
		Intent intent = new Intent(ACTION_TRACE);
		// Request code 0 and no update flags, so every call returns the same pending intent for
		// ACTION_TRACE.
		PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		views.setOnClickPendingIntent(R.id.trace_start, pIntent);
		return views;
	}
}
