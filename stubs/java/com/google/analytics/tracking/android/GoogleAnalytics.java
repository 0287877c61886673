// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.GoogleAnalytics), which is
// not served: it keeps one instance and sends nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			// The context is ignored here, unlike the library's getInstance.
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}
}
