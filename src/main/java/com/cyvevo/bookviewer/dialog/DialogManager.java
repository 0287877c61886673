/*
 * Creates, shows, hides and tracks the reader's dialogs and widgets, and runs a touch-driven edit
 * mode in which whole dialogs can be dragged and single widgets moved between toolbars. The
 * constructor measures the screen in cells and loads a JSON theme. Each dialog id names a
 * sub-config of that theme, and a dialog or widget is built by reflection from the config's
 * "class" key and cached by config identity. Registered dialogs sit in a queue ordered by
 * z-priority, which the close and hit-test methods walk. Touches go through onTouch, which drives
 * dialog dragging and, in edit mode, a drag shadow whose enter, move, exit and drop steps are
 * applied by handleDragEvent; stopEditMode and closeAll reset that shared gesture state.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.bookviewer.ReaderView;
import com.cyvevo.bookviewer.lib.BookmarkEditInfo;
import com.cyvevo.bookviewer.lib.Document;
import com.cyvevo.bookviewer.lib.ScrContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONObject;

/**
 * Holds both the dialog registry and the per-gesture state of edit mode. The drag and insert
 * fields are shared by onTouch, handleDragEvent and the start and stop methods, which is why
 * closeAll and stopEditMode clear them together.
 */
public final class DialogManager {
	/**
	 * Drag action codes passed to handleDragEvent; they use the same numbering as
	 * android.view.DragEvent, and STARTED and ENDED cause no change.
	 */
	public static final int ACTION_DRAG_STARTED = 1;
	public static final int ACTION_DRAG_LOCATION = 2;
	public static final int ACTION_DROP = 3;
	public static final int ACTION_DRAG_ENDED = 4;
	public static final int ACTION_DRAG_ENTERED = 5;
    public static final int ACTION_DRAG_EXITED = 6;
	/**
	 * Zero in fullscreen; otherwise the platform's status bar height in pixels, or 25dp when the
	 * platform does not define one.
	 */
	public final int STATUS_BAR_HEIGHT;
	/**
	 * Pixel size of one layout cell, read from the first PBReader theme attribute with a default
	 * of 50.
	 */
	public final int CELL_SIZE;
	public final int DISPLAY_WIDTH;
	public final int DISPLAY_HEIGHT;
	/**
	 * MAX counts are whole cells that fit the usable area; CUT counts also leave out a 4.5-cell
	 * gap, along the longer side only.
	 */
	public final int HORZ_MAX_CELLS;
	public final int VERT_MAX_CELLS;
	public final int HORZ_CUT_CELLS;
	public final int VERT_CUT_CELLS;
	public final int CENTER_MAX_CELLS;
	public final int CENTER_CUT_CELLS;
	public final ReaderActivity ract;
	public final ReaderFrame frame;
    private final BaseConfig config;
	/**
	 * Keyed by identity, so two configs with equal content still map to separate dialog or widget
	 * instances.
	 */
	private final Map<BaseConfig, ReaderUiItem> fragments;
	/**
	 * Only the head of this queue is guaranteed to have the highest z-priority; a for-each loop
	 * over it visits elements in no particular order.
	 */
	private final Collection<ReaderDialog> active_dialogs;
	/**
	 * The squared touch slop, so distances can be compared as dx*dx+dy*dy without a square root.
	 */
	private final int DRAG_SLOP_SQUARE;
	private final int LONG_PRESS_TIMEOUT;
	private EditUIDialog edit_dialog;
	private DragShadowDialog drag_shadow_dialog;
	/**
	 * Config of the widget under the finger when the gesture began; this is the widget that a
	 * widget move carries.
	 */
	private BaseConfig orig_widget;
	/**
	 * Toolbar currently under the drag shadow, and the config inserted into it. The x and y values
	 * are relative to its content view. insert_target_success tells handleDragEvent whether to
	 * call insertWidget or moveWidget next.
	 */
	private ReaderToolbar insert_target_dialog;
	private BaseConfig insert_target_widget;
	private int insert_target_x;
	private int insert_target_y;
	private boolean insert_target_success;
	/**
	 * Movable dialog picked on ACTION_DOWN as the drag candidate; is_dragging_dialog turns true
	 * only once the drag has actually started.
	 */
	private ReaderDialog dragging_dialog;
	/**
	 * Raw screen position of the last handled point. While a shadow moves it is updated on every
	 * event, so each translate gets only the delta since the previous event.
	 */
	private float down_raw_x;
	private float down_raw_y;
	/**
	 * Point relative to the content view found by getReaderDialogAt, or NaN when no dialog was
	 * hit.
	 */
	private float down_loc_x;
	private float down_loc_y;
	/**
	 * Pointer position already applied to the dragged dialog; see the truncation note in onTouch.
	 */
	private float drag_edt_x;
	private float drag_edt_y;
	private boolean long_click_pending;
	private boolean drag_shadow_active;
	private boolean is_dragging_dialog;
	/**
	 * Dialog drag starts in two steps. The first move past the slop sets this flag, and the next
	 * move past the slop starts the drag.
	 */
	private boolean can_start_dragging_dialog;

	public DialogManager(ReaderFrame frame) {
		ract = frame.ract;
		this.frame = frame;

		fragments = new IdentityHashMap<BaseConfig, ReaderUiItem>();
		// rhs minus lhs puts higher z-priority first: with priorities 3 and 1, compare(p3, p1) = 1
		// - 3 = -2, so the priority-3 dialog is the head. 11 is the usual default capacity.
		active_dialogs = new PriorityBlockingQueue<ReaderDialog>(11, new Comparator<ReaderDialog>() {
			@Override
			public int compare(ReaderDialog lhs, ReaderDialog rhs) {
				return rhs.getZpriority() - lhs.getZpriority();
			}
		});

		if (ReaderContext.isFullscreen()) {
			STATUS_BAR_HEIGHT = 0;
		} else {
			// Looks up the platform's own status_bar_height dimension by name; an id of 0 means it
			// is not defined.
			int sbhId = ract.getResources().getIdentifier("status_bar_height",
					"dimen", "android");
			if (sbhId > 0) {
				STATUS_BAR_HEIGHT = ract.getResources()
						.getDimensionPixelSize(sbhId);
			} else {
				STATUS_BAR_HEIGHT = Math.round(TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 25, ract.getResources()
								.getDisplayMetrics()));
			}
		}
		// The TypedArray from obtainStyledAttributes is read but not recycled here.
		CELL_SIZE = ract.obtainStyledAttributes(R.styleable.PBReader)
				.getDimensionPixelSize(0, 50);

