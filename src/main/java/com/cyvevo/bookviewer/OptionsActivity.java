/*
 * Shows the reader's settings as Android preference screens backed by reader properties reached
 * through JniWrapper instead of a preference file. getSharedPreferences hands the preference
 * framework an adapter whose getters read those properties. The adapter's editor writes changes
 * back, saves them and runs ReaderContext reactions for certain keys. Screens are inflated from
 * XML and pruned of missing or advanced properties, or built by walking the property tree into
 * nested groups and typed editors. A static header-mode choice is shared by every instance, and
 * toggling it restarts or closes the activity. After edits, updateEnabled enables or disables
 * dependent preferences and can open a short dialog demo of the page-turn animation.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;
import com.cyvevo.preference.EditBoolPreference;
import com.cyvevo.preference.EditEnumPreference;
import com.cyvevo.preference.EditFloatPreference;
import com.cyvevo.preference.EditIntPreference;
import com.cyvevo.preference.EditLengthPreference;
import com.cyvevo.preference.EditTextPreference;
import com.cyvevo.preference.ReaderPrefFragment;
import com.cyvevo.preference.ReaderPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class OptionsActivity extends SherlockPreferenceActivity
{
    private static final String      TAG = "PBRD PROPS";
    /**
     * Keys of titled property groups that fillPreferencies always turns into a nested screen, even
     * where they would otherwise become a category.
     */
    private static final List<String> WINDOWS = Arrays.asList("prf.gui.input");
    /**
     * Header-mode choice, static so every instance and every restart sees the same value. It stays
     * null until the first onCreate, which seeds it from the platform's own multi-pane default on
     * Honeycomb and later, or false before that.
     */
    private static Boolean  prefer_headers;
    /**
     * Created once and kept across instances; getSharedPreferences returns it so preference
     * managers read and write reader properties.
     */
    private static SharedPreferencesImpl sharedPrefsImpl;
    /**
     * Fragment that holds the preferences in header mode; initPreferences and enablePreference use
     * it when the activity has no preference manager of its own.
     */
    private ReaderPrefFragment myFragment;
    /**
     * Decides whether removeInvalidProps keeps advanced properties; toggled from the options menu
     * and false for each new instance.
     */
    private boolean         allow_advanced;
    /**
     * Headers loaded once by onBuildHeaders and reused for later builds and by HeaderAdapter.
     */
    private static ArrayList<Header> all_headers;
    /**
     * Header mode this instance was created with; onStart compares it with prefer_headers and
     * restarts when they differ.
     */
    private boolean         using_headers;
    /**
     * True while initPreferences builds the screens, so updateEnabled ignores calls made during
     * the build.
     */
    private boolean         initializing;
    /**
     * Set while the demo dialog is showing, so runDemoAnimation does not open a second one.
     */
    private boolean         animation_is_running;
    /**
     * Created on the activity's thread, so posted enable updates and animation frames run on that
     * thread's looper.
     */
    private Handler         updateHandler = new Handler();

    @Override
    protected void onCreate(Bundle saved)
    {
        if (prefer_headers == null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) prefer_headers = super.onIsMultiPane();
            else prefer_headers = Boolean.FALSE;
        }
        // Must be set before super.onCreate, because PreferenceActivity decides there whether to
        // show headers by calling onIsMultiPane, which returns this field.
        using_headers = prefer_headers;
        super.onCreate(saved);
        // Created before initPreferences, since the preferences it inflates read their values
        // through getSharedPreferences.
        if (sharedPrefsImpl == null) sharedPrefsImpl = new SharedPreferencesImpl(ReaderContext.getJniWrapper());
        initPreferences();
    }

    public boolean isAdvancedEnabled()
    {
        return allow_advanced;
    }

    public void setReaderPrefFragment(ReaderPrefFragment fr)
    {
        myFragment = fr;
    }


    /**
     * Rebuilds the visible preferences; called from onCreate and again when advanced mode is
     * toggled.
     */
    private void initPreferences()
    {

        initializing = true;
        try {
            PreferenceManager pmgr = getPreferenceManager();
            // A non-null manager means the activity hosts a single preference screen itself; a
            // null one means header mode, where the fragment builds the screen.
            if (pmgr != null) {
                // Clearing the screen makes addPreferencesFromResource inflate into a new root
                // instead of merging into the old one, so a rebuild does not duplicate entries.
                setPreferenceScreen(null);
                addPreferencesFromResource(R.xml.settings);

                // Runs after inflation, so the current allow_advanced value decides which entries
                // stay.
                removeInvalidProps(getPreferenceScreen());
            }
            else {
                if (myFragment != null) {
                    myFragment.initPreferences();
                }
                // Screens started with EXTRA_NO_HEADERS show no header list; otherwise the cached
                // headers are shown through HeaderAdapter, which disables group rows and fills
                // property values into summaries.
                if (!getIntent().getBooleanExtra(EXTRA_NO_HEADERS, false))
                    setListAdapter(new HeaderAdapter(this, all_headers));
            }
        } finally {
            // Reset in finally so a failure during inflation cannot leave updateEnabled blocked
            // for good.
            initializing = false;
        }
        // A null key refreshes every dependent group once the screens exist; while initializing
        // was still true the call would have been ignored.
        updateEnabled(null);
    }

    public int getPreferenceResourceByName(String settings)
    {
        // Returns 0 for any other name, including null, since each equals is called on the
        // literal; e.g. "doc_meta" gives R.xml.settings_doc_meta.
        return "formatting".equals(settings) ?   R.xml.settings_formatting   :
               "format_color".equals(settings) ? R.xml.settings_format_color :
               "format_para".equals(settings) ?  R.xml.settings_format_para  :
               "format_page".equals(settings) ?  R.xml.settings_format_page  :
               "format_other".equals(settings) ? R.xml.settings_format_other :
               "gui".equals(settings) ?          R.xml.settings_gui          :
               "gui_display".equals(settings) ?  R.xml.settings_gui_display  :
               "gui_animation".equals(settings) ?R.xml.settings_gui_animation:
               "gui_other".equals(settings) ?    R.xml.settings_gui_other    :
               "doc".equals(settings) ?          R.xml.settings_doc          :
               "doc_format".equals(settings) ?   R.xml.settings_doc_format   :
               "doc_props".equals(settings) ?    R.xml.settings_doc_props    :
               "doc_meta".equals(settings) ?     R.xml.settings_doc_meta     : 0;

    }

    /**
     * Adds a nested screen under root_scrn and fills it from the "doc" subtree, keeping only
     * properties marked as book tags.
     */
    public void fillBookTags(PreferenceManager pmgr, PreferenceGroup root_scrn)
    {
        PreferenceGroup tags_scrn = pmgr.createPreferenceScreen(this);
        root_scrn.addPreference(tags_scrn);
        tags_scrn.setTitle(GlobalUtils.getTranslation("doc.tag"));
        // An HTML summary translation wins; the plain one is used only when no HTML form exists,
        // and the summary stays unset when neither does.
        String summary = GlobalUtils.getTranslationRaw("doc.tag!summary-html");
        if (summary != null) tags_scrn.setSummary(Html.fromHtml(summary));
        else
        {
            summary = GlobalUtils.getTranslationRaw("doc.tag!summary");
            if (summary != null) tags_scrn.setSummary(summary);
        }
        fillPreferencies(pmgr, tags_scrn, "doc", true);
    }

    /**
     * Recursively turns the property subtree under group_key into preferences added to group.
     * Hidden and advanced properties are left out, as is any property whose book-tag flag differs
     * from book_tags, so one tree can be split between the book-tag screen and the normal ones.
     */
    public void fillPreferencies(PreferenceManager pmgr, PreferenceGroup group, String group_key, boolean book_tags)
    {
        List<ReaderProperty> props = sharedPrefsImpl.jdev.getSubProperties(group_key, false);

        for (ReaderProperty rp : props)
        {
            if (rp.isHidden() || rp.isAdvanced() || rp.isBookTag() != book_tags) continue;

            String key = rp.name();

            // A void property is a group node without a value; its children are filled in below.
            if (rp.isVoid())
            {
                String title = GlobalUtils.getTranslationRaw(key);
                // An untitled group adds nothing of its own, and its children are flattened into
                // the current group.
                if (title == null || title.length() == 0)
                {
                    fillPreferencies(pmgr, group, key, book_tags);
                }
                else
                {
                    PreferenceGroup sub_group;
                    
                    // Inside a category, or for a key in WINDOWS, the group becomes a nested
                    // screen; otherwise it becomes a category. A titled group under a category
                    // thus becomes a screen, while the same group under a screen becomes a
                    // category.
                    if(WINDOWS.contains(key) || group instanceof PreferenceCategory)
                    		sub_group = pmgr.createPreferenceScreen(this);
                    else
                    	sub_group = new PreferenceCategory(this);
                    
                    // Keyed by the property name so findPreference can locate the group.
                    sub_group.setKey(key);
                    group.addPreference(sub_group);
                    sub_group.setTitle(GlobalUtils.getTranslation(key));
                    String summary = GlobalUtils.getTranslationRaw(key + "!summary-html");
                    if (summary != null) sub_group.setSummary(Html.fromHtml(summary));
                    else
                    {
                        String plainSummary = GlobalUtils.getTranslationRaw(key + "!summary");
                        if (plainSummary != null) sub_group.setSummary(plainSummary);
                    }
                    fillPreferencies(pmgr, sub_group, key, book_tags);
                }
            }
            else
            {
                // The type checks run in this order and the first match wins; a property matching
                // none of them gets no preference.
                if (rp.isBoolean()) group.addPreference(new EditBoolPreference(this, rp));
                else if (rp.isEnum()) group.addPreference(new EditEnumPreference(this, rp));
                else if (rp.isInteger()) group.addPreference(new EditIntPreference(this, rp));
                else if (rp.isReal()) group.addPreference(new EditFloatPreference(this, rp));
                else if (rp.isCSSLength()) group.addPreference(new EditLengthPreference(this, rp));
                else if (rp.isString()) group.addPreference(new EditTextPreference(this, rp));
            }
        }
    }

    /**
     * Walks the tree depth-first and removes reader preferences whose property is null, or
     * advanced while advanced mode is off (&& binds tighter than ||).
     */
    public void removeInvalidProps(PreferenceGroup group)
    {
        for (int i = 0; i < group.getPreferenceCount(); ++i)
        {
            Preference pref = group.getPreference(i);
            // Child groups are pruned first; a group left empty stays in place.
            if (pref instanceof PreferenceGroup) removeInvalidProps((PreferenceGroup)pref);
            if (pref instanceof ReaderPreference)
            {
                ReaderProperty rprop = ((ReaderPreference)pref).getReaderProperty();
                if(rprop == null || rprop.isAdvanced() && !isAdvancedEnabled())
                {
                    group.removePreference(pref);
                    // Removal shifts later entries down by one, so the index steps back to examine
                    // the entry that moved into this slot.
                    --i;
                }
            }
        }
    }

    /**
     * Getters throw ClassCastException when the key has no property or the property has the wrong
     * type, which is the exception the SharedPreferences contract uses for a type mismatch. The
     * default applies only when the stored value is empty or fails to parse.
     */
    private class SharedPreferencesImpl implements SharedPreferences
    {
        final JniWrapper jdev;
        /**
         * Weak keys let a registered listener be collected without being unregistered; the map
         * value is only a placeholder.
         */
        final WeakHashMap<OnSharedPreferenceChangeListener, Object> mListeners = new WeakHashMap<OnSharedPreferenceChangeListener, Object>();

        SharedPreferencesImpl(JniWrapper jdev) { this.jdev = jdev; }

        /**
         * Snapshot of every property under the root, keyed by name; the returned map cannot be
         * modified and shows no later changes.
         */
        public Map<String,ReaderProperty> getAll()
        {
            HashMap<String, ReaderProperty> props = new HashMap<String, ReaderProperty>();
            for (ReaderProperty rp : jdev.getSubProperties("", true))
                props.put(rp.name(), rp);
            return Collections.unmodifiableMap(props);
        }

        public String getString(String key, String defValue)
        {
            ReaderProperty rp = jdev.getProperty(key);
            if (rp == null) throw new ClassCastException();
            return rp.value();
        }


		public Set<String> getStringSet(String key, Set<String> defValues) {
			throw new ClassCastException();
		}


        /**
         * Accepts only integer properties. "12" gives 12, "" returns defValue without parsing, and
         * "abc" is logged and also returns defValue.
         */
        public int getInt(String key, int defValue)
        {
            ReaderProperty rp = jdev.getProperty(key);
            if (rp == null || !rp.isInteger()) throw new ClassCastException();
            if (rp.value().length() != 0)
            {
                try { defValue = Integer.parseInt(rp.value()); }
                catch (NumberFormatException e) { Log.e(TAG, "Error parsing prop " + key + " with value '" + rp.value() + "'", e); }
            }
            return defValue;
        }

        /**
         * Same rules as getInt but parsed as a long, so a value such as "3000000000" is read in
         * full.
         */
        public long getLong(String key, long defValue)
        {
            ReaderProperty rp = jdev.getProperty(key);
            if (rp == null || !rp.isInteger()) throw new ClassCastException();
            if (rp.value().length() != 0)
            {
                try { defValue = Long.parseLong(rp.value()); }
                catch (NumberFormatException e) { Log.e(TAG, "Error parsing prop " + key + " with value '" + rp.value() + "'", e); }
            }
            return defValue;
        }

        /**
         * Accepts integer as well as real properties, so an integer value "3" reads as 3.0f.
         */
        public float getFloat(String key, float defValue)
        {
            ReaderProperty rp = jdev.getProperty(key);
            if (rp == null || (!rp.isReal() && !rp.isInteger())) throw new ClassCastException();
            if (rp.value().length() != 0)
            {
                try { defValue = Float.parseFloat(rp.value()); }
                catch (NumberFormatException e) { Log.e(TAG, "Error parsing prop " + key + " with value '" + rp.value() + "'", e); }
            }
            return defValue;
        }

        public boolean getBoolean(String key, boolean defValue)
        {
            ReaderProperty rp = jdev.getProperty(key);
            if (rp == null || !rp.isBoolean()) throw new ClassCastException();
            // Boolean.parseBoolean gives true only for "true" in any letter case. Any other
            // non-empty text reads as false, and only an empty value falls back to defValue.
            return rp.value().length() != 0 ? Boolean.parseBoolean(rp.value()) : defValue;
        }

        /**
         * A key counts as present whenever the wrapper returns a property for it, even when its
         * value is empty.
         */
        public boolean contains(String key)
        {
            ReaderProperty rp = jdev.getProperty(key);
            return rp != null;
        }

        /**
         * Each call starts an independent editor with its own pending changes.
         */
        public Editor edit()
        {
            return new SharedPreferencesEditor();
        }

		public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
        {
            // Synchronized on the adapter so registration and removal do not race on the
            // unsynchronized WeakHashMap.
            synchronized(this) { mListeners.put(listener, this); }
        }

		public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener)
        {
            synchronized(this) { mListeners.remove(listener); }
        }

    }

    /**
     * Collects pending changes as strings keyed by property name and writes them on commit. A null
     * value marks a property to be reset.
     */
    private class SharedPreferencesEditor implements Editor
    {
        final JniWrapper jdev = ReaderContext.getJniWrapper();
        /**
         * A later put for the same key overwrites an earlier one, so only the last value per key
         * is applied.
         */
        final HashMap<String, String> changes = new HashMap<String, String>();

        SharedPreferencesEditor() {}


		public Editor putStringSet(String key, Set<String> values) {
			throw new ClassCastException();
		}

		public Editor putString(String key, String value)
        {
            ReaderProperty rp = jdev.getProperty(key);
            if (rp == null) throw new ClassCastException();
            // A string equal to the current value is not recorded, so it causes neither a write
            // nor a checkPropertyChange reaction; the numeric and boolean puts record even
            // unchanged values.
            if (!rp.value().equals(value)) changes.put(key, value);
            return this;
        }

        public Editor putInt(String key, int value)
        {
            ReaderProperty rp = jdev.getProperty(key);
            if (rp == null || !rp.isInteger()) throw new ClassCastException();
            changes.put(key, Integer.toString(value));
            return this;
        }

        public Editor putLong(String key, long value)
        {
            ReaderProperty rp = jdev.getProperty(key);
            if (rp == null || !rp.isInteger()) throw new ClassCastException();
            changes.put(key, Long.toString(value));
            return this;
        }

        public Editor putFloat(String key, float value)
        {
            ReaderProperty rp = jdev.getProperty(key);
            // Accepts only real properties.
            if (rp == null || !rp.isReal()) throw new ClassCastException();
            changes.put(key, Float.toString(value));
            return this;
        }

        public Editor putBoolean(String key, boolean value)
        {
            ReaderProperty rp = jdev.getProperty(key);
            if (rp == null || !rp.isBoolean()) throw new ClassCastException();
            changes.put(key, Boolean.toString(value));
            return this;
        }

        public Editor remove(String key)
        {
            ReaderProperty rp = jdev.getProperty(key);
            // Unknown keys are ignored; known ones are queued with null, which commit turns into
            // resetPropertyValue.
            if (rp != null) changes.put(key, null);
            return this;
        }

        public Editor clear()
        {
            return this;
        }

        /**
         * Maps a changed key to a ReaderContext call. The font-set key passes 500 to
         * finishReaderActivity; the fullscreen, opengl and truecolor keys pass 0. The style key
         * calls setAppStyle, and the orientation, backlight-lock and backlight-manual keys call
         * updateReaderActivityDisplay. Other keys cause no call.
         */
        private void checkPropertyChange(String qname)
        {
            if (qname.equals("app.fontset"))
            {
                ReaderContext.finishReaderActivity(500);
            }
            else if (qname.equals("prf.gui.fullscreen"))
            {
                ReaderContext.finishReaderActivity(0);
            }
            else if (qname.equals("prf.gui.style"))
            {
                ReaderContext.setAppStyle();
            }
            else if (qname.equals("prf.display.opengl"))
            {
                ReaderContext.finishReaderActivity(0);
            }
            else if (qname.equals("prf.display.truecolor"))
            {
                ReaderContext.finishReaderActivity(0);
            }
            else if (qname.equals("prf.display.orientation-lock"))
            {
                ReaderContext.updateReaderActivityDisplay();
            }
            else if (qname.equals("prf.display.backlight-lock"))
            {
                ReaderContext.updateReaderActivityDisplay();
            }
            else if (qname.equals("prf.display.backlight-manual"))
            {
                ReaderContext.updateReaderActivityDisplay();
            }
        }

        /**
         * Applies every queued change, then saves once with saveSettings("all"), and only then
         * runs checkPropertyChange per key, so those reactions follow the saved values. HashMap
         * order means changes apply in no fixed order. The changes map is kept, so committing the
         * same editor again reapplies them.
         */
        public boolean commit()
        {
            for (Map.Entry<String, String> e : changes.entrySet())
            {
                if (e.getValue() == null)
                {
                    jdev.resetPropertyValue(e.getKey());
                }
                else
                {
                    jdev.setPropertyValue(e.getKey(), e.getValue(), false);
                }
            }

            jdev.saveSettings("all");

            for (String key : changes.keySet()) checkPropertyChange(key);

            return true;
        }

		public void apply()
        {
            // Runs synchronously, exactly as commit does.
            commit();
        }

    }

    @Override
    public boolean onIsMultiPane() {
         // Follows the value captured in onCreate rather than the current configuration, so the
         // mode stays fixed for this instance.
         return using_headers;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // The first build loads the XML headers and caches a copy; later builds, including those
        // after recreate, copy from the cache.
        if (all_headers != null)
        {
            target.addAll(all_headers);
        }
        else
        {
            loadHeadersFromResource(R.xml.preference_headers, target);
            all_headers = new ArrayList<Header>(target);
        }
    }

    // the preference managers of this screen and its fragments read and persist through the properties
    @Override
    public SharedPreferences getSharedPreferences(String name, int mode)
    {
        // Falls back to the platform store until the adapter exists, which happens only after the
        // first super.onCreate.
        return sharedPrefsImpl != null ? sharedPrefsImpl : super.getSharedPreferences(name, mode);
    }

    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // Only ReaderPrefFragment may be instantiated from a header or launch intent; any other
        // fragment name is refused.
        return ReaderPrefFragment.class.getName().equals(fragmentName);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public Header onGetInitialHeader()
    {
        if (all_headers != null)
        {
            for (Header h : all_headers)
            {
                if (h.fragment != null && h.fragment.length() == 0) {}
            }
        }
        // The result is null in every case.
        return null;
    }

    @Override
    protected void onStart()
    {
        Log.i(TAG, "onStart");
        ReaderContext.startCurrActivity(this);
        super.onStart();
        boolean hon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        // If another instance flipped prefer_headers after this one was created, this instance
        // restarts or closes; the version check matters because restartAll relies on recreate,
        // which needs Honeycomb.
        if (hon && prefer_headers.booleanValue() != using_headers) restartAll();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void restartAll()
    {
        // A screen started with EXTRA_NO_HEADERS closes instead of recreating; the activity below
        // it makes the same check in its own onStart and rebuilds itself.
        if (getIntent().getBooleanExtra(PreferenceActivity.EXTRA_NO_HEADERS, false))
        {
            finish();
        }
        else
        {
            recreate();
        }
    }

    @Override
    protected void onStop()
    {
        Log.i(TAG, "onStop");
        super.onStop();
        // Unregisters after the super call, the reverse of the order in onStart.
        ReaderContext.stopCurrActivity(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.options_config, menu);
        boolean hon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
        // The header-mode checkbox is set only on Honeycomb and later, the same versions on which
        // onOptionsItemSelected lets it change.
        if(hon)
        {
            MenuItem item = menu.findItem(R.id.chk_use_headers);
            item.setChecked(prefer_headers.booleanValue());
        }
        MenuItem item = menu.findItem(R.id.chk_advanced);
        item.setChecked(allow_advanced);
    	// Home-as-up is shown so the home button, handled in onOptionsItemSelected, closes this
    	// screen.
    	getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
    			ActionBar.DISPLAY_HOME_AS_UP | 
    			ActionBar.DISPLAY_SHOW_TITLE
    			);
    	
        return true;
    }

    @SuppressLint("NewApi")
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = true;
        int item_id = item.getItemId();

        if (item_id == R.id.chk_advanced)
        {
            allow_advanced = !allow_advanced;
            item.setChecked(allow_advanced);
            // Rebuilds the preferences so the new flag decides which advanced entries appear.
            initPreferences();
        }
        else if (item_id == R.id.chk_use_headers)
        {
            boolean hon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
            if (hon)
            {
                // The static flag changes before restartAll, so the recreated activity reads the
                // new mode in onCreate.
                prefer_headers = !prefer_headers.booleanValue();
                item.setChecked(prefer_headers.booleanValue());
                restartAll();
            }
        }
        else if (item_id == R.id.edit_areas)
        {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        else if (item_id == android.R.id.home)
        {
        	finish();
        }
        else
        {
            // Items not handled here go to the superclass, whose result is returned.
            processed = super.onOptionsItemSelected(item);
        }

        return processed;
    }

    /**
     * Enables or disables preferences whose use depends on another property. A null key refreshes
     * every dependency, and a named key refreshes only its own group. Work is posted to
     * updateHandler, so it runs after the current call returns and reads property values at that
     * later moment.
     */
    public void updateEnabled(final String key)
    {
        if (initializing) return;
        updateHandler.post(new Runnable()
        {
            public void run()
            {
                JniWrapper jdev = ReaderContext.getJniWrapper();
                if (key == null || "prf.css.page.margin_preset".equals(key))
                {
                    String value = jdev.getPropertyValue("prf.css.page.margin_preset");
                    // margin_preset "custom" enables all four margin fields; any other preset
                    // disables them.
                    final boolean enable = "custom".equals(value);
                    enablePreference("prf.css.page.margin_left", enable);
                    enablePreference("prf.css.page.margin_right", enable);
                    enablePreference("prf.css.page.margin_top", enable);
                    enablePreference("prf.css.page.margin_bottom", enable);
                }
                if (key == null || "prf.css.color_preset".equals(key))
                {
                    String value = jdev.getPropertyValue("prf.css.color_preset");
                    final boolean enable = "user_setup".equals(value);
                    enablePreference("prf.css.color_background", enable);
                    enablePreference("prf.css.color_font", enable);
                    enablePreference("prf.css.color_link", enable);
                }
                if (key == null || "prf.css.para.separate_preset".equals(key))
                {
                    String value = jdev.getPropertyValue("prf.css.para.separate_preset");
                    // "both" enables indent and margin, "indent" only the indent, "margin" only
                    // the margin, and any other value neither.
                    enablePreference("prf.css.para.custom_indent", "indent".equals(value) || "both".equals(value));
                    enablePreference("prf.css.para.custom_margin", "margin".equals(value) || "both".equals(value));
                }
                if (key == null || "prf.gui.anim.type".equals(key))
                {
                    String value = jdev.getPropertyValue("prf.gui.anim.type");
                    // "none" disables the duration; only "slide" and "open" enable alignment, so
                    // "pop" gets a duration but no alignment.
                    enablePreference("prf.gui.anim.time", !"none".equals(value));
                    enablePreference("prf.gui.anim.align", "slide".equals(value) || "open".equals(value));
                }
                if (key == null || "prf.gui.fling.paged".equals(key))
                {
                    // With paged fling on, acceleration is disabled; a missing value reads as
                    // false and leaves it enabled.
                    boolean disable = jdev.getPropertyBool("prf.gui.fling.paged", false);
                    enablePreference("prf.gui.fling.accelerate", !disable);
                }
                // Only a named animation key starts the demo; a null key never does, so building
                // the screens opens no dialog.
                if ("prf.gui.anim.type".equals(key) || "prf.gui.anim.time".equals(key))
                {
                    runDemoAnimation();
                }
            }
        });
    }

    @SuppressLint("NewApi")
	private void enablePreference(String key, boolean on)
    {
        Preference pref = null;
        // Searches the activity's own screen when it has a preference manager, otherwise the
        // registered fragment; a key not on the shown screen is ignored.
        if (getPreferenceManager() != null) pref = findPreference(key);
        else if (myFragment != null) pref = myFragment.findPreference(key);
        if (pref != null) pref.setEnabled(on);
    }

    public void runDemoAnimation()
    {
        final JniWrapper jdev = ReaderContext.getJniWrapper();
        final float anim_time = jdev.getPropertyFloat("prf.gui.anim.time", 0.33f);
        // Durations below 0.05 s show no demo, a missing setting reads as 0.33 s, and an open demo
        // blocks another.
        if (anim_time < 0.05f || animation_is_running) return;

        Drawable drAll = null;
        final String atype = jdev.getPropertyValue("prf.gui.anim.type");

        // Pop and slide stack page 1 under page 2 and shift page 2 one width to the right so it
        // starts outside the view; pop uses 1.05 widths, leaving a gap. mutate gives each drawable
        // its own state, so the gravity change does not reach other users of the same resource.
        if (atype.equals("pop"))
        {
            Drawable dr0 = getResources().getDrawable(R.drawable.animation_page_2);
            Drawable dr1 = getResources().getDrawable(R.drawable.animation_page_1);
            ((BitmapDrawable)dr0.mutate()).setGravity(Gravity.NO_GRAVITY);
            ((BitmapDrawable)dr1.mutate()).setGravity(Gravity.NO_GRAVITY);
            drAll = new LayerDrawable(new Drawable[]{dr1, dr0});
            int width = (int)(drAll.getIntrinsicWidth()*1.05f);
            ((LayerDrawable)drAll).setLayerInset(1, width, 0, -width, 0);
        }

        else if (atype.equals("slide"))
        {
            Drawable dr0 = getResources().getDrawable(R.drawable.animation_page_2);
            Drawable dr1 = getResources().getDrawable(R.drawable.animation_page_1);
            ((BitmapDrawable)dr0.mutate()).setGravity(Gravity.NO_GRAVITY);
            ((BitmapDrawable)dr1.mutate()).setGravity(Gravity.NO_GRAVITY);
            drAll = new LayerDrawable(new Drawable[]{dr1, dr0});
            int width = drAll.getIntrinsicWidth();
            ((LayerDrawable)drAll).setLayerInset(1, width, 0, -width, 0);
        }

        else if (atype.equals("open"))
        {
            // Open clips page 2 horizontally from the right; the level set on the layer stack
            // reaches the clip, so 0 hides page 2 and 10000 shows it whole.
            Drawable dr0 = new ClipDrawable(getResources().getDrawable(R.drawable.animation_page_2), Gravity.RIGHT, ClipDrawable.HORIZONTAL);
            Drawable dr1 = getResources().getDrawable(R.drawable.animation_page_1);
            drAll = new LayerDrawable(new Drawable[]{dr1.mutate(), dr0.mutate()});
        }

        // other animation types show no demo
        if (drAll != null)
        {
            final FrameLayout view = new FrameLayout(this);
            view.setForegroundGravity(Gravity.CENTER);
            // The layered drawable is the frame's centered foreground, so each frame only updates
            // the drawable and invalidates the view.
            view.setForeground(drAll);

            AlertDialog.Builder bld = new AlertDialog.Builder(this);
            bld.setPositiveButton(R.string.txt_close, null);
            final AlertDialog dlg = bld.create();
            // Clearing the flag on dismissal lets a later change start a new demo, whether the
            // dialog closes by the button or by the five-second limit.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog)
                {
                    animation_is_running = false;
                }
            });
            dlg.setView(view, 0, 0, 0, 0);
            dlg.show();
            // Width is 1.3 times the drawable's intrinsic width; height wraps the content.
            dlg.getWindow().setLayout((int)(drAll.getIntrinsicWidth() * 1.3f), ViewGroup.LayoutParams.WRAP_CONTENT);
            animation_is_running = true;

            // Frame loop that reschedules itself while the dialog shows and stops once the dialog
            // is gone.
            updateHandler.post(new Runnable() {
                private long start_time;
                private Rect empty = new Rect();
                private Rect bounds = new Rect();
                public void run()
                {
                    if (dlg.isShowing())
                    {
                        // Timing counts from the first frame that runs, not from the moment of
                        // posting.
                        if (start_time == 0) start_time = AnimationUtils.currentAnimationTimeMillis();
                        long curr_time = AnimationUtils.currentAnimationTimeMillis();
                        // After five seconds the dialog is dismissed, which ends the loop and
                        // clears animation_is_running.
                        if (curr_time - start_time > 5000)
                        {
                            dlg.dismiss();
                        }
                        else
                        {
                            // Each cycle lasts anim_time plus 0.4 s: the page moves during
                            // anim_time, then holds its final state. With anim_time 0.33 the cycle
                            // is 0.73 s. At 0.2 s, progress is 10000*0.2/0.33 = 6060. At 0.5 s the
                            // raw 15151 is capped to 10000. At 1.0 s the cycle wraps to 0.27 s,
                            // giving 8181.
                            final float wait_time = 0.4f;
                            float phase = wait_time + anim_time;
                            float lag = (curr_time - start_time) / 1000f;
                            float prog = lag / phase;
                            if (prog > 1f) prog -= (int)prog;
                            int progress = (int)(10000 * prog * phase / anim_time);
                            if (progress > 10000) progress = 10000;

                            Drawable drAll = view.getForeground();
                            // The level drives the open animation through the clip.
                            drAll.setLevel(progress);

                            // Slide moves page 2 from one width right back to no offset; with
                            // width 200 and progress 5000, offs is 100, giving insets 100 and
                            // -100. Bounds are emptied and restored because a drawable recomputes
                            // layer bounds only when its bounds change, so setting the same bounds
                            // again would not apply the new insets.
                            if (atype.equals("slide"))
                            {
                                int width = drAll.getIntrinsicWidth();
                                int offs = progress * width / 10000;
                                ((LayerDrawable)drAll).setLayerInset(1, width - offs, 0, -width + offs, 0);
                                drAll.copyBounds(bounds);
                                drAll.setBounds(empty);
                                drAll.setBounds(bounds);
                            }

                            // Pop moves page 1 left by offs while page 2 comes in from 1.05 widths
                            // right, so both pages move together with a gap between them.
                            if (atype.equals("pop"))
                            {
                                int width = (int)(drAll.getIntrinsicWidth()*1.05f);
                                int offs = progress * width / 10000;
                                ((LayerDrawable)drAll).setLayerInset(0, -offs, 0, offs, 0);
                                ((LayerDrawable)drAll).setLayerInset(1, width - offs, 0, -width + offs, 0);
                                drAll.copyBounds(bounds);
                                drAll.setBounds(empty);
                                drAll.setBounds(bounds);
                            }

                            view.invalidate();
                            updateHandler.postDelayed(this, 17);
                        }
                    }
                }
            });
        }
    }

    // list adapter for preference headers, using separate layouts for group headers and items
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class HeaderAdapter extends ArrayAdapter<Header>
    {
        private LayoutInflater mInflater;

        /**
         * Cached views of one row, plus the kind of layout it was inflated from.
         */
        static private class HeaderViewHolder
        {
            ImageView   icon;
            TextView    title;
            TextView    summary;
            boolean     is_group;
        }


        public HeaderAdapter(Context context, List<Header> objects)
        {
            super(context, 0, objects);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View view, ViewGroup parent)
        {
            HeaderViewHolder    holder = null;
            Header              header = getItem(position);
            boolean             is_group = isGroupHeader(header);

            if (view != null)
            {
                holder = (HeaderViewHolder)view.getTag();
                // A recycled row is reused only if it came from the same layout kind; otherwise a
                // fresh one is inflated, since group and item rows use different layouts.
                if (holder == null || holder.is_group != is_group)
                {
                    holder = null;
                    view = null;
                }
            }

            if (view == null)
            {
                if (is_group) view = mInflater.inflate(R.layout.preference_header_group, parent, false);
                else view = mInflater.inflate(R.layout.preference_header_item, parent, false);

                holder = new HeaderViewHolder();
                holder.icon     = (ImageView)view.findViewById(R.id.pref_icon);
                holder.title    = (TextView)view.findViewById(R.id.pref_title);
                holder.summary  = (TextView)view.findViewById(R.id.pref_summary);
                holder.is_group = is_group;
                view.setTag(holder);
            }

            holder.icon.setImageResource(header.iconRes);
            holder.title.setText(header.getTitle(getContext().getResources()));
            CharSequence summary = getSummary(header);

            // An empty summary hides its view so the row shows only the title.
            if (!TextUtils.isEmpty(summary))
            {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(summary);
            }
            else
            {
                holder.summary.setVisibility(View.GONE);
            }

            return view;
        }

        public boolean areAllItemsEnabled()
        {
            // Returning false makes the list ask isEnabled for each row, which is how group rows
            // become unclickable.
            return false;
        }

        public boolean isEnabled(int position)
        {
            Header header = getItem(position);
            boolean is_group = isGroupHeader(header);
            return !is_group;
        }

        /**
         * Replaces each "{key}" in the header summary with that property's value, then parses the
         * result as HTML; a null or empty summary returns null. For "Font {f}" with f set to
         * "Serif" the text becomes "Font Serif".
         */
        public CharSequence getSummary(Header header)
        {
            CharSequence summary = header.getSummary(getContext().getResources());
            if (!TextUtils.isEmpty(summary))
            {
                String res = summary.toString();
                for (int start = 0;;)
                {
                    int sp = res.indexOf('{', start);
                    int ep = res.indexOf('}', sp + 1);
                    // Stops when no '{' remains or no '}' follows it, so unmatched braces stay as
                    // written.
                    if (sp < 0 || ep <= sp) break;
                    String func = res.substring(sp + 1, ep);
                    String val = ReaderContext.getJniWrapper().getPropertyValue(func);
                    // For an unknown key only the braces are dropped, and scanning resumes at ep -
                    // 2, the key's last character in the shorter text; "a{k}b" becomes "akb" with
                    // start 1.
                    if (val == null)
                    {
                        String replaced = res.substring(0, sp) + func + res.substring(ep + 1);
                        start = ep + replaced.length() - res.length();
                        res = replaced;
                    }
                    else
                    {
                        String replaced = res.substring(0, sp) + val + res.substring(ep + 1);
                        // Scanning restarts at sp, so a placeholder inside the substituted value
                        // is expanded too.
                        start = sp;
                        res = replaced;
                    }
                }
                return Html.fromHtml(res);
            }
            return null;
        }

        private boolean isGroupHeader(Header header)
        {
            // A header with neither fragment nor intent is a group title, drawn with the group
            // layout and not clickable.
            return (header.fragment == null || header.fragment.length() <= 0) && (header.intent == null);
        }

    }

}
