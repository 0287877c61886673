package com.cyvevo.bookstall.simpleandroid.garrebex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.webkit.MimeTypeMap;

import com.cyvevo.bookstall.R;

import java.io.File;
import java.util.Locale;

/**
 * Static helpers for images, HTML text, colors, download file names, network state and opening
 * files externally.
 */
public class Util {

	/**
	 * Matches any character other than word characters, whitespace, '-' and '.', which are removed
	 * from file names.
	 */
	private static final String REGEX = "[^\\w\\s-.]";

	public static Drawable fromByteArray(Context context, byte[] data) {
		if (data == null) {
			return null;
		} else {
			// decodeByteArray returns null for undecodable data, so the drawable may hold no
			// bitmap.
			Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
			return new BitmapDrawable(context.getResources(), image);
		}
	}

	/**
	 * Will return HTML-styled text.
	 * 
	 * @param htm
	 * @param withTags
	 * @return formatted text
	 */
	public static CharSequence formatTextWithTags(String htm, boolean withTags) {
		CharSequence formated = Html.fromHtml(htm);
		if (!withTags) {
			// Parsing twice turns escaped markup in the source into plain text with its tags
			// removed.
			formated = Html.fromHtml(formated.toString());
		}
		return formated;
	}

	/**
	 * Converts a color string in the format #aarrggbb to the format #rrggbb.
	 * Any alpha component is simply dropped.
	 */
	public static String getColorAsString(Context context, int id) {
		String colorValue = context.getResources().getString(id);
		if (colorValue != null && colorValue.length() == 9) { // 9 is length of
			// #ffffffff
			colorValue = "#" + colorValue.substring(3);
		}
		return colorValue;
	}

	/**
	 * Generate file name without extension and without folder for downloaded file.
	 * 
	 * @param title
	 * @param authors
	 * @return file name
	 */
	public static String generateDownloadFileNameWithoutExt(String title, String authors) {
		StringBuilder fileNameBuilder = new StringBuilder();
		if (!TextUtils.isEmpty(title)) {
			// Commas become underscores before filtering, so "A, B" gives "A_ B".
			fileNameBuilder.append(title.replace(Consts.COMMA_CH, Consts._CH));
		} else {
			fileNameBuilder.append("book");
		}
		if (!TextUtils.isEmpty(authors)) {
			fileNameBuilder.append(" - ").append(authors.replace(Consts.COMMA_CH, Consts._CH));
		}
		return fileNameBuilder.toString().replaceAll(REGEX, "");
	}

	/**
	 * @param filePath
	 * @param fileName
	 * @param extension
	 * @param fileExistCount
	 * @return unique file name
	 */
	public static File generateUniqueDownloadFile(String filePath, String fileName, String extension, int fileExistCount) {
		File folder = new File(filePath);
		// Example: "Book.epub" exists, so "Book[1].epub" is tried, then "Book[2].epub". Square
		// brackets are added after name filtering, so they stay.
		File file = new File(folder, fileName + (fileExistCount > 0 ? "[" + fileExistCount + "]" : "") + extension);
		if (file.exists()) {
			// Recurses once per existing file, so a long run of taken names deepens the stack.
			file = generateUniqueDownloadFile(filePath, fileName, extension, fileExistCount + 1);
		}
		return file;
	}

	/**
	 * @param context
	 * @return true when some types is connected
	 */
	public static boolean isActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getActiveNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// -1 means no active network.
		return info != null ? info.getType() : -1;
	}

	public static String formateDownloadSize(Context context, long currentSize, long totalSize) {
		StringBuilder messageBuilder = new StringBuilder();
		messageBuilder.append(Formatter.formatFileSize(context, currentSize));
		messageBuilder.append(Consts.SPACE_CH).append(context.getString(R.string.garrebex_of)).append(Consts.SPACE_CH);
		// A negative total, for an unknown length, is shown as 0.
		messageBuilder.append(Formatter.formatFileSize(context, totalSize < 0 ? 0 : totalSize));
		return messageBuilder.toString();
	}

	/**
	 * @param context
	 *            must not be null
	 * @param filePath
	 *            must not be null
	 * @return true or false
	 */
	public static boolean launchOtherReader(Context context, String filePath) {
		int index = filePath.lastIndexOf('.');
		if (index >= 0) {
			// This holds the extension including the dot; the MIME type set on the intent is
			// looked up from it.
			String mime = filePath.substring(index);
			if (!TextUtils.isEmpty(mime)) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				Uri uri = Uri.fromFile(new File(filePath));
				String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mime.substring(1).toLowerCase(Locale.US));
				intent.setDataAndType(uri, type);
				// Needed because the context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					context.startActivity(Intent.createChooser(intent, context.getText(R.string.garrebex_open_book)));
					return true;
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return false;
	}
}
