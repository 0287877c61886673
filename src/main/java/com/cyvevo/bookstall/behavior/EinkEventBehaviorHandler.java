/*
 * Hands out a Stack for thumbnail work but takes elements from its bottom, so thumbnails come out
 * first-in first-out. An empty collection yields null, and any collection that is not a Stack
 * fails the cast with ClassCastException.
 */
package com.cyvevo.bookstall.behavior;

import android.app.Activity;

import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.Collection;
import java.util.Stack;

public class EinkEventBehaviorHandler extends BaseEventBehaviorHandler{
	
	public EinkEventBehaviorHandler(Activity activity, ContentContext contentContext) {
		super(activity, contentContext);
		}

	@Override
	public <T>Collection<T> getSynchronizedCollectionForThumbs(){
		return(Collection<T>)new Stack<T>();
		}
	
	@Override
	public <T>T getNextAndRemoveElementForThumb(Collection<T> col){
		return(col.isEmpty())? null: ((Stack<T>)col).remove(0);
		}
	}
