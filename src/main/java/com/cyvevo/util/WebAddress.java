/*
 * Parses an address with one regular expression and keeps its parts, so the path can be replaced
 * and the address rebuilt by toString. toString leaves out the port when it is the default for
 * http or https.
 */
package com.cyvevo.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A web address split into scheme, authinfo, host, port and path. A missing scheme means http and a
 * missing path "/".
 */
public class WebAddress {
	/**
	 * The groups are: 1 the scheme, 2 the authinfo before "@", 3 the host (a bracketed IPv6
	 * literal, or text up to the first / ? # or :), 4 the digits after a colon, and 5 the rest,
	 * including any query and fragment.
	 */
	private static final Pattern ADDRESS = Pattern.compile(
			"(?:([a-zA-Z][a-zA-Z0-9+.-]*)://)?(?:([^/?#@]*)@)?(\\[[0-9a-fA-F:.]+\\]|[^/?#:]*)(?::(\\d*))?(.*)");

	private String mScheme;
	private String mAuthInfo;
	private String mHost;
	private int mPort;
	private String mPath;

	public WebAddress(String address) {
		Matcher m = ADDRESS.matcher(address.trim());
		if (!m.matches() || m.group(3).length() == 0) {
			throw new IllegalArgumentException("Bad address: " + address);
		}
		mScheme = m.group(1) == null ? "http" : m.group(1).toLowerCase(Locale.ROOT);
		mAuthInfo = m.group(2) == null ? "" : m.group(2);
		mHost = m.group(3);
		if (m.group(4) != null && m.group(4).length() > 0) {
			// Digits beyond the int range make parseInt throw NumberFormatException.
			mPort = Integer.parseInt(m.group(4));
		} else {
			mPort = "https".equals(mScheme) ? 443 : 80;
		}
		// For example, "host?q=1" has group 5 "?q=1", which becomes the path "/?q=1".
		mPath = m.group(5).length() == 0 ? "/" : m.group(5);
		if (mPath.charAt(0) != '/') {
			mPath = "/" + mPath;
		}
	}

	public String getHost() {
		return mHost;
	}

	public String getPath() {
		return mPath;
	}

	public void setPath(String path) {
		mPath = path;
	}

	@Override
	public String toString() {
		String port = "";
		if ((mPort != 443 && "https".equals(mScheme)) || (mPort != 80 && "http".equals(mScheme))) {
			port = ":" + mPort;
		}
		String authInfo = mAuthInfo.length() > 0 ? mAuthInfo + "@" : "";
		return mScheme + "://" + authInfo + mHost + port + mPath;
	}
}