		Display display = ract.getWindowManager().getDefaultDisplay();
		int width = DISPLAY_WIDTH = display.getWidth();
		int height = DISPLAY_HEIGHT = display.getHeight();
		DisplayMetrics dm = ract.getResources().getDisplayMetrics();
		if (DISPLAY_HEIGHT < dm.heightPixels) { // navigation bar is present
			// Takes the same amount off both sides. Example: heightPixels 1920 and display height
			// 1800 give void_size 120, so height becomes 1800 and width becomes widthPixels - 120.
			int void_size = dm.heightPixels - DISPLAY_HEIGHT;
			height = dm.heightPixels - void_size;
			width = dm.widthPixels - void_size;
		}
		height -= STATUS_BAR_HEIGHT;
		// Example, portrait 1080x1920 with no status bar and CELL_SIZE 50: gap is 225, HORZ_MAX
		// 21, VERT_MAX 38, VERT_CUT (1920-225)/50 = 33, HORZ_CUT 21, so CENTER_MAX and CENTER_CUT
		// are both 21.
		int gap = (int) (4.5f * CELL_SIZE);
		HORZ_MAX_CELLS = width / CELL_SIZE;
		VERT_MAX_CELLS = height / CELL_SIZE;
		if (width > height) {
			HORZ_CUT_CELLS = (width - gap) / CELL_SIZE;
			VERT_CUT_CELLS = VERT_MAX_CELLS;
		} else {
			HORZ_CUT_CELLS = HORZ_MAX_CELLS;
			VERT_CUT_CELLS = (height - gap) / CELL_SIZE;
		}
		CENTER_MAX_CELLS = Math.min(HORZ_MAX_CELLS, VERT_MAX_CELLS);
		CENTER_CUT_CELLS = Math.min(HORZ_CUT_CELLS, VERT_CUT_CELLS);

