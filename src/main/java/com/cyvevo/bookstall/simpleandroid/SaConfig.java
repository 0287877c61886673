/*
 * Works out the pixel sizes of grid cells and cover images once, at construction. It uses column
 * counts, margins and spacing from resources, and screen widths from app properties or, failing
 * those, from the display. The column width is the smaller of the portrait and landscape results,
 * so one set of sizes fits both orientations. Heights keep a 4:3 ratio to widths, and
 * getNumColumns picks the count for the current orientation.
 */
package com.cyvevo.bookstall.simpleandroid;

import android.content.Context;
import android.content.res.Configuration;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;

public class SaConfig {

	private int mNumColumnsPortrait;
	private int mNumColumnsLandscape;
	/**
	 * narrowest of the portrait and landscape column widths
	 */
	public final int columnWidth;
	/**
	 * columnWidth * 96 / 72
	 */
	public final int columnHeight;
	public final int imageWidth;
	/**
	 * imageWidth * 96 / 72
	 */
	public final int imageHeight;

	public SaConfig(Context context) {
		mNumColumnsPortrait = context.getResources().getInteger(R.integer.sa_grid_num_columns_portrait);
		mNumColumnsLandscape = context.getResources().getInteger(R.integer.sa_grid_num_columns_landscape);
		int widthPort = 0;
		String valuePort = GlobalUtils.getAppPropertyValue("app.gui.scr_width_portrait");
		try {
			widthPort = Integer.parseInt(valuePort);
		} catch (NumberFormatException e) {
			// Integer.parseInt throws NumberFormatException for null as well as for non-numeric
			// text, so a missing property also falls back to the display size.
			widthPort = getDefaultWidth(context, true);
		}
		int widthLand = 0;
		String valueLand = GlobalUtils.getAppPropertyValue("app.gui.scr_width_landscape");
		try {
			widthLand = Integer.parseInt(valueLand);
		} catch (NumberFormatException e) {
			widthLand = getDefaultWidth(context, false);
		}
		int marginHorizontal = context.getResources().getDimensionPixelSize(R.dimen.sa_grid_marginHorizontal);
		int spacing = context.getResources().getDimensionPixelSize(R.dimen.sa_grid_spacing);

		int portColumnWidth = getColumnWidth(widthPort, mNumColumnsPortrait, marginHorizontal, spacing);
		int landColumnWidth = getColumnWidth(widthLand, mNumColumnsLandscape, marginHorizontal, spacing);
		// Example: 720 px wide, 3 columns, 16 px margins and 8 px spacing give (720 - 32 - 16) / 3
		// = 224; columnHeight is then 224 * 4 / 3 = 298 after integer truncation.
		columnWidth = Math.min(portColumnWidth, landColumnWidth);
		columnHeight = (columnWidth * 4) / 3;

		int itemPaddingPx = context.getResources().getDimensionPixelSize(R.dimen.sa_grid_item_padding);
		// remove padding
		int minImageWidth = (int) ((columnWidth - itemPaddingPx * 2) * 1.1);
		if (minImageWidth < 64) {
			minImageWidth = 64;
		}
		imageWidth = minImageWidth;
		imageHeight = (imageWidth * 4) / 3;
	}

	/**
	 * when not exist default value in property use this length
	 * 
	 * @param portrait
	 */
	private int getDefaultWidth(Context context, boolean portrait) {
		int width;
		int orient = context.getResources().getConfiguration().orientation;
		// When the requested orientation is the current one the display width is used; otherwise
		// the display height, less the status bar, stands in for the other orientation's width.
		if (orient == Configuration.ORIENTATION_PORTRAIT && portrait || orient == Configuration.ORIENTATION_LANDSCAPE
				&& !portrait) {
			width = context.getResources().getDisplayMetrics().widthPixels;
		} else {
			int height = getStatusBarHeight(context);
			width = context.getResources().getDisplayMetrics().heightPixels - height;
		}
		return width;
	}

	/**
	 * @param context
	 * @return STATUS BAR HEIGHT
	 */
	public int getStatusBarHeight(Context context) {
		int statusBarHeight = 0;
		// getIdentifier returns 0 when the platform has no such dimension, which leaves the height
		// at 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	private int getColumnWidth(int screenWidth, int numColumns, int marginHorizontal, int spacingPx) {
		// Integer division truncates, and a numColumns of 0 throws ArithmeticException.
		return (screenWidth - marginHorizontal * 2 - spacingPx * (numColumns - 1)) / numColumns;
	}

	public int getNumColumns(Context context) {
		// Any orientation other than landscape, including undefined, uses the portrait count.
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? mNumColumnsLandscape
				: mNumColumnsPortrait;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[numColumnsPortrait=" + mNumColumnsPortrait + ",numColumnsLandscape="
				+ mNumColumnsLandscape + ",columnWidth=" + columnWidth + ",columnHeight=" + columnHeight + ",imageWidth="
				+ imageWidth + ",imageHeight=" + imageHeight + "]";
	}
}
