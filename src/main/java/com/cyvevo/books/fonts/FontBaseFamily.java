package com.cyvevo.books.fonts;

/**
 * Ordinal order matters: FontsFromXML indexes FAMILY_NAMES by ordinal, so new values must keep
 * that table aligned.
 */
public enum FontBaseFamily {
 Fallback, // fallback fonts
 Sans, // system sans-serif font
 Serif, // system serif font
 Mono // system monospace font
}
