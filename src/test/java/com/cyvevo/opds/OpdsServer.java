/*
 * Serves a fixed OPDS catalog from one HttpServer context whose handler picks each response by
 * path, and counts every request in hits. Static helpers drive the library UI as a user would:
 * openCatalog adds a catalog and then calls openListed, shows and clickEntry wait on and click
 * feed rows, and texts flattens a row's TextViews. relayWork starts a queued WorkService request
 * and routes its statuses back to the activity through a broadcast. Feed XML is built by string
 * concatenation in feed, nav and book.
 */
package com.cyvevo.opds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import ch.garrebex.reader.Host;

import com.cyvevo.bookstall.R;
import com.cyvevo.opds.db.catalog.CatalogTable;
import com.cyvevo.opds.manager.WorkServiceManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A small OPDS catalog on 127.0.0.1 for the tests: a root feed with a sub-feed, a book, a next
 * page and an OpenSearch description, a search feed, the book's file, and a feed behind Basic
 * auth (user "reader", password "secret").
 */
public final class OpdsServer {
	/**
	 * Set only after start, from the port actually bound.
	 */
	public final String base;
	/** Requests served, by path. */
	public final Map<String, Integer> hits = new ConcurrentHashMap<>();
	private final HttpServer server;

	public OpdsServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The root context matches every path, so handle alone decides each response, including
		// 401 and 404.
		server.createContext("/", this::handle);
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * As a user would: from the start, the library's catalogs page adds a catalog with this
	 * address and opens it. Returns the front activity.
	 */
	public static Activity openCatalog(Host host, String url) {
		// Pager position 6 is the catalogs list. Its fragment is found by the tag
		// FragmentPagerAdapter gives, "android:switcher:<pager id>:<position>".
		FragmentActivity library = (FragmentActivity) host.launch(null);
		((ViewPager) library.findViewById(R.id.pager)).setCurrentItem(6);
		host.pump();
		Fragment page = library.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":6");
		// Menu item 1 opens the dialog tagged opds_edit; the pump lets that fragment attach before
		// the lookup.
		shadowOf(library).clickMenuItem(1);
		host.pump();
		View dialog = library.getSupportFragmentManager().findFragmentByTag("opds_edit").getView();
		((EditText) dialog.findViewById(R.id.opds_edit_url)).setText(url);
		dialog.findViewById(android.R.id.button2).performClick();
		// Waits up to 5000 ms for three rows, the added catalog being the third. The result is
		// ignored, and openListed clicks position 2 regardless.
		host.pumpUntil(() -> ((ListFragment) page).getListAdapter().getCount() == 3, 5000);
		return openListed(host);
	}

	/** Opens the catalog added, the third on the library's catalogs page in front. */
	public static Activity openListed(Host host) {
		FragmentActivity library = (FragmentActivity) host.front();
		Fragment page = library.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":6");
		ListView list = ((ListFragment) page).getListView();
		// Position 2 is the third row; no row view is passed, only its position and adapter id.
		list.performItemClick(null, 2, list.getAdapter().getItemId(2));
		host.pump();
		return host.front();
	}

	/** The column of the catalog row added (its URL is on this server). */
	public static String catalogColumn(Context context, String name) {
		// LIKE with '%' matches any catalog whose URL starts with the loopback prefix of this
		// server. The first such row's column is returned, or null when none exists.
		try (Cursor c = context.getContentResolver().query(CatalogTable.CONTENT_URI, new String[] { name },
				"url like 'http://127.0.0.1:%'", null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * Starts the WorkService request the activity just made. Robolectric's createPendingResult gives
	 * null: the statuses come back to onActivityResult through a broadcast, as Android would route
	 * them, under the request code of the action; an unzip requested on a result is relayed too.
	 */
	public static void relayWork(Activity activity) {
		Application app = activity.getApplication();
		// getNextStartedService removes the intent from the queue, so each call relays exactly one
		// request.
		Intent request = shadowOf(app).getNextStartedService();
		// An unzip request is answered under the unzip request code; any other action is treated
		// as a download.
		int code = request.getIntExtra("action", 0) == WorkService.ACTION_UNZIP ? WorkServiceManager.REQUEST_CODE_UNZIP
				: WorkServiceManager.REQUEST_CODE_DOWNLOAD;
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent data) {
				// Codes below STATUS_SUCCESS are treated as progress and keep the receiver. The
				// first code at or above it unregisters the receiver and is still forwarded to the
				// activity.
				if (getResultCode() >= WorkService.STATUS_SUCCESS) app.unregisterReceiver(this);
				shadowOf(activity).callOnActivityResult(code, getResultCode(), data);
				Intent next = shadowOf(app).peekNextStartedService();
				// An unzip the activity started in reply to the result gets its own relay, with
				// its own receiver on "relay.<unzip code>".
				if (next != null && next.getIntExtra("action", 0) == WorkService.ACTION_UNZIP) relayWork(activity);
			}
		}, new IntentFilter("relay." + code), Context.RECEIVER_NOT_EXPORTED);
		// FLAG_MUTABLE lets the service fill its extras into the broadcast intent. The action
		// "relay.<code>" ties the broadcast to the receiver registered above.
		app.startService(request.putExtra("pendingIntent", PendingIntent.getBroadcast(app, code,
				new Intent("relay." + code).setPackage(app.getPackageName()), PendingIntent.FLAG_MUTABLE)));
	}

	/** Waits until the front screen shows the text. */
	public static boolean shows(Host host, String text) {
		// Polls for up to 10000 ms and returns false on timeout instead of throwing.
		return host.pumpUntil(() -> host.screen().contains(text), 10000);
	}

	/** Clicks the entry of the shown feed whose row holds the text. */
	public static void clickEntry(Host host, String text) {
		GridView grid = (GridView) host.front().findViewById(android.R.id.list);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each row is built fresh with no convertView, so its texts reflect the adapter's
			// current data.
			View row = grid.getAdapter().getView(i, null, grid);
			if (texts(row).contains(text)) {
				grid.performItemClick(row, i, grid.getAdapter().getItemId(i));
				host.pump();
				return;
			}
		}
		// Includes the whole screen text so a failed lookup shows what was shown instead.
		throw new AssertionError("no entry " + text + " in\n" + host.screen());
	}

	private static String texts(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		// Depth-first: each TextView adds its text and a newline, views that are neither a
		// TextView nor a group add nothing.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * Title, links and entries go in as raw markup with no escaping, so callers pass ready XML.
	 */
	private static String feed(String title, String links, String entries) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>" + title
				+ "</title>" + links + entries + "</feed>";
	}

	/**
	 * A subsection link with the OPDS catalog profile marks the entry as a sub-feed to navigate
	 * into.
	 */
	private static String nav(String title, String href) {
		return "<entry><title>" + title + "</title><link rel=\"subsection\" type=\"application/atom+xml;profile=opds-catalog\" href=\""
				+ href + "\"/></entry>";
	}

	/** A ".zip" href is a zipped text book. */
	private static String book(String title, String author, String href) {
		// Every book shares the same contributor and the Adventure category, which OpdsBookTest
		// checks. The acquisition type is application/txt+zip for a ".zip" href, as with
		// "/tale.zip", and application/epub+zip otherwise.
		return "<entry><title>" + title + "</title><author><name>" + author + "</name></author><contributor>\n <name>Cora Editor</name>\n</contributor>"
				+ "<category label=\"Adventure\" term=\"adventure\"/><summary>About " + title + "</summary>"
				+ "<link rel=\"http://opds-spec.org/acquisition\" type=\"application/" + (href.endsWith(".zip") ? "txt" : "epub") + "+zip\" href=\"" + href + "\"/></entry>";
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		// Counted before dispatch, so requests answered 401 or 404 are counted too.
		hits.merge(path, 1, Integer::sum);
		String query = ex.getRequestURI().getQuery();
		String type = "application/atom+xml";
		String body;
		byte[] bytes = null;
		if ("/root.atom".equals(path)) {
			body = feed("Local Catalog", "<icon>data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNgAAAAAgABSK+kcQAAAABJRU5ErkJggg==</icon>"
					+ "<link rel=\"search\" type=\"application/opensearchdescription+xml\" href=\"/osd.xml\"/>"
							+ "<link rel=\"next\" type=\"application/atom+xml\" href=\"/root2.atom\"/>",
					nav("Fiction", "/fiction.atom") + book("Book One", "Ann Author", "/book1.epub"));
		} else if ("/root2.atom".equals(path)) {
			body = feed("Local Catalog", "", book("Book Two", "Bob Writer", "/book2.epub"));
		} else if ("/fiction.atom".equals(path)) {
			body = feed("Fiction", "", book("Book Three", "Cy Novelist", "/book3.epub") + book("Zipped Tale", "Zed Packer", "/tale.zip"));
		} else if ("/osd.xml".equals(path)) {
			type = "application/opensearchdescription+xml";
			// The search template is absolute, built from base, because the description is fetched
			// on its own.
			body = "<?xml version=\"1.0\"?><OpenSearchDescription xmlns=\"http://a9.com/-/spec/opensearch/1.1/\">"
					+ "<Url type=\"application/atom+xml\" template=\"" + base + "/search.atom?q={searchTerms}\"/></OpenSearchDescription>";
		} else if ("/search.atom".equals(path)) {
			// substring(2) drops the leading "q=": a query "q=dragon" yields an entry titled
			// "Found dragon".
			body = feed("Search", "", book("Found " + java.net.URLDecoder.decode(query.substring(2), "UTF-8"), "Dee Finder", "/book4.epub"));
		} else if (path.endsWith(".epub")) {
			type = "application/epub+zip";
			body = "PK epub bytes of " + path;
			// The file name is the path without its leading slash: "/book1.epub" gives book1.epub.
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + path.substring(1) + "\"");
		} else if (path.endsWith(".zip")) {
			type = "application/zip";
			body = path.substring(1);
			ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + body + "\"");
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream zos = new ZipOutputStream(zip)) {
				zos.putNextEntry(new ZipEntry(body.replace(".zip", ".txt")));
				zos.write(("Text of " + path).getBytes(StandardCharsets.UTF_8));
			}
			bytes = zip.toByteArray();
		} else if ("/private.atom".equals(path)) {
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			String wanted = "Basic " + Base64.getEncoder().encodeToString("reader:secret".getBytes(StandardCharsets.UTF_8));
			// A missing or different Authorization header gets 401 with no body (length -1), so a
			// client must retry with credentials.
			if (!wanted.equals(auth)) {
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			body = feed("Private", "", book("Secret Book", "Eve Insider", "/book5.epub"));
		} else {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		// bytes is still null for every response except the zip.
		if (bytes == null) bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", type);
		// The length is known, so the response is sent with a fixed length; closing the stream
		// completes the exchange.
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
