/*
 * Hosts the book reader screen: it opens the current document, builds the primary reader view
 * inside a ReaderFrame, and routes commands, keys and native state changes to that view, its
 * dialogs and the stored preferences. onCreate builds the frame and runs onNewIntent; onStart
 * posts MSG_AUTO_OPEN_BOOK to the handler, which waits on the db socket state and then calls
 * autoOpenBook. When the native side reports SC_DOCUMENT_LOADED, notifyStateChange posts
 * MSG_CREATE_PRIMARY_VIEW_IF_NONE, which retries every 50 ms until the frame has a size and then
 * calls createPrimaryView. Named or enum commands funnel into onAction. checkScreenProps reapplies
 * the orientation and backlight properties to the window after each preference change.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookshelf.lib.JniBookThumbnail;
import com.cyvevo.bookshelf.lib.ThumbKind;
import com.cyvevo.bookviewer.GestureDetector.Feature;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayScale;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.lib.StateChange;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** starts document openening / or DisplayParams assinging to main display area */
public class ReaderActivity extends FragmentActivity {
	private static final String TAG = "PBRD ACT";
	
	/**
	 * Message codes handled by ReaderActivityHandler.handleMessage. Most are posted through
	 * resendMessageDelayed, which cancels a pending message with the same code and object first,
	 * so a burst of requests collapses into one.
	 */
	public static final int MSG_AUTO_OPEN_BOOK = 1;
	public static final int MSG_PURGE_VIEWS = 2;
	public static final int MSG_CREATE_PRIMARY_VIEW_IF_NONE = 3;
	public static final int MSG_CREATE_VIEW_WITH_PARAMS = 4;
	public static final int MSG_SHOW_TOOLBARS = 5;
	public static final int MSG_UPDATE_PROGRESS = 6;
	public static final int MSG_UPDATE_CONTROLS = 7;
	public static final int MSG_WIDGET_LONG_CLICK = 8;
	public static final int MSG_UPDATE_ALL_DIALOSG = 9;
	public static final int MSG_SEARCH_UPDATE = 10;
	public static final int MSG_SEARCH_COMPLETE = 11;
	public static final int MSG_TOC_CHANGED = 12;
	public static final int MSG_TOC_THUMBNAIL = 13;
    public static final int MSG_UPDATE_BACKLIGHT_LOCK = 14;
    public static final int MSG_SMGR_REMOVED = 15;
    public static final int MSG_HELP_SHOW_ONCE = 16;
    public static final int MSG_TURN_ON_COVER = 17;
    public static final int MSG_SHOW_ON_COVER = 18;
    public static final int MSG_TRANSLATE_TEXT = 19;
	
	/**
	 * Created with the activity so lifecycle callbacks and native notifications can post to it. It
	 * keeps the activity only through a weak reference.
	 */
	public final ReaderActivityHandler handler = new ReaderActivityHandler(this);
	
	/**
	 * Static, so it is shared by every instance in the process. onCreate seeds it only while it is
	 * below 1, so a speed the user adjusted survives recreation. AutoScrollFaster and
	 * AutoScrollSlower scale it by 1.25 per step, for example 100 to 125 and back to 100.
	 */
	static float auto_scroll_speed;

	// min/max fling velocities
	public int MIN_VELOCITY;
	public int MAX_VELOCITY;
	/**
	 * Set in onCreate from the system's maximum fling velocity with integer arithmetic. For
	 * example, 8000 gives ALIGN_VELOCITY 5333 (two thirds) and ACCELERATION 2000 (one quarter).
	 */
	public int ALIGN_VELOCITY;
	public int ACCELERATION;
	
	/**
	 * Single toast reused by showText. toast_text accumulates messages shown within one second of
	 * each other, and toast_time is when the toast was last shown. onStop cancels the toast and
	 * drops it.
	 */
	Toast toast;
	String toast_text;
	long toast_time;
	
	/**
	 * Created in onNewIntent when a new book must replace an open one. notifyStateChange counts it
	 * down on SC_EXT_LIB_STOP, which releases the one-second wait, and autoOpenBook clears it.
	 */
	private CountDownLatch book_close_latch;

	/**
	 * Set by a VIEW intent. While it is true, onResume posts MSG_AUTO_OPEN_BOOK, and a
	 * document-closed notification does not finish the activity. autoOpenBook resets it.
	 */
	private boolean try_open_from_new_intent;
	
	/**
	 * Root view of the activity. coverDisplayOn and coverDisplayOff replace it with a new
	 * ReaderFrame, so any reference taken earlier can point to a frame that has been paused and
	 * stopped.
	 */
	public ReaderFrame frame; 
	String profileName; 

	/**
	 * Cached display preferences. checkScreenProps reloads them from the JniWrapper property
	 * store, and the setters below write the store first and then call checkScreenProps.
	 */
	private boolean prf_display_orientation_lock;
	private boolean prf_display_backlight_lock;
	private boolean prf_display_backlight_manual;
	private float prf_display_backlight_value;

	/**
	 * True only when the launch intent carries the test action checked in onCreate. While true,
	 * autoOpenBook does not open books, redirect to the bookshelf or record the start, and
	 * createPrimaryView does not show the toolbars.
	 */
	public boolean isRunningTests() {
		return running_tests;
	}
	private boolean running_tests;
	
	/**
	 * Callback used by runCommandAssigner; it receives the Cmd the user picked in the command
	 * dialog.
	 */
	public interface OnCommandAssign {
		void onAssign(Cmd cmd);
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		// Computed before anything else, because the onNewIntent call at the end of onCreate can
		// already lead to decisions that depend on it.
		running_tests = "com.cyvevo.reader.test.intent.action.MAIN".equals(getIntent().getAction());
		
		ViewConfiguration configuration = ViewConfiguration.get(this);
		MIN_VELOCITY = configuration.getScaledMinimumFlingVelocity();
		MAX_VELOCITY = configuration.getScaledMaximumFlingVelocity();
		ALIGN_VELOCITY = 2 * MAX_VELOCITY / 3;
		ACCELERATION = MAX_VELOCITY / 4;
		
		// A speed below 1 counts as unset, so the first instance starts auto-scrolling at the
		// minimum fling velocity.
		if (auto_scroll_speed < 1)
			auto_scroll_speed = MIN_VELOCITY;

