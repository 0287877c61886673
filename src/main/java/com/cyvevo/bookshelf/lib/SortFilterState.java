/*
 * Holds sorting settings, filter settings, an optional grouping state and a search string as one
 * value that can be copied, compared and sent through a Parcel. The lists grow through chained add
 * calls, and the getters return them directly, so a caller who edits a returned list changes this
 * state. writeToParcel and the Parcel constructor must use the same field order: the sorting
 * array, the filter array, a 1/0 grouping flag, the grouping state when the flag is 1, and then
 * the search string. clone copies each setting, so editing the copy leaves the original unchanged.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class SortFilterState implements Cloneable, Parcelable{
    private List<SortingSetting> mSortingSettings;
    private List<FilterSetting> mFilterSettings;
    private GroupingConfigState mGroupingConfigState;
    /**
     * Starts as the empty string; setSearchCriteria turns null into the empty string too.
     */
    private String mSearchCriteria = "";

    public SortFilterState() {
	super();
	mSortingSettings = new ArrayList<SortingSetting>();
	mFilterSettings = new ArrayList<FilterSetting>();
    }

    /**
     * Reads the fields back in the exact order writeToParcel wrote them; the grouping state is
     * read only when the flag is 1.
     */
    private SortFilterState(Parcel in) {
	mSortingSettings = new ArrayList<SortingSetting>();
	mFilterSettings = new ArrayList<FilterSetting>();
	Parcelable[] sss = in.readParcelableArray(getClass().getClassLoader());
	for(Parcelable p : sss) {
	    mSortingSettings.add((SortingSetting) p);
	}
	Parcelable[] sfs = in.readParcelableArray(getClass().getClassLoader());
	for(Parcelable p : sfs) {
	    mFilterSettings.add((FilterSetting) p);
	}
	
	// The flag is needed because the grouping state may be null, and a null grouping state is
	// written as 0 with nothing after it.
	boolean isGroupingStateExist = in.readInt() == 1;
	if (isGroupingStateExist) {
	    mGroupingConfigState = in.readParcelable(getClass().getClassLoader());
	}
	
	mSearchCriteria = in.readString();
    }

    /**
     * Keeps the given lists themselves rather than copies, so changes made through either
     * reference are shared; the grouping state starts null.
     */
    public SortFilterState(List<SortingSetting> sortingSettings, List<FilterSetting> filterSettings) {
	super();
	if ((sortingSettings == null) || (filterSettings == null)) {
	    throw new NullPointerException("sorting and filter lists may be empty, but no can equals NULL");
	}
	mSortingSettings = sortingSettings;
	mFilterSettings = filterSettings;
    }

    public SortFilterState setSearchCriteria(String search) {
	mSearchCriteria = search != null ? search : "";
	return this;
    }

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

	// Copies each list into a typed array, because writeParcelableArray takes an array.
	SortingSetting[] sss = new SortingSetting[mSortingSettings.size()];
	for (int i = 0; i < mSortingSettings.size(); i++) {
	    sss[i] = mSortingSettings.get(i);
	}
	dest.writeParcelableArray(sss, 0);
	FilterSetting[] sfs = new FilterSetting[mFilterSettings.size()];
	for (int i = 0; i < mFilterSettings.size(); i++) {
	    sfs[i] = mFilterSettings.get(i);
	}
	dest.writeParcelableArray(sfs, 0);

	if (mGroupingConfigState != null) {
	    dest.writeInt(1);
	    dest.writeParcelable(mGroupingConfigState, 0);
	}
	else
	    dest.writeInt(0);
	dest.writeString(mSearchCriteria);
    }

    public static final Parcelable.Creator<SortFilterState> CREATOR = new Parcelable.Creator<SortFilterState>() {
	public SortFilterState createFromParcel(Parcel in) {
	    return new SortFilterState(in);
	}

	public SortFilterState[] newArray(int size) {
	    return new SortFilterState[size];
	}
    };

    /**
     * Passing null removes grouping, which makes writeToParcel write the 0 flag.
     */
    public void setGroupingState(GroupingConfigState groupingConfigState) {
	mGroupingConfigState = groupingConfigState;
    }

    public boolean isGroupingStateExist() {
	return mGroupingConfigState != null;
    }

    public GroupingConfigState getGroupingConfigState() {
	return mGroupingConfigState;
    }

    public String getSearchCriteria() {
	return mSearchCriteria;
    }

    public SortFilterState add(SortingSetting sortingSetting) {
	mSortingSettings.add(sortingSetting);
	return this;
    }

    public SortFilterState add(FilterSetting filterSetting) {
	mFilterSettings.add(filterSetting);
	return this;
    }

    /**
     * Appends only the other state's sorting and filter settings, keeping duplicates; its grouping
     * state and search string are not merged.
     */
    public SortFilterState add(SortFilterState sortFilterState) {
	mSortingSettings.addAll(sortFilterState.mSortingSettings);
	mFilterSettings.addAll(sortFilterState.mFilterSettings);
	return this;
    }

    /**
     * List.remove matches by SortingSetting.equals, so it removes the first setting with the same
     * type and direction, whatever its immutable flag.
     */
    public void remove(SortingSetting sortingSetting) {
	mSortingSettings.remove(sortingSetting);
    }

    public void remove(FilterSetting filterSetting) {
	mFilterSettings.remove(filterSetting);
    }

    public List<SortingSetting> getSortingSettings() {
	return mSortingSettings;
    }

    public List<FilterSetting> getFilterSettings() {
	return mFilterSettings;
    }

    @Override
    public SortFilterState clone() {
	// The copies come out mutable, because SortingSetting.clone does not carry over the immutable
	// flag.
	List<SortingSetting> sortingSetting = new ArrayList<SortingSetting>();
	List<FilterSetting> filterSettings = new ArrayList<FilterSetting>();
	for (SortingSetting ss : mSortingSettings) {
	    sortingSetting.add(ss.clone());
	}
	for (FilterSetting fs : mFilterSettings) {
	    filterSettings.add(fs.clone());
	}
	SortFilterState cloned = new SortFilterState(sortingSetting, filterSettings);
	if (mSearchCriteria != null) {
	    cloned.mSearchCriteria = mSearchCriteria;
	}
	if (mGroupingConfigState != null) {
	    cloned.mGroupingConfigState = mGroupingConfigState.clone();
	}
	return cloned;
    }

    @Override
    public boolean equals(Object o) {

	if (o == null) {
	    return false;
	}
	if (!(o instanceof SortFilterState)) {
	    return false;
	}
	SortFilterState s = (SortFilterState) o;

	// One grouping state null and the other set means the states differ; this check also keeps the
	// equals call below from being made on null.
	if ((mGroupingConfigState != null && s.mGroupingConfigState == null)
	    || (mGroupingConfigState == null && s.mGroupingConfigState != null)) {
	    return false;
	}
	boolean equalsGroupingConfigStates = (mGroupingConfigState == null && s.mGroupingConfigState == null)
					     || mGroupingConfigState.equals(s.mGroupingConfigState);
	boolean equalsSearchCriteria = (mSearchCriteria == null && s.mSearchCriteria == null)
				       || mSearchCriteria.equals(s.mSearchCriteria);

	// List equality depends on order, so the same settings in a different order compare unequal.
	return mSortingSettings.equals(s.mSortingSettings) && mFilterSettings.equals(s.mFilterSettings)
	       && equalsGroupingConfigStates && equalsSearchCriteria;
    }

    @Override
    public String toString() {
	// The grouping state is left out of this text.
	StringBuilder builder = new StringBuilder("------------------------");
	builder.append("SortFilterState:\n");
	builder.append("\t\t");
	builder.append("SortingSettings: [\n");
	for (SortingSetting ss : mSortingSettings) {
	    builder.append("\t\t");
	    builder.append(ss.toString());
	    builder.append("\n");

	}
	builder.append("]\n");
	builder.append("FilterSettings:[\n");
	for (FilterSetting fs : mFilterSettings) {
	    builder.append("\t\t");
	    builder.append(fs.toString());
	    builder.append("\n");
	}
	builder.append("]\n");
	builder.append("SearchCriteria:");
	builder.append(mSearchCriteria);
	return builder.toString();
    }

}
