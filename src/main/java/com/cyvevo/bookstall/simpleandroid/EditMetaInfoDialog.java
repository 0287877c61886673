/*
 * Shows a dialog for editing a cached book's title, author, description and publisher, and writes
 * back only the fields whose text changed. The book comes from the UI handler's cache, looked up
 * by the context name and position stored in the arguments. Title and author are filled in
 * directly. Description and publisher are requested from the single-book updater and arrive later
 * through mHandler. On apply, each field is compared with the value first shown, and changed ones
 * go to setTag before the dialog closes. onAttach must run before onCreate, because the cache
 * lookup needs mUiHandler.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.info.GetTagCallbackHandlerObject;
import com.cyvevo.bookstall.info.SingleBookUpdater;
import com.cyvevo.bookstall.interfaces.ContentContext;

public class EditMetaInfoDialog extends SherlockDialogFragment implements View.OnClickListener{

	/**
	 * Each code matches the what passed in a GetTagCallbackHandlerObject in onCreateView, so
	 * handleMessage can tell which tag reply arrived.
	 */
	private static final int MSG_GETTAG_ANNOTATION = 1101;
	private static final int MSG_GETTAG_PUBLISHER = 1102;
	
	private final static String TAG = EditMetaInfoDialog.class.getSimpleName();

	private EditText mTitleEdit;
	private EditText mAuthorEdit;
	private EditText mDescriptionEdit;
	private EditText mPublisherEdit;
	
	private BookT mBookT;
	private String mOldTitle;
	private String mOldAuthor;
	private String mOldDescription;
	private String mOldPublisher;
	private UiHandler mUiHandler;
	
	/**
	 * Replies store the loaded value as the baseline that onClick compares against, then show it
	 * in the field; the no-argument constructor binds the handler to the looper of the thread
	 * creating the fragment.
	 */
	private Handler mHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
				case MSG_GETTAG_ANNOTATION:{
					GetTagCallbackHandlerObject callbackHandlerObj = (GetTagCallbackHandlerObject) msg.obj;
					mOldDescription = (String)callbackHandlerObj.msgCallbackObj;
					mDescriptionEdit.setText(mOldDescription);
					break;
				}
				case MSG_GETTAG_PUBLISHER:{
					GetTagCallbackHandlerObject callbackHandlerObj = (GetTagCallbackHandlerObject) msg.obj;
					mOldPublisher = (String)callbackHandlerObj.msgCallbackObj;
					mPublisherEdit.setText(mOldPublisher);
					break;
				}
				default:
					break;
    		}
    	}
    };
	
	/**
	 * Only the enum name and position are stored, so a recreated fragment can rebuild the lookup
	 * through ContentContext.valueOf in getBookT.
	 */
	public static EditMetaInfoDialog newInstance(ContentContext contentContext,int position){
		EditMetaInfoDialog dlg = new EditMetaInfoDialog();
		Bundle args = new Bundle();
		args.putString("contentContext", contentContext.name());
		args.putInt("position", position);
		dlg.setArguments(args);
		
		return dlg;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host is assumed to be LibraryActivity, otherwise the cast fails; mUiHandler must be
		// set here because onCreate reads the cache through it.
		mUiHandler = ((LibraryActivity)getSherlockActivity()).getUiHandler();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.BookstallTheme);
		
		// Can be null when the cache holds nothing at that position; then all fields stay empty
		// and every save is skipped.
		mBookT = getBookT();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setTitle(getString(R.string.edit_meta_info_dlg_title));
		
		View v = inflater.inflate(R.layout.sa_edit_meta_info_dlg, null);
		mTitleEdit = (EditText)v.findViewById(R.id.title_meta_edit);
		mAuthorEdit = (EditText)v.findViewById(R.id.author_meta_edit);
		mDescriptionEdit = (EditText)v.findViewById(R.id.description_meta_edit);
		mPublisherEdit = (EditText)v.findViewById(R.id.publisher_meta_edit);
		v.findViewById(R.id.close_btn).setOnClickListener(this);
		v.findViewById(R.id.apply_btn).setOnClickListener(this);
		
		if(mBookT!=null){
			SingleBookUpdater updater = mUiHandler.getSingleBookUpdater();
			
			mOldTitle = mBookT.getTitle();
			mTitleEdit.setText(mOldTitle);
			
			mOldAuthor = mBookT.getAuthor();
			mAuthorEdit.setText(mOldAuthor);		
			
			// Each request carries mHandler and its message code, so the reply is routed back into
			// the matching handleMessage case.
			updater.getTag(new GetTagCallbackHandlerObject(mBookT,BookTags.TAG_ANNOTATION,mHandler,MSG_GETTAG_ANNOTATION,"annotation"));
			updater.getTag(new GetTagCallbackHandlerObject(mBookT,BookTags.TAG_PUBLISHER,mHandler,MSG_GETTAG_PUBLISHER,"publisher"));
			
		}
		
		
		
		return v;
	}
	
	private BookT getBookT(){
		// A missing position reads as -1.
		int position = getArguments().getInt("position",-1);
		ContentContext contentContext = ContentContext.valueOf(getArguments().getString("contentContext"));
		
		return mUiHandler.getBookFromCache(contentContext, position);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if(R.id.close_btn==id){
			dismiss();
		}
		else if(R.id.apply_btn==id){
			saveMetaInfo(mBookT, BookTags.TAG_TITLE, mOldTitle, mTitleEdit.getText().toString());
			
			saveMetaInfo(mBookT, BookTags.TAG_AUTHORS, mOldAuthor, mAuthorEdit.getText().toString());
			
			// The baseline is null until the reply arrives, so "" is used instead; an untouched
			// empty field then equals "" and is not written, while typed text such as "x" is.
			saveMetaInfo(mBookT, BookTags.TAG_ANNOTATION,mOldDescription==null ? "" : mOldDescription, mDescriptionEdit.getText().toString());
			
			saveMetaInfo(mBookT, BookTags.TAG_PUBLISHER,mOldPublisher==null ? "" : mOldPublisher, mPublisherEdit.getText().toString());
			
			dismiss();
		}
	}

	/**
	 * Returns true only when setTag was called; for example, oldText "Dune" and newText "Dune"
	 * write nothing and return false. Callers here ignore the result.
	 */
	private boolean saveMetaInfo(BookT book,BookTags tag,String oldText,String newText) {
		Log.i(TAG,"saveMetaInfo---- tag: "+tag+" oldText: "+
				oldText+" newText: "+newText);
		boolean saved = false;
		
		if(newText!=null && !newText.equals(oldText) && book!=null){
			mUiHandler.getSingleBookUpdater().setTag(book, tag, newText);
			
			saved = true;
		}
		
		return saved;
	}	
}
