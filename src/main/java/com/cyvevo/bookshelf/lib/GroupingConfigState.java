/*
 * Holds the browsing state for one Grouping mode: whether the list shows groups or items, which
 * attribute list backs the groups, and an ordered list of FilterSetting filters. The state can
 * start from defaults, be restored from the JSON that toJsonString produces, or travel through a
 * Parcel, where the Parcel constructor and writeToParcel share one field order. If JSON parsing
 * fails, the filters already added are dropped and the grouping's defaults are applied.
 */
package com.cyvevo.bookshelf.lib;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupingConfigState implements Cloneable, Parcelable {

    /**
     * Field to {@link Parcel} implementations.
     */
    public static final Parcelable.Creator<GroupingConfigState> CREATOR = new Parcelable.Creator<GroupingConfigState>() {
        @Override
        public GroupingConfigState createFromParcel(Parcel src) {
            return new GroupingConfigState(src);
        }

        @Override
        public GroupingConfigState[] newArray(int size) {
            return new GroupingConfigState[size];
        }
    };


    public interface OnGroupingConfigStateChangeListener {
        void onGroupingChange(GroupingConfigState groupingConfigState);
    }

    /**
     * Field initializers run before this body even though they are declared below it, so
     * mFilterSettings is already an empty list when the loop adds to it. mItemsGroupState starts
     * at its default and is then overwritten.
     */
    private GroupingConfigState(Parcel src) {
        this.mGrouping = Grouping.valueOf(src.readString());
        String tmp = src.readString();
        // writeToParcel sends "null" when there is no attribute list type, and that case leaves
        // the field null.
        if (!"null".equals(tmp)) {
            this.mAttrsListType = AttrsListType.valueOf(tmp);
        }
        this.mItemsGroupState = ItemsGroupState.valueOf(src.readString());
        Parcelable[] fss = src.readParcelableArray(this.getClass().getClassLoader());
        for (Parcelable filterSetting : fss) {
            this.mFilterSettings.add((FilterSetting) filterSetting);

        }
    }

    public static enum ItemsGroupState {
        IN_GROUP_STATE,
        IN_ITEMS_STATE;
    }

    /**
     * IN_GROUP_STATE shows the group records. IN_ITEMS_STATE shows the items inside a group.
     */
    private ItemsGroupState mItemsGroupState = ItemsGroupState.IN_GROUP_STATE;
    protected Grouping mGrouping;
    private AttrsListType mAttrsListType;
    /**
     * Order matters: equals compares this list element by element, so the same filters in another
     * order make two states unequal.
     */
    private List<FilterSetting> mFilterSettings = new ArrayList<FilterSetting>();

    public GroupingConfigState(Grouping grouping) {
        this.mGrouping = grouping;
        buildDefaultState();
    }

    public GroupingConfigState(Grouping grouping, String serializedState) {
        this.mGrouping = grouping;
        // Empty text, "[]" and "{}" all mean nothing was saved. "{}" is also what toJsonString
        // returns when it fails.
        if (TextUtils.isEmpty(serializedState) || serializedState.equals("[]") || serializedState.equals("{}")) {
            buildDefaultState();
        } else try {
            parse(serializedState);
        } catch (JSONException e) {
            // parse may have added some filters before failing, so they are removed before the
            // defaults are applied.
            clearDataFromExeption();
            buildDefaultState();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mGrouping.name());
        dest.writeString((mAttrsListType != null) ? mAttrsListType.name() : "null");
        dest.writeString(mItemsGroupState.name());
        // The list is copied into an array because writeParcelableArray takes an array.
        FilterSetting[] fss = new FilterSetting[mFilterSettings.size()];
        for (int i = 0; i < mFilterSettings.size(); i++) {
            fss[i] = mFilterSettings.get(i);
        }
        dest.writeParcelableArray(fss, 0);
    }

    @Override
    protected GroupingConfigState clone() {
        // The constructor runs buildDefaultState, after which the attribute type is copied and
        // each filter is cloned, so the copy's filter list can change independently of this one.
        GroupingConfigState cloned = new GroupingConfigState(mGrouping);
        cloned.mAttrsListType = mAttrsListType;
        for (FilterSetting fs : mFilterSettings) {
            cloned.mFilterSettings.add(fs.clone());
        }
        return cloned;
    }

    public AttrsListType getAttrsListType() {
        return mAttrsListType;
    }

    public void setItemsGroupState(ItemsGroupState itemsGroupState) {
        this.mItemsGroupState = itemsGroupState;
    }

    public ItemsGroupState getItemsGroupState() {
        return mItemsGroupState;
    }

    /**
     * Returns the live list, so callers that add or remove filters change this state directly.
     */
    public List<FilterSetting> getItemsFilters() {
        return mFilterSettings;
    }

    public void addFilter(FilterSetting filterSetting) {
        this.mFilterSettings.add(filterSetting);
    }

    /**
     * Grouping has exactly these four values, so the default branch cannot be reached today. NONE
     * leaves mAttrsListType as it is, which is null on a new object.
     */
    protected void buildDefaultState() {
        mItemsGroupState = ItemsGroupState.IN_GROUP_STATE;
        switch (mGrouping) {
            case FOLDER:
                mAttrsListType = AttrsListType.AUTHOR;
                break;
            case AUTHOR:
                mAttrsListType = AttrsListType.AUTHOR;
                break;
            case GENRE:
                mAttrsListType = AttrsListType.GENRE;
                break;
            case NONE:
                break;
            default:
                throw new IllegalStateException("Grouping in eink may be FOLDER, AUTHOR, GENRE or NONE states");
        }
    }

    protected void clearDataFromExeption() {
        mFilterSettings.clear();
    }

    /**
     * Filter values go through the FilterSetting constructor, which stores an empty value as "".
     */
    protected void parse(String json) throws JSONException {
        JSONObject saved = new JSONObject(json);
        mItemsGroupState = ItemsGroupState.valueOf(saved.getString("items_grouping_state"));
        if (saved.has("attrs_list_type")) {
            mAttrsListType = AttrsListType.valueOf(saved.getString("attrs_list_type"));
        }
        JSONArray jsonFilters = saved.getJSONArray("filter_settings");
        int size = jsonFilters.length();
        for (int i = 0; i < size; i++) {
            JSONObject filterObj = jsonFilters.getJSONObject(i);
            FilterOp filterOp = FilterOp.valueOf(filterObj.getString("filter_op"));
            FilterType filterType = FilterType.valueOf(filterObj.getString("filter_type"));
            String value = filterObj.getString("value");
            FilterSetting filterSetting = new FilterSetting(filterType, filterOp, value);
            this.mFilterSettings.add(filterSetting);
        }
    }

    /**
     * Two nulls count as equal, and a null never equals a non-null. Otherwise the result is
     * left.equals(right).
     */
    public static boolean isGroupingConfigStateEquals(GroupingConfigState left, GroupingConfigState right) {
        boolean result = false;
        if (left == null && right == null) {
            result = true;
        } else if (left == null && right != null || left != null && right == null) {
            result = false;
        } else {
            result = left.equals(right);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o != null) {
            if (this == o) {
                result = true;
            } else if (getClass() == o.getClass()) {
                GroupingConfigState other = (GroupingConfigState) o;
                if ((mGrouping == other.mGrouping) &&
                        (mAttrsListType == other.mAttrsListType) && (mItemsGroupState == other.mItemsGroupState) &&
                        mFilterSettings.equals(other.mFilterSettings))
                    result = true;
            }
        }
        return result;
    }

    /**
     * The result can be passed back to the String constructor to rebuild this state, apart from
     * mGrouping, which is not written. Any exception leaves json at "{}", which that constructor
     * treats as the default state.
     */
    public String toJsonString() {
        JSONObject obj = new JSONObject();
        String json = "{}";
        try {
            obj.put("items_grouping_state", mItemsGroupState.name());
            // mAttrsListType is null for NONE; the key is then left out and read back as null.
            if (mAttrsListType != null) {
                obj.put("attrs_list_type", mAttrsListType.name());
            }
            JSONArray filterArray = new JSONArray();
            for (FilterSetting fs : mFilterSettings) {
                JSONObject filterObj = new JSONObject();
                filterObj.put("filter_op", fs.getFilterOp().name());
                filterObj.put("filter_type", fs.getFilterType().name());
                String value = fs.getValue();
                // A null filter value is saved as "", so parse always finds the "value" key.
                if (value == null) {
                    value = "";
                }
                filterObj.put("value", value);
                filterArray.put(filterObj);
            }
            obj.put("filter_settings", filterArray);
            json = obj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public String toString() {
        return toJsonString();
    }

}
