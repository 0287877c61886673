/*
 * Builds and holds the app's registry of font families, keyed by family name. initialize fills it
 * from a JSON config first, then from system, bundled and vendor XML configs and the external
 * fonts folder. The three loader classes call back into makeFontFamilyInfo, checkFontFile and
 * addFontFile to register entries. generateConfig replaces the registry with edited families and
 * writes them back as XML and JSON configs.
 */
package com.cyvevo.books.fonts;

import com.cyvevo.books.GlobalUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class FontManagerAndroid {

  public FontManagerAndroid() {
  }

  /**
   * Insertion order is kept, so getFontFamilies returns families in the order the loaders first
   * met them.
   */
  private final LinkedHashMap<String, FontFamilyInfo> fontFamilies =
      new LinkedHashMap<String, FontFamilyInfo>();;
  /**
   * Canonical paths that checkFontFile and addFontFile reject as already known.
   */
  private final HashSet<String> fontFiles = new HashSet<String>();

  public FontFamilyInfo[] getFontFamilies() {
    return fontFamilies.values().toArray(new FontFamilyInfo[fontFamilies.size()]);
  }

  /**
   * Clears any earlier state and then loads fresh. When fast is true and fonts.json loaded, the
   * JSON result alone is used. Otherwise the XML files and the font folder are merged on top in
   * the order shown. Earlier sources win, because later sources reuse existing families.
   */
  public void initialize(boolean fast) {
    fontFamilies.clear();
    fontFiles.clear();

    final String extDir = GlobalUtils.getExternalResourcesDir();

    FontsFromJSON fcfg = new FontsFromJSON(this);
    boolean ok = fcfg.loadFontCfg(extDir + "/fonts.json", "/system/fonts");
    if (!ok || !fast) {
      // continue with xml loading
      final String resDir = GlobalUtils.getResourcesDir();

      FontsFromXML fxml = new FontsFromXML(this);
      fxml.loadFontCfg("/system/etc/system_fonts.xml", "/system/fonts");
      fxml.loadFontCfg(resDir + "/fonts/adobe_fonts.xml", resDir + "/fonts");
      fxml.loadFontCfg("/system/etc/fallback_fonts.xml", "/system/fonts");
      fxml.loadFontCfg("/vendor/etc/fallback_fonts.xml", "/system/fonts");

      FontsFromDir fdir = new FontsFromDir(this);
      fdir.loadFontDir(extDir + "/fonts");

      for (FontFamilyInfo ffi : fontFamilies.values()) {
        // A family with no files keeps allDisabled true and so is marked disabled.
        boolean allDisabled = true;
        for (FontFileInfo fi : ffi.files) {
          if (!fi.disabled) {
            allDisabled = false;
            break;
          }
        }
        if (allDisabled) {
          ffi.disabled = true;
        }
      }
    }
  }

  /**
   * Returns the existing family for a name when there is one. Only the first caller's fbf is kept,
   * so a later source can't move a family to another base family.
   */
  FontFamilyInfo makeFontFamilyInfo(FontBaseFamily fbf, String name) {
    FontFamilyInfo familyInfo = fontFamilies.get(name);
    if (familyInfo == null) {
      familyInfo = new FontFamilyInfo(fbf, name);
      fontFamilies.put(familyInfo.name, familyInfo);
    }
    return familyInfo;
  }

  /**
   * Relative names are resolved against defaultDir before canonicalizing. For example,
   * "Roboto.ttf" with "/system/fonts" becomes "/system/fonts/Roboto.ttf". Returns null when
   * canonicalizing fails or the path is already known.
   */
  String checkFontFile(String fname, String defaultDir) {
    fname = fname.trim();
    if (!fname.startsWith("/")) {
      fname = defaultDir + '/' + fname;
    }
    try {
      File f = new File(fname);
      fname = f.getCanonicalPath();
    } catch (IOException e) {
      return null;
    }
    if (fontFiles.contains(fname)) {
      return null;
    }
    return fname;
  }

  /**
   * Normalizes the path the same way checkFontFile does. It then reads the file's info through
   * GlobalUtils and files it under the family name that the lookup reports, creating that family
   * with fbf if needed. Returns the canonical path, or null when the path is rejected or no info
   * is found.
   */
  String addFontFile(FontBaseFamily fbf, String fname, String lang, String defaultDir, boolean disabled) {
    fname = fname.trim();
    if (!fname.startsWith("/")) {
      fname = defaultDir + '/' + fname;
    }
    try {
      File f = new File(fname);
      fname = f.getCanonicalPath();
    } catch (IOException e) {
      return null;
    }
    if (fontFiles.contains(fname)) {
      return null;
    }
    FontFileInfo ffi = GlobalUtils.getFontFileInfo(fname, lang);
    if (ffi == null) {
      return null;
    }
    ffi.disabled = disabled;
    FontFamilyInfo familyInfo = makeFontFamilyInfo(fbf, ffi.name);
    familyInfo.addFile(ffi);
    return fname;
  }

  /**
   * The given families become the registry. The XML configs receive only a single placeholder
   * fallback family holding DroidSansFallback. fonts.json receives the real families.
   */
  public void generateConfig(FontFamilyInfo[] families) {

    fontFamilies.clear();
    for(FontFamilyInfo ffi : families) {
      fontFamilies.put(ffi.name, ffi);
    }

    File extDir = new File(GlobalUtils.getExternalResourcesDir());

    FontsFromXML fxml = new FontsFromXML(this);
    // Sits in the Fallback base family, so writeConfigFile puts it only into fallback_fonts.xml.
    // system_fonts.xml then gets family blocks with name sets but no filesets.
    FontFamilyInfo[] fakeFamilies = {new FontFamilyInfo(FontBaseFamily.Fallback, "fallback")};
    fakeFamilies[0].files.add(new FontFileInfo("/system/fonts/DroidSansFallback.ttf", "Droid Sans Fallback"));
    fxml.generateConfig(extDir, fakeFamilies);

    FontsFromJSON fcfg = new FontsFromJSON(this);
    fcfg.generateConfig(new File(extDir, "fonts.json"), families);
  }
}
