/*
 * Lets the user pick a text encoding for one reader property, showing the choices in a dialog and
 * saving the chosen charset name as a string. init reads the current and default values through
 * the native wrapper and builds the parallel values and texts arrays. It also formats the summary
 * from a translated template. Each item tap, and each Done in the free-text field, sets pValue to
 * a canonical charset name and closes the dialog as a positive result, so onDialogClosed persists
 * it and refreshes the summary. The context must be an OptionsActivity, since several methods cast
 * it.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class EditEncodingPreference extends DialogPreference implements ReaderPreference {
    private static final String TAG = "PBRD PROPS";
    /**
     * The short list offered when advanced mode is off; the stored value is matched against these
     * names case-insensitively, and any name Charset.forName rejects is logged and skipped.
     */
    private static final String defaultEncodings[] = { "US-ASCII", "UTF-8", "UTF-16", "ISO-8859-1", "ISO-8859-2",
            "ISO-8859-3", "ISO-8859-4", "ISO-8859-5", "ISO-8859-6", "ISO-8859-7", "ISO-8859-8", "ISO-8859-9",
            "ISO-8859-10", "ISO-8859-11", "ISO-8859-13", "ISO-8859-14", "ISO-8859-15", "ISO-8859-16", "Windows-31J",
            "Windows-874", "Windows-949", "Windows-1250", "Windows-1251", "Windows-1252", "Windows-1253",
            "Windows-1254", "Windows-1255", "Windows-1256", "Windows-1257", "Windows-1258", "KOI8-R", "KOI8-U",
            "IBM850", "GB2312", "GBK", "Shift JIS", "EUC-JP", "EUC-KR", "Big5", "Big5 HKSCS", "TIS-620", "KS C 5601",
            "GB18030", "ISO-2022-JP" };

    /**
     * Parallel to texts: values[i] is a canonical charset name and texts[i] is its label, and both
     * are filled in the same loop.
     */
    private String[] values;
    private CharSequence[] texts;
    private String pValue = ""; //the value source for the preference
    private String dfltValue = ""; //default value for this Preference
    /**
     * Template with two %s slots, filled with the label of the current value and then the label of
     * the default; null means the summary is left untouched.
     */
    private String summary_format;
    private boolean summary_is_html;

    /**
     * Null when the key has no native property; init then returns early and notifyChanged skips
     * the enable update.
     */
    ReaderProperty rprop;

    public EditEncodingPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The key comes from the XML attributes and is used to fetch the matching native property.
        init(ReaderContext.getJniWrapper().getProperty(getKey()));
    }

    public EditEncodingPreference(Context context, ReaderProperty rp) {
        super(context, null);
        init(rp);
    }

    @Override
    public ReaderProperty getReaderProperty() {
        return rprop;
    }

    private void init(ReaderProperty rp) {
        rprop = rp;
        // && binds before ||, so setup is skipped for a missing property, or for an advanced one
        // while advanced mode is off. In that case values stays null and opening the dialog throws
        // in onPrepareDialogBuilder.
        if (rp == null || rp.isAdvanced() && !((OptionsActivity)getContext()).isAdvancedEnabled()) return;
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setKey(rp.name());
        setTitle(GlobalUtils.getTranslation(rp.name()));
        setDialogTitle(GlobalUtils.getTranslation(rp.name()));
        // Must run before formatSummary, because getEnumTransl walks the values array this fills.
        readProperty();
        // An HTML template wins over the plain one when both translations exist.
        String summary = GlobalUtils.getTranslationRaw(getKey() + "!summary-html");
        if (summary != null) {
            summary_is_html = true;
            summary_format = summary;
        } else {
            summary_format = GlobalUtils.getTranslationRaw(getKey() + "!summary");
        }
        if (summary_format != null) {
            setSummary(formatSummary());
        }
    }

    /**
     * Linear lookup of a value's label; a value not in the list comes back unchanged, so the
     * summary shows the raw name.
     */
    private CharSequence getEnumTransl(String s) {
        CharSequence sequence = s;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(s)) {
                sequence = texts[i];
                break;
            }
        }
        return sequence;
    }

    private CharSequence formatSummary() {
        CharSequence sequence;
        if (summary_format == null) {
            sequence = "";
        } else if (summary_is_html) {
            // Labels are escaped before going into the HTML template so their characters are not
            // read as markup.
            String fmt = String.format(Locale.getDefault(), summary_format, GlobalUtils.escapeHtml(getEnumTransl(pValue)),
                    GlobalUtils.escapeHtml(getEnumTransl(dfltValue)));
            sequence = Html.fromHtml(fmt);
        } else {
            sequence = String.format(Locale.getDefault(), summary_format, getEnumTransl(pValue), getEnumTransl(dfltValue));
        }
        return sequence;
    }

    private void readProperty() {
        // The default must be set before updateValue, which falls back to it when nothing is
        // stored.
        dfltValue = ReaderContext.getJniWrapper().getPropertyValue("lib.default-encoding");
        updateValue();
        boolean use_all = ((OptionsActivity) getContext()).isAdvancedEnabled();
        // Only in restricted mode: the stored value is normalised to a default encoding's
        // canonical name, first by name, then by alias. For example "utf-8" equals "UTF-8"
        // ignoring case, so pValue becomes Charset.forName("UTF-8").name().
        if (!use_all && pValue.length() > 0) {
            boolean found = false; // look by name in default encodings
            for (String cs_name : defaultEncodings) {
                try {
                    if (pValue.equalsIgnoreCase(cs_name)) {
                        Charset charset = Charset.forName(cs_name);
                        pValue = charset.name();
                        found = true;
                        break;
                    }
                } catch (Exception e) {
                    Log.e(TAG, e, "Encoding %s", cs_name);
                }
            }
            // break leaves only the alias loop; the outer loop still goes through the remaining
            // names.
            if (!found) { // look by alias in default encodings
                for (String cs_name : defaultEncodings) {
                    try {
                        Charset charset = Charset.forName(cs_name);
                        for (String cs_alias : charset.aliases()) {
                            if (pValue.equalsIgnoreCase(cs_alias)) {
                                pValue = charset.name();
                                found = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e, "Encoding %s", cs_name);
                    }
                }
            }
            // A value that matches no default encoding switches to the full charset list so it can
            // still be found and shown.
            if (!found) {
                use_all = true;
            }
        }
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<CharSequence> texts = new ArrayList<CharSequence>();
        // A charset that fails to load is logged and skipped, and the loop goes on with the next
        // one.
        try {
            List<String> charsetNames;
            if (use_all) {
                charsetNames = new ArrayList<String>(Charset.availableCharsets().keySet());
            } else {
                charsetNames = Arrays.asList(defaultEncodings);
            }
            for (String cs_name : charsetNames) {
                try {
                    Charset charset = Charset.forName(cs_name);
                    // Unregistered charsets are dropped, so the arrays can be shorter than
                    // charsetNames.
                    if (charset.isRegistered()) {
                        values.add(charset.name());
                        if (use_all) {
                            Set<String> aliases = charset.aliases();
                            // Full-mode label: the bold display name followed by the alias set in
                            // its bracketed toString form.
                            texts.add(Html.fromHtml(String.format("<b>%s</b> %s", charset.displayName(Locale.getDefault()),
                                    aliases.toString())));
                        } else {
                            texts.add(charset.displayName(Locale.getDefault()));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, e, "Encoding %s", cs_name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Both lists grow together only when a charset is added, so indices stay aligned.
        this.values = values.toArray(new String[values.size()]);
        this.texts = texts.toArray(new CharSequence[texts.size()]);
    }

    @Override
    public void updateValue() {
        // A null or empty stored value falls back to dfltValue.
        JniWrapper jdev = ReaderContext.getJniWrapper();
        String key = getKey();
        String value = jdev.getPropertyValue(key);
        if (value == null || value.length() == 0) {
            pValue = dfltValue;
        } else {
            pValue = value;
        }
    }

    private void updateInfoView() {
        if (summary_format != null) {
            CharSequence summary_text = formatSummary();
            setSummary(summary_text);
        }
    }

    /**
     * Returns the index of an exact, case-sensitive match, or -1; this is why readProperty
     * normalises pValue to canonical names.
     */
    private int findIndexOfValue(String value) {
        if (value != null && values != null) {
            for (int i = values.length - 1; i >= 0; i--) {
                if (values[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        if (values == null || texts == null) {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
        }
        // With -1, no item starts checked.
        int index = findIndexOfValue(pValue);
        builder.setSingleChoiceItems(texts, index, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A tap commits at once as a positive result, without pressing OK; an out-of-range
                // index is treated as a cancel.
                if (which >= 0 && which < values.length) {
                    pValue = values[which];
                    EditEncodingPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                } else {
                    EditEncodingPreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
                dialog.dismiss();
            }
        });
        // The extra field lets the user type an encoding not in the list; it starts with the
        // current value.
        LayoutInflater inflater = ((OptionsActivity)getContext()).getLayoutInflater();
        View input_other = inflater.inflate(R.layout.pref_edit_list_other, null);
        View input_editor = input_other.findViewById(R.id.tv_editText);
        if (input_editor instanceof TextView) {
            TextView edt = (TextView) input_editor;
            edt.setText(pValue);
            edt.setImeOptions(EditorInfo.IME_ACTION_DONE);
            edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Charset.forName also accepts aliases. An unknown or illegal name is only
                    // logged, and the dialog stays open. Returning false leaves further IME
                    // handling to the default.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String val = v.getText().toString();
                        Charset charset = null; 
                        try {
                            charset = Charset.forName(val);
                        } catch (Exception e) {
                            Log.e(TAG, e, "Bad encoding name: %s", val);
                        }
                        if (charset != null) {
                            Dialog dialog = getDialog();
                            // pValue takes the canonical name of the typed encoding before it is
                            // persisted.
                            pValue = charset.name();
                            onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                            dialog.dismiss();
                        }
                    }
                    return false;
                }
            });
        }
        builder.setView(input_other);
    }

    /**
     * pValue only changes right before a positive click, so a cancelled dialog persists nothing.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            if (pValue != null) {
                persistString(pValue);
            } else {
                persistString(null);
            }
            updateInfoView();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Falls back to dfltValue when nothing is persisted.
        if (restorePersistedValue) {
            pValue = getPersistedString(dfltValue); // restore from SharedPreferences and fallback to dflt if we get null
        } else {
            pValue = dfltValue;
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return dfltValue;
    }

    @Override
    public void notifyChanged() {
        // After the usual refresh, the activity is asked to update enabled states for this
        // property's name.
        super.notifyChanged();
        if (rprop != null)
            ((OptionsActivity)getContext()).updateEnabled(rprop.name());
    }
}
