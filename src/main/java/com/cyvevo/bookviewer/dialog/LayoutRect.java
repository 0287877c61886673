/*
 * Holds a widget's placement, made up of layout mode, position, size and four flags, and carries
 * it through a Parcel. writeToParcel and CREATOR must use the same order: mode ordinal, x, y, w,
 * h, then one int of flag bits. GroupWidget reads w and h as cell counts, with zero or less
 * meaning no override.
 */
package com.cyvevo.bookviewer.dialog;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyvevo.widget.CellLayout;

public class LayoutRect implements Parcelable {
	public static final Parcelable.Creator<LayoutRect> CREATOR = new Parcelable.Creator<LayoutRect>() {
		@Override
		public LayoutRect createFromParcel(Parcel parcel) {
			// The stored ordinal indexes Mode.VALUES, so reading depends on the enum order
			// matching the writer's.
			CellLayout.Mode mode = CellLayout.Mode.VALUES[parcel.readInt()];
			int x = parcel.readInt(); 
			int y = parcel.readInt(); 
			int w = parcel.readInt(); 
			int h = parcel.readInt();
			// Flags are packed one per bit: anchor_right 1, anchor_bottom 2, do_not_expand 4,
			// is_background 8; anchor_right with is_background gives 9.
			int bits = parcel.readInt(); 
			boolean anchor_right = (bits & 0x01) != 0;
			boolean anchor_bottom = (bits & 0x02) != 0;
			boolean do_not_expand = (bits & 0x04) != 0;
			boolean is_background = (bits & 0x08) != 0;
			return new LayoutRect(mode, x, y, w, h, anchor_right, anchor_bottom, do_not_expand, is_background);
		}
		@Override
		public LayoutRect[] newArray(int size) {
			return new LayoutRect[size];
		}
	};
	
	public CellLayout.Mode mode;
	public int x, y, w, h;
	public boolean anchor_right, anchor_bottom, do_not_expand, is_background;
	
	public LayoutRect(CellLayout.Mode mode, int x, int y, int w, int h, boolean anchor_right, boolean anchor_bottom, boolean do_not_expand, boolean is_background) {
		this.mode = mode;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.anchor_right = anchor_right;
		this.anchor_bottom = anchor_bottom;
		this.do_not_expand = do_not_expand;
		this.is_background = is_background;
	}
	
	public LayoutRect(LayoutRect rect) {
		mode = rect.mode;
		x = rect.x;
		y = rect.y;
		w = rect.w;
		h = rect.h;
		anchor_right = rect.anchor_right;
		anchor_bottom = rect.anchor_bottom;
		do_not_expand = rect.do_not_expand;
		is_background = rect.is_background;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mode.ordinal());
		dest.writeInt(x);
		dest.writeInt(y);
		dest.writeInt(w);
		dest.writeInt(h);
		int bits = 0;
		if (anchor_right) bits |= 0x01;
		if (anchor_bottom) bits |= 0x02;
		if (do_not_expand) bits |= 0x04;
		if (is_background) bits |= 0x08;
		dest.writeInt(bits);
	}
}
