/*
 * Draws a single-cover widget for the most recently read book and keeps it current. initialization
 * sizes the cover, registers one receiver under two filters, fetches one last-read book and draws
 * all instances. Drawing shows the cached cover through CoverProvider or a text label, and wires
 * taps to ClickAppWidgetHelper with a cover_click uri of the first path. It also asks the loader
 * to generate resources when the cover file is missing. Book-data broadcasts refetch and then
 * redraw, cache-change broadcasts only redraw, and cover-click broadcasts launch the reader.
 */
package com.cyvevo.reader.appwidgets;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;

import java.io.File;

/**
 * Widget showing the cover of the last read book
 */
public class OneCoverLastReadAppWidget implements ReaderAppWidget, CacheAppWidgetConfigurator {
    private static final String ACTION_CACHE_CHANGE = "ch.garrebex.bookshelf.appwidget." + OneCoverLastReadAppWidget.class.getSimpleName() + "_cache_change";
    /**
     * Registered with the cover_click data scheme and two categories, so only intents carrying
     * that scheme match this filter.
     */
    private static final String ACTION_COVER_CLICK = "ch.garrebex.reader.appwidgets.OneCoverLastReadAppWidget.action.COVER_CLICK";
    private static final int NUMBER_COVER_FOR_WIDGET = 1;

    private Context mContext;
    private AppwidgetCoversLoader mCoverLoader;
    private CoverSizes mCoverSizes;

    /**
     * Result of the last fetch. Null or empty makes fillAppWidget draw the empty state.
     */
    private BookT[] mLastReadBooks;
    private AppWidgetManager mAppWidgetManager;

    @Override
    public CoverSizes getCoverSizes() { return mCoverSizes; }

    @Override
    public ReaderAppWidgetsType getWidget() {
        return ReaderAppWidgetsType.ONE_COVER_LAST_READ_WIDGET;
    }

    @Override
    public void initialization(Context context, AppwidgetCoversLoader coverLoader) {
        mContext = context;
        mCoverLoader = coverLoader;
        mAppWidgetManager = AppWidgetManager.getInstance(context);
        final Resources resources = context.getResources();
        int coverWidth = resources.getDimensionPixelSize(R.dimen.one_cover_lastreadwidget_cover_w);
        int coverHeight = resources.getDimensionPixelSize(R.dimen.one_cover_lastreadwidget_cover_h);
        mCoverSizes = new CoverSizes(coverWidth, coverHeight);
        IntentFilter intentFilter = new IntentFilter(ACTION_CACHE_CHANGE);
        intentFilter.addAction("ch.garrebex.bookshelf.appwidget.action.NOTIFICATION_BOOKDATA_CHANGE");
        context.registerReceiver(mReceiver, intentFilter);
        intentFilter = new IntentFilter(ACTION_COVER_CLICK);
        intentFilter.addCategory("android.intent.category.DEFAULT");
        intentFilter.addCategory("android.intent.category.ALTERNATIVE");
        intentFilter.addDataScheme("cover_click");
        // The same receiver is registered under a second filter. Its single unregister in destroy
        // removes both registrations.
        context.registerReceiver(mReceiver, intentFilter);
        // Books must be fetched before drawing, or the first draw would show the empty state.
        reinitCoverLoader();
        fillAppWidget();
    }

    @Override
    public void destroy() {
        mContext.unregisterReceiver(mReceiver);
        mCoverLoader = null;
    }

    @Override
    public void configChanges(Configuration newConfig) {
        fillAppWidget();
    }

    @Override
    public void numWidgetChange() {
        fillAppWidget();
    }

