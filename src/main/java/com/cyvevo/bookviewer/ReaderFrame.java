/*
 * Hosts the book surface and coordinates the reader views that the native layer lists. Each view
 * gets a slot holding the state to draw. Through drawBook, the render thread loads textures, gives
 * an empty slot a base state, advances the state's transition and draws it. Touch input goes to a
 * GestureDetector, whose callbacks here pick the primary view and turn taps, flings and drags into
 * area commands, link jumps, selections, crop edits or scale transitions. Changing the display,
 * such as zoom or font size, means creating a new view from the old one's parameters.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.gesture.Gesture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.dialog.DialogManager;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayParams;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.DisplayRole;
import com.cyvevo.bookviewer.lib.DisplayTask;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ScrLink;
import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrSearch;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrView;
import com.cyvevo.bookviewer.scr.AbstractScaleTransit;
import com.cyvevo.bookviewer.scr.BookNoTransit;
import com.cyvevo.bookviewer.scr.BookScaleTransit;
import com.cyvevo.bookviewer.scr.DummyViewState;
import com.cyvevo.bookviewer.scr.PageNoTransit;
import com.cyvevo.bookviewer.scr.PageScaleTransit;
import com.cyvevo.bookviewer.scr.ReaderViewState;
import com.cyvevo.bookviewer.scr.ScrollNoTransit;
import com.cyvevo.bookviewer.scr.ScrollScaleTransit;
import com.cyvevo.bookviewer.scr.ScrollTransit;
import com.cyvevo.bookviewer.scr.ViewSlot;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The reader's main view: holds the book surface, turns touch input into gestures and commands,
 * and keeps one view-state slot per reader view, which the render thread advances and draws.
 */
@SuppressLint("ViewConstructor")
public class ReaderFrame extends FrameLayout implements GestureListener {
	private static final String TAG = "PBRD FRAME";

	public final ReaderActivity ract;
	public final JniWrapper jdev;
	public final DialogManager dialogs;
	public final BookSurface book_surface;
	final GestureDetector gesture_detector;

	/**
	 * Set from the view size in onSizeChanged; empty until the first layout.
	 */
	public final Rect full_scrn_rect = new Rect();
	public final Rect one_scrn_rect = new Rect();
	/**
	 * A strip 5 mm to each side of the screen's vertical center.
	 */
	public final Rect bindings_rect_r = new Rect();
	public boolean prp_gui_editable;
	public final int CROP_SELECTOR_SIZE, TEXT_SELECTOR_WIDTH, TEXT_SELECTOR_HEIGHT;
	/**
	 * Counted up by the surface on each frame and reset by printFPS once a second.
	 */
	int fps_surf_frames;
	private long fps_time;

	/** One slot per reader view; the slot holds the view state being drawn. */
	private final Map<ReaderView, ViewSlot> slots = new IdentityHashMap<ReaderView, ViewSlot>();
	/** Held while the render thread advances a state and while a scale gesture changes it. */
	private final Object transit_lock = new Object();

