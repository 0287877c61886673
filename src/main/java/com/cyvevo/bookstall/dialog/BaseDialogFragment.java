/*
 * Base dialog fragment that reports its outcome to the hosting activity when it is dismissed. The
 * activity must implement OnBaseDialogCallback, which is checked on attach. onCreate reads the
 * dialog id and an input bundle from the fragment arguments, and onDismiss sends the id, the
 * action field and resultData back. Subclasses set action and add entries to resultData before
 * dismissal. The input bundle travels back under KEY_INPUT_DATA, so the callback can match a
 * result to the input that produced it.
 */
package com.cyvevo.bookstall.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.cyvevo.bookstall.R;

	public class BaseDialogFragment extends DialogFragment  {

		/**---------------------------------------------------------------------------------------------------*/
		/**------------------------------------------- Constants ---------------------------------------------*/
		/**---------------------------------------------------------------------------------------------------*/

		public static final int	DLG_HAS_MOUNTS_FROM_FUTURE	= 0;
		public static final int DLG_OPDS_ADD_DIRECTORY		= 1;
		public static final int DLG_OPDS_EDIT_DIRECTORY		= 2;
		
		
		protected static final String	DLG_ID_KEY		= "dlgId";
		public static final String		KEY_INPUT_DATA	= "inputData";
		
		/**---------------------------------------------------------------------------------------------------*/
		/**--------------------------------------------- Vars  -----------------------------------------------*/
		/**---------------------------------------------------------------------------------------------------*/
		
		protected int				action;
		/**
		 * Read from the arguments in onCreate; getInt yields 0, which equals
		 * DLG_HAS_MOUNTS_FROM_FUTURE, when the key is absent.
		 */
		private int					dlgtId;
		
		private OnBaseDialogCallback	mOnBaseDrmDialogCallback;
		
		/**
		 * Created with the fragment, so it is never null when onDismiss sends it, even if a
		 * subclass adds nothing.
		 */
		protected Bundle			resultData		= new Bundle();
		
		/**----------------------------------------------------------------------------------------------------------*/
		/**---------------------------------------------  Methods -------------------------------------------------*/
		/**----------------------------------------------------------------------------------------------------------*/
		
		
		@Override public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Fails on attach rather than later in onDismiss, where the callback is needed.
			if(!(activity instanceof OnBaseDialogCallback))
				throw new RuntimeException("activity must implements OnBaseDialogFragment interface");
			mOnBaseDrmDialogCallback = (OnBaseDialogCallback)activity;
		}
		
		@Override public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			int theme;
			
			theme = R.style.Theme_Sherlock_Light_Dialog; 
			
			setStyle(DialogFragment.STYLE_NO_TITLE, theme);
			
			// The fragment must have been given arguments before creation; otherwise getArguments
			// returns null and this line throws.
			dlgtId = getArguments().getInt(DLG_ID_KEY);
			resultData.putBundle(KEY_INPUT_DATA, getArguments().getBundle(KEY_INPUT_DATA));
		}
		
		@Override public void onResume() {
			super.onResume();
		}
		
		@Override public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			// Runs on every dismissal, including cancel, so the activity also hears about dialogs
			// the user backed out of.
			mOnBaseDrmDialogCallback.onDialogResult(dlgtId, action, resultData);
		}

		
		/**---------------------------------------------------------------------------------------------------*/
		/**------------------------------------------- Interfaces --------------------------------------------*/
		/**---------------------------------------------------------------------------------------------------*/
		
		public interface OnBaseDialogCallback {
			void onDialogResult(int dlg, int action, Bundle resultData);
		}
	}
