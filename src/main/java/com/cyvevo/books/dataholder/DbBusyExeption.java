/*
 * Checked exception without message or fields; only its type carries meaning.
 */
package com.cyvevo.books.dataholder;

public class DbBusyExeption extends Exception {
	private static final long serialVersionUID = 1981470882258473920L;

}
