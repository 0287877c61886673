/*
 * Reads and writes the app's own fonts.json, which lists families and their typeface files.
 * loadFontCfg registers families and files in the shared FontManagerAndroid and reports whether
 * the file loaded, which initialize uses to decide whether to read the XML configs too.
 * generateConfig serializes families back in the same shape that parseFontCfg reads.
 */
package com.cyvevo.books.fonts;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

class FontsFromJSON {

  private final FontManagerAndroid fmgr;

  FontsFromJSON(FontManagerAndroid fmgr) {
    this.fmgr = fmgr;
  }

  /**
   * A false result covers a missing or unreadable file and any parse error. In the parse-error
   * case, families created before the failure stay registered.
   */
  boolean loadFontCfg(String fname, String defaultDir) {
    File cfg = new File(fname);
    if (!(cfg.exists() && cfg.canRead())) {
      return false;
    }
    try {
      Log.i("font mgr", "Parsing config file %s", fname);
      parseFontCfg(cfg, defaultDir);
    } catch (Exception e) {
      Log.e("font mgr", e, "Error while parsing font config file %s", fname);
      return false;
    }
    return true;
  }

  /**
   * Expects a top-level object whose "fonts" array holds objects with "family", "name" and
   * "typefaces". A missing required key or an unknown family value throws, and this stops the
   * whole file.
   */
  private void parseFontCfg(File file, String defaultDir) throws Exception {
    JSONArray jfonts = new JSONObject(
        GlobalUtils.readFileFrom(file.getAbsolutePath(), false)).getJSONArray("fonts");
    for (int i = 0; i < jfonts.length(); i++) {
      JSONObject jfont = jfonts.getJSONObject(i);
      // valueOf needs the exact constant name, such as "Sans". A lowercase "sans" throws.
      FontBaseFamily fbf = FontBaseFamily.valueOf(jfont.getString("family"));
      FontFamilyInfo font = fmgr.makeFontFamilyInfo(fbf, jfont.getString("name"));
      // An absent key reads as false. Because of this, a family made disabled earlier by another
      // source is re-enabled here.
      font.disabled = jfont.optBoolean("disabled");
      // Only non-empty string entries are kept. An empty or all-invalid list leaves force_langs as
      // it was.
      if (jfont.has("force-langs") && jfont.get("force-langs") instanceof JSONArray) {
        JSONArray jlangs = jfont.getJSONArray("force-langs");
        ArrayList<String> langs = new ArrayList<String>(jlangs.length());
        for (int l = 0; l < jlangs.length(); l++) {
          if ((jlangs.opt(l) instanceof String) && (jlangs.getString(l).length() > 0)) {
            langs.add(jlangs.getString(l));
          }
        }
        if (langs.size() > 0) {
          font.force_langs = langs.toArray(new String[langs.size()]);
        }
      }
      JSONArray jtypefaces = jfont.getJSONArray("typefaces");
      for (int t = 0; t < jtypefaces.length(); t++) {
        JSONObject jtf = jtypefaces.getJSONObject(t);
        String fname = jtf.getString("file");
        // Relative paths resolve against defaultDir. Rejected paths drop only this typeface.
        fname = fmgr.checkFontFile(fname, defaultDir);
        if (fname != null) {
          // The file takes the family's name, and no font data is read from it. Lang, style and
          // weight keep their constructor defaults unless a key is present.
          FontFileInfo tf = new FontFileInfo(fname, font.name);
          if (jtf.has("lang")) {
            tf.lang = FontLanguage.fromString(jtf.getString("lang"));
          }
          if (jtf.has("style")) {
            tf.style = FontStyle.fromString(jtf.getString("style"));
          }
          if (jtf.has("weight")) {
            tf.weight = FontWeight.fromString(jtf.getString("weight"));
          }
          tf.disabled = jtf.optBoolean("disabled");
          // Files go straight into the list, without addFile's per-path check.
          font.files.add(tf);
        }
      }
    }
  }

  /**
   * Failures are logged and swallowed, so callers get no signal when writing failed.
   */
  void generateConfig(File file, FontFamilyInfo[] families) {

    try {
      writeConfigFile(file, families);
    } catch (Exception e) {
      Log.e("font mgr", e, "Error while creating system_fonts.xml");
    }
  }

  /**
   * Families without files are left out. Any value equal to its default is omitted, and
   * parseFontCfg restores that default when the key is absent. The result round-trips.
   */
  private void writeConfigFile(File file, FontFamilyInfo[] families) throws Exception {

    JSONArray jfonts = new JSONArray();
    for (int i = 0; i < families.length; i++) {
      FontFamilyInfo font = families[i];
      if (font.files.isEmpty()) {
        continue;
      }
      JSONObject jfont = new JSONObject();
      jfont.put("family", font.fbf.name());
      jfont.put("name", font.name);
      if (font.disabled) {
        jfont.put("disabled", true);
      }
      if ((font.force_langs != null) && (font.force_langs.length > 0)) {
        JSONArray jlangs = new JSONArray();
        for (String l : font.force_langs) {
          jlangs.put(l);
        }
        jfont.put("force-langs", jlangs);
      }
      JSONArray jtypefaces = new JSONArray();
      for (FontFileInfo tf : font.files) {
        JSONObject jtf = new JSONObject();
        jtf.put("file", tf.file);
        if (tf.lang != FontLanguage.Unspecified) {
          // Writes the first code, for example Korea becomes "kr". FontLanguage.fromString maps
          // that back to the same constant.
          jtf.put("lang", tf.lang.abbr[0]);
        }
        if (tf.weight != FontWeight.FW_400_NORMAL) {
          // For example, FW_300_LIGHT (ordinal 2) is written as "300", and FontWeight.fromString
          // reads that back as FW_300_LIGHT.
          jtf.put("weight", Integer.toString((tf.weight.ordinal() + 1) * 100));
        }
        if (tf.style != FontStyle.REGULAR) {
          // Produces "italic" or "oblique", which FontStyle.fromString accepts. The fixed English
          // locale keeps the lowercasing independent of the device language.
          jtf.put("style", tf.style.name().toLowerCase(Locale.ENGLISH));
        }
        if (tf.disabled) {
          jtf.put("disabled", true);
        }
        jtypefaces.put(jtf);
      }
      jfont.put("typefaces", jtypefaces);
      jfonts.put(jfont);
    }
    JSONObject jconfig = new JSONObject();
    jconfig.put("fonts", jfonts);

    // Overwrites the file as UTF-8, with JSON indented by two spaces.
    Writer wr = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
    wr.append(jconfig.toString(2));
    wr.close();
  }
}