		// The theme, requestWindowFeature and the window flags all come before setContentView,
		// because Android rejects requestWindowFeature once content has been added.
		ReaderContext.setActivityTheme(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (ReaderContext.isFullscreen())
        	getWindow().setFlags(
        			WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
        	getWindow().setFlags(
        			WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // Fetching the decor view installs the window decor before the frame is set as content.
        getWindow().getDecorView();
        frame = new ReaderFrame(this);
        setContentView(frame);
        // Registers this instance globally; onDestroy clears it again by passing null.
        ReaderContext.setReaderActivity(this);
        
        super.onCreate(savedInstanceState);
        
        // Sends the launch intent through the same path as a later delivery, so a VIEW intent at
        // launch gets the same close-and-reopen handling.
        onNewIntent(getIntent());
	}

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// A VIEW intent for the path of the book that is already open is rewritten to MAIN. The
    	// branch below then only re-registers the activity instead of closing and reopening the
    	// same book. For example, /books/a.epub open plus a VIEW intent for /books/a.epub takes
    	// the else branch.
    	String old_path = ReaderContext.getDocPath();
		if (Intent.ACTION_VIEW.equals(intent.getAction())
				&& old_path != null
				&& ReaderContext.getJniWrapper().getDocument() != null
				&& intent.getData() != null
				&& old_path.equals(intent.getData().getPath())) {
			intent.setAction(Intent.ACTION_MAIN);
		}
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			setIntent(intent);
			ReaderContext.startCurrActivity(this);
			try_open_from_new_intent = true;
			// A different book is open. The current position is saved, the native side is asked to
			// close the book, and the UI waits up to 1000 ms for SC_EXT_LIB_STOP to count the
			// latch down. The new book itself is opened later, by MSG_AUTO_OPEN_BOOK posted from
			// onResume.
			if (ReaderContext.getJniWrapper().getDocument() != null) {
				book_close_latch = new CountDownLatch(1);
				ReaderView rw = frame.getPrimaryReader();
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				ReaderContext.getJniWrapper().closeDocument();
				try {
					book_close_latch.await(1000, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				if (book_close_latch.getCount() > 0)
					return;
			}
		} else {
			setIntent(intent);
			ReaderContext.startCurrActivity(this);
		}
    }

    /**
     * Runs from the handler once the db socket state is positive. Without a document path it goes
     * to the bookshelf, unless tests are running. Otherwise it opens the document if none is open,
     * and falls back to the bookshelf when opening fails. The view is created here only if the
     * frame is already laid out; otherwise SC_DOCUMENT_LOADED triggers it later.
     */
    private void autoOpenBook() {
    	// Clearing the flag ends the replace-book phase, so a later document-closed notification
    	// finishes the activity again.
    	try_open_from_new_intent = false;
    	book_close_latch = null;
		if (ReaderContext.getDocPath() == null && !isRunningTests() && JniWrapper.testsListener == null) {
			ReaderContext.runBookshelfActivity(this, true);
		} else {
			if (!isRunningTests() && ReaderContext.getDocPath() != null)
				GlobalUtils.recordStartActivity("reader", Uri.fromFile(new File(ReaderContext.getDocPath())).toString());
			JniWrapper jdev = ReaderContext.getJniWrapper();
			if (jdev.getDocument() == null && !isRunningTests() && JniWrapper.testsListener==null) {
				Log.i(TAG, "opening book '" + ReaderContext.getDocPath() + "'");
				if (!jdev.openDocument(ReaderContext.getDocPath())) {
					ReaderContext.runBookshelfActivity(this, true);
					return;
				}
			}
			if (frame.getWidth() != 0 && frame.getHeight() != 0)
				createPrimaryView();
		}
    }
    
	@SuppressWarnings("deprecation")
	private void autoKillOthers() {
		// The sweep runs only when the current process name equals the process name declared for
		// this activity class.
		String myProcessName = GlobalUtils.getMyProcessName();
		String viewerProcessName = GlobalUtils.getActivityProcessName(getClass());
		if (myProcessName.equals(viewerProcessName)) {
			int myPid = android.os.Process.myPid();
			ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			// getRunningAppProcesses can return null, so the list is checked before iterating.
			List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
			if (runningAppProcesses != null) {
				for (ActivityManager.RunningAppProcessInfo rapi :runningAppProcesses) {
					// This kills other processes whose names start with com.cyvevo.reader, except
					// the main process and the app-widget process, when this activity runs in its
					// own process.
					if (rapi.pid!=myPid && 
							!rapi.processName.equals("com.cyvevo.reader") &&
							!rapi.processName.equals("com.cyvevo.reader:appwidgets")&&
							rapi.processName.startsWith("com.cyvevo.reader")) {
						Log.e("reader app", "Non-finished reader process id: " + rapi.pid + "; name: " + rapi.processName);
						android.os.Process.killProcess(rapi.pid);
					}
				}
			}
		}
	}

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart");
        // Registers this activity as current on every start, as onNewIntent does, because onStop
        // unregisters it.
        ReaderContext.startCurrActivity(this);
        super.onStart();
        // In cover mode, starting switches back to the normal display. Otherwise the open request
        // is posted 10 ms later, replacing any pending one.
        if (ReaderContext.useCoverDisplay)
        	coverDisplayOff();
        else
        	handler.resendMessageDelayed(MSG_AUTO_OPEN_BOOK, null, 10);
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();
        // Reapplies the orientation and backlight properties to this window on every resume.
        checkScreenProps();
		// Retries the open when a VIEW intent left a replacement pending.
		if (try_open_from_new_intent)
			handler.resendMessageDelayed(MSG_AUTO_OPEN_BOOK, null, 10);
        frame.onResume();
    }
    
	@Override
    protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
		// While the cover display is in use, the frame is not paused here or stopped in onStop;
		// coverDisplayOn and coverDisplayOff pause and stop it when they switch.
		if (!ReaderContext.useCoverDisplay)
			frame.onPause();
    }
	
    @Override
    protected void onStop() {
		Log.i(TAG, "onStop");
		super.onStop();
		if (!ReaderContext.useCoverDisplay) {
			ReaderContext.stopCurrActivity(this);
			frame.onStop();
		}
		if (toast != null) {
			toast.cancel();
			toast = null;
		}
    }
    
    @Override
    protected void onDestroy() {
    	Log.i(TAG, "onDestroy");
        // Clears the global registration made in onCreate before the activity is torn down.
        ReaderContext.setReaderActivity(null);
		super.onDestroy();
	}
	

	/**
	 * Builds the primary view only when all of these hold: a document is open, the crop editor is
	 * not shown, no primary view exists yet, and the frame has a nonzero size. Parameters come
	 * from the document's stored properties. Toolbars are shown at most once per process, because
	 * toolbars_shown is static.
	 */
	void createPrimaryView() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		Document doc = jdev.getDocument();
		if (doc != null 
				&& doc.isOpen() 
				&& frame.getCropEditor() == null 
				) {

			if (frame.getPrimaryReader() == null
					&& frame.getWidth() != 0 
					&& frame.getHeight() != 0) {
				DisplayParams params = new DisplayParams();
				params.loadFromDocProps(jdev);
				params.displayRole = DisplayRole.PRIMARY;
				// A missing or empty stored location falls back to the document's begin location,
				// so a first open starts at the beginning.
				if (params.init_location == null || params.init_location.length() == 0)
					params.init_location = doc.getBeginLocation();
				frame.createReaderView(params);
				frame.requestRepaint(true);
			}
			if (!toolbars_shown && !isRunningTests()) {
				frame.dialogs.showToolbars();
				// The disk bar is not shown while an error is being displayed; the toolbars still
				// are.
				if (!ReaderContext.isShowingError())
					frame.dialogs.showDiskbar();
				toolbars_shown = true;
			}
		}
	}
	/**
	 * Static, so after the first primary view in the process, later instances do not show the
	 * toolbars automatically.
	 */
	private static boolean toolbars_shown;

	public void notifyPageChange() {
		if ( frame != null )
			frame.requestRepaint(true);
	}
	
	public void busyStatusChanged() {
		if ( frame != null )
			frame.busyStatusChanged();
	}

