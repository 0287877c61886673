/*
 * Defines the content URI, table name and column names a client uses to reach the Statistics data
 * under the api authority; the nested classes hold only constants.
 */
package com.cyvevo.kidread.provider;

import android.net.Uri;

public final class KidReadContract {

	private static final String SCHEME = "content://";

	public static final String AUTHORITY = "com.cyvevo.kidread.api";

	public static final Uri AUTHORITY_URI = Uri.parse(SCHEME + AUTHORITY);

	public static final class Statistics {

		private static final String PATH_STATISTICS = "/statistics";

		public static final String TABLE_NAME = "Statistics";

		 public static final Uri CONTENT_URI = Uri.parse(AUTHORITY_URI + PATH_STATISTICS);

		private Statistics() {}

		public static final class Columns {

			public static final String PACKAGE_NAME = "package_name";

			public static final String CHANGES_REASON = "changes_reason";

			public static final String CHANGES_VALUE = "changes_value";

			public static final String START_DATE = "start_date";

			public static final String END_DATE = "end_date";
		}
	}
}
