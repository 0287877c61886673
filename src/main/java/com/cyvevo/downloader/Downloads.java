/*
 * Holds constants only, and neither class can be instantiated. Impl carries the URI used to query
 * the whole downloads table.
 */
package com.cyvevo.downloader;

import android.net.Uri;

/**
 * Contract of the downloads content provider (the columns util/Utils writes).
 */
public final class Downloads {
	private Downloads() {
	}

	public static final class Impl {
		private Impl() {
		}

		/** All downloads, whatever application queued them. */
		public static final Uri ALL_DOWNLOADS_CONTENT_URI = Uri.parse("content://downloads/all_downloads");
	}
}
