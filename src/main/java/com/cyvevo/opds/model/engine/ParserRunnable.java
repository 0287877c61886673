/*
 * Parses the stream that the connection step stored in the task, feeding SAX events to the task's
 * FeedHandler on a parser pool thread. It reports started before parsing and completed after it.
 * Failure is reported when the stream is null or when anything throws, including an interrupt
 * noticed before parsing.
 */
package com.cyvevo.opds.model.engine;

import android.util.Log;

import com.cyvevo.opds.model.parser.FeedHandler;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class ParserRunnable implements Runnable {

	static final int PARSER_FAILED = -1;
	static final int PARSER_STARTED = 0;
	static final int PARSER_COMPLETED = 1;

	private static final String TAG = ParserRunnable.class.getSimpleName();

	interface TaskRunnableParserMethods {

		public String getUrl();

		public InputStream getInputStream();

		public FeedHandler getOpdsHandler();

		public void handleParserState(int state);

		public void setParserThread(Thread thread);
	}

	final TaskRunnableParserMethods mParserTask;

	public ParserRunnable(TaskRunnableParserMethods parserTask) {
		mParserTask = parserTask;
	}

	@Override
	public void run() {
		// Moves the current Thread into the background
		mParserTask.setParserThread(Thread.currentThread());
		// Registers the thread first, so cancellation can interrupt it even before parsing begins.
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

		InputStream inputStream = mParserTask.getInputStream();
		try {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}

			if (inputStream != null) {
				mParserTask.handleParserState(PARSER_STARTED);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// remote feeds must not pull in external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = factory.newSAXParser();
				if (Thread.interrupted())
					throw new InterruptedException();
				parser.parse(inputStream, mParserTask.getOpdsHandler());
				mParserTask.handleParserState(PARSER_COMPLETED);
			} else {
				// A null stream means the connection step kept no body, for example because of a
				// refused content type.
				mParserTask.handleParserState(PARSER_FAILED);
			}
		} catch (Exception e) {
			// Every exception, including InterruptedException and SAX errors, is logged with the
			// URL and reported as PARSER_FAILED.
			Log.e(TAG, "run - " + e.getClass().getName() + " url: " + mParserTask.getUrl());
			e.printStackTrace();
			mParserTask.handleParserState(PARSER_FAILED);
		}

	}
}
