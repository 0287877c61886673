/*
 * Opens HTTP connections for OPDS catalogs and reads their responses. createConnection chooses a
 * proxy each time it is called: an explicit HTTP or SOCKS proxy from the app's shared preferences
 * when enabled, otherwise the system proxy. getInputStream connects through it and returns the
 * body only for HTTP 200, and readBytes drains such a stream into memory. The content-type checks
 * let callers accept Atom/XML feeds and spot HTML responses, and getAuthorizationProperty builds
 * the Basic credential value sent under AUTH_FIELD.
 */
package com.cyvevo.opds.util;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;

import com.cyvevo.books.GlobalUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;

public class StreamUtil {

    private static final String[] ACCEPTED_CONTENT_TYPES = { "application/atom+xml", "application/xml", "text/xml" };
    private static final String APPLICATION_HTML_TEXT = "text/html";

    private static final String AUTH_DOTS = ":";
    private static final String AUTH_BASE = "Basic ";
    public static final String AUTH_FIELD = "Authorization";

    public static InputStream getInputStream(String url) throws MalformedURLException, IOException {
        HttpURLConnection connection = createConnection(url);
        connection.setDoInput(true);
        connection.connect();
        // Any status other than 200, redirects included, gives null instead of a stream, so
        // callers must handle a missing body.
        return HttpURLConnection.HTTP_OK == connection.getResponseCode() ? connection.getInputStream() : null;
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // Read bytes from the input stream.
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        // Fixed 1 KiB chunks: the whole body is collected in memory, and the stream is left open
        // for the caller to close.
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        while (true) {
            int len = inputStream.read(buffer);
            if (len == -1) {
                break;
            }
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    public static String getAuthorizationProperty(String pref_auth_name, String pref_auth_pass) {
        String result = null;
        if (!TextUtils.isEmpty(pref_auth_name) && !TextUtils.isEmpty(pref_auth_pass)) {
            // NO_WRAP keeps the Base64 text on one line, because a line break inside a header
            // value would corrupt the request. Returns null unless both name and password are
            // non-empty.
            result = AUTH_BASE + new String(Base64.encode((pref_auth_name + AUTH_DOTS + pref_auth_pass).getBytes(),
                    Base64.NO_WRAP));
        }
        return result;
    }

    private static InetSocketAddress makeSocketAddress(String addr) {
        InetSocketAddress result = null;
        try {
            Uri uri = Uri.parse("http://" + addr);
            String host = uri.getHost();
            int port = uri.getPort();
            // An address without an explicit port reports -1 and is rejected, which leaves the
            // caller without a proxy.
            if (host != null && port != -1)
                result = new InetSocketAddress(host, port);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Creates URL connection instance with proxy settings applied
     * 
     * @param url
     *            to connect
     * @return URLConnection instance associated with URL for connection usage
     * @throws MalformedURLException
     * @throws IOException
     */
    public static HttpURLConnection createConnection(String url) throws MalformedURLException, IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GlobalUtils.getApplication());
        // Direct connection unless one of the branches below finds a usable proxy.
        Proxy proxy = Proxy.NO_PROXY;
        if (prefs.getBoolean("pref_proxy_enable", false)) {
            Proxy.Type pt = Proxy.Type.DIRECT;
            // Any value other than "http" or "socks" stays DIRECT, which means no proxy even when
            // proxying is enabled.
            String sproxy_type = prefs.getString("opds_pref_proxy_type", "direct");
            if ("http".equals(sproxy_type))
                pt = Proxy.Type.HTTP;
            else if ("socks".equals(sproxy_type))
                pt = Proxy.Type.SOCKS;
            if (pt != Proxy.Type.DIRECT) {
                InetSocketAddress isa = makeSocketAddress(prefs.getString("opds_pref_proxy_address", "127.0.0.1:4444"));
                // An address that cannot be parsed falls back to a direct connection rather than
                // failing.
                if (null != isa) {
                    proxy = new Proxy(pt, isa);
                }
            }
        } else {
            // With the preference off, the device's configured HTTP proxy is used when it has both
            // a host and a positive port.
            String host = android.net.Proxy.getHost(GlobalUtils.getApplication());
            int port = android.net.Proxy.getPort(GlobalUtils.getApplication());
            if (host != null && port > 0)
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
        }
        return (HttpURLConnection) new URL(url).openConnection(proxy);
    }

    public static final boolean permitContentType(String contentType) {
        boolean result = false;
        if (contentType != null) {
            for (String type : ACCEPTED_CONTENT_TYPES) {
                // Substring matching accepts values with parameters, such as
                // "application/atom+xml;profile=opds-catalog", but is case-sensitive, unlike the
                // HTML check below, which lower-cases first.
                if (contentType.contains(type)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
    public static final boolean containsHtmlContentType(String contentType) {
        return contentType != null && contentType.toLowerCase().contains(APPLICATION_HTML_TEXT);
    }
}
