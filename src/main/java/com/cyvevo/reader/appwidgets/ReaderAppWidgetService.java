/*
 * Keeps one live ReaderAppWidget object per widget type for as long as widgets of this package are
 * placed, all sharing one AppwidgetCoversLoader. Each start command first rebuilds the registry
 * from the AppWidgetManager if it is empty. It then either refreshes every registered widget (for
 * the scan-complete and document-loaded actions, after clearing the loader's cached covers) or
 * matches the action against each ReaderAppWidgetsType to enable, disable, notify or update that
 * type. When the registry ends up empty, the loader is cleaned, halted and dropped, and the
 * service stops itself.
 */
package com.cyvevo.reader.appwidgets;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ReaderAppWidgetService extends Service {
    public static final String EXTRA_COVER_SIZES = "cover_sizes";

    /**
     * Holds at most one widget object per type, because enabling checks containsKey before put; an
     * empty map is the signal to shut the service down.
     */
    private Map<ReaderAppWidgetsType, ReaderAppWidget> mAddedWidgets = new HashMap<ReaderAppWidgetsType, ReaderAppWidget>();
    /**
     * The loader is created lazily once a widget exists and is set back to null whenever it is
     * halted, so null means no loader is running.
     */
    private AppwidgetCoversLoader mCoverLoader ;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is driven only through start
        // intents.
        return null;
    }


    @Override
    public void onDestroy() {
        // Cleans and then halts before dropping the reference, the same teardown used in
        // onStartCommand when the last widget goes away.
        if (mCoverLoader != null)   {
            mCoverLoader.cleanAll();
            mCoverLoader.halt();
            mCoverLoader=null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("GarrebexReaderAppWidgets", "intent=" + intent);
        // Runs before the action is read, so after a restart the registry is repopulated from
        // widgets still placed, and a following update or disable action finds its entry.
        checkPackageAppWidgetsExist();

        String action = intent.getAction();
        if (action!=null)   {
            // These two actions concern content rather than one widget type, so they refresh every
            // registered widget instead of being matched against the types.
            if ((action.equals("ch.garrebex.bookscanner.action.BOOK_SCANNER_COMPLETE"))||(action.equals("ch.garrebex.reader.action.DOCUMENT_LOADED"))) {
                Log.d("GarrebexReaderAppWidgets", "--------------------handle");

                if (mCoverLoader != null) {
                    // Cached covers are dropped first so each update() loads them anew; when no
                    // loader exists, no widget is updated.
                    mCoverLoader.cleanAll();
                    Iterator<ReaderAppWidget> it = mAddedWidgets.values().iterator();
                    while (it.hasNext())

                        it.next().update();
                }
            } else {
                // The registry may already be filled by checkPackageAppWidgetsExist, in which case
                // the loader is obtained here before any widget is enabled.
                if (!mAddedWidgets.isEmpty()&&(mCoverLoader==null))
                    mCoverLoader = AppwidgetCoversLoader.getInstance(getBaseContext());
                ReaderAppWidget appWidget;
                // Each type is tested against its four action strings in turn; a match on enable,
                // disable or count change ends the loop, while an update match lets it go on to
                // the remaining types.
                for (ReaderAppWidgetsType t : ReaderAppWidgetsType.values()) {
                    // enable a widget type
                    if (t.getActionEnableWorkWidget().equals(action)) {
                        // An already registered type is left alone, so a repeated enable action
                        // never creates a second object.
                        if (mAddedWidgets.containsKey(t)) break;
                        appWidget = t.getNewAppWidget();
                        appWidget.initialization(this, mCoverLoader);
                        mAddedWidgets.put(t, appWidget);
                        break;
                    } else // disable the widget type
                        if (t.getActionDisableWorkWidget().equals(action)) {
                            // remove returns the registered object, which is destroyed after
                            // leaving the map; if it was the last one, the shutdown below follows.
                            if (mAddedWidgets.containsKey(t)) mAddedWidgets.remove(t).destroy();
                            ;
                            break;
                        } else // notify about change number of visible widget of  widget type
                            if (t.getActionNumWidgetChange().equals(action)) {
                                if (mAddedWidgets.containsKey(t)) mAddedWidgets.get(t).numWidgetChange();
                                break;
                            } else if (t.getActionUpdateWidget().equals(action)) {
                                if (mAddedWidgets.containsKey(t)) mAddedWidgets.get(t).update();
                            }
                }
            }
        }
        // Reached for every action, including unknown ones, so a start with no registered widgets
        // ends with the loader halted and the service stopped.
        if (mAddedWidgets.isEmpty()) {
            if (mCoverLoader != null) {
                mCoverLoader.cleanAll();
                mCoverLoader.halt();
                mCoverLoader = null;
            }
            stopSelf();
        }
        // The system restarts the service and delivers the last intent again after it is killed,
        // and the registry rebuild at the top lets that intent find its widget.
        return START_REDELIVER_INTENT;
    }

    /* registers the widget types of this package that already have placed instances */
    private void checkPackageAppWidgetsExist() {

        // Only runs while the registry is empty; once any type is registered, other types are
        // added only through their enable action.
        if (mAddedWidgets.isEmpty())  {
            AppWidgetManager appWidgetManager =
                    AppWidgetManager.getInstance(this);
            List<AppWidgetProviderInfo> appWidgets = appWidgetManager.getInstalledProviders();
            // Installed providers of every package are listed, so each is filtered by this
            // package's name and skipped unless it has placed instances.
            if (appWidgets == null) return;
            String packageName = this.getPackageName();
            ReaderAppWidget appWidget;
            for (AppWidgetProviderInfo awinfo : appWidgets) {
                // find widget
                if (awinfo.provider.getPackageName().equals(packageName)) {
                    // the package has widget - check for placed instances
                    int[] appwidgeds_id = appWidgetManager.getAppWidgetIds(awinfo.provider);
                    // skip providers without instances
                    if ((appwidgeds_id == null) || appwidgeds_id.length <= 0) continue;
                    // get the cover loader if necessary
                    if (mCoverLoader==null) mCoverLoader=AppwidgetCoversLoader.getInstance(this);
                    // check the type of widget
                    if (awinfo.provider.getClassName().equals(LastReadStackScrollableProvider.class.getCanonicalName())) {
                        // Provider classes are matched by canonical class name, and providers of
                        // this package with any other class name are ignored.
                        if (!mAddedWidgets.containsKey(ReaderAppWidgetsType.STACK_SCROLLABLE_WIDGET)) {
                            appWidget = new LastReadStackWidget();
                            appWidget.initialization(this, mCoverLoader);
                            mAddedWidgets.put(ReaderAppWidgetsType.STACK_SCROLLABLE_WIDGET, appWidget);
                        }
                    } else if (awinfo.provider.getClassName().equals(OneCoverLastReadProvider.class.getCanonicalName())) {
                        if (!mAddedWidgets.containsKey(ReaderAppWidgetsType.ONE_COVER_LAST_READ_WIDGET)) {
                            appWidget = new OneCoverLastReadAppWidget();
                            appWidget.initialization(this, mCoverLoader);
                            mAddedWidgets.put(ReaderAppWidgetsType.ONE_COVER_LAST_READ_WIDGET, appWidget);
                        }
                    }
                }

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forwards the new configuration to each registered widget; types that are not registered
        // receive nothing.
        Iterator<ReaderAppWidget> it = mAddedWidgets.values().iterator();
        while (it.hasNext())
                    it.next().configChanges(newConfig);
    }
}
