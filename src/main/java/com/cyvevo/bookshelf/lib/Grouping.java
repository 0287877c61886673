package com.cyvevo.bookshelf.lib;

/**
 * Items list has the following {@link Grouping} modes:
 * <ul>
 * <li>{@link Grouping#FOLDER},</li>
 * <li>{@link Grouping#AUTHOR},</li>
 * <li>{@link Grouping#GENRE},</li>
 * <li>{@link Grouping#NONE}.</li>
 * </ul>
 * In grouping mode you can see list of {@link Grouping} that can store {@link ItemsListData.BrowseItem} object.
 */
public enum Grouping {

    /**
     * In this mode list of records {@link ItemsListData.BrowseItem} filtered by a certain directory and other settings.
     */
    FOLDER,

    /**
     * In this mode list of records {@link ItemsListData.BrowseItem} contains names of author from {@link BookT#getAuthor()} attribute.
     */
    AUTHOR,

    /**
     * In this mode list of records {@link ItemsListData.BrowseItem} contains names of genre from {@link BookT#getGenres()} attribute.
     */
    GENRE,

    /**
     * In this mode user see the whole collection without grouping.
     */
    NONE;

    /**
     * A cached copy of values(), so callers don't allocate a new array each time. Callers must not
     * write into it.
     */
    public static final Grouping[] VALUES = values();

    public static interface OnGroupingChangeListener {
        void onGroupingChange(Grouping grouping);
    }

}
