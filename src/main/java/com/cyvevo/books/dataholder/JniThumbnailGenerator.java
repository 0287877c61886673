/*
 * Creates native thumbnail generators and keeps one for each CoverSizes, counting client process
 * names for each size; a size's generator is freed when its last client leaves, and release frees
 * them all. A generate call with forOne false stores a new generator. A later addClient call can
 * only register a client for a size that already has a stored generator. After release, addClient,
 * removeClient and generate do nothing.
 */
package com.cyvevo.books.dataholder;

import android.text.TextUtils;

import com.cyvevo.books.GlobalUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class JniThumbnailGenerator {
	private Map<CoverSizes, Set<String>> mClients = new HashMap<CoverSizes, Set<String>>();
	private Map<CoverSizes, Integer> mPtrs = new HashMap<CoverSizes, Integer>();
	private boolean mWasReleased = false;

	/**
	 * Ignored when no generator is stored for the size. For example, generate(path, s, true)
	 * stores nothing, so a following addClient(name, s) adds no client.
	 */
	public void addClient(String processName, CoverSizes coverSizes) {
		if (!mWasReleased)
			synchronized (mPtrs) {
				if (mPtrs.containsKey(coverSizes)) {
					Set<String> csClients;
					if (mClients.containsKey(coverSizes))
						csClients = mClients.get(coverSizes);
					else {
						csClients = new HashSet<String>();
						mClients.put(coverSizes, csClients);
					}
					csClients.add(processName);
				}
			}
	}

	public void removeClient(String processName, CoverSizes coverSizes) {
		if (!mWasReleased)
			synchronized (mPtrs) {
				if (mPtrs.containsKey(coverSizes) && mClients.containsKey(coverSizes)) {
					Set<String> clients = mClients.get(coverSizes);
					clients.remove(processName);
					if (clients.isEmpty()) {
						mClients.remove(coverSizes);
						int ptr = mPtrs.remove(coverSizes);
						releseThumbnailGenerator0(ptr);
					}
				}
			}
	}

	/**
	 * Works on a copy of the map because removeClient(name, size) may remove entries from mClients
	 * while this loops.
	 */
	public void removeClient(String processName) {
		if (!TextUtils.isEmpty(processName)) {
			final Map<CoverSizes, Set<String>> copy = new HashMap<CoverSizes, Set<String>>(
					mClients);
			for (Entry<CoverSizes, Set<String>> ent : copy.entrySet()) {
				if (ent.getValue().contains(processName))
					removeClient(processName, ent.getKey());
			}
		}
	}

	/**
	 * When a generator for the size exists, it is reused and forOne is forced to false so it stays
	 * stored. Otherwise a generator is created; with forOne true it is freed after one thumbnail,
	 * and with forOne false it is stored. Returns null when creation yields 0.
	 */
	public synchronized byte[] generate(String bookPath, CoverSizes coverSizes,
			boolean forOne) {
		byte[] res = null;
		synchronized (mPtrs) {
		if (!mWasReleased) {
			boolean was = false;
			int ptr = 0;
			if (mPtrs.containsKey(coverSizes)) {
				ptr = mPtrs.get(coverSizes);
				forOne = false;
				was = true;
			} else
				ptr = createThumbnailGenerator0(coverSizes.w, coverSizes.h,
						GlobalUtils.getResourcesDir());
			if (ptr != 0) {
				res = createThumbnail0(ptr, bookPath);
				if (forOne) {
					releseThumbnailGenerator0(ptr);
				} else if (!was) {
					mPtrs.put(coverSizes, ptr);
				}
			}
		}
		}
		return res;
	}

	/**
	 * Copies the handles and clears both maps under the lock, then frees the handles outside it;
	 * the HashSet removes any duplicate handle values.
	 */
	public synchronized void release() {
		mWasReleased = true;
		final Collection<Integer> ptrs;
		synchronized (mPtrs) {
			ptrs = new HashSet<Integer>(mPtrs.values());
			mPtrs.clear();
			mClients.clear();
		}
		for (int ptr : ptrs)
			releseThumbnailGenerator0(ptr);
	}

	private native int createThumbnailGenerator0(int thumbnailWidth,
			int thumbnailHeight, String resourcesPath);

	private native byte[] createThumbnail0(int generatorPtr, String bookPath);

	private native void releseThumbnailGenerator0(int generatorPtr);
}
