/*
 * Reads and writes Android-style font XML configs (familyset, family, nameset, name, fileset,
 * file). While parsing, each family's name aliases choose its base family through FAMILY_NAMES,
 * and each file entry is registered in the shared FontManagerAndroid. The "-ignore" tag variants
 * mark families or files as disabled. generateConfig writes the reverse: system_fonts.xml for
 * Sans, Serif and Mono, and fallback_fonts.xml for Fallback.
 */
package com.cyvevo.books.fonts;

import android.os.PatternMatcher;
import android.util.Xml;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

class FontsFromXML {

  /**
   * Rows are indexed by FontBaseFamily ordinal: Fallback, Sans, Serif and Mono, so their order
   * must follow the enum. Plain strings are exact lowercase aliases, and PatternMatcher entries
   * are glob patterns. The last row has no enum constant and is never reached through an ordinal.
   */
  private static final Object[][] FAMILY_NAMES = {
    { "fallback" },
    { "sans-serif", "arial", "helvetica", "tahoma", "verdana", new PatternMatcher(".*sans.*", PatternMatcher.PATTERN_SIMPLE_GLOB) },
    { "serif", "times", "times new roman", "palatino", "georgia", "baskerville", new PatternMatcher(".*sans.*", PatternMatcher.PATTERN_SIMPLE_GLOB) },
    { "monospace", "courier", "monaco" },
    { "others" }
  };

  private final FontManagerAndroid fmgr;

  FontsFromXML(FontManagerAndroid fmgr) {
    this.fmgr = fmgr;
  }

  /**
   * A missing or unreadable file is skipped silently, and parse errors are only logged. Loading
   * continues with the next source either way.
   */
  void loadFontCfg(String fname, String defaultDir) {
    File cfg = new File(fname);
    if (!(cfg.exists() && cfg.canRead())) {
      return;
    }
    try {
      Log.i("font mgr", "Parsing config file %s", fname);
      parseFontCfg(cfg, defaultDir);
    } catch (Exception e) {
      Log.e("font mgr", e, "Error while parsing font config file %s", fname);
    }
  }

  /**
   * Runs a pull-parser loop. A stack remembers open tags, and text collects character data only
   * while a name, file or file-ignore element is open. fbf carries the base family chosen by the
   * current family's names over to its files.
   */
  private void parseFontCfg(File f, String defaultDir) throws Exception {
    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
    XmlPullParser xpp = factory.newPullParser();
    xpp.setInput(new BufferedInputStream(new FileInputStream(f)), "UTF-8");
    FontBaseFamily fbf = FontBaseFamily.Fallback;

    Stack<String> tags = new Stack<String>();
    String text = null;
    String fileLang = null;
    int eventType = xpp.getEventType();
    while (eventType != XmlPullParser.END_DOCUMENT) {
      switch (eventType) {
        case XmlPullParser.START_TAG: {
          if ("familyset".equals(xpp.getName())) {
            tags.push("familyset");
          }
          else if ("family".equals(xpp.getName())) {
            tags.push("family");
            // Each family block starts as Fallback until one of its names matches.
            fbf = FontBaseFamily.Fallback;
          }
          else if ("nameset".equals(xpp.getName())) {
            tags.push("nameset");
          }
          else if ("name".equals(xpp.getName())) {
            tags.push("name");
            text = "";
          }
          else if ("fileset".equals(xpp.getName())) {
            tags.push("fileset");
          }
          else if ("fileset-ignore".equals(xpp.getName())) {
            tags.push("fileset-ignore");
            for (int a = 0; a < xpp.getAttributeCount(); a++) {
              if ("name".equals(xpp.getAttributeName(a))) {
                FontFamilyInfo familyInfo = fmgr.makeFontFamilyInfo(fbf, xpp.getAttributeValue(a));
                familyInfo.disabled = true;
              }
            }
          }
          else if ("file".equals(xpp.getName())) {
            tags.push("file");
            text = "";
            // This is null when the attribute is absent, and GlobalUtils.getFontFileInfo receives
            // it as is.
            fileLang = xpp.getAttributeValue(null, "lang");
          }
          else if ("file-ignore".equals(xpp.getName())) {
            tags.push("file-ignore");
            text = "";
            fileLang = xpp.getAttributeValue(null, "lang");
          }
          break;
        }
        case XmlPullParser.TEXT: {
          // Text can arrive in several events, so it is appended rather than replaced.
          if (text != null)
            text += xpp.getText();
          break;
        }
        case XmlPullParser.END_TAG: {
          // The == comparisons below work because every pushed value is a string literal, and the
          // popped reference is that same interned literal.
          String tag = tags.pop();
          if (tag == "familyset" || tag == "family") {
            fbf = FontBaseFamily.Fallback;
            text = null;
          }
          else if (tag == "name" && text != null) {
            // Names are lowercased before matching. For example, "Arial" becomes "arial" and sets
            // Sans. Once fbf leaves Fallback, later names in the same family no longer change it.
            text = text.trim().toLowerCase(Locale.ENGLISH);
            if (fbf == FontBaseFamily.Fallback && fontNameMatch(text, FontBaseFamily.Sans)) {
              fbf = FontBaseFamily.Sans;
            }
            if (fbf == FontBaseFamily.Fallback && fontNameMatch(text, FontBaseFamily.Serif)) {
              fbf = FontBaseFamily.Serif;
            }
            if (fbf == FontBaseFamily.Fallback && fontNameMatch(text, FontBaseFamily.Mono)) {
              fbf = FontBaseFamily.Mono;
            }
            text = null;
          }
          else if ((tag == "file" || tag == "file-ignore") && text != null) {
            String lang = fileLang;
            // Registers the resolved file in the family named by the font itself. A file-ignore
            // entry is stored with disabled set to true.
            String fname = fmgr.addFontFile(fbf, text, lang, defaultDir, tag == "file-ignore");
            if (fname != null) {
              // After a successful add, the file info is looked up again from the text as written.
              // It is added under the family found, and addFile skips it when that path is already
              // listed.
              FontFileInfo ffi = GlobalUtils.getFontFileInfo(text, lang);
              if (ffi != null) {
                FontFamilyInfo familyInfo = fmgr.makeFontFamilyInfo(fbf, ffi.name);
                familyInfo.addFile(ffi);
              }
            }
            text = null;
          }
          else {
            text = null;
          }
          break;
        }
      }
      eventType = xpp.next();
    }
  }

