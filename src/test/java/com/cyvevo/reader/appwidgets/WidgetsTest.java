/*
 * Places both widget providers on Robolectric's AppWidgetManager shadow and opens books through
 * Host. It then reads the widgets' inflated views back to check what they show and what their taps
 * start. Everything runs in one test because each step builds on the last: the files put under
 * Books, the two opens that set the read order, the cover kept before the rescan, and the stack
 * intents used for the final launch. Updates come from broadcasts, so each check polls with
 * host.pumpUntil for up to 10 seconds. The helpers find views by id through widgets.getViewFor.
 */
package com.cyvevo.reader.appwidgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.StackView;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.reader.StartActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The two home-screen widgets, placed through the AppWidgetManager: after two books are opened from
 * the start, the stack lists them last read first, the one-cover widget shows the last one, both
 * refresh on the broadcasts, and a tap on a cover opens that book in the reader. The launcher's
 * ImageView loads the cover from CoverProvider through ImageDecoder, which only the native graphics
 * mode decodes from a file descriptor on SDK 35.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * createWidget and getViewFor on this shadow play the launcher that hosts the widgets.
	 */
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

	@Test
	public void widgets() throws Exception {
		File ant = book("Ant.txt"), bee = book("Bee.txt");
		// Cat.txt is written but never opened, so the stack's count of 2 shows that only books
		// actually opened are listed.
		book("Cat.txt");
		Host host = Host.start();
		// the launcher lists the app's providers and places one widget of each
		for (Class<?> c : new Class<?>[] { LastReadStackScrollableProvider.class, OneCoverLastReadProvider.class }) {
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = new ComponentName(app, c);
			widgets.addInstalledProvider(info);
		}
		// createWidget returns the new widget's id, which the helpers below use to reach its
		// views.
		int stack = widgets.createWidget(LastReadStackScrollableProvider.class, R.layout.stack_widget_last_read);
		int one = widgets.createWidget(OneCoverLastReadProvider.class, R.layout.appwidget_one_cover_last_read);
		// nothing read yet: both show their "none" view
		assertTrue(host.pumpUntil(() -> shown(one, R.id.one_cover_lastread_none_id) && shown(stack, R.id.stack_widget_lastread_none_id), 10000));

		// two books opened from the start, Bee then Ant: DOCUMENT_LOADED refreshes both widgets
		open(host, bee);
		// Without the pause both opens could fall in the same second, and Ant would not be certain
		// to come first.
		Thread.sleep(1100); // times opened are kept in seconds
		open(host, ant);
		// Before the widget updates, a tap sends nothing and tapCover gives an empty intent with
		// null data. So this keeps polling until the tap sends a cover_click URI naming Ant's
		// path.
		assertTrue("the one-cover widget shows the last book", host.pumpUntil(() -> Uri.parse("cover_click:" + ant).equals(tapCover(one).getData()), 10000));
		assertTrue(shown(one, R.id.image_id));
		// Kept to compare by identity after the rescan.
		Drawable cover = cover(one);
		assertNotNull(cover);
		// a rescan's BOOK_SCANNER_COMPLETE drops the covers and the widgets show newly made ones
		GlobalUtils.launchBookscannerServiceForce(app);
		// The != compares identity, so this passes only once a new Drawable object has been set,
		// not an equal one.
		assertTrue(host.pumpUntil(() -> cover(one) != null && cover(one) != cover, 10000));
		// the stack lists the books read, last read first
		assertTrue(shown(stack, R.id.appwidget_stack_view));
		List<Intent> taps = stackTaps(host, stack);
		assertEquals(2, taps.size());
		// Index 0 is Ant, the book opened last.
		assertEquals(Uri.fromFile(ant), taps.get(0).getData());
		assertEquals(Uri.fromFile(bee), taps.get(1).getData());

		// a tap on a cover opens that book in the reader
		assertEquals(ClickAppWidgetHelper.class.getName(), taps.get(1).getComponent().getClassName());
		// Launching the ClickAppWidgetHelper intent is expected to end with the reader in front.
		Activity reader = host.launch(taps.get(1));
		assertEquals("com.cyvevo.bookviewer.ReaderActivity", reader.getClass().getName());
		// The reader loads its document after launch, so this polls until ReaderContext names
		// Bee's path.
		assertTrue(host.pumpUntil(() -> bee.getPath().equals(ReaderContext.getDocPath()), 10000));
	}

	private Drawable cover(int widget) {
		return ((ImageView) widgets.getViewFor(widget).findViewById(R.id.image_id)).getDrawable();
	}

	/** The intent the one-cover widget sends when its cover is tapped (an empty one if none). */
	private Intent tapCover(int widget) {
		// The click fires the pending intent set on the cover, and that intent is read from the
		// application's queue of started activities.
		widgets.getViewFor(widget).findViewById(R.id.click_cover_id).performClick();
		Intent sent = shadowOf(app).getNextStartedActivity();
		return sent != null ? sent : new Intent();
	}

	private static File book(String name) throws Exception {
		// Host.put is expected to write the text under Books and return the File, which the test
		// turns into file URIs.
		return Host.put("Books/" + name, "The story of " + name + ".\n");
	}

	private void open(Host host, File book) {
		// Goes through StartActivity, as a real VIEW open does, rather than starting the reader
		// directly.
		host.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book)).setClass(app, StartActivity.class));
	}

	private boolean shown(int widget, int id) {
		return widgets.getViewFor(widget).findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The intents the stack's items send when tapped, in order: the launcher's part is played by an
	 * adapter over the app's RemoteViewsFactory.
	 */
	private List<Intent> stackTaps(Host host, int widget) {
		// The bind intent carries the widget id, as a launcher's binding would, for
		// onGetViewFactory.
		Intent bind = new Intent(app, LastReadScrollableWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		RemoteViewsFactory factory = host.service(LastReadScrollableWidgetService.class).onGetViewFactory(bind);
		// onCreate must run before getCount and getViewAt, in the order a launcher calls them.
		factory.onCreate();
		StackView stack = (StackView) widgets.getViewFor(widget).findViewById(R.id.appwidget_stack_view);
		stack.setAdapter(new BaseAdapter() {
			public int getCount() {
				return factory.getCount();
			}

			public Object getItem(int i) {
				return null;
			}

			public long getItemId(int i) {
				return factory.getItemId(i);
			}

			public View getView(int i, View old, ViewGroup parent) {
				RemoteViews item = factory.getViewAt(i);
				// RemoteViews only applies click fill-in intents to collection children, so
				// without this flag the items' taps would send nothing.
				item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				return item.apply(app, parent);
			}
		});
		List<Intent> taps = new ArrayList<>();
		for (int i = 0; i < factory.getCount(); i++) {
			// Showing item i makes getCurrentView return it. The tap then goes to the cover if it
			// is visible, otherwise to the default item.
			stack.setDisplayedChild(i);
			View item = stack.getCurrentView();
			View cover = item.findViewById(R.id.click_item);
			(cover.getVisibility() == View.VISIBLE ? cover : item.findViewById(R.id.click_default_item)).performClick();
			// Each intent is taken off the queue right after its tap, which keeps the list in item
			// order.
			taps.add(shadowOf(app).getNextStartedActivity());
		}
		return taps;
	}
}
