/*
 * Holds one book's database record (id, text attributes, rating, progress, timestamps and file
 * paths) and carries it between Android components as a Parcelable. writeToParcel and the private
 * Parcel constructor must handle fields in exactly the same order. On the way out, null strings
 * become empty ones and an empty mime type becomes the marker "null", which the reader turns back
 * into "". update changes one attribute chosen by a BookTags key, taking the new value as a
 * string. Equality and hashing use only id, so two copies with different titles still compare
 * equal.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Book transfer object.
 */
public final class BookT implements Parcelable {

    /**
     * Creator of {@link BookT} objects. Needed for {@link Parcel} implementation.
     */
    public static final Parcelable.Creator<BookT> CREATOR = new Parcelable.Creator<BookT>() {
        @Override
        public BookT createFromParcel(Parcel src) {
            return new BookT(src);
        }

        @Override
        public BookT[] newArray(int size) {
            return new BookT[size];
        }
    };

    /**
     * The only field that equals and hashCode consult, and the only one that cannot change after
     * construction.
     */
    private final long id;
    private String title;
    private String author;
    private String mimeType;
    private String[] paths;

    private int errorCount;
    private String genres;
    private String series;
    private String isbn;
    private String publisher;
    private String publisherYear;
    private String annotation;
    private float rating;
    private long timeAdded;
    private long timeOpened;

    private int fileLength;

    private boolean isFavorite;

    private float complete;

    /**
     * Not written to the Parcel, so it is 0 in any copy rebuilt from one.
     */
    public int debug_position;

    private BookT(long id,
            String title,
            String author,
            String mimeType,
            String genres,
            String series,
            String isbn,
            String publisher,
            String publisherYear,
            String annotation,
            float rating,
            long timeAdded,
            long timeOpened,
            int fileLength,
            boolean isFavorite,
            float complete,
            String[] bookFiles,
            int errorCount) {
        super();
        this.id = id;
        this.title = title;
        this.author = author;
        // A null mime type stays null here, and getMimeType reports it as "". Interning makes
        // equal mime strings share one String instance.
        if (mimeType != null)
        this.mimeType = mimeType.intern();
        this.errorCount = errorCount;
        this.genres = genres;
        this.series = series;
        this.isbn = isbn;
        this.publisher = publisher;
        this.publisherYear = publisherYear;
        this.annotation = annotation;
        this.rating = rating;
        this.timeAdded = timeAdded;
        this.timeOpened = timeOpened;
        this.fileLength = fileLength;
        this.isFavorite = isFavorite;
        this.complete = complete;
        this.paths = bookFiles;
    }

    private BookT(Parcel src) {
        super();
        this.id = src.readLong();
        this.title = src.readString();
        this.author = src.readString();
        // The writer never sends null here: a missing or empty mime type arrives as "null" and is
        // stored as "".
        this.mimeType = src.readString().intern();
        if (mimeType.equals("null")) {
            this.mimeType = "";
        }
        // The writer sends 0 for both a null and an empty path array, so both come back as null
        // paths.
        int pathLength = src.readInt();
        if (0 < pathLength) {
            this.paths = new String[pathLength];
            src.readStringArray(this.paths);
        }
        this.errorCount = src.readInt();
        this.genres = src.readString();
        this.series = src.readString();
        this.isbn = src.readString();
        this.publisher = src.readString();
        this.publisherYear = src.readString();
        this.annotation = src.readString();
        this.rating = src.readFloat();
        this.timeAdded = src.readLong();
        this.timeOpened = src.readLong();
        this.fileLength = src.readInt();
        // The flag travels as an int, 1 for true and 0 for false.
        this.isFavorite = 0 != src.readInt();
        this.complete = src.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel destination, int flags) {
        destination.writeLong(id);
        // Null strings are written as "", so after a round trip getters such as getGenres return
        // "" instead of null.
        destination.writeString(title != null ? title : "");
        destination.writeString(author != null ? author : "");
        destination.writeString((null == mimeType || TextUtils.isEmpty(mimeType)) ? "null".intern() : mimeType);
        // The count goes first so the reader can size the array before readStringArray fills it.
        if (paths != null && paths.length > 0) {
            destination.writeInt(paths.length);
            destination.writeStringArray(paths);
        } else {
            destination.writeInt(0);
        }
        destination.writeInt(errorCount);
        destination.writeString(genres != null ? genres : "");
        destination.writeString(series != null ? series : "");
        destination.writeString(isbn != null ? isbn : "");
        destination.writeString(publisher != null ? publisher : "");
        destination.writeString(publisherYear != null ? publisherYear : "");
        destination.writeString(annotation != null ? annotation : "");

        destination.writeFloat(rating);
        destination.writeLong(timeAdded);
        destination.writeLong(timeOpened);
        destination.writeInt(fileLength);
        destination.writeInt(isFavorite ? 1 : 0);
        destination.writeFloat(complete);
    }

