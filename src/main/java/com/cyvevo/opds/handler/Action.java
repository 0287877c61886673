/*
 * Unit of work that a Task runs on its handler's worker thread, returning T.
 */
package com.cyvevo.opds.handler;

public interface Action<T> {
	T execute(Task task) throws Exception;
}
