/*
 * An unchecked exception used to end a SAX parse early on purpose. In this package it is thrown at
 * the first entry of a catalog header and once an OpenSearch template is found.
 */
package com.cyvevo.opds.model.parser;

public class ForceStopThreadException extends RuntimeException {

	private static final long serialVersionUID = 514281152698677938L;

	public ForceStopThreadException() {
	}

	public ForceStopThreadException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public ForceStopThreadException(String detailMessage) {
		super(detailMessage);
	}

	public ForceStopThreadException(Throwable throwable) {
		super(throwable);
	}

}
