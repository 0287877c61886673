/*
 * Resolves OPDS links against the feed URL, fills search templates and decodes inline data:image
 * payloads. getAbsoluteHref tries normal URI resolution first and falls back to
 * getAbsoluteSearchHref for template hrefs that java.net.URI rejects. That failure covers, for
 * example, the braces in "{searchTerms}". The filled template from getSearchRequestUrl is used as
 * a link target by FragmentUtil.
 */
package com.cyvevo.opds.util;

import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

public class LinkUtil {

    private static final String QUESTION = "?";
    private static final String SEARCH_TERMS = "{searchTerms}";
    private static final String UTF8 = "utf8";
    private static final String START_PAGE = "{startPage?}";

    private static final String TAG = LinkUtil.class.getSimpleName();
    private static final String EMPTY = Consts.EMPTY;

    private static final String REGULAR_EXP = "\\?";
    private static final String DATA_IMAGE = "data:image";
    private static final int DATA_IMAGE_LENGTH = DATA_IMAGE.length();

    public static String getAbsoluteHref(String baseHref, String relativeHref) {
        String result = null;
        try {
            URI curUri = new URI(baseHref);
            result = curUri.resolve(relativeHref).toString();
        } catch (Exception e) {
            // A parse failure of either string leads here, so the fallback may also return null.
            result = getAbsoluteSearchHref(baseHref, relativeHref);
        }
        return result;
    }

    public static String getAbsoluteSearchHref(String baseHref, String relativeHref) {
        String url = null;
        try {
            // The optional start-page placeholder is dropped, and the query part is kept apart so
            // its braces never reach the URI parser.
            relativeHref = relativeHref.replace(START_PAGE, EMPTY);
            String[] parts = relativeHref.split(REGULAR_EXP);
            URI curUri = new URI(baseHref);
            url = curUri.resolve(parts[0]).toString();
            if (parts.length == 2) {
                url = url + QUESTION + parts[1];
            }
        } catch (Exception e) {
            Log.e(TAG, "getAbsoluteSearchHref - baseHref: " + baseHref + " relativeHref: " + relativeHref);
            e.printStackTrace();
            url = null;
        }
        return url;
    }

    public static String getSearchRequestUrl(String searchUrl, String term) {
        String result = null;
        if (searchUrl != null && term != null) {
            try {
                // Spaces become '+', so "war and peace" becomes "war+and+peace". If the charset is
                // rejected, the raw term is used unencoded.
                term = URLEncoder.encode(term, UTF8);
            } catch (UnsupportedEncodingException e) {
            }
            // Replaces every occurrence of the placeholder. A template without it is returned
            // unchanged.
            result = searchUrl.replace(SEARCH_TERMS, term);
        }
        return result;
    }

    public static final byte[] getBytesFromBase64String(String encodedValue) {
        byte[] result = null;
        // Only strings that start with the data:image prefix, in any letter case, are accepted.
        // Anything else gives null.
        if (encodedValue != null && encodedValue.length() > DATA_IMAGE_LENGTH
                && encodedValue.substring(0, DATA_IMAGE_LENGTH).equalsIgnoreCase(DATA_IMAGE)) {

            int pos = encodedValue.indexOf(',');
            if (pos > 0) {
                String temp = encodedValue.substring(pos + 1);
                // Decodes only the text after the first comma, which skips the media-type and
                // encoding header.
                result = Base64.decode(temp, Base64.DEFAULT);
            }
        }
        return result;
    }
}
