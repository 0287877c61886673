/*
 * Holds the inputs of one shortcut request for a book: its cover, a size, where the request came
 * from, and the handler and message code that receive the result. Every field is final, so a
 * different cover is given through the copy constructor rather than by assignment.
 */
package com.cyvevo.bookstall.info;

import android.graphics.Bitmap;
import android.os.Handler;

import com.cyvevo.bookshelf.lib.BookT;

public class CreateShortcut {
  public final BookT book;
  public final Bitmap cover;
  public final int size;
  public final From from;
  public final Handler handler;
  public final int msgHandlerResultShortcut;
  public static enum From {
    LAUNCHER, DIALOG
  };
	public CreateShortcut (Bitmap _cover, BookT _book, int _size, From _from, Handler _handler, int _msgHandlerResultShortcut) {  
	  cover = _cover;
	  book = _book;
	  from = _from;
	  size = _size;
	  handler = _handler;
	  msgHandlerResultShortcut = _msgHandlerResultShortcut;
	}
	/**
	 * Copies every field of other except the cover, which is replaced, so a request can be rebuilt
	 * with another bitmap while keeping its book, reply handler and reply code.
	 */
	public CreateShortcut (CreateShortcut other, Bitmap _cover) {
	  cover = _cover;
	  book = other.book;
	  from = other.from;
    size = other.size;
    handler = other.handler;
    msgHandlerResultShortcut = other.msgHandlerResultShortcut;
	}
	/**
	 * Leaves out cover and size.
	 */
	@Override public String toString () {
    StringBuilder sb = new StringBuilder ("CreateShortcut [ ");
    sb.append ("book=");
    sb.append (book);
    sb.append (" from=");
    sb.append (from);
    sb.append (" handler=");
    sb.append (handler);
    sb.append (" msgHandlerResultShortcut=");
    sb.append (msgHandlerResultShortcut);
    sb.append (" ]");
    return sb.toString ();
  }
}
