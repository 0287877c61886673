/*
 * Carries one unit of work through a TaskHandler: the action, its result or exception, the cancel
 * flag and the latch a blocked caller waits on. Tasks come from obtainTask and go back to its pool
 * once they are done.
 */
package com.cyvevo.opds.handler;

import java.util.concurrent.CountDownLatch;

public class Task {
	int what;
	public Action<?> action;
	TaskHandler taskHandler;
	CountDownLatch latch;
	volatile Object result;
	volatile Exception exception;
	boolean canceled;
	Callback callback;

	/**
	 * Runs on the worker thread; the callback fires even when the task was canceled or failed, so
	 * a waiting caller still wakes.
	 */
	protected void executeInThread() {
		if (null != action) {
			try {
				if (!canceled) {
					result = action.execute(this);
				}
			} catch (Exception e) {
				// kept for the waiting caller, which rethrows it
				exception = e;
			} finally {
				if (null != callback) {
					callback.onCompleted(this);
				}
			}
		}
	}

	void recycle() {
		what = 0;
		taskHandler = null;
		latch = null;
		action = null;
		result = null;
		exception = null;
		callback = null;
		canceled = false;
	}

	public void post() {
		taskHandler.post(this);
	}

	public void execute() throws Exception {
		taskHandler.execute(this);
	}

	public Object executeAndGet() throws Exception {
		return taskHandler.executeAndGet(this);
	}

	public void cancel() {
		canceled = true;
		if (null != latch) {
			latch.countDown();
		}
	}

	public interface Callback {
		void onCompleted(Task task);
	}
}
