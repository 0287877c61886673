/*
 * Feature switches that differ between display variants: action bar, rating and favorites.
 */
package com.cyvevo.bookstall.configs;

public interface Config {
	public boolean supportActionBar();
	public boolean isNeedRating();
	public boolean isNeedFavorites();
}
