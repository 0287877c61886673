/*
 * Uses a Stack for thumbnail work and pops its top, so the most recently queued thumbnail is
 * handled first. An empty collection yields null, and any collection that is not a Stack fails the
 * cast with ClassCastException.
 */
package com.cyvevo.bookstall.behavior;

import android.app.Activity;

import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.Collection;
import java.util.Stack;

public class SimpleAndroidBehaviorHandler extends BaseEventBehaviorHandler{

	public SimpleAndroidBehaviorHandler(Activity activity, ContentContext contentContext) {
		super(activity, contentContext);
		}

	@Override
	public <T>T getNextAndRemoveElementForThumb(Collection<T> col){
		return(col.isEmpty())? null: ((Stack<T>)col).pop();
		}
	
	@Override
	public <T>Collection<T> getSynchronizedCollectionForThumbs(){
		return(Collection<T>)new Stack<T>();
		}
}