	/**
	 * Maps native state changes to handler messages or to finishing the activity. The TOC and
	 * search messages are coalesced, and search updates are delayed 50 ms so rapid progress
	 * reports collapse into one refresh.
	 */
	public void notifyStateChange(StateChange sc) {
		switch ( sc ) {
			case SC_DOCUMENT_LOADED:
				handler.sendEmptyMessage(MSG_CREATE_PRIMARY_VIEW_IF_NONE);
				break;
			case SC_DOCUMENT_CLOSED:
			case SC_EXT_LIB_STOP:
				// While a new intent is replacing the book, closing does not finish the activity,
				// and SC_EXT_LIB_STOP releases the latch onNewIntent waits on. Otherwise both
				// cases fall through to SC_READER_LIB_STOP and finish.
				if (try_open_from_new_intent) {
					if (sc==StateChange.SC_EXT_LIB_STOP && book_close_latch!=null)
						book_close_latch.countDown();
					break;
				}
			case SC_READER_LIB_STOP:
				finish();
				break;
			case SC_TOC_CHANGED:
				handler.resendMessageDelayed(MSG_TOC_CHANGED, null, 0);
				break;
			case SC_SEARCH_UPDATE:
				handler.resendMessageDelayed(MSG_SEARCH_UPDATE, null, 50);
				break;
			case SC_SEARCH_COMPLETE:
				handler.resendMessageDelayed(MSG_SEARCH_COMPLETE, null, 0);
				break;
		}
	}

	public boolean isOrientationLocked() {
		return prf_display_orientation_lock;
	}

	/**
	 * Stores the lock and resets the mode to auto, then saves the prf settings group.
	 * checkScreenProps then reads the lock back. When locking on newer systems, disableRotation
	 * finds no fixed mode and derives one from the current orientation.
	 */
	public void setOrientationLocked(boolean bval) {
		prf_display_orientation_lock = bval;
		JniWrapper jdev = ReaderContext.getJniWrapper();
		jdev.setPropertyValue("prf.display.orientation-lock", 
				(Boolean.toString(bval)), false);
		jdev.setPropertyValue("prf.display.orientation-mode", "auto", false);
		jdev.saveSettings("prf");
		checkScreenProps();
		if (bval)
			showText(getString(R.string.msg_orientation_locked));
		else
			showText(getString(R.string.msg_orientation_unlocked));
	}

	public boolean isBacklightLocked() {
		return prf_display_backlight_lock;
	}

	/**
	 * Unlike the other setters, this one does not call saveSettings. checkScreenProps then
	 * schedules MSG_UPDATE_BACKLIGHT_LOCK, which updates keep-screen-on.
	 */
	public void setBacklightLocked(boolean bval) {
		prf_display_backlight_lock = bval;
		ReaderContext.getJniWrapper().setPropertyValue("prf.display.backlight-lock", 
				Boolean.toString(bval), true);
		checkScreenProps();
		if (bval)
			showText(getString(R.string.msg_backlight_locked));
		else
			showText(getString(R.string.msg_backlight_unlocked));
	}

	public boolean isBacklightManual() {
		return prf_display_backlight_manual;
	}

	public float getBacklightValue() {
		return prf_display_backlight_value;
	}

	/**
	 * Acts only when the manual flag or the raw value changes. The value is clamped before it is
	 * stored: with backlight-zero allowed, negatives become 0; without it, values under 0.1 become
	 * 0.1; values over 1 become 1. For example, BacklightDarker from 0.3 gives -0.01, stored as
	 * 0.10, or as 0.00 when zero is allowed.
	 */
	public void setBacklightManual(boolean manual, float value) {
		if (prf_display_backlight_manual != manual
				|| prf_display_backlight_value != value) {
			prf_display_backlight_manual = manual;
			boolean allow_zero = ReaderContext.getJniWrapper().getPropertyBool(
					"prf.display.backlight-zero", false);
			if (allow_zero && value < 0)
				value = 0;
			else if (!allow_zero && value < 0.1f)
				value = 0.1f;
			else if (value > 1.0f)
				value = 1.0f;
			JniWrapper jdev = ReaderContext.getJniWrapper();
			jdev.setPropertyValue("prf.display.backlight-manual", Boolean
					.toString(manual), false);
			// Locale.ENGLISH keeps the decimal separator a dot, so 0.81 is stored as "0.81" on
			// every locale. checkScreenProps then reloads the field from this string.
			jdev.setPropertyValue("prf.display.backlight-value",
					String.format(Locale.ENGLISH, "%.2f", value), false);
			jdev.saveSettings("prf");
			checkScreenProps();
		}
	}
	
	/**
	 * Sets the window brightness override to 0. The next checkScreenProps call replaces it with
	 * the stored manual value, or with -1 when manual mode is off.
	 */
	public void setBacklightOff()
	{
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		layout.screenBrightness = 0;
		getWindow().setAttributes(layout);
	}

	@SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	private int getDisplayRotation()
	{
        final boolean FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
		return !FROYO ? getWindowManager().getDefaultDisplay().getOrientation() : getWindowManager().getDefaultDisplay().getRotation();
	}

