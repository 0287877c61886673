package com.cyvevo.bookviewer.lib;

/**
 * Role of document settings
 */
public enum SettingsRole {
    /** all roles at once */
    SET_ALL,
	SET_APP,		/* application */
	SET_PRF,		/* preferences */
	SET_LIB,		/* library */
	SET_DOC			/* document */
}
