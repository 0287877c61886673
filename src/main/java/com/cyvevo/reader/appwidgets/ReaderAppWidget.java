/*
 * Declares the lifecycle that the widget service drives for each widget type: setup with a shared
 * cover loader, teardown, count changes, refreshes and configuration changes.
 */
package com.cyvevo.reader.appwidgets;

import android.content.Context;
import android.content.res.Configuration;

public interface ReaderAppWidget {

    public abstract void initialization(Context context, AppwidgetCoversLoader appwidgetsCoverLoader);

    public abstract void destroy();

    public abstract void numWidgetChange();

    public abstract void update();

    public abstract void configChanges(Configuration config);
}
