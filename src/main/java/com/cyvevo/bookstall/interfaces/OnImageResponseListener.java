/*
 * Callback that is handed a bitmap.
 */
package com.cyvevo.bookstall.interfaces;

import android.graphics.Bitmap;

public interface OnImageResponseListener{
  public void onImageSet(Bitmap bitmap);
}
