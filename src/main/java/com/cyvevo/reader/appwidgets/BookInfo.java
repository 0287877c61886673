package com.cyvevo.reader.appwidgets;

import com.cyvevo.bookshelf.lib.BookT;

/**
 * The Class BookInfo.
 * 
 */
public class BookInfo {

	/** Whether the cover could not be generated. */
	boolean coverNoGenerated = false;

	/** The cover path. */
	String coverPath;

	/** The book. */
	BookT book;

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "coverPath = " + coverPath + " coverNoGenerated=" + coverNoGenerated + "\n book=" + book;
	}
}
