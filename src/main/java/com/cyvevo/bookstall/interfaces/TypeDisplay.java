/*
 * Enumerates the display types EINK, COLOR, SIMPLE_ANDROID and UNKNOWN.
 */
package com.cyvevo.bookstall.interfaces;

public enum TypeDisplay {
  EINK, COLOR, SIMPLE_ANDROID, UNKNOWN
}
