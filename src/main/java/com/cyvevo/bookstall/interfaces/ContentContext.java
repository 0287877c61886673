/*
 * Names the screen or source that a book list or image request belongs to. VALUES caches values(),
 * which builds a new array on each call.
 */
package com.cyvevo.bookstall.interfaces;

public enum ContentContext {
  LIBRARY_DISPLAY,
  SEARCH,
  SIMPLE_PAGE_ALL,
  SIMPLE_PAGE_RECENT,
  SIMPLE_PAGE_FAVORITES,
  SIMPLE_PAGE_BOOK_INFO,
  SIMPLE_PAGE_FILE_MANAGER,
  SIMPLE_PAGE_OPDS,
  GARREBEX_WEBVIEW,
  GARREBEX_LAST_ADDED, 
  NO_CONTEXT_CREATE_SHORTCUT;
  public final static ContentContext [] VALUES = values ();
  
  public interface IReineterContentContextChangeListener {
    public void reinitContentContext (ContentContext newContentContext);
  }
}
