/*
 * Font slant. fromString matches names ignoring case and maps null or anything else to REGULAR.
 */
package com.cyvevo.books.fonts;

public enum FontStyle {
  REGULAR,
  ITALIC,
  OBLIQUE;
  static public FontStyle fromString(String name) {
    if (OBLIQUE.name().equalsIgnoreCase(name)) {
      return OBLIQUE;
    }
    else if (ITALIC.name().equalsIgnoreCase(name)) {
      return ITALIC;
    }
    return REGULAR;
  }
}
