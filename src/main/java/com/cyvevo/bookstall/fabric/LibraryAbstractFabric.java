/*
 * Base for library screens: it stores the activity, preferences, library state and UI handler,
 * gets a layout inflater from the activity, and registers itself with the UI handler during
 * construction. It tracks the current content context and a set of contexts marked as waiting for
 * reinitialization, which callers mark, check and clear. Subclasses supply the behavior handler,
 * config, supported and starting contexts, back and quit handling and view-type changes.
 * Lifecycle, action, size and context-switch hooks have empty or false defaults here.
 */
package com.cyvevo.bookstall.fabric;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;

import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.behavior.BaseEventBehaviorHandler;
import com.cyvevo.bookstall.configs.Config;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

import java.util.Set;
import java.util.TreeSet;

public abstract class LibraryAbstractFabric implements ContentContext.IReineterContentContextChangeListener,
		TypeViewContent.OnTypeViewContentChangeListener {
	/**
	 * The current context, starting at LIBRARY_DISPLAY; subclasses change it when they handle
	 * reinitContentContext.
	 */
	protected ContentContext mContentContext = ContentContext.LIBRARY_DISPLAY;
	/**
	 * A TreeSet keeps marked contexts in enum declaration order, ignores duplicates and throws
	 * NullPointerException on null.
	 */
	protected Set<ContentContext> mWaitReinitContentContexts = new TreeSet<ContentContext>();
	protected Activity mActivity;
	protected Preferences mPreferences;
	protected LibraryState mLibraryState;
	protected LayoutInflater mInflater;
	protected UiHandler mUiHandler;

	protected LibraryAbstractFabric(Activity activity, Preferences preferences, UiHandler handler,
			LibraryState libraryState) {
		this.mActivity = activity;
		this.mPreferences = preferences;
		this.mLibraryState = libraryState;
		// Obtained before subclass constructors run, so they can inflate layouts at once.
		this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mUiHandler = handler;
		// Registration happens before any subclass constructor body runs, so the UI handler holds
		// this object before subclass views exist.
		mUiHandler.setLibraryFabric(this);
	}

	public abstract BaseEventBehaviorHandler getBehaviorHandler();

	public abstract Config getConfig();

	public abstract ContentContext[] getContentContextSupport();

	public abstract ContentContext getStartedContentContext();

	public abstract void endInitialization();

	public abstract void onQuit();
	public abstract boolean onBackPressed();

	@Override
	public abstract void onTypeViewContentChange(TypeViewContent typeViewContent);

	public void onConfigurationChanged(Configuration currentConfig) {
	}

	/**
	 * Marking an already marked context changes nothing; removing one that is not marked is a
	 * no-op.
	 */
	public void addWaitingReinitContentContext(ContentContext cc) {
		mWaitReinitContentContexts.add(cc);
	}

	public boolean isNeedToReinitContentContext(ContentContext cc) {
		return mWaitReinitContentContexts.contains(cc);
	}

	public void removeWaitingReinitContentContext(ContentContext cc){
		mWaitReinitContentContexts.remove(cc);
	}
	
	/**
	 * Default ignores context switches; subclasses that show several contexts override it.
	 */
	@Override
	public void reinitContentContext(ContentContext contentContext) {

	}

	/**
	 * Default returns false to report that the size was not applied; the e-ink subclass returns
	 * true.
	 */
	public boolean setSizeAdapter(int size, ContentContext contentContext, boolean invalidate) {
		return false;
	}

	/**
	 * Lifecycle and action hooks are no-ops here; subclasses may override them.
	 */
	public void onPause() {

	}

	public void onResume() {

	}

	public void onHandleAction(int actionType, Bundle bundle) {

	}
}
