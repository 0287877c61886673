/*
 * Two launch modes for the library, carrying no data of their own.
 */
package com.cyvevo.bookstall;

/**
 * How the library was started: the full shelf, or picking a book for a launcher shortcut.
 */
public enum LibraryState {
	FULL_STATE, CREATE_SHORTCUT
}