	@SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	private void disableRotation()
	{
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String mode = jdev.getPropertyValue("prf.display.orientation-mode");
       	final boolean FROYO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
		if (!FROYO) {
			if ("port".equals(mode) || "revport".equals(mode)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if ("land".equals(mode) || "revland".equals(mode)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
			}
		} else {
			if ("port".equals(mode)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else if ("revport".equals(mode)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else if ("land".equals(mode)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if ("revland".equals(mode)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
				int rotation = getDisplayRotation();
				// Search for the natural position of the device
				if (portrait) {
					// Check whether device is in it's 'natural' state
					if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_180) ) { // Device is in reverse portrait or landscape right
						if (ReaderContext.reverse_portrait_orientation ) {
							jdev.setPropertyValue("prf.display.orientation-mode", "port", true);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						} else {
							jdev.setPropertyValue("prf.display.orientation-mode", "revport", true);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						}
					} else { // Device is in it's natural rotation
						if (ReaderContext.reverse_portrait_orientation ) {
							jdev.setPropertyValue("prf.display.orientation-mode", "revport", true);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
						} else {
							jdev.setPropertyValue("prf.display.orientation-mode", "port", true);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
				} else {
					if ((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90) ) {
						if (ReaderContext.reverse_landscape_orientation) {
							jdev.setPropertyValue("prf.display.orientation-mode", "revland", true);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						} else {
							jdev.setPropertyValue("prf.display.orientation-mode", "land", true);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						}
					} else {
						if (ReaderContext.reverse_landscape_orientation) {
							jdev.setPropertyValue("prf.display.orientation-mode", "land", true);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
						} else {
							jdev.setPropertyValue("prf.display.orientation-mode", "revland", true);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
						}
					}
				}
			}

		}
	}
	
	@SuppressLint("InlinedApi")
    @SuppressWarnings("deprecation")
	private void enableRotation()
	{
        final boolean GINGERBREAD = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
       	if (GINGERBREAD)
       		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
       	else
       		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/**
	 * Reloads the orientation and backlight preferences and applies the rotation mode. It
	 * schedules the keep-screen-on update 50 ms later and sets the window brightness. Without
	 * manual mode the brightness is -1, meaning the window follows the system setting; otherwise
	 * it uses the same clamping as setBacklightManual.
	 */
	void checkScreenProps() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		// Boolean.valueOf returns false for a null string, so a missing property reads as
		// unlocked.
		prf_display_orientation_lock = Boolean.valueOf(jdev
				.getPropertyValue("prf.display.orientation-lock"));
		if (prf_display_orientation_lock) {
			disableRotation();
		} else {
			enableRotation();
		}
		prf_display_backlight_lock = jdev.getPropertyBool("prf.display.backlight-lock", false);
		prf_display_backlight_manual = jdev.getPropertyBool("prf.display.backlight-manual", false);
		prf_display_backlight_value = jdev.getPropertyFloat("prf.display.backlight-value", 0.5f);
		handler.resendMessageDelayed(MSG_UPDATE_BACKLIGHT_LOCK, null, 50);
		float backlight_value = prf_display_backlight_value;
		boolean allow_zero = ReaderContext.getJniWrapper().getPropertyBool("prf.display.backlight-zero", false);
		WindowManager.LayoutParams layout = getWindow().getAttributes();
		if (!prf_display_backlight_manual)
			backlight_value = -1;
		else if (allow_zero && backlight_value < 0)
			backlight_value = 0;
		else if (!allow_zero && backlight_value < 0.1f)
			backlight_value = 0.1f;
		else if (backlight_value > 1.0f)
			backlight_value = 1.0f;
		// Window attributes are pushed only when the brightness actually changes, so an unchanged
		// value causes no window update.
		if (backlight_value != layout.screenBrightness) {
			layout.screenBrightness = backlight_value;
			getWindow().setAttributes(layout);
		}
	}
	
	/**
	 * Finds the command by case-insensitive name, so "gopagedn" matches GoPageDn. Dispatch goes
	 * through the overload that doubles page turns in multi-column book mode. An unknown name only
	 * requests a repaint, and a null name does nothing.
	 */
	public void onAction(String act) {
		if (act != null) {
			for (Cmd c : Cmd.VALUES) {
				if (c.name().equalsIgnoreCase(act)) {
					onAction(null, c);
					return;
				}
			}
			if (frame != null)
				frame.requestRepaint(false);
		}
	}	
	
	/**
	 * Same name lookup, but the caller's count is used as given, with no multi-column doubling.
	 */
	public void onAction(String act, int count) {
		if (act != null) {
			for (Cmd c : Cmd.VALUES) {
				if (c.name().equalsIgnoreCase(act)) {
					onAction(null, c, count);
					return;
				}
			}
			if (frame != null)
				frame.requestRepaint(false);
		}
	}

	/**
	 * In BOOK mode drawn as multiple columns, page and screen moves use a count of 2, so one press
	 * turns a whole spread. Scroll moves and all other commands keep a count of 1.
	 */
	public void onAction(ReaderView rw, Cmd act) {
		if (rw == null)
			rw = frame == null ? null : frame.getPrimaryReader();
		int count = 1;
		if (rw != null && rw.smgr.dmode == DisplayMode.BOOK && rw.smgr.drawn_as_multi_column) {
			switch (act) {
				case GoPageUp:
				case GoPageDn:
				case GoScreenUp:
				case GoScreenDn:
					count = 2;
					break;
			}
		}
		onAction(rw, act, count);
	}
	
	/**
	 * Central dispatcher. It requests a repaint for every non-null command and then defaults to
	 * the primary reader. rw can still be null, so the view-dependent cases test it themselves.
	 */
	protected void onAction(ReaderView rw, Cmd act, int count) {
		if (act!=null) {
			frame.requestRepaint(false);
			if (rw == null)
				rw = frame.getPrimaryReader();
			JniWrapper jdev = ReaderContext.getJniWrapper();
			switch (act) {
			// Each movement case refreshes the view's down state before asking it to move by count
			// steps.
			case GoPageUp:
				Log.i(TAG, "page up");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act, count);
				}
				break;
			case GoPageDn:
				Log.i(TAG, "page down");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act, count);
				}
				break;
			case GoScreenUp:
				Log.i(TAG, "screen up");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act, count);
				}
				break;
			case GoScreenDn:
				Log.i(TAG, "screen down");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act, count);
				}
				break;
			case GoScrollUp:
				Log.i(TAG, "scroll up");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act, count);
				}
				break;
			case GoScrollDn:
				Log.i(TAG, "scroll down");
				if (rw != null) {
					rw.updateOnDownState();
					rw.onGotoAction(act, count);
				}
				break;
			case GoDocBegin:
				Log.i(TAG, "doc begin");
				if (rw != null) {
					// Jumps to the document's begin location, and then shows jump_back_dialog.
					String uri = jdev.getDocument().getBeginLocation(); 
					rw.smgr.scrollToUri(uri, true);
					frame.dialogs.showDialog("jump_back_dialog");
				}
				break;
			case GoDocEnd:
				Log.i(TAG, "doc end");
				if (rw != null) {
					String uri = jdev.getDocument().getEndLocation(); 
					rw.smgr.scrollToUri(uri, true);
					frame.dialogs.showDialog("jump_back_dialog");
				}
				break;
			case NavBack:
			// The stealth variants move the same way but skip the jump-back dialog. A null result
			// means there is no earlier position, and the user gets a message instead.
			case NavBackStealth:
				Log.i(TAG, "jump back");
				if (rw != null) {
					GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageBackTo);
					String uri = ReaderContext.popNavBackUri(rw.smgr.getCurrentLocation(false));
					if (uri != null) {
						rw.smgr.scrollToUri(uri, false);
						if (act==Cmd.NavBack)
							frame.dialogs.showDialog("jump_back_dialog");
					} else {
						showText(getString(R.string.msg_no_prev_position));
					}
				}
				break;
			case NavForward:
			// Mirrors the back case, using the forward history; a null result shows the
			// no-next-position message.
			case NavForwardStealth:
				Log.i(TAG, "jump forward");
				if (rw != null) {
					GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_PageForwardTo);
					String uri = ReaderContext.popNavForwUri(rw.smgr.getCurrentLocation(false));
					if (uri != null) {
						rw.smgr.scrollToUri(uri, false);
						if (act==Cmd.NavForward)
							frame.dialogs.showDialog("jump_back_dialog");
					} else {
						showText(getString(R.string.msg_no_next_position));
					}
				}
				break;
			case DocOpen:
				Log.i(TAG, "opening book...");
				break;
			// Saves the reading state and closes the book. The resulting SC_DOCUMENT_CLOSED
			// finishes the activity unless a book replacement is pending.
			case DocClose:
				Log.i(TAG, "closing book...");
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				if (jdev != null)
					jdev.closeDocument();
				break;
			case DocBrowse:
				Log.i(TAG, "browseing book...");
				break;
			case SaveState:
				Log.i(TAG, "saving book state...");
				if (jdev != null && rw != null) {
					rw.smgr.saveIntoDocProps();
					showText(getString(R.string.msg_state_saved));
				}
				break;
			// Saves the position, then toggles between the normal frame and the cover layout based
			// on the static useCoverDisplay flag.
			case DisplayUsingCover:
				Log.i(TAG, "showing in eInk cover...");
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				if(ReaderContext.useCoverDisplay)
					coverDisplayOff();
				else
					coverDisplayOn();
				break;
			case ShowAbout:
				Log.i(TAG, "opening about dialog...");
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				GlobalUtils.startAboutActivity(this);

				break;
			case OpenBookshelf:
				Log.i(TAG, "opening bookshelf...");
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				ReaderContext.runBookshelfActivity(this, false);
				break;
			case ConfigApplication:
				{
					Log.i(TAG, "config application");
					if (rw != null) 
						rw.smgr.saveIntoDocProps();
					GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_AdvancedSettings);
					Intent intent = new Intent(this, OptionsActivity.class);
					startActivity(intent);
					break;
				}
			case RotationLockOn:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuOrientationLock);
				setOrientationLocked(true);
				break;
			case RotationLockOff:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuOrientationUnLock);
				setOrientationLocked(false);
				break;
			// Toggles from the cached lock field, and reports the action it is about to take.
			case RotationLockToggle:
				GA_TrackerCommands.buttonPress(prf_display_orientation_lock ?
					GA_TrackerName.Reader_MenuOrientationUnLock : GA_TrackerName.Reader_MenuOrientationLock);
				setOrientationLocked(!prf_display_orientation_lock);
				break;
			case BacklightLockOn:
				setBacklightLocked(true);
				break;
			case BacklightLockOff:
				setBacklightLocked(false);
				break;
			case BacklightLockToggle:
				setBacklightLocked(prf_display_backlight_lock ? false : true);
				break;
			// Keeps the stored value but turns manual mode off, so checkScreenProps hands the
			// window back to the system brightness.
			case BacklightSystem:
				setBacklightManual(false, prf_display_backlight_value);
				break;
			// Each step moves the brightness by 0.31 and clamping applies. For example, 0.5
			// becomes 0.81, then 1.12 clamped to 1.0.
			case BacklightBrighter:
				setBacklightManual(true, prf_display_backlight_value + 0.31f);
				break;
			case BacklightDarker:
				setBacklightManual(true,prf_display_backlight_value - 0.31f);
				break;
			// All the input-mode commands share setInputMode, which takes the feature and one of
			// the literals "on", "off", "once" or "toggle".
			case InputGesturingOn:
				setInputMode(rw, Feature.GESTURE, "on");
				break;
			case InputGesturingOff:
				setInputMode(rw, Feature.GESTURE, "off");
				break;
			case InputGesturingOnce:
				setInputMode(rw, Feature.GESTURE, "once");
				break;
			case InputGesturingToggle:
				setInputMode(rw, Feature.GESTURE, "toggle");
				break;
			case InputScalingOn:
				setInputMode(rw, Feature.SCALE, "on");
				break;
			case InputScalingOff:
				setInputMode(rw, Feature.SCALE, "off");
				break;
			case InputScalingOnce:
				setInputMode(rw, Feature.SCALE, "once");
				break;
			case InputScalingToggle:
				setInputMode(rw, Feature.SCALE, "toggle");
				break;
			case InputScrollingOn:
				setInputMode(rw, Feature.SCROLL, "on");
				break;
			case InputScrollingOff:
				setInputMode(rw, Feature.SCROLL, "off");
				break;
			case InputScrollingOnce:
				setInputMode(rw, Feature.SCROLL, "once");
				break;
			case InputScrollingToggle:
				setInputMode(rw, Feature.SCROLL, "toggle");
				break;
			case InputSelectingOn:
				setInputMode(rw, Feature.SELECT_TXT, "on");
				break;
			case InputSelectingOff:
				setInputMode(rw, Feature.SELECT_TXT, "off");
				break;
			case InputSelectingOnce:
				setInputMode(rw, Feature.SELECT_TXT, "once");
				break;
			case InputSelectingToggle:
				setInputMode(rw, Feature.SELECT_TXT, "toggle");
				break;
			// Auto-scroll starts or stops only in SCROLL mode. Faster and Slower also require the
			// view to be auto-scrolling already, and they change the shared static speed.
			case AutoScrollOn:
				if (rw != null && rw.smgr.dmode == DisplayMode.SCROLL) {
					frame.startAutoScrolling(rw, auto_scroll_speed);
					showText(getString(R.string.msg_scrolling_on));
				}
				break;
			case AutoScrollFaster:
				if (rw != null && rw.isAutoScrolling()) {
					auto_scroll_speed *= 1.25f;
					frame.speedupAutoScrolling(rw, auto_scroll_speed);
					showText(getString(R.string.msg_scrolling_faster));
				}
				break;
			case AutoScrollSlower:
				if (rw != null && rw.isAutoScrolling()) {
					auto_scroll_speed /= 1.25f;
					frame.speedupAutoScrolling(rw, auto_scroll_speed);
					showText(getString(R.string.msg_scrolling_slower));
				}
				break;
			case AutoScrollOff:
				if (rw != null && rw.smgr.dmode == DisplayMode.SCROLL) {
					frame.stopAutoScrolling(rw, false);
					showText(getString(R.string.msg_scrolling_off));
				}
				break;
			case AutoScrollToggle:
				if (rw != null && rw.smgr.dmode == DisplayMode.SCROLL) {
					if (frame.isAutoScrolling(rw)) {
						frame.stopAutoScrolling(rw, false);
						showText(getString(R.string.msg_scrolling_off));
					} else {
						frame.startAutoScrolling(rw, auto_scroll_speed);
						showText(getString(R.string.msg_scrolling_on));
					}
				}
				break;
			case DlgSearch:
				if (frame != null)
					frame.dialogs.showSearchDialog(null);
				break;
			case DlgDisplayModes: {
				if (frame != null) {
					frame.dialogs.showDisplayModesDialog();
				}
				break;
			}
			case DlgSelectFont: {
				if (frame != null) {
					frame.dialogs.showSelectFontDialog();
				}
				break;
				}
			case DscaleOrigScale:
				showDisplayScale(DisplayScale.ORIGINAL);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DscaleFitWidth:
				showDisplayScale(DisplayScale.FIT_WIDTH);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DscaleFitHeight:
				showDisplayScale(DisplayScale.FIT_HEIGHT);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DscaleFitScreen:
				showDisplayScale(DisplayScale.FIT_PAGE);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DmodeScreen:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuPageModes_Page);
				showDisplayMode(DisplayMode.SCREEN);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DmodeBook:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuPageModes_2Page);
				showDisplayMode(DisplayMode.BOOK);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case DmodeScroll:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuPageModes_Scroll);
				showDisplayMode(DisplayMode.SCROLL);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			// Unlike AutoScrollToggle, this starts scrolling with the fixed value -100 instead of
			// auto_scroll_speed, and shows no message.
			case DmodeScrollAuto: 
				if (rw != null && rw.smgr.dmode == DisplayMode.SCROLL) {
					if (frame.isAutoScrolling(rw)) {
						frame.stopAutoScrolling(rw, false);
					} else {
						frame.startAutoScrolling(rw, -100f);
					}
				}
				break;
			// Auto zoom is toggled only for paginated documents, but the repaint is requested
			// either way.
			case DzoomAuto:
				if (jdev.getDocument() != null && jdev.getDocument().getPaginationMode()==DisplayPagination.PAGINATED)
					frame.toggleAutoZoom(0, 0);
				frame.requestRepaint(false);
				break;
			case ShowToolbars:
				if (frame != null)
					frame.dialogs.showToolbars();
				break;
			case ShowDashbar:
				if (frame != null)
					frame.dialogs.showDashbar();
				break;
			case ShowDiskbar:
				if (frame != null)
					frame.dialogs.showDiskbar();
				break;
			case ShowAllBars:
				if (frame != null) {
					frame.dialogs.showToolbars();
					frame.dialogs.showDiskbar();
				}
				break;
			case ShowCropEditor:
				if (frame != null)
					frame.dialogs.showCropEditor();
				break;
			case EditXGUI:
				if (frame != null)
					frame.dialogs.startEditMode();
				break;
			case EditThemes:
				{
					Intent intent = new Intent(this, ThemeActivity.class);
					startActivity(intent);
				}
				break;
			// The TOC dialog opens on a different tab per command: 0 for book info, 1 for
			// contents, 2 for bookmarks.
			case ShowBookInfo:
				if (frame != null)
					frame.dialogs.showTOCDialog(0);
				break;
			case ShowTOC:
				if (frame != null)
					frame.dialogs.showTOCDialog(1);
				break;
			case ShowBookmarks:
				if (frame != null)
					frame.dialogs.showTOCDialog(2);
				break;
			case AddBookmark:
				{
					GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuNotes);
					// Sets up ScrContext's bookmark data before the edit dialog opens, so the
					// dialog has something to edit.
					ScrContext.get().toBookmarkDialog(null, true);
					frame.dialogs.showEditBookmarkDialog();
					break;
				}
			// Each color preset writes prf.css.color_preset and refreshes all dialogs 50 ms later.
			// Paper stores "newspaper" and User stores "user_setup".
			case ColorPresetDay:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Day);
				jdev.setPropertyValue("prf.css.color_preset", "day", true);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case ColorPresetNight:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Night);
				jdev.setPropertyValue("prf.css.color_preset", "night", true);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case ColorPresetPaper:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Serpia);
				jdev.setPropertyValue("prf.css.color_preset", "newspaper", true);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case ColorPresetUser:
				GA_TrackerCommands.buttonPress(GA_TrackerName.Reader_MenuColorMode_Grey);
				jdev.setPropertyValue("prf.css.color_preset", "user_setup", true);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case FontStyleSerif:
				jdev.setPropertyValue("prf.css.font_style", "serif", true);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case FontStyleSans:
				jdev.setPropertyValue("prf.css.font_style", "sans", true);
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			// crop targets apply only while the crop editor state is active
			case CropTargetWholeDoc:
				if (ScrContext.get().getState()==ScrContext.SCR_CTX_CROP_EDITOR)
					ScrContext.get().cmd = "all";
				// The dialog refresh is scheduled whether or not the crop editor state matched.
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case CropTargetInterlaced:
				if (ScrContext.get().getState()==ScrContext.SCR_CTX_CROP_EDITOR)
					ScrContext.get().cmd = "interlaced";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case CropTargetCurrPage:
				if (ScrContext.get().getState()==ScrContext.SCR_CTX_CROP_EDITOR)
					ScrContext.get().cmd = "curr";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case CropTargetAuto:
				if (ScrContext.get().getState()==ScrContext.SCR_CTX_CROP_EDITOR)
					ScrContext.get().cmd = "auto";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			case CropTargetNone:
				if (ScrContext.get().getState()==ScrContext.SCR_CTX_CROP_EDITOR)
					ScrContext.get().cmd = "none";
				handler.resendMessageDelayed(MSG_UPDATE_ALL_DIALOSG, null, 50);
				break;
			default:
				Log.e(TAG, "unimplemented command %s", act);
				break;
			}
		}
	}

	/**
	 * Sets the static flag first, so onPause and onStop leave frames alone while the cover is in
	 * use. It then stops the old frame and installs a new centred frame, 480x800 in portrait or
	 * 800x480 otherwise. createPrimaryView builds a view only once that frame reports a nonzero
	 * size.
	 */
	private void coverDisplayOn() {
		if (!ReaderContext.useCoverDisplay) {
			ReaderContext.useCoverDisplay=true;
			frame.onPause();
			frame.onStop();
			int width = 800;
			int height = 480;
			ViewGroup.LayoutParams lp;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				width = 480;
				height = 800;
				lp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
			} else {
				lp = new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
			}
			frame = new ReaderFrame(this);
			setContentView(frame, lp);
			createPrimaryView();
		}
	}
	
	/**
	 * Reverses coverDisplayOn. It clears the flag, stops the cover frame, reapplies the screen
	 * properties and installs a new full-size frame.
	 */
	private void coverDisplayOff() {
		if (ReaderContext.useCoverDisplay) {
			ReaderContext.useCoverDisplay = false;
			frame.onPause();
			frame.onStop();
			ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			checkScreenProps();
			frame = new ReaderFrame(this);
			setContentView(frame, lp);
			createPrimaryView();
		}
	}

	/**
	 * Strings are compared with ==, so act must be one of the literal constants; every caller
	 * here, including the toggle recursion, passes literals, which Java interns. "toggle" becomes
	 * "on" or "off" from the feature's current state, and on or off is also persisted. For
	 * example, SCROLL mode with SCALE on stores prf.gui.input.scrl.scaling = true.
	 */
	private void setInputMode(ReaderView rw, Feature feature, String act) {
		if (frame != null && frame.gesture_detector != null) {
			if (act == "once") {
				frame.gesture_detector.setFeatureForced(feature, true);
				showText(feature + " ONCE");
			} else if (act == "toggle") {
				setInputMode(rw, feature,
						frame.gesture_detector.isFeatureEnabled(feature) ? "off"
								: "on");
			} else if (act == "on" || act == "off") {
				if (act == "on") {
					frame.gesture_detector.setFeature(feature, true);
					showText(feature + " ON");
				} else {
					frame.gesture_detector.setFeature(feature, false);
					showText(feature + " OFF");
				}
				String prop = "prf.gui.input.";
				// In the mode switch below, each mode appends only its own prefix; DEFAULT leaves
				// without saving anything.
				do {
					// With no reader view, the property gets no mode segment, for example
					// prf.gui.input.gesturing.
					if (rw != null) {
						switch (rw.smgr.dmode) {
						case DEFAULT:
							return;
						case PAGE:
							// PAGE mode at FIT_PAGE scale shares the screen-mode keys; any other
							// scale uses the page keys.
							prop += rw.smgr.dscale == DisplayScale.FIT_PAGE ? "scrn."
									: "page.";
							break;
						case SCREEN:
							prop += "scrn.";
							break;
						case BOOK:
							prop += "scrn.";
							break;
						case SCROLL:
							prop += "scrl.";
							/* go on */
							break;
						default:
							break;
						}
					}
				} while (false);
				// Each feature appends only its own name.
				switch (feature) {
				case SELECT_TXT:
					prop += "selecting";
					break;
				case SCROLL:
					prop += "scrolling";
					break;
				case SCALE:
					prop += "scaling";
					break;
				case GESTURE:
					prop += "gesturing";
					break;
				default:
					return;
				}
				JniWrapper jdev = ReaderContext.getJniWrapper();
				// Only "on" reaches this point as true; "off" stores false.
				jdev.setPropertyValue(prop, act == "on" ? "true" : "false",
						true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes open dialogs. Only when none were removed does it save the position,
		// close the book and go to the bookshelf. Exceptions are logged and do not propagate.
		try {
			if (frame != null) {
				if (!frame.removeDialogs()) { 
					ReaderView rw = frame.getPrimaryReader();
					if ( rw != null )
						rw.smgr.saveIntoDocProps();
					ReaderContext.getJniWrapper().closeDocument();
					ReaderContext.runBookshelfActivity(this, true);
				}
			} else {
				super.onBackPressed();
			}
		} catch (Exception e) {
			Log.e(TAG, e, "Error in onBackPressed");
		}
	}

	/**
	 * Track the key being held and how many moves it has produced, to throttle autorepeat in
	 * onKey.
	 */
	private int autorepeat_key_count;
	private int autorepeat_key_code;

	/**
	 * Only an ACTION_DOWN without FLAG_CANCELED acts, but every event of a handled key is reported
	 * as consumed. While the same key is held, a move fires only when the held time divided by 500
	 * ms is at least the number of moves so far. For example, the first press fires at 0 ms, then
	 * repeats fire at 500 ms, 1000 ms and so on: one move per half second.
	 */
	public final boolean onKey(final int keyCode, final KeyEvent event) {
		boolean process = event.getAction()==KeyEvent.ACTION_DOWN && (event.getFlags()&KeyEvent.FLAG_CANCELED)==0;
		boolean virt_hard_key = (event.getFlags()&KeyEvent.FLAG_VIRTUAL_HARD_KEY) != 0;
		boolean autorepeat_process = true;
		if (autorepeat_key_code == keyCode) {
			// Releasing the tracked key clears it, so the next press of the same key starts with a
			// fresh count.
			if (event.getAction()==KeyEvent.ACTION_UP) {
				autorepeat_key_code = 0;
			} else {
				autorepeat_process  = (event.getEventTime()-event.getDownTime())/500 >= autorepeat_key_count;
			}
		}
		boolean consumed = false;
		// Search and Menu are handled only outside cover mode. In cover mode they fall to the last
		// branch, which consumes every unhandled key, so no key reaches the system there.
		if (keyCode == KeyEvent.KEYCODE_SEARCH && !ReaderContext.useCoverDisplay) {
			if (process)
				onAction(null, Cmd.DlgSearch);
			consumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_MENU && !ReaderContext.useCoverDisplay) {
			if (process)
				onAction(null, Cmd.ShowAllBars);
			consumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (autorepeat_key_code != keyCode) {
				autorepeat_key_code = keyCode;
				autorepeat_key_count = 0;
			}
			if (process && autorepeat_process) {
				onAction(null, Cmd.GoScreenDn, 1);
				autorepeat_key_count++;
			}
			consumed = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (autorepeat_key_code != keyCode) {
				autorepeat_key_code = keyCode;
				autorepeat_key_count = 0;
			}
			if (process && autorepeat_process) {
				onAction(null, Cmd.GoScreenUp, 1);
				autorepeat_key_count++;
			}
			consumed = true;
		} else if (!virt_hard_key && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (autorepeat_key_code != keyCode) {
				autorepeat_key_code = keyCode;
				autorepeat_key_count = 0;
			}
			if (process && autorepeat_process) {
				onAction(null, Cmd.GoScreenDn, 1);
				autorepeat_key_count++;
			}
			consumed = true;
		} else if (!virt_hard_key && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (autorepeat_key_code != keyCode) {
				autorepeat_key_code = keyCode;
				autorepeat_key_count = 0;
			}
			if (process && autorepeat_process) {
				onAction(null, Cmd.GoScreenUp, 1);
				autorepeat_key_count++;
			}
			consumed = true;
		} else {
			consumed = ReaderContext.useCoverDisplay;
		}
		return consumed;
	}
	
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// A consumed key stops here. Unhandled keys reach the superclass, which calls onKeyDown or
		// onKeyUp, so onKey sees them a second time.
		return onKey(event.getKeyCode(), event) ? true : super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return onKey(keyCode, event) ? true : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		return onKey(keyCode, event) ? true : super.onKeyUp(keyCode, event);
	}

	/**
	 * Static helper that lists every command in an expandable list, preselecting the one whose
	 * name matches sel_name exactly (case-sensitive, unlike onAction). The dialog is created
	 * before the click listener is attached, so picking a child can hand the Cmd to the callback
	 * and then dismiss the dialog.
	 */
	public static void runCommandAssigner(Context context, String sel_name, final OnCommandAssign assigner) {
		Cmd selected = null;
		if ( sel_name != null )
			for ( Cmd c : Cmd.VALUES ) {
				if ( c.name().equals(sel_name) ) {
					selected = c;
					break;
				}
			}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Select command");
        ExpandableListView myList = new ExpandableListView(context);
        final CmdListAdapter myAdapter = new CmdListAdapter(context, selected);
        myList.setAdapter(myAdapter);        
        builder.setView(myList);
        final AlertDialog dialog = builder.create();
        myList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
        	@Override
        	public boolean onChildClick(ExpandableListView parent, View v,
        			int groupPosition, int childPosition, long id) {
        		Cmd cmd = (Cmd) myAdapter.getChild(groupPosition, childPosition);
        		assigner.onAssign(cmd);
        		dialog.dismiss();
        		return false;
        	}
        });
        dialog.show();
	}

	
	/**
	 * Rebuilds the primary view when there is none, when the scale differs, or when the page is
	 * zoomed (scalePage is not 1). The mode follows the scale: FIT_WIDTH from DEFAULT or SCREEN
	 * becomes PAGE, and FIT_PAGE from DEFAULT or PAGE becomes SCREEN. For example, SCREEN mode
	 * plus DscaleFitWidth yields PAGE mode at FIT_WIDTH with zoom reset to 1.
	 */
	void showDisplayScale(DisplayScale scale) {
		if (frame != null) {
			ReaderView rw = frame.getPrimaryReader();
			if (rw == null || scale != rw.smgr.dscale || rw.smgr.getScalePage() != 1.0f) {
				DisplayParams params = new DisplayParams();
				params.displayRole = DisplayRole.PRIMARY;
				DisplayMode dmode = rw == null ? DisplayMode.DEFAULT : rw.smgr.dmode;
				if ((dmode == DisplayMode.DEFAULT || dmode == DisplayMode.SCREEN) && scale == DisplayScale.FIT_WIDTH)
					dmode = DisplayMode.PAGE;
				else if ((dmode == DisplayMode.DEFAULT || dmode == DisplayMode.PAGE) && scale == DisplayScale.FIT_PAGE)
					dmode = DisplayMode.SCREEN;
				params.displayMode = dmode;
				params.displayScale = scale;
				params.scalePage = 1.f;
				// Keeps the current font size, or uses 12 when no view exists.
				params.font_size = rw == null ? 12 : rw.smgr.getFontSize();
				if (rw != null)
					rw.smgr.saveIntoDocProps();
				// The current view saves its state first, and the new view starts at the stored
				// doc.last_read_position read afterwards.
				params.init_location = frame.jdev.getPropertyValue("doc.last_read_position");
				frame.createReaderView(params);
			}
		}
	}
	
	/**
	 * Rebuilds only when the mode differs. Scale, zoom and font carry over from the current view,
	 * or keep the DisplayParams defaults when there is none. After the view is created, the
	 * parameters are written back to the document's properties.
	 */
	void showDisplayMode(DisplayMode dmode) {
		if (frame != null) {
			ReaderView rw = frame.getPrimaryReader();
			if (rw == null || dmode != rw.smgr.dmode) {
				DisplayParams params = new DisplayParams();
				params.displayRole = DisplayRole.PRIMARY;
				params.displayMode = dmode;
				if ( rw != null ) {
					params.displayScale = rw.smgr.dscale;
					params.scalePage = rw.smgr.getScalePage();
					params.font_size = rw.smgr.getFontSize();
					rw.smgr.saveIntoDocProps();
				}
				params.init_location = frame.jdev.getPropertyValue("doc.last_read_position");
				frame.createReaderView(params);
				params.saveIntoDocProps(frame.jdev);
			}
		}
	}
	
	/**
	 * Messages arriving within one second of the previous one are stacked newest first. For
	 * example, "A" and then "B" 300 ms later shows "B\nA", while after a longer gap the text is
	 * replaced. The time is reset on every call, so a steady stream keeps accumulating.
	 */
	public void showText(String text) {
		if ( toast!=null ) {
			long tm = AnimationUtils.currentAnimationTimeMillis();
			if ( tm - toast_time < 1000 ) {
				toast_text = text + "\n" + toast_text;
			} else {
				toast_text = text;
			}
			toast.setText(toast_text);
		} else {
			toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
			toast_text = text;
		}
		toast.show();
		toast_time = AnimationUtils.currentAnimationTimeMillis();
	}
	
	/**
	 * Does nothing for unknown ids or help that was already shown. Otherwise it shows the help 100
	 * ms later, coalesced per info object.
	 */
	public void showHelpOnce(int help_id) {
		HelpOnceInfo info = HelpOnceInfo.getHelpInfo(help_id);
		if ( info!= null && !info.isShown() )
			handler.resendMessageDelayed(MSG_HELP_SHOW_ONCE, info, 100);
	}
	
	
	/**
	 * Static and holding the activity only weakly, so queued messages do not keep a destroyed
	 * activity reachable. Messages that arrive after it is collected are dropped. Every message
	 * body runs inside one try block, and failures are logged.
	 */
	public static class ReaderActivityHandler extends Handler {
		WeakReference <ReaderActivity> ract;
		
		ReaderActivityHandler(ReaderActivity act) {
			ract = new WeakReference<ReaderActivity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			ReaderActivity ract = this.ract.get();
			if ( ract != null ) {
				ReaderFrame frame = ract.frame; // may be null, use only inside protected block.
				try {
					switch (msg.what) {
					case ReaderActivity.MSG_AUTO_OPEN_BOOK:
						// A negative db socket state finishes the activity, and a positive one
						// opens the book. Zero re-checks every 50 ms until the state changes.
						if (ReaderContext.getDbSocketState()<0) {
							ract.finish();
						} else if (ReaderContext.getDbSocketState()>0) {
							ract.autoOpenBook();
						} else {
							resendMessageDelayed(ReaderActivity.MSG_AUTO_OPEN_BOOK, null, 50);
						}
						break;
					case ReaderActivity.MSG_PURGE_VIEWS:
						if (frame!=null)
							frame.purgeReaderViews();
						break;
					case ReaderActivity.MSG_CREATE_PRIMARY_VIEW_IF_NONE:
						// Retries every 50 ms until the frame has been laid out, because
						// createPrimaryView builds nothing at zero size.
						if (frame.getWidth()==0 || frame.getHeight()==0)
							resendMessageDelayed(ReaderActivity.MSG_CREATE_PRIMARY_VIEW_IF_NONE, 0, 50);
						else
							ract.createPrimaryView();
						break;
					case ReaderActivity.MSG_CREATE_VIEW_WITH_PARAMS:
						// Same retry, carrying the params object along. Once the view exists, a
						// registered test listener is told whether creation succeeded.
						if (frame.getWidth()==0 || frame.getHeight()==0)
							resendMessageDelayed(ReaderActivity.MSG_CREATE_VIEW_WITH_PARAMS, msg.obj, 50);
						else {
							DisplayParams params = (DisplayParams)msg.obj;
							ReaderView rw = frame.createReaderView(params);
							if (ract.isRunningTests() && JniWrapper.testsListener!=null)
								JniWrapper.testsListener.notifyPrimaryView(params, rw != null);
						}
						break;
					case ReaderActivity.MSG_UPDATE_PROGRESS:
						if (frame != null)
							frame.drawBusyState();
						break;
					case ReaderActivity.MSG_UPDATE_CONTROLS:
						if (frame != null)
							frame.drawControls();
						break;
					case ReaderActivity.MSG_WIDGET_LONG_CLICK:
						if (frame != null)
							frame.dialogs.startEditMode();
						break;
					case ReaderActivity.MSG_SMGR_REMOVED:
						if (frame != null)
							frame.onReaderRemoved();
						break;
					case ReaderActivity.MSG_UPDATE_ALL_DIALOSG:
						if (frame != null)
							frame.dialogs.upateAll();
						break;
					case ReaderActivity.MSG_SEARCH_UPDATE:
						if (frame != null)
							frame.searchUpdate();
						break;
					case ReaderActivity.MSG_SEARCH_COMPLETE:
						if (frame != null)
							frame.searchComplete();
						break;
					case ReaderActivity.MSG_TOC_CHANGED:
						if (frame != null)
							frame.dialogs.upateDialog("toc_dialog");
						break;
					case ReaderActivity.MSG_TOC_THUMBNAIL:
					{
						if (frame != null) {
							// The thumbnail height is half of the larger screen side, and the
							// width is three quarters of that. For example, 1280x800 gives
							// 480x640. Afterwards the thumbnail cache is destroyed and the TOC
							// dialog refreshed.
							int max_size = Math.max(frame.full_scrn_rect.width(),
									frame.full_scrn_rect.height()) / 2;
							ThumbKind tkind = ThumbKind.create(3 * max_size / 4, max_size, 2,
									0, 2, 0);
							JniBookThumbnail jni_thumbnail = JniBookThumbnail.getBookThumbnail(tkind);
							Bitmap thumbnail = jni_thumbnail.getThumbnail(ReaderContext.getDocPath());
							ReaderContext.getJniWrapper().getDocument().setThumbnail(thumbnail);
							JniBookThumbnail.destroyAll();
							frame.dialogs.upateDialog("toc_dialog");
						}
					}break;
					case ReaderActivity.MSG_UPDATE_BACKLIGHT_LOCK:
					{
						// Keeps the screen on while the backlight lock is set or any view is
						// auto-scrolling. Every ScrView is cast to ReaderView.
						if (frame != null) {
							boolean scrolling = false;
							for (ScrView sw : frame.jdev.getAllScrViews())
								if (((ReaderView)sw).isAutoScrolling())
									scrolling = true;
							frame.setKeepScreenOn(ract.isBacklightLocked() || scrolling);
						}
					}break;
					case ReaderActivity.MSG_HELP_SHOW_ONCE:
					{
						if ( msg.obj != null ) {
							HelpOnceInfo info = (HelpOnceInfo)msg.obj;
							info.show(ract);
						}
					}break;
					case ReaderActivity.MSG_TURN_ON_COVER:
						ract.coverDisplayOn();
						break;
					case ReaderActivity.MSG_SHOW_ON_COVER:
						// Only in cover mode. It screenshots the book surface, and hands the
						// bitmap with the current rotation to the cover monitor; a null bitmap is
						// skipped.
						if (ReaderContext.useCoverDisplay) {
							try {
								Bitmap bitmap = ract.frame.book_surface.takeScreenshot(1000);
								if (bitmap != null)
									ReaderContext.coverMonitor.showImage(bitmap, ract.getDisplayRotation());
							} catch (Exception e) {
								Log.e(TAG, e, "Error showing cover");
							}
						}
						break;
					case ReaderActivity.MSG_TRANSLATE_TEXT:
						// Only String payloads open the translate dialog; anything else is
						// ignored.
						if ( msg.obj instanceof String )
							frame.dialogs.showTranslateDialog((String)msg.obj);
						break;
					}
				} catch (Exception e) {
					Log.e(TAG, e, "Error in handler");
				}
			}
		}
		
		/**
		 * Removes pending messages with the same code and object, and then posts a fresh one after
		 * ddms milliseconds. With a null object, Handler removes every message with that code. For
		 * example, three SC_SEARCH_UPDATE reports within 50 ms produce a single MSG_SEARCH_UPDATE.
		 */
		public void resendMessageDelayed(int msgId, Object obj, int ddms) {
			removeMessages(msgId, obj);
			Message msg = obtainMessage(msgId, obj);
			sendMessageDelayed(msg, ddms);
		}
	}

}
