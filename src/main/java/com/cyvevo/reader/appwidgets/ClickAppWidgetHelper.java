/*
 * Hands the launching intent to Utils.launchReaderFromIntent, then finishes at once so this
 * activity leaves no screen of its own.
 */
package com.cyvevo.reader.appwidgets;

import android.app.Activity;
import android.os.Bundle;

public class ClickAppWidgetHelper extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        com.cyvevo.util.Utils.launchReaderFromIntent(getIntent(), this);
        finish();
    }

}
