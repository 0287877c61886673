package com.cyvevo.reader.appwidgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * This receiver is receiving scanner complete intent.
 * It forwards the intent to the widget service if a widget of this package is placed.
 */
public class ScannerCompleteReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)  {
        // Checks for placed instances first, so the service is not started when no widget of this
        // package is on screen.
        AppWidgetManager appWidgetManager =
                AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> appWidgets = appWidgetManager.getInstalledProviders();
        if (appWidgets == null) return;
        String packageName = context.getPackageName();
        boolean find = false;
        for (AppWidgetProviderInfo awinfo : appWidgets) {
            // find widget
            if (awinfo.provider.getPackageName().equals(packageName)) {
                // the package has widget - try launch a service
                int[] appwidgeds_id = appWidgetManager.getAppWidgetIds(awinfo.provider);
                // if not empty launch the widget service and it will handle itself
                if ((appwidgeds_id != null) && appwidgeds_id.length > 0) {
                    find = true;
                    break;
                }
            }

        }
        if (find) {
            // Only the action is forwarded, not the extras or data, and the service relies on the
            // action alone.
            Intent launchIntent = new Intent(intent.getAction());
            launchIntent.setClass(context.getApplicationContext(), ReaderAppWidgetService.class);
           context.startService(launchIntent);
        }
    }
}
