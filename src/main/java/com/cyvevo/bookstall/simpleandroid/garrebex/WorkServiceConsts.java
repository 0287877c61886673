/*
 * Shared keys and codes for talking to the background work service: the EXTRA_ and ERR_ strings
 * name Intent extras, the ACTION_ values go under EXTRA_ACTION to choose a request, and the
 * STATUS_ values come back as result codes that report a download's state.
 */
package com.cyvevo.bookstall.simpleandroid.garrebex;

/**
 * A bunch of consts for work service
 * 
 */
public class WorkServiceConsts {

	public static final String EXTRA_FROM = "from";
	public static final String EXTRA_TO = "to";
	public static final String EXTRA_ARCHIVE_REMOVE = "archiveRemove";
	public static final String EXTRA_TO_PATH = "toPath";
	public static final String EXTRA_TO_FILENAME_WITHOUT_EXT = "toFileNameWithoutExt";
	public static final String EXTRA_PROGRESS_TOTAL = "total";
	public static final String EXTRA_PROGRESS_CURRENT = "current";
	public static final String ERR_URL = "err_url";
	public static final String ERR_CONTENT_TYPE = "err_contentType";
	public static final String ERR_CODE = "err_code";
	public static final String ERR_MSG = "err_msg";

	public static final String EXTRA_ACTION = "action";
	public static final String EXTRA_PENDING_INTENT = "pendingIntent";
	public static final String EXTRA_MIME_TYPE = "mimeType";

	/**
	 * Action codes sent under EXTRA_ACTION: WorkServiceManager sends 100 to start a download and
	 * 101 to cancel it.
	 */
	public static final int ACTION_DOWNLOAD = 100;
	public static final int ACTION_DOWNLOAD_CANCEL = 101;

	/**
	 * Result codes the service reports through the pending intent;
	 * WorkServiceManager.handleDownloadResult switches on them.
	 */
	public static final int STATUS_START = 0;
	public static final int STATUS_PROGRESS = 1;
	public static final int STATUS_SUCCESS = 2;
	public static final int STATUS_ERROR = 3;
	public static final int STATUS_CANCEL = 4;
	
	
}
