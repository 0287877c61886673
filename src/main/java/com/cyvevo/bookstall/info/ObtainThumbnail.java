/*
 * Describes one cover image request: the book, the target sizes, the list position, an optional
 * shortcut request, and the handler and what code for the reply. Only contentContext and
 * addToDbCache are fixed at construction; the other fields are set afterwards by assignment.
 */
package com.cyvevo.bookstall.info;

import android.os.Handler;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;

public class ObtainThumbnail {
  public static final int CREATE_SHORTCUT_MSG = 10001;
  
  public final ContentContext contentContext;
  public int position;
  public BookT book;
  public CoverSizes coverSizes;
  public CreateShortcut createShortcut;
  public final boolean addToDbCache;
  
  public Handler toHandler;
  public int toHandlerWhat;
  
  public ObtainThumbnail (ContentContext _contentContext, boolean _addToDbCache) {
    contentContext = _contentContext;
    addToDbCache = _addToDbCache;
  }

  @Override
  public String toString () {
      StringBuilder sb = new StringBuilder (); 
      sb.append ("position=");
      sb.append (position);
      sb.append (" book=");
      sb.append (book);
      sb.append (" coverSizes=");
      sb.append (coverSizes);
      sb.append (" createShortcut=");
      sb.append (createShortcut);
      return sb.toString ();
  }
  
  /**
   * Hashes on book alone, which stays consistent with equals because equal requests always have
   * equal books. book must be set before hashing.
   */
  @Override
  public int hashCode () { 
    return book.hashCode ();
  }
  
  @Override  
  public boolean equals (Object obj) {
    if (this != obj) {
      if (obj instanceof ObtainThumbnail) {
        ObtainThumbnail oth = (ObtainThumbnail)obj;
        // Shortcut requests compare by identity, so requests match only when they share one
        // CreateShortcut object or both have none.
        if (oth.createShortcut != createShortcut) return false;
        return book.equals (oth.book) && coverSizes.equals (oth.coverSizes);
      }
      return false;
    }
    return true;
  }
}
