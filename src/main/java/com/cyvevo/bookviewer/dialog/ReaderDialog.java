/*
 * Base DialogFragment for the reader's floating panels. preAttach, or onAttach after a recreation,
 * links the activity, the frame and the dialog manager. onCreateDialog builds a frameless,
 * non-modal window whose soft-keyboard mode comes from the config. onCreateView inflates the
 * layout resource and wraps it in a NoDragFrameLayout, which shades the content while the manager
 * drags this dialog. onStart applies the window's size, gravity, offsets and animation, registers
 * with the manager and the global layout listener, and onStop undoes both. When an anchor is set,
 * onGlobalLayout places the window beside it; touches reach the manager first and keys reach the
 * activity first.
 */
package com.cyvevo.bookviewer.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cyvevo.bookviewer.Cmd;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderFrame;
import com.cyvevo.widget.CellLayout;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

abstract class ReaderDialog extends DialogFragment implements ReaderUiItem, GrpFragment, ViewTreeObserver.OnGlobalLayoutListener, View.OnLongClickListener {
	/**
	 * Shared by every dialog, created by the first setContentView and used to draw the drag
	 * overlay.
	 */
	private static Paint dragPaint; 
	
	/**
	 * Empty array returned by getModes when a dialog has no layout modes.
	 */
	protected static final CellLayout.Info[] NO_MODES = new CellLayout.Info[0];
	/**
	 * Read-only mode sets for allowedModes overrides; the base dialog returns the empty one, and
	 * each non-empty set includes ICON.
	 */
	public static final Set<CellLayout.Mode> ALLOWED_NONE_MODES =
			Collections.unmodifiableSet(EnumSet.<CellLayout.Mode>noneOf(CellLayout.Mode.class));
	public static final Set<CellLayout.Mode> ALLOWED_ICON_MODES =
			Collections.unmodifiableSet(EnumSet.<CellLayout.Mode>of(CellLayout.Mode.ICON));
	public static final Set<CellLayout.Mode> ALLOWED_HORZ_MODES =
			Collections.unmodifiableSet(EnumSet.<CellLayout.Mode>of(CellLayout.Mode.HORZ, CellLayout.Mode.ICON));
	public static final Set<CellLayout.Mode> ALLOWED_VERT_MODES =
			Collections.unmodifiableSet(EnumSet.<CellLayout.Mode>of(CellLayout.Mode.VERT, CellLayout.Mode.ICON));
	public static final Set<CellLayout.Mode> ALLOWED_RECT_MODES =
			Collections.unmodifiableSet(EnumSet.<CellLayout.Mode>allOf(CellLayout.Mode.class));
	
	/**
	 * Side of the anchor view that setAnchor asks for; onGlobalLayout has cases only for the four
	 * directions, so DROP_CENTER leaves the position unchanged.
	 */
	public enum DropDirection {
		DROP_CENTER,
		DROP_TO_LEFT,
		DROP_TO_RIGHT,
		DROP_TO_UP,
		DROP_TO_DOWN,
	}
	
	
	
	/**
	 * Set by preAttach or onAttach and cleared in onDetach, so these are null while the fragment
	 * is detached.
	 */
	protected ReaderActivity ract;
	protected ReaderFrame frame;
	private DialogManager dmgr;
	
	/**
	 * Comes from preAttach, or from the "config" entry of the saved state when the system
	 * recreated the fragment.
	 */
	private BaseConfig cfg;
	private ViewGroup content_view;
	private int res_id;
	/**
	 * Window offsets written into the window's x/y by onStart and updateToPosition.
	 */
	private int x_offs, y_offs;
	private MyDialog dialog;
	/**
	 * Set by setAnchor; when both are non-null, onGlobalLayout positions the window and the saved
	 * state is marked "do-not-restore".
	 */
	protected DropDirection anchor_mode;
	protected Rect anchor_rect;
	protected boolean adding_now;
	
