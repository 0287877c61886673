/*
 * Shows a floating icon that follows a widget while it is dragged. It displays the widget's icon,
 * two cells square, inside a FrameLayout and keeps the pointer point in rawX and rawY. moveto sets
 * an absolute point and translate adds a delta. Each reposition subtracts half the width and half
 * the height so the icon stays centred on that point. Hiding it also tells the dialog manager to
 * clear it.
 */
package com.cyvevo.bookviewer.dialog;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cyvevo.widget.CellLayout;

import java.util.Set;

@SuppressLint("ValidFragment")
class DragShadowDialog extends ReaderDialog {

    final BaseConfig widget_cfg;
    private float rawX, rawY;
    private int width, height;

    DragShadowDialog(BaseConfig cfg, float x, float y, BaseConfig wcfg) {
	super(0);
	widget_cfg = wcfg;
	rawX = x;
	rawY = y;
    	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved)   {
	FrameLayout view = new FrameLayout(inflater.getContext());
	return setContentView(view);
    }

    @Override
    public void onViewCreated(View view, Bundle saved) {
	    // Set here because onStart runs after this and needs the size to centre the icon; for
	    // example, a CELL_SIZE of 48 gives 96 by 96, so the icon is offset by 48 each way.
	    width = getDlgMgr().CELL_SIZE * 2;
	    height = getDlgMgr().CELL_SIZE * 2;
	    ImageView iv = new ImageView(getActivity());
	    iv.setBackgroundColor(Color.TRANSPARENT);
	    iv.setScaleType(ImageView.ScaleType.FIT_XY);
	    iv.setImageDrawable(getDlgMgr().getIcon(widget_cfg));
	    ((ViewGroup)getContentView()).addView(
		    iv,
		    new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
    	}

    @Override
    public int getZpriority() {
	return 20;
    	}

    @Override
    public Set<CellLayout.Mode> allowedModes() {
	return ALLOWED_ICON_MODES;
	}

    @Override
    public int getDesiredWidth() {
	return getDlgMgr().CELL_SIZE;
	}

    @Override
    public int getDesiredHeight() {
	return getDlgMgr().CELL_SIZE;
	}

    @Override
    public void hide() {
	super.hide();
	// Lets the manager drop its reference once the shadow is hidden.
	getDlgMgr().clearDragShadowDialog(this);
    	}

    @Override
    public void onStart() {
	// For example, rawX 300 with width 96 places the left edge at 252.
	moveToPosition((int)rawX - width / 2, (int)rawY - height / 2);
	super.onStart();
    	}

    @Override
    public boolean isMovable() {
	return true;
    	}

    void moveto(float x, float y) {
	rawX = x;
	rawY = y;
	Log.i("drad & drop", "d&d move to " + (int)rawX + ":" + (int)rawY + " w:h=" + width + ":" + height);
	moveToPosition((int)rawX - width / 2, (int)rawY - height / 2);
    	}
    
    /**
     * Adds the delta to the float position, so fractional moves accumulate instead of being lost
     * to int truncation.
     */
    void translate(float x, float y) {
	rawX += x;
	rawY += y;
	Log.i("drad & drop", "d&d translate to " + (int)rawX + ":" + (int)rawY + " w:h=" + width + ":" + height);
	moveToPosition((int)rawX - width / 2, (int)rawY - height / 2);
	}

    /**
     * Truncates the float position toward zero.
     */
    int getX() {
	return (int)rawX;
    }

    int getY() {
	return (int)rawY;
    	}
    }
