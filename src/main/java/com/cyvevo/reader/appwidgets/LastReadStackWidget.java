/*
 * Keeps the home-screen stack of last-read covers in step with the book data. initialization must
 * run first: it sizes covers, registers a receiver for book-data and cache-change broadcasts,
 * generates covers and draws every instance. destroy unregisters that receiver. When there are
 * last-read books, drawing points each instance at LastReadScrollableWidgetService for its rows.
 * Otherwise it shows an empty-state view that opens the library. Book-data changes regenerate
 * covers before redrawing, while cache changes only redraw and tell the stack its data changed.
 */
package com.cyvevo.reader.appwidgets;

import android.annotation.TargetApi;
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
import android.view.View;
import android.widget.RemoteViews;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;

@TargetApi(11)
public class LastReadStackWidget implements ReaderAppWidget, CacheAppWidgetConfigurator {
    /**
     * Built from the class's simple name, so each widget class gets its own action. It is handed
     * to cover generation and also registered here, where it triggers a redraw without
     * regenerating.
     */
    private static final String ACTION_CACHE_CHANGE = "ch.garrebex.bookshelf.appwidget." + LastReadStackWidget.class.getSimpleName() + "_cache_change";
    /**
     * Matches the five-item cap in LastReadScrollableWidgetService's row count.
     */
    public static final int NUM_COVERS = 5;

    private Context mContext;
    private AppwidgetCoversLoader mCoverLoader;
    private CoverSizes mCoverSizes;
    /**
     * Result of the last generation, handed back in as the previous array on each new generation.
     */
    private BookT[] mLastRead;
    private AppWidgetManager mAppWidgetManager;

    private BroadcastReceiver mStackWidgetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ch.garrebex.bookshelf.appwidget.action.NOTIFICATION_BOOKDATA_CHANGE")) {
                generateCovers();
                reinitViewContent(context, true);
            } else if (action.equals(ACTION_CACHE_CHANGE)){
                reinitViewContent(context, true);
            }
        }
    };

    /**
     * Rebuilds the RemoteViews for every instance of LastReadStackScrollableProvider. With
     * notifyChanged set, it first asks the host to re-query each stack's factory, which reaches
     * onDataSetChanged there.
     */
    private void reinitViewContent(Context context, boolean notifyChanged) {
        int[] appWidgetIds = mAppWidgetManager.getAppWidgetIds(new ComponentName(context, LastReadStackScrollableProvider.class));

        // No instances means nothing to draw or notify.
        if (appWidgetIds == null) return;
        if (notifyChanged) mAppWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.appwidget_stack_view);
        for (int id : appWidgetIds) {
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.stack_widget_last_read);
            if (mLastRead != null && mLastRead.length > 0) {
                remoteViews.setViewVisibility(R.id.stack_widget_lastread_none_id, View.GONE);
                // The hidden empty-state view gets an inert broadcast with the bare action "empty"
                // in place of the library launch it carries in the other branch.
                PendingIntent emptyIntent = PendingIntent.getBroadcast(mContext, 0, new Intent("empty"), PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.stack_widget_lastread_none_id, emptyIntent);

                remoteViews.setViewVisibility(R.id.appwidget_stack_view, View.VISIBLE);
                Intent intent = new Intent(mContext, LastReadScrollableWidgetService.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                // When intents are compared, the extras are ignored, so we need to embed the extras
                // into the data so that the extras will not be ignored.
                intent.setData(Uri.parse("widget://scroll_last_read/" + id));
                remoteViews.setRemoteAdapter(id, R.id.appwidget_stack_view, intent);

                Intent clickIntent = new Intent(mContext, ClickAppWidgetHelper.class);
                // The template must be mutable so each row's fill-in intent (file uri plus
                // CLEAR_TOP) can be merged into it before ClickAppWidgetHelper starts.
                PendingIntent clickName = PendingIntent.getActivity(mContext, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                remoteViews.setPendingIntentTemplate(R.id.appwidget_stack_view, clickName);
            } else {
                remoteViews.setViewVisibility(R.id.stack_widget_lastread_none_id, View.VISIBLE);

                Intent launchRecentBooksIntent = new Intent(Intent.ACTION_MAIN);
                // The library is launched by class name inside this package.
                launchRecentBooksIntent.setClassName(mContext.getPackageName(), "com.cyvevo.bookstall.LibraryActivity");
                PendingIntent newName = PendingIntent.getActivity(mContext, 0, launchRecentBooksIntent, PendingIntent.FLAG_IMMUTABLE);
                remoteViews.setOnClickPendingIntent(R.id.stack_widget_lastread_none_id, newName);

                remoteViews.setViewVisibility(R.id.appwidget_stack_view, View.GONE);
            }
            // Each redraw resets the stack to its first card.
            remoteViews.setInt(R.id.appwidget_stack_view, "setDisplayedChild", 0);
            mAppWidgetManager.updateAppWidget(id, remoteViews);
        }
    }

    /**
     * Initialize the app widget
     */
    @Override
    public void initialization(Context context, AppwidgetCoversLoader coverLoader) {
        mCoverLoader = coverLoader;
        mContext = context;
        final Resources res = context.getResources();
        int h = res.getDimensionPixelSize(R.dimen.stack_cover_height);
        int w = res.getDimensionPixelSize(R.dimen.stack_cover_width);
        mCoverSizes = new CoverSizes(w, h);
        mAppWidgetManager = AppWidgetManager.getInstance(context);
        IntentFilter filter = new IntentFilter(ACTION_CACHE_CHANGE);
        filter.addAction("ch.garrebex.bookshelf.appwidget.action.NOTIFICATION_BOOKDATA_CHANGE");
        // Registered on the context passed in. destroy unregisters through mContext, which is that
        // same object.
        context.registerReceiver(mStackWidgetReceiver, filter);
        generateCovers();
        fillAppWidget();
    }

    private void generateCovers() {
        // Fetches up to NUM_COVERS books and generates their covers, passing this widget as the
        // configurator and ACTION_CACHE_CHANGE as the action.
        mLastRead = Utils.generateCoversAndCleanOld(NUM_COVERS, mCoverLoader, this, mLastRead, ACTION_CACHE_CHANGE);
    }

    private void fillAppWidget() {
        reinitViewContent(mContext, false);
    }


    /**
     * destroy app widget
     */
    @Override
    public void destroy() {
        // Relies on initialization having run. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, so destroy must run once per initialization.
        mContext.unregisterReceiver(mStackWidgetReceiver);

        mCoverLoader = null;
    }

    @Override
    public void configChanges(Configuration newConfig) {
        fillAppWidget();
    }

    /**
     * Number of widget instances changed
     *
     */
    @Override
    public void numWidgetChange() {
        fillAppWidget();
    }

    @Override
    public ReaderAppWidgetsType getWidget() {
        return ReaderAppWidgetsType.STACK_SCROLLABLE_WIDGET;
    }

    @Override
    public CoverSizes getCoverSizes() { return mCoverSizes; }

    @Override
    public void update() {
        generateCovers();
        fillAppWidget();
    }
}
