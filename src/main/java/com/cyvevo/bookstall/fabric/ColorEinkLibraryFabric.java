/*
 * Reuses the e-ink library screen unchanged: the constructor passes every dependency to the e-ink
 * parent, and getConfig returns whatever the parent returns.
 */
package com.cyvevo.bookstall.fabric;

import android.app.Activity;

import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.configs.Config;

public class ColorEinkLibraryFabric extends EinkLibraryFabric {


    public ColorEinkLibraryFabric(Activity activity, Preferences preferences, UiHandler handler, LibraryState libraryState) {
        super(activity, preferences, handler, libraryState);
    }

    @Override
    public Config getConfig() {
        return super.getConfig();
    }
}
