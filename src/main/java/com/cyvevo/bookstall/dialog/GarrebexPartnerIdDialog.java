/*
 * Lets the user view, save or clear a positive integer partner id kept in the default shared
 * preferences under garrebex_partner_id, where -1 means unset. The field is prefilled only when
 * the stored value is above zero. OK saves a parsed positive value and closes the dialog; empty
 * text, zero or a negative number closes it without saving. Text that does not parse, including
 * numbers too large for an int, returns early and leaves the dialog open. Clear empties the field
 * and stores -1 but stays open, while Cancel just closes.
 */
package com.cyvevo.bookstall.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.cyvevo.bookstall.R;

public class GarrebexPartnerIdDialog extends DialogFragment implements View.OnClickListener
{
	private EditText mEditText;
	
	public static GarrebexPartnerIdDialog getNewInstance()
	{
		return new GarrebexPartnerIdDialog();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Sherlock_Light_Dialog);
	}

	@Override
	public void onResume() {
		super.onResume();
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		Window window = getDialog().getWindow();
		lp.copyFrom(window.getAttributes());
		// Sets a fixed width of 300 pixels once the dialog window exists, copying the other
		// attributes so only the size changes; the height follows the content.
		lp.width = 300;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(lp);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View root = inflater.inflate(R.layout.garrebex_partner_id_dlg, null);
		mEditText = (EditText)root.findViewById(R.id.garrebex_et);	
		// Any stored value of zero or below, including the -1 written by Clear, leaves the field
		// empty.
		final int id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("garrebex_partner_id", -1);
		if(id > 0)
		{
			mEditText.setText(Integer.toString(id));
		}
		root.findViewById(R.id.garrebex_ok).setOnClickListener(this);
		root.findViewById(R.id.garrebex_cancel).setOnClickListener(this);
		root.findViewById(R.id.garrebex_clear).setOnClickListener(this);
		return root;
	}

	@Override
	public void onClick(View v) 
	{
		final int id = v.getId();
		if(id == R.id.garrebex_cancel)
		{
			dismiss();
		}
		else if(id == R.id.garrebex_ok)
		{			
			final String idStr = mEditText.getEditableText().toString();
			if(!TextUtils.isEmpty(idStr))
			{
				try {
					final int partnerId = Integer.parseInt(idStr);
					if(partnerId>0)
					{
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						sp.edit().putInt("garrebex_partner_id", partnerId)
							.commit();
					}
				} catch (NumberFormatException e) {
					// Returns before dismiss, so the user can correct the text.
					return;
				}				
			}
			dismiss();
		}
		else if(id == R.id.garrebex_clear)
		{
			mEditText.setText("");
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Stores -1 rather than removing the key, matching the default used when reading it.
			sp.edit().putInt("garrebex_partner_id", -1).commit();
		}
	}

}
