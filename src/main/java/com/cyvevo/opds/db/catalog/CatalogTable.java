/*
 * Creates and seeds the OPDS catalog table in SQLite, and defines the column names, provider
 * authority and content URI that other code uses to address it. When the table is first created,
 * onCreate copies rows from a separate older database, if one can be opened, and then adds the
 * built-in catalogs whose URL is not already present. Because migrated rows are inserted first, a
 * migrated entry with the same URL as a built-in one wins and the built-in one is skipped. Icons
 * are kept as BLOBs decoded from base64 data-URI strings.
 */
package com.cyvevo.opds.db.catalog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import com.cyvevo.books.GlobalUtils;

import java.io.File;

/**
 * Holds only static members: the schema, the constants and the creation logic, all called by the
 * code that opens the database.
 */
public class CatalogTable {

	/**
	 * These column constants must match the names written out literally in getCreateTableSQL and
	 * in SQL_URL_EXISTS, so renaming one means editing both.
	 */
	public static final String TABLE_NAME = "opds_catalog";
	public static final String ID = "_id";
	public static final String TITLE = "title";
	public static final String URL = "url";
	public static final String LOGIN = "login";
	public static final String PASSWORD = "password";
	public static final String ICON = "icon";
	/**
	 * Holds a search URL template, in the style of the built-in entries that contain a
	 * {searchTerms} placeholder.
	 */
	public static final String TERM_SEARCH = "termSearch";
	public static final String OPEN_SEARCH = "openSearch";
	public static final String DATE = "date";

