/*
 * Maps the mime types an OPDS link can declare to the book formats the app knows. It also tells
 * whether a format opens in the built-in reader and whether a downloaded file is a zip to extract.
 * Each constant holds its own mime types; EPUB never counts as a zipped file, and DOC is the only
 * unsupported type.
 */
package com.cyvevo.opds.model;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.zip.ZipFile;

public enum BookType {
    PDF("application/pdf"),
    EPUB("application/epub+zip", "application/xhtml+xml") {
        @Override
        public boolean isZippedFile(String filePath) {
            return false;
        }
    },
    DJVU("application/djvu", "image/djvu", "image/x-djvu", "image/vnd.djvu"),
    FB2("application/fb2", "text/fb2+xml", "application/x-fb2", "application/x-fictionbook", "application/x-fictionbook+xml"),
    TXT("application/txt"),
    DOC("application/doc") {
        @Override
        public boolean isSupported() {
            return false;
        }
    };

    private final Set<String> mimeTypes;

    private BookType(String... mimeTypes) {
        this.mimeTypes = new LinkedHashSet<String>(Arrays.asList(mimeTypes));
    }

    private static final String ZIP = "+zip";
    public static boolean isZippedMimeType(String mimeType) {
        return !TextUtils.isEmpty(mimeType) && mimeType.endsWith(ZIP);
    }

    /**
     * True when the file opens as a zip archive, which is then closed at once. Any exception, a
     * missing file included, is logged and gives false.
     */
    public boolean isZippedFile(String filePath) {
        boolean zipped = false;
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(filePath);
            zipped = true;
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
        return zipped;
    }

    /**
     * Checks constants in declaration order, and for each one an exact mime type match wins; a
     * type ending in +zip also matches on the part before it. For "application/fb2+zip", PDF and
     * EPUB fail both checks and FB2 matches "application/fb2". A null or unknown type gives null.
     */
    public static BookType getByMimeType(String mimeType) {
        for (BookType bookType : BookType.values()) {
            if (bookType.mimeTypes.contains(mimeType)) {
                return bookType;
            }

            if (isZippedMimeType(mimeType) && bookType.mimeTypes.contains(mimeType.substring(0, mimeType.length() - ZIP.length()))) {
                return bookType;
            }
        }
        return null;
    }

    public boolean isSupported() {
        return true;
    }
}
