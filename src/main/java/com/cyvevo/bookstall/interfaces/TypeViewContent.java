/*
 * Enumerates the LIST, DETAIL and SKETCH views, with a listener called when the view changes.
 */
package com.cyvevo.bookstall.interfaces;

public enum TypeViewContent {
  LIST, DETAIL, SKETCH;

  public interface OnTypeViewContentChangeListener {
    public void onTypeViewContentChange(TypeViewContent newTypeViewContent);
  }
}
