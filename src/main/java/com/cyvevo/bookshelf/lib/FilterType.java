package com.cyvevo.bookshelf.lib;

/**
 * To filtering content you may use {@link FilterSetting}
 * and select one of {@link FilterType} attributes to filtering.
 */
public enum FilterType {

    /**
     * Compare {@link BookT#getTitle()}
     */
    TITLE,
    /**
     * Compare {@link BookT#getMimeType()}
     */
    TYPE,
    /**
     * Compare {@link BookT#isFavorite()}, add {@link FilterSetting#getValue()} of this object as {@code null}
     */
    FAVORITE,
    /**
     * Compare {@link BookT#getComplete()}, add {@link FilterSetting#getValue()} of this object as {@code null}
     */
    IN_PROGRESS,
    /**
     * Compare {@link BookT#getAuthor()}
     */
    AUTHOR,
    /**
     * Compare {@link BookT#getGenres()}
     */
    GENRE,
    /**
     * Compare {@link BookT#getSeries()}
     */
    SERIES,
    /**
     * Compare {@link BookT#paths}
     */
    DIRECTORY,
    /**
     * Compare {@link BookT#timeOpened}
     */
    WAS_OPEND;

}