	public static final String AUTHORITY = "com.cyvevo.opds.provider.opds_catalog";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	/**
	 * The table name is a parameter, so the same column layout can be created under another name;
	 * date is filled with the current timestamp when an insert leaves it out.
	 */
	static String getCreateTableSQL(String tableName) {
		return "CREATE TABLE " + tableName
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, login TEXT, password TEXT, icon BLOB, termSearch TEXT, openSearch TEXT, date TIMESTAMP DEFAULT CURRENT_TIMESTAMP);";
	}

	/**
	 * The order matters: legacy rows go in before the defaults so that urlExists can see them when
	 * the defaults are added.
	 */
	public static void onCreate(SQLiteDatabase db) {
		db.execSQL(getCreateTableSQL(TABLE_NAME));
		try {
			// A failed migration is logged and skipped, so table creation and default seeding
			// still complete.
			copyDataFromOldCatalogDatabaseIfExists(db);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Iterates backwards, so the last DEFAULT_CATALOGS entry is inserted first and gets the
		// lower AUTOINCREMENT _id.
		for (int i = DEFAULT_CATALOGS.length - 1; i >= 0; i--) {
			String[] catalog = DEFAULT_CATALOGS[i];
			insertOpdsCatalog(db, catalog);
		}
	}

	/**
	 * Leaves the schema and rows unchanged for any version change.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Reads every row of the old "opds" table, newest date first, and inserts each one into the
	 * new table with no duplicate-URL check. Any exception (for example, when no such file can be
	 * opened) is logged and ends the copy early.
	 */
	private static void copyDataFromOldCatalogDatabaseIfExists(SQLiteDatabase db) {
		// Resolves the path of a database named "opds" in the app's database directory; whether
		// the file exists is found out only when openDatabase is tried.
		File oldCatalogDbFile = GlobalUtils.getApplication().getDatabasePath("opds");
		if (oldCatalogDbFile == null) {
			return;
		}
		SQLiteDatabase oldDb = null;
		// Becomes true only once the whole cursor loop finishes without an exception, and it
		// controls whether the old file is deleted.
		boolean copied = false;
		try {
			oldDb = SQLiteDatabase.openDatabase(oldCatalogDbFile.getAbsolutePath(), null,
					SQLiteDatabase.OPEN_READONLY);
			// Column order here fixes the cursor indexes read below: 0 is url, 1 title, 2 icon, 3
			// login, 4 password, 5 date.
			Cursor c = oldDb.query("opds", new String[] { URL, TITLE, ICON, LOGIN, PASSWORD, DATE }, null, null, null, null,
					"date DESC");
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						do {
							ContentValues values = new ContentValues();
							values.put(URL, c.getString(0));
							values.put(TITLE, c.getString(1));
							values.put(ICON, c.getBlob(2));
							values.put(LOGIN, c.getString(3));
							values.put(PASSWORD, c.getString(4));
							// The date is read as an int and stored as an integer value in the
							// TIMESTAMP column, not as the DEFAULT text form.
							values.put(DATE, c.getInt(5));
							db.insert(TABLE_NAME, null, values);
						} while (c.moveToNext());
					}
				} finally {
					c.close();
				}
			}
			// Reached even when the cursor is null or empty, so an old database with no rows still
			// counts as copied and is deleted.
			copied = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (oldDb != null)
				oldDb.close();
			// Only deleted when the copy succeeded, so a failed migration keeps the old file.
			if (copied)
				oldCatalogDbFile.delete();
		}
	}

	/**
	 * The catalog array is positional: 0 is the URL, 1 the title, 2 the open-search template, 3
	 * the term-search template and 4 the icon data URI. Null entries are stored as NULL.
	 */
	private static void insertOpdsCatalog(SQLiteDatabase db, String[] catalog) {
		// Skips the insert when any row already has exactly this URL, which keeps migrated entries
		// from being duplicated.
		if (!urlExists(db, catalog[0])) {
			ContentValues values = new ContentValues();
			values.put(URL, catalog[0]);
			values.put(TITLE, catalog[1]);
			values.put(OPEN_SEARCH, catalog[2]);
			values.put(TERM_SEARCH, catalog[3]);
			// decodeBase64 returns null for a missing or malformed data URI, which stores NULL in
			// the icon column.
			values.put(ICON, decodeBase64(catalog[4]));
			db.insert(TABLE_NAME, null, values);
		}
	}

	/**
	 * A parameterised query, so the URL is bound as an argument; the match is an exact,
	 * case-sensitive string comparison.
	 */
	private static final String SQL_URL_EXISTS = "SELECT " + URL + " FROM " + TABLE_NAME + " WHERE " + URL
			+ " = ?";

	/**
	 * Returns true when at least one row matches; a null cursor is treated as no match.
	 */
	private static boolean urlExists(SQLiteDatabase db, String url) {
		Cursor cursor = db.rawQuery(SQL_URL_EXISTS, new String[] { url });
		if (cursor != null) {
			try {
				// moveToFirst is true only if the result has a row, and the finally block closes
				// the cursor on either path.
				return cursor.moveToFirst();
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Takes the payload after the first comma of a data URI and decodes it as base64. For
	 * "data:x;base64,QUJD" the comma is at index 13, so "QUJD" is decoded. Null input, no comma,
	 * or a comma at index 0 all give null. Invalid base64 after the comma makes Base64.decode
	 * throw an IllegalArgumentException.
	 */
	private static byte[] decodeBase64(String data) {
		byte[] ret = null;
		if (data != null) {
			// The check p > 0 rejects both -1 (no comma) and 0 (nothing before the comma).
			final int p = data.indexOf(',');
			if (p > 0)
				ret = Base64.decode(data.substring(p + 1), Base64.DEFAULT);
		}
		return ret;
	}

	/**
	 * Built-in catalogs seeded by onCreate, each in the five-slot layout that insertOpdsCatalog
	 * reads. Each entry fills only one of the two search slots, and each icon is a data URI with a
	 * base64 payload.
	 */
	private final static String[][] DEFAULT_CATALOGS = {
			{ "http://www.feedbooks.com/catalog.atom", "Feedbooks",
					"http://www.feedbooks.com/search.atom?query={searchTerms}",
					null,
					"data:image/vnd.microsoft.icon;base64,AAABAAIAEBAAAAAAAABoBQAAJgAAACAgAAAAAAAAqAgAAI4FAAAoAAAAEAAAACAAAAABAAgAAAAAAEABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAP///wC6lDAA3MiVAOzixgDLr2QA9vLlAMOiSgDTvH0A5NWvAPHq1wC1jSIA+/jyAODPogC+mjwAx6lYAOjcuwDXwYcAzrRuAP38+AD59ewAt5AoAPPt3QDQt3QA3sycAL+dQgDw59EA5tm2AOHRpwDBn0YA1b6BALuWNADGp1QAzLFoAOPUqwD+/fwA9O/gAMirWwDRuXcAto4lAPfz6AC9mTkA8uzaAOXYswDWwIQA+/r0ALmTLgDn2rgAzbJqAN/OoADUvX8A+fbuAL+cQADMsGYA5dexANO7ewC3jyYA8+3bAPLr2AC2jyQAto8nAPj16wC6ky8AvZo7APDo0gDBoEcA7OHFAOjbugDm2LQA5dawAN7NnQDUvH4A1r+DAP///gC1jSMAto4kALaPJgD59u0At5AnALmTLwC5lDAA8+zbAL2aPADBn0UAxqdVAOfatwDk1q8A5dWvAMuvZQDOtG0A3sydANS9fgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAABAQEBAQEBAQEBAQEBAQEAAQEBAQEBAQEBAQEBAQEBAAEBOUQjATNWSSoxVRMBAQABAUc4FgE2FSYdKTwhDAEAAQEIPgoBCS4HGk0RC0YBAAEBMgI6AUVLDQEBPT81AQABATICOgFFOzYBAS1BJQEAAQEsLgYBV04IAQFAUBIBAAEYVA4XBC8fUkgiIEwbAQABWDQZGRwQTzFZH1NaAQEAAQE3LlEBRExCASgMAQEBAAEBA0oFWx4nQwEBAQEBAQABARQsDzArEiQBAQEBAQEAAQEBAQEBAQEBAQEBAQEBAAEBAQEBAQEBAQEBAQEBAQAAAAAAAAAAAAAAAAAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAAD//wAAKAAAACAAAABAAAAAAQAIAAAAAACABAAAAAAAAAAAAAAAAAAAAAAAAAAAAAD///8AuZQvANzJlwDu5MsAy65iAPby5QDTvH0AwqFIAOXWsADPtW8A6d6+AL2aPADy69kAxqhWAODQpAD7+fQA18KIALeOJgDn2rcA+fbtAPDo0gDEpE8AzbFpALyXNQDAnUIA6+HFAMirXADezJ0A0bh1ANrGkQD9/PoA9O7eANW/ggC4kSsA49SsAOLSqADZxI0A+PTqAPXw4gC+nD8AwZ9FAO/mzwDr38EAyqxfAOjcugDMsGUA386gALyZOAC6lTIA8erWAN3LmgDWwIUAz7ZyAPPt2wDVvX8AzbNrAP79/AD69+8A9/PnAMOjTQDHqVgA7OLHALeQJwC4ki0A9e/gAL2ZOgDx6dQAw6FKAManVADr4MMAzLFnAOHQpgDTu3sA3MiVALyXNwD8+vUAu5YzAL6bPQDy69cAv51AAMCeRADLr2QA4M+hAN/NngDdypgA/v36ALmSLAD38uYA9vHkALyYNgC9mDkA8+zaAL6aOwDBoEYA7ubOAMGgSADu5cwAwqJKAOzhxgDDpE4A6t/AAOrevwDIqlsA6Nu5AMmrXQDJrV8Ayq1gAOTWrwDj1a0A4M+jANW+gADax5IA/v37AP39+gD9/PkA+ffvALmTLwD49OsAu5Y0ALuXNQC8lzYAvJg3ALyYOAC8mTkAvZk5APLs2gC9mjoAvZo7APLq1wC+mjwAvpo9AL2bPQC+mz4Av5w/AL+cQAC/nUEAwJ1BAL+dQgDAnkIAwJ5DAOvhxADBnkQA6+DCAOrfwQDCoUkA6d6/AMKhSgDKrV8Ayq5iAMywZgDMsWgAzbFoAM2yaQDdypoA3MmWANnEjgDUvX8A1b6BANbAhADVv4MAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQABAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAAEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEAAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQABAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAAEBAQEBORNoOQEBAQEBTyRYAQFzBCNtYXIBAQEBAQEAAQEBAQGaV0BVAQEBAVlEP2sBKmmATXeAaRoBAQEBAQABAQEBAQVbfJUBAQEBkneHCFRgAjF3ghl7gmYBAQEBAAEBAQEBLkKALAEBAQELeYwpTncXHDOUMFGAYjsBAQEAAQEBAQGWQoBrAQEBAZJ5jIp7SnEBARBJe1ExAwEBAQABAQEBAZZCgGsBAQEBknmMQpcBAQEBAToWhYBqcQEBAAEBAQEBlkKAawEBAQGSeYwYbgEBAQEBAZ5Lh14nAQEAAQEBAQGWQoBrAQEBAZJ5jHktAQEBAQEBHHmIUBUBAQABAQEBAZZCgGsBAQEBknmMeWgBAQEBAQEceYiGKgEBAAEBAQEBlkKAawEBAQGSeYx5LwEBAQEBARF5UItPAQEAAQEBAQGWQoBrAQEBAZJ5jEKYAQEBAQEfZwyFZHQBAQABAQEBAZh9fwUBAQEBknmMi31IAQEBARx7jFodAQEBAAEBFB6dFodQPJ40XwGSeYyMfV0hkI2fhIiJeI8BAQEAAQFwEnhQUVGIeCIOASt5iJM1QjF7e3sZh3U0AQEBAQABAWx6eYhRjIh6d28BZXlQUTZtjk14eHcoJXMBAQEBAAEBATJjG4NOPT4qcQGSeVCKgQFBD5+gU34BAQEBAQEAAQEBAQFHfUIFAQEBAZJ5UIpDAQEBAQEBAQEBAQEBAQABAQEBAZl9hpMgAXIBRhhQikMBAQEBAQEBAQEBAQEBAAEBAQEBNHdRKEUKaTcJQlCKQwEBAQEBAQEBAQEBAQEAAQEBAQEqgHmHgnp3fZuGToYgAQEBAQEBAQEBAQEBAQABAQEBAQELUpFOhZOcJjgxB1YBAQEBAQEBAQEBAQEBAAEBAQEBAQEBBg1cdgEBTH5xAQEBAQEBAQEBAQEBAQEAAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQABAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAAEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEAAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQEBAQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAIAAAACAAAAAgAAAAP////8" },
			{ "http://www.smashwords.com/atom", "Smashwords",
					null, "http://www.smashwords.com/atom/search/books/epub/any?query={searchTerms}",
					"data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAD8AAAA/CAYAAABXXxDfAAALxUlEQVR42u1aB1CVVxZ+ICUISOdRpYPw6EV6RwQEQUUsaEKwADoGjYigAZVmWU12dXU1GsVYoin2gl0pIrEluyY6mkyaazQmk97Lt/cc5KkT0Pf0QcD1zpz5f/7Hf//z3Xv6uRL8Hw/JY/CPwT8G323GpUuXsHPnTvzwww/dG/z333+Pffv24dq1ayph6tSpU0aX//Lwt3Dg3fE71+p+cPwYtA+4+qGB/uo3PF7eSvyqWtenA2DNzcvff4ROxsSaETVmzduxE+f5hvJqE1/4hdbvDTx+/vLjY+V5Owf9x5tvkjkX96d6vj3Ai4AoU0L65BCFwxctaGj2AF+xbwnNk47l8qVL2LFjB5qbmzR9OlSubvbyrs2bNyEuLg5KSnr/WVlSGRnYMzMLJyVFefM8NH/u3Lno0qXLLd2d0jPfP91tTUJfJaclZ4/ezV9vzSdMmMDCzuvAsdqQvNm0cW6W/+5h4qGpqCgqbKzr1KyLr8+tXcfWfzo4OxvXRo/zM1w5/xs2bbhTrN5+ZX/OAi7vwqPAAv87y4hrc4QrMm6N9q7mnqm8dgoIpyYC5rJ0LlTvbbfuC2NkJ8ePk3mLmVR4Nw6yfYvqyl9MMAqIDZnHsdJyA+l2lqi3cvAPlw7UjlJvuAGW0urKsGIx+5ZnWoU/lTeOw4O4zYtWLmmeu/ZP7t/PrVyqt/PpoFyJ0XvMIxp36ZEL0qlrsPabVZbCrzsZJm69w1aBzz0n8L4Q9dPDbzIGPtQ+JmGJQk4wDNgYf4mRoWvzVlCK65zaU1WoTZ0x8MB0C6ehzMRzR5sHqnKVL0vK1jufu1znQ3KLHqmk6Glq5SO0DanMtfQFgKSyuuxQHGk2T9xQ7U9PR5ij7qr6wUdqpF1WH5pMLAIADCbgj/NZc3HLWg8s3/C2aO8qdFXVpyaNMGlrgt9W9BD3Cep0YLEzkHDrHEjSlqJcHcwzUZnDm8gP2hfoH7rzCjdbfZpxOaXaw7Tj0yEK5DtnS1VHxXhZLDmRoznP5HHbr57YYW1gdqgb1szbUyVOIoqbRVtnL+7bRivnnV6XH5hIn5nH6vTJIrUJqvJkzgCPBX3h2b6ZzDyeqjVUs4cpN/xZu6oNYwHvwxLW67jXtgCOt9brxyNSjLA7OVdvqc56IVLhXV/JvpeGFZTZMPt+2brsZbRdE9nGZ1CnN0W/GgNbp8kdNqwoHgsq85Rqu7kQl0v/s9ubzO/Uw7WkUsdU/LGA/xR4j2rmZZzcvyrUy3q3VO8qsyuAUxm8yjl1ufNSF55oKbsaa8NmVnfw6GbhTtfhzBTf7ydX/wruv4hHpy67R5AtdI+qOndD0XwAt7ZdQMZgGhAZchJNR2zJaXHhrmSCPfPG8yOW6UunQ3sAd3ZBSFBibOg2qWz7lPOmNx+JSqtqtOL2itmqaZ/ZNPcevuS6bjHjVStgyqe8Y0BkqMq9XFOb3Mr7Cwe6c1PYm5SbjQ6X4yXF/BZRYKzE2WzcHVz4YbH8JDzQMbxaOlM1FV2LqU0eQNRAWUehqZJUXpYkn/a51Ucok+aZuaqezslwSSUGTC9FrhG4PxzRb1cHSE3/nr/XnTbT9JOxmsmyG+qPw+wdcpgSkw7b98jWVBxBwVm1DkMR1MKgF/fT5JUx3pU1KCpUxj9WKvOxTgJmbfLv7HaCOFebI0yf0VuKRafDnVKCIvzK+qMsVeqkrbJ7PVnapUHzyHjsuzoS6PxaxdrrKrE2k4gE2+bDAy0jJyuLZqlp2M3rN6W0lMpXuEO/LWjhx1a8CTkq8h0SHfbXx+/6o31ea4slL5evqEtL4WHGqSTAlX/+iU0V0dGO2/Fsj5q6V4ybIKw8l+dOaxOqxQpVbt+qZH8jlw+1d4hVntvgR6yflyIu9i1fG7O9+ZqSTxtHDs6LP3Ssk3T1gQ8lUcZvUOCdT8aG95kn89PGJp2B9pywzOoF4ZlmttZG7hZeOR0SarPwc8fPbF0pWDB7DnjXq7lQBcaXs/FSvKvY3xVxo7lerNNa4unNZyWalv4jkqUL7UfbHXYCgCp2oPcjT/EV9e46gXN1pEz3hpFB/3pc1W72a04ELtcr+cY2nfeIjDQwutXJHhEHy5GTOVmqk7p6aZ3MO/PyU/eHWpJmeEO2XEQ5SmJG1VibnqJKEAWJ7vXC4mXL7fMyjnhg+KxtdDyMzOXRQcL1vC0hVGoomf52+S9Gu3rbuqq9Bj6HCPbQfI+rxp+XMLVeLNM8WFeO1oUfGpnarJWbH6mL5dq17qu1W8tDgzwzmXnz1uxKvJffY3q3jOrTUz6+iTXP98+N2vrJ7xJOYTzPpkIyBc8WF/pfr+dJKoD04EeuBqW6KuCFbI3yCgZ4e3F+BlFdyfbQXxbDZ9y2cKkYaU/WfDTBdlnd3/+9EP18KWoO0vzSFfuvGdWQn3nbgzTHkJ0XoF1Vx+xqTv23bRrcWvwuSfqyyzKe+W3T2DRejnwn8o6NXl3O6FB03OxdzzXrqhwTtzoa55dnaZ11XwvtFpOjB2svnXw0ccRSk8rr0fL+T2DWc3s7y+v4WvTbT73pCTJC3FaAmWqsdEzX+PRYtCY3U0etqRcdnLtivfHHfhMsTOcJktpy6G1zH5uDrU6tgVdsvUFTgxkXNtomS8sIm6utbHX6GyBaaLdfb5rpJs/NzTAwTCu2uXwpd/euzXyoV9VsczDhHUWTqdenfbxZYq0pM02XyX57/YZBbu0UZNZsAzxyKwFZM/eQYUH9Dj67Ofcbiek9fMvJ/i9yyp5G+eRnMXxW0vJJy22ObuoOjDLXoxCZFa0/95Gv66L3Jrh4hOtQnyt1j+c/6BCtVy+yeRP8vhoUyrnP5E5QXLvvw/JDq9HX1RqqSh4HbFvO6cw3yv2yDm6RFY1y1ZsDlq9ePeLhRQAv0q0MhMRuDMjTxvL+d0lLm3WzlqZhwNuFk4G8R97W/XEJz1vm7Z9mWNfRVXHYtq6vdVvM7Wezq3zY0vfW4dXhtbOVD1wnSQSqivM10wiDZ1Hrl6DlrrsP9sfvDcw+qYaeLMoc9pvThrrreS3AAAAAElFTkSuQmCC" } };

}
