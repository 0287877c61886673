/*
 * Animates a page view from its current offset and scale to an aligned end while the wrapped
 * PageNoTransit keeps drawing. Static helpers compute the shift that centres a page fitting the
 * frame or pulls a larger page's edge back to it. needAligning checks whether any shift is due.
 * The constructor records the start and a default end, setAlignEnd and setScroller may override
 * them, and start() must run before nextTransit, which reads align_interpolator. Each frame blends
 * offsets and scale by the scroller's progress from 0 to 1.
 */
package com.cyvevo.bookviewer.scr;

import android.util.FloatMath;

import com.cyvevo.bookviewer.DrawWrapper;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrView;

public class PageAlignTransit extends AbstractViewState {
	public static final int MARGIN_BOTTOM = 20;
	public static final int MARGIN_LEFT = 20;
	public static final int MARGIN_RIGHT = 20;
	public static final int MARGIN_TOP = 20;
	// Смещение, которое нужно добавить к странице, чтобы выровнять её относительно экрана.
	public static float getAlignDelta(int scrn_min, int scrn_max, float page_min, float page_max) {
		// E.g. screen 0..1000 and page 100..700: it fits, so 0+400*0.5-100 gives 100; page
		// 200..1700 gives -200; page -100..1400 gives 0.
		float full_size = scrn_max - scrn_min;
		float page_size = page_max - page_min;
		
		return full_size >= page_size
			? (int)((float)scrn_min + (full_size - page_size)*0.5f - page_min) // Страница помещается на экране - центрируем.
			: page_min > scrn_min ? scrn_min - page_min // Страница больше экрана и отошла от левой границы - подтягиваем к ней.
			: page_max < scrn_max ? scrn_max - page_max // Страница больше экрана и отошла от правой границы - подтягиваем к ней.
			: 0; // Страница перекрывает экран целиком - выравнивать не нужно.
	}
	
	public static int getAlignX(ScrManager.PageView pv) {
		ScrView reader = pv.smgr().reader;
		int fw = reader.getFrameWidth();
		int pw = pv.getPageWidth();
		// The margins apply only in page mode to a page wider than the frame; otherwise the whole
		// frame is used.
		return pv.smgr().dmode == DisplayMode.PAGE && pw > fw
		? (int)getAlignDelta(MARGIN_LEFT, fw-MARGIN_RIGHT, pv.getOffsX(), pv.getOffsX()+pw)
		: (int)getAlignDelta(0, fw, pv.getOffsX(), pv.getOffsX()+pw);
	}

	public static int getAlignY(ScrManager.PageView pv) {
		ScrView reader = pv.smgr().reader;
		int fh = reader.getFrameHeight();
		int ph = pv.getPageHeight();
		return pv.smgr().dmode == DisplayMode.PAGE && ph > fh
		? (int)getAlignDelta(MARGIN_TOP, fh-MARGIN_BOTTOM, pv.getOffsY(), pv.getOffsY()+ph)
		: (int)getAlignDelta(0, fh, pv.getOffsY(), pv.getOffsY()+ph);
	}

	public static boolean needAligning(PageNoTransit ptr) {
		// Если уже есть передний план, то выравнивать не нужно.
		if (ptr.smgr.reader.getForeground() != null) return false;
		ScrManager.PageView pv = ptr.smgr.makePageView(ptr.spos);
		return pv != null && (getAlignX(pv) != 0 || getAlignY(pv) != 0);
	}

	private final ViewSlot trn = ViewSlot.create(this); // Здесь ожидается PageNoTransit.
	private final ScrManager.PageView pv;
	private float align_x_off_beg, align_x_off_end;
	private float align_y_off_beg, align_y_off_end;
	private float align_scale_beg, align_scale_end;
	private BookScroller align_interpolator;

	public PageAlignTransit(PageNoTransit ptr) {
		super(ptr);
		if (ptr.getSlot() != null) trn.swap(ptr.getSlot());
		else trn.swap(ptr);
		pv = ptr.smgr.makePageView(ptr.spos);
		align_x_off_beg = pv.getOffsX();
		align_y_off_beg = pv.getOffsY();
		align_scale_beg = pv.getScale();

		// The default end shifts by the align deltas and keeps the scale.
		align_x_off_end = align_x_off_beg + getAlignX(pv);
		align_y_off_end = align_y_off_beg + getAlignY(pv);
		align_scale_end = align_scale_beg;
	}
	public PageAlignTransit setAlignEnd(float x, float y, float scl) {
		align_x_off_end = x;
		align_y_off_end = y;
		align_scale_end = scl;
		return this;
	}
	public PageAlignTransit setScroller(BookScroller interp) {
		align_interpolator = interp;
		return this;
	}
	public void start() {
		if (align_interpolator == null) {
			// Время выравнивания пропорционально расстоянию, но не меньше 0.1 секунды.
			float delta = 0;
			delta += getDist(align_x_off_beg, align_y_off_beg, align_x_off_end, align_y_off_end);
			float time = delta / smgr.reader.getAlignVelocity();
			if (time < 0.1f) time = 0.1f;
			// E.g. a distance of 300 at velocity 1000 takes 0.3 s, so progress runs at about 3.33
			// per second up to the cap of 1; a scale change alone gets the 0.1 s minimum.
			align_interpolator = new BookScroller(new BookScroller.LinearInterpolator(1/time), 0, 1);
		}
		align_interpolator.start();
	}
	
	private float getDist(float x0, float y0, float x1, float y1) {
		return FloatMath.sqrt((x1-x0)*(x1-x0) + (y1-y0)*(y1-y0));
	}

	@Override
	public boolean isTransition() {
		return true;
	}

	@Override
	public void nextTransit(long atime, int flags) {
		flags |= 3;
		super.nextTransit(atime, flags);
		
		// Сдвигаем и масштабируем страницу от начального положения к конечному.
		boolean need_align = align_interpolator.computeScrollOffset(atime);
		if (need_align) {
			float progress = align_interpolator.getCoord();
			pv.setOffsX(align_x_off_beg*(1-progress) + align_x_off_end*progress);
			pv.setOffsY(align_y_off_beg*(1-progress) + align_y_off_end*progress);
			pv.setScale(align_scale_beg*(1-progress) + align_scale_end*progress);
			pv.updateMVMatrix();
		}
		if (trn.get() != null) trn.get().nextTransit(atime, flags);
		// Ends once the scroller is done or the wrapped state is no longer a PageNoTransit.
		if (!(trn.get() instanceof PageNoTransit) || !need_align) {
			stopTransit();
		}
	}
	@Override
	public void drawTransit(DrawWrapper drawer, int flags) {
		if (trn.get() != null) trn.get().drawTransit(drawer, flags | 3);
	}

	@Override
	public void stopTransit() {
		trn.clear();
		super.stopTransit();
	}
}
