/*
 * Receives system widget broadcasts for the single-cover widget and forwards them to shared Utils
 * routines tagged with ONE_COVER_LAST_READ_WIDGET. Each broadcast refreshes the stored instance
 * count. sEnabled ensures the enable step runs once per process, whichever of onEnabled or
 * onUpdate comes first.
 */
package com.cyvevo.reader.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * Appwidget, which represents last-read cover
 */
public class OneCoverLastReadProvider extends AppWidgetProvider {
    private static int sNumWidgets = 0;
    private static final ReaderAppWidgetsType sReaderAppWidgetsType = ReaderAppWidgetsType.ONE_COVER_LAST_READ_WIDGET;
    private static boolean sEnabled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // super.onReceive runs first so the lifecycle callbacks have already fired before the
        // count is refreshed.
        sNumWidgets = Utils.onReceiveMaybeNumChangeWidget(sNumWidgets, sReaderAppWidgetsType, context, OneCoverLastReadProvider.class);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        if (!sEnabled) {
            Utils.onEnableWidget(sReaderAppWidgetsType, context);
            sEnabled = true;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // A restarted process resets sEnabled, and onUpdate may arrive without onEnabled, so
        // enabling is repeated here.
        if (!sEnabled) {
            Utils.onEnableWidget(sReaderAppWidgetsType, context);
            sEnabled = true;
        }
        Utils.onUpdateWidget(sReaderAppWidgetsType, context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // The flag is cleared before Utils is told, so a later onEnabled or onUpdate enables the
        // widget type again.
        sEnabled = false;
        Utils.onDisableWidget(sReaderAppWidgetsType, context);
    }

}
