/*
 * Adds every element of a collection to an ArrayAdapter, calling addAll on Honeycomb and later and
 * falling back to one add call per element on older versions.
 */
package com.cyvevo.util;

import android.annotation.SuppressLint;
import android.os.Build;
import android.widget.ArrayAdapter;

import java.util.Collection;

public class AndroidMinVersionSupport {
	
	@SuppressLint("NewApi")
	public static <T> void addCollectionInAdapter(Collection<T> collection, ArrayAdapter<T> adapter){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			adapter.addAll(collection);
		}else{
			for(T t : collection){
				adapter.add(t);
			}
		}
	}
}
