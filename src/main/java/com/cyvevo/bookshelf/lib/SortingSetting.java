/*
 * Pairs a sort key with a direction, can be locked against further changes, travels through a
 * Parcel, and compares equal on key and direction alone.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;

public class SortingSetting  implements Parcelable, Cloneable{
    private SortType mSortType;
    private SortDirection mSortDirection;
    /**
     * Once setImmutable sets this, the setters throw, and nothing sets it back to false.
     */
    private boolean mImmutable = false;

    /**
     * Reads the type name, the direction name and the flag in the order writeToParcel writes them;
     * an unknown name makes valueOf throw IllegalArgumentException.
     */
    private SortingSetting(Parcel in) {
	mSortType = SortType.valueOf(in.readString());
	mSortDirection = SortDirection.valueOf(in.readString());
	mImmutable = (in.readInt() == 1);
    }

    public SortingSetting(SortType sortType, SortDirection sortDirection) {
	super();
	this.mSortType = sortType;
	this.mSortDirection = sortDirection;
    }

    /**
     * The copy starts mutable, because the flag is not carried over.
     */
    @Override
    protected SortingSetting clone() {
	return new SortingSetting(mSortType,mSortDirection);
    }

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(mSortType.name());
	dest.writeString(mSortDirection.name());
	dest.writeInt(mImmutable ? 1 : 0);
    }

    public void setSortType(SortType sortType) {
	// The lock applies only once a value is present, so a null field can still be set after
	// setImmutable.
	if (mSortType != null && mImmutable) {
	    throw (new RuntimeException("SortingSetting object is immutable"));
	}
	this.mSortType = sortType;
    }

    public void setSortDirection(SortDirection sortDirection) {
	if (mSortDirection != null && mImmutable) {
	    throw (new RuntimeException("SortingSetting object is immutable"));
	}
	this.mSortDirection = sortDirection;
    }

    public static final Parcelable.Creator<SortingSetting> CREATOR = new Parcelable.Creator<SortingSetting>() {
	public SortingSetting createFromParcel(Parcel in) {
	    return new SortingSetting(in);
	}

	public SortingSetting[] newArray(int size) {
	    return new SortingSetting[size];
	}
    };


    public void setImmutable() {
	mImmutable = true;
    }

    public boolean isImmutable() {
	return mImmutable;
    }

    @Override
    public boolean equals(Object o) {
	if (o == null) {
	    return false;
	}
	if (this == o) {
	    return true;
	}
	if (!(o instanceof SortingSetting)) {
	    return false;
	}
	SortingSetting sortingSetting = (SortingSetting) o;
	// The immutable flag is ignored, so a locked setting and an unlocked one with the same values
	// are equal.
	return mSortType.equals(sortingSetting.mSortType) && mSortDirection.equals(sortingSetting.mSortDirection);
    }

    public SortType getSortType() {
	return mSortType;
    }

    public SortDirection getSortDirection() {
	return mSortDirection;
    }
    @Override
    public String toString() {
	return  "[SortType=" + mSortType + " SortDirection=" + mSortDirection + " immutable=" + mImmutable +"]";
    }
}
