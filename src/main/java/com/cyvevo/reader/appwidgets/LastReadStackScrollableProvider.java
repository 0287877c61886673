/*
 * Receives system widget broadcasts for the stack widget and forwards them to shared Utils
 * routines tagged with STACK_SCROLLABLE_WIDGET. Every broadcast also refreshes the stored instance
 * count through Utils.onReceiveMaybeNumChangeWidget. sEnabled makes the enable step run once per
 * process, whether onEnabled or onUpdate arrives first, and onDisabled clears it so the next
 * enable runs again.
 */
package com.cyvevo.reader.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class LastReadStackScrollableProvider extends AppWidgetProvider {

    /**
     * A static field, so the count survives between broadcasts only while the process lives. It
     * starts at 0 after each restart.
     */
    private static int sNumWidgets = 0;
    private static final ReaderAppWidgetsType sReaderAppWidgetsType = ReaderAppWidgetsType.STACK_SCROLLABLE_WIDGET;
    private static boolean sEnabled = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        sNumWidgets = Utils.onReceiveMaybeNumChangeWidget(sNumWidgets, sReaderAppWidgetsType, context, LastReadStackScrollableProvider.class);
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
        // onUpdate can arrive in a fresh process where onEnabled never ran and the statics were
        // reset, so the enable step is repeated here before the update.
        if (!sEnabled) {
            Utils.onEnableWidget(sReaderAppWidgetsType, context);
            sEnabled = true;
        }
        Utils.onUpdateWidget(sReaderAppWidgetsType, context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        sEnabled = false;
        Utils.onDisableWidget(sReaderAppWidgetsType, context);
    }
}
