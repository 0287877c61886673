/*
 * Turns single-book tag reads, tag writes and file deletion notices into messages queued on the
 * books request handler. Each call therefore returns at once, and the work runs later on that
 * handler's thread.
 */
package com.cyvevo.bookstall.info;

import android.os.Message;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookstall.RequestBooksHandler;
import com.cyvevo.bookstall.UiHandler;

public class SingleBookUpdater {
  private RequestBooksHandler mRequestBooksHandler;
  
  public SingleBookUpdater (UiHandler uiHandler, RequestBooksHandler requestBookHandler) {
    // Construction is allowed only on the thread that owns the UI handler's looper. Later calls
    // are not checked.
    if (Thread.currentThread () != uiHandler.getLooper ().getThread ()) { throw new RuntimeException ("SingleBookUpdater must be work in ui thread"); }
    mRequestBooksHandler = requestBookHandler;
  }
  
  public void setBookFavorite (BookT book, boolean favorite) {
    // Stores the flag as "true" or "false", which Boolean.parseBoolean in BookInfoDialog reads
    // back.
    setTag (book, BookTags.TAG_IS_FAVORITE, Boolean.toString (favorite));
  }
  
  // 1004: get tag request to the books handler
  public void getTag (final GetTagCallbackHandlerObject callbackHandlerObject) {
    Message.obtain (mRequestBooksHandler, 1004, callbackHandlerObject).sendToTarget ();
  }
  
  // 1003: set tag request to the books handler
  public void setTag (BookT book, BookTags tagName, String value) {
    SetTagStruct setTagStruct = new SetTagStruct (tagName, book, value);
    Message.obtain (mRequestBooksHandler, 1003, setTagStruct).sendToTarget ();
  }
  
  // 1005: file deleted notification to the books handler
  public void fileWasDeleted (String filePath) {
    Message.obtain (mRequestBooksHandler, 1005, filePath).sendToTarget ();
  }
}
