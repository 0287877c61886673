/*
 * Feature set for the standard Android variant: action bar and favorites enabled, rating disabled.
 */
package com.cyvevo.bookstall.configs;

public class SimpleAndroidConfig implements Config {

	@Override
	public boolean supportActionBar() {
		return true;
	}

	@Override
	public boolean isNeedRating() {
		return false;
	}

	@Override
	public boolean isNeedFavorites() {
		return true;
	}

}
