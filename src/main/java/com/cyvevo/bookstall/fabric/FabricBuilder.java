/*
 * Chooses and creates the single library screen implementation at construction, keyed by display
 * type, so getLibraryViewAbstractFabric is ready as soon as the constructor returns. Each fabric
 * gets the UI handler's library state along with the activity, preferences and handler.
 */
package com.cyvevo.bookstall.fabric;

import android.app.Activity;

import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.interfaces.TypeDisplay;

public class FabricBuilder {
    private Activity mActivity;
    private TypeDisplay mTypeDisplay;
    private Preferences mPreferences;
    private UiHandler mUiHandler;
    private LibraryAbstractFabric mLibraryViewAbstractFabric;

    public FabricBuilder(Activity activity, Preferences preferences, UiHandler uiHandler) {
        this.mActivity = activity;
        this.mPreferences = preferences;
        mUiHandler = uiHandler;
        checkFabric();
    }

    private void checkFabric() {
        // The display type is set to SIMPLE_ANDROID just before the switch, so that branch is
        // taken and a SimpleAndroidLibraryFabric is built.
        mTypeDisplay = TypeDisplay.SIMPLE_ANDROID;
        switch (mTypeDisplay) {
            case EINK:
                mLibraryViewAbstractFabric = new EinkLibraryFabric(mActivity, mPreferences, mUiHandler, mUiHandler.getLibraryState());
                break;
            case SIMPLE_ANDROID:
                mLibraryViewAbstractFabric = new SimpleAndroidLibraryFabric(mActivity, mPreferences, mUiHandler, mUiHandler.getLibraryState());
                break;
            case UNKNOWN:
                calculateAndSaveTypeDisplay();
                break;
            default:
                throw new RuntimeException("add new type display handler");
        }
    }

    /**
     * Probes the device, builds the matching fabric and saves the detected type to preferences.
     * With isEink returning false and isSimpleAndroid returning true, SIMPLE_ANDROID is chosen;
     * EINK is only the starting value.
     */
    private void calculateAndSaveTypeDisplay() {
        TypeDisplay typeDisplay = TypeDisplay.EINK;
        if (isEink()) {
            typeDisplay = TypeDisplay.EINK;
            mLibraryViewAbstractFabric = new EinkLibraryFabric(mActivity, mPreferences, mUiHandler, mUiHandler.getLibraryState());
        } else if (isSimpleAndroid()) {
            typeDisplay = TypeDisplay.SIMPLE_ANDROID;
            mLibraryViewAbstractFabric = new SimpleAndroidLibraryFabric(mActivity, mPreferences, mUiHandler, mUiHandler.getLibraryState());
        }
        mPreferences.setTypeDisplay(typeDisplay);
    }

    private boolean isEink() {
        return false;
    }

    private boolean isSimpleAndroid() {
        return true;
    }

    /**
     * Returns the value set in checkFabric; calculateAndSaveTypeDisplay saves its result to
     * preferences without changing this field.
     */
    public TypeDisplay getTypeDisplay() {
        return mTypeDisplay;
    }

    public LibraryAbstractFabric getLibraryViewAbstractFabric() {
        return mLibraryViewAbstractFabric;
    }
}
