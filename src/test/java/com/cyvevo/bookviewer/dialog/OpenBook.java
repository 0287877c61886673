/*
 * Wraps a reader activity opened on a stored book together with its host, dialog manager and file,
 * for tests that drive the reader. Every way of opening ends in the private open, which closes all
 * dialogs and pumps, so a test starts on a bare page. The other members send input or commands and
 * then pump the host, and they look up dialogs and their widgets through the shared dialog
 * manager.
 */
package com.cyvevo.bookviewer.dialog;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import ch.garrebex.reader.Host;

import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderOpenTest;

import java.io.File;

/** A text book put into the storage and opened in the reader by a VIEW intent, as a file manager does. */
final class OpenBook {
	final Host host;
	final ReaderActivity reader;
	final DialogManager dialogs;
	final File file;

	private OpenBook(Host host, ReaderActivity reader, File file) {
		this.host = host;
		this.reader = reader;
		// Read once from the reader's frame, so an instance made by reopen holds the new reader's
		// manager.
		this.dialogs = reader.frame.dialogs;
		this.file = file;
	}

	static OpenBook open(String name) throws Exception {
		return open(ReaderOpenTest.book(name));
	}

	/** Opens the given book file, already in the storage. */
	static OpenBook open(File f) {
		Host host = Host.start();
		return open(host, ReaderOpenTest.open(host, f), f);
	}

	private static OpenBook open(Host host, ReaderActivity reader, File f) {
		OpenBook book = new OpenBook(host, reader, f);
		book.dialogs.closeAll();
		host.pump();
		return book;
	}

	/** Back closes the book (and the bars, if up); the book is then opened again. */
	OpenBook reopen() {
		// Presses Back until the activity is finishing or destroyed, since one press may only
		// close a bar.
		while (!reader.isFinishing() && !reader.isDestroyed()) {
			reader.onBackPressed();
			host.pump();
		}
		// Returns a new instance, because the old one still points at the closed reader.
		return open(host, ReaderOpenTest.open(host, file), file);
	}

	String location() {
		return ReaderOpenTest.location(reader);
	}

	/** Runs a command as a key, tap area or button sends it. */
	void cmd(String name) {
		reader.onAction(name);
		host.pump();
	}

	/** The dialog shown for the theme's id, or null. */
	ReaderDialog shown(String id) {
		ReaderDialog d = dialogs.getDialog(id);
		// A dialog the manager still holds but that is hidden counts as not shown.
		return d != null && d.isVisible() ? d : null;
	}

	/** Holds a finger on the page until the selection's context menu comes, then lifts it. */
	ContextDialog longPress(float x, float y) {
		long t = SystemClock.uptimeMillis();
		reader.frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// The finger stays down until the menu appears. The up event then carries the current
		// time, after the wait, as its event time.
		assertTrue("context menu", host.pumpUntil(() -> shown("context_dialog") != null, 5000));
		reader.frame.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		host.pump();
		return (ContextDialog) shown("context_dialog");
	}

	/** The config of the dialog's widget that has the given value for the key. */
	static BaseConfig config(ReaderDialog dlg, String key, String value) {
		// Matching with value.equals means a widget without the key (null) never matches. When no
		// widget has the value, the test fails with the value as its message.
		for (BaseConfig wcfg : dlg.getConfig().getList("widgets"))
			if (value.equals(wcfg.getString(key, null)))
				return wcfg;
		throw new AssertionError(value);
	}

	/** The view of that widget. */
	View widget(ReaderDialog dlg, String key, String value) {
		return dialogs.getWidgetOf(config(dlg, key, value)).getContentView();
	}

	void click(ReaderDialog d, int id) {
		View v = d.getContentView().findViewById(id);
		// Checks enabled first, so a click on a disabled control fails the test.
		assertTrue("enabled", v.isEnabled());
		v.performClick();
		host.pump();
	}
}
