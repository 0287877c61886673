/*
 * Describes one request for a window of books: the content context, the sort and filter state, and
 * the range given by offset and size, plus a version and an initialize flag. The constructor does
 * not set the result fields, so they stay 0 and null until assigned. Of the inputs, only size can
 * be changed afterwards.
 */
package com.cyvevo.bookstall.info;

import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookstall.interfaces.ContentContext;

public class ObtainBook {
  public final int version;
  public final boolean initialize;
  public final ContentContext contentContext;
  public final SortFilterState sortFilterState;
  public final int offset;
  public int size;
  
  public int result_total_books;
  public long [] result_books_ids; 
  
  public ObtainBook (int _version, boolean _initialize, ContentContext _contentContext, SortFilterState _sortFilterState, int _offset, int _size) {
    version = _version;
    initialize  = _initialize;
    contentContext = _contentContext;
    sortFilterState = _sortFilterState;
    offset = _offset;
    size = _size;
  }
  
  @Override
  public String toString () {
    StringBuilder sb = new StringBuilder (); 
    sb.append ("mContentContext=");
    // contentContext must be non-null, since name() is called on it.
    sb.append (contentContext.name ());
    sb.append (" initialize=");
    sb.append (initialize);
    sb.append (" offset=");
    sb.append (offset);
    sb.append (" size=");
    sb.append (size);
    return sb.toString ();
  }
}
