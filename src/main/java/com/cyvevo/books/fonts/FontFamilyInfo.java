/*
 * Groups the font files that share one family name, with its base family, a disabled flag and
 * optional forced languages. Families hash and sort by name, and addFile skips a file that is
 * already listed, which FontFileInfo.equals decides by path alone.
 */
package com.cyvevo.books.fonts;

import java.util.ArrayList;

public class FontFamilyInfo implements Comparable<FontFamilyInfo>{
  public FontFamilyInfo(FontBaseFamily fbf, String name) {
    this.fbf = fbf;
    this.name = name;
    this.files = new ArrayList<FontFileInfo>();
  }

  public void addFile(FontFileInfo ffi) {
    if (!files.contains(ffi)) {
      files.add(ffi);
    }
  }

  public FontBaseFamily fbf;
  public String name;
  public boolean disabled;
  public String[] force_langs;
  public ArrayList<FontFileInfo> files;

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public int compareTo(FontFamilyInfo another) {
    return name.compareTo(another.name);
  }

  @Override
  public String toString() {
    return name;
  }
}
