/*
 * Callback that builds a result of type R from a view.
 */
package com.cyvevo.bookviewer.lib;

public interface ScrViewInitializer<R> {
    R initialize(ScrView rview);
}