	/**
	 * The layout resource is inflated later by onCreateView; STYLE_NO_FRAME removes the standard
	 * dialog frame.
	 */
	ReaderDialog(int res_id) {
		this.res_id = res_id;
		setStyle(STYLE_NO_FRAME, 0);
	}
	
	public final DialogManager getDlgMgr() {
		return dmgr;
	}
	
	public final BaseConfig getConfig() {
		return cfg;
	}
	
	public final View getContentView() {
		return content_view;
	}
	
	/**
	 * Must run before the fragment is attached, so that onAttach keeps these values instead of
	 * deriving them from the activity.
	 */
	void preAttach(DialogManager dmgr, BaseConfig cfg) {
		ract = dmgr.ract;
		frame = dmgr.frame;
		this.dmgr = dmgr;
		this.cfg = cfg;
	}
	
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A fragment recreated by the system gets no preAttach, so the links are taken from the
		// activity; cfg then comes from onCreate.
		if (ract == null) {
			ract = (ReaderActivity)activity;
			frame = ract.frame;
			dmgr = frame.dialogs;
		}
		adding_now = false;
	}

	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		adding_now = false;
		// The anchor itself is not saved, so a dialog that was anchored is dismissed on recreation
		// instead of being shown unplaced.
		if (saved != null) {
			if (cfg == null)
				cfg = saved.getParcelable("config");
			if (saved.getBoolean("do-not-restore"))
				hide();
		}
	}
	
	public void onSaveInstanceState(Bundle saved) {
		super.onSaveInstanceState(saved);
		if (anchor_mode != null && anchor_rect != null)
			saved.putBoolean("do-not-restore", true);
		if (cfg != null)
			saved.putParcelable("config", cfg);
	}
	
	/**
	 * Once detached, getDlgMgr returns null; the null checks in NoDragFrameLayout and MyDialog
	 * handle that case.
	 */
	public void onDetach() {
		super.onDetach();
		ract = null;
		frame = null;
		dmgr = null;
		adding_now = false;
	}
	
	/**
	 * Needs the dialog from onCreateDialog and the content view from onCreateView; the attributes
	 * are set before super.onStart shows the window, and update refreshes the content once the
	 * dialog is registered as active.
	 */
	public void onStart() {
		WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
		wlp.windowAnimations = getAnimationStyle();
		wlp.width = getDesiredWidth();
		wlp.height = getDesiredHeight();
		int gravity = getGravity();
		wlp.x = x_offs;
		wlp.y = y_offs;
		wlp.gravity = gravity;
		dialog.getWindow().setAttributes(wlp);
		// Added on every start and removed in onStop, so anchor placement runs again after each
		// layout pass.
		getContentView().getViewTreeObserver().addOnGlobalLayoutListener(this);
		super.onStart();
		getDlgMgr().addActiveDialog(this);
		update();
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	public void onStop() {
		unregisterGlobalLayoutListener();
		getDlgMgr().removeActiveDialog(this);
		super.onStop();
	}
	
	/**
	 * Does nothing when the fragment isn't added; allowing state loss lets it run during the
	 * restore path in onCreate.
	 */
	public void hide() {
		if (isAdded())
			dismissAllowingStateLoss();
	}
	
	/**
	 * Relative move, e.g. x_offs 10 and dx 5 gives 15; ignored unless isMovable returns true.
	 */
	public final void moveByOffset(int dx, int dy) {
		if (isMovable())
			updateToPosition(x_offs + dx, y_offs + dy);
	}
	
	public final void moveToPosition(int ox, int oy) {
		if (isMovable())
			updateToPosition(ox, oy);
	}
	
	/**
	 * The cast relies on setContentView having wrapped the content; the invalidation makes the
	 * wrapper's draw check the manager's dragging state again.
	 */
	public final void startDragging() {
		((NoDragFrameLayout)getContentView().getParent()).invalidate();
	}
	
	public final void stopDragging() {
		((NoDragFrameLayout)getContentView().getParent()).invalidate();
	}
	
	
	
	/**
	 * Defaults for ReaderUiItem: a dialog is its own dialog, has no GUI parent and no modes, and
	 * getWidgetAt finds no widget at any point.
	 */
	public ReaderDialog getReaderDialog() {
		return this;
	}
	
	public final ReaderUiItem getGuiParent() {
		return null;
	}
	
	public CellLayout.Info[] getModes() {
		return NO_MODES;
	}
	
	public BaseConfig getWidgetAt(int x, int y) {
		return null;
	}
	
	public void setEditMode(boolean editmode) {
	}
	
	public Set<CellLayout.Mode> allowedModes() {
		return ALLOWED_NONE_MODES;
	}
	
	public void update() {
	}
	
	public int getZpriority() {
		return 0;
	}
	
	/**
	 * <p>Window width, see {@link WindowManager.LayoutParams#width}
	 */
	public int getDesiredWidth() {
		return WindowManager.LayoutParams.WRAP_CONTENT;
	}
	
	/**
	 * <p>Window height, see {@link WindowManager.LayoutParams#height}
	 */
	public int getDesiredHeight() {
		return WindowManager.LayoutParams.WRAP_CONTENT;
	}
	
	/**
	 * <p>Window gravity, see {@link WindowManager.LayoutParams#gravity}; 0 places the window
	 * by {@link #x_offs}/{@link #y_offs}.
	 */
	public int getGravity() {
		return 0;
	}
	
	/**
	 * <p>Whether the dialog may be moved by changing {@link #x_offs}/{@link #y_offs}.
	 */
	public boolean isMovable() {
		return false;
	}
	
	/**
	 * <p>Window animation style
	 */
	public int getAnimationStyle() {
		return R.style.AppearAnimationStyle;
	}
	
	/**
	 * cfg must already be set. The soft-input mode is always ADJUST_RESIZE, plus a state for
	 * "hidden", "visible" or "unchanged"; e.g. "hidden" gives ADJUST_RESIZE|STATE_HIDDEN, and any
	 * other value adds no state.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		dialog = new MyDialog();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = dialog.getWindow();

		String soft_prop = cfg.getString("soft-keyboard", "");
		// Clearing NOT_FOCUSABLE lets the window take key focus and soft input.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		int mode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		if ("hidden".equals(soft_prop))
			mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		else if ("visible".equals(soft_prop))
			mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
		else if ("unchanged".equals(soft_prop))
			mode |= WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
		window.setSoftInputMode(mode);
		// NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, and clearing
		// DIM_BEHIND leaves the reader undimmed.
		window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// A BitmapDrawable without a bitmap draws nothing, so only the content's own background
		// shows.
		window.setBackgroundDrawable(new BitmapDrawable(ract.getResources()));
		
		dialog.setCanceledOnTouchOutside(true);
		if (savedInstanceState != null && savedInstanceState.getBoolean("do-not-restore"))
			hide();
		return dialog;
	}

	/**
	 * Drops the view and window references so they aren't reused after the view is gone.
	 */
	public void onDestroyView() {
		content_view = null;
		dialog = null;
		super.onDestroyView();
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With a null root the inflated view has no layout params, so the copy step in
		// NoDragFrameLayout finds none.
		ViewGroup view = (ViewGroup)inflater.inflate(res_id, null, false);
		return setContentView(view);
	}
	
	/**
	 * Shows the view's content description as a toast three cells above the view, or four cells
	 * below its top when that would be off-screen; e.g. CELL_SIZE 40 and top 100 give -20, so y
	 * becomes 260. The click is consumed even without a description.
	 */
	public boolean onLongClick(View v) {
		if (v.getContentDescription() != null) {
			int[] loc = {0, 0};
			v.getLocationOnScreen(loc);
			Toast toast = Toast.makeText(v.getContext(), v.getContentDescription(), Toast.LENGTH_SHORT);
			toast.setMargin(0, 0);
			int y = loc[1] - 3 * getDlgMgr().CELL_SIZE;
			if (y < 0)
				y = loc[1] + 4 * getDlgMgr().CELL_SIZE;
			toast.setGravity(Gravity.TOP | Gravity.LEFT, loc[0], y);
			toast.show();
		}
		return true;
	}
	
	/**
	 * Moves the dialog window to the given offsets
	 * ({@link #x_offs}/{@link #y_offs}).
	 */
	private void updateToPosition(int x, int y) {
		// Without a dialog the offsets are only stored and are applied by the next onStart.
		x_offs = x;
		y_offs = y;
		if (dialog != null) {
			WindowManager.LayoutParams wlp = dialog.getWindow().getAttributes();
			wlp.x = x_offs;
			wlp.y = y_offs;
			// Gravity 0 becomes LEFT|TOP with in-screen layout, so x/y count from the screen's
			// top-left corner.
			if (wlp.gravity == 0) {
				wlp.gravity = Gravity.LEFT | Gravity.TOP;
				wlp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
				wlp.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
			}
			dialog.getWindow().setAttributes(wlp);
		}
	}
	
	/**
	 * getContentView returns the inner view, while the returned wrapper becomes the fragment's
	 * view.
	 */
	protected final View setContentView(ViewGroup content_view) {
		if (dragPaint == null) {
			dragPaint = new Paint();
			dragPaint.setColor(0x88000000);
		}
		this.content_view = content_view;
		setBackground(content_view);
		return new NoDragFrameLayout(content_view);
	}
	
	/** Sets background for specified {@code view} by config. */
	protected final void setBackground(View view) {
		BaseConfig cfg = getConfig();
		// "keep" leaves the layout's own background; otherwise the manager supplies one built from
		// the config.
		if ("keep".equals(cfg.getString("background", ""))) return;
		if (view != null)
			view.setBackgroundDrawable(getDlgMgr().getBackground(cfg));
	}
	
	/**
	 * Records the view's screen rectangle, e.g. a 50x30 view at (100,200) gives (100,200,150,230);
	 * a null direction or view clears the anchor.
	 */
	public void setAnchor(DropDirection drop_dir, View view) {
		if (drop_dir == null || view == null) {
			anchor_mode = null;
			anchor_rect = null;
		}else {
			anchor_mode = drop_dir;
			int[] xy = {0, 0};
			view.getLocationOnScreen(xy);
			int x0 = xy[0];
			int y0 = xy[1];
			int x1 = x0 + view.getWidth();
			int y1 = y0 + view.getHeight();
			anchor_rect = new Rect(x0, y0, x1, y1);
		}
	}
	
	/**
	 * Only DialogAbort is handled here; any other command returns false.
	 */
	public boolean act(Cmd cmd) {
		boolean handled = false;
		if (cmd == Cmd.DialogAbort) {
			hide();
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Waits until the content has a size, then aligns the window with the anchor edge that faces
	 * the frame's centre. For DROP_TO_DOWN with right 700 in a 1080-wide frame, 700 > 540, so the
	 * window's right edge meets the anchor's right edge (x = 700 - w) and its top sits at the
	 * anchor's bottom.
	 */
	public void onGlobalLayout() {
		int w = getContentView().getWidth();
		int h = getContentView().getHeight();
		if (w > 0 && h > 0 && anchor_mode != null && anchor_rect != null) {
			int x0 = anchor_rect.left;
			int y0 = anchor_rect.top;
			int x1 = anchor_rect.right;
			int y1 = anchor_rect.bottom;
			switch(anchor_mode) {
			case DROP_TO_UP:
				if (x1 > frame.getWidth() / 2)
					updateToPosition(x1 - w, y0 - h);
				else
					updateToPosition(x0, y0 - h);
				break;
			case DROP_TO_DOWN:
				if (x1 > frame.getWidth() / 2)
					updateToPosition(x1 - w, y1);
				else
					updateToPosition(x0, y1);
				break;
			// Sideways drops put the window to the anchor's right (x1) or left (x0 - w), aligning
			// bottoms when the anchor's bottom is in the lower half of the frame, else aligning
			// tops.
			case DROP_TO_RIGHT:
				if (y1 > frame.getHeight() / 2)
					updateToPosition(x1, y1 - h);
				else
					updateToPosition(x1, y0);
				break;
			case DROP_TO_LEFT:
				if (y1 > frame.getHeight() / 2)
					updateToPosition(x0 - w, y1 - h);
				else
					updateToPosition(x0 - w, y0);
				break;
			}
		}
	}
	
	private void unregisterGlobalLayoutListener() {
		getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
	}
	
	
	
	/**
	 * Takes over the child's layout params if it has any, and makes the child fill the wrapper.
	 */
	class NoDragFrameLayout extends FrameLayout {
		public NoDragFrameLayout(View child) {
			super(child.getContext());
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params != null)
				setLayoutParams(params);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			child.setLayoutParams(lp);
			addView(child);
		}
		
		/**
		 * A child refusing interception, as scrolling content does, ends any drag of this dialog
		 * by the manager.
		 */
		public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
			super.requestDisallowInterceptTouchEvent(disallowIntercept);
			DialogManager dmgr = getDlgMgr();
			if (disallowIntercept && dmgr != null)
				dmgr.stopDraggingDialog();
		}
		
		/**
		 * The overlay is drawn over the content while the manager drags this dialog, or when there
		 * is no manager.
		 */
		public void draw(Canvas canvas) {
			super.draw(canvas);
			DialogManager dmgr = getDlgMgr();
			if (dmgr == null || dmgr.isDraggingDialog(ReaderDialog.this))
				canvas.drawRect(0, 0, getWidth(), getHeight(), dragPaint); 
		}
		
		protected void dispatchDraw(Canvas canvas) {
			super.dispatchDraw(canvas);
			DialogManager dmgr = getDlgMgr();
			if (dmgr == null || dmgr.isDraggingDialog(ReaderDialog.this))
				canvas.drawRect(0, 0, getWidth(), getHeight(), dragPaint);
		}
	}
	
	/**
	 * Built in onCreateDialog, so ract must be set by then.
	 */
	class MyDialog extends Dialog {
		public MyDialog() {
			super(ract);
		}
	
		/**
		 * The manager may consume the touch; if it does, or an exception is thrown and logged, the
		 * event counts as handled.
		 */
		public boolean dispatchTouchEvent(MotionEvent ev) {
			try {
				DialogManager dmgr = getDlgMgr();
				if (dmgr == null || !dmgr.onTouch(ReaderDialog.this, ev))
					return super.dispatchTouchEvent(ev);
			} catch (Exception e) {
				Log.e("dialogs", "Error in dispatchTouchEvent", e);
			}
			return true;
		}

		public boolean dispatchKeyEvent(KeyEvent event) {
			// forward all key events to reader activity first
			if (ract != null)
				if (ract.onKey(event.getKeyCode(), event))
					return true;
			return super.dispatchKeyEvent(event);
		}
		
		/**
		 * Back goes to the activity instead of cancelling the dialog.
		 */
		public void onBackPressed() {
			ract.onBackPressed();
		}
		
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// forward all key events to reader activity first
			if (ract != null)
				if (ract.onKey(keyCode, event))
					return true;
			return super.onKeyDown(keyCode, event);
		}

		public boolean onKeyUp(int keyCode, KeyEvent event) {
			// forward all key events to reader activity first
			if (ract != null)
				if (ract.onKey(keyCode, event))
					return true;
			return super.onKeyUp(keyCode, event);
		}
	}
}
