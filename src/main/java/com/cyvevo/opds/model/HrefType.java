/*
 * Classifies a link href: EMPTY for null or empty, BASE64 when it starts with data:image, and HREF
 * otherwise.
 */
package com.cyvevo.opds.model;

import android.text.TextUtils;

public enum HrefType {
    EMPTY, HREF, BASE64;

    private static final String BASE64_TEXT = "data:image";

    public static HrefType getType(String href) {
        if (!TextUtils.isEmpty(href)) {
            return href.startsWith(BASE64_TEXT) ? HrefType.BASE64 : HrefType.HREF;
        }
        return HrefType.EMPTY;
    }
}
