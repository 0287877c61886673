/*
 * Turns tracker names and optional values into category, action and label strings and hands them
 * to event, whose body is empty, so none of these calls records anything.
 */
package com.cyvevo.books;

import android.content.Context;

public class GA_TrackerCommands {
	private static Context sContext = GlobalUtils.getApplication();

	public static void buttonPress(GA_TrackerName element){
		event("user interaction", "button press", element.getName(), null);
	}

	public static void selectItem(GA_TrackerName element, String value, Long actChange){
		// A null value adds no suffix; for example, Reader_MenuFont_Select with value "Serif"
		// gives the label "Reader/MenuFont/Select/Serif".
		String strValue = (value != null)?"/"+value:"";
		event("user interaction", "select item", element.getName()+strValue, actChange);
	}

	public static void saveUserEntry(GA_TrackerName element, String value){
		// Unlike selectItem, a null value is not checked and is appended as the text "null".
		event("user interaction", "value entry", element.getName()+"/"+value, null);
	}

	public static void applicationEvent(GA_TrackerName typeof, String value, Long actChange){
		event("application event", "occurrence of event", typeof.getName()+"/"+value, actChange);
	}

	public static void applicationResponse(GA_TrackerName result, Long actTime){
		event("application response", "", result.getName(), actTime);
	}

	
	// Event tracking is disabled.
	private static void event(String page, String subtype, String value, Long action) {
	}
}
