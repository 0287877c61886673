/*
 * Wraps a native key-to-bytes cache handle that the constructor creates. Each operation passes the
 * handle to its native counterpart. init sets a file path and a size limit in megabytes, and
 * creates the handle first if release had set it to 0. release frees the handle and sets it to 0,
 * and finalize frees a handle that is still set.
 */
package com.cyvevo.books.dataholder;

/**
 * Hash(key) -> object
 * 
 */
public class PbrlObjectsCache {
	private int cache_ptr = 0;
	private boolean init;

	public PbrlObjectsCache() {
		cache_ptr = create0();
	}

	public boolean init(String path, int maxMBytes) {
		if (cache_ptr == 0)
			cache_ptr = create0();
		init = init0(cache_ptr, path, maxMBytes);
		return init;
	}

	public boolean put(String key, byte[] data, int version) {
		return put0(cache_ptr, key, data, version);
	}

	public byte[] get(String key) {
		return get0(cache_ptr, key);
	}

	public boolean exist(String key) {
		return exist0(cache_ptr, key);
	}

	public boolean delete(String key) {
		return delete0(cache_ptr, key);
	}

	public boolean flash() {
		return flash0(cache_ptr);
	}

	/**
	 * Clearing the handle here stops finalize from freeing it again, and lets a later init create
	 * a new one.
	 */
	public void release() {
		if (cache_ptr != 0)
			release0(cache_ptr);
		init = false;
		cache_ptr = 0;
	}

	@Override
	protected void finalize() throws Throwable {
		if (cache_ptr != 0)
			release0(cache_ptr);
	}

	private native int create0();
	private native boolean init0(int cache_ptr, String filePath, int maxMBytes);
	private native boolean put0(int cache_ptr, String key, byte[] data, int version);
	private native byte[] get0(int cache_ptr, String key);
	private native boolean exist0(int cache_ptr, String key);
	private native boolean delete0(int cache_ptr, String key);
	private native boolean flash0(int cache_ptr);
	private native void release0(int cache_ptr);
}
