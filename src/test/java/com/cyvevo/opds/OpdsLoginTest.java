/*
 * Opens a catalog on the path the server guards with Basic auth, waits for the login dialog, fills
 * in its fields one at a time and accepts.
 */
package com.cyvevo.opds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import ch.garrebex.reader.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A catalog that answers 401 asks for a login, which can be accepted once both the login and the
 * password are filled in; accepted, the feed loads with those credentials, which the catalog keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class OpdsLoginTest {
	@Test
	public void loginThenLoad() throws Exception {
		OpdsServer server = new OpdsServer();
		Host host = Host.start();
		FragmentActivity opds = (FragmentActivity) OpdsServer.openCatalog(host, server.base + "/private.atom");
		assertTrue(host.pumpUntil(() -> opds.getSupportFragmentManager().findFragmentByTag("login") != null, 10000));
		View dialog = opds.getSupportFragmentManager().findFragmentByTag("login").getView();
		View accept = dialog.findViewById(android.R.id.button2);
		// Accept waits for both the login and the password.
		assertFalse(accept.isEnabled());
		((EditText) dialog.findViewById(R.id.opds_edit_password)).setText("secret");
		// The password alone is not enough while the login field is empty.
		assertFalse(accept.isEnabled());
		((EditText) dialog.findViewById(R.id.opds_edit_login)).setText("reader");
		// Accept turns on only once both fields are filled in.
		assertTrue(accept.isEnabled());
		accept.performClick();
		// The guarded book shows only if the request carried the matching Authorization header;
		// otherwise the server answers 401.
		assertTrue(OpdsServer.shows(host, "Secret Book"));
		// The credentials are read back from the stored catalog row whose address is on the test
		// server.
		assertEquals("reader", OpdsServer.catalogColumn(opds, "login"));
		assertEquals("secret", OpdsServer.catalogColumn(opds, "password"));
		server.stop();
	}
}