  /**
   * Picks the alias row for fbf. A name matches when it equals a string alias or fits a glob. For
   * example, "droid sans" fits ".*sans.*" in the Sans row.
   */
  private boolean fontNameMatch(String name, FontBaseFamily fbf) {
    for (Object pattern : FAMILY_NAMES[fbf.ordinal()]) {
      if (name.equals(pattern)) {
        return true;
      }
      if ((pattern instanceof PatternMatcher) && ((PatternMatcher)pattern).match(name)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The two files are written independently, so a failure writing one doesn't stop the other.
   */
  void generateConfig(File extDir, FontFamilyInfo[] families) {

    try {
      writeConfigFile(extDir, families, false);
    } catch (Exception e) {
      Log.e("font mgr", e, "Error while creating system_fonts.xml");
    }
    try {
      writeConfigFile(extDir, families, true);
    } catch (Exception e) {
      Log.e("font mgr", e, "Error while creating fallback_fonts.xml");
    }
  }

  /**
   * With fallback true, only the Fallback base family is written. Otherwise Sans, Serif and Mono
   * are written, each with a nameset of its string aliases and then the filesets of families with
   * that fbf.
   */
  private void writeConfigFile(File extDir, FontFamilyInfo[] families, boolean fallback) throws Exception {
    File fcfg = new File(extDir, fallback ? "fallback_fonts.xml" : "system_fonts.xml");
    FileOutputStream out = new FileOutputStream(fcfg);

    XmlSerializer serializer = android.util.Xml.newSerializer();
    serializer.setOutput(out, "UTF-8");
    serializer.startDocument(null, Boolean.valueOf(true));
    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    serializer.startTag(null, "familyset");
    for (FontBaseFamily fbf : FontBaseFamily.values()) {
      if (fallback != (fbf == FontBaseFamily.Fallback)) {
        continue;
      }
      serializer.startTag(null, "family");
      if (fbf != FontBaseFamily.Fallback) {
        serializer.startTag(null, "nameset");
        // PatternMatcher entries have no text form and are skipped. Only plain aliases are written
        // as names.
        for (Object obj : FAMILY_NAMES[fbf.ordinal()]) {
          if (obj instanceof String) {
            serializer.startTag(null, "name");
            serializer.text((String)obj);
            serializer.endTag(null, "name");
          }
        }
        serializer.endTag(null, "nameset");
      }

      for (FontFamilyInfo ffi : families) {
        if (ffi.fbf != fbf) {
          continue;
        }
        // Disabled families are written as fileset-ignore, which parseFontCfg reads back as
        // disabled.
        serializer.startTag(null, ffi.disabled ? "fileset-ignore" : "fileset");
        serializer.attribute(null, "name", ffi.name);
        for (FontFileInfo file : ffi.files) {
          String fname = file.file;
          // Strips the 14-character "/system/fonts/" prefix. For example,
          // "/system/fonts/Roboto-Regular.ttf" becomes "Roboto-Regular.ttf", which resolves again
          // against the "/system/fonts" default folder on load.
          if (fname.startsWith("/system/fonts/")) {
            fname = fname.substring(14);
          }
          if (!file.disabled) {
            serializer.startTag(null, "file");
            serializer.text(fname);
            serializer.endTag(null, "file");
          }
          else {
            serializer.startTag(null, "file-ignore");
            serializer.text(fname);
            serializer.endTag(null, "file-ignore");
          }
        }
        serializer.endTag(null, ffi.disabled ? "fileset-ignore" : "fileset");
      }

      serializer.endTag(null, "family");
    }
    serializer.endTag(null, "familyset");
    serializer.endDocument();
    serializer.flush();
    out.close();
  }
}
