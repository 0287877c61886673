/*
 * Holds one node of a configuration tree parsed from JSON, keeping every entry in an Android
 * Bundle. JSON booleans, numbers and strings are stored as they are; objects whose key contains
 * "rect" become LayoutRect values; other objects become nested BaseConfig nodes; arrays become
 * lists of BaseConfig. exportBaseConfig turns the tree back into JSON, and parcelling writes the
 * name plus that JSON text, which CREATOR parses again through the JSON constructor. The typed
 * getters convert whatever is stored and return the caller's fallback when nothing can be
 * converted. eq compares two trees while skipping keys that start with "layout-", "tmp-" or
 * "save-".
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyvevo.widget.CellLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BaseConfig implements Parcelable {

    /**
     * Every entry of this node lives here: scalars, LayoutRects, nested BaseConfig nodes and
     * ArrayLists of BaseConfig, all under their JSON key.
     */
    private final Bundle values;
    /**
     * For nested nodes this is the key they were parsed under, unless fixupName cleared it.
     */
    private String name;

    protected BaseConfig() {
        name = "";
        values = new Bundle();
    }

    /**
     * A JSONException, for example from an array element that is not an object or a rect with no
     * "mode", stops parsing of the remaining keys. Entries read before it are kept, and fixupName
     * still runs. JSON null and any other value type are skipped.
     */
    protected BaseConfig(final String name, final JSONObject jobj) {
        this.name = null == name ? "" : name.intern();
        this.values = new Bundle();
        try {
            Iterator<?> it = jobj.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                final Object obj = jobj.get(key);
                if (obj instanceof Boolean || obj instanceof Number || obj instanceof String) {
                    values.putSerializable(key, (Serializable)obj);
                } else if (obj instanceof JSONObject) {
                    key = key.intern();
                    final JSONObject jo = (JSONObject) obj;
                    // The test is a substring match, so keys such as "layout-rect" qualify.
                    // Missing fields default to x=0, y=0, w=2, h=2 with every flag false.
                    if (key.contains("rect")) {
                        // code for rectangle info
                        final CellLayout.Mode mode = CellLayout.Mode.valueOfString(jo.getString("mode"));
                        final int x = jo.optInt("x", 0);
                        final int y = jo.optInt("y", 0);
                        final int w = jo.optInt("w", 2);
                        final int h = jo.optInt("h", 2);
                        final boolean ar = jo.optBoolean("anchor-right", false);
                        final boolean ab = jo.optBoolean("anchor-bottom", false);
                        final boolean ne = jo.optBoolean("do-not-expand", false);
                        final boolean bg = jo.optBoolean("is-background", false);
                        final LayoutRect rect = new LayoutRect(mode, x, y, w, h, ar, ab, ne, bg);
                        values.putParcelable(key, rect);
                    } else {
                        final BaseConfig bc = new BaseConfig(key, jo);
                        values.putParcelable(key, bc);
                    }
                } else if (obj instanceof JSONArray) {
                    // Each array element must be a JSONObject. Every element becomes a BaseConfig
                    // named after the array key, added in order through append.
                    final JSONArray jarr = (JSONArray) obj;
                    for (int i = 0; i < jarr.length(); ++i) {
                        final JSONObject jo = jarr.getJSONObject(i);
                        final BaseConfig bc = new BaseConfig(key, jo);
                        append(key, bc);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fixupName();
    }

    private final static String[] STD_KEYS = { "toolbar", "dashbar", "diskbar", "widget", "dialog", "item", "button", "label", "widgets", "dialogs", "items", "buttons", "labels" };

    /**
     * Names that are generic container or widget kinds, for example a node parsed under "toolbar"
     * or "items", end up with an empty name. Any other name is left as it is.
     */
    private void fixupName() {
        if (name != null) {
            for (String nm : STD_KEYS)
                if (nm.equals(name)) {
                    name = "";
                    break;
                }
        } else
            name = "";
    }

    public String getName() {
        return name;
    }

    //-------------------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the name and the JSON form travel through the Parcel. The receiving side rebuilds the
     * node with the JSON constructor, so number types follow what org.json parses rather than what
     * was put in, and getFloat/getInt still convert them.
     */
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        final JSONObject jobj = exportBaseConfig();
        out.writeString(name);
        out.writeString(jobj.toString());
    }

    public static final Parcelable.Creator<BaseConfig> CREATOR = new Parcelable.Creator<BaseConfig>() {

        @Override
        public BaseConfig createFromParcel(final Parcel in) {
            // A malformed JSON string is rethrown unchecked, so unparcelling fails instead of
            // returning a partial node.
            try {
                final String name = in.readString();
                final JSONObject jobj = new JSONObject(in.readString());
                return new BaseConfig(name, jobj);
            } catch (JSONException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }

        @Override
        public BaseConfig[] newArray(final int size) {
            return new BaseConfig[size];
        }
    };

    //-------------------------------------------------------------------------

    public boolean eq(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final BaseConfig other = (BaseConfig) obj;
        for (final String key : values.keySet()) {
            if (key.startsWith("layout-") || key.startsWith("tmp-") || key.startsWith("save-"))
                continue;
            if (!other.has(key))
                return false;
            final Object val = values.get(key);
            if (val instanceof BaseConfig) {
                final BaseConfig bc = (BaseConfig) val;
                if (!(other.getRawObject(key) instanceof BaseConfig) ||
                        !bc.eq(other.getSubConfig(key)))
                    return false;
            } else if (val instanceof ArrayList<?>) {
                final ArrayList<?> list = (ArrayList<?>) val;
                if (!(other.getRawObject(key) instanceof ArrayList<?>))
                    return false;
                final ArrayList<?> other_list = (ArrayList<?>) other.getRawObject(key);
                if (list.size() != other_list.size())
                    return false;
                for (int i = 0; i < list.size(); ++i) {
                    final Object elem_o = list.get(i);
                    final Object elem_other = other_list.get(i);
                    if ((elem_o instanceof BaseConfig) && (elem_other instanceof BaseConfig)) {
                        if (!((BaseConfig)elem_o).eq((BaseConfig)elem_other))
                            return false;
                    } else if (!elem_o.equals(elem_other))
                        return false;
                }
            } else if (!val.equals(other.getRawObject(key)))
                return false;
        }
        for (final String key : other.keySet()) {
            if (key.startsWith("layout-") || key.startsWith("tmp-") || key.startsWith("save-"))
                continue;
            if (!has(key))
                return false;
        }
        return true;
    }

    /**
     * Works in three passes. The first writes scalars and converts LayoutRects to objects,
     * skipping nested nodes and collections. The second writes nested nodes recursively. The third
     * writes each list as a JSONArray. A JSONException loses only the entry that caused it.
     */
    public JSONObject exportBaseConfig() {
        final JSONObject jobj = new JSONObject();
        for (final String key : values.keySet()) {
            try {
                Object val = values.get(key);
                if (val == null)
                    continue;
                if (val instanceof BaseConfig)
                    continue;
                if (val instanceof Collection<?>)
                    continue;
                if (val instanceof LayoutRect) {
                    final LayoutRect rect = (LayoutRect) val;
                    final JSONObject jo = new JSONObject();
                    // The mode name is written in lower case, and each flag is written only when
                    // true. A missing flag reads back as false in the constructor, so the rect
                    // round-trips.
                    jo.put("mode", rect.mode.name().toLowerCase(Locale.ENGLISH));
                    jo.put("x", rect.x);
                    jo.put("y", rect.y);
                    jo.put("w", rect.w);
                    jo.put("h", rect.h);
                    if (rect.anchor_right)
                        jo.put("anchor-right", rect.anchor_right);
                    if (rect.anchor_bottom)
                        jo.put("anchor-bottom", rect.anchor_bottom);
                    if (rect.do_not_expand)
                        jo.put("do-not-expand", rect.do_not_expand);
                    if (rect.is_background)
                        jo.put("is-background", rect.is_background);
                    val = jo;
                }
                jobj.put(key, val);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        for (final String key : values.keySet()) {
            final Object val = values.get(key);
            if (val instanceof BaseConfig)
                try {
                    final BaseConfig bc = (BaseConfig) val;
                    jobj.put(key, bc.exportBaseConfig());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        for (final String key : values.keySet()) {
            final Object val = values.get(key);
            if (val instanceof ArrayList<?>)
                try {
                    final ArrayList<?> list = (ArrayList<?>) val;
                    final JSONArray jarr = new JSONArray();
                    for (int i = 0; i < list.size(); ++i) {
                        final Object elem = list.get(i);
                        if (elem instanceof BaseConfig)
                            jarr.put(((BaseConfig)elem).exportBaseConfig());
                        else
                            jarr.put(elem);
                    }
                    jobj.put(key, jarr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }
        return jobj;
    }

    /**
     * The count includes the skipped "layout-", "tmp-" and "save-" keys as well.
     */
    public int length() {
        return values.size();
    }

    public final Set<String> keySet() {
        return values.keySet();
    }

    public final boolean has(final String name) {
        return values.containsKey(name);
    }

    //-------------------------------------------------------------------------

    public final BaseConfig putBoolean(final String name, final boolean value) {
        values.putBoolean(name, value);
        return this;
    }

    public final BaseConfig putFloat(final String name, final float value) {
        values.putFloat(name, value);
        return this;
    }

    public final BaseConfig putInt(final String name, final int value) {
        values.putInt(name, value);
        return this;
    }

    public final BaseConfig putString(final String name, final String value) {
        values.putString(name, value);
        return this;
    }

    public final BaseConfig putRect(String name, final LayoutRect value) {
        values.putParcelable(name, value);
        return this;
    }

    public final BaseConfig putConfig(final String name, final BaseConfig value) {
        values.putParcelable(name, value);
        return this;
    }

    /**
     * A null elem is rejected before any list is created. When the key holds no list yet, the new
     * list is stored first and then added to. An index outside 0..size makes ArrayList throw
     * IndexOutOfBoundsException.
     */
    public final BaseConfig insert(final String name, final int index, final BaseConfig elem) {
        if (null == elem)
            throw new NullPointerException();
        ArrayList<BaseConfig> list = values.getParcelableArrayList(name);
        if (null == list) {
            list = new ArrayList<BaseConfig>();
            values.putParcelableArrayList(name, list);
        }
        list.add(index, elem);
        return this;
    }

    public final BaseConfig append(final String name, final BaseConfig elem) {
        if (null == elem)
            throw new NullPointerException();
        ArrayList<BaseConfig> list = values.getParcelableArrayList(name);
        if (null == list) {
            list = new ArrayList<BaseConfig>();
            values.putParcelableArrayList(name, list);
        }
        list.add(elem);
        return this;
    }

    public final BaseConfig prepend(final String name, final BaseConfig elem) {
        return insert(name, 0, elem);
    }

    /**
     * BaseConfig does not override equals, so ArrayList.remove drops the first element that is the
     * same instance as elem. An equal-looking copy is not removed. Nothing happens when the key
     * holds no list.
     */
    public final BaseConfig remove(final String name, final BaseConfig elem) {
        if (null == elem)
            throw new NullPointerException();
        ArrayList<BaseConfig> list = values.getParcelableArrayList(name);
        if (null != list)
            list.remove(elem);
        return this;
    }

    public final BaseConfig remove(final String name) {
        values.remove(name);
        return this;
    }

    //-------------------------------------------------------------------------

    protected final Object getRawObject(final String name) {
        return values.get(name);
    }

    /**
     * Booleans and strings convert; a string other than "true" (in any letter case) gives false,
     * not the fallback. A stored number yields the fallback.
     */
    public final boolean getBoolean(final String name, final boolean fallback) {
        Object object = values.get(name);
        Boolean result = toBoolean(object);
        return (null != result ? result.booleanValue() : fallback);
    }

    public final float getFloat(final String name, final float fallback) {
        Object object = values.get(name);
        Float result = toFloat(object);
        return (null != result ? result.floatValue() : fallback);
    }

    /**
     * A string "2.7" gives 2, and "abc" gives the fallback. Wider numbers are narrowed with
     * intValue.
     */
    public final int getInt(final String name, final int fallback) {
        Object object = values.get(name);
        Integer result = toInteger(object);
        return (null != result ? result.intValue() : fallback);
    }

    /**
     * Any non-null stored value is turned into its String form, so an int 5 reads as "5". Only a
     * missing key gives the fallback.
     */
    public final String getString(final String name, String fallback) {
        Object object = values.get(name);
        String result = toString(object);
        if (null == result)
            result = fallback;
        return result;
    }

    /**
     * Returns the fallback when the key is missing or holds something other than a LayoutRect.
     */
    public final LayoutRect getRect(String name, final LayoutRect fallback) {
        Object object = values.get(name);
        if (object instanceof LayoutRect) {
            object = (LayoutRect)object;
        } else {
            object = fallback;
        }
        return (LayoutRect)object;
    }

    /**
     * Returns null when the key is absent or holds a non-BaseConfig value, such as a list under
     * the same key.
     */
    public final BaseConfig getSubConfig(final String name) {
        Object object = values.get(name);
        if (object instanceof BaseConfig) {
            object = (BaseConfig)object;
        } else {
            object = null;
        }
        return (BaseConfig)object;
    }

    @SuppressWarnings("unchecked")
    public final List<? extends BaseConfig> getList(final String name) {
        final ArrayList<BaseConfig> list = values.getParcelableArrayList(name);
        final List<? extends BaseConfig> result = (null == list ? Collections.<BaseConfig> emptyList() : Collections.unmodifiableList(list));
        return result;
    }

    //-------------------------------------------------------------------------

    private static Boolean toBoolean(final Object value) {
        return (value instanceof Boolean ? (Boolean)value
                : (value instanceof String ? Boolean.valueOf((String)value)
                        : null));
    }

    /**
     * Strings are parsed as double and then narrowed, so "1e3" gives 1000.0. An unparsable string
     * gives null, which makes the caller use its fallback.
     */
    private static Float toFloat(final Object value) {
        Float result;
        if (value instanceof Float)
            result = (Float)value;
        else if (value instanceof Number)
            result = ((Number)value).floatValue();
        else {
            result = null;
            if (value instanceof String) {
                try {
                    result = (float)Double.parseDouble((String)value);
                } catch (NumberFormatException e) {
                    /* not a float */
                }
            }
        }
        return result;
    }

    /* package */static Integer toInteger(final Object value) {
        Integer result;
        if (value instanceof Integer)
            result = (Integer)value;
        else if (value instanceof Number)
            result = ((Number)value).intValue();
        else {
            result = null;
            if (value instanceof String) {
                try {
                    result = (int)Double.parseDouble((String)value);
                } catch (NumberFormatException e) {
                    /* not an int */
                }
            }
        }
        return result;
    }

    /* package */static String toString(final Object value) {
        return (value instanceof String ? (String)value
                : (value != null ? String.valueOf(value)
                        : null));
    }

    /**
     * The label falls back from "text" to "class" to the literal "Unknown".
     */
    public String toText() {
        return getString("text", getString("class", "Unknown"));
    }

}
