/*
 * Shows the open document's authors and book title in a two-line cell widget and hides text that
 * would not fit. update() reads both strings through the JNI wrapper, sets them only when they
 * differ from what is shown, and picks one of four line modes from which strings are empty.
 * setLinesMode, setShow and setGone change visibility and line limits, and any change arms a
 * one-shot pre-draw listener. Before the next frame, onPreDraw measures the laid-out text views,
 * makes any that are too narrow INVISIBLE, and removes itself. The preDrawRegistered flag is
 * shared by these steps so the listener is added at most once per pending frame.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.widget.CellLayout;

public class TitleWidget extends ActionWidget implements ViewTreeObserver.OnPreDrawListener {
    private TextView title_book, title_author;
    
        private final int LINES_BOTH_GONE = 0;
        private final int LINES_BOTH_SINGLE = 1;
        private final int LINES_AUTHOR_DOUBLE = 2;
        private final int LINES_TITLE_DOUBLE = 3;
        /**
         * Starts at -1, which matches no mode, so the first setLinesMode call always applies its
         * settings.
         */
        private int lines_mode = -1;
    private boolean preDrawRegistered;
    
    /**
     * One fixed-size horizontal mode; its min_width and min_height, multiplied by CELL_SIZE, give
     * both the view's minimum size and the width threshold used in checkVisibility.
     */
    private static final CellLayout.Info[] TITLE_MODES = new CellLayout.Info[] { new CellLayout.Info(CellLayout.Mode.HORZ, 6, 2, 12, 2, true, R.layout.title_widget)};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.title_widget, container, false);
        setBackground(v);
        setDescription(v);
        
        v.setMinimumWidth(TITLE_MODES[0].min_width*getDlgMgr().CELL_SIZE);
        v.setMinimumHeight(TITLE_MODES[0].min_height * getDlgMgr().CELL_SIZE);

        title_author = (TextView)v.findViewById(R.id.title_view_author);
        title_book = (TextView)v.findViewById(R.id.title_view_book);

        v.setOnClickListener(this);

        return v;
    }


    @Override
    public CellLayout.Info[] getModes() {
        return TITLE_MODES;
    }

    
    @Override
    public void update() {
        super.update();
        // With no document loaded nothing changes, so the widget keeps the last text and mode it
        // had.
        JniWrapper lib = ReaderContext.getJniWrapper();
        if (lib.getDocument() != null) {
            String author = lib.getDocument().getAllAuthorsString(", ");
            String title = lib.getPropertyValue("doc.book-title");

            // Text is assigned only when it changes, so a periodic update with the same document
            // does not trigger a relayout.
            if (!author.equals(title_author.getText()))
                title_author.setText(author);
            if (!title.equals(title_book.getText()))
                title_book.setText(title);

            // The four tests cover every combination of empty and non-empty strings, so each
            // update selects exactly one mode.
            if ((author.length()==0) && (title.length()==0))
                setLinesMode(LINES_BOTH_GONE);
            else
            if ((author.length()!=0) && (title.length()!=0))
                setLinesMode(LINES_BOTH_SINGLE);
            else 
            if ((author.length()!=0) && (title.length()==0))
                setLinesMode(LINES_AUTHOR_DOUBLE);
            else 
            if ((author.length()==0) && (title.length()!=0))
                setLinesMode(LINES_TITLE_DOUBLE);
        }
    }
    
    /**
     * Guarded by the flag because the view tree observer would otherwise hold and call this
     * listener more than once.
     */
    private void registerPreDraw() {
        if (!preDrawRegistered) {
            getContentView().getViewTreeObserver().addOnPreDrawListener(this);
            preDrawRegistered = true;
        }
    }
    
    private void setLinesMode(int mode) {
        if (lines_mode != mode) {
            if (mode == LINES_BOTH_GONE) {
                lines_mode = LINES_BOTH_GONE;
                setGone(title_author);
                setGone(title_book);
                
                registerPreDraw();
            } else if (mode == LINES_BOTH_SINGLE) {
                lines_mode = LINES_BOTH_SINGLE;
                setShow(title_author);
                setShow(title_book);
                
                title_author.setSingleLine(true);
                title_book.setSingleLine(true);
                
                registerPreDraw();
            } else if (mode == LINES_AUTHOR_DOUBLE) {
                // With the title hidden, the author line may wrap to a second line to use the
                // freed space.
                lines_mode = LINES_AUTHOR_DOUBLE;
                setShow(title_author);
                setGone(title_book);
                
                title_author.setSingleLine(false);
                title_author.setMinLines(1);
                title_author.setMaxLines(2);
                title_book.setSingleLine(true);
                
                registerPreDraw();
            } else if (mode == LINES_TITLE_DOUBLE) {
                // The mirror case: the author is gone, so the title may take up to two lines.
                lines_mode = LINES_TITLE_DOUBLE;
                setGone(title_author);
                setShow(title_book);
                
                title_author.setSingleLine(false);
                title_book.setSingleLine(false);
                title_book.setMinLines(1);
                title_book.setMaxLines(2);
                
                registerPreDraw();
            }
        }
    }
    
    private void setShow(TextView tv) {
        if (tv.getVisibility() == View.GONE) {
            tv.setVisibility(View.VISIBLE);
            registerPreDraw();
        }
    }

    private void setGone(TextView tv) {
        if (tv.getVisibility() != View.GONE) {
            tv.setVisibility(View.GONE);
            registerPreDraw();
        }
    }

    /**
     * Runs after layout, when getWidth() holds real sizes. Returning true lets the frame draw, and
     * removing the listener makes the check run once per registration.
     */
    @Override
    public boolean onPreDraw() {
        checkVisibility(title_author);
        checkVisibility(title_book);
        
        getContentView().getViewTreeObserver().removeOnPreDrawListener(this);
        preDrawRegistered = false;
        return true;
    }

    /**
     * GONE views are skipped so a hidden line is not shown again. Otherwise a line narrower than
     * the minimum widget width becomes INVISIBLE, keeping its space but not drawing text. For
     * example, with a min_width of 6 cells and a CELL_SIZE of 48, a 200 px line falls under 288 px
     * and is hidden, and it is shown again once it reaches 288 px.
     */
    private void checkVisibility(TextView tv) {
        if (tv.getVisibility()!=View.GONE) {
            if (tv.getWidth() < TITLE_MODES[0].min_width*getDlgMgr().CELL_SIZE) {
                if (tv.getVisibility() == View.VISIBLE)
                tv.setVisibility(View.INVISIBLE);
            }
            else {
                if (tv.getVisibility() == View.INVISIBLE)
                tv.setVisibility(View.VISIBLE);
            }
        }
    }

}
