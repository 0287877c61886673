/*
 * Joins three listener interfaces so that one reference covers sorting, content context and view
 * type changes.
 */
package com.cyvevo.bookstall.interfaces;

public interface OptionListenersFacade extends OnFilterSortingChangeListeners, ContentContext.IReineterContentContextChangeListener, TypeViewContent.OnTypeViewContentChangeListener {}
