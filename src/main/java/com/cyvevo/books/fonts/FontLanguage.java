/*
 * Maps language codes to script groups, so that a font file can be tagged with the script it
 * covers. Each constant keeps its accepted abbreviations. fromString resolves a user or config
 * string by constant name or by abbreviation.
 */
package com.cyvevo.books.fonts;

public enum FontLanguage {
  Unspecified (""),
  Japan ("ja", "jp"),
  China ("zh", "zh-CN", "zh-SP", "zh-Hans"),
  Taiwan ("zh-TW", "zh-HK", "zh-MO", "zh-Hant"),
  Korea ("kr", "kp", "ko"),
  Arabic ("ar", "ara"),
  Hebrew ("he", "heb", "hbo"),
  Armenian ("hy", "arm", "hye"),
  Georgian ("ka", "geo", "kat"),
  Ethiopic ("eth"),
  Malayalam("ml", "mal"),
  Devanagari("hi", "hin", "mr", "mar", "omr", "ne", "nep", "awa", "brx", "bho", "gju", "gbm", "kfy", "kok", "mag"),
  Tamil("ta", "tam"),
  Thai("th", "tha"),
  Bengali("bn", "ben"),
  Kannada("kn", "kan"),
  Telugi("te", "tel"),
  Symbols("ding", "symbols", "wingdings", "emoji"),
  Fallback("fb", "fallback");

  /**
   * abbr[0] is the form FontsFromJSON writes back, for example "zh" for China. Reordering an
   * entry's codes changes the saved value.
   */
  public final String[] abbr;
  private FontLanguage(String... abbr) {
    this.abbr = abbr;
  }

  /**
   * Constants are tried in declaration order, and each name is checked before its codes, all
   * ignoring case. For example, "ZH-tw" skips China and matches Taiwan. A null or empty string
   * returns Unspecified without searching, because Unspecified's own code "" is never compared.
   */
  static public FontLanguage fromString(String name) {
    if (name != null && name.length() != 0) {
      for (FontLanguage fl : FontLanguage.values()) {
        if (fl.name().equalsIgnoreCase(name)) {
          return fl;
        }
        for (String s : fl.abbr) {
          if (s.equalsIgnoreCase(name)) {
            return fl;
          }
        }
      }
    }
    return Unspecified;
  }
}
