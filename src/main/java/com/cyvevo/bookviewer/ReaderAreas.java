/*
 * Keeps a list of named groups of tap zones on a 12 by 12 grid, each zone mapping gesture keys to
 * command names. The list is loaded once from shared preferences, or from a bundled default JSON
 * file when nothing is stored, into the single instance. getCommandAtPos looks up a command for a
 * normalized touch point, and saveAreas writes the list back to the same preference key as JSON.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.os.Build;

import com.cyvevo.books.GlobalUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderAreas {

    /**
     * Side length of the square grid; region coordinates are cell indices from 0 to AREAS_COUNT -
     * 1, not pixels.
     */
    public static final int AREAS_COUNT = 12;

    enum Mode {
        page, scrn, scrl, ascrl
    }

    /**
     * One named group of areas, matched in getCommandAtPos only when its modes include the
     * requested mode; force marks groups that still match when forced_only is set.
     */
    static class Plain {
        String name;
        boolean force;
        Collection<Area> areas = new ArrayList<>();
        EnumSet<Mode> modes = EnumSet.noneOf(Mode.class);

        Plain(String n) {
            name = n;
        }

        @Override
        public String toString() {
            return name != null && name.length() != 0 ? name : "unnamed";
        }
    }

    /**
     * A zone made of the union of its rects, with one command-name string per gesture key, stored
     * under the JSON key of the same name.
     */
    static class Area {
        final Region region;
        String tap, dbl, ltr, rtl, ttb, btt, vdr, hdr;
        Area() {
            region = new Region();
        }
        /**
         * The first rect replaces the empty region and later rects are unioned into it, so
         * overlapping rects merge into one shape.
         */
        void addRect(Rect r) {
            if (region.isEmpty()) {
                region.set(r);
            } else {
                region.op(r, Region.Op.UNION);
            }
        }
    }

    /**
     * Lazily creates the single instance under the class lock, so only the Context from the first
     * call picks the preferences file and later contexts are ignored.
     */
    public static synchronized ReaderAreas getInstance(Context ctx) {
        if (instance == null) {
            instance = new ReaderAreas(ctx.getSharedPreferences("pb_areas_prefs", Context.MODE_PRIVATE));
        }
        return instance;
    }

    private ReaderAreas(SharedPreferences prefs) {
        this.prefs = prefs;
        plains = new ArrayList<>();

        try {
            String json_string = prefs.getString("areas", "");
            // An empty stored value means nothing was saved yet, so the bundled default-areas.json
            // is parsed in its place.
            if (json_string.length() == 0) {
                json_string = GlobalUtils.readFileFrom("default-areas.json", true);
            }
            JSONArray jplains = new JSONArray(json_string);
            for (int p = 0; p < jplains.length(); p++) {
                JSONObject jpln = jplains.getJSONObject(p);
                // A plain with no name is named by its index, so the third entry becomes "#2".
                Plain plain = new Plain(jpln.optString("name", "#" + p));
                plain.force = jpln.optBoolean("force");
                // Modes are read as a string and reparsed; saveAreas stores a JSON array, which
                // optString returns as its JSON text. Each entry must exactly match a Mode
                // constant name.
                JSONArray jmods = new JSONArray(jpln.optString("modes", "[]"));
                for (int i = 0; i < jmods.length(); i++) {
                    plain.modes.add(Mode.valueOf(jmods.getString(i)));
                }
                // The plain joins the list before its areas are parsed, so if a later failure ends
                // parsing it stays with whatever areas were read.
                plains.add(plain);
                JSONArray jarr = new JSONArray(jpln.optString("areas", "[]"));
                for (int i = 0; i < jarr.length(); i++) {
                    // A JSONException inside one area skips only that area. One from the plain
                    // itself reaches the outer catch, which stops loading the remaining plains but
                    // keeps the earlier ones.
                    try {
                        if (!jarr.isNull(i)) {
                            Area a = new Area();
                            JSONObject jobj = jarr.getJSONObject(i);
                            int l = jobj.optInt("l", -1);
                            int t = jobj.optInt("t", -1);
                            int r = jobj.optInt("r", -1);
                            int b = jobj.optInt("b", -1);
                            // The single l/t/r/b rect is used only when all four keys are present
                            // and it has positive width and height.
                            if (l >= 0 && t >= 0 && r > l && b > t) {
                                a.addRect(new Rect(l, t, r, b));
                            }
                            JSONArray jrects = jobj.optJSONArray("rects");
                            if (jrects != null) {
                                // Reads rects as flat groups of four ints; a trailing partial
                                // group is ignored, so a length of 10 gives rects at offsets 0 and
                                // 4 only.
                                for (int ri = 0; ri <= jrects.length() - 4; ri += 4) {
                                    l = jrects.getInt(ri + 0);
                                    t = jrects.getInt(ri + 1);
                                    r = jrects.getInt(ri + 2);
                                    b = jrects.getInt(ri + 3);
                                    a.addRect(new Rect(l, t, r, b));
                                }
                            }
                            a.tap = jobj.optString("tap", null);
                            a.dbl = jobj.optString("dbl", null);
                            a.ltr = jobj.optString("ltr", null);
                            a.rtl = jobj.optString("rtl", null);
                            a.ttb = jobj.optString("ttb", null);
                            a.btt = jobj.optString("btt", null);
                            a.vdr = jobj.optString("vdr", null);
                            a.hdr = jobj.optString("hdr", null);

                            // Areas that end up with no cells are dropped, so every loaded area
                            // has a non-empty region.
                            if (!a.region.isEmpty()) {
                                plain.areas.add(a);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public List<Plain> getPlains() {
        return plains;
    }

    /**
     * Rebuilds the whole JSON document from the in-memory list; force is written only when true
     * and each command only when non-empty.
     */
    public void saveAreas() {
        JSONArray jplains = new JSONArray();
        try {
            Rect rect = new Rect();
            for (Plain p: plains) {
                JSONObject jpln = new JSONObject();
                jpln.put("name", p.name);
                if (p.force) {
                    jpln.put("force", p.force);
                }
                JSONArray jmodes = new JSONArray();
                for (Mode m: p.modes) {
                    jmodes.put(m.toString());
                }
                jpln.put("modes", jmodes);
                JSONArray jareas = new JSONArray();
                for (Area a: p.areas) {
                    JSONObject jobj = new JSONObject();
                    if (!a.region.isEmpty()) {
                        JSONArray jrects = new JSONArray();
                        // The iterator splits the region into non-overlapping rects, so the saved
                        // rects may differ from the ones loaded while covering the same cells.
                        RegionIterator ri = new RegionIterator(a.region);
                        while (ri.next(rect)) {
                            jrects.put(rect.left);
                            jrects.put(rect.top);
                            jrects.put(rect.right);
                            jrects.put(rect.bottom);
                        }
                        jobj.put("rects", jrects);
                        if (a.tap != null && a.tap.length() != 0) {
                            jobj.put("tap", a.tap);
                        }
                        if (a.dbl != null && a.dbl.length() != 0) {
                            jobj.put("dbl", a.dbl);
                        }
                        if (a.ltr != null && a.ltr.length() != 0) {
                            jobj.put("ltr", a.ltr);
                        }
                        if (a.rtl != null && a.rtl.length() != 0) {
                            jobj.put("rtl", a.rtl);
                        }
                        if (a.ttb != null && a.ttb.length() != 0) {
                            jobj.put("ttb", a.ttb);
                        }
                        if (a.btt != null && a.btt.length() != 0) {
                            jobj.put("btt", a.btt);
                        }
                        if (a.vdr != null && a.vdr.length() != 0) {
                            jobj.put("vdr", a.vdr);
                        }
                        if (a.hdr != null && a.hdr.length() != 0) {
                            jobj.put("hdr", a.hdr);
                        }
                        jareas.put(jobj);
                    }
                }
                jpln.put("areas", jareas);
                jplains.put(jpln);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a JSONException, saving whatever part of the array was built by then.
        saveChanges(jplains.toString());
    }

    @SuppressLint("NewApi")
    private void saveChanges(String json_string) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("areas", json_string);
        // apply writes asynchronously on API 9 and later; older versions fall back to the blocking
        // commit.
        if (Build.VERSION.SDK_INT >= 9) {
            editor.apply();
        } else {
            editor.commit();
        }
    }

    Cmd getCommandAtPos(float x, float y, Mode m, String tp, boolean forced_only) {
        // map normalized coordinates to a cell of the AREAS_COUNT x AREAS_COUNT grid
        int col = (int) (x * AREAS_COUNT);
        // For example, y = 0.5 gives row 6, and y = 1.0 gives 12, which the checks below clamp to
        // 11.
        int row = (int) (y * AREAS_COUNT);
        if (col < 0) col = 0;
        if (col >= AREAS_COUNT) col = AREAS_COUNT - 1;
        if (row < 0) row = 0;
        if (row >= AREAS_COUNT) row = AREAS_COUNT - 1;
        // Plains are searched in list order, so the first plain whose area holds the cell and
        // gives a command for this gesture other than NoOp wins. A null mode matches every plain.
        for (Plain p: plains) {
            if (m != null && !p.modes.contains(m)) continue;
            if (forced_only && !p.force) continue;
            for (Area a: p.areas) {
                if (a.region.contains(col, row)) {
                    // If this area's command for the gesture maps to NoOp, the search goes on
                    // through the remaining areas and plains.
                    if ((tp == "tap") && (Cmd.valueOfString(a.tap) != Cmd.NoOp))
                        return Cmd.valueOfString(a.tap);
                    else if ((tp == "dbl") && (Cmd.valueOfString(a.dbl) != Cmd.NoOp))
                        return Cmd.valueOfString(a.dbl);
                    else if ((tp == "ltr") && (Cmd.valueOfString(a.ltr) != Cmd.NoOp))
                        return Cmd.valueOfString(a.ltr);
                    else if ((tp == "rtl") && (Cmd.valueOfString(a.rtl) != Cmd.NoOp))
                        return Cmd.valueOfString(a.rtl);
                    else if ((tp == "ttb") && (Cmd.valueOfString(a.ttb) != Cmd.NoOp))
                        return Cmd.valueOfString(a.ttb);
                    else if ((tp == "btt") && (Cmd.valueOfString(a.btt) != Cmd.NoOp))
                        return Cmd.valueOfString(a.btt);
                    else if ((tp == "vdr") && (Cmd.valueOfString(a.vdr) != Cmd.NoOp))
                        return Cmd.valueOfString(a.vdr);
                    else if ((tp == "hdr") && (Cmd.valueOfString(a.hdr) != Cmd.NoOp))
                        return Cmd.valueOfString(a.hdr);
                }
            }
        }
        // Returned when no plain, area and gesture key combination produced a command.
        return Cmd.NoOp;
    }

    /**
     * The preferences the list is loaded from and saved to under the key "areas".
     */
    private final SharedPreferences prefs;
    private static ReaderAreas instance;
    /**
     * The live list from getPlains; edits to it take effect at once in lookups but persist only
     * after saveAreas.
     */
    private final List<Plain> plains;
}
