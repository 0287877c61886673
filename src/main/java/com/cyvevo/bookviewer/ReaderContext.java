/*
 * Process-wide static hub that ties the reader's activities to one shared native reader wrapper,
 * the open document path, the app style and theme, back/forward jump history and error reporting.
 * Creating an instance binds to the data service and tracks whether its database socket server
 * came up; every other member is static, so any activity reads and changes the same state.
 * Activities report themselves through startCurrActivity, stopCurrActivity and setReaderActivity,
 * and native callbacks come in through notifyStateChange, notifyPageChange and notifyError, which
 * forward to whichever activity is current. Navigation helpers then start the reader, start,
 * bookshelf or catalog activity from that shared state.
 */
package com.cyvevo.bookviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore.Images.Media;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.DataHolderConnector;
import com.cyvevo.books.dataholder.DbSocketServer;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookviewer.lib.ErrLevel;
import com.cyvevo.bookviewer.lib.ErrSource;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.StateChange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Stack;

import org.json.JSONObject;

public final class ReaderContext extends ContextWrapper {
	private static final String TAG = "PBRD CTX";
	private static Activity activity;
	private static DataHolderConnector dhConnector;
	private static ServiceConnection dbServerConnection;
	private static DbSocketServer dbSocketServer;
	/**
	 * Holds 0 (the int default) until the service connects, 1 once the socket server is created
	 * and this client is added, and -1 after a failed setup or a disconnect.
	 */
	private static int dbSocketState;
	/**
	 * Created lazily by getJniWrapper and set back to null on SC_READER_LIB_STOP, so the next
	 * getJniWrapper call builds a fresh wrapper.
	 */
	private static JniWrapper jdev;
	private static String docPath;
	private static String appTheme;
	private static int appStyleId;
	private static String reader_activity_started_from;
	/**
	 * A weak reference lets a finished reader be garbage collected, so getReaderActivity can
	 * return null even after setReaderActivity was given a non-null activity.
	 */
	private static WeakReference<ReaderActivity> reader_activity_ref;
	/**
	 * Set when finishReaderActivity actually finished a live reader; stopCurrActivity reads it
	 * together with the delay to schedule a relaunch.
	 */
	public static boolean reader_activity_restart;
	public static int reader_activity_restart_delay;
	public static boolean first_start_initialized;
	public static boolean reverse_portrait_orientation;
	public static boolean reverse_landscape_orientation;
	public static boolean useCoverDisplay;
	public static CoverMonitor coverMonitor;
	/**
	 * Back and forward stacks of location strings; a new back entry empties the forward stack, and
	 * both are emptied when a document is loaded or closed.
	 */
	private static Stack<String> jumpHistory = new Stack<String>();
	private static Stack<String> jumpFwd = new Stack<String>();
	/**
	 * Non-null from the dialog's creation until it is dismissed; the dismiss listener clears it
	 * together with the accumulated messages.
	 */
	private static AlertDialog errorDialog;
	private static CharSequence errorMessages;
	/**
	 * Set from the dialog's checkbox; once true, notifyError returns early for every report except
	 * the activation error checked before it.
	 */
	private static boolean silentlySkipErrors;

	
	/**
	 * Wraps the application context, so bindService works without any activity; the callbacks are
	 * defined before bindService because they only run after the bind succeeds.
	 */
	public ReaderContext() {
		super(GlobalUtils.getApplication());
		dbServerConnection = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name)
			{
				// Marks the socket as down before dropping the proxy, so getDbSocketState never
				// reports 1 after a disconnect.
				dbSocketState = -1;
				if (dbSocketServer != null) {
					try {
						dbSocketServer.removeClient();
					} catch (Exception e) { Log.e(TAG, e, "Failed to close db socket");	}
					dbSocketServer = null;
				}
			}
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				dbSocketServer = DbSocketServer.Stub.asInterface(service);
				RpcErrorState errState = new RpcErrorState();
				try {
					// The server is created before this client is registered; if either call
					// throws, the state becomes -1 and the client registration is undone.
					dbSocketServer.createSocketServer(errState);
					dbSocketServer.addClient();
					dbSocketState = 1;
				} catch (RemoteException e) { 
					Log.e(TAG, e, "Remote error");
					dbSocketState = -1;
					try {
						dbSocketServer.removeClient();
					} catch (Exception e1) {Log.e(TAG, e1, "Remote error");}
				}
			}
		};
		Intent serviceConnection = new Intent(this, ReaderDataService.class);
		serviceConnection.setAction("ch.garrebex.books.dataholder.action.BIND_UNIX_SOCKET_SERVER");
		// BIND_AUTO_CREATE starts the service if it is not running; shutdown must unbind this same
		// connection object.
		bindService(serviceConnection, dbServerConnection, Context.BIND_AUTO_CREATE);
		// setAppStyle calls getJniWrapper, so the native wrapper is created here on first
		// construction, before the theme and property reads below.
		setAppStyle();
		setAppTheme(GlobalUtils.getAppPropertyValue("app.gui.theme"));
		// Boolean.valueOf(String) is true only for "true" in any case; a missing (null) or other
		// value gives false.
		first_start_initialized = Boolean.valueOf(GlobalUtils.getAppPropertyValue("app.gui.initialized"));
		reverse_portrait_orientation = Boolean.valueOf(GlobalUtils.getAppPropertyValue("app.gui.reverse_portrait"));
		reverse_landscape_orientation = Boolean.valueOf(GlobalUtils.getAppPropertyValue("app.gui.reverse_landscape"));
		coverMonitor = new CoverMonitor();
	}
	
	public void shutdown() {
		unbindService(dbServerConnection);
		coverMonitor.shutdown();
	}

	public static int getDbSocketState() {
		return dbSocketState;
	}
	public static boolean isJniInitialized() {
		return jdev != null;
	}
	public static Activity getCurrActivity() {
		return activity;
	}
	public static ReaderActivity getReaderActivity() {
		return reader_activity_ref != null ? reader_activity_ref.get() : null;
	}

	// content URIs are copied into the download dir under a unique name
	private static String getFilePath(Uri uri) {
		// A file URI yields its path; a content URI needs a current activity for the query; any
		// other scheme, a null URI or any exception gives null.
		if (uri == null) return null;
		String path =  null;
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			path = uri.getPath();
		} else if ("content".equals(scheme)) {
			try {
				String[] proj = { Media.DISPLAY_NAME };
				Cursor cursor = activity.managedQuery(uri, proj, null, null, null);
				int name_index = cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME);
				cursor.moveToFirst();
				String file_name = cursor.getString(name_index);
				if (file_name != null)
					file_name = new File(file_name).getName();
				if (file_name != null && file_name.length() > 0 && !".".equals(file_name) && !"..".equals(file_name)) {
					InputStream attachment = activity.getContentResolver().openInputStream(uri);
					if (attachment == null) {
						Log.e(TAG, "cannot access mail attachment");
					} else {
						File dir = GlobalUtils.getDownloadDir();
						File file = new File(dir, file_name);
						// If "book.epub" exists, the loop tries "0-book.epub", then "1-book.epub",
						// and so on until the name is free.
						for (int i = 0; file.exists(); i++)
							file = new File(dir, i+"-"+file_name);
						FileOutputStream out = new FileOutputStream(file);
						GlobalUtils.copyStream(attachment, out, true);
						path =  file.getPath();
					}
				}
			} catch (Exception e) { Log.e(TAG, e, "Error retrieving content of URI:" + uri); }
		}
		return path;
	}
	/**
	 * Records the activity as current; for a ReaderActivity not running tests it takes the
	 * document path from a VIEW intent and rewrites that intent to MAIN with no data, so a later
	 * call with the same intent does not import the file again.
	 */
	public static synchronized void startCurrActivity(Activity act) {
		if (act == null) throw new IllegalArgumentException();
		activity = act;
		if (activity instanceof ReaderActivity && !((ReaderActivity)activity).isRunningTests()) {
			Intent intent = activity.getIntent();
			reader_activity_started_from = intent.getStringExtra("launch.reader.from");
			String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action)) {
				intent.setAction(Intent.ACTION_MAIN);
				String filePath = getFilePath(intent.getData());
				if (filePath != null) {
					intent.setData(null);
					docPath = filePath;
				}
			}
			// With no path from the intent or from earlier, the first entry of the native
			// wrapper's recent books list is used.
			if (docPath == null) {
				String[] last_names = getJniWrapper().lastBooks();
				if (last_names != null && last_names.length > 0)
					docPath = last_names[0];
			}
		}
	}
	/**
	 * Clears the current activity only when act is still the current one, so a late stop of an
	 * older activity cannot wipe a newer one.
	 */
	public static synchronized void stopCurrActivity(Activity act) {
		if (act == activity) {
			if (activity instanceof OptionsActivity && activity.isFinishing()) {
				// A delayed relaunch needs a pending restart, a positive delay, a connector bound
				// by finishReaderActivity and a known document; the reader then reopens the
				// document through a VIEW intent.
				if (reader_activity_restart && reader_activity_restart_delay > 0 && dhConnector != null && docPath != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(docPath)), 
							activity, ReaderActivity.class);
					PendingIntent pintent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
					// The process exits only if the connector accepted the delayed intent;
					// otherwise the reader is started directly below.
					if (dhConnector.runIntentDelayed(pintent, reader_activity_restart_delay))
						System.exit(0);
				}
				activity.startActivity(new Intent(GlobalUtils.getApplication(), ReaderActivity.class));
			}
			activity = null;
		}
	}
	/**
	 * Replaces the weak reference; passing null just clears it.
	 */
	public static synchronized void setReaderActivity(ReaderActivity act) {
		ReaderActivity old_ract = null;
		if (reader_activity_ref != null) {
			old_ract = reader_activity_ref.get();
			reader_activity_ref.clear(); reader_activity_ref = null;
		}
		if (act != null) {
			reader_activity_restart = false;
			reader_activity_ref = new WeakReference<ReaderActivity>(act);
			// When a new reader arrives through a VIEW intent while the old reader still has a
			// document open, the old reader's state is saved to the document properties and the
			// document is closed so the new file can be opened.
			if (Intent.ACTION_VIEW.equals(act.getIntent().getAction()) && jdev != null && jdev.getDocument() != null && old_ract != null
					&& old_ract.frame != null) {
				ReaderView rw = old_ract.frame.getPrimaryReader();
				if (rw != null) rw.smgr.saveIntoDocProps();
				jdev.closeDocument();
			}
		}
	}
	/**
	 * Synchronized so concurrent first callers share one wrapper instead of each creating their
	 * own.
	 */
	public static synchronized JniWrapper getJniWrapper() {
		if (jdev == null)
			jdev = JniWrapper.makeReaderLib();
		return jdev;
	}
	public static String getDocPath() {
		return docPath;
	}
	public static void setDocPath(String dpath) {
		docPath = dpath;
	}
	public static boolean isFullscreen() {
		return getJniWrapper().getPropertyBool("prf.gui.fullscreen", false);
	}

	/**
	 * Finishes a live reader and flags a restart; a positive timeout also stores the delay and
	 * binds the connector once, which stopCurrActivity later uses, while timeout 0 only finishes.
	 */
	public static void finishReaderActivity(int timeout) {
		if (reader_activity_ref != null) {
			ReaderActivity ract = reader_activity_ref.get();
			if (ract != null) {
				ract.finish();
				reader_activity_restart = true;
			}
		}
		if (reader_activity_restart && timeout > 0) {
			reader_activity_restart_delay = timeout;
			if (dhConnector == null) {
				dhConnector = new DataHolderConnector();
				dhConnector.bind(GlobalUtils.getApplication());
			}
		}
	}
	public static void updateReaderActivityDisplay() {
		if (reader_activity_ref != null) {
			ReaderActivity ract = reader_activity_ref.get();
			if (ract != null)
				ract.checkScreenProps();
		}
	}

	public static void setAppStyle() {
		String styleName = getJniWrapper().getPropertyValue("prf.gui.style");
		// "Auto" picks a style from the screen size in dp; for example 720x1280 px at density 2
		// gives w=360 and h=640, which passes the 240 and 300 checks and gives "Normal" because w
		// < 480.
		if ("Auto".equalsIgnoreCase(styleName)) {
			Resources resources = GlobalUtils.getApplication().getResources();
			DisplayMetrics outMetrics = resources.getDisplayMetrics();
			float density = outMetrics.density;
			int h = (int) (outMetrics.heightPixels / density);
			int w = (int) (outMetrics.widthPixels / density);
			if (h <= 240 || w <= 240) styleName = "XSmall";
			else if (h <= 300 || w <= 300) styleName = "Small";
			else if (h < 480 || w < 480) styleName = "Normal";
			else styleName = "Large";
		}
		int new_id = 0;
		try {
			// Looks up the R.style field named "PBReader_" plus the style name by reflection; an
			// unknown name, including a null one, falls back to the base PBReader style.
			new_id = R.style.class.getDeclaredField("PBReader_"+styleName).getInt(null);
		} catch (Exception e) {
			new_id = R.style.PBReader;
			e.printStackTrace();
		}
		// The reader is finished only on a real change, so repeated calls with the same style do
		// not restart it.
		if (new_id != appStyleId) {
			appStyleId = new_id;
			finishReaderActivity(0);
		}
	}
	public static String getAppTheme() {
		return appTheme;
	}
	public static void setAppTheme(String theme) {
		boolean changed = false;
		appTheme = theme;
		// The property is written only when it differs, and only then is the reader finished at
		// the end.
		if (!GlobalUtils.getAppPropertyValue("app.gui.theme").equals(appTheme)) {
			JniWrapper jdev = ReaderContext.getJniWrapper();
			jdev.setPropertyValue("app.gui.theme", appTheme, true);
			changed = true;
		}
		try {
			JSONObject jobj = GlobalUtils.readJSONFrom(appTheme, false);
			// The theme JSON is read first with the flag false and then true; if both give null
			// the theme becomes "default-theme.json", while the stored property keeps the
			// requested name.
			if (jobj == null) jobj = GlobalUtils.readJSONFrom(appTheme, true);
			if (jobj == null) {
				appTheme = "default-theme.json";
				GlobalUtils.readJSONFrom(appTheme, true);
			}
		} catch (Exception e) { e.printStackTrace(); }
		if (changed) finishReaderActivity(0);
	}
	public static void setActivityTheme(Activity activity) {
		// appStyleId stays 0 until setAppStyle has run, and then the activity keeps the theme it
		// already has.
		if (appStyleId != 0)
			activity.setTheme(appStyleId);
	}
	public static void busyStatusChanged() {
		// Busy and page notifications reach only a current ReaderActivity; with any other
		// activity, or none, they are dropped.
		if (activity instanceof ReaderActivity) {
			ReaderActivity ract = (ReaderActivity) activity;
			ract.busyStatusChanged();
		}
	}
	public static void notifyPageChange() {
		if (activity instanceof ReaderActivity) {
			ReaderActivity ract = (ReaderActivity) activity;
			ract.notifyPageChange();
		}
	}
	public static void notifyStateChange(StateChange sc) {
		if (sc == StateChange.SC_DOCUMENT_LOADED) {
			jumpHistory.clear(); jumpFwd.clear();
			// setPackage limits the broadcast to receivers in this app's own package.
			GlobalUtils.getApplication().sendBroadcast(new Intent("ch.garrebex.reader.action.DOCUMENT_LOADED")
				.setPackage(GlobalUtils.getApplication().getPackageName()));
		}
		if (sc == StateChange.SC_DOCUMENT_CLOSED) {
			jumpHistory.clear(); jumpFwd.clear();
		}
		// A loaded document while StartActivity is current hands off to the reader; every other
		// case forwards the change to the current activity and then handles library stop and load
		// errors.
		if (activity instanceof StartActivity && sc == StateChange.SC_DOCUMENT_LOADED) {
			dispatchStartActivity((StartActivity) activity);
		} else {
			if (activity instanceof ReaderActivity) {
				ReaderActivity ract = (ReaderActivity) activity;
				ract.notifyStateChange(sc);
			}
			if (activity instanceof StartActivity) {
				StartActivity sact = (StartActivity) activity;
				sact.handler.sendEmptyMessage(StartActivity.MSG_UPDATE);
			}
			if(sc == StateChange.SC_READER_LIB_STOP)
				jdev = null;
			if (sc == StateChange.SC_DOCUMENT_LOAD_ERROR)
				runBookshelfActivity(ErrSource.DOCUMENT_ACTOR, null);
		}
	}
	public static void runStartActivity(Activity activity, String action) {
		// Clearing docPath first means dispatchStartActivity does not forward to the reader until
		// a new path has been set.
		docPath =  null;
		Intent intent = new Intent(GlobalUtils.getApplication(), StartActivity.class);
		intent.setAction(action);
		activity.startActivity(intent);
	}
	/**
	 * The activity falls back from the argument to the current activity and then to the reader; an
	 * automatic return from a reader opened by "opds" goes back to the catalog, and every other
	 * case goes to the library, reusing an existing instance, before the activity is finished.
	 */
	public static void runBookshelfActivity(Activity activity, boolean auto) {
		if (activity == null) activity = ReaderContext.activity;
		if (activity == null) activity = getReaderActivity();
		if (auto && "opds".equals(reader_activity_started_from)) {
			GlobalUtils.recordStartActivity("opds", null);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.opds.OpdsActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		} else {
			GlobalUtils.recordStartActivity("bookshelf", null);
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.bookstall.LibraryActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activity.startActivity(intent);
		}
		activity.finish();
	}
	/**
	 * Hands the current document and the error source (plus a message if non-empty) to the
	 * library; with no current activity it starts from the application context, which needs
	 * FLAG_ACTIVITY_NEW_TASK.
	 */
	public static void runBookshelfActivity(ErrSource err_src, String err_msg) {
		GlobalUtils.recordStartActivity("bookshelf", null);
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(GlobalUtils.getApplication(), "com.cyvevo.bookstall.LibraryActivity"));
		if (!TextUtils.isEmpty(docPath))
			intent.setData(Uri.fromFile(new File(docPath)));
		intent.putExtra("error-source", err_src.name());
		if (!TextUtils.isEmpty(err_msg))
			intent.putExtra("error-message", err_msg);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if (activity != null) {
			activity.startActivity(intent);
			activity.finish();
			activity = null;
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			GlobalUtils.getApplication().startActivity(intent);
		}
	}
	public static boolean dispatchStartActivity(StartActivity activity) {
		boolean started = false;
		// Starts the reader only when a path is known and the native wrapper has an open document.
		if (docPath != null && jdev.getDocument() != null) {
			started = true;
			Intent intent = new Intent(GlobalUtils.getApplication(), com.cyvevo.bookviewer.ReaderActivity.class);
			activity.startActivity(intent);
			activity.finish();
		}
		return started;
	}
	private static float getPageFromUrl(String url_string) {
		float page = 0;
		try {
			Uri uri = Uri.parse(url_string);
			String num = uri.getQueryParameter("page");
			// The "page" query value is shifted by one, so "?page=4" gives 5.0; a missing value
			// gives 0 and an unparsable one prints the exception and also gives 0.
			if (num != null)
				page = Float.parseFloat(num) + 1;
		} catch (Exception e) { e.printStackTrace(); }
		return page;
	}
	public static void pushNavBackUri(String current_loc) {
		// Null or empty locations and a repeat of the current top are ignored; a new entry empties
		// the forward stack.
		if (current_loc != null && current_loc.length() != 0) {
			if (jumpHistory.empty() || !current_loc.equals(jumpHistory.peek())) {
				jumpHistory.push(current_loc);
				jumpFwd.clear();
			}
		}
	}
	public static float getNavBackPage() {
		// Peeks without popping; NaN signals an empty history.
		return jumpHistory.empty() ? Float.NaN : getPageFromUrl(jumpHistory.peek());
	}
	public static String popNavBackUri(String current_loc) {
		if (jumpHistory.empty()) return null;
		// The current location goes onto the forward stack so popNavForwUri can return to it; an
		// empty history returns null and leaves the forward stack untouched.
		if (current_loc != null && current_loc.length() > 0)
			jumpFwd.push(current_loc);
		return jumpHistory.pop();
	}
	public static float getNavForwPage() {
		return jumpFwd.empty() ? Float.NaN : getPageFromUrl(jumpFwd.peek());
	}
	public static String popNavForwUri(String current_loc) {
		if (jumpFwd.empty()) return null;
		// Mirrors popNavBackUri: the current location goes back onto the history before the
		// forward entry is popped.
		if (current_loc != null && current_loc.length() > 0)
			jumpHistory.push(current_loc);
		return jumpFwd.pop();
	}
	public static void notifyBookmarksExported(String fname) {
	}
	public static boolean isShowingError() {
		return errorDialog != null;
	}
	
	public static void notifyError(ErrLevel lvl, ErrSource src, String message) {
		// The not-activated error skips the silent flag and every dialog and sends the user to the
		// library with the message.
		if (lvl == ErrLevel.ERROR && src == ErrSource.ADOBE_RMSDK && message != null 
				&& message.startsWith("E_ADEPT_CORE_USER_NOT_ACTIVATED")) {
			runBookshelfActivity(src, message);
			return;
		}
		if (silentlySkipErrors) return;
		// INFO shows a toast only for NOTES_EXPORT; other INFO reports are dropped.
		if (lvl == ErrLevel.INFO) {
			if (src == ErrSource.NOTES_EXPORT) {
				String msg = GlobalUtils.getApplication().getString(R.string.msg_notes_exported_to, message);
				Toast toast = Toast.makeText(GlobalUtils.getApplication(), Html.fromHtml(msg), Toast.LENGTH_LONG);
				toast.show();
			}
		} else {
			if (lvl == ErrLevel.ERROR && src == ErrSource.DOCUMENT_ACTOR)
				GlobalUtils.launchBookscannerServiceForce(GlobalUtils.getApplication());
			
			// ADOBE_RMSDK warnings and its errors starting with "E_PKG_BAD_REF" end here without
			// any dialog or toast.
			if (src == ErrSource.ADOBE_RMSDK && (lvl == ErrLevel.WARNING || (lvl == ErrLevel.ERROR && 
					message != null && message.startsWith("E_PKG_BAD_REF")))) return;

			int err_msg = 0;
			if (src == ErrSource.XML_PARSER) 
				err_msg = R.string.err_currupted_document;
			else if (src == ErrSource.DJVU_LIBRARY || src == ErrSource.ADOBE_RMSDK) 
				err_msg = R.string.err_render_document;
			else if (src == ErrSource.DOCUMENT_ACTOR) 
				err_msg = R.string.err_open_document;
			else if (src == ErrSource.OUT_OF_MEMORY)
				err_msg = R.string.err_out_of_memory;
			else if (src == ErrSource.NOTES_EXPORT)
				err_msg = R.string.err_notes_export;
			else
				err_msg = R.string.err_internal;
			// An ERROR with a current activity uses the dialog; any level from ERROR up without
			// that path shows a short toast, and lower levels such as WARNING show nothing.
			if (lvl == ErrLevel.ERROR && activity != null) {
				// The dialog is built once per showing, so its buttons follow the source of the
				// first error; later errors only change the title and message.
				if (errorDialog == null) {
					View view = View.inflate(activity, R.layout.error_report_dialog, null);
					CompoundButton chk_dont_show_errors = (CompoundButton) view.findViewById(R.id.chk_dont_show_errors);
					chk_dont_show_errors.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							silentlySkipErrors = isChecked;
						}
					});
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.err_title_error);
					builder.setView(view);
					builder.setPositiveButton(R.string.err_btn_positive, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					if (src != ErrSource.NOTES_EXPORT) {
						// Closes the open document, clears the path and returns to the library or
						// catalog through runBookshelfActivity.
						builder.setNegativeButton(R.string.err_btn_negative, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									dialog.dismiss();
									docPath = null;
									if (jdev != null && jdev.getDocument() != null)
										jdev.closeDocument();
									runBookshelfActivity(activity, true);
								} catch (Exception e) { Log.e(TAG, e, "Error closing book viewer"); }
							}
						});
					}
					errorDialog = builder.create();
					errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							errorDialog = null; errorMessages = null;
						}
					});
				}
				errorDialog.setTitle(R.string.err_title_error);
				// NOTES_EXPORT errors pile up in one message separated by line breaks, each with
				// its escaped detail in small text; other sources replace the message with the
				// generic string only.
				if (src == ErrSource.NOTES_EXPORT) {
					if (errorMessages == null) errorMessages = "";
					SpannableStringBuilder msg_builder = new SpannableStringBuilder(errorMessages);
					if (msg_builder.length() > 0)
						msg_builder.append(Html.fromHtml("<br>"));
					if (err_msg != 0)
						msg_builder.append(GlobalUtils.getApplication().getText(err_msg));
					if (message != null && message.length() > 0)
						msg_builder.append(Html.fromHtml("<br><small>"+GlobalUtils.escapeHtml(message)+"</small>"));
					errorMessages = msg_builder;
					errorDialog.setMessage(msg_builder);
				} else {
					errorDialog.setMessage(GlobalUtils.getApplication().getText(err_msg));
				}
				// show is skipped while the dialog is already visible, so stacked errors update it
				// in place.
				if (!errorDialog.isShowing())
					errorDialog.show();
			} else if (lvl.ordinal() >= ErrLevel.ERROR.ordinal()) {
				CharSequence html = GlobalUtils.getApplication().getText(err_msg);
				Toast toast = Toast.makeText(GlobalUtils.getApplication(), html, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}


}
