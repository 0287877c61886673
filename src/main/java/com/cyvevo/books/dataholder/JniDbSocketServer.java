/*
 * Keeps one native socket server handle, where 0 means not listening, together with a set of
 * client process names. The server is released when the last name is removed. Calling startListen
 * twice without a release throws DbSocketWasCreatedException.
 */
package com.cyvevo.books.dataholder;

import java.util.HashSet;
import java.util.Set;

public class JniDbSocketServer {
	private Set<String> mProcessNameSocketClients = new HashSet<String>();
	private int db_socket_ptr = 0;
	public JniDbSocketServer() {
	}

	public void addClient(String procName){
		mProcessNameSocketClients.add(procName);
	}

	/**
	 * Releases the server whenever the set ends up empty, even when the name was not in it.
	 */
	public void removeClient(String procName){
		mProcessNameSocketClients.remove(procName);
		if (mProcessNameSocketClients.isEmpty()) {
			release();
		}
	}

	public synchronized boolean serverWork() {
		return db_socket_ptr != 0;
	}

	public synchronized void release(){
		if (db_socket_ptr != 0) {
			releseSocketServer0(db_socket_ptr);
		}
		db_socket_ptr = 0;
	}


	public synchronized boolean startListen(String path,
			String dbPath) throws DbSocketWasCreatedException {
		if (db_socket_ptr != 0) {
			throw new DbSocketWasCreatedException();
		}
		// A zero result leaves the handle at 0, so startListen can be called again.
		db_socket_ptr = startListenFileServer0(path, dbPath);
		return db_socket_ptr != 0;
	}


	private native int startListenFileServer0(String path, String dbPath);

	private native void releseSocketServer0(int db_socket_ptr);

}
