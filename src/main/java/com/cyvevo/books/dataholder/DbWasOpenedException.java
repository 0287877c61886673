/*
 * Checked exception holding only an optional message; callers catch it by type.
 */
package com.cyvevo.books.dataholder;

public class DbWasOpenedException extends Exception {
	private static final long serialVersionUID = -8577285374192672575L;
	
	public DbWasOpenedException() {
	}
	
	/**
	 * @param msg
	 */
	public DbWasOpenedException(String msg) {
		super(msg);
	}
}
