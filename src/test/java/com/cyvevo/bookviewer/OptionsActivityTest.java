/*
 * Exercises the reader's settings screen end to end under Robolectric. Each test opens a book with
 * ReaderOpenTest, sends the reader its ConfigApplication action, then walks header list,
 * preference page and row dialog, and checks the outcome in the property store that
 * ReaderContext.getJniWrapper() reads. Every click is followed by host.pump() so posted work has
 * run before the next view, dialog or activity is looked up. Row dialogs are found through
 * ShadowDialog.getLatestDialog(), so a step must read the dialog right after opening it. The
 * helpers at the end share this pattern: openPage finds the visible page, indexOf its row, and
 * cancelThenOk and typeCancelThenOk replay an edit that is thrown away.
 */
package com.cyvevo.bookviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceActivity.Header;
import android.preference.PreferenceScreen;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.garrebex.reader.Host;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.preference.EditBoolPreference;
import com.cyvevo.preference.ReaderPrefFragment;
import com.cyvevo.widget.DragSortListView;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Reader settings as the reader's "ConfigApplication" command opens them: the header list leads to
 * a page of preferences, a change there is written to the reader's properties, and the reader
 * comes back with it applied (fullscreen).
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {
	/**
	 * Sets a font size and checks eight choice rows, the colour preset, an indent, the font list
	 * and the context menu order. It then turns fullscreen on, which must restart the reader.
	 */
	@Test
	public void settingReachesTheReader() throws Exception {
		Host host = Host.start();
		ReaderActivity reader = ReaderOpenTest.open(host, ReaderOpenTest.book("Options.txt"));
		// Fullscreen starts off, so the final flag check shows the change made here and not an
		// earlier state.
		assertFalse(ReaderContext.isFullscreen());

		// a font size set there outlasts Back: the reader beneath comes to the front, no second one writes its own back
		reader.onAction(Cmd.ConfigApplication.name());
		host.pump();
		// The cast fails the test if the command brought anything other than the options screen to
		// the front.
		OptionsActivity options = (OptionsActivity) host.front();
		PreferenceScreen prefs = openPage(host, options, "Font");
		// The row is clicked by the position indexOf returns, so the test relies on a preference's
		// index in the screen matching its position in the page's list.
		prefs.onItemClick(null, null, indexOf(prefs, "prf.font_size"), 0);
		host.pump();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.tv_editText)).setText("48");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// Two Backs are needed: in one pane the first returns from the Font page to the header
		// list, and the second closes the options screen itself.
		options.onBackPressed();
		options.onBackPressed();
		host.pump();
		assertTrue(host.front() == reader);
		// The value is read back as a float, so the text 48 must arrive as 48.0 within 0.01.
		assertEquals(48f, ReaderContext.getJniWrapper().getPropertyFloat("prf.font_size", 0), 0.01f);
		assertEquals("the book is shown in it", 48f, reader.frame.getPrimaryReader().smgr.getFontSize(), 0.01f);

		reader.onAction(Cmd.ConfigApplication.name());
		host.pump();
		options = (OptionsActivity) host.front();
		// The whole visible screen as text, so the check below sees header titles and their
		// summaries together; 48 is the font size set above.
		String screen = host.screen();
		// headers, their summaries showing numbers and typed text, no stored value of a choice setting
		assertTrue(screen, screen.contains("Page margins") && screen.contains("48"));
		// Each row holds the header title that opens the page, the key of a choice setting on it,
		// and the label its row should show for the value now stored.
		String[][] choices = {{"Font", "prf.css.font_style", "Serif"}, {"Colors", "prf.css.color_preset", "Day"},
				{"Paragraphs", "prf.css.para.separate_preset", "First line indent"}, {"Page margins", "prf.css.page.margin_preset", "Normal"},
				{"Display mode", "prf.gui.render_mode", "Screen pages"}, {"Look", "prf.gui.style", "Automatic"},
				{"Page animation", "prf.gui.anim.type", "Slide"}, {"Other", "prf.gui.fling.accelerate", "Normal"}};
		String summaries = headerSummaries(options);
		// The raw stored value of each choice must not appear among the header summaries, which
		// show labels only.
		for (String[] choice : choices)
			assertFalse(summaries, summaries.contains(ReaderContext.getJniWrapper().getPropertyValue(choice[1])));

		// each choice row shows its chosen label
		for (String[] choice : choices) {
			// Each page is opened from the header list and left with one Back, so the next
			// iteration starts from the headers again.
			prefs = openPage(host, options, choice[0]);
			assertEquals(choice[1], choice[2], String.valueOf(prefs.getPreference(indexOf(prefs, choice[1])).getSummary()));
			options.onBackPressed();
			host.pump();
		}

		// "My colors" enables the three colour rows at once, Day greys them again
		prefs = openPage(host, options, "Colors");
		// Preset position 3 is chosen first and 0 second. The summary check names them My colors
		// and Day, so the loop sees the colour rows switch on and then off.
		for (int which : new int[] {3, 0}) {
			prefs.onItemClick(null, null, indexOf(prefs, "prf.css.color_preset"), 0);
			host.pump();
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
			host.pump();
			// The preset row is taken as the page's first preference here, while the other rows
			// are found by key.
			assertEquals(which == 3 ? "My colors" : "Day", prefs.getPreference(0).getSummary().toString());
			for (String key : new String[] {"prf.css.color_font", "prf.css.color_link", "prf.css.color_background"})
				assertEquals(key, which == 3, prefs.getPreference(indexOf(prefs, key)).isEnabled());
		}
		options.onBackPressed();
		host.pump();

		// "First line indent" opens with its number and unit; 2 em is saved and shown when it opens again
		prefs = openPage(host, options, "Paragraphs");
		int index = indexOf(prefs, "prf.css.para.custom_indent");
		prefs.onItemClick(null, null, index, 0);
		host.pump();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The stored indent opens split into the number field and the unit spinner, which length
		// joins with a space.
		assertEquals("1.5 em", length(dialog));
		((EditText) dialog.findViewById(R.id.tv_editText)).setText("2");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// The number 2 with the unit em is stored without a space, as 2em, while the dialog shows
		// it again as 2 em.
		assertEquals("2em", ReaderContext.getJniWrapper().getPropertyValue("prf.css.para.custom_indent"));
		prefs.onItemClick(null, null, index, 0);
		host.pump();
		assertEquals("2 em", length((AlertDialog) ShadowDialog.getLatestDialog()));
		// Cancelled, so the reopened dialog writes nothing more before Back.
		ShadowDialog.getLatestDialog().cancel();
		options.onBackPressed();
		host.pump();

		// the font list holds the shipped families; titles are labels, not keys
		prefs = openPage(host, options, "Font");
		index = indexOf(prefs, "app.fontset");
		// The row title is the label Fonts, not its key app.fontset.
		assertEquals("Fonts", prefs.getPreference(index).getTitle().toString());
		prefs.onItemClick(null, null, index, 0);
		host.pump();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The drag list is found anywhere in the dialog's view tree; its input adapter holds the
		// families.
		ListAdapter fonts = ((DragSortListView) Host.find(dialog.getWindow().getDecorView(), DragSortListView.class::isInstance)).getInputAdapter();
		// The families are filled in after the dialog shows, so the test pumps for up to 5000 ms
		// until at least one is listed.
		assertTrue("fonts listed", host.pumpUntil(() -> fonts.getCount() > 0, 5000));
		assertTrue(host.screen(), host.screen().contains("DejaVu Serif, serif"));
		dialog.cancel();
		options.onBackPressed();
		host.pump();

		// the context menu's order: a drop in the sortable list swaps two commands, OK stores the order
		prefs = openPage(host, options, "Other");
		index = indexOf(prefs, "prf.gui.ctxmenu.order_items");
		prefs.onItemClick(null, null, index, 0);
		host.pump();
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		DragSortListView list = (DragSortListView) Host.find(dialog.getWindow().getDecorView(), DragSortListView.class::isInstance);
		((DragSortListView.DropListener) list.getInputAdapter()).drop(0, 1);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// The order is stored as command indexes separated by spaces. Only its start is checked,
		// because the rest follows unchanged.
		assertTrue(ReaderContext.getJniWrapper().getPropertyValue("prf.gui.ctxmenu.order_items").startsWith("1 0 2 "));
		options.onBackPressed();
		host.pump();

		prefs = openPage(host, options, "Look");
		index = indexOf(prefs, "prf.gui.fullscreen");
		EditBoolPreference fullscreen = (EditBoolPreference) prefs.getPreference(index);
		assertFalse(fullscreen.isChecked());
		// A click on this checkbox row toggles it at once, with no dialog to confirm.
		prefs.onItemClick(null, null, index, 0);
		host.pump();

		assertTrue(fullscreen.isChecked());
		assertEquals("true", ReaderContext.getJniWrapper().getPropertyValue("prf.gui.fullscreen"));
		// Turning fullscreen on finishes the old reader, so the reader behind options afterwards
		// is a new instance.
		assertTrue("the reader is restarted", reader.isFinishing());

		// Closing options brings to the front the reader started in place of the finished one.
		options.finish();
		host.pump();
		Activity back = host.front();
		assertTrue(back instanceof ReaderActivity && back != reader);
		// The new reader's window carries FLAG_FULLSCREEN, which shows that the stored true
		// reached the window.
		assertTrue((back.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}

	/**
	 * A typed font size, a typed colour and a dragged menu order are each cancelled. Each dialog
	 * is then reopened and confirmed, and the stored value must be what it was before.
	 */
	@Test
	public void cancelledEditsAreNotSaved() throws Exception {
		Host host = Host.start();
		ReaderActivity reader = ReaderOpenTest.open(host, ReaderOpenTest.book("Cancel.txt"));
		reader.onAction(Cmd.ConfigApplication.name());
		host.pump();
		OptionsActivity options = (OptionsActivity) host.front();

		// a font size typed, then Cancel: OK on the reopened dialog keeps the saved size
		float fontSize = ReaderContext.getJniWrapper().getPropertyFloat("prf.font_size", 0);
		PreferenceScreen prefs = openPage(host, options, "Font");
		// Done is pressed before the cancel. OK on the reopened dialog writes whatever that dialog
		// shows, so it must show the stored size again, not the 30 from the cancelled one.
		typeCancelThenOk(host, prefs, indexOf(prefs, "prf.font_size"), R.id.tv_editText, "30");
		assertEquals(fontSize, ReaderContext.getJniWrapper().getPropertyFloat("prf.font_size", 0), 0.01f);
		options.onBackPressed();
		host.pump();

		// the same for a text colour typed in "My colors"
		prefs = openPage(host, options, "Colors");
		// My colors is chosen first because the colour rows are enabled only with that preset, as
		// the first test shows.
		prefs.onItemClick(null, null, indexOf(prefs, "prf.css.color_preset"), 0);
		host.pump();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
		host.pump();
		String color = ReaderContext.getJniWrapper().getPropertyValue("prf.css.color_font");
		typeCancelThenOk(host, prefs, indexOf(prefs, "prf.css.color_font"), R.id.tv_color_value, "FF0000");
		assertEquals(color, ReaderContext.getJniWrapper().getPropertyValue("prf.css.color_font"));
		// The preset goes back to Day so the colour rows are greyed again before leaving the page.
		prefs.onItemClick(null, null, indexOf(prefs, "prf.css.color_preset"), 0);
		host.pump();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		host.pump();
		options.onBackPressed();
		host.pump();

		// and for the context menu's order: two commands swapped, then Cancel
		String order = ReaderContext.getJniWrapper().getPropertyValue("prf.gui.ctxmenu.order_items");
		prefs = openPage(host, options, "Other");
		int index = indexOf(prefs, "prf.gui.ctxmenu.order_items");
		prefs.onItemClick(null, null, index, 0);
		host.pump();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		DragSortListView list = (DragSortListView) Host.find(dialog.getWindow().getDecorView(), DragSortListView.class::isInstance);
		((DragSortListView.DropListener) list.getInputAdapter()).drop(0, 1);
		// After the drop the dialog is cancelled and reopened, so its OK must store the order from
		// before the drop.
		cancelThenOk(host, prefs, index, dialog);
		String saved = ReaderContext.getJniWrapper().getPropertyValue("prf.gui.ctxmenu.order_items");
		// With nothing stored before, OK writes the default order, which starts 0 1 2; otherwise
		// the stored order must be unchanged.
		assertTrue(saved, order.isEmpty() ? saved.startsWith("0 1 2 ") : saved.equals(order));
	}

	/**
	 * Checks that the encoding row's dialog lists encoding names and saves a name typed below the
	 * list.
	 */
	@Test
	public void encodingIsChosen() throws Exception {
		Host host = Host.start();
		AlertDialog dialog = openRowDialog(host, "Encoding.txt", "Documents", "lib.default-encoding");

		// the short list goes on past a name this system does not know
		ListAdapter encodings = dialog.getListView().getAdapter();
		// Items are turned into strings so the check reads the names as the list holds them.
		List<String> names = new ArrayList<>();
		for (int i = 0; i < encodings.getCount(); i++)
			names.add(String.valueOf(encodings.getItem(i)));
		assertTrue(names.toString(), names.contains("windows-1251") && names.contains("KOI8-R"));

		// a name typed in the field below the list is saved with Done
		EditText typed = (EditText) dialog.findViewById(R.id.tv_editText);
		typed.setText("koi8-r");
		// Done on the field saves the name at once, without pressing OK.
		typed.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.pump();
		// The lower-case koi8-r that was typed is stored as KOI8-R.
		assertEquals("KOI8-R", ReaderContext.getJniWrapper().getPropertyValue("lib.default-encoding"));
	}

	/**
	 * Installs two font files and lets the families list be built from the folders. It then drags
	 * one family two rows up, opens a family by tap, and checks that OK writes the new order to
	 * fonts.json.
	 */
	@Test
	public void fontFamiliesMoveByDrag() throws Exception {
		// the user's own fonts make five families with the shipped three: files with a name table only
		for (String family : new String[] {"Plain One", "Plain Two"}) {
			// ISO-8859-1 gives one byte per character, so n.length is the name's length in bytes
			// as the file stores it.
			byte[] n = family.getBytes("ISO-8859-1");
			// The buffer is sized to exactly the bytes put into it, 46 plus the name, so array()
			// holds the file with no trailing zeros; a shortfall would throw
			// BufferOverflowException.
			ByteBuffer font = ByteBuffer.allocate(46 + n.length).putInt(0x00010000).putShort((short) 1).put(new byte[6])
					.put("name".getBytes("ISO-8859-1")).putInt(0).putInt(28).putInt(18 + n.length) // the one table, at 28
					.putShort((short) 0).putShort((short) 1).putShort((short) 18) // one record, strings at 18
					.putShort((short) 1).putShort((short) 0).putShort((short) 0).putShort((short) 1) // Mac Roman family name
					.putShort((short) n.length).putShort((short) 0).put(n);
			// Each file is named after its family, in the fonts folder of the external resources
			// directory.
			File file = new File(GlobalUtils.getExternalResourcesDir(), "fonts/" + family + ".ttf");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), font.array());
		}
		// the font config the app made at its first start predates them: without it the list is made from the folders
		new File(GlobalUtils.getExternalResourcesDir(), "fonts.json").delete();
		// Started only after the files are written and fonts.json is gone, so the app sees both
		// from its start.
		Host host = Host.start();
		AlertDialog dialog = openRowDialog(host, "Fonts.txt", "Font", "app.fontset");
		DragSortListView list = (DragSortListView) Host.find(dialog.getWindow().getDecorView(), DragSortListView.class::isInstance);
		ListAdapter fonts = list.getInputAdapter();
		// More than four families in the adapter and more than four laid-out rows are both needed,
		// because the drag below uses the view at child index 3.
		assertTrue("fonts listed", host.pumpUntil(() -> fonts.getCount() > 4 && list.getChildCount() > 4, 5000));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < fonts.getCount(); i++)
			names.add(((TextView) fonts.getView(i, null, list).findViewById(R.id.font_item_name)).getText().toString());

		// a long press on the fourth family's handle and a drag up two rows moves it there
		float[] at = centre(list.getChildAt(3).findViewById(R.id.font_item_grip));
		// The drag distance is two row heights, taken from that row's height.
		float rows = 2 * list.getChildAt(3).getHeight();
		long down = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, down, at[0], at[1]);
		// The clock runs one second with the finger down, so the long press fires before the first
		// move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Ten moves follow, each a tenth of the distance further up with 20 ms between them, and
		// then the finger is released at the full distance.
		for (int step = 1; step <= 10; step++) {
			touch(list, MotionEvent.ACTION_MOVE, down, at[0], at[1] - rows * step / 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		touch(list, MotionEvent.ACTION_UP, down, at[0], at[1] - rows);
		// The expected order moves the fourth name to second place, so A B C D E becomes A D B C
		// E.
		names.add(1, names.remove(3));
		// the drop settles in an animation that posts itself until the clock moves on, so the clock is moved with it
		BooleanSupplier moved = () -> names.get(1).equals(((TextView) fonts.getView(1, null, list).findViewById(R.id.font_item_name)).getText().toString());
		// The clock advances by at most 100 frames of 16 ms. The loop ends early once the adapter
		// shows the moved name at position 1.
		for (int i = 0; i < 100 && !moved.getAsBoolean(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertTrue("moved", moved.getAsBoolean());
		host.pump();

		// a tap on its name opens the family's dialog
		at = centre(list.getChildAt(1).findViewById(R.id.font_item_name));
		down = SystemClock.uptimeMillis();
		touch(list, MotionEvent.ACTION_DOWN, down, at[0], at[1]);
		// A down and an up at the same place with the same down time form a tap.
		touch(list, MotionEvent.ACTION_UP, down, at[0], at[1]);
		host.pump();
		AlertDialog family = (AlertDialog) ShadowDialog.getLatestDialog();
		// A dialog other than the list's must now be showing.
		assertTrue(family != dialog && family.isShowing());
		// Its title is the full row text of the moved family.
		assertEquals(names.get(1), shadowOf(family).getTitle().toString());
		family.dismiss();

		// OK writes the order to fonts.json
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
		// fonts.json is read as UTF-8 JSON, and its fonts array is taken in order.
		JSONArray saved = new JSONObject(new String(Files.readAllBytes(new File(GlobalUtils.getExternalResourcesDir(), "fonts.json").toPath()), "UTF-8")).getJSONArray("fonts");
		for (int i = 0; i < names.size(); i++)
			assertEquals(names.get(i).split(",")[0], saved.getJSONObject(i).getString("name"));
	}

	/** The middle of the view on the screen. */
	private static float[] centre(View v) {
		// Adds half the width and height to the screen location; the 2f keeps the half pixel of an
		// odd size, so width 101 at x 10 gives 60.5.
		int[] a = new int[2];
		v.getLocationOnScreen(a);
		return new float[] {a[0] + v.getWidth() / 2f, a[1] + v.getHeight() / 2f};
	}

	/** Gives the list a touch at this place on the screen, in its own coordinates as the window would. */
	private static void touch(View list, int action, long down, float x, float y) {
		int[] a = new int[2];
		list.getLocationOnScreen(a);
		// The event is built in screen coordinates, then shifted by the list's screen position. A
		// point at screen y 300 on a list at y 100 arrives as 100.
		MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		event.offsetLocation(-a[0], -a[1]);
		list.dispatchTouchEvent(event);
	}

	/** Taps the header with the title; in one pane its page replaces the header list in the same screen. */
	private static PreferenceScreen openPage(Host host, OptionsActivity options, String title) {
		// Every header whose title matches is clicked. The page is then the visible
		// ReaderPrefFragment, and if none is found the test fails with the title.
		ListView headers = options.getListView();
		ListAdapter adapter = headers.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (title.equals(((Header) adapter.getItem(i)).title)) headers.performItemClick(null, i, adapter.getItemId(i));
		host.pump();
		// The page must open inside the same activity; a new activity in front fails here.
		assertTrue(host.front() == options);
		for (Fragment f : options.getFragmentManager().getFragments())
			if (f instanceof ReaderPrefFragment && f.isVisible()) return ((ReaderPrefFragment) f).getPreferenceScreen();
		throw new AssertionError("no page " + title);
	}

	/** The summaries of all headers, those scrolled out of the screen too. */
	private static String headerSummaries(OptionsActivity options) {
		ListView headers = options.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < headers.getAdapter().getCount(); i++) {
			// getView with no view to reuse builds a row for every position, so headers scrolled
			// off also count; hidden summaries are skipped.
			TextView summary = headers.getAdapter().getView(i, null, headers).findViewById(R.id.pref_summary);
			if (summary.getVisibility() == View.VISIBLE) sb.append(summary.getText()).append('\n');
		}
		return sb.toString();
	}

	/** The length dialog's number and unit. */
	private static String length(AlertDialog dialog) {
		// The number text, a space, then the spinner's chosen unit, as in 1.5 em.
		return ((EditText) dialog.findViewById(R.id.tv_editText)).getText() + " " + ((Spinner) dialog.findViewById(R.id.sp_unit)).getSelectedItem();
	}

	/** Opens the book, the reader's settings on that page, and the dialog of the key's row. */
	private static AlertDialog openRowDialog(Host host, String book, String page, String key) throws Exception {
		ReaderActivity reader = ReaderOpenTest.open(host, ReaderOpenTest.book(book));
		reader.onAction(Cmd.ConfigApplication.name());
		host.pump();
		PreferenceScreen prefs = openPage(host, (OptionsActivity) host.front(), page);
		prefs.onItemClick(null, null, indexOf(prefs, key), 0);
		host.pump();
		// This is the row's dialog only if clicking the row opened one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Types the text into the row's dialog with Done and cancels, then opens the row again and presses OK. */
	private static void typeCancelThenOk(Host host, PreferenceScreen prefs, int index, int field, String text) {
		prefs.onItemClick(null, null, index, 0);
		host.pump();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = (EditText) dialog.findViewById(field);
		edit.setText(text);
		// Done comes before the cancel, so the caller's check also shows that the Done key does
		// not store the typed text on its own.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		cancelThenOk(host, prefs, index, dialog);
	}

	/** Cancels the row's dialog, then opens the row again and presses OK. */
	private static void cancelThenOk(Host host, PreferenceScreen prefs, int index, AlertDialog dialog) {
		// Cancel, rather than a button, closes the dialog without its positive action.
		dialog.cancel();
		host.pump();
		prefs.onItemClick(null, null, index, 0);
		host.pump();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.pump();
	}

	/**
	 * Finds the first preference with the key by linear search. A missing key fails with an
	 * AssertionError naming it instead of returning -1.
	 */
	private static int indexOf(PreferenceScreen prefs, String key) {
		for (int i = 0; i < prefs.getPreferenceCount(); i++)
			if (key.equals(prefs.getPreference(i).getKey())) return i;
		throw new AssertionError("no preference " + key);
	}
}