    /**
     * Each of the twelve BookTags values has a case. Numeric and boolean tags parse the string:
     * TAG_RATING with "4.5" sets rating to 4.5f, and a non-numeric string throws
     * NumberFormatException. TAG_IS_FAVORITE becomes true only for "true" in any letter case, so
     * "1" or "yes" gives false.
     */
    public void update(BookTags tag, String value) {
        switch(tag) {
            case TAG_ANNOTATION:
                annotation = value;
                break;
            case TAG_AUTHORS:
                author = value;
                break;
            case TAG_COMPLEAT:
                complete = Float.parseFloat(value);
                break;
            case TAG_GENRES:
                genres = value;
                break;
            case TAG_IS_FAVORITE:
                isFavorite = Boolean.parseBoolean(value);
                break;
            case TAG_ISBN:
                isbn = value;
                break;
            case TAG_MIME_TYPE:
                // Interned as in the constructor, so mime types set here share instances with the
                // ones loaded.
                mimeType = value.intern();
                break;
            case TAG_PUBLISH_YEAR:
                publisherYear = value;
                break;
            case TAG_PUBLISHER:
                publisher = value;
                break;
            case TAG_RATING:
                rating = Float.parseFloat(value);
                break;
            case TAG_SERIES:
                series = value;
                break;
            case TAG_TITLE:
                title = value;
                break;
        }

    }

    public String getPublisher() {
        return this.publisher;
    }

    public boolean isFavorite() {
        return this.isFavorite;
    }

    /**
     * Id of book in database.
     */
    public long getId() {
        return id;
    }

    /**
     * Return book title attribute.<br>
     * The title attribute may contain name of book. But this
     * attribute may be empty or wrong.
     */
    public String getTitle() {
        // Returns "" instead of null, the same as getAuthor and getMimeType. The other string
        // getters return their field as stored.
        return title == null ? "" : title;
    }

    /**
     * Set title attribute for this object.<br>
     * Please, don't forget save {@link BookT} object into
     * database through
     *
     * @see {@link DatabaseProviderMetaData.BooksDatabase} query.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Return author attribute.<br>
     * The attribute {@link BookT#getAuthor()} may contain
     * array of author names. But this
     * attribute may be empty or wrong.
     */
    public String getAuthor() {
        return author == null ? "" : author;
    }

    /**
     * Set author attribute.
     * Please, don't forget save {@link BookT} object into
     * database through {@link DatabaseProviderMetaData.BooksDatabase} query.
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * Mime-type of book. For example: application/epub+zip.
     * Empty if the mime-type is unknown.
     */
    public String getMimeType() {
        return mimeType == null ? "" : mimeType;
    }

    public void setPaths(String[] paths) {
        this.paths = paths;
    }

    /**
     * Returns the stored array itself, so changes to its elements change this book.
     */
    public String [] getPaths() {
        return paths;
    }

    public long getErrorCount() {
        return errorCount;
    }

    /**
     * Annotation attribute. May contain book annotation or analog.
     */
    public String getAnnotation() {
        return annotation;
    }

    /**
     * Genres attribute. May contain several genres separated by ','
     */
    public String getGenres() {
        return genres;
    }

    public float getComplete() {
        return complete;
    }

    /**
     * ISBN attribute. May contain book isbn or analog.
     */
    public String getISBN() {
        return isbn;
    }

    /**
     * Get a year of book publish.<br>
     * Attribute {@code publish_year} in {@link DatabaseProviderMetaData.BooksMetaData}.
     */
    public String getPublishYear() {
        return publisherYear;
    }

    /**
     * Get a float value rating.<br>
     * Attribute {@code rating} in {@link DatabaseProviderMetaData.BooksMetaData}.
     */
    public float getRating() {
        return rating;
    }

    /**
     * Get a series attribute of book item. For example: second book in series 'Dance with dragons'<br>
     * Attribute {@code series} in {@link DatabaseProviderMetaData.BooksMetaData}.
     */
    public String getSeries() {
        return series;
    }

    /**
     * The long id is cut to its low 32 bits. For example, ids 1 and 4294967297 hash the same but
     * are unequal, which the equals contract allows.
     */
    @Override
    public int hashCode() {
        return (int) id;
    }

    /**
     * Objects of the same class with equal ids are equal. All other attributes are ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = true;
        if (this == obj) {
            result = true;
        } else if (obj == null) {
            result = false;
        } else if (getClass() != obj.getClass()) {
            result = false;
        } else {
            BookT other = (BookT) obj;
            if (id != other.id) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Only id, title, author, mime type and paths are shown. firstSign puts ", " before every path
     * but the first, so paths {"a","b"} print as "paths=a, b]".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BookT[");
        sb.append("id="); sb.append(id);
        sb.append(",title="); sb.append(title);
        sb.append(",author="); sb.append(author);
        sb.append(",mimeType="); sb.append(mimeType);
        sb.append(",paths=");
        if (paths != null) {
            boolean firstSign = false;
            for (String path : paths) {
                if (firstSign) {
                    sb.append(", ");
                }
                sb.append(path);
                firstSign = true;
            }
        } else sb.append("null");
        sb.append("]");
        return sb.toString();
    }

}
