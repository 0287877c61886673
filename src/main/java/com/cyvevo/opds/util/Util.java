/*
 * Android helpers for the OPDS screens. They open downloaded books in another app, start the
 * library and preference activities, decode cover bytes and format HTML text and colours. Other
 * helpers build collision-free download file names, query network state and format download
 * progress. Most methods are stateless and need only a Context, except startLibraryActivity, which
 * also records the start through GlobalUtils.
 */
package com.cyvevo.opds.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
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
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.opds.OpdsPreferenceActivity;
import com.cyvevo.opds.R;

import java.io.File;
import java.util.Locale;

public class Util {

    private static final String REGEX = "[^\\w\\s-.]"; //\w (a word character); \s (a white space character); - (a hyphen or minus sign); . (a period, dot, or full stop).

    public static boolean launchOtherReader(Context context, String localPath) {
        int pos = localPath.lastIndexOf('.');
        if (pos >= 0) {
            // The extension keeps its leading dot here, and the dot is stripped before the MIME
            // lookup.
            String mimeType = localPath.substring(pos);
            if (!TextUtils.isEmpty(mimeType)) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                Uri uri = Uri.fromFile(new File(localPath));
                // The lookup returns null for unknown extensions, and the intent then carries no
                // explicit type.
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(mimeType.substring(1).toLowerCase(Locale.US));
                intent.setDataAndType(uri, type);
                // NEW_TASK lets the chooser start from a Context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(Intent.createChooser(intent, context.getText(R.string.opds_open_book)));
                    // True means only that the chooser was shown, not that a reader was picked. A
                    // path without a dot, or a failed start, returns false.
                    return true;
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    public static void startLibraryActivity(Activity activity) {

        GlobalUtils.recordStartActivity("bookshelf", null);
        Intent intent = new Intent();
        // The target is named by class only, in the application's own package, so nothing is
        // checked until startActivity runs.
        intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.bookstall.LibraryActivity"));
        // Brings an existing library instance to the front instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            /* Catch statement intentionally empty. */
        }
    }

    public static void startOpdsPreferenceActivity(SherlockFragmentActivity context) {
        Intent intent = new Intent(context, OpdsPreferenceActivity.class);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.opds_cant_open_preference, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Converts byte array to Drawable
     * 
     * @param context
     *            - current context
     * @param byteArray
     *            - source byte array
     * @return Drawable, decoded from the source byte array, or null if the
     *         array is null
     */
    public static Drawable fromByteArray(Context context, byte[] byteArray) {
        if (null == byteArray) {
            return null;
        }
        // Bytes that cannot be decoded give a null bitmap, which is still wrapped in a drawable.
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static CharSequence formatTextWithTags(String text, boolean displayTags) {
        CharSequence result = Html.fromHtml(text);
        if (!displayTags) {
            // The second parse reads the first result's plain text as HTML again.
            // "&lt;b&gt;x&lt;/b&gt;" first becomes the literal text "<b>x</b>", which is shown as
            // is when tags are displayed, and otherwise becomes bold "x".
            result = Html.fromHtml(result.toString());
        }
        return result;
    }

    public static String getColorAsString(Context context, int colorId) {
        // The colour resource is read as its string form. For example "#FF336699" has 9 characters
        // and becomes "#336699".
        String fullColor = context.getResources().getString(colorId);

        // if the full color string is saved as #AARRGGBB it is converted to #RRGGBB for HTML
        // usage
        if (fullColor != null && fullColor.length() == 9)
            fullColor = "#" + fullColor.substring(3);

        return fullColor;
    }

    public static String generateDownloadFileNameWithoutExt(String bookTitle, String bookAuthors) {
        StringBuilder builder = new StringBuilder();
        // Commas become underscores before filtering; a missing title falls back to "book".
        builder.append(!TextUtils.isEmpty(bookTitle) ? bookTitle.replace(Consts.COMMA_CH, Consts._CH) : "book");
        if (!TextUtils.isEmpty(bookAuthors)) {
            builder.append(" - ").append(bookAuthors.replace(Consts.COMMA_CH, Consts._CH));
        }
        // Removes every character outside the allowed set. Title "War, Peace!" with authors "Leo
        // T." gives "War_ Peace - Leo T.".
        return builder.toString().replaceAll(REGEX, Consts.EMPTY);
    }

    public static File generateUniqueDownloadFile(String downloadDir, String fileName, String fileExt,
            int index) {

        File basePath = new File(downloadDir);
        // Index 0 adds no suffix, and later tries produce "name[1].ext", "name[2].ext" and so on.
        // The extension is used exactly as passed.
        File saveAs = new File(basePath, fileName + (index > 0 ? "[" + index + "]" : "") + fileExt);
        if (saveAs.exists()) {
            // Recurses once for each existing file, so the depth grows with the number of earlier
            // copies.
            saveAs = generateUniqueDownloadFile(downloadDir, fileName, fileExt, index + 1);
        }
        return saveAs;
    }

    /**
     * return true if any (Wifi/3G) connection is available
     */
    public static boolean isActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // A device with no active network reports no NetworkInfo, which counts as disconnected.
        return networkInfo == null ? false : networkInfo.isConnected();
    }

    /**
     * return ConnectivityManager TYPE constant or "-1" if there not connection
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        // -1 stands for no active network, and any other value is the NetworkInfo type constant.
        return networkInfo == null ? -1 : networkInfo.getType();
    }

    public static String formateDownloadSize(Context context, long currentSize, long totalSize) {

        StringBuilder builder = new StringBuilder();
        // Produces text such as current size, the localized "of" word, then total size. A negative
        // total, meaning the length is unknown, is shown as zero, while the current size is not
        // clamped.
        builder.append(Formatter.formatFileSize(context, currentSize)).append(Consts.SPACE_CH)
                .append(context.getString(R.string.opds_of)).append(Consts.SPACE_CH)
                .append(Formatter.formatFileSize(context, totalSize < 0 ? 0 : totalSize));
        return builder.toString();
    }
}
