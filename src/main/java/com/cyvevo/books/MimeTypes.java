/*
 * Converts between MIME types and file extensions, first asking Android's MimeTypeMap and then a
 * local map filled by put, which is keyed by MIME type and holds lower-cased extensions.
 */
package com.cyvevo.books;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeTypes {
	private Map<String, String> mMimeTypes;
	public MimeTypes() {
		mMimeTypes = new HashMap<String, String>();
	}
	public void clear() {
		mMimeTypes.clear();
	}
	public void put(String mime, String ext) {
		mMimeTypes.put(mime, ext.toLowerCase(Locale.ENGLISH));
	}
	/**
	 * The first character is dropped before the MimeTypeMap lookup, so the input is expected to
	 * look like ".epub", which is looked up as "epub". The fallback compares the whole input, dot
	 * included, against the stored extensions without regard to case and returns the matching key
	 * as stored.
	 */
	public String getMimeType(String url) {
		String type;
		if (url != null && url.length() > 0) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(
					(url.substring(1)).toLowerCase(Locale.ENGLISH));
			if (type == null) {
				for (String key : mMimeTypes.keySet()) {
					if (url.equalsIgnoreCase(mMimeTypes.get(key)))
						return key;
				}
			}
			if (type != null)
				type = type.toLowerCase(Locale.ENGLISH);
			else
				type = "";
		} else {
			type = "";
		}
		return type;
	}
	public String getExtension(String mimeType) {
		String ext;
		if (!TextUtils.isEmpty(mimeType)) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// A MimeTypeMap result gets a leading dot here. The local lookup lower-cases the MIME
			// type first, so a key stored with capitals never matches.
			ext = mime.getExtensionFromMimeType(mimeType);
			if (ext != null) {
				ext = "." + ext.toLowerCase(Locale.ENGLISH);
			} else {
				ext = mMimeTypes.get(mimeType.toLowerCase(Locale.ENGLISH));
				if (ext != null)
					ext = ext.toLowerCase(Locale.ENGLISH);
				else
					ext = "";
			}
		} else {
			ext = "";
		}
		return ext;
	}
}
