/*
 * Feature set for the Eink variant: no action bar, no rating, favorites enabled.
 */
package com.cyvevo.bookstall.configs;

public class EinkConfig implements Config {

	@Override
	public boolean supportActionBar() {
		return false;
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
