/*
 * An unchecked exception thrown by the feed handlers when the parsing thread has been interrupted,
 * so the SAX parse unwinds at its next callback.
 */
package com.cyvevo.opds.model.parser;

public class InterraptedThreadException extends RuntimeException {

	private static final long serialVersionUID = -7802829304860095021L;

	public InterraptedThreadException() {
	}

	public InterraptedThreadException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InterraptedThreadException(String detailMessage) {
		super(detailMessage);
	}

	public InterraptedThreadException(Throwable throwable) {
		super(throwable);
	}

}
