/*
 * Declares navigation to feed and book fragments and to a web URL.
 */
package com.cyvevo.opds.manager;

public interface IOpdsFragmentManager {
    public void startFeedFragment(long[] catalogIds, String[] urls,
        String searchQuery, boolean toBackStack, boolean parseIconAndSearchs);
    public void startBookFragment(long entryId, int pageId, long catalogId);
    public void startWebFragment(String url);
}
