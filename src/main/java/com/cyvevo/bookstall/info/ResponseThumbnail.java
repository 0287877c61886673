/*
 * Pairs a cover bitmap, which may be null, with the request it answers. toString reports only
 * whether an image is present.
 */
package com.cyvevo.bookstall.info;

import android.graphics.Bitmap;

public class ResponseThumbnail {
  public Bitmap image;
  public ObtainThumbnail obtainThumbnail;
  @Override public String toString () {
    StringBuilder sb = new StringBuilder ();
    sb.append ("obtainThumbnail=");
    sb.append (obtainThumbnail);
    sb.append (" image != null >>");
    sb.append (image != null);
    return sb.toString ();
  }
}
