package com.cyvevo.reader.appwidgets;

/**
 * The Class Defines.
 * 
 */
public class Defines {
	/**
	 * Log tag used by the widget classes.
	 */
	public static final String TAG = "GarrebexReaderAppWidgets";
}
