/*
 * Wraps android.util.Log: the verbose and debug methods do nothing, while the info, warn, error
 * and wtf methods format the message and then log it under a tag that starts with "@pb". The flags
 * I, D, V and W are constants that callers can test; none of the methods here reads them.
 */
package com.cyvevo.books;

public final class Log {
  public static final boolean I = true;
  public static final boolean D = false;
  public static final boolean V = false;
  public static final boolean W = true;


  /**
   * Empty, so verbose output is dropped whatever the arguments.
   */
  public static void v(String tag, String msg, Object... args) {
  }

  public static void v(String tag, Throwable tr, String msg, Object... args) {
  }

  /**
   * Empty, like the verbose methods.
   */
  public static void d(String tag, String msg, Object... args) {
  }

  public static void d(String tag, Throwable tr, String msg, Object... args) {
  }

  public static void i(String tag, String msg, Object... args) {
    if (args.length > 0) msg = String.format(msg, args);
    android.util.Log.i(tag.startsWith("@pb") ? tag : "@pb" + tag, msg);
  }

  /**
   * Same as the plain form, with the throwable passed on so its stack trace is logged.
   */
  public static void i(String tag, Throwable tr, String msg, Object... args) {
    if (args.length > 0) msg = String.format(msg, args);
    android.util.Log.i(tag.startsWith("@pb") ? tag : "@pb" + tag, msg, tr);
  }

  public static void w(String tag, String msg, Object... args) {
    if (args.length > 0) msg = String.format(msg, args);
    android.util.Log.w(tag.startsWith("@pb") ? tag : "@pb" + tag, msg);
  }
  public static void w(String tag, Throwable tr, String msg, Object... args) {
    if (args.length > 0) msg = String.format(msg, args);
    android.util.Log.w(tag.startsWith("@pb") ? tag : "@pb" + tag, msg, tr);
  }
  /**
   * Logs the throwable alone, with no message text.
   */
  public static void w(String tag, Throwable tr) {
    android.util.Log.w(tag.startsWith("@pb") ? tag : "@pb" + tag, tr);
  }
  public static void e(String tag, String msg, Object... args) {
    if (args.length > 0) msg = String.format(msg, args);
    android.util.Log.e(tag.startsWith("@pb") ? tag : "@pb" + tag, msg);
  }
  public static void e(String tag, Throwable tr, String msg, Object... args) {
    if (args.length > 0) msg = String.format(msg, args);
    android.util.Log.e(tag.startsWith("@pb") ? tag : "@pb" + tag, msg, tr);
  }

  /**
   * Same formatting and tag rules as the other levels, at the what-a-terrible-failure level.
   */
  public static void wtf(String tag, String msg, Object... args) {
    if (args.length > 0) msg = String.format(msg, args);
    android.util.Log.wtf(tag.startsWith("@pb") ? tag : "@pb" + tag, msg);
  }

  public static void wtf(String tag, Throwable tr) {
    android.util.Log.wtf(tag.startsWith("@pb") ? tag : "@pb" + tag, tr);
  }

  public static void wtf(String tag, Throwable tr, String msg, Object... args) {
    if (args.length > 0) msg = String.format(msg, args);
    android.util.Log.wtf(tag.startsWith("@pb") ? tag : "@pb" + tag, msg, tr);
  }
}
