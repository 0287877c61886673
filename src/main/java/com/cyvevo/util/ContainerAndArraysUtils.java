package com.cyvevo.util;

import java.util.ArrayList;
import java.util.List;

public class ContainerAndArraysUtils {


	/**
	 * Method returns index of element in array.
	 * Compare by {@link Object#equals(Object)}
	 * Notes for objects should define their own function 
	 * equals (@see {@link Object#equals(Object)})
	 * 
	 * @param array a search array
	 * @param t search element
	 * @return index of the element's first occurrence in array
	 * @throws NotFoundElementException if element is absent
	 */
	public static <T> int getLocation(T[]array, T t) throws NotFoundElementException {
		// The array and its elements must be non-null; a null element throws NullPointerException.
		int len = array.length;
		
		for(int i = 0; i < len; ++i){
			// Equality is called on the array element, so a null search value returns a match only
			// if some element equals null.
			if (array[i].equals(t)){
				return i;
			}
		}
		
		throw new NotFoundElementException ("element in array not found");

	}
	
	
	/**
	 * Returns a mutable ArrayList, so callers may add more elements.
	 */
	public static <T> List<T> getOneElementList(T t){
		List<T> elems = new ArrayList<T>();
		elems.add(t);
		return elems;
	}

}
