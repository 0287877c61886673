/*
 * Checked exception for an element that is absent from a searched array, as thrown by getLocation;
 * each constructor passes its message and cause straight to Exception.
 */
package com.cyvevo.util;

public class NotFoundElementException extends Exception {

	private static final long serialVersionUID = 8518453005403033215L;

	public NotFoundElementException() {
		super();
	}

	public NotFoundElementException(String detailMessage) {
		super(detailMessage);
	}

	public NotFoundElementException(Throwable throwable) {
		super(throwable);
	}

	public NotFoundElementException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}
}
