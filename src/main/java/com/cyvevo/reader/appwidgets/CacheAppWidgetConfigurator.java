package com.cyvevo.reader.appwidgets;

import com.cyvevo.books.dataholder.CoverSizes;

/**
 * The Interface CacheAppWidgetConfigurator.
 * 
 */
public interface CacheAppWidgetConfigurator {

	/**
	 * Gets the cover sizes.
	 * 
	 * @return the cover sizes
	 */
	public CoverSizes getCoverSizes();

	/**
	 * Gets the widget.
	 * 
	 * @return the widget
	 */
	public ReaderAppWidgetsType getWidget();
}
