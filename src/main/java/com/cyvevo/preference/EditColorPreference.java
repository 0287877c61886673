/*
 * Edits the reader's three CSS colors (text, link and background) in one dialog, and this
 * preference's own key picks which color the dialog starts on and which color its summary reports.
 * All three colors are loaded together from the native JniWrapper into six-slot arrays that keep
 * the RGB and HSV forms in step. Seek bars and a hex text field change whichever array pColor
 * points at, and a button moves pColor through the three colors. Confirming writes all three
 * colors to SharedPreferences and makes the other color preferences reload, while cancelling
 * reloads from the wrapper so the edits are dropped.
 */
package com.cyvevo.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditColorPreference extends DialogPreference implements ReaderPreference {

    final static private String TAG = "PBRD PROPS";

    ReaderProperty rprop;
    /**
     * Slots 0..2 hold R, G and B (0..255). Slot 3 holds the hue in whole degrees, and slots 4 and
     * 5 hold saturation and value scaled to 0..255.
     */
    private int[] pTextColor = new int [6];
    private int[] pLinkColor = new int [6];
    private int[] pBackgroundColor = new int [6];
    /**
     * Points at whichever of the three arrays the dialog is editing. It is compared by identity to
     * choose the button label and the next color.
     */
    private int[] pColor;
    /**
     * Stays "" when the property has no description or the description has no "dflt".
     */
    private String dfltValue = "";    
	private String summary_format;
	/**
	 * When set, formatSummary runs the formatted text through Html.fromHtml.
	 */
	private boolean summary_is_html;
	/**
	 * Scratch buffer shared by updateHSV and updateRGB; its contents are meaningful only inside
	 * one call.
	 */
	private float[] temp_hsv = new float[3];

    public EditColorPreference(Context context, AttributeSet attr) {
        super(context, attr);
        init(ReaderContext.getJniWrapper().getProperty(getKey()));
    }

    public EditColorPreference(Context context, ReaderProperty p) {
        super(context, null);
        init(p);
    }

    @Override
    public ReaderProperty getReaderProperty() {
        return rprop;
    }

    /**
     * Any key other than the font or link key maps to the background array.
     */
    private int[] initialColorPtr() {
        if ("prf.css.color_font".equals(getKey()))
            return pTextColor;
        else if ("prf.css.color_link".equals(getKey()))
            return pLinkColor;
        else
            return pBackgroundColor;
    }

	private void init(ReaderProperty p) {
        rprop = p;
		// An early return leaves the layout, buttons, key and pColor unset.
		if (rprop == null || (rprop.isAdvanced() &&
		                      !((OptionsActivity)getContext()).isAdvancedEnabled()))
			return;
        setDialogLayoutResource(R.layout.color_editor_layout);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
		setKey(rprop.name());
		setTitle(GlobalUtils.getTranslation(rprop.name()));
		setDialogTitle(GlobalUtils.getTranslation(rprop.name()));
        // readProperty fills all three arrays whatever pColor is, and the summary is formatted
        // afterwards because it reads those loaded values.
        pColor = initialColorPtr();
		readProperty();
        // The "!summary-html" translation takes precedence over the plain "!summary" one.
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
     * Only R, G and B are used; {255, 128, 0} gives "FF8000".
     */
    private String formatColor(int[] color) {
        return String.format(Locale.ENGLISH, "%02x%02x%02x", color[0], color[1], color[2])
           .toUpperCase(Locale.ENGLISH);
    }

    private CharSequence formatSummary() {
        if (summary_format == null)
            return "";
        if (summary_is_html) {
            // The arguments are the hex of this key's own color, not of pColor, followed by the
            // description default.
            String summary = String.format(Locale.getDefault(), summary_format,
                                 formatColor(initialColorPtr()), dfltValue);
            return Html.fromHtml(summary);
        } else
            return String.format(Locale.getDefault(), summary_format,
                                 formatColor(initialColorPtr()), dfltValue);
    }

    private void readProperty() {
    	JniWrapper jdev = ReaderContext.getJniWrapper();
    	String key = getKey();
    	JSONObject descr = null;
        try {
            String dstr = jdev.describeProperty(key);
            if (dstr != null && dstr.length() > 0)
                descr = new JSONObject(dstr);
            // optString returns "" when "dflt" is absent.
            if (descr != null)
                dfltValue = descr.optString("dflt", "");
        } catch (JSONException e) {
            Log.e(TAG, "Error taking description for prop "+key, e);
        }
        updateValue();
    }

    private void setRGB(int rgb, int[] color) {
        // For 0xFF336699 this stores 51, 102 and 153; the masks drop the alpha byte.
        color[0] = (rgb >> 16) & 0xFF;
        color[1] = (rgb >> 8) & 0xFF;
        color[2] = (rgb >> 0) & 0xFF;
        updateHSV(color);
    }

    private int updateHSV(int[] color) {
        // Forces full alpha so the conversion sees an opaque color.
        int rgb = ((color[0] & 0xFF) << 16) | ((color[1] & 0xFF) << 8) | (color[2] & 0xFF) | 0xFF000000;
        Color.colorToHSV(rgb, temp_hsv);
        // Pure blue gives hue 240, saturation 255 and value 255; the fractions are truncated to
        // integers.
        color[3] = (int)temp_hsv[0];
        color[4] = (int)(255 * temp_hsv[1]);
        color[5] = (int)(255 * temp_hsv[2]);
        return rgb;
    }

    private int updateRGB(int[] color) {
        // Slots 3..5 hold truncated integers, so the RGB rebuilt here can differ slightly from the
        // RGB they were derived from.
        temp_hsv[0] = color[3];
        temp_hsv[1] = color[4] / 255.0f;
        temp_hsv[2] = color[5] / 255.0f;
        int rgb = Color.HSVToColor(temp_hsv);
        color[0] = (rgb >> 16) & 0xFF;
        color[1] = (rgb >> 8) & 0xFF;
        color[2] = (rgb >> 0) & 0xFF;
        return rgb | 0xFF000000;
    }

	@Override
    public void updateValue() {
    	JniWrapper jdev = ReaderContext.getJniWrapper();
        String fgKey = "prf.css.color_font";
        // An empty or null text color falls back to black, a link color to blue and a background
        // to white.
        String fgValue = jdev.getPropertyValue(fgKey);
        if (fgValue == null || fgValue.length() == 0)
            setRGB(0xFF000000, pTextColor);
        else try {
            // Color.parseColor throws IllegalArgumentException for strings it does not recognise,
            // and that case also falls back to the default.
            setRGB(Color.parseColor(fgValue), pTextColor);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error parsing color "+fgValue, e);
            setRGB(0xFF000000, pTextColor);
        }
        fgKey = "prf.css.color_link";
        fgValue = jdev.getPropertyValue(fgKey);
        if (fgValue == null || fgValue.length() == 0)
            setRGB(0xFF0000FF, pLinkColor);
        else try {
            setRGB(Color.parseColor(fgValue), pLinkColor);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error parsing color "+fgValue, e);
            setRGB(0xFF0000FF, pLinkColor);
        }
        String bgKey = "prf.css.color_background";
        String bgValue = jdev.getPropertyValue(bgKey);
        if (bgValue == null || bgValue.length() == 0)
            setRGB(0xFFFFFFFF, pBackgroundColor);
        else try {
            setRGB(Color.parseColor(bgValue), pBackgroundColor);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error parsing color "+bgValue, e);
            setRGB(0xFFFFFFFF, pBackgroundColor);
        }
    }
    
    private void updateInfoView() {
        // Keeps the list summary and the open dialog's message showing the same text.
        if (summary_format != null) {
            CharSequence summary_text = formatSummary();
            setSummary(summary_text);
            setDialogMessage(summary_text);
        }
    }

    private void updateDialogView(View view) {
        TextView tv;
        tv = (TextView) view.findViewById(R.id.tv_color_value);
        if (tv != null) {
            // Shows the hex of the color being edited, not this key's own color.
            tv.setText(formatColor(pColor));
        }
        tv = (TextView) view.findViewById(R.id.tv_color_sample);
        if (tv != null) {
            // The sample shows all three colors together, each forced opaque.
            int fgrgb = ((pTextColor[0] & 0xFF) << 16) |
                        ((pTextColor[1] & 0xFF) << 8) |
                        (pTextColor[2] & 0xFF);
            fgrgb |= 0xFF000000;
            tv.setTextColor(fgrgb);

            int lnrgb = ((pLinkColor[0] & 0xFF) << 16) |
                        ((pLinkColor[1] & 0xFF) << 8) |
                        (pLinkColor[2] & 0xFF);
            lnrgb |= 0xFF000000;
            tv.setLinkTextColor(lnrgb);

            int bgrgb = ((pBackgroundColor[0] & 0xFF) << 16) |
                        ((pBackgroundColor[1] & 0xFF) << 8) |
                        (pBackgroundColor[2] & 0xFF);
            bgrgb |= 0xFF000000;
            tv.setBackgroundColor(bgrgb);
        }
        Button btn = (Button) view.findViewById(R.id.btn_color_fg_bg);
        // Labels the button with the color that pColor currently points at.
        if (pColor == pTextColor)
            btn.setText(R.string.txt_color_text);
        else if (pColor == pLinkColor)
            btn.setText(R.string.txt_color_link);
        else
            btn.setText(R.string.txt_color_background);
        // Only the R, G, B and V bars exist here. A programmatic setProgress reports fromUser as
        // false, so the listener does not feed the change back in.
        updateSeekBar(view, R.id.sb_color_r, 0);
        updateSeekBar(view, R.id.sb_color_g, 1);
        updateSeekBar(view, R.id.sb_color_b, 2);
        updateSeekBar(view, R.id.sb_color_v, 5);
    }

    @Override
    protected void onBindDialogView(final View view) {
        super.onBindDialogView(view);
        // Each time the dialog is bound, editing starts on this preference's own color again.
        pColor = initialColorPtr();

        setupSeekBar(view, R.id.sb_color_r, 0);
        setupSeekBar(view, R.id.sb_color_g, 1);
        setupSeekBar(view, R.id.sb_color_b, 2);
        setupSeekBar(view, R.id.sb_color_v, 5);

        View btn = view.findViewById(R.id.btn_color_fg_bg);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cycles text, then link, then background, then back to text.
                if (pColor == pTextColor)
                    pColor = pLinkColor;
                else if (pColor == pLinkColor)
                    pColor = pBackgroundColor;
                else
                    pColor = pTextColor;
                updateDialogView(view);
            }
        });
        TextView tv = (TextView) view.findViewById(R.id.tv_color_sample);
        if (tv != null)
            tv.setText(Html.fromHtml(getContext().getText(R.string.txt_color_sample).toString()));

        final TextView edt = (TextView)view.findViewById(R.id.tv_color_value);
        edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                try {
                    CharSequence text = v.getText();
                    // Only exactly six characters are tried, with "#" prepended, so "FF8000"
                    // becomes orange. A parse failure is swallowed and leaves the color unchanged.
                    // Returning false leaves the editor action unconsumed.
                    if (text.length() == 6) {
                        int rgb = Color.parseColor("#" + text);
                        setRGB(rgb, pColor);
                        updateDialogView(view);
                    }
                } catch (Exception e) {
                    // Ignore exception
                }
                return false;
            }
        });
        updateDialogView(view);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // Keep the soft keyboard hidden when the dialog opens
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void updateComponent(int component, int value) {
        // R, G and B edits recompute H, S and V, while slots 3..5 recompute RGB. Setting V to 128
        // on pure blue gives roughly 0x000080.
        pColor[component] = value;
        if (component <= 2)
            updateHSV(pColor);
        else
            updateRGB(pColor);
    }

    private void setupSeekBar(final View view, int id, final int component) {
        SeekBar sb = (SeekBar)view.findViewById(id);
        // Component 3 (hue) spans 0..360 and every other component spans 0..255.
        sb.setMax(component == 3 ? 360 : 255);
        sb.setProgress(pColor[component]);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch (SeekBar bar) {
                updateComponent(component, bar.getProgress());
                updateDialogView(view);
            }
            public void onStopTrackingTouch (SeekBar bar) {
                updateComponent(component, bar.getProgress());
                updateDialogView(view);
            }
            @Override
            public void onProgressChanged (SeekBar bar, int progress, boolean _fromuser) {
                // Only drags by the user change the color.
                if (_fromuser) {
                    updateComponent(component, bar.getProgress());
                    updateDialogView(view);
                }
            }
        });
    }

    private void updateSeekBar(View view, int id, final int component) {
        SeekBar sb = (SeekBar)view.findViewById(id);
        // Tolerates a missing bar, unlike setupSeekBar.
        if (sb != null)
            sb.setProgress(pColor[component]);
    }

    /**
     * Called when the dialog is dismissed and should be used to save data to
     * the {@link SharedPreferences}.
     * 
     * @param positiveResult Whether the positive button was clicked (true), or
     *            the negative button was clicked or the dialog was canceled
     *            (false).
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Resets the edited color so the next opening starts on this preference's own key. On
        // cancel the colors are reloaded so unsaved edits are dropped.
        pColor = initialColorPtr();
        if (!positiveResult)
            updateValue();
        if (positiveResult) {
            if (shouldPersist()) {
                // All three colors are written as "#RRGGBB", whatever this preference's key is,
                // and commit() writes them synchronously.
                SharedPreferences.Editor editor = getEditor();
                editor.putString("prf.css.color_font", "#" + formatColor(pTextColor));
                editor.putString("prf.css.color_link", "#" + formatColor(pLinkColor));
                editor.putString("prf.css.color_background", "#" + formatColor(pBackgroundColor));
                editor.commit();
            }
            // Update the summary line and the other color preferences
            updateInfoView();
            // The other two color preferences are found by key and told to reload, while this one
            // is skipped.
            Preference pref;
            pref = findPreferenceInHierarchy("prf.css.color_font");
            if (pref != this && pref instanceof ReaderPreference)
                ((ReaderPreference)pref).updateValue();
            pref = findPreferenceInHierarchy("prf.css.color_link");
            if (pref != this && pref instanceof ReaderPreference)
                ((ReaderPreference)pref).updateValue();
            pref = findPreferenceInHierarchy("prf.css.color_background");
            if (pref != this && pref instanceof ReaderPreference)
                ((ReaderPreference)pref).updateValue();
        }
    }

	@Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Both arguments are ignored, and the current colors always come from the wrapper.
        updateValue();
    }

	@Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Returns the description's default string, not a color value.
        return dfltValue;
    }
	
	@Override
	public void notifyChanged() {
        super.notifyChanged();
		// After every change, the activity is told the property name so it can refresh which
		// options are enabled.
		if (rprop != null)
			((OptionsActivity)getContext()).updateEnabled(rprop.name());
	}
}
