/*
 * Queues file downloads by inserting a row into the downloads content provider, checks for an
 * active network connection, and opens a book file in the reader activity. launchReader relies on
 * getFileExtension to pick the MIME type for the book.
 */
package com.cyvevo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.downloader.Downloads;

import java.io.File;
import java.util.Collection;

public class Utils {
	public static final String FB2_ZIP = ".fb2.zip";

	/**
	 * Returns null when the URL cannot be parsed, and otherwise returns the row URI produced by
	 * the insert.
	 */
	public static Uri setFileToDownloader(Context context, final String url, final String filename,
			final String notification, final String mimeType, long total_bytes, String cookies) {
		Uri uri = null;
		WebAddress mDownLoadUri = null;
		try {
			mDownLoadUri = new WebAddress(url);
			// Square brackets in the path are percent-encoded before the address is stored.
			mDownLoadUri.setPath(encodePath(mDownLoadUri.getPath()));
		} catch (Exception e) {
			return uri;
		}
		ContentValues values = new ContentValues();
		values.put("uri", mDownLoadUri.toString());
		// Cookies are stored only when supplied, and total_bytes only when positive, so unknown
		// values are left out of the row.
		if (cookies != null) {
			values.put("cookiedata", cookies);
		}
		values.put("notificationpackage", context.getPackageName());
		if (!TextUtils.isEmpty(notification)) {
			values.put("notificationextras", notification);
		}
		values.put("visibility", 1);
		values.put("mimetype", mimeType);
		values.put("hint", filename);
		// The host part of the address serves as the download's description.
		values.put("description", mDownLoadUri.getHost());
		if (total_bytes > 0) {
			values.put("total_bytes", total_bytes);
		}
		values.put("destination", 1);
		uri = context.getContentResolver().insert(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, values);
		return uri;
	}

	/**
	 * Returns the path unchanged when it has no bracket. Otherwise each bracket becomes % plus its
	 * lowercase hex code, so "/a[1].zip" becomes "/a%5b1%5d.zip".
	 */
	private static String encodePath(String path) {
		char[] chars = path.toCharArray();

		boolean needed = false;
		for (char c : chars) {
			if (c == '[' || c == ']') {
				needed = true;
				break;
			}
		}
		if (needed == false) {
			return path;
		}

		StringBuilder sb = new StringBuilder("");

		for (char c : chars) {
			if (c == '[' || c == ']') {
				sb.append('%');
				sb.append(Integer.toHexString(c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public static boolean isInternetConnected(final Context mContext) {
		ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = connManager.getActiveNetworkInfo();
		// No active network yields null, which counts as disconnected.
		return ni != null && ni.isConnected();
	}

	public <T> void printCollection(Collection<T> collection, String firstMsg, String tag) {
		return;
	}

	public static boolean launchReaderFromIntent(final Intent intent, Activity context) {
		String oepbsPath;
		try {
			// A missing data URI throws here and is logged, and the method returns false.
			oepbsPath = intent.getData().getSchemeSpecificPart();
		} catch (Exception e) {
			Log.e("Utils", "Utils click cover exception from data :\n" + e.getMessage());
			return false;
		}
		return launchReader(oepbsPath, context);
	}

	public static boolean launchReader(String oepbsPath, Activity context) {
		return launchReader(oepbsPath, context, null);
	}

	/**
	 * Opens the file in the fixed ReaderActivity component in a new task, typed by its extension.
	 * The only-reader flag is always set, and the origin is added only when non-empty. The method
	 * returns false only when no activity matches the intent.
	 */
	public static boolean launchReader(String oepbsPath, Activity context, String from) {
		boolean result = true;
		File file = new File(oepbsPath);
		String extension = getFileExtension(oepbsPath);
		final Intent readerIntent = new Intent(Intent.ACTION_VIEW);
		readerIntent.setComponent(new ComponentName(context, "com.cyvevo.bookviewer.ReaderActivity"));
		readerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		readerIntent.setDataAndType(Uri.fromFile(file), GlobalUtils.getMimeType(extension));
		readerIntent.putExtra("launch.reader.only", true);
		if (!TextUtils.isEmpty(from)) {
			readerIntent.putExtra("launch.reader.from", from);
		}
		try {
			context.startActivity(readerIntent);
		} catch (ActivityNotFoundException e) {
			Log.e("Utils", "Utils reader not found for intent = " + readerIntent + "\n" + e.getMessage());
			result = false;
		}
		return result;
	}

	public static String getFileExtension(String filePath) {
		if ((filePath == null) || (filePath.length() == 0))
			return "";
		String ext = null;
		int dir_index = filePath.lastIndexOf('/');
		int ext_index = filePath.lastIndexOf('.');
		// The double extension is matched case-insensitively and always returned in lowercase
		// form. A name no longer than ".fb2.zip" falls through, so ".fb2.zip" alone gives ".zip".
		if (filePath.length() > FB2_ZIP.length()
				&& filePath.regionMatches(true, filePath.length() - FB2_ZIP.length(), FB2_ZIP, 0, FB2_ZIP.length()))
			ext = FB2_ZIP;
		else
			ext = (ext_index > 0 && ext_index > dir_index) ? filePath.substring(ext_index) : "";
		return ext;
	}
}