    /**
     * Builds one RemoteViews and applies it to every instance, so all instances show the same
     * book.
     */
    private void fillAppWidget() {
        RemoteViews updateViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_one_cover_last_read);
        if (mLastReadBooks != null && mLastReadBooks.length > 0) {
            updateViews.setViewVisibility(R.id.one_cover_lastread_none_id, View.GONE);
            // The hidden empty-state view gets an inert "empty" broadcast in place of the library
            // launch used in the else branch.
            PendingIntent emptyIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("empty"), PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.one_cover_lastread_none_id, emptyIntent);
            updateViews.setViewVisibility(R.id.click_cover_id, View.VISIBLE);
            BookInfo bi = mCoverLoader.getBook(mLastReadBooks[0], mCoverSizes);
            boolean coverExist = !TextUtils.isEmpty(bi.coverPath);
            if (coverExist) {
                File coverFile = new File(bi.coverPath);
                coverExist = coverFile.exists();
            }
            if (coverExist) {
                updateViews.setViewVisibility(R.id.appw_book_cover_default_id, View.GONE);
                updateViews.setViewVisibility(R.id.image_id, View.VISIBLE);
                updateViews.setImageViewUri(R.id.image_id, CoverProvider.getUriForBookCover(mCoverSizes, bi.coverPath));
            } else {
                updateViews.setViewVisibility(R.id.appw_book_cover_default_id, View.VISIBLE);
                // The default drawable is set as the label's background, so the text sits on a
                // placeholder cover.
                updateViews.setInt(R.id.appw_book_cover_default_id, "setBackgroundResource", R.drawable.appw_default_cover);
                updateViews.setViewVisibility(R.id.image_id, View.GONE);
                StringBuilder builder = new StringBuilder();
                String authors, title;
                authors = mLastReadBooks[0].getAuthor();
                title = mLastReadBooks[0].getTitle();
                String[] paths = mLastReadBooks[0].getPaths();
                // Same label rule as the scrollable rows: "author\ntitle", one of them alone, the
                // first path if both are empty, or empty text.
                if (TextUtils.isEmpty(authors) && TextUtils.isEmpty(title)) {
                    if (paths != null && paths.length > 0) {
                        builder.append(paths[0]);
                    }
                } else {
                    if (!TextUtils.isEmpty(authors)) {
                        builder.append(authors);
                        builder.append('\n');
                    }
                    if (!TextUtils.isEmpty(title))
                        builder.append(title);
                }
                updateViews.setTextViewText(R.id.appw_book_cover_default_id, builder.toString());
            }
            String[] paths = mLastReadBooks[0].getPaths();
            if (paths != null && paths.length > 0) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setClass(mContext, ClickAppWidgetHelper.class);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The path becomes the scheme-specific part, e.g. /sdcard/a.epub gives
                // cover_click:/sdcard/a.epub.
                intent.setData(Uri.parse("cover_click:" + paths[0]));
                PendingIntent clickPendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.click_cover_id, clickPendingIntent);
            } else {
                // A book with no paths leaves the cover tap inert.
                PendingIntent emptyPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("empty"), PendingIntent.FLAG_IMMUTABLE);
                updateViews.setOnClickPendingIntent(R.id.click_cover_id, emptyPendingIntent);
            }
            // This is the inverse of coverExist above. For example, an empty path or a deleted
            // file gives true.
            boolean needGenerateCover = TextUtils.isEmpty(bi.coverPath);
            if (!needGenerateCover) {
                File f = new File(bi.coverPath);
                needGenerateCover = !f.exists();
            }
            if (needGenerateCover && !bi.coverNoGenerated) {
                // Generation reports back with ACTION_CACHE_CHANGE, which the receiver answers
                // with a redraw only, without a refetch that would restart generation.
                mCoverLoader.generateResources(mLastReadBooks, this, ACTION_CACHE_CHANGE);
            }
        } else {
            updateViews.setViewVisibility(R.id.one_cover_lastread_none_id, View.VISIBLE);
            Intent launchRecentBooksIntent = new Intent(Intent.ACTION_MAIN);
            launchRecentBooksIntent.setClassName(mContext.getPackageName(), "com.cyvevo.bookstall.LibraryActivity");
            PendingIntent intent = PendingIntent.getActivity(mContext, 0, launchRecentBooksIntent, PendingIntent.FLAG_IMMUTABLE);
            updateViews.setOnClickPendingIntent(R.id.one_cover_lastread_none_id, intent);

            updateViews.setViewVisibility(R.id.click_cover_id, View.GONE);
        }

        // Every OneCoverLastReadProvider instance receives the same views in one call.
        int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(mContext, OneCoverLastReadProvider.class));
        mAppWidgetManager.updateAppWidget(appWidgetIds, updateViews);
    }

    private void reinitCoverLoader() {
        // Fetches NUMBER_COVER_FOR_WIDGET books and their covers, passing the previous array and
        // ACTION_CACHE_CHANGE.
        mLastReadBooks = Utils.generateCoversAndCleanOld(NUMBER_COVER_FOR_WIDGET, mCoverLoader, this, mLastReadBooks, ACTION_CACHE_CHANGE);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ch.garrebex.bookshelf.appwidget.action.NOTIFICATION_BOOKDATA_CHANGE".equals(action)) {
                reinitCoverLoader();
                fillAppWidget();
            } else if (ACTION_COVER_CLICK.equals(action)) {
                // The class name is written out in full because this package has its own Utils
                // class.
                com.cyvevo.util.Utils.launchReaderFromIntent(intent, (Activity) context);
            } else if (ACTION_CACHE_CHANGE.equals(action)) {
                fillAppWidget();
            }
        }
    };

    @Override
    public void update() {
        reinitCoverLoader();
        fillAppWidget();
    }
}
