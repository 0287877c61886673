/*
 * Base for per-device behaviour handlers that supply the container for queued cover thumbnail work
 * and pick which element comes out next. Cover bitmaps pass through onRawCoverBitmapObtained
 * unchanged unless a subclass overrides it. The held content context is replaced whenever a
 * different one is reported.
 */
package com.cyvevo.bookstall.behavior;

import android.app.Activity;
import android.graphics.Bitmap;

import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.Collection;

public abstract class BaseEventBehaviorHandler implements ContentContext.IReineterContentContextChangeListener{
	
	protected Activity mActivity;
	protected ContentContext mContentContext;
	
	public BaseEventBehaviorHandler(Activity activity, ContentContext contentContext){
		mActivity = activity;
		mContentContext=contentContext;
	}
	
	public
	synchronized
	Bitmap onRawCoverBitmapObtained(Bitmap rawTransform){
		return rawTransform;
		}
	
	public
	abstract <T> Collection<T> getSynchronizedCollectionForThumbs();
	
	public
	abstract <T> T getNextAndRemoveElementForThumb(Collection<T> col);

	@Override
	public void reinitContentContext(ContentContext newone) {
		if(mContentContext != newone)
			mContentContext = newone;
	}

}
