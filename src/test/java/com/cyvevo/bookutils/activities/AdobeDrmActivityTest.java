/*
 * Walks the DRM activation screen through its dialogs with no sign-in service. The test waits for
 * the login dialog and fills it in. After OK the activation error must stay on screen while the
 * activity lives on. OK on the error must bring a new login dialog prefilled with the login typed
 * before. Views are always found in the latest dialog Robolectric recorded.
 */
package com.cyvevo.bookutils.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookstall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Adobe DRM screen as the library's menu starts it: no account is active, so it asks for a
 * login; the sign-in service is not there, so the activation is refused and the error is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class AdobeDrmActivityTest {
	@Test
	public void activationIsRefused() {
		Host host = Host.start();
		GlobalUtils.startAdobeDrmActivity(GlobalUtils.getApplication(), null);
		assertTrue(host.pumpUntil(() -> dialogView(R.id.adrm_login_edit) != null, 5000));
		Activity drm = host.front();
		assertTrue(drm instanceof AdobeDrmActivity);

		EditText login = (EditText) dialogView(R.id.adrm_login_edit);
		EditText password = (EditText) dialogView(R.id.adrm_password_edit);
		login.setText("reader@example.org");
		// button2 is OK here and stays disabled while only the login is filled; entering the
		// password enables it.
		assertFalse("OK waits for a password", dialogView(android.R.id.button2).isEnabled());
		password.setText("secret");
		dialogView(android.R.id.button2).performClick();

		String refused = drm.getString(R.string.adrm_activation_error_message);
		assertTrue(host.pumpUntil(() -> host.screen().contains(refused), 5000));
		assertFalse(drm.isFinishing());
		// The latest toast must not be the activation success message.
		assertFalse(drm.getString(R.string.adrm_activation_succes_message).equals(ShadowToast.getTextOfLatestToast()));

		// OK on the error asks for the login again, with the last login filled in
		dialogView(android.R.id.button2).performClick();
		assertTrue(host.pumpUntil(() -> {
			EditText again = (EditText) dialogView(R.id.adrm_login_edit);
			// again != login makes sure a new dialog was built, not the first one still being
			// matched.
			return again != null && again != login && "reader@example.org".equals(again.getText().toString());
		}, 5000));
	}

	/**
	 * Returns null while no dialog is recorded or the latest one is hidden, so polls keep waiting
	 * between one dialog and the next.
	 */
	private static View dialogView(int id) {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : d.findViewById(id);
	}
}
