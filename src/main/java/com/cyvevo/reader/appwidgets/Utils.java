/*
 * Keeps the cached cover images for the reading widgets in step with the list of last-read books.
 * The current list is loaded, compared with the previous one, stale covers are deleted and missing
 * ones are generated. generateCoversAndCleanOld drives this through AppwidgetCoversLoader and uses
 * buildGenerateAndRemoveCoverLists for the comparison. The other helpers write a bitmap as PNG,
 * delete files under a directory, and forward each widget lifecycle event to
 * ReaderAppWidgetService as an intent carrying the action that ReaderAppWidgetsType gives for that
 * event.
 */
package com.cyvevo.reader.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.cyvevo.bookshelf.lib.BookT;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for utils methods.
 * 
 */
public class Utils {

	/**
	 * Returns the freshly loaded last-read books so the caller can pass them back as lastRead next
	 * time, or null when there is no loader.
	 */
	public static BookT[] generateCoversAndCleanOld(int maxCoversOnWidget, AppwidgetCoversLoader coverLoader,
			CacheAppWidgetConfigurator configurator, BookT[] lastRead, String actionCacheChange) {
		if (coverLoader == null)
			return null;

		ArrayList<BookT> generateCovers = new ArrayList<BookT>();
		ArrayList<BookT> removeCovers = new ArrayList<BookT>();

		int numLastRead = coverLoader.getLastReadCount();
		// Only as many books as fit on the widget are requested; for example, a maximum of 4 with
		// 2 books read asks for 2.
		int needCovers = Math.min(maxCoversOnWidget, numLastRead);
		BookT[] newBookT = coverLoader.getLastReadBooks(0, needCovers);

		if (null != lastRead) {
			buildGenerateAndRemoveCoverLists(coverLoader, configurator, removeCovers, generateCovers, newBookT, lastRead);
		} else if (newBookT != null) {
			for (BookT bookT : newBookT) {
				if (bookT != null)
					generateCovers.add(bookT);
			}
		}
		// удаляем устаревшие обложки
		for (BookT bookT : removeCovers) {
			// Stale covers are removed before new ones are generated, so the cache never holds
			// both sets at once.
			coverLoader.cleanBookFromCache(bookT);
		}
		// генерируем новые обложки
		if (!generateCovers.isEmpty())
			coverLoader.generateResources(generateCovers.toArray(new BookT[generateCovers.size()]), configurator, actionCacheChange);

		return newBookT;
	}

	/**
	 * сравниваем старые и новые обложки
	 * 
	 * @param coverLoader
	 * @param configurator
	 * @param removeCovers
	 *            обложки подлежащие удаления
	 * @param generateCovers
	 *            обложки подлежащие генерации
	 * @param newBookT
	 * @param oldBookT
	 */
	public static void buildGenerateAndRemoveCoverLists(AppwidgetCoversLoader coverLoader,
			CacheAppWidgetConfigurator configurator, List<BookT> removeCovers, List<BookT> generateCovers,
			BookT[] newBookT, BookT[] oldBookT) {
		// добавляем все не сгенерированные новые обложки
		if (newBookT == null)
			return;
		// A new book is queued for generation unless it is in the old list and its cover file
		// still exists. For example, with old [A, B], new [B, C] and B's cover present, C is
		// generated and A is removed.
		for (BookT bookT : newBookT) {
			boolean find = false;
			// oldBookT must not be null, or this loop throws; generateCoversAndCleanOld only calls
			// this when lastRead is non-null.
			for (BookT tempBookT : oldBookT) {
				if (tempBookT != null && tempBookT.equals(bookT)) {
					if (coverLoader.isCoverExist(bookT, configurator))
						find = true;
					// The search stops at the first match even when the cover is missing, which
					// leaves find false and regenerates that book.
					break;
				}
			}
			if (!find)
				generateCovers.add(bookT);
		}
		// удаляем устаревшие обложки
		for (BookT tempBookT : oldBookT) {
			// Null slots in the old list have no cached cover to remove.
			if (tempBookT == null)
				continue;
			boolean find = false;
			for (BookT bookT : newBookT) {
				if (tempBookT.equals(bookT)) {
					find = true;
					break;
				}
			}
			if (!find)
				removeCovers.add(tempBookT);
		}
	}

	/**
	 * Recurses into subdirectories and deletes only files, so the directory tree itself is left in
	 * place.
	 */
	public static void cleanDirectory(File dir) {
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files)
					cleanDirectory(f);
			}
		} else {
			dir.delete();
		}
	}

	public static void bitmapToFile(Bitmap bitmap, File file) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 0 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
		byte[] bitmapdata = bos.toByteArray();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(bitmapdata);
		fos.close();
	}

	/**
	 * Compares the number of placed widgets of this provider with the count the caller last saw.
	 * The service is started only when they differ, and the fresh count is returned for the caller
	 * to keep.
	 */
	static int onReceiveMaybeNumChangeWidget(int num, final ReaderAppWidgetsType appWidgetsType, Context context,
			Class<? extends AppWidgetProvider> providerClass) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, providerClass);
		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		// No ids is treated as zero widgets.
		int count = (appWidgetIds == null) ? 0 : appWidgetIds.length;
		if (count != num) {
			Intent intentNumChange = new Intent(appWidgetsType.getActionNumWidgetChange());
			intentNumChange.setClass(context, ReaderAppWidgetService.class);
			context.startService(intentNumChange);
		}
		return count;
	}

	/**
	 * Update, enable and disable differ only in which action string the service receives.
	 */
	static void onUpdateWidget(final ReaderAppWidgetsType appWidgetsType, Context context) {
		Intent intent = new Intent(appWidgetsType.getActionUpdateWidget());
		intent.setClass(context, ReaderAppWidgetService.class);
		context.startService(intent);
	}

	static void onEnableWidget(final ReaderAppWidgetsType appWidgetsType, Context context) {
		Intent intent = new Intent(appWidgetsType.getActionEnableWorkWidget());
		intent.setClass(context, ReaderAppWidgetService.class);
		context.startService(intent);
	}

	static void onDisableWidget(final ReaderAppWidgetsType appWidgetsType, Context context) {
		Intent intent = new Intent(appWidgetsType.getActionDisableWorkWidget());
		intent.setClass(context, ReaderAppWidgetService.class);
		context.startService(intent);
	}

}
