/*
 * Lets the user pick a language code for a reader setting from a single-choice list. readProperty
 * takes the default from the reader's lib.default-language value or the device locale. It then
 * builds parallel arrays of codes and display texts and loads the current value. The dialog checks
 * the current code. Tapping an entry stores it and closes the dialog as if OK were pressed, so the
 * choice is persisted at once. Summaries show the display texts of the current and default
 * languages.
 */
package com.cyvevo.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class EditLangPreference extends DialogPreference implements ReaderPreference {
    /**
     * Short list offered when advanced mode is off and the default language is in it.
     */
    private static final String[] defaultLangs = new String[] {
		"az", "ar", "be", "bg", "es", "cs", "da", "de", "et", "el", "en", "fr", "he", "hy", "it", "lv", "lt", "hu",
		"ka", "kk", "ky", "nl", "pl", "pt", "ro", "ru", "sk", "sl", "fi", "sv", "tg", "tk", "uk", "uz" };

    ReaderProperty rprop;

    private String summary_format;
    private boolean summary_is_html;

    /**
     * Empty until updateValue or onSetInitialValue runs.
     */
    private String pValue = "";
    private String dfltValue = "";

    /**
     * Parallel arrays: values[i] is a language code and texts[i] is its display line; readProperty
     * fills both.
     */
    private String[] values;
    private CharSequence[] texts;

    public EditLangPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Looks up the native property by the key taken from the XML attributes.
        init(ReaderContext.getJniWrapper().getProperty(getKey()));
    }

    public EditLangPreference(Context context, ReaderProperty rp) {
        super(context, null);
        init(rp);
    }

    @Override
    public ReaderProperty getReaderProperty() {
        return rprop;
    }
    
    private void init(ReaderProperty rp) {
    	rprop = rp;
    	if (rprop == null)
    		return;
		// Advanced properties are set up only when advanced mode is on; the context must be an
		// OptionsActivity for this cast.
		if (!rprop.isAdvanced() || ((OptionsActivity) getContext()).isAdvancedEnabled()) {
	        setPositiveButtonText(android.R.string.ok);
	        setNegativeButtonText(android.R.string.cancel);
	
	        setKey(rp.name());
	        setTitle(GlobalUtils.getTranslation(rp.name()));
	        setDialogTitle(GlobalUtils.getTranslation(rp.name()));
	
	        readProperty();
	        String summary = GlobalUtils.getTranslationRaw(getKey() + "!summary-html");
	        if (summary != null) {
	        	summary_is_html = true;
	        	summary_format = summary;
	        } else {
	        	summary_format = GlobalUtils.getTranslationRaw(getKey() + "!summary");
	        }
	        if (summary_format != null)
	        	setSummary(formatSummary());
		}
    }

    /**
     * Returns the display line for a code, or the code itself when it is not in the list.
     */
    private CharSequence getEnumTransl(String value) {
		CharSequence name = value;
		for (int i = 0; i < values.length; i++)
			if (values[i].equals(value)) {
				name = texts[i];
				break;
			}
		return name;
	}
	
	private CharSequence formatSummary() {
		CharSequence summary_text;
		if (summary_format == null)
			summary_text = "";
		else if (summary_is_html) {
			// The names are escaped before being placed into the HTML template, and the result is
			// then parsed as HTML.
			summary_text = String.format(Locale.getDefault(), summary_format, GlobalUtils.escapeHtml(getEnumTransl(pValue)), GlobalUtils.escapeHtml(getEnumTransl(dfltValue)));
			summary_text = Html.fromHtml(summary_text.toString());
		} else
			summary_text = String.format(Locale.getDefault(), summary_format, getEnumTransl(pValue), getEnumTransl(dfltValue));
		return summary_text;
	}
	
	private void readProperty() {
		Locale currentLocale = getContext().getResources().getConfiguration().locale;
        // An empty setting means the device's current language is the default.
        dfltValue = ReaderContext.getJniWrapper().getPropertyValue("lib.default-language");
        if (dfltValue.length() == 0)
        	dfltValue = currentLocale.getLanguage();

        boolean use_all = ((OptionsActivity) getContext()).isAdvancedEnabled(); 
        // A default outside the short list switches to the full ISO list, so it is searched there
        // instead.
        if (!use_all && !Arrays.asList(defaultLangs).contains(dfltValue))
        	use_all = true;
        
        ArrayList<String> values = new ArrayList<String>();
        ArrayList<CharSequence> texts = new ArrayList<CharSequence>();
        try {
        	String[] ll = use_all ? Locale.getISOLanguages() : defaultLangs;
	        for (String lang : ll) {
	            values.add(lang);
	            // Each entry gets the name in the current UI language and the name in the language
	            // itself, each with its first letter title-cased; for fr under an English UI the
	            // line reads bold fr, then French / Français.
	            String lang_name_cur = new Locale(lang).getDisplayLanguage(currentLocale);
	            if (lang_name_cur.length() > 0)
	            	lang_name_cur = Character.toTitleCase(lang_name_cur.charAt(0)) + lang_name_cur.substring(1);
	            String lang_name_own = new Locale(lang).getDisplayLanguage(new Locale(lang));
	            if (lang_name_own.length() > 0)
	            	lang_name_own = Character.toTitleCase(lang_name_own.charAt(0)) + lang_name_own.substring(1);
	            texts.add(Html.fromHtml(String.format("<b>%s</b> %s / %s", lang, lang_name_cur, lang_name_own)));
	        }
        } catch (Exception e) {
        	// An exception here keeps whatever entries were added before it.
        	e.printStackTrace();
        }
        // The fields are replaced only after both lists are built, keeping the two arrays the same
        // length.
        this.values = values.toArray(new String[values.size()]);
        this.texts = texts.toArray(new CharSequence[texts.size()]);
        updateValue();
    }

    @Override
    public void updateValue() {
        JniWrapper jdev = ReaderContext.getJniWrapper();
        String key = getKey();

        String value = jdev.getPropertyValue(key);
        // An empty value means the default language.
        if (value == null || value.length() == 0)
            pValue = dfltValue;
        else {
            pValue = value;
        }
    }

    private void updateInfoView() {
    	if (summary_format != null) {
			CharSequence summary_text = formatSummary();
			setSummary(summary_text);
		}
    }


    private int findIndexOfValue(String value) {
        if (value != null && values != null) {
            // Returns -1 when the code is absent, which leaves no item checked in the list.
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

        // Both arrays are set by readProperty; they stay null when init skipped setup for a hidden
        // advanced property.
        if (values == null || texts == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        int index = findIndexOfValue(pValue);
        builder.setSingleChoiceItems(texts, index,
                new DialogInterface.OnClickListener() {
                    @Override
					public void onClick(DialogInterface dialog, int which) {
                        if (which >= 0 && which < values.length) {
                            pValue = values[which];
                            // Reports a positive click so that onDialogClosed receives true and
                            // persists the selection.
                            EditLangPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        } else {
                            EditLangPreference.this.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        dialog.dismiss();
                    }
                });

        // With no OK button, a choice is committed by tapping an entry; the Cancel button remains.
        builder.setPositiveButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            if (pValue != null)
                persistString(pValue);
            else
                persistString(null);
            // Refresh the summary so it shows the newly stored language.
            updateInfoView();
        }
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // Falls back to the computed default language when nothing was persisted.
            pValue = getPersistedString(dfltValue);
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
        super.notifyChanged();
        // Passes the property name to the activity so it can refresh which settings are enabled.
        if (rprop != null)
        	((OptionsActivity) getContext()).updateEnabled(rprop.name());
    }
}
