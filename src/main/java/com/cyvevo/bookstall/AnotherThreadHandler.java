/*
 * Gives worker handlers a shared stop switch: once quit has run, sendMessageSelf posts nothing
 * more, and quit runs clearLastRequests, then onQuit, then ends the looper, at most once per
 * handler.
 */
package com.cyvevo.bookstall;

import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Base of the library's worker handlers. Each runs on its own looper, binds its services through
 * the UiHandler and is told of the activity's start, stop and quit.
 */
public abstract class AnotherThreadHandler extends Handler {
	protected final UiHandler mUiHandler;
	/**
	 * Volatile because quit and sendMessageSelf may run on different threads, and each must see
	 * the other's write on its next check.
	 */
	protected volatile boolean mQuited;

	protected AnotherThreadHandler(Looper looper, UiHandler uiHandler) {
		super(looper);
		mUiHandler = uiHandler;
	}

	protected void sendMessageSelf(int what, int arg1, int arg2, Object obj) {
		if (!mQuited) {
			Message.obtain(this, what, arg1, arg2, obj).sendToTarget();
		}
	}

	/** Drops the requests that were queued but not served yet. */
	public void clearLastRequests() {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	/** Called by the UiHandler just before one of this handler's services is unbound. */
	public void onPreUnbind(ServiceConnection serviceConnection) {
	}

	/** Releases the handler's resources; runs once, from quit. */
	protected abstract void onQuit();

	/** Stops serving for good: drops the queue, releases the services and ends the looper. */
	public void quit() {
		if (!mQuited) {
			mQuited = true;
			clearLastRequests();
			onQuit();
			getLooper().quit();
		}
	}
}
