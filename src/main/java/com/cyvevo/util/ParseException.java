package com.cyvevo.util;

public class ParseException extends RuntimeException {
    /**
     * The response string attached to the exception.
     */
    public String response;
    /**
     * Package-private constructor, so only classes in this package can throw it with a response.
     */
    ParseException(String response) { this.response = response; }
}
