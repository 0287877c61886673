/*
 * Opens the HTTP request for a CatalogTask on a pool thread and hands the result back through the
 * task interface. It registers its thread so cancellation can interrupt it, checks the interrupt
 * flag before each costly step, and sends authorization when the login and password produce one. A
 * stream is kept only for a 200 response with an allowed content type. The finally block reports
 * failure for any outcome other than a 401 or a kept stream.
 */
package com.cyvevo.opds.model.engine;

import android.text.TextUtils;
import android.util.Log;

import com.cyvevo.opds.util.StreamUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

public class ConnectionRunnable implements Runnable {

	static final int CONNECTION_FAILED = -1;
	static final int CONNECTION_STARTED = 0;
	static final int CONNECTION_COMPLETED = 1;

	private static final String TAG = ConnectionRunnable.class.getSimpleName();

	interface TaskRunnableConnectionMethods {

		public String getUrl();
		public String getLogin();
		public String getPassword();
		public InputStream getInputStream();
		public int getResponseCode();
		public String getContentType();
		public void setInputStream(InputStream inputStream, int responseCode, String contentType);
		public void handleConnectionState(int state);
		public void setConnectionThread(Thread thread);

	}

	final TaskRunnableConnectionMethods mConnectionTask;

	public ConnectionRunnable(TaskRunnableConnectionMethods connectionTask) {
		mConnectionTask = connectionTask;
	}

	@Override
	public void run() {
		// Moves the current Thread into the background
		mConnectionTask.setConnectionThread(Thread.currentThread());
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// A recycled task has a null stream and code 0, so the request normally runs. A task that
		// already holds a stream skips straight to finally.
		InputStream inputStream = mConnectionTask.getInputStream();
		int responseCode = mConnectionTask.getResponseCode();
		try {
			// Thread.interrupted also clears the flag, so each check consumes one interrupt.
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			if (inputStream == null) {
				mConnectionTask.handleConnectionState(CONNECTION_STARTED);
				try {
					HttpURLConnection httpConnection = StreamUtil.createConnection(mConnectionTask.getUrl());
					String auth = StreamUtil.getAuthorizationProperty(mConnectionTask.getLogin(), mConnectionTask.getPassword());
					if (!TextUtils.isEmpty(auth))
						httpConnection.setRequestProperty("Authorization", auth);
					httpConnection.setDoInput(true);
					if (Thread.interrupted()) {
						throw new InterruptedException();
					}
					httpConnection.connect();
					responseCode = httpConnection.getResponseCode();
					String contentType = httpConnection.getContentType();
					Log.d(TAG, "run - url: " + mConnectionTask.getUrl() + " responseCode: " + responseCode + " contentType: " + contentType);
					// A 200 with a refused content type still records the code and type but leaves
					// the stream null.
					if (responseCode == 200 && StreamUtil.permitContentType(contentType)) {
						if (Thread.interrupted())
							throw new InterruptedException();
						inputStream = httpConnection.getInputStream();
					}
					mConnectionTask.setInputStream(inputStream, responseCode, contentType);
					mConnectionTask.handleConnectionState(CONNECTION_COMPLETED);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			// Traced: an IOException before any response leaves the code at 0 and the stream null,
			// so CONNECTION_FAILED is sent. A 401 is skipped here because it already went to the
			// handler as CONNECTION_COMPLETED.
			if (responseCode != HttpURLConnection.HTTP_UNAUTHORIZED)
				if (inputStream == null || responseCode < HttpURLConnection.HTTP_OK)
					mConnectionTask.handleConnectionState(CONNECTION_FAILED);

			// Cleared so a later cancel does not interrupt a pool thread that has moved on to
			// other work.
			mConnectionTask.setConnectionThread(null);

			// Clears the Thread's interrupt flag
			Thread.interrupted();
		}

	}
}
