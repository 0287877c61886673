/*
 * Enumerates the lifecycle, layout, search and table-of-contents events sent to a listener, and
 * VALUES keeps one cached copy of the constants array.
 */
package com.cyvevo.bookviewer.lib;

public enum StateChange {
	SC_EXT_LIB_START,
	SC_EXT_LIB_STOP,
	SC_DOCUMENT_LOADED,
	SC_DOCUMENT_LOAD_ERROR,
	SC_DOCUMENT_CLOSED,
	SC_READER_LIB_STOP,
	SC_START_THREAD,
	SC_STOP_THREAD,
	SC_LAYOUT_SHEET_UPDATED,
	SC_LAYOUT_SECTION_UPDATED,
	SC_SEARCH_UPDATE,
	SC_SEARCH_COMPLETE,
	SC_TOC_CHANGED,
	SC_SCTRL_ALL_VIS_DRAWN,
	;
	public final static StateChange VALUES[] = StateChange.values();
}
