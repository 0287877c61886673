/*
 * Starts the about screen through the same static helper the reader's command uses, then checks
 * the text it shows before and after the license button is pressed.
 */
package com.cyvevo.bookutils.activities;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The about screen, started as the reader's "ShowAbout" command starts it, shows the version, then the license. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Test
	public void showsVersionThenLicense() {
		Host host = Host.start();
		GlobalUtils.startAboutActivity(GlobalUtils.getApplication());
		host.pump();
		Activity about = host.front();
		assertTrue(about instanceof AboutActivity);
		// The screen dump is passed as the failure message, so a failing run shows what was on
		// screen.
		assertTrue(host.screen(), host.screen().contains("1.0"));

		about.findViewById(R.id.about_lic_id).performClick();
		host.pump();
		assertTrue(host.screen(), host.screen().contains("License"));
	}
}
