/*
 * Checks GlobalUtils' lookup between extensions and mime types in both directions, under
 * Robolectric so the app and its resources are present.
 */
package com.cyvevo.books;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's mime type table (res/xml/mimetypes.xml, read by MimeTypeParser at start): extensions
 * keep their dot, both ways, including the two-part ".fb2.zip".
 */
@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {
	@Test
	public void mimeTypesOfBookExtensions() {
		// The upper-case ".FB2" still maps, so the lookup ignores case.
		assertEquals("application/x-fictionbook+xml", GlobalUtils.getMimeType(".FB2"));
		assertEquals("application/x-zip-compressed-fb2", GlobalUtils.getMimeType(".fb2.zip"));
		assertEquals(".fb2.zip", GlobalUtils.getExtension("application/x-zip-compressed-fb2"));
		assertEquals(".djvu", GlobalUtils.getExtension("image/vnd.djvu"));
		// Unknown values give an empty string, not null, in both directions.
		assertEquals("", GlobalUtils.getMimeType(".nothing"));
		assertEquals("", GlobalUtils.getExtension("application/x-nothing"));
	}
}
