/*
 * Shows an about screen with the app's version name, plus a link that swaps in a screen with the
 * license text. On first creation the activity puts FirstFragment into the content area. Clicking
 * its license view calls back into the activity's clickLicense. That replaces the content with
 * LicenseFragment and records a back-stack entry, so Back or the Up arrow returns to the about
 * screen. LicenseFragment reads a raw text resource line by line and renders it as HTML.
 */
package com.cyvevo.bookutils.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookstall.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends SherlockFragmentActivity {

    private FragmentManager mFragmentManager;
    private FirstFragment mFirstFragment;
    private LicenseFragment mLicenseFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ActionBar actionBar = getSherlock().getActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);

        mFragmentManager = getSupportFragmentManager();

        // A new activity instance always starts with this field null, so every onCreate builds a
        // fresh LicenseFragment, including after recreation.
        if (mLicenseFragment == null) {
            mLicenseFragment = new LicenseFragment();
        }

        // Only on a first start: after recreation the FragmentManager restores the fragment
        // already in the content area, and replacing it here would discard that restored state. In
        // that case mFirstFragment stays null.
        if (savedInstanceState == null) {
            mFirstFragment = new FirstFragment();
            mFragmentManager.beginTransaction()
                    .replace(android.R.id.content, mFirstFragment).commit();
        }
    }

    /**
     * Show Fragment License
     */
    void clickLicense() {
        // The back-stack entry makes Back pop to the about screen instead of closing the activity.
        mFragmentManager.beginTransaction().replace(android.R.id.content, mLicenseFragment)
                .addToBackStack("about_reader_stack").commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            // Up is routed through onBackPressed, so on the license screen it pops the back stack
            // and on the about screen it finishes the activity.
            case android.R.id.home:
                this.onBackPressed();
        }
        // Every item is reported as handled, including ids other than home.
        return true;
    }

    /**
     *
     * @see SherlockFragment
     * @see android.support.v4.app.Fragment
     */
    public static class LicenseFragment extends SherlockFragment {

        /**
         * Appended after each source line because Html.fromHtml treats plain newlines as spaces,
         * so without it the text would run together.
         */
        private static final String HTML_TAG_BR = "<br>";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.about_license, null);

            TextView licTV = (TextView) v.findViewById(R.id.about_lic_tv_id);
            try {
                StringBuilder sb = readLicense();

                // readLicense never returns null here; if reading throws, setText is skipped and
                // the view keeps whatever text the layout gives it.
                licTV.setText(sb != null ? Html.fromHtml(sb.toString()) : null);
            } catch (Exception e) {
            }
            return v;
        }

        /**
         * Read file licence then convert to a string
         */
        private StringBuilder readLicense() throws IOException {
            StringBuilder sb = new StringBuilder();
            InputStream is = getResources().openRawResource(R.raw.license);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                // For a resource holding "A" and "B" on two lines, the builder ends as
                // "A<br>B<br>".
                sb.append(line).append(HTML_TAG_BR);
            }
            reader.close();
            return sb;
        }
    }

    /**
     *
     * @see SherlockFragment
     * @see android.support.v4.app.Fragment
     *
     */
    public static class FirstFragment extends SherlockFragment implements View.OnClickListener {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View v = inflater.inflate(R.layout.about_book_utils, null);
            final TextView versionTV;

            // The click goes to onClick below, which asks the host activity to show the license.
            v.findViewById(R.id.about_lic_id).setOnClickListener(this);

            // Show Version Name
            versionTV = (TextView) v.findViewById(R.id.about_version_name_id);
            versionTV.setText(getVersionName());

            return v;
        }

        /**
         * Get version name of the APK.
         */
        private String getVersionName() {
            // Returned unchanged when the package lookup throws NameNotFoundException.
            String str = "unknown";
            try {
                // Flags 0 requests only basic package info, which already includes versionName.
                str = getActivity().getPackageManager().getPackageInfo(
                        getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            return str;
        }

        @Override
        public void onClick(View v) {
            // Show Fragment License
            ((AboutActivity) getActivity()).clickLicense();
        }

    }
}
