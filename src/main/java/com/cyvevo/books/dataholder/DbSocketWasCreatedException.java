/*
 * Checked exception with no state beyond an optional detail message handed to Exception.
 */
package com.cyvevo.books.dataholder;

public class DbSocketWasCreatedException extends Exception {
	private static final long serialVersionUID = -7541253400885255788L;
	
	public DbSocketWasCreatedException() { }

	/**
	 * @param detailMessage
	 */
	public DbSocketWasCreatedException(String detailMessage) {
		super(detailMessage);
	}
	
}