		// Tries three sources in turn: the user's saved copy in app storage (written by
		// saveChanges), then the asset with the same name, then the default-theme.json asset. If
		// all three fail, config stays null.
		String theme_file = ReaderContext.getAppTheme();
		BaseConfig cfg = readConfigFrom(theme_file, false);
		if (cfg == null)
			cfg = readConfigFrom(theme_file, true);
		if (cfg == null)
			cfg = readConfigFrom("default-theme.json", true);
		config = cfg;
		// The slop is squared once here; touch handling compares squared distances against it.
		int touch_slop = ViewConfiguration.get(ract).getScaledTouchSlop();
		DRAG_SLOP_SQUARE = touch_slop * touch_slop;
		// Long-press delay in milliseconds for the long-click message sent from onTouch.
		LONG_PRESS_TIMEOUT = 2000;
	}

	/**
	 * Reads the whole stream as UTF-8 and parses it as one JSON object named "root-config". It
	 * returns null for a missing file and for any read or parse error, and that null moves the
	 * constructor on to the next source.
	 */
	private BaseConfig readConfigFrom(String name, boolean assets) {
		BaseConfig config = null;
	    try {
	    	InputStream in;
	    	if (!assets) {
				File file = ract.getFileStreamPath(name);
				if (!file.exists())
		            return null;
				in = new FileInputStream(file);
	    	} else {
				in = ract.getAssets().open(name, AssetManager.ACCESS_STREAMING);
	    	}
			Reader rd = new InputStreamReader(in, "UTF-8");
			StringBuilder sb = new StringBuilder();
			// read returns -1 at end of stream; the loop also stops on 0.
			for (char[] buff = new char[1024]; true; ) {
				int sz = rd.read(buff);
				if (sz <= 0)
					break;
				sb.append(buff, 0, sz);
			}
	    	rd.close();
	    	in.close();
			config = new BaseConfig("root-config", new JSONObject(sb.toString()));
	    } catch (Throwable t) {
	        t.printStackTrace();
	    }
		return config;
	}

    /**
     * A null or empty id gives null without touching config; any other id is looked up as a
     * sub-config of the theme root.
     */
    public BaseConfig getConfig(String dialogId) {
    	return (dialogId != null && dialogId.length() != 0)
    			? config.getSubConfig(dialogId) : null;
    }
    
    /**
     * Writes the whole theme, indented by 4, to the app-private file that the constructor reads
     * first, so edits take effect the next time a manager is built. Any failure is printed and
     * rethrown as an Error.
     */
    void saveChanges() {
    	try {
    		String data = config.exportBaseConfig().toString(4);
    		String theme_file = ReaderContext.getAppTheme();
    		Writer wr = new OutputStreamWriter(
    				new FileOutputStream(
    						ract.getFileStreamPath(theme_file)), "UTF-8");
    		wr.append(data);
    		wr.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new Error(e);
		}
    }
 
    public void resetConfig(String dialogId) {
    }
    
	public boolean hasActiveDialogs() {
		return !active_dialogs.isEmpty();
	}

	/**
	 * Matches by config identity, not by name. The result is the visibility of the first matching
	 * dialog, or false if none is registered.
	 */
	public boolean hasActiveDialog(String dialogId) {
		boolean z = false;
		BaseConfig cfg = getConfig(dialogId);
		if (cfg != null) {
			for (Iterator<ReaderDialog> it = active_dialogs.iterator(); it.hasNext();) {
				ReaderDialog dlg = it.next();
				if (dlg.getConfig() == cfg) {
					z = dlg.isVisible();
					break;
				}
			}
		}
		return z;
	}

	/**
	 * Only registered dialogs are found; showDialog(String) uses a null result here as the cue to
	 * create one.
	 */
	public ReaderDialog getDialog(String dialogId) {
		BaseConfig cfg = getConfig(dialogId);
		if (cfg != null) {
			for (Iterator<ReaderDialog> it = active_dialogs.iterator(); it.hasNext();) {
				ReaderDialog dialog = it.next();
				if (dialog.getConfig() == cfg)
					return dialog;
			}
		}
		return null;
	}

	synchronized ReaderDialog addActiveDialog(ReaderDialog dlg) {
		if (dlg != null) {
			active_dialogs.add(dlg);
		}
		return dlg;
	}

	/**
	 * Ends any drag on this dialog first, so dragging_dialog cannot outlive the dialog's
	 * registration.
	 */
	synchronized ReaderDialog removeActiveDialog(ReaderDialog dlg) {
		if (dragging_dialog == dlg)
			stopDraggingDialog();
		if (dlg != null) {
			active_dialogs.remove(dlg);
		}
		return dlg;
	}

	/**
	 * Attaches the dialog to this manager on first use, when ract is still null. It shows the
	 * dialog only if it is not visible, and returns it unchanged even if showing failed.
	 */
	public ReaderDialog showDialog(ReaderDialog dlg) {
		if (dlg != null) {
			if (dlg.ract == null)
				dlg.preAttach(this, dlg.getConfig());
			if (!dlg.isVisible()) {
				try {
					// adding_now stops a second show() call before the fragment manager reports
					// the first add. An already added but hidden fragment is revealed by a show
					// transaction instead.
					if (!dlg.adding_now && !dlg.isAdded()) {
						dlg.adding_now = true;
						// when show is called new transaction is created
						// if it's called from onCreate() of every imediate fragment then
						// ract.getSupportFragmentManager().beginTransaction().add().commit() called after it will fail
						dlg.show(ract.getSupportFragmentManager(), dlg.getConfig().getName());
					} else {
						ract.getSupportFragmentManager().beginTransaction().show(dlg).commit();
					}
				} catch (Exception e) {
					// Errors from the fragment manager are only printed; the caller still gets the
					// dialog back.
					e.printStackTrace();
				}
			}
		}
		return dlg;
	}

	/**
	 * Reuses a registered dialog if there is one; otherwise builds one through makeDialog, whose
	 * cache means repeated calls share one instance. An unknown id returns null.
	 */
	public ReaderDialog showDialog(String dialogId) {
		ReaderDialog dialog;
		ReaderDialog dlg = getDialog(dialogId);
		if (dlg != null) {
			dialog = showDialog(dlg);
		} else {
			BaseConfig dcfg = getConfig(dialogId);
			dialog = (dcfg != null) ? showDialog(makeDialog(dcfg)) : null;
		}
		return dialog;
	}

	/**
	 * Does nothing and returns null if the dialog is not registered.
	 */
	public ReaderDialog upateDialog(String dialogId) {
		ReaderDialog dlg = getDialog(dialogId);
		if (dlg != null)
			dlg.update();
		return dlg;
	}

	public void upateAll() {
		for (ReaderDialog dlg: active_dialogs)
			dlg.update();
	}

	/**
	 * Hides the dialog and clears any edit-mode role it held: drag candidate, drag shadow or
	 * editor. The dialog stays in active_dialogs.
	 */
	public ReaderDialog closeDialog(ReaderDialog dlg) {
		if (dlg != null) {
			dlg.hide();
			if (dragging_dialog == dlg)
				stopDraggingDialog();
			if (dlg == drag_shadow_dialog) {
				drag_shadow_dialog = null;
				drag_shadow_active = false;
			}
			if (dlg == edit_dialog) {
				edit_dialog = null;
			}
		}
		return dlg;
	}

	public ReaderDialog closeDialog(String dialogId) {
		return closeDialog(getDialog(dialogId));
	}

	/**
	 * In edit mode nothing is hidden, so the toolbars stay up for editing.
	 */
	public void closeOthers(ReaderDialog dlg_to_keep) {
		if (!isInEditMode()) {
			for (ReaderDialog dlg : active_dialogs) {
				if (dlg != dlg_to_keep)
					dlg.hide();
			}
		}	
	}
	
	/**
	 * Hides only DelBookmarkConfirmation dialogs; passing null keeps none of them.
	 */
	public void closeOthersConfirmations(ReaderDialog dlg_to_keep) {
		for (ReaderDialog dlg : active_dialogs) {
			if (dlg != dlg_to_keep && (dlg instanceof DelBookmarkConfirmation))
				dlg.hide();
		}
	}
    
    public boolean closeAll() {
    	return closeAll(true);
    }

    /**
     * Clears all drag and edit state before hiding anything. With force false, some dialogs are
     * skipped depending on their name and the screen context. The result is true once any dialog
     * reached the cancel and hide step.
     */
    private boolean closeAll(boolean force) {
    	boolean z = false;
		stopDraggingDialog();
		edit_dialog = null;
		drag_shadow_dialog = null;
		drag_shadow_active = false;
		insert_target_dialog = null;
		insert_target_widget = null;
		if (orig_widget != null)
			orig_widget = null;
		if (!active_dialogs.isEmpty()) {
			for (ReaderDialog dlg : active_dialogs) {
				if (!force) {
					String name = dlg.getConfig().getName();
					if (name == "jump_back_dialog") {
						dlg.hide();
						continue;
					}
					if (name == "edit_bookmark_dialog" || name == "edit_bookmark_color_dialog") {
						BookmarkEditInfo bei = ScrContext.get().getBookmarkExtra();
						if (bei != null && bei.stick_mode)
							continue;
					}
					if (name == "search_more_dialog" && ScrContext.get().isSearching())
						continue;
				}
				z = true;
				try {
					// Cancelable dialogs are cancelled before being hidden, so their cancel
					// listeners run.
					if (dlg.isCancelable()) {
						Dialog d = dlg.getDialog();
						if (d != null)
							d.cancel();
					}
					dlg.hide();
				} catch (Exception e) {
					Log.e("dialog close", "Cancel/hide error:", e);
			    }
			}
			ract.showHelpOnce(1);
			// Runs queued fragment transactions now instead of on a later pass of the main loop.
			ract.getSupportFragmentManager().executePendingTransactions();
		}
    	return z;
    }
    
    /**
     * A config without a "type" counts as "dialog", so only configs whose type is exactly "menu"
     * are hidden.
     */
    public boolean closeMenu() {
    	boolean had_menu = false;
		if (!active_dialogs.isEmpty()) {
			for (ReaderDialog dlg : active_dialogs) {
				if ("menu".equals(dlg.getConfig().getString("type", "dialog"))) {
					dlg.hide();
					had_menu = true;
				}
			}
		}
    	return had_menu;
    }

    /**
     * Places the menu four cells left of the touch point, three cells above it when the touch is
     * more than five cells below the top, and two cells below it otherwise. With CELL_SIZE 50:
     * y=400 gives top 250, y=200 gives top 300.
     */
    public void showContextDialog(int x, int y) {
		BaseConfig dcfg = getConfig("context_dialog");
		ContextDialog dlg = (ContextDialog) makeDialog(dcfg);
		if (y > CELL_SIZE * 5) {
			dlg.moveToPosition(x - CELL_SIZE * 4, y - CELL_SIZE * 3);
		} else {
			dlg.moveToPosition(x - CELL_SIZE * 4, y + CELL_SIZE * 2);
		}
		showDialog(dlg);
    }

	public void showToolbars() {
		showDialog("top_toolbar");
		showDialog("bottom_toolbar");
		showDialog("left_toolbar");
		showDialog("right_toolbar");
	}

	public void showDashbar() {
		showDialog("center_dashbar");
	}
	
	public void showDiskbar() {
		showDialog("center_diskbar");
	}
	
	public void showCropEditor() {
		showDialog("crop_editor");
	}

	public void showScreenshotEditor() {
		showDialog("screenshot_dialog");
	}

    /**
     * The search and search-more dialogs are never shown together. The text is applied only after
     * the dialog exists.
     */
    public void showSearchDialog(String text) {
		closeDialog("search_more_dialog");
        SearchDialog sdlg = (SearchDialog) showDialog("search_dialog");
        if (sdlg != null && text != null)
	        sdlg.setSearchText(text, false);
    }
    
    public void showSearchMoreDialog() {
		closeDialog("search_dialog");
    	showDialog("search_more_dialog");
    }

	public void showTranslateDialog(String text) {
        TranslateDialog tdlg = (TranslateDialog) showDialog("translate_dialog");
        if (tdlg != null && text != null)
        	tdlg.setTranslationText(text, true);
	}
	
	public void showDictionaryDialog(String text) {
	}

    public void showDisplayModesDialog() {
    	if (frame.getPrimaryReader() != null)
    		showDialog("display_mode_dialog");
    }

	public void showSelectFontDialog() {
		if (frame.getPrimaryReader() != null)
			showDialog("select_font_dialog");
	}

    /**
     * Only page indexes 0 to 2 are passed on; any other value leaves the TOC on its own default
     * page.
     */
    public void showTOCDialog(int initial_page) {
    	if (frame.getPrimaryReader() != null) {
	        ReaderDialog dlg = showDialog("toc_dialog");
	        if (initial_page >= 0 && initial_page <= 2 &&
	        		dlg instanceof TOCDialog)
	        	((TOCDialog) dlg).showPage(initial_page);
        }
    }

	/**
	 * Needs both a primary reader and an open document; the three methods after this one apply the
	 * same check.
	 */
	public void showEditBookmarkDialog() {
    	ReaderView prim_reader = frame.getPrimaryReader();
    	if (prim_reader != null) {
	    	Document doc = ract.frame.jdev.getDocument();
	    	if (doc != null && doc.isOpen())
	    		showDialog("edit_bookmark_dialog");
		}
    }

	public void showEditBookmarkNoteDialog() {
    	ReaderView prim_reader = frame.getPrimaryReader();
    	if (prim_reader != null) {
	    	Document doc = ract.frame.jdev.getDocument();
	    	if (doc != null && doc.isOpen())
	    		showDialog("edit_bookmark_note_dialog");
		}
    }
	
	public void showEditBookmarkColorDialog() {
    	ReaderView prim_reader = frame.getPrimaryReader();
    	if (prim_reader != null) {
	    	Document doc = ract.frame.jdev.getDocument();
	    	if (doc != null && doc.isOpen())
	    		showDialog("edit_bookmark_color_dialog");
		}
	}

	public void showEditBookmarkIconDialog() {
    	ReaderView prim_reader = frame.getPrimaryReader();
    	if (prim_reader != null) {
	    	Document doc = ract.frame.jdev.getDocument();
	    	if (doc != null && doc.isOpen())
	    		showDialog("edit_bookmark_icon_dialog");
		}
	}

	/**
	 * Shared scratch buffers for hit tests. After a hit test, temp_rect holds the bounds of the
	 * last dialog checked, and callers use them to turn raw coordinates into dialog-relative ones.
	 */
	int[] view_loc = new int[2];
	final Rect temp_rect = new Rect();

	/**
	 * Tests screen coordinates against the dialog's content bounds. Rect.contains excludes the
	 * right and bottom edges, and a null dialog gives false.
	 */
	private boolean insideDialog(ReaderDialog dlg, int x, int y) {
		boolean z = false;
		if (dlg != null) {
			View content = dlg.getContentView();
		    content.getLocationOnScreen(view_loc);
		    temp_rect.set(view_loc[0], view_loc[1],
		    		view_loc[0] + content.getWidth(), view_loc[1] + content.getHeight());
		    z = temp_rect.contains(x, y);
		}
		return z;
	}

	public boolean isInEditMode() {
		return edit_dialog != null;
	}

    /**
     * Checked in order: leave edit mode if active; otherwise hide delete confirmations, then close
     * only menus in the crop or screenshot editor, or run a non-forced closeAll anywhere else. The
     * result says whether something closed, and it is always true when leaving edit mode.
     */
    public boolean onTapOutside() {
        boolean z;
        if (edit_dialog != null) {
            stopEditMode();
			z = true;
		} else {
            closeOthersConfirmations(null);
	        ScrContext sctx = ScrContext.get();
            if (sctx.getState() == ScrContext.SCR_CTX_CROP_EDITOR || sctx.getState() == ScrContext.SCR_CTX_SHOT_EDITOR) {
				z = closeMenu();
			} else {
                z = closeAll(false);
            }
		}
		return z;
	}

	boolean onTouch(ReaderDialog rd_dlg, MotionEvent event) {
		boolean handled = false;
		switch (event.getAction()) {
		// A new touch resets any dialog drag and deactivates the shadow. It reactivates the shadow
		// only if, in edit mode, the press lands on it.
		case MotionEvent.ACTION_DOWN:
			down_raw_x = event.getRawX();
			down_raw_y = event.getRawY();
			drag_edt_x = down_raw_x;
			drag_edt_y = down_raw_y;
			stopDraggingDialog();
			drag_shadow_active = false;
			if (edit_dialog != null) {
				View v = rd_dlg.getContentView();
				// A press on the dialog that contains the editor but outside its bounds is
				// consumed here.
				if (v == edit_dialog.getContentView().getParent()) {
					int x = (int) event.getX();
					int y = (int) event.getY();
					if (x < 0 || x >= v.getWidth() ||
							y < 0 || y >= v.getHeight())
						handled = true;
				}
				if (!handled && insideDialog(drag_shadow_dialog, (int) down_raw_x, (int) down_raw_y)) {
					drag_shadow_active = true;
					drag_shadow_dialog.moveto(down_raw_x, down_raw_y);
					break;
				}
			}
			// Any press that does not land on the shadow discards it.
			closeDialog(drag_shadow_dialog);
			drag_shadow_dialog = null;
			closeOthersConfirmations(rd_dlg);
			BaseConfig wcfg = rd_dlg.getWidgetAt((int) down_loc_x, (int) down_loc_y);
			orig_widget = wcfg;
			// Movable dialogs become drag candidates. An EditUIDialog pressed where it has no
			// widget starts dragging at once, without waiting for the slop.
			if (rd_dlg.isMovable()) {
				dragging_dialog = rd_dlg;
				if (wcfg == null && (rd_dlg instanceof EditUIDialog)) {
					startDraggingDialog();
					rd_dlg.update();
				}
			}
			if (edit_dialog != null) {
				edit_dialog.update();
			} else if (frame.prp_gui_editable) {
				long_click_pending = true;
				// message 8 is the long-click message
				ract.handler.resendMessageDelayed(8, null, LONG_PRESS_TIMEOUT);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moving past the slop cancels the pending long click. For a candidate dialog, the
			// first such move only sets can_start_dragging_dialog, and the next one starts the
			// drag and rewrites the event to ACTION_CANCEL, so whatever handles the event
			// afterwards sees a cancelled gesture.
			if (long_click_pending || (!is_dragging_dialog && dragging_dialog != null && dragging_dialog.isMovable())) {
				float dx = down_raw_x - event.getRawX();
				float dy = down_raw_y - event.getRawY();
				if ((dx * dx + dy * dy) > DRAG_SLOP_SQUARE) {
					longClickCancel();
					if (!is_dragging_dialog && dragging_dialog != null && dragging_dialog.isMovable()) {
						if (can_start_dragging_dialog) {
							startDraggingDialog();
							event.setAction(MotionEvent.ACTION_CANCEL);
							break;
						}
						can_start_dragging_dialog = true;
					}
				}
			}
			if (is_dragging_dialog) {
				if (dragging_dialog == null || !dragging_dialog.isMovable()) {
					is_dragging_dialog = false;
				} else {
					// Deltas are truncated to whole pixels, and drag_edt advances by the truncated
					// amount, so fractions carry over. Example: edt 100.0, raw 103.7 gives dx 3
					// and edt 103.0; a next raw of 104.6 gives dx 1.
					int dx = (int) (event.getRawX() - drag_edt_x);
					int dy = (int) (event.getRawY() - drag_edt_y);
					drag_edt_x += dx;
					drag_edt_y += dy;
					dragging_dialog.moveByOffset(dx, dy);
				}
				handled = true;
				break;
			}
			if (edit_dialog != null) {
				if (drag_shadow_dialog != null && drag_shadow_active) {
					Log.i("drad & drop", "d&d move to " + (int) event.getRawX() + ":" + (int) event.getRawY());
					drag_shadow_dialog.translate(event.getRawX() - down_raw_x, event.getRawY() - down_raw_y);
					down_raw_x = event.getRawX();
					down_raw_y = event.getRawY();
					// The shadow's own position, not the finger's, decides the drop target.
					int rawX = drag_shadow_dialog.getX();
					int rawY = drag_shadow_dialog.getY();
					// A current target is checked first: still inside means a LOCATION update,
					// leaving it means EXITED and the target is cleared.
					if (insert_target_dialog != null) {
						if (insideDialog((ReaderDialog) insert_target_dialog, rawX, rawY)) {
							insert_target_x = rawX - temp_rect.left;
							insert_target_y = rawY - temp_rect.top;
							handleDragEvent(ACTION_DRAG_LOCATION);
							break;
						} else {
							handleDragEvent(ACTION_DRAG_EXITED);
							insert_target_dialog = null;
							insert_target_widget = null;
						}
					}
					// Searches for a new target. Over the editor, the original widget is appended
					// there once; over a toolbar, that toolbar becomes the target and gets
					// ENTERED; other dialogs are skipped.
					for (ReaderDialog dlg : active_dialogs) {
						if (insideDialog(dlg, rawX, rawY)) {
							if (dlg instanceof EditUIDialog) {
								if (insert_target_widget == null)
									insert_target_widget = ((EditUIDialog) dlg).appendWidget(orig_widget);
							} else if (dlg instanceof ReaderToolbar) {
								insert_target_dialog = (ReaderToolbar) dlg;
								insert_target_widget = null;
								insert_target_x = rawX - temp_rect.left;
								insert_target_y = rawY - temp_rect.top;
								handleDragEvent(ACTION_DRAG_ENTERED);
								break;
							} else {
								continue;
							}
						}
					}
					break;
				}
				// No shadow yet but a widget was pressed: once the finger passes the slop, the
				// long click is dropped and the widget move begins.
				if (drag_shadow_dialog == null && orig_widget != null) {
					float dx = down_raw_x - event.getRawX();
					float dy = down_raw_y - event.getRawY();
					if ((dx * dx + dy * dy) < DRAG_SLOP_SQUARE)
						break;
					ract.handler.removeMessages(ReaderActivity.MSG_WIDGET_LONG_CLICK);
					startWidgetMove(event.getRawX(), event.getRawY());
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			down_raw_x = event.getRawX();
			down_raw_y = event.getRawY();
			longClickCancel();
			stopDraggingDialog();
			// The drop counts only if the shadow ends inside the current target; ENDED is sent
			// either way.
			if (drag_shadow_dialog != null && drag_shadow_active) {
				drag_shadow_active = false;
				Log.i("drad & drop", "d&d motion up");
				int rawX = drag_shadow_dialog.getX();
				int rawY = drag_shadow_dialog.getY();
				if (insert_target_dialog != null) {
					if (insideDialog((ReaderDialog) insert_target_dialog, rawX, rawY)) {
						insert_target_x = rawX - temp_rect.left;
						insert_target_y = rawY - temp_rect.top;
						handleDragEvent(ACTION_DROP);
					}
				}
				handleDragEvent(ACTION_DRAG_ENDED);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			Log.i("drad & drop", "d&d motion cancel");
			stopDraggingDialog();
			drag_shadow_active = false;
			longClickCancel();
			break;
		}
		return handled;
	}

	/**
	 * Applies one drag step to the insert-target fields and the toolbars involved. It always
	 * returns true.
	 */
	boolean handleDragEvent(int action) {
		Log.i("drad & drop", "d&d action " + action);
		switch (action) {
		case ACTION_DRAG_STARTED:
		case ACTION_DRAG_ENDED:
			break;
		case ACTION_DRAG_ENTERED:
			// The toolbar must accept layout editing. A copy of the shadow's widget config,
			// exported into a new unnamed BaseConfig, is then inserted at the relative point, and
			// a non-null result replaces it as the tracked widget.
			if (insert_target_dialog.startEditLayout()) {
				insert_target_success = false;
				insert_target_widget = new BaseConfig("", drag_shadow_dialog.widget_cfg.exportBaseConfig());
				BaseConfig res = insert_target_dialog.insertWidget(insert_target_widget, insert_target_x, insert_target_y);
				if (res != null) {
					insert_target_widget = res;
					insert_target_success = true;
				} else {
					insert_target_success = false;
					insert_target_success = false;
				}
			} else {
				insert_target_dialog = null;
				insert_target_widget = null;
				insert_target_success = false;
			}
			break;
		case ACTION_DRAG_LOCATION:
			if (insert_target_dialog != null) {
				if (insert_target_widget == null)
					insert_target_widget = new BaseConfig("", drag_shadow_dialog.widget_cfg.exportBaseConfig());
				BaseConfig res;
				// Inserts until an insert succeeds, then moves the placed widget. A null result
				// clears the widget, so the next event tries a fresh insert.
				if (!insert_target_success) {
					res = insert_target_dialog.insertWidget(insert_target_widget, insert_target_x, insert_target_y);
				} else {
					res = insert_target_dialog.moveWidget(insert_target_widget, insert_target_x, insert_target_y);
				}
				if (res == null) {
					insert_target_widget = null;
					insert_target_success = false;
				} else {
					insert_target_widget = res;
					insert_target_success = true;
				}
			}
			break;
		case ACTION_DRAG_EXITED:
			if (insert_target_dialog != null) {
				// The original widget is only hidden in its own toolbar, but an inserted copy is
				// removed and that toolbar's layout editing ended with false.
				if (insert_target_widget == orig_widget) {
					insert_target_dialog.hideWidget(insert_target_widget);
				} else {
					insert_target_dialog.removeWidget(insert_target_widget);
					insert_target_dialog.stopEditLayout(false);
				}
			}
			insert_target_dialog = null;
			insert_target_widget = null;
			insert_target_success = false;
			break;
		case ACTION_DROP:
			// Three cases: nothing placed means the original's "tmp-hide" key is removed and its
			// toolbar reloaded; a drop in the same toolbar ends its editing with true; a drop
			// elsewhere removes the original from its source toolbar first. It requires
			// orig_widget to have a registered item.
			ReaderUiItem orig_f = getWidgetOf(orig_widget);
			ReaderDialog orig_pdlg = orig_f.getReaderDialog();
			if (!insert_target_success) {
				orig_widget.remove("tmp-hide");
				if (orig_pdlg instanceof ReaderToolbar) {
					((ReaderToolbar) orig_pdlg).stopEditLayout(false);
					((ReaderToolbar) orig_pdlg).loadLayout();
				}
			} else if (orig_pdlg == insert_target_dialog) {
				if (orig_pdlg instanceof ReaderToolbar)
					((ReaderToolbar) orig_pdlg).stopEditLayout(true);
			} else {
				if (orig_pdlg instanceof ReaderToolbar) {
					((ReaderToolbar) orig_pdlg).removeWidget(orig_widget);
					((ReaderToolbar) orig_pdlg).stopEditLayout(true);
				}
			}
			if (insert_target_dialog != null) {
				// The target ends editing with the success flag, after which the shadow is closed
				// and all insert state reset.
				insert_target_dialog.stopEditLayout(insert_target_success);
			}
			insert_target_dialog = null;
			insert_target_widget = null;
			insert_target_success = false;
			closeDialog(drag_shadow_dialog);
			drag_shadow_dialog = null;
			drag_shadow_active = false;
			break;
		}
		return true;
	}

	/**
	 * Shows the four toolbars first, so they are registered before every active dialog is switched
	 * into edit mode.
	 */
	private void showToolbarsToEdit() {
		showDialog("top_toolbar");
		showDialog("bottom_toolbar");
		showDialog("left_toolbar");
		showDialog("right_toolbar");
		for (ReaderDialog dialog : active_dialogs)
			dialog.setEditMode(true);
	}

	/**
	 * Hit-tests the stored down point against a snapshot array of the queue, and stores the point
	 * relative to the hit dialog in down_loc, or NaN when none is hit.
	 */
	private ReaderDialog getReaderDialogAt(int rawX, int rawY) {
		if (!active_dialogs.isEmpty()) {
			ReaderDialog[] dialogs = active_dialogs.toArray(new ReaderDialog[active_dialogs.size()]);
			for (ReaderDialog dialog : dialogs) {
				View content = dialog.getContentView();
				content.getLocationOnScreen(view_loc);
				temp_rect.set(view_loc[0], view_loc[1],
						view_loc[0] + content.getWidth(), view_loc[1] + content.getHeight());
				if (temp_rect.contains((int) down_raw_x, (int) down_raw_y)) {
					down_loc_x = down_raw_x - temp_rect.left;
					down_loc_y = down_raw_y - temp_rect.top;
					return dialog;
				}
			}
			for (ReaderDialog dialog : dialogs) {
				View content = dialog.getContentView();
				content.getLocationOnScreen(view_loc);
				temp_rect.set(view_loc[0], view_loc[1],
						view_loc[0] + content.getWidth(), view_loc[1] + content.getHeight());
				if (temp_rect.contains((int) down_raw_x, (int) down_raw_y)) {
					down_loc_x = down_raw_x - temp_rect.left;
					down_loc_y = down_raw_y - temp_rect.top;
					return dialog;
				}
			}
			down_loc_x = Float.NaN;
			down_loc_y = Float.NaN;
		}
		return null;
	}

	public void longClickCancel() {
		long_click_pending = false;
		ract.handler.removeMessages(ReaderActivity.MSG_WIDGET_LONG_CLICK);
	}

	/**
	 * Runs only when not already editing and the GUI is editable, and needs a dialog under the
	 * down point. The editor is built from a synthetic config, cached in fragments, added through
	 * its own transaction and then shown.
	 */
	public void startEditMode() {
		longClickCancel();
		if (edit_dialog == null && frame.prp_gui_editable) {
			ReaderDialog dlg_down = getReaderDialogAt((int) down_raw_x, (int) down_raw_y);
			if (dlg_down != null) {
				orig_widget = dlg_down.getWidgetAt((int) down_loc_x, (int) down_loc_y);
				showToolbarsToEdit();
				BaseConfig dcfg = new BaseConfig();
				dcfg.putString("type", "dialog");
				dcfg.putString("class", "EditUIDialog");
				edit_dialog = new EditUIDialog();
				edit_dialog.preAttach(this, dcfg);
				fragments.put(dcfg, edit_dialog);
				ract.getSupportFragmentManager().beginTransaction().add(edit_dialog, "EditUIDialog").commit();
				showDialog(edit_dialog);
			}
		}
	}

	/**
	 * The shadow is created at the finger carrying orig_widget. If the widget came from a toolbar,
	 * that toolbar starts as the insert target with success already true, so the first moves go to
	 * moveWidget on the original.
	 */
	void startWidgetMove(float x, float y) {
		if (drag_shadow_dialog == null && orig_widget != null && edit_dialog != null) {
			edit_dialog.appendWidget(orig_widget);
			BaseConfig dcfg = new BaseConfig();
			dcfg.putString("type", "dialog");
			dcfg.putString("class", "DragShadowDialog");
			drag_shadow_dialog = new DragShadowDialog(dcfg, x, y, orig_widget);
			drag_shadow_dialog.preAttach(this, dcfg);
			fragments.put(dcfg, drag_shadow_dialog);
			ract.getSupportFragmentManager().beginTransaction().add(drag_shadow_dialog, "DragShadowDialog").commit();

			ReaderUiItem orig_f = getWidgetOf(orig_widget);
			ReaderDialog pdlg = orig_f.getReaderDialog();
			insert_target_dialog = (pdlg instanceof ReaderToolbar) ? (ReaderToolbar) pdlg : null;
			if (insert_target_dialog != null) {
				insert_target_widget = orig_widget;
				insert_target_success = true;
				if (insert_target_dialog != null)
					insert_target_dialog.startEditLayout();
			}
		}
		// When no shadow exists showDialog(null) does nothing, and the shadow only becomes active
		// if one exists.
		showDialog(drag_shadow_dialog);
		if (drag_shadow_dialog != null)
			drag_shadow_active = true;
	}

	boolean isDraggingDialog(ReaderDialog dlg) {
		return is_dragging_dialog && dragging_dialog == dlg;
	}

	/**
	 * Requires dragging_dialog to be set. can_start_dragging_dialog is set too, so the flags stay
	 * consistent.
	 */
	void startDraggingDialog() {
		is_dragging_dialog = true;
		can_start_dragging_dialog = true;
		dragging_dialog.startDragging();
	}

	/**
	 * Can be called any number of times; with no candidate it only resets the flags.
	 */
	void stopDraggingDialog() {
		is_dragging_dialog = false;
		can_start_dragging_dialog = false;
		if (dragging_dialog != null)
			dragging_dialog.stopDragging();
		dragging_dialog = null;
	}

	/**
	 * closeDialog clears edit_dialog itself; the remaining fields are cleared here so no target or
	 * widget from the edit session survives.
	 */
	void stopEditMode() {
		ract.handler.removeMessages(ReaderActivity.MSG_WIDGET_LONG_CLICK);
		for (ReaderDialog dlg : active_dialogs)
			dlg.setEditMode(false);
		closeDialog(drag_shadow_dialog);
		closeDialog(edit_dialog);
		stopDraggingDialog();
		drag_shadow_dialog = null;
		drag_shadow_active = false;
		insert_target_dialog = null;
		insert_target_widget = null;
		orig_widget = null;
	}

	void clearEditUIDialog(EditUIDialog dlg) {
		if (dragging_dialog == dlg)
			stopDraggingDialog();
		// edit_dialog is cleared before stopEditMode, so that call's closeDialog(edit_dialog) gets
		// null and does not hide this dialog again.
		if (edit_dialog == dlg) {
			edit_dialog = null;
			stopEditMode();
		}
	}

	void clearDragShadowDialog(DragShadowDialog dlg) {
		if (dragging_dialog == dlg)
			stopDraggingDialog();
		if (drag_shadow_dialog == dlg) {
			drag_shadow_dialog = null;
			drag_shadow_active = false;
		}
	}

	/**
	 * Finds the attribute index by reflecting on the R.styleable field "PBReader_" + name and
	 * reads the theme value. A string of the form "class:Foo" builds
	 * com.cyvevo.bookviewer.dialog.Foo through its Context constructor; any other value is loaded
	 * as a drawable resource. An unset attribute or any error gives null.
	 */
	static Drawable makeDrawable(String name, Context context) {
		Drawable result = null;
		try {
			int attr_id = R.styleable.class.getField("PBReader_" + name).getInt(null);
			TypedArray typed_array = context.obtainStyledAttributes(R.styleable.PBReader);
			TypedValue tval = typed_array.peekValue(attr_id);
			if (tval == null)
				return null;
			if (tval.type == TypedValue.TYPE_STRING && tval.string.toString().startsWith("class:")) {
				Class<?> cls = Class.forName("com.cyvevo.bookviewer.dialog."
						+ tval.string.toString().substring(6));
				Constructor<?> ctor = cls.getDeclaredConstructor(Context.class);
				result = (Drawable) ctor.newInstance(context);
			} else {
				int res_id = typed_array.getResourceId(attr_id, 0);
				result = context.getResources().getDrawable(res_id);
			}
			typed_array.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public Drawable getBackground(BaseConfig cfg) {
		String type = cfg.getString("type", "");
		if (type.length() > 0) 
			type = Character.toUpperCase(type.charAt(0)) + type.substring(1);
		String bg = cfg.getString("background", "background" + type + "Default");
		Drawable drawable;
		if ("null".equals(bg) || "@null".equals(bg)) {
			drawable = null;
		} else {
			if ("transparent".equals(bg)) {
				bg = "background" + type + "Transparent";
			} else if ("opaque".equals(bg)) {
				bg = "background" + type + "Opaque";
			}
			drawable = makeDrawable(bg, ract);
		}
		return drawable;
	}

	/**
	 * The "icon" key names a PBReader theme attribute, "iconUnknown" by default; any lookup
	 * failure falls back to the menu icon.
	 */
	public Drawable getIcon(BaseConfig cfg) {
		Drawable drawable;
		try {
			int attr_id = R.styleable.class.getField("PBReader_" 
					+ cfg.getString("icon", "iconUnknown")).getInt(null);
			TypedArray typed_array = ract.obtainStyledAttributes(R.styleable.PBReader);
			int res_id = typed_array.getResourceId(attr_id, 0);
			typed_array.recycle();
			drawable = ract.getResources().getDrawable(res_id);
		} catch (Exception e) {
			e.printStackTrace();
			drawable = ract.getResources().getDrawable(R.drawable.icon_menu);
		}
		return drawable;
	}

	/**
	 * The config value under the given key picks a "PBReader_textview" attribute ("Normal" when
	 * missing), whose layout is inflated without attaching it to container. On failure a plain
	 * TextView is returned.
	 */
	public View getTextView(BaseConfig cfg, String name, ViewGroup container) {
		View view;
		try {
			String tv = cfg.getString(name, null);
			if (tv == null)
				tv = "Normal";
			int attr_id = R.styleable.class.getField("PBReader_textview" + tv).getInt(null);
			TypedArray typed_array = ract.obtainStyledAttributes(R.styleable.PBReader);
			int res_id = typed_array.getResourceId(attr_id, 0);
			typed_array.recycle();
			view = ract.getLayoutInflater().inflate(res_id, container, false);
		} catch (Exception e) {
			e.printStackTrace();
			view = new TextView(ract);
		}
		return view;
	}

	/**
	 * A value starting with '@' is looked up as an R.string field. If that lookup fails, the full
	 * text, '@' included, goes to translation. Null or empty values come back unchanged.
	 */
	public String getLabelString(BaseConfig cfg) {
		String name = cfg.getString("text", null);
        if (name != null && name.length() != 0) {
        	if (name.charAt(0) == '@') {
        		try {
					int res_id = R.string.class.getField(name.substring(1)).getInt(null);
					name = ract.getString(res_id);
					return name;
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	name = GlobalUtils.getTranslation(name);
        }
        return name;
	}

	/**
	 * Same rules as getLabelString, applied to the "descr" key.
	 */
	public String getDescriptionString(BaseConfig cfg) {
		String name = cfg.getString("descr", null);
        if (name != null && name.length() != 0) {
        	if (name.charAt(0) == '@') {
        		try {
					int res_id = R.string.class.getField(name.substring(1)).getInt(null);
					name = ract.getString(res_id);
					return name;
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
        	name = GlobalUtils.getTranslation(name);
        }
        return name;
	}

	/**
	 * Null, empty or unknown names, and failed lookups, all give 0.
	 */
	public float getDimension(String name) {
		float dimension;
		if (name != null && name.length() != 0) {
			try {
				int attr_id = R.styleable.class.getField("PBReader_" + name).getInt(null);
				TypedArray typed_array = ract.obtainStyledAttributes(R.styleable.PBReader);
				dimension = typed_array.getDimension(attr_id, 0);
				typed_array.recycle();
			} catch (Exception e) {
				e.printStackTrace();
				dimension = 0;
			}
		} else {
			dimension = 0;
		}
		return dimension;
	}

	/**
	 * Returns the cached instance for this exact config object. Otherwise it builds the class
	 * named by the config in this package, caches it and initializes it. A failed class lookup or
	 * construction returns null and caches nothing.
	 */
	public ReaderWidget makeWidget(ReaderUiItem parent, BaseConfig cfg) {
		ReaderWidget inst = (ReaderWidget) fragments.get(cfg);
		if (inst == null) {
			try {
				Class<?> cls = Class.forName("com.cyvevo.bookviewer.dialog."
						+ cfg.getString("class", "Unknown"));
				inst = (ReaderWidget) cls.newInstance();
				fragments.put(cfg, inst);
				ReaderWidget.initialize(inst, parent, this, cfg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return inst;
	}

	/**
	 * Same cache and reflection rules as makeWidget, but the new dialog is prepared with
	 * preAttach.
	 */
	public ReaderDialog makeDialog(BaseConfig cfg) {
		ReaderDialog inst = (ReaderDialog) fragments.get(cfg);
		if (inst == null) {
			try {
				Class<?> cls = Class.forName("com.cyvevo.bookviewer.dialog."
						+ cfg.getString("class", "Unknown"));
				inst = (ReaderDialog) cls.newInstance();
				fragments.put(cfg, inst);
				inst.preAttach(this, cfg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return inst;
	}
	
	/**
	 * Null for configs that never went through makeWidget, makeDialog or the edit-mode builders.
	 */
	public ReaderUiItem getWidgetOf(BaseConfig cfg) {
		return fragments.get(cfg);
	}

	/**
	 * Resolves the config's item to its dialog and reports that dialog's visibility; unknown
	 * configs or items without a dialog give false.
	 */
	public final boolean isDialogShown(BaseConfig cfg) {
		boolean z = false;
		ReaderUiItem fr = fragments.get(cfg);
		if (fr != null) {
			ReaderDialog dlg = fr.getReaderDialog();
			if (dlg != null)
				z = dlg.isVisible();
		}
		return z;
	}

	public final void hideDialog(BaseConfig cfg) {
		ReaderUiItem fr = fragments.get(cfg);
		if (fr != null) {
			ReaderDialog dlg = fr.getReaderDialog();
			if (dlg != null)
				dlg.hide();
		}
	}
}
