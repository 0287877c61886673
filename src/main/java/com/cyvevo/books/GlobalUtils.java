/*
 * Holds the app's static state and helpers for each process. initGlobals must run once per process
 * with the Application. It records the version and native library directory and decides whether
 * bundled resources and the book database need migrating. Only the process named after the package
 * migrates; any other process relaunches a start activity and exits. It then loads the native
 * libraries and fills the profile name, MIME map, translations and mount-point list that the
 * static getters read. Failures are stored rather than thrown, so callers check
 * getInitializationError before relying on any of this.
 */
package com.cyvevo.books;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.fonts.FontFileInfo;
import com.cyvevo.books.fonts.FontLanguage;
import com.cyvevo.books.fonts.FontManagerAndroid;
import com.cyvevo.test.TestsHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class GlobalUtils {
    /**
     * Extra key that sub-commands sent to ReaderDataService use; launchBookscannerServiceForce
     * puts ACTION_SCAN_FORCE under it.
     */
    public static final String EXTRA_ACTION = "action";

    public static final String ACTION_DOCUMENT_LOADED = "ch.garrebex.reader.action.DOCUMENT_LOADED";

    public static final String ACTION_DOCUMENT_ERROR = "ch.garrebex.reader.action.DOCUMENT_ERROR";

    public static final String ACTION_BOOK_SCANNER_ADD_NEW_BOOK = "ch.garrebex.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK";

    public static final String ACTION_BOOK_SCANNER_SCAN_COMPLETE = "ch.garrebex.bookscanner.action.BOOK_SCANNER_COMPLETE";

    public static final String ACTION_BOOK_SCANNER_SCAN_START = "ch.garrebex.bookscanner.action.BOOK_SCANNER_START";

    /**
     * Intent action for the scan request that launchBookscannerServiceForce sends.
     */
    public static final String ACTION_SCANNER_SCAN = "ch.garrebex.bookscanner.action.SCANNER_SCAN";

    /**
     * Intent action for scanning one file; scanFile pairs it with a file URI as the intent data.
     */
    public static final String ACTION_SCANNER_SCAN_FILE = "ch.garrebex.bookscanner.action.SCANNER_SCAN_FILE";

    public static final String ACTION_SCAN_FORCE = "ch.garrebex.bookscanner.action.SCAN_FORCE";

    public static final String EXTRA_LAUNCH_READER_ONLY = "launch.reader.only";

    public static final String EXTRA_NUM_BOOK_PORTION = "num_book_portion";

    public static final String EXTRA_LAUNCH_REDER_FROM = "launch.reader.from";

    /**
     * Line prefix in the vold table that marks a mount entry; other lines are ignored.
     */
    private static final String DEV_MOUNT = "dev_mount";

    private static final String COMMENT_LINE = "#";

    /**
     * Splits a table line on any run of whitespace, so columns may be separated by tabs or several
     * spaces.
     */
    private static final String REGEX_SPLIT = "\\s+";

    public static final String LIB_PBBOOKVIEWER_JNI = "pbbookviewer_jni";

    public static final String LIB_PBBOOKS_JNI = "pbbookshelf_jni";

    public static final String LIB_PB_READER = "pb_reader";

    public static final String LIB_GNUSTL_SHARED = "gnustl_shared";

    private static final String TAG = "GlobalUtils";

    /**
     * Set by initGlobals when any Exception ends initialization; stays null on success.
     */
    private static Throwable initializationError;

    private static MimeTypes sMimeTypes;

    private static Translations sTranslations;

    private static Application sApplication;

    private static String sNativeLibraryDir;

    /**
     * When false, initGlobals never creates the Tracer notification panel.
     */
    private static boolean TRACER_ENABLE = false;

    /**
     * Legacy vold mount table read by getMountPointsFromSystemVold; when it is missing or
     * unreadable, only the external storage directory is used.
     */
    private static final File VOLD_FSTAB_FILE = new File("/system/etc/vold.fstab");

    /**
     * Null until initPossibleMountPoints runs, and it also stays null if no mount point was found.
     */
    private static String[] sPossibleMountPoints;

    /**
     * Stays 0 if the package lookup fails, and then an existing database alone decides whether
     * migration is needed.
     */
    private static int versionCode = 0;

    private static String sProfileName;

    /**
     * Non-null means initGlobals did not finish, so later steps such as MIME types or translations
     * may not be loaded.
     */
    public static Throwable getInitializationError() {
        return initializationError;
    }

    @SuppressLint({"NewApi", "SdCardPath"})
    public static void initGlobals(Application app) {
        try {
            // This is thrown inside the try, so a second call does not propagate it; it replaces
            // initializationError instead.
            if (sApplication != null) throw new IllegalStateException("Already initialized");
            sApplication = app;
            initializeGa(app);

            try {
                versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;

            } catch (PackageManager.NameNotFoundException e1) {

            }

            // Before Gingerbread the library path is built from the package name under the fixed
            // app data root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
                sNativeLibraryDir = app.getApplicationInfo().nativeLibraryDir;
            else
                sNativeLibraryDir = "/data/data/" + app.getPackageName() + "/lib";

            // Check database file...
            String dbfile = getDatabaseFile();

            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(sApplication);

            // The resources version stored at the last completed migration; 0 on a fresh install.
            int oldVersionCode = pref.getInt("app_resources_version", 0);
            // Migration runs after an upgrade or when the external database file is missing. For
            // example, a stored value of 0 with a versionCode of 42 gives true.
            boolean needMigration = oldVersionCode < versionCode || !(new File(dbfile)).exists();

            if (needMigration) {
                Log.e(TAG, "Need to migrate from version " + oldVersionCode + " to " + versionCode);
                // Only the process whose name equals the package name copies resources. This keeps
                // secondary processes from writing the same files at the same time.
                if (sApplication.getPackageName().equals(getMyProcessName())) {
                    Log.e(TAG, "Migrating in process " + getMyProcessName());
                    checkResources();

                } else {
                    Log.e(TAG, "Cannot migrate in process " + getMyProcessName() + "; starting StartActivity");
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.setComponent(new ComponentName(sApplication, "ch.garrebex.reader.StartActivity"));
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    sApplication.startActivity(intent);
                    Log.e(TAG, "Waiting for main migration process start...");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Secondary process ends itself after a short pause, so the main process
                    // launched above does the migration first. The Error below is not an
                    // Exception, so it would escape the catch if exit ever returned.
                    System.exit(0);
                    throw new Error("Cannot exit JVM");
                }
            }

            // Libraries load in this order, and all of them before initBasePlugins0 and the other
            // native methods, which need them loaded.
            System.loadLibrary(LIB_GNUSTL_SHARED);
            System.loadLibrary(LIB_PB_READER);
            System.loadLibrary(LIB_PBBOOKS_JNI);

            // Device ID passed with the OS release and model to the native plugin setup.
            String serial = Settings.Secure.getString(sApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (!initBasePlugins0(getResourcesDir(), getNativeLibraryDir(), Build.VERSION.RELEASE, Build.MODEL, serial)) {
                throw new IllegalStateException("Cannot initialize base plugins");
            }

            if (needMigration) {
                // Database migration runs only after the base plugins are initialized. On failure
                // it throws, so the stored version is not updated and the next start tries again.
                if (!migrateDB0(getDatabaseFile())) {
                    throw new IllegalStateException("Cannot initialize database");
                }
                // Marks the database for re-initialization by the native side after a migration.
                GlobalUtils.setAppPropertyValue("app.db.initialized", "false");
            }

            // Update platform-specific fonts data on install...
            if (needMigration) {
                File fontConfFile = new File(GlobalUtils.getExternalResourcesDir() + "/fonts.json");
                // Font config is generated only if fonts.json is absent, so a file left from an
                // earlier install is kept.
                if (!fontConfFile.exists()) {
                    Log.i(TAG, "Generating font config files...");
                    FontManagerAndroid fmgr = new FontManagerAndroid();
                    fmgr.initialize(false);
                    fmgr.generateConfig(fmgr.getFontFamilies());
                    Log.i(TAG, "Font config files generated!");
                }
            }

            if (needMigration) {
                // The version is saved only after every migration step above succeeded. Any
                // earlier throw leaves the old version stored, so migration repeats on the next
                // launch.
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("app_resources_version", versionCode);
                editor.commit();
                Log.i(TAG, "Migration complete!");
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "Migration delay complete!");
            }

            // Profile name comes from native app properties and falls back to "default" when
            // missing or empty. getProfileDir depends on it.
            sProfileName = getAppPropertyValue0("app.profile");
            if (sProfileName == null || sProfileName.length() == 0) sProfileName = "default";

            loadMimeTypes();

            loadTranslations();

            initPossibleMountPoints();

            // Debug tracer, only when the compile-time flag is on.
            if (TRACER_ENABLE) (new Tracer(app)).setNotificationPanel();

            new TestsHelper(app);

        } catch (Exception e2) {
            // Any Exception from the steps above is recorded rather than rethrown; steps after the
            // failing one are skipped.
            initializationError = e2;
            try {
                // On failure a non-main process pauses 500 ms before returning; the main process
                // returns at once.
                if (!app.getPackageName().equals(getMyProcessName())) Thread.sleep(500);

            } catch (InterruptedException e) {

            }
        }
    }

    public static Application getApplication() {
        return sApplication;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    /**
     * Native property lookup; it needs the libraries loaded by initGlobals.
     */
    public static String getAppPropertyValue(String name) {
        return getAppPropertyValue0(name);
    }

    /**
     * Sets a native app property; saveAppSettings writes the settings.
     */
    public static void setAppPropertyValue(String name, String value) {
        setAppPropertyValue0(name, value);
    }

    public static void saveAppSettings() {
        saveAppSettings0();
    }

    /**
     * File extensions reported by the native reader.
     */
    public static String[] getSupportedExtentions() {
        return getSupportedExtentions0();
    }

    public static String getNativeLibraryDir() {
        return sNativeLibraryDir;
    }

    /**
     * Initialize Google Analytics
     */
    private static void initializeGa(Context ctx) {
        // Obtains the analytics singleton once at startup so it exists before any tracking call.
        GoogleAnalytics.getInstance(ctx);
    }

    /**
     * Falls back to "default" before initGlobals sets the name, or when it never reached that
     * step.
     */
    public static String getProfileName() {
        return (sProfileName == null ? "default" : sProfileName);
    }

    /**
     * Explicit intent to ReaderDataService asking for a forced scan through the EXTRA_ACTION
     * extra.
     */
    public static void launchBookscannerServiceForce(final Context context) {
        Intent intent = new Intent(ACTION_SCANNER_SCAN);
        intent.setClass(context, ReaderDataService.class);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ACTION, ACTION_SCAN_FORCE);
        context.startService(intent);
    }
    public static void scanFile(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(new File(filename)));
        intent.setClass(context, ReaderDataService.class);
        context.startService(intent);
    }

    /**
     * Return mime type for specified file extension
     */
    public static String getMimeType(String extension) {
        // Valid only after initGlobals has reached loadMimeTypes; before that sMimeTypes is null.
        return sMimeTypes.getMimeType(extension);
    }

    public static boolean checkAdobeDrm(Intent intent) {
        String type = intent.getType();
        if (!TextUtils.isEmpty(type) && type.equals("application/vnd.adobe.adept+xml"))
            return true;
        Uri data = intent.getData();
        if (data != null) {
            String lastPath = data.getLastPathSegment();
            String scheme = data.getScheme();
            if (TextUtils.isEmpty(lastPath) || TextUtils.isEmpty(scheme))
                return false;
            if (scheme.equals("file") && lastPath.toLowerCase(Locale.getDefault()).endsWith("acsm"))
                return true;
            if (scheme.equals("http") || scheme.equals("https")) {
                lastPath = data.getLastPathSegment();
                if (!TextUtils.isEmpty(lastPath) && lastPath.toLowerCase(Locale.getDefault()).endsWith("acsm"))
                    return true;
            }
        }
        return false;
    }

    @SuppressLint("NewApi")
    public static int getLauncherIconSize(Context ctx) {
        int iconSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            iconSize = activityManager.getLauncherLargeIconSize();
        } else {
            Resources res = ctx.getResources();
            iconSize = res.getDimensionPixelSize(R.dimen.launcher_icon_size);
        }
        return iconSize;
    }

    public static String getExtension(String mimetype) {
        // Reverse lookup in the same MIME map, so it needs initGlobals to have loaded it too.
        return sMimeTypes.getExtension(mimetype);
    }

    /**
     * Starts the about screen by class name in this package; NEW_TASK lets a non-Activity context
     * start it.
     */
    public static void startAboutActivity(Context context) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.cyvevo.bookutils.activities.AboutActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void startAdobeDrmActivity(Context context, Intent activityIntent) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), "com.cyvevo.bookutils.activities.AdobeDrmActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The triggering intent is forwarded as EXTRA_INTENT so the DRM screen can act on the
        // original request.
        if (activityIntent != null) intent.putExtra(Intent.EXTRA_INTENT, activityIntent);
        context.startActivity(intent);
    }

    @SuppressLint("InlinedApi")
    public static long loadTimeAbbyyLingvoClick() {
        final SharedPreferences start_prefs = sApplication.getSharedPreferences("reader_google_analytics", Context.MODE_MULTI_PROCESS);
        return start_prefs.getLong("abbyy_download_app_link_click_time", -1);
    }

    @SuppressLint("InlinedApi")
    public static void saveTimeAbbyyLingvoClick(long time) {
        final SharedPreferences start_prefs = sApplication.getSharedPreferences("reader_google_analytics", Context.MODE_MULTI_PROCESS);
        start_prefs.edit().putLong("abbyy_download_app_link_click_time", time).commit();
    }

    @SuppressLint("InlinedApi")
    public static void recordStartActivity(String start_act, String start_uri) {
        /* Store last started activity and URI */
        final SharedPreferences start_prefs = sApplication.getSharedPreferences("start", Context.MODE_MULTI_PROCESS);
        final String old_act = start_prefs.getString("start.act", "");
        final String old_uri = start_prefs.getString("start.uri", "");
        if (!start_act.equals(old_act) || !old_uri.equals(start_uri)) {
            try {
                final SharedPreferences.Editor edit = start_prefs.edit();
                edit.putString("start.act", start_act);
                if (start_uri != null) {
                    edit.putString("start.uri", start_uri);
                } else {
                    edit.remove("start.uri");
                }
                edit.commit();
            } catch (Exception ignore) {
                // do nothing
            }
        }
    }

    /**
     * Read static mime-type mapping file.
     */
    private static void loadMimeTypes() {
        // Builds the extension and MIME lookup table from the bundled XML resource.
        MimeTypeParser mimeParser = new MimeTypeParser();
        XmlResourceParser in = sApplication.getResources().getXml(R.xml.mimetypes);
        try {
            sMimeTypes = mimeParser.fromXmlResource(in);
        } catch (XmlPullParserException xppe) {
            Log.e(TAG, xppe, "loadMimeTypes - XmlPullParserException");
            // Parse failures become a RuntimeException, which initGlobals records as its
            // initialization error.
            throw new RuntimeException("loadMimeTypes: XmlPullParserException");
        } catch (IOException ioe) {
            Log.e(TAG, ioe, "loadMimeTypes: IOException");
            throw new RuntimeException("loadMimeTypes: IOException");
        }
    }

    /**
     * Return translation for specified key in current locale.
     */
    public static String getTranslation(String key) {
        // Needs initGlobals to have reached loadTranslations; before that sTranslations is null.
        return sTranslations.translate(key);
    }

    public static String getTranslationRaw(String key) {
        // Same lookup as getTranslation but through translate_raw.
        return sTranslations.translate_raw(key);
    }

    /**
     * Read translations file.
     */
    private static void loadTranslations() {
        // Loaded once from the bundled XML resource; parse failures become a RuntimeException.
        XmlResourceParser in = sApplication.getResources().getXml(R.xml.translations);
        try {
            sTranslations = Translations.fromXmlResource(in);
        } catch (XmlPullParserException xppe) {
            Log.e(TAG, xppe, "loadMimeTypes - XmlPullParserException");
            throw new RuntimeException("loadMimeTypes: XmlPullParserException");
        } catch (IOException ioe) {
            Log.e(TAG, ioe, "loadMimeTypes: IOException");
            throw new RuntimeException("loadMimeTypes: IOException");
        }
    }

    /**
     * Escapes text for HTML markup: angle brackets and ampersands become entities, and characters
     * outside printable ASCII become numeric references. It returns null for null input.
     */
    public static String escapeHtml(CharSequence text) {
        if (text == null) return null;
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c > 0x7e || c < 0x20) {
                // The code is one UTF-16 unit, so a character outside the BMP becomes two
                // references; "é" (0xE9) becomes "&#233;".
                out.append("&#").append((int) c).append(";");
            } else if (c == ' ') {
                // In a run of N spaces the first N-1 become "&nbsp;" and the last stays a plain
                // space, so "a   b" becomes "a&nbsp;&nbsp; b".
                for (; i + 1 < text.length() && text.charAt(i + 1) == ' '; i++) {
                    out.append("&nbsp;");
                }
                // Last space of a run stays plain, so the line can still wrap there.
                out.append(' ');
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    @SuppressLint("NewApi")
    public static File getDownloadDir() {
        boolean FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
        File downloadDir = null;
        if (FROYO)
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (FROYO && (downloadDir.mkdirs() || downloadDir.isDirectory())) return downloadDir;
        downloadDir = Environment.getDownloadCacheDirectory();
        if (!downloadDir.mkdirs() && !downloadDir.isDirectory()) downloadDir = sApplication.getCacheDir();
        return downloadDir;
    }

    /**
     * Copies in 1 KB chunks. A read or write error silently ends the copy, so a partial result
     * cannot be told apart from a full one. With close set, both streams are closed, each in its
     * own try so a failing close of one still closes the other.
     */
    public static void copyStream(InputStream in, OutputStream out, boolean close) {
        try {
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, n);
            }
        } catch (Exception ignore) {
        }
        if (close) {
            try {
                in.close();
            } catch (Exception ignore) {
            }
            try {
                out.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Returns null if the file is missing, unreadable or not a valid JSON object; errors are only
     * printed.
     */
    public static JSONObject readJSONFrom(String filename, boolean assets) {
        JSONObject result = null;
        try {
            String jstr = readFileFrom(filename, assets);
            if (jstr != null) result = new JSONObject(jstr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads a whole file as UTF-8 from app assets, or from disk when assets is false. It returns
     * null on a missing file or any error.
     */
    public static String readFileFrom(String filename, boolean assets) {
        InputStream in = null;
        Reader rd = null;
        String result = null;
        try {
            if (!assets) {
                File f;
                // A leading slash means an absolute path; any other name is resolved in the app's
                // private files directory. An empty name throws here, is caught below, and gives
                // null.
                if (filename.charAt(0) == '/') {
                    f = new File(filename);
                } else {
                    f = getApplication().getFileStreamPath(filename);
                }
                if (f.exists()) in = new FileInputStream(f);
                else return null;
            } else {
                in = getApplication().getAssets().open(filename, AssetManager.ACCESS_BUFFER);
            }
            rd = new InputStreamReader(in, "UTF-8");
            final StringBuilder sb = new StringBuilder();
            char buf[] = new char[1024];
            int count;
            while ((count = rd.read(buf)) > 0) {
                sb.append(buf, 0, count);
            }
            rd.close();
            result = sb.toString();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Closes both the stream and the reader on every path. Closing the already-closed
            // reader a second time does no harm.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (rd != null) {
                try {
                    rd.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    public static String[] getPossibleMountPoints() {
        return sPossibleMountPoints;
    }

    /**
     * Merges mount points from the vold table with the primary external storage directory,
     * skipping a duplicate of the latter. For example, a table giving /mnt/sdcard plus external
     * storage /mnt/sdcard yields one entry.
     */
    private static void initPossibleMountPoints() {
        ArrayList<String> rout = getMountPointsFromSystemVold();
        File ext_dir = Environment.getExternalStorageDirectory();
        if (ext_dir != null && !rout.contains(ext_dir.toString())) rout.add(ext_dir.toString());
        int sz = rout.size();
        // With no entries, the array is left null rather than empty.
        if (sz > 0) {
            sPossibleMountPoints = new String[sz];
            for (int i = 0; i < sz; i++)
                sPossibleMountPoints[i] = rout.get(i);
        }
    }

    /**
     * Parses dev_mount lines of the vold table and keeps the third column as the mount point. For
     * example, "dev_mount sdcard /mnt/sdcard auto /devices/x" splits into 5 tokens and yields
     * "/mnt/sdcard". Lines with 3 or fewer tokens, blank lines and '#' lines are skipped. Read
     * errors return whatever was collected so far.
     */
    private static ArrayList<String> getMountPointsFromSystemVold() {
        ArrayList<String> result = new ArrayList<String>();
        if (VOLD_FSTAB_FILE.exists() && VOLD_FSTAB_FILE.canRead()) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(new FileReader(VOLD_FSTAB_FILE));
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.length() == 0 || line.startsWith(COMMENT_LINE)) continue;
                    if (line.startsWith(DEV_MOUNT)) {
                        String[] propertyArray = line.split(REGEX_SPLIT);
                        if (propertyArray != null && propertyArray.length > 3) {
                            result.add(propertyArray[2]);
                        }
                    }
                }
            } catch (Exception ignore) {
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies one asset to dst, creating parent directories and overwriting any existing file.
     * Names ending in "gz" are gunzipped on the way, so "icudt50l.dgz" is stored decompressed as
     * "icudt50l.dat". Errors, such as a missing asset, are printed and that file is skipped.
     */
    private static void copyResource(AssetManager mgr, String name, String dst) {
        File fdst = new File(dst);
        try {
            fdst.getParentFile().mkdirs();
            InputStream in = mgr.open(name);
            if (name.endsWith("gz")) in = new GZIPInputStream(in);
            OutputStream out = new FileOutputStream(dst);
            GlobalUtils.copyStream(in, out, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unpacks the bundled settings defaults, stylesheets, data file, hyphenation dictionaries and
     * fonts into the private resources directory. It runs only during migration in the main
     * process, before initBasePlugins0 receives that directory.
     */
    private static void checkResources() {
        Log.e(TAG, "Copying resources...");
        // First copy all resources...
        AssetManager mgr = GlobalUtils.getApplication().getAssets();
        String resDir = GlobalUtils.getResourcesDir();
        copyResource(mgr, "app-dflt.ini", resDir + "/settings-app-dflt.ini");
        copyResource(mgr, "prf-dflt.ini", resDir + "/settings-prf-dflt.ini");
        copyResource(mgr, "fb2-dflt.ini", resDir + "/settings-pbook-fb2-dflt.ini");
        copyResource(mgr, "fb2.css", resDir + "/fb2.css");
        copyResource(mgr, "notes.css", resDir + "/notes.css");
        copyResource(mgr, "icudt50l.dgz", resDir + "/icudt50l.dat");
        copyResource(mgr, "hyph_de.dic", resDir + "/hyphenDicts/hyph_de.dic");
        copyResource(mgr, "hyph_en.dic", resDir + "/hyphenDicts/hyph_en.dic");
        copyResource(mgr, "hyph_es.dic", resDir + "/hyphenDicts/hyph_es.dic");
        copyResource(mgr, "hyph_fr.dic", resDir + "/hyphenDicts/hyph_fr.dic");
        copyResource(mgr, "hyph_it.dic", resDir + "/hyphenDicts/hyph_it.dic");
        copyResource(mgr, "hyph_pt.dic", resDir + "/hyphenDicts/hyph_pt.dic");
        copyResource(mgr, "hyph_ru.dic", resDir + "/hyphenDicts/hyph_ru.dic");
        copyResource(mgr, "adobe_fonts.xml", resDir + "/fonts/adobe_fonts.xml");
        copyResource(mgr, "MyriadPro-Regular.otf", resDir + "/fonts/MyriadPro-Regular.otf");
        copyResource(mgr, "MyriadPro-Bold.otf", resDir + "/fonts/MyriadPro-Bold.otf");
        copyResource(mgr, "MyriadPro-It.otf", resDir + "/fonts/MyriadPro-It.otf");
        copyResource(mgr, "MyriadPro-BoldIt.otf", resDir + "/fonts/MyriadPro-BoldIt.otf");
        copyResource(mgr, "MinionPro-Regular.otf", resDir + "/fonts/MinionPro-Regular.otf");
        copyResource(mgr, "MinionPro-Bold.otf", resDir + "/fonts/MinionPro-Bold.otf");
        copyResource(mgr, "MinionPro-It.otf", resDir + "/fonts/MinionPro-It.otf");
        copyResource(mgr, "MinionPro-BoldIt.otf", resDir + "/fonts/MinionPro-BoldIt.otf");
        copyResource(mgr, "CourierStd.otf", resDir + "/fonts/CourierStd.otf");
        copyResource(mgr, "CourierStd-Bold.otf", resDir + "/fonts/CourierStd-Bold.otf");
        copyResource(mgr, "CourierStd-Oblique.otf", resDir + "/fonts/CourierStd-Oblique.otf");
        copyResource(mgr, "CourierStd-BoldOblique.otf", resDir + "/fonts/CourierStd-BoldOblique.otf");
        copyResource(mgr, "SymbolStd.otf", resDir + "/fonts/SymbolStd.otf");
        copyResource(mgr, "RyoGothicPlusN-Medium.otf", resDir + "/fonts/RyoGothicPlusN-Medium.otf");
        copyResource(mgr, "AdobeHeitiStd-Regular.otf", resDir + "/fonts/AdobeHeitiStd-Regular.otf");
        copyResource(mgr, "AdobeMyungjoStd-Medium.otf", resDir + "/fonts/AdobeMyungjoStd-Medium.otf");
        copyResource(mgr, "AdobeMingStd-Light.otf", resDir + "/fonts/AdobeMingStd-Light.otf");
    }

    /**
     * Socket path inside the app's private "sockets" directory, which is created if needed.
     */
    public static String getDbSocketFilePath() {
        File sd = sApplication.getDir("sockets", Context.MODE_PRIVATE);
        sd.mkdirs();
        return new File(sd, "db_socket").getAbsolutePath();
    }

    public static String getDbCachePath() {
        // Thumbnail database in the app's external cache directory.
        File sd = sApplication.getExternalCacheDir();
        return new File(sd, "thumbs.db").getAbsolutePath();
    }

    /**
     * The database lives in a hidden directory on external storage. That directory is the same one
     * getExternalResourcesDir returns, so fonts.json sits beside it.
     */
    public static String getDatabaseFile() {
        File extDir = new File(Environment.getExternalStorageDirectory(), ".garrebex");
        File dbFile = new File(extDir, "allbooks.db");
        return dbFile.getAbsolutePath();
    }

    public static String getResourcesDir() {
        return getApplication().getDir("resources", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static String getExternalResourcesDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), ".garrebex");
        return dir.getAbsolutePath();
    }

    /**
     * Native property for a user resource directory; an empty value is turned into null.
     */
    public static String getUserResourcesDir() {
        String result = GlobalUtils.getAppPropertyValue("app.user-resourse-dir");
        if (result == null || result.length() == 0) result = null;
        return result;
    }

    /**
     * Private directory per profile. For example, profile "default" gives getDir("prf_default"),
     * which Android places under an "app_"-prefixed folder.
     */
    public static String getProfileDir() {
        String prf_dir_name = "prf_" + getProfileName();
        return GlobalUtils.getApplication().getDir(prf_dir_name, Context.MODE_PRIVATE).getAbsolutePath();
    }

    @SuppressWarnings("unused")
    public static String getMyProcessName() {
        try {
            int myPid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager) sApplication.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> inf = am.getRunningAppProcesses();
                if (inf != null) {
                    for (ActivityManager.RunningAppProcessInfo rapi : inf) {
                        if (rapi.pid == myPid) return rapi.processName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "ch.garrebex.reader";
    }

    @SuppressWarnings("unused")
    public static String getActivityProcessName(Class<?> activity_class) {
        String pr_name = "ch.garrebex.reader";
        try {
            ActivityInfo ai = sApplication.getPackageManager().getActivityInfo(new ComponentName(sApplication, activity_class), PackageManager.GET_META_DATA);
            pr_name = ai.processName;
            if (pr_name == null || pr_name.length() == 0) {
                pr_name = ai.applicationInfo.processName;
                if (pr_name == null || pr_name.length() == 0) pr_name = ai.applicationInfo.packageName;
            } else if (pr_name.charAt(0) == ':') {
                String app_pr_name = ai.applicationInfo.processName;
                if (app_pr_name == null || app_pr_name.length() == 0) app_pr_name = ai.applicationInfo.packageName;
                pr_name = app_pr_name + pr_name;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pr_name;
    }

    @SuppressWarnings("unused")
    public static String getProcessNameByPID(int pid) {
        ActivityManager manager = (ActivityManager) sApplication.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
            if (processInfo.pid == pid) {
                return processInfo.processName;
            }
        }
        return "";
    }

    public static String[] getISOLanguages() {
        return getISOLanguages0();
    }

    public static String getLanguageName(String displayLang, String langCode) {
        return getLanguageName0(displayLang, langCode);
    }

    /**
     * Native font metadata, with the language either taken from lang_from_def or guessed from the
     * font name. A non-empty lang_from_def overrides the native value.
     */
    public static FontFileInfo getFontFileInfo(String filename, String lang_from_def) {
        FontFileInfo fi = getFontFileInfo0(filename);
        if (fi == null) return null;
        if (lang_from_def != null && lang_from_def.length() > 0) fi.lang = FontLanguage.fromString(lang_from_def);
        // Name checks run in order and the first match wins; Locale.ENGLISH keeps lowercasing
        // independent of the device locale. For example, "DroidSansFallback" contains "fallback"
        // and becomes Fallback. A name matching none of them stays Unspecified.
        if (fi.lang == FontLanguage.Unspecified) {
            String name = fi.name.toLowerCase(Locale.ENGLISH);
            if (name.indexOf("emoji") >= 0) fi.lang = FontLanguage.Symbols;
            else if (name.indexOf("symbol") >= 0) fi.lang = FontLanguage.Symbols;
            else if (name.indexOf("clock") >= 0) fi.lang = FontLanguage.Symbols;
            else if (name.indexOf("fallback") >= 0) fi.lang = FontLanguage.Fallback;
            else if (name.indexOf("arabic") >= 0) fi.lang = FontLanguage.Arabic;
            else if (name.indexOf("naskh") >= 0) fi.lang = FontLanguage.Arabic;
            else if (name.indexOf("hebrew") >= 0) fi.lang = FontLanguage.Hebrew;
            else if (name.indexOf("ethiop") >= 0) fi.lang = FontLanguage.Ethiopic;
            else if (name.indexOf("armen") >= 0) fi.lang = FontLanguage.Armenian;
            else if (name.indexOf("georg") >= 0) fi.lang = FontLanguage.Georgian;
            else if (name.indexOf("japan") >= 0) fi.lang = FontLanguage.Japan;
            else if (name.indexOf("motoya") >= 0) fi.lang = FontLanguage.Japan;
            else if (name.indexOf("nanum") >= 0) fi.lang = FontLanguage.Korea;
            else if (name.indexOf("anjali") >= 0) fi.lang = FontLanguage.Malayalam;
            else if (name.indexOf("nagari") >= 0) fi.lang = FontLanguage.Devanagari;
            else if (name.indexOf("tamil") >= 0) fi.lang = FontLanguage.Tamil;
            else if (name.indexOf("thai") >= 0) fi.lang = FontLanguage.Thai;
            else if (name.indexOf("bengali") >= 0) fi.lang = FontLanguage.Bengali;
            else if (name.indexOf("kannada") >= 0) fi.lang = FontLanguage.Kannada;
            else if (name.indexOf("telugu") >= 0) fi.lang = FontLanguage.Thai;
        }
        return fi;
    }

    /**
     * Native counterparts of the public wrappers above; they link against the libraries loaded in
     * initGlobals.
     */
    private native static String getAppPropertyValue0(String name);

    private native static void setAppPropertyValue0(String name, String value);

    private native static void saveAppSettings0();

    private native static String[] getSupportedExtentions0();

    /**
     * Passes the resources dir, native library dir, OS release, model and device ID to the native
     * core; returns false on failure.
     */
    private native static boolean initBasePlugins0(String resourceDir, String nativeLibraryDir, String softVer, String androidModel, String serial);

    /**
     * Creates or upgrades the book database at dbPath; returns false on failure.
     */
    private native static boolean migrateDB0(String dbPath);

    private native static String[] getISOLanguages0();

    private native static String getLanguageName0(String displayLang, String langCode);

    /**
     * May return null, which getFontFileInfo passes on unchanged.
     */
    private native static FontFileInfo getFontFileInfo0(String filename);
}
