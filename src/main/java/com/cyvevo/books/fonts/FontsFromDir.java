/*
 * Walks a folder tree and registers each .ttf or .otf file it finds as a Fallback family font,
 * enabled and with no language.
 */
package com.cyvevo.books.fonts;

import com.cyvevo.util.Utils;

import java.io.File;

class FontsFromDir  {

  private final FontManagerAndroid fmgr;

  FontsFromDir(FontManagerAndroid fmgr) {
    this.fmgr = fmgr;
  }

  /**
   * Recurses into subfolders depth-first. A missing or unreadable folder gives a null listing and
   * is skipped silently.
   */
  void loadFontDir(final String fname) {
    File dir = new File(fname);
    File[] files = dir.listFiles();
    if (files != null) {
      for (File f : files) {
        if (f.isDirectory()) {
          loadFontDir(f.getAbsolutePath());
          continue;
        }
        String fn = f.getAbsolutePath();
        String ext = Utils.getFileExtension(fn);
        if (".ttf".equals(ext) || ".otf".equals(ext)) {
          // The path is already absolute, so the empty defaultDir is never prepended.
          fmgr.addFontFile(FontBaseFamily.Fallback, fn, null, "", false);
        }
      }
    }
  }
}
