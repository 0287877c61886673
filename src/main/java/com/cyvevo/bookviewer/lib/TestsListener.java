/*
 * Lets a caller thread drive the reader synchronously. Each open or close method starts an action,
 * then waits on this object's monitor. The wait ends when a notify method called from another
 * thread records the matching state and calls notifyAll, or when the timeout runs out. The two
 * sides share is_doc_open, is_doc_error, the pending params and the current frame.
 */
package com.cyvevo.bookviewer.lib;

import android.os.Handler;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderFrame;

@SuppressWarnings("unused")
public class TestsListener {
	private final JniWrapper jdev;
	private DisplayParams params;
	private boolean is_doc_open;
	private boolean is_doc_error;
	private ReaderFrame frame;
	
	public TestsListener(JniWrapper jdev) {
		this.jdev = jdev;
	}
	
	
	public final boolean isDocOpen() { return is_doc_open; }
	public final boolean isDocError() { return is_doc_error; }
	public final void clearDocError() { is_doc_error = false; }
	
	
	/**
	 * Library start and stop and document close mark the document as not open. A load error sets
	 * the error flag and then falls through, so a failed load also counts as open and wakes
	 * waiters; callers check isDocError to tell the two apart.
	 */
	public synchronized void notifyStateChange(StateChange sc) {
		switch(sc) {
		case SC_EXT_LIB_START:
		case SC_EXT_LIB_STOP:
		case SC_DOCUMENT_CLOSED:
		case SC_READER_LIB_STOP:
			is_doc_open = false;
			notifyAll();
			break;
		case SC_DOCUMENT_LOAD_ERROR:
			is_doc_error = true;
		case SC_DOCUMENT_LOADED:
			is_doc_open = true;
			notifyAll();
			break;
		}
	}

	public void notifyError(ErrLevel lvl, ErrSource src, String message) {
	}

	/**
	 * Returns true at once if a document is already open, without reopening it.
	 */
	public synchronized boolean openDocument(String path, int timeout) {
		if(is_doc_open && jdev.getDocument() != null && jdev.getDocument().isOpen()) return true;
		clearDocError();
		// Negative timeouts become 0, and Object.wait(0) waits with no limit. So with 0 the method
		// blocks until the first notification, then gives up if the document is still closed.
		if (timeout < 0) timeout = 0;
		if (!jdev.openDocument(path)) return false;
		long last_time = 0;
		// The first pass fixes a deadline and later passes wait only for what remains. For
		// example, timeout 1000 at time 5000 gives deadline 6000, and a spurious wake at 5400
		// waits again for 600.
		for (long curr_time = System.currentTimeMillis();; curr_time = System.currentTimeMillis()) {  
			if (last_time == 0) last_time = curr_time + timeout;
			else {
				timeout = (int)(last_time - curr_time);
				if (timeout < 0) timeout = 0;
			}
			try { 
				wait(timeout);
				if (is_doc_open) break;
				// Loops only while the deadline lies ahead. A timeout or an interrupt falls
				// through to return false.
				if (last_time > (curr_time = System.currentTimeMillis())) continue;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		return true;
	}

	public synchronized boolean closeDocument(int timeout) {
		clearDocError();
		// Nothing to do when no document is open and the wrapper holds none.
		if (!is_doc_open && jdev.getDocument() == null) return true;
		if (timeout < 0) timeout = 0;
		if (!jdev.closeDocument()) return false;
		long last_time = 0;
		for (long curr_time = System.currentTimeMillis();; curr_time = System.currentTimeMillis()) {  
			if (last_time == 0) last_time = curr_time + timeout;
			else {
				timeout = (int)(last_time - curr_time);
				if (timeout < 0) timeout = 0;
			}
			try { 
				wait(timeout);
				if (!is_doc_open) break;
				if (last_time > (curr_time = System.currentTimeMillis())) continue;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}

	/**
	 * Only the exact params object passed to openPrimaryView ends its wait. Clearing params
	 * signals completion, and ok decides the error flag.
	 */
	public synchronized void notifyPrimaryView(DisplayParams params, boolean ok) {
		if (this.params != null && params == this.params) {
			this.params = null;
			is_doc_error = !ok;
			notifyAll();
		}
	}

	
	/**
	 * Needs a frame already delivered by notifyFrameChanged, whose activity handler receives the
	 * request.
	 */
	public synchronized boolean openPrimaryView(DisplayParams params, int timeout) {
		if (frame == null || params == null) return false;
		if (timeout < 0) timeout = 0;
		clearDocError();
		this.params = params;
		Handler h = frame.ract.handler;
		// MSG_CREATE_VIEW_WITH_PARAMS carries params to the frame's handler; the reply comes back through
		// notifyPrimaryView(), which sets params to null.
		h.sendMessage(h.obtainMessage(ReaderActivity.MSG_CREATE_VIEW_WITH_PARAMS, params));
		long last_time = 0;
		for (long curr_time = System.currentTimeMillis();; curr_time = System.currentTimeMillis()) {  
			if (last_time == 0) last_time = curr_time + timeout;
			else {
				timeout = (int)(last_time - curr_time);
				if (timeout < 0) timeout = 0;
			}
			try { 
				wait(timeout);
				// Success is detected when notifyPrimaryView has cleared the pending params.
				if (this.params == null) return true;
				if (last_time > (curr_time = System.currentTimeMillis())) continue;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		}
		return false;
	}

	public synchronized void notifyFrameChanged(ReaderFrame frame) {
		this.frame = frame;
		notifyAll();
	}


	/**
	 * A frame counts as ready only once its full-screen rectangle is non-empty, that is, after it
	 * has been laid out.
	 */
	public synchronized ReaderFrame openReaderFrame(int timeout) {
		if (frame != null && !frame.full_scrn_rect.isEmpty()) return frame;
		if (timeout < 0) timeout = 0;
		clearDocError();
		long last_time = 0;
		for (long curr_time = System.currentTimeMillis();; curr_time = System.currentTimeMillis()) {  
			if (last_time == 0) last_time = curr_time + timeout;
			else {
				timeout = (int)(last_time - curr_time);
				if (timeout < 0) timeout = 0;
			}
			try { 
				wait(timeout);
				if (frame != null && !frame.full_scrn_rect.isEmpty()) return frame;
				if (last_time > (curr_time = System.currentTimeMillis())) continue;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			break;
		}
		return null;
	}


}
