/*
 * Describes one font file: its path, its family name, and its language, style and weight, plus a
 * disabled flag. Two entries count as the same file when their paths match, so list lookups and
 * hash sets that hold these entries are keyed by path.
 */
package com.cyvevo.books.fonts;

public class FontFileInfo {

  public FontFileInfo(String file, String name) {
    this.file = file;
    this.name = name;
    this.lang = FontLanguage.Unspecified;
    this.style = FontStyle.REGULAR;
    this.weight = FontWeight.FW_400_NORMAL;
  }

  /**
   * Weight and style strings go through fromString. There, null or unknown weights become
   * FW_500_MEDIUM, and unknown styles become REGULAR.
   */
  public FontFileInfo(String file, String name, String weight, String style) {
    this.file = file;
    this.name = name;
    this.lang = FontLanguage.Unspecified;
    this.weight = FontWeight.fromString(weight);
    this.style = FontStyle.fromString(style);
  }

  public final String file;
  public final String name;
  public FontLanguage lang;
  public FontStyle style;
  public FontWeight weight;
  public boolean disabled;

  @Override
  public int hashCode() {
    return file.hashCode();
  }

  /**
   * Only the path is compared, which matches hashCode. Entries for the same path with different
   * names or weights are therefore equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (!(obj instanceof FontFileInfo)) return false;
    FontFileInfo other = (FontFileInfo)obj;
    if (!this.file.equals(other.file)) return false;
    return true;
  }
}
