/*
 * Lists the book attributes that BookT.update can change, each paired with a fixed number from 1
 * to 12, returned by getNativeOrdinal.
 */
package com.cyvevo.bookshelf.lib;

public enum BookTags {

    TAG_TITLE (1),
    TAG_AUTHORS(2),
    TAG_MIME_TYPE(3),
    TAG_GENRES(4),
    TAG_SERIES(5),
    TAG_ISBN(6),
    TAG_PUBLISHER(7),
    TAG_PUBLISH_YEAR(8),
    TAG_ANNOTATION(9),
    TAG_RATING(10),
    TAG_IS_FAVORITE(11),
    TAG_COMPLEAT(12);

    private int mNativeTag;

    private BookTags(int nativeTag) {
        mNativeTag = nativeTag;
    }

    public int getNativeOrdinal() {
        return mNativeTag;
    }

}
