/*
 * Runs queued tasks one at a time on a single worker thread that the constructor starts. Blocking
 * calls (execute, executeAndGet) enqueue the task, wake the worker and wait on the task's latch;
 * post enqueues and returns, and the task goes back to the pool once it has run. On each pass the
 * worker takes from the blocking queue before the posted one. cancelAll and quite wake blocked
 * callers by canceling their tasks, and posted tasks still queued are dropped.
 */
package com.cyvevo.opds.handler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

public class TaskHandler implements Runnable {
	private Queue<Task> taskQueue;
	private Queue<Task> taskExecuteQueue;
	private Queue<Task> taskAsyncExecuteQueue;
	private CountDownLatch mCancelLatch;
	private Task currentTask;
	private Thread mThread;
	private volatile boolean mQuit;

	public TaskHandler() {
		taskQueue = new ConcurrentLinkedQueue<Task>();
		taskExecuteQueue = new ConcurrentLinkedQueue<Task>();
		taskAsyncExecuteQueue = new ConcurrentLinkedQueue<Task>();
		mThread = new Thread(this);
		mThread.start();
	}

	@Override
	public void run() {
		while (true) {
			if (taskExecuteQueue.size() == 0 && taskAsyncExecuteQueue.size() == 0) {
				synchronized (mThread) {
					try {
						// Checked again inside the lock because post and execute notify while
						// holding it, so a task offered between the two checks is not missed.
						if (taskExecuteQueue.size() == 0 && taskAsyncExecuteQueue.size() == 0) {
							mThread.wait();
						}
					} catch (InterruptedException e) {
						// Restoring the flag lets the check below end the loop after quite.
						Thread.currentThread().interrupt();
					}
				}
				if (Thread.interrupted()) {
					return;
				}
			} else {
				// Non-null only while cancelAll is draining the queues; waiting on it keeps the
				// worker from taking a task that is being canceled.
				CountDownLatch cancelLatch = mCancelLatch;
				if (null != cancelLatch) {
					try {
						cancelLatch.await();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (Thread.interrupted()) {
						return;
					}
				}

				currentTask = taskExecuteQueue.poll();
				if (null != currentTask) {
					// Interrupted by quite: canceling the task wakes its blocked caller, which
					// would otherwise wait forever.
					if (Thread.interrupted()) {
						currentTask.cancel();
						return;
					}
					currentTask.executeInThread();
				} else {
					currentTask = taskAsyncExecuteQueue.poll();
					if (null != currentTask) {
						if (Thread.interrupted()) {
							return;
						}
						currentTask.executeInThread();
					}
				}
				currentTask = null;
			}
		}
	}

	/**
	 * Stops the worker thread; tasks still queued are never run. Their blocked callers, and those
	 * of blocking calls made afterwards, wake as canceled.
	 */
	public void quite() {
		mQuit = true;
		mThread.interrupt();
		cancelAll();
	}

	/**
	 * Reuses a pooled task when one is free; the pool grows only through recycleTask and is
	 * emptied by cancelAll.
	 */
	public Task obtainTask(int what) {
		Task task = taskQueue.poll();
		if (null == task) {
			task = new Task();
		}
		task.what = what;
		task.taskHandler = this;
		return task;
	}

	protected void recycleTask(Task task) {
		task.recycle();
		taskQueue.offer(task);
	}

	public void post(final Task task) {
		if (null != task) {
			task.callback = new Task.Callback() {
				@Override
				public void onCompleted(Task callbackTask) {
					recycleTask(callbackTask);
				}
			};
			taskAsyncExecuteQueue.offer(task);
			synchronized (mThread) {
				mThread.notifyAll();
			}
		}
	}

	public void execute(final Task task) throws Exception {
		if (null != task) {
			task.latch = new CountDownLatch(1);
			task.callback = new Task.Callback() {
				@Override
				public void onCompleted(Task task) {
					task.latch.countDown();
				}
			};
			taskExecuteQueue.offer(task);
			synchronized (mThread) {
				mThread.notifyAll();
			}
			// After quite the worker has stopped, so the task is canceled at once to release the
			// latch below.
			if (mQuit) {
				task.cancel();
			}
			try {
				task.latch.await();
			} catch (InterruptedException e) {
				task.latch.countDown();
				throw new InterruptedException();
			}
			try {
				if (null != task.exception) {
					throw task.exception;
				}
			} finally {
				// A canceled task is kept out of the pool because cancel can release this caller
				// while the worker is still running it.
				if (!task.canceled) {
					recycleTask(task);
				}
			}
		}
	}

	public Object executeAndGet(final Task task) throws Exception {
		if (null != task) {
			task.latch = new CountDownLatch(1);
			task.callback = new Task.Callback() {
				@Override
				public void onCompleted(Task task) {
					task.latch.countDown();
				}
			};
			taskExecuteQueue.offer(task);
			synchronized (mThread) {
				mThread.notifyAll();
			}
			if (mQuit) {
				task.cancel();
			}
			try {
				task.latch.await();
			} catch (InterruptedException e) {
				task.latch.countDown();
				throw new InterruptedException();
			}
			try {
				// A canceled task returns null, and any exception it stored is not rethrown.
				if (!task.canceled) {
					if (null != task.exception) {
						throw task.exception;
					}
					return task.result;
				}
			} finally {
				if (!task.canceled) {
					recycleTask(task);
				}
			}
		}
		return null;
	}

	public void cancelAll() {
		Task runningTask = currentTask;
		if (null != runningTask) {
			runningTask.cancel();
		}
		if (null != mCancelLatch) {
			mCancelLatch.countDown();
		}
		// A fresh latch makes the worker pause at its next pass while the queues are emptied;
		// counting it down and clearing it afterwards lets the worker resume.
		mCancelLatch = new CountDownLatch(1);
		while (taskExecuteQueue.size() > 0) {
			Task task = taskExecuteQueue.poll();
			task.cancel();
		}
		taskAsyncExecuteQueue.clear();
		taskQueue.clear();
		mCancelLatch.countDown();
		mCancelLatch = null;
	}
}
