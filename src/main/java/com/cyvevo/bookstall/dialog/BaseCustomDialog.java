/*
 * Base for custom dialogs that fixes the display type at construction, rejecting UNKNOWN with a
 * RuntimeException, and then sets up the window. On EINK it uses a dedicated background drawable
 * and turns window animations off. Every dialog loses its title bar, takes the caller's
 * cancel-on-outside-touch setting and keeps a LayoutInflater for subclasses.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;

import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.interfaces.TypeDisplay;

public abstract class BaseCustomDialog extends Dialog{

	protected TypeDisplay mTypeDisplay;
	
	protected LayoutInflater mInflater;
	
	public BaseCustomDialog(Context context, TypeDisplay typeDisplay, boolean setCanceledOnTouchOutside) {
		super(context);
		
		if(typeDisplay == TypeDisplay.UNKNOWN)
			throw new RuntimeException("TypeDisplay must be specified");
		
		mTypeDisplay = typeDisplay;
		
		init(context, setCanceledOnTouchOutside);
	}
	
	private void init(Context context, boolean setCanceledOnTouchOutside){
		setCanceledOnTouchOutside(setCanceledOnTouchOutside);
		Window w = getWindow();
		if(mTypeDisplay == TypeDisplay.EINK)
		{
			w.setBackgroundDrawableResource(R.drawable.bitmap_unfocused_window_eink);
			w.setWindowAnimations(0);
		}
		// requestWindowFeature must run before any content is set, which is why init runs inside
		// the constructor.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
}
