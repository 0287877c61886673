package com.cyvevo.bookshelf.lib;

/**
 * Object Attrs list store records by strategy {@link AttrsListType}.<br>
 * {@link #AUTHOR} - store records with {@link BookT#getAuthor()} book's attribute<br>
 * {@link #GENRE} - store records with {@link BookT#getGenres()} book's attribute.<br>
 * {@link #SERIES} - store records with {@link BookT#getSeries()} book's attribute.<br>
 * {@link #LANG} - store records with book's language.
 * {@link #MIME} - store records with book's mimetype.
 */
public enum AttrsListType {
    /**
     * Store records with {@link BookT#getAuthor()} book's attribute.
     */
    AUTHOR,

    /**
     * Store records with {@link BookT#getGenres()} book's attribute.
     */
    GENRE,

    /**
     * Store records with {@link BookT#getSeries()} book's attribute.
     */
    SERIES,

    /**
     * Store records with book's language.
     */
    LANG,

    /**
     * Store records with book's mimetype.
     */
    MIME,

    /**
     * Not listed in the class comment, so code relying on that list may not handle it.
     */
    UNKNOWN;

}