	public ReaderFrame(ReaderActivity ract) {
		super(ract);
		this.ract = ract;
		this.jdev = ReaderContext.getJniWrapper();
		CROP_SELECTOR_SIZE = (int) mmToPixels(6);
		TEXT_SELECTOR_WIDTH = (int) mmToPixels(4);
		TEXT_SELECTOR_HEIGHT = (int) mmToPixels(6);
		// Both properties are read only here. Depth is 4 bytes per pixel for true colour, else 2,
		// and the screens are set up before the surface that uses them.
		boolean gl = jdev.getPropertyBool("prf.display.opengl", false);
		int depth = jdev.getPropertyBool("prf.display.truecolor", false) ? 4 : 2;
		jdev.initScreens(256, depth, gl);
		book_surface = gl ? new BookSurfaceGL(this) : BookSurface565.create(this, depth);
		addView((View) book_surface, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gesture_detector = new GestureDetector(ract, this);
		dialogs = new DialogManager(this);
		prp_gui_editable = jdev.getPropertyBool("prf.gui.editable", true);
	}

	public float mmToPixels(float mm) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, mm, getResources().getDisplayMetrics());
	}

	/*===== reader views =====*/

	public ReaderView getPrimaryReader() {
		ReaderView prim = null;
		// Works on a copy of the native list. When several views qualify, the last one listed
		// wins, and a view with something in its foreground is skipped.
		for (ScrView sv : jdev.getAllScrViews().clone())
			if (sv instanceof ReaderView && sv.smgr.drole == DisplayRole.PRIMARY
					&& !sv.smgr.isExitingNow() && sv.getForeground() == null)
				prim = (ReaderView) sv;
		return prim;
	}

	public ReaderView getCropEditor() {
		// Unlike getPrimaryReader, this returns the first match.
		for (ScrView sv : jdev.getAllScrViews().clone())
			if (sv instanceof ReaderView && sv.smgr.drole == DisplayRole.CROP_EDITOR && !sv.smgr.isExitingNow())
				return (ReaderView) sv;
		return null;
	}

	public Rect getRect(DisplayMode dmode, DisplayRole drole) {
		// A footnote takes the bottom third: on a screen 1200 pixels high it spans 800 to 1200.
		if (drole == DisplayRole.FOOTNOTE)
			return new Rect(0, full_scrn_rect.bottom - full_scrn_rect.height() / 3,
					full_scrn_rect.right, full_scrn_rect.bottom);
		return full_scrn_rect;
	}

	public ReaderView createReaderView(DisplayParams params) {
		// Null when no document is open, or before the first layout has sized the screen.
		if (jdev.getDocument() == null || full_scrn_rect.isEmpty())
			return null;
		Rect r = getRect(params.displayMode, params.displayRole);
		// A size left unset takes the size of the role's rect.
		if (params.screen_width <= 0 || params.screen_height <= 0) {
			params.screen_width = r.width();
			params.screen_height = r.height();
		}
		// A book-mode column defaults to half the screen width: 1080 pixels give 540.
		if (params.column_width <= 0 && params.displayMode == DisplayMode.BOOK)
			params.column_width = one_scrn_rect.width() / 2;
		ReaderView rw;
		try {
			rw = new ReaderView(this, params);
		} catch (RuntimeException e) {
			Log.e(TAG, e, "cannot create reader view " + params);
			return null;
		}
		if (rw.smgr == null)
			return null;
		Rect vr = getRect(rw.smgr.dmode, rw.smgr.drole);
		// The view rect never exceeds the role's rect or the requested size.
		rw.smgr.getViewRect().set(0, 0, Math.min(vr.width(), params.screen_width), Math.min(vr.height(), params.screen_height));
		synchronized (slots) {
			// The slot starts empty; the next drawBook gives it a base state.
			slots.put(rw, ViewSlot.create(null));
		}
		// Drops the slots of views the native list no longer holds, and asks for a full repaint.
		onReaderRemoved();
		return rw;
	}

	public ViewSlot getReaderViewSlot(ReaderView rw) {
		synchronized (slots) {
			return slots.get(rw);
		}
	}

	public ReaderViewState getReaderViewState(ReaderView rw) {
		ViewSlot slot = getReaderViewSlot(rw);
		return slot == null ? null : slot.get();
	}

	private ReaderViewState getPrimaryState() {
		ReaderView rw = getPrimaryReader();
		return rw == null ? null : getReaderViewState(rw);
	}

	public void clearReaderViewState(ReaderView rw) {
		ViewSlot slot = getReaderViewSlot(rw);
		if (slot != null)
			slot.clear();
		requestRepaint(false);
	}

	/** Releases the managers that are exiting, then drops the slots of views that are gone. */
	public void purgeReaderViews() {
		for (ScrView sv : jdev.getAllScrViews().clone())
			if (sv.smgr.isExitingNow())
				sv.smgr.release();
		onReaderRemoved();
	}

	public void onReaderRemoved() {
		ScrView[] all = jdev.getAllScrViews().clone();
		synchronized (slots) {
			// The keys are copied so entries can be removed inside the loop.
			for (ReaderView rw : slots.keySet().toArray(new ReaderView[0])) {
				boolean listed = false;
				// Membership is tested by identity, matching the identity map.
				for (ScrView sv : all)
					listed |= sv == rw;
				if (!listed)
					slots.remove(rw).clear();
			}
		}
		requestRepaint(true);
	}

	/*===== drawing =====*/

	public void requestRepaint(boolean full) {
		book_surface.requestRender();
		// A full repaint also refreshes the dialogs 50 ms later.
		if (full)
			ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_ALL_DIALOSG, null, 50);
	}

	/** Runs on the render thread: advances each view's state and draws it. */
	void drawBook(DrawWrapper drawer, int flags) {
		// One animation time for all views keeps their transitions in step within a frame.
		long atime = AnimationUtils.currentAnimationTimeMillis();
		boolean busy = false;
		for (ScrView sv : jdev.getAllScrViews().clone()) {
			ReaderView rw = (ReaderView) sv;
			ViewSlot slot = getReaderViewSlot(rw);
			if (slot == null || rw.smgr.isNativeReleased())
				continue;
			busy |= book_surface.processImages(rw.smgr);
			// processImages may have released the manager of an exiting view, so this is checked
			// again.
			if (rw.smgr.isNativeReleased())
				continue;
			rw.smgr.updateScrElements();
			// the selection flags are per frame: the drawing below sets them again
			for (ScrSelection ss : rw.smgr.getAllSelections()) {
				ss.is_fully_visible = false;
				ss.tmp_not_drawn = true;
			}
			// a view drawn before its first position came holds a placeholder state until then
			if (slot.get() == null || (slot.get() instanceof DummyViewState
					&& ((DummyViewState) slot.get()).getScrPos() == null && rw.smgr.getCurrPos() != null)) {
				ReaderViewState st = rw.makeBaseViewState();
				if (st != null)
					slot.swap(st);
			}
			ReaderViewState st;
			// The lock keeps a scale gesture on the UI thread from changing the slot while the
			// state advances.
			synchronized (transit_lock) {
				st = slot.get();
				if (st != null)
					st.nextTransit(atime, flags);
				// Read again after advancing, so the state drawn is whatever the slot holds
				// afterwards.
				st = slot.get();
			}
			// Drawing happens outside the lock.
			if (st != null)
				st.drawTransit(drawer, rw.smooth_drawing ? flags | DrawWrapper.DRAW_FLAG_SMOOTH : flags);
		}
		// The gesture trace is drawn last, over every view.
		gesture_detector.drawGesture(drawer);
		// While textures are still loading, frames keep coming every 50 ms.
		if (busy)
			book_surface.requestRenderIn(50);
	}

	public void drawBusyState() {
		boolean busy = false;
		// Each busy task takes the native progress value, and the next progress update is
		// scheduled 250 ms later.
		for (DisplayTask dt : DisplayTask.VALUES)
			if (dt.busy_level > 0) {
				dt.progress = jdev.pollBusyProgress();
				busy = true;
			}
		if (busy)
			ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_PROGRESS, null, 250);
		requestRepaint(false);
	}

	public void busyStatusChanged() {
		ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_PROGRESS, null, 0);
	}

	public void drawControls() {
		requestRepaint(false);
	}

	public void setRenderFPS(int fps, int times) {
		book_surface.setRenderFPS(fps, times);
	}

	/** Logs the frame rate once a second while frames are drawn. */
	public void printFPS() {
		long now = AnimationUtils.currentAnimationTimeMillis();
		// Example: 120 frames over 2000 ms log 60 fps; the very first call only starts the clock.
		if (now - fps_time >= 1000) {
			if (fps_time != 0)
				Log.d(TAG, "fps: " + fps_surf_frames * 1000 / (now - fps_time));
			fps_time = now;
			fps_surf_frames = 0;
		}
	}

	/*===== state of the primary reader =====*/

	public int getCurrVPage() {
		// while the crop editor is up, its page is the one shown
		ReaderView rw = getCropEditor() != null ? getCropEditor() : getPrimaryReader();
		// -1 when there is no reader or no position.
		ScrPos cp = rw == null ? null : rw.smgr.getCurrPos();
		return cp == null ? -1 : cp.getPageNo();
	}

	public float getCurrScaleFactor() {
		ReaderView rw = getPrimaryReader();
		// NaN when there is no reader, or it has no position yet.
		if (rw == null || rw.smgr.getCurrPos() == null)
			return Float.NaN;
		// Reflowed text scales by font size, scroll mode by its page scale, and other paginated
		// modes by the current page's factor.
		if (rw.smgr.pagination != DisplayPagination.PAGINATED)
			return rw.smgr.getFontSize();
		if (rw.smgr.dmode == DisplayMode.SCROLL)
			return rw.smgr.getScalePage();
		return rw.smgr.getPageScaleFactor(rw.smgr.getCurrPos().getPageNo());
	}

	public float getMinScaleFactor() {
		ReaderView rw = getPrimaryReader();
		// 1 when no reader exists, which gives an empty scale range.
		return rw == null ? 1 : rw.smgr.getMinScaleFactor(true);
	}

	public float getMaxScaleFactor() {
		ReaderView rw = getPrimaryReader();
		return rw == null ? 1 : rw.smgr.getMaxScaleFactor(true);
	}

	public boolean hasPageTransions() {
		synchronized (slots) {
			// True while any slot holds a transition; onDrawFrame keeps continuous rendering on
			// until this turns false.
			for (ViewSlot slot : slots.values())
				if (slot.get() != null && slot.get().isTransition())
					return true;
		}
		return false;
	}

	public boolean hasStableTransion() {
		ReaderViewState st = getPrimaryState();
		return st != null && st.isStable();
	}

	public boolean isScalingNow() {
		ReaderViewState st = getPrimaryState();
		return st instanceof AbstractScaleTransit && ((AbstractScaleTransit) st).isScaling();
	}

	/** The primary view's display as it is now, at its current place. */
	private static DisplayParams primaryParams(ReaderView rw) {
		DisplayParams params = new DisplayParams();
		params.displayRole = DisplayRole.PRIMARY;
		params.displayMode = rw.smgr.dmode;
		params.displayScale = rw.smgr.dscale;
		params.scalePage = rw.smgr.getScalePage();
		params.font_size = rw.smgr.getFontSize();
		params.init_location = rw.smgr.getCurrentLocation(true);
		return params;
	}

	/** Zooms a paginated page in to twice its size, or back to scale 1 when it is zoomed. */
	public void toggleAutoZoom(int x, int y) {
		ReaderView rw = getPrimaryReader();
		if (rw == null)
			return;
		DisplayParams params = primaryParams(rw);
		// Example: scale 1.0 becomes 2.0, and any other scale, such as 1.5, returns to 1.0.
		params.scalePage = rw.smgr.getScalePage() == 1.0f ? 2.0f : 1.0f;
		// The new view is built from the old one's place and settings; the returned view is not
		// needed here.
		createReaderView(params);
	}

	/*===== auto-scrolling =====*/

	private ScrollTransit getAutoScroll(ReaderView rw) {
		ReaderViewState st = getReaderViewState(rw);
		return st instanceof ScrollTransit && ((ScrollTransit) st).isAutoScroll() ? (ScrollTransit) st : null;
	}

	public void startAutoScrolling(ReaderView rw, float speed) {
		// Auto-scrolling exists only in scroll mode.
		if (rw == null || rw.smgr.dmode != DisplayMode.SCROLL)
			return;
		ScrollTransit at = getAutoScroll(rw);
		// A running auto-scroll only changes speed and resumes if it was paused.
		if (at != null) {
			at.speedupY(-speed);
			at.scrollResume();
		} else {
			ReaderViewState st = getReaderViewState(rw);
			if (st == null)
				return;
			// Otherwise a scroll transit is built over the current state, with no bounds on its
			// range.
			new ScrollTransit(st).scrollY(-speed, Integer.MIN_VALUE, Integer.MAX_VALUE);
		}
		// Continuous rendering is turned on and ends two frames after the last transition.
		setRenderFPS(ReaderView.MAX_FPS, 2);
		// The backlight lock is updated whenever scrolling starts or stops.
		ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_BACKLIGHT_LOCK, null, 50);
	}

	public void speedupAutoScrolling(ReaderView rw, float speed) {
		ScrollTransit at = getAutoScroll(rw);
		// Changes the speed only when an auto-scroll is running.
		if (at != null)
			at.speedupY(-speed);
	}

	/** With pause set the scrolling only halts and may be resumed. */
	public void stopAutoScrolling(ReaderView rw, boolean pause) {
		ScrollTransit at = getAutoScroll(rw);
		if (at != null) {
			if (pause)
				at.scrollPause();
			else
				at.stopTransit();
		}
		// Sent even when nothing was scrolling.
		ract.handler.resendMessageDelayed(ReaderActivity.MSG_UPDATE_BACKLIGHT_LOCK, null, 50);
		requestRepaint(false);
	}

	public boolean isAutoScrolling(ReaderView rw) {
		return getAutoScroll(rw) != null;
	}

	/*===== search, dialogs, life cycle =====*/

	public void searchUpdate() {
		ScrSearch srch = ScrContext.get().getSearchExtra();
		if (srch != null) {
			srch.updateSelections();
			// the first hit of a search started from the search dialog is shown, next and previous
			// are then in the search-more panel
			if (ScrContext.get().getState() == ScrContext.SCR_CTX_SEARCH_DIALOG && srch.getSelectionsCount() > 0) {
				ScrContext.get().toSearchMore(srch);
				srch.curr_selection_idx = 0;
				srch.showCurrentSelection();
				dialogs.showSearchMoreDialog();
			}
		}
		// The search-more dialog is refreshed on every update, whether or not it is shown.
		dialogs.upateDialog("search_more_dialog");
		requestRepaint(false);
	}

	public void searchComplete() {
		searchUpdate();
		// Completion also refreshes the search dialog itself.
		dialogs.upateDialog("search_dialog");
	}

	public boolean removeDialogs() {
		return dialogs.closeAll();
	}

	public void onResume() {
		// The editable flag may have changed in the settings, so it is read again.
		prp_gui_editable = jdev.getPropertyBool("prf.gui.editable", true);
		// a font size set in the settings meanwhile: the book is shown again in it, at its place
		ReaderView rw = getPrimaryReader();
		DisplayParams params = new DisplayParams();
		// A difference under 0.001 counts as equal, so float noise does not rebuild the view.
		if (rw != null && params.loadFromDocProps(jdev) && Math.abs(params.font_size - rw.smgr.getFontSize()) >= 0.001f)
			createReaderView(params);
		// The surface is told of resume and pause; a GLSurfaceView needs both to manage its render
		// thread.
		book_surface.onResume();
		requestRepaint(true);
	}

	public void onPause() {
		ReaderView rw = getPrimaryReader();
		// The position is saved to the document properties only while a document is open.
		if (rw != null && jdev.getDocument() != null)
			rw.smgr.saveIntoDocProps();
		book_surface.onPause();
	}

	public void onStop() {
		ReaderView rw = getPrimaryReader();
		// Leaving the activity stops auto-scroll for good rather than pausing it.
		if (rw != null)
			stopAutoScrolling(rw, false);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		full_scrn_rect.set(0, 0, w, h);
		one_scrn_rect.set(full_scrn_rect);
		int bw = (int) mmToPixels(5);
		// With w 1080 and bw 30, the strip spans 510 to 570.
		bindings_rect_r.set(w / 2 - bw, 0, w / 2 + bw, h);
		ReaderView rw = getPrimaryReader();
		if (rw != null && (rw.smgr.getViewRect().width() != w || rw.smgr.getViewRect().height() != h)) {
			// the layout depends on the screen size, so the primary view is made again
			createReaderView(primaryParams(rw));
		}
		// Tests can register a listener for frame size changes.
		if (JniWrapper.testsListener != null)
			JniWrapper.testsListener.notifyFrameChanged(this);
	}

	/*===== touch input =====*/

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Every touch event is consumed, so the detector sees the whole gesture.
		gesture_detector.onTouchEvent(ev);
		return true;
	}

	private ReaderAreas.Mode areasMode(ReaderView rw) {
		switch (rw.smgr.dmode) {
		case PAGE: return ReaderAreas.Mode.page;
		case SCROLL: return isAutoScrolling(rw) ? ReaderAreas.Mode.ascrl : ReaderAreas.Mode.scrl;
		default: return ReaderAreas.Mode.scrn;
		}
	}

	private Cmd areaCommand(ReaderView rw, int x, int y, String tp) {
		// Before layout there is no size to divide by, so nothing runs.
		if (getWidth() == 0 || getHeight() == 0)
			return Cmd.NoOp;
		// Positions are passed as fractions of the view: x 540 of width 1080 is 0.5.
		return ReaderAreas.getInstance(getContext()).getCommandAtPos(
				x / (float) getWidth(), y / (float) getHeight(), areasMode(rw), tp, false);
	}

	@Override
	public void onShowPress(GestureDetector gd, int x, int y) {
	}

	@Override
	public boolean onTouchDown(GestureDetector gd, int x, int y) {
		ReaderView rw = getPrimaryReader();
		if (rw == null)
			return false;
		rw.updateOnDownState();
		return true;
	}

	@Override
	public void onTouchIdle(GestureDetector gd) {
		ScrContext sctx = ScrContext.get();
		if (sctx.getState() == ScrContext.SCR_CTX_CROP_EDITOR && sctx.getCurrControl() != null && sctx.book_crop_rect != null) {
			// the dragged crop frame is the one the next drag and "done" start from
			RectF r = sctx.book_crop_rect;
			// Example: a left edge at 100 on a sheet 1000 wide is stored as 0.1.
			float sw = sctx.smgr.getSheetWidth(sctx.orig_crop_vpage), sh = sctx.smgr.getSheetHeight(sctx.orig_crop_vpage);
			sctx.setCropRect(new RectF(r.left / sw, r.top / sh, r.right / sw, r.bottom / sh));
			// Releasing the handle lets the next drag pick a new one.
			sctx.setCurrControl(null, 0, 0);
		}
		requestRepaint(false);
	}

	private boolean runAreaCommand(ReaderView rw, int x, int y, String tp) {
		Cmd cmd = areaCommand(rw, x, y, tp);
		if (cmd == Cmd.NoOp)
			return false;
		ract.onAction(rw, cmd);
		return true;
	}

	@Override
	public boolean onSingleTap(GestureDetector gd, int x, int y) {
		// When the dialogs take the tap, it does nothing else.
		if (dialogs.onTapOutside())
			return true;
		ReaderView rw = getPrimaryReader();
		if (rw == null)
			return false;
		// A link under the finger, within the touch slop, wins over area commands.
		ScrLink link = rw.smgr.takeLinkAt(x, y, gesture_detector.TOUCH_SLOP);
		if (link != null)
			return rw.selectLinkAt(link.uri, link.dlink);
		return runAreaCommand(rw, x, y, "tap");
	}

	@Override
	public boolean onDoubleTap(GestureDetector gd, int x, int y) {
		ReaderView rw = getPrimaryReader();
		if (rw == null)
			return false;
		return runAreaCommand(rw, x, y, "dbl");
	}

	@Override
	public boolean onLongPress(GestureDetector gd, int x, int y) {
		ReaderView rw = getPrimaryReader();
		if (rw == null)
			return false;
		// the word under the finger is selected
		ScrSelection ssel = rw.smgr.makeScrSelection(rw.smgr.convertPageCoords(x, y));
		rw.smgr.selectText(ssel);
		ScrContext.get().toContextDialog(x, y, null, rw.smgr, gesture_detector.TOUCH_SLOP, ssel);
		dialogs.showContextDialog(x, y);
		return true;
	}

	@Override
	public boolean onScrollStart(GestureDetector gd, int x1, int y1, int x, int y) {
		ScrContext sctx = ScrContext.get();
		if (sctx.getState() == ScrContext.SCR_CTX_CROP_EDITOR) {
			// a drag that starts on a handle of the crop frame moves that handle
			for (ScrControl sc : sctx.getScrControls())
				if (sctx.getCurrControl() == null && sc.bounds.contains(x1, y1))
					sctx.setCurrControl(sc, x1, y1);
			// In the crop editor a drag never scrolls the page, even one that starts off a handle.
			return true;
		}
		ReaderView rw = getPrimaryReader();
		if (rw == null)
			return false;
		rw.updateOnDownState();
		return true;
	}

	@Override
	public boolean onScroll(GestureDetector gd, int x1, int y1, int x2, int y2, int dx, int dy) {
		if (ScrContext.get().getState() == ScrContext.SCR_CTX_CROP_EDITOR) {
			// The handle follows the current finger point, not the delta.
			ScrContext.get().moveCurrControl(x2, y2);
			requestRepaint(false);
			return true;
		}
		ReaderView rw = getPrimaryReader();
		if (rw == null)
			return false;
		rw.scroll(dx, dy);
		return true;
	}

	@Override
	public boolean onScrollEnd(GestureDetector gd, int x0, int y0, int x, int y) {
		requestRepaint(false);
		return true;
	}

	@Override
	public boolean onFling(GestureDetector gd, int x1, int y1, int x2, int y2, float vx, float vy) {
		ReaderView rw = getPrimaryReader();
		// Flings are ignored in the crop editor.
		if (rw == null || ScrContext.get().getState() == ScrContext.SCR_CTX_CROP_EDITOR)
			return false;
		String tp;
		// The stronger axis names the direction: vx -900 and vy 300 give rtl.
		if (Math.abs(vx) >= Math.abs(vy))
			tp = vx > 0 ? "ltr" : "rtl";
		else
			tp = vy > 0 ? "ttb" : "btt";
		// Commands at both the start and end points are looked up, and the view decides which one
		// runs.
		return rw.runFlingAction(areaCommand(rw, x1, y1, tp), areaCommand(rw, x2, y2, tp), vx, vy);
	}

	@Override
	public boolean onScaleBegin(GestureDetector gd, float x0, float y0, float x1, float y1) {
		// Held so the render thread never advances a state that the gesture is replacing.
		synchronized (transit_lock) {
			ReaderViewState st = getPrimaryState();
			AbstractScaleTransit sc;
			// A scale already running is reused. A still page, book or scroll state is wrapped in
			// its matching scale transit, and any other state refuses the gesture.
			if (st instanceof AbstractScaleTransit)
				sc = (AbstractScaleTransit) st;
			else if (st instanceof PageNoTransit)
				sc = new PageScaleTransit((PageNoTransit) st);
			else if (st instanceof BookNoTransit)
				sc = new BookScaleTransit((BookNoTransit) st);
			else if (st instanceof ScrollNoTransit)
				sc = new ScrollScaleTransit((ScrollNoTransit) st);
			else
				return false;
			sc.startScale(gd != null, x0, y0, x1, y1);
			requestRepaint(false);
			return true;
		}
	}

	@Override
	public boolean onScale(GestureDetector gd, float x0, float y0, float x1, float y1) {
		synchronized (transit_lock) {
			ReaderViewState st = getPrimaryState();
			if (!(st instanceof AbstractScaleTransit))
				return false;
			((AbstractScaleTransit) st).updateScale(gd != null, x0, y0, x1, y1);
		}
		requestRepaint(false);
		return true;
	}

	@Override
	public void onScaleEnd(GestureDetector gd, boolean canceled) {
		synchronized (transit_lock) {
			ReaderViewState st = getPrimaryState();
			if (st instanceof AbstractScaleTransit) {
				// A canceled gesture stops the transit; a finished one only ends the scaling.
				if (canceled)
					st.stopTransit();
				else
					((AbstractScaleTransit) st).stopScaling();
			}
		}
		requestRepaint(false);
	}

	@Override
	public void onGesturePerformed(Gesture gesture) {
		ReaderGestures rg = ReaderGestures.getInstance(getContext());
		// Null when no gesture set is available, in which case the gesture is ignored.
		if (rg != null)
			rg.onGesturePerformed(gesture, this);
	}
}
