package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Filter settings for ItemsList.
 */
public class FilterSetting implements Parcelable, Cloneable {

    /**
     * Field to {@link Parcel} implementation.
     */
    public static final Creator<FilterSetting> CREATOR = new Creator<FilterSetting>() {

        @Override
        public FilterSetting createFromParcel(Parcel src) {
            return new FilterSetting(src);
        }

        @Override
        public FilterSetting[] newArray(int size) {
            return new FilterSetting[size];
        }

    };

    private FilterType mFilterType;
    private FilterOp mFilterOp;
    private String mValue;

    /**
     * Not copied by clone, so clones start mutable, and not part of equals.
     */
    private boolean mImmutable = false;

    /**
     * Constructor needed to {@link Parcel} implementation.
     */
    private FilterSetting(Parcel src) {
        this.mValue = src.readString();
        // Enum names are written as text, so renaming a constant breaks parcels already written
        // with the old name.
        this.mFilterOp = FilterOp.valueOf(src.readString());
        this.mFilterType = FilterType.valueOf(src.readString());
        this.mImmutable = 0 != src.readInt();
    }

    public FilterSetting(FilterType filterType, FilterOp filterOp, String value) {
        super();
        // Null or empty values are stored as "", so equals can call mValue.equals without a null
        // check.
        if (TextUtils.isEmpty(value)) {
            mValue = "";
        } else {
            mValue = value;
        }
        this.mFilterOp = filterOp;
        this.mFilterType = filterType;
    }

    @Override
    protected FilterSetting clone() {
        return new FilterSetting(mFilterType, mFilterOp, mValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mValue != null ? mValue : "");
        dest.writeString(mFilterOp.name());
        dest.writeString(mFilterType.name());
        dest.writeInt(mImmutable ? 1 : 0);
    }

    /**
     * After call this method you will not change objects state throughout set* methods.
     * Otherwise {@link RuntimeException} will throws.
     */
    public void setImmutable() {
        this.mImmutable = true;
    }

    /**
     * Return immutable state of this object.
     * @see {@link #setImmutable()}.
     */
    public boolean isImmutable() {
        return mImmutable;
    }

    /**
     * Set new {@link FilterType}.<br>
     * You may check {@link #setImmutable()}.
     * @see FilterType
     */
    public void setFilterType(FilterType filterType) {
        // The guard applies only once a value is set, so a null field can still be filled after
        // setImmutable.
        if (mFilterType != null && mImmutable) {
            throw new RuntimeException("FilterSetting object is immutable");
        }
        this.mFilterType = filterType;
    }

    /**
     * Set new {@link FilterOp}.<br>
     * You may check {@link #setImmutable()}.
     * @see {@link FilterOp}
     */
    public void setFilterOp(FilterOp filterOp) {
        if (mFilterOp != null && mImmutable) {
            throw new RuntimeException("FilterSetting object is immutable");
        }
        this.mFilterOp = filterOp;
    }

    /**
     * Set value filtering argument.<br>
     * You may check {@link #setImmutable()}.
     */
    public void setValue(String value) {
        if (mValue != null && mImmutable) {
            throw new RuntimeException("FilterSetting object is immutable");
        }
        // This may set null, and equals on this object would then throw.
        this.mValue = value;
    }

    /**
     * Get type of {@link BookT} attribute which will compare with filtered value by operator getFilterOp().
     * @see {@link #getFilterOp()}.
     */
    public FilterType getFilterType(){
        return mFilterType;
    }

    /**
     * Get {@link FilterOp} operator.
     */
    public FilterOp getFilterOp() {
        return mFilterOp;
    }

    /**
     * Get filtering value argument.
     */
    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (this == o) {
                result = true;
            } else if (o instanceof FilterSetting) {
                FilterSetting other = (FilterSetting) o;
                if (mValue.equals(other.mValue) &&
                        mFilterOp == other.mFilterOp  &&
                        mFilterType == other.mFilterType) {
                    result = true;
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // This throws if the type or op is null.
        return "[FilterType=" + mFilterType.name() +
                " FilterOp=" + mFilterOp.name() +
                " Value=" + mValue +
                " immutable=" + mImmutable + "]";
    }
}
