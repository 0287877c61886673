/*
 * Carries a request to read one tag of a book, with the handler and what code for the reply. All
 * fields are final except msgCallbackObj, which starts null and is the slot where BookInfoDialog
 * expects the tag value.
 */
package com.cyvevo.bookstall.info;

import android.os.Handler;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;

public class GetTagCallbackHandlerObject {
  public final BookT book;
  public final BookTags tag;
  public final Object verificationObject;
  public final Handler handlerCallback;
  public final int msgWhat;
  public Object msgCallbackObj;
  
  public GetTagCallbackHandlerObject (BookT _book, BookTags _tag, Handler _handlerCallback, int _msgWhat, Object _verificationObject){
    verificationObject = _verificationObject;
    handlerCallback = _handlerCallback;
    msgWhat = _msgWhat;
    book = _book;
    tag = _tag;
  }
}
