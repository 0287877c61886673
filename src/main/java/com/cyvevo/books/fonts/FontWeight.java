/*
 * Nine weight steps from 100 to 900. Declaration order matters: FontsFromJSON writes (ordinal + 1)
 * * 100, so FW_700_BOLD, at ordinal 6, is saved as "700".
 */
package com.cyvevo.books.fonts;

public enum FontWeight {
  FW_100_THIN,
  FW_200,
  FW_300_LIGHT,
  FW_400_NORMAL,
  FW_500_MEDIUM,
  FW_600,
  FW_700_BOLD,
  FW_800_HEAVY,
  FW_900_BLACK;
  /**
   * Numeric forms must match exactly, while names ignore case. For example, "Bold" and "700" both
   * give FW_700_BOLD. Null matches nothing and falls through to the default. Note that
   * "ultra-bold" or " 400" with a space also end as FW_500_MEDIUM, not normal.
   */
  static public FontWeight fromString(String name) {
    if ("100".equals(name) || "thin".equalsIgnoreCase(name)) {
      return FW_100_THIN;
    }
    else if ("200".equals(name) || "extra-light".equalsIgnoreCase(name) || "ultra-light".equalsIgnoreCase(name)) {
      return FW_200;
    }
    else if ("300".equals(name) || "light".equalsIgnoreCase(name)) {
      return FW_300_LIGHT;
    }
    else if ("400".equals(name) || "normal".equalsIgnoreCase(name) || "book".equalsIgnoreCase(name)) {
      return FW_400_NORMAL;
    }
    else if ("500".equals(name) || "medium".equalsIgnoreCase(name)) {
      return FW_500_MEDIUM;
    }
    else if ("600".equals(name) || "semibold".equalsIgnoreCase(name)) {
      return FW_600;
    }
    else if ("700".equals(name) || "bold".equalsIgnoreCase(name)) {
      return FW_700_BOLD;
    }
    else if ("800".equals(name) || "heavy".equalsIgnoreCase(name)) {
      return FW_800_HEAVY;
    }
    else if ("900".equals(name) || "black".equalsIgnoreCase(name)) {
      return FW_900_BLACK;
    }
    // unknown values default to 500
    return FW_500_MEDIUM;
  }
}
