/*
 * Shows the widgets listed under "items" inside an inflated menu layout, offering one RECT mode
 * two cells tall per item. onCreate sizes the items array and the mode, and onViewCreated makes
 * each item through the dialog manager and adds its view. update and setEditMode are forwarded to
 * every item that was made.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyvevo.bookviewer.R;
import com.cyvevo.widget.CellLayout;

import java.util.List;

public class MenuWidget extends BaseWidget {
        private CellLayout.Info MENU_MODES[];
        
        private ReaderWidget items[];

        @Override
        public void onCreate(Bundle state) {
                super.onCreate(state);
                List<? extends BaseConfig> widgets = getConfig().getList("items");
                int count = widgets.size();
                items = new ReaderWidget[count];
                // Both height arguments are count * 2: 4 items give 8.
                CellLayout.Info cli = new CellLayout.Info(CellLayout.Mode.RECT, 6, count * 2, 12, count * 2, false, 0);
                MENU_MODES = new CellLayout.Info[] {cli};
                }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.menu_widget, container, false);
                setBackground(view);
                return view;
                }
        
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
                BaseConfig config = getConfig();
                try {
                        List<? extends BaseConfig> widgets = config.getList("items");
                        // The array length fixed in onCreate bounds this loop; if the list is
                        // shorter now, get throws and the catch below handles it.
                        for (int i = 0; i < items.length; i++) {
                                BaseConfig wcfg = widgets.get(i);
                                items[i] = getDlgMgr().makeWidget(this, wcfg);
                                }
                        int count = widgets.size();
                        // Rebuilt from the current list size with the same formula as onCreate.
                        CellLayout.Info cli = new CellLayout.Info(CellLayout.Mode.RECT, 6, count * 2, 12, count * 2, false, 0);
                        MENU_MODES = new CellLayout.Info[] {cli};
                        }
                catch (Exception ex) {
                        ex.printStackTrace();
                        }
                // This loop is outside the try, so items made before a failure are still added and
                // unmade ones are skipped.
                for (int i = 0; i < items.length; i++) 
                        if (items[i] != null) ((ViewGroup)view).addView(items[i].getContentView());
                }
        
        @Override
        public void update() {
                super.update();
                // Items that could not be made stay null and are skipped here and in setEditMode.
                for (ReaderWidget l: items) {
                        if (l != null) l.update();
                        }
                }
        
        @Override
        public CellLayout.Info[] getModes() {
                return MENU_MODES;
                }
        
        @Override
        public void setEditMode(boolean on) {
                for (ReaderWidget l: items) {
                        if (l != null) l.setEditMode(on);
                        }
                }
        }
