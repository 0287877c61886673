/*
 * A mutable holder for a catalog's icon URL and its two search hrefs; any of them may stay null.
 */
package com.cyvevo.opds.model.parser;

public class CatalogFeedResult {
	public String icon;
	public String openSearch;
	public String termSearch;
}
