/*
 * Empty reply type with no fields or methods.
 */
package com.cyvevo.bookstall.info;

public class ResponseGrouping {
}
