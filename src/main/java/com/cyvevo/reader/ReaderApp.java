/*
 * Sets up process-wide state when any of the app's processes starts. After GlobalUtils
 * initializes, the current process name is compared with the names of the library and viewer
 * activities' processes. The image loader is set up only in the library's process, and a
 * ReaderContext only in the viewer's, which onTerminate shuts down. A book scanner service is
 * launched once, from any process other than the scanner process.
 */
package com.cyvevo.reader;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Application class
 */

public class ReaderApp extends Application {
	private ReaderContext viewerContext;

	@Override
	public void onCreate() {
		super.onCreate();
		/* force loading of the AsyncTask class */
		try {
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}
		GlobalUtils.initGlobals(this);
		// On an initialization error nothing else is set up, and StartActivity later shows the
		// error.
		if (GlobalUtils.getInitializationError() != null) {
			Log.e("PB READER APP", "Error during initialization", GlobalUtils.getInitializationError());
			return;
		}
		final String my_process_name = GlobalUtils.getMyProcessName();
		final String viewer_process_name = GlobalUtils.getActivityProcessName(ReaderActivity.class);
		final String library_process_name = GlobalUtils.getActivityProcessName(LibraryActivity.class);
		Log.i("reader app", "My process name: " + my_process_name);
		Log.i("reader app", "Viewer process name: " + viewer_process_name);
		Log.i("reader app", "Library process name: " + library_process_name);

		// A null name on either side skips this step.
		if (my_process_name != null && library_process_name != null && my_process_name.equals(library_process_name)) {
			initOpds(getApplicationContext());
		}
		if (my_process_name != null && viewer_process_name != null && my_process_name.equals(viewer_process_name)) {
			viewerContext = new ReaderContext();
		}
		/*
		 * Create indexing service
		 */
		if (!"ch.garrebex.reader:scanner".equals(my_process_name) && !Boolean.valueOf(GlobalUtils.getAppPropertyValue("app.db.initialized"))) {
			// The flag is set right after the launch, so later starts that read it as true skip
			// the launch.
			GlobalUtils.launchBookscannerServiceForce(this);
			GlobalUtils.setAppPropertyValue("app.db.initialized", "true");
		}
	}

	@Override
	public void onTerminate() {
		if (viewerContext != null) {
			viewerContext.shutdown();
		}
		super.onTerminate();
	}

	private void initOpds(Context context) {
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
	}
}
