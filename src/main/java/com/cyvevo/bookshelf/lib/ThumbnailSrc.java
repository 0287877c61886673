/*
 * Three constants naming a thumbnail source: any, the cache, or generation.
 */
package com.cyvevo.bookshelf.lib;

public enum ThumbnailSrc {
	SRC_ANY,
	SRC_CACHE,
	SRC_GENERATE
}
