/*
 * Immutable payload that sets one book tag to a string value, such as "true" or "false" for the
 * favorite flag. toString needs a non-null bookTag and book.
 */
package com.cyvevo.bookstall.info;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;

public class SetTagStruct {
  public final BookTags bookTag;
  public final BookT book;
  public final String value;
  public SetTagStruct (BookTags _bookTag, BookT _book, String _value) {
    bookTag = _bookTag;
    book = _book;
    value = _value;
  }
  @Override public String toString () {
    StringBuilder sb = new StringBuilder ("SetTagStruct [ ");
    sb.append ("bookTag=");
    sb.append (bookTag.name ());
    sb.append (" book.id=");
    sb.append (book.getId ());
    sb.append (" value=");
    sb.append (value);
    sb.append ("]");
    return sb.toString ();
  }
}
