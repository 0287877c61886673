/*
 * Setters for the labels and image a pull-to-refresh layout shows while pulling, at release, and
 * while updating.
 */
package com.cyvevo.bookstall.widget.refresh;

import android.graphics.drawable.Drawable;

interface IUpdatingLayout {
	
	public void setUpdatingLabel(CharSequence label);
	
	public void setPullLabel(CharSequence label);
	
	public void setReleaseLabel(CharSequence label);
	
	public void setUpdatingSublabel(CharSequence label);

	public void setUpdatingDrawable(Drawable drawable);
	
}
