/*
 * Maps MIME types to the book formats the app knows, with per-format answers to whether a file is
 * a zip archive and whether the format is supported.
 */
package com.cyvevo.bookstall.simpleandroid.garrebex;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipFile;

public enum BookType {

	/**
	 * EPUB answers false from isZippedFile without opening the file, and DOC is listed but reports
	 * itself unsupported.
	 */
	PDF("application/pdf"), EPUB("application/epub+zip", "application/xhtml+xml") {
		@Override
		public boolean isZippedFile(String filePath) {
			return false;
		}
	},
	DJVU("application/djvu", "image/djvu", "image/x-djvu", "image/vnd.djvu"), FB2("application/fb2", "text/fb2+xml",
			"application/x-fb2", "application/x-fictionbook", "application/x-fictionbook+xml"),
	TXT("application/txt"),
	DOC("application/doc") {
		@Override
		public boolean isSupported() {
			return false;
		}
	};

	private static final String ZIP = "+zip";
	private final Set<String> mimeTypes;

	BookType(String... mimes) {
		this.mimeTypes = new LinkedHashSet<String>(Arrays.asList(mimes));
	}

	public static boolean isZippedMimeType(String mime) {
		return !TextUtils.isEmpty(mime) && mime.endsWith(ZIP);
	}

	public boolean isZippedFile(String filePath) {
		// True only if the path opens as a zip archive; any exception, such as a missing file,
		// gives false, and an opened archive is closed again.
		boolean isZipSuccess = false;
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(filePath);
			isZipSuccess = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return isZipSuccess;
	}

	public static BookType getByMimeType(String mimeType) {
		BookType[] types = BookType.values();
		for (BookType type : types) {
			// Types are tried in declaration order and the first match wins. A '+zip' suffix is
			// stripped for a second try, so 'application/pdf+zip' maps to PDF; null or unknown
			// types return null.
			if (type.mimeTypes.contains(mimeType) || isZippedMimeType(mimeType)
					&& type.mimeTypes.contains(mimeType.substring(0, mimeType.length() - ZIP.length()))) {
				return type;
			}
		}
		return null;
	}

	public boolean isSupported() {
		return true;
	}
}
