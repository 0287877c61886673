/*
 * Renders the book onto a SurfaceView canvas from a dedicated render thread. Android surface
 * callbacks and the BookSurface calls are forwarded to BookThread, which waits on this object's
 * monitor until it has a queued event or is ready to draw. It then runs the event, or locks the
 * holder's canvas and goes through onDrawFrame and drawBook into frame.drawBook. That call gets
 * CanvasDrawWrapper, which turns drawing primitives into Canvas calls. processImages runs on the
 * render thread and decodes or recycles the bitmaps behind ScrImage objects. The thread's flags
 * and event queue are guarded by this object's monitor, and the surface, pause, resume, resize and
 * exit calls block until the thread acknowledges the change.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.DisplayMode;
import com.cyvevo.bookviewer.lib.DisplayPagination;
import com.cyvevo.bookviewer.lib.ScrContext;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrCoords;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrManager.PageView;
import com.cyvevo.bookviewer.lib.ScrPos;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public class BookSurface565 extends SurfaceView implements BookSurface, SurfaceHolder.Callback
{
	private final static boolean LOG_SURFACE = false;
	private final static boolean LOG_THREADS = false;
	private final static boolean LOG_PAUSE_RESUME = false;
	private final static boolean LOG_RENDERER_DRAW_FRAME = false;
	
	/**
	 * auto_render_fps is the target rate of continuous rendering, and auto_render_times is how
	 * many more frames without page transitions are drawn before onDrawFrame switches back to
	 * on-demand rendering.
	 */
	int auto_render_times, auto_render_fps;

	/**
	 * Set by onWindowResize and cleared by the render loop when it starts a frame; that frame is
	 * then reported as complete, which releases the resize wait.
	 */
	private boolean mSizeChanged = true;

	final ReaderFrame frame;
	final CanvasDrawWrapper drawer;
	/**
	 * Normalized by create to 1, 2 or 4; 4 selects 32-bit surface and screenshot formats, and any
	 * other value selects RGB 565.
	 */
	final int DISPLAY_COLOR_DEPTH;
	final BookThread thread;
	/**
	 * A single Runnable, reused by every requestRenderIn call as the delayed post.
	 */
	final Runnable rendreq;
	/**
	 * Indexed like BookmarkIcon.VALUES; slot 0 is never filled, so drawBookmarkIcon draws nothing
	 * for it.
	 */
	final Bitmap[] bookmark_icons;
	/**
	 * Installed around a bitmap draw to turn on bitmap filtering; paintSmoothOff clears it again
	 * afterwards.
	 */
	final static PaintFlagsDrawFilter paintSmoothOn = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	final static PaintFlagsDrawFilter paintSmoothOff = new PaintFlagsDrawFilter(Paint.FILTER_BITMAP_FLAG, 0);
	final static Paint paintDebugText = new Paint();

	/**
	 * Only loads resources; the render thread is started later by initSurface, called from create.
	 */
	private BookSurface565(ReaderFrame frame, int color_depth)
	{
		super(frame.getContext());
		this.frame = frame;
		this.drawer = new CanvasDrawWrapper();
		this.DISPLAY_COLOR_DEPTH = color_depth;
		this.thread = new BookThread();
		this.rendreq = new Runnable() {
			public void run() { thread.requestRender(); }
		};
		
		Resources res = frame.getContext().getResources();
		bookmark_icons = new Bitmap[BookmarkIcon.VALUES.length];
		for ( int i = 1; i<bookmark_icons.length; i++ )
			bookmark_icons[i] = BitmapFactory.decodeResource(res, BookmarkIcon.VALUES[i].icon_id());
		Bitmap bg_texture = BitmapFactory.decodeResource(res, R.drawable.background_book_texture);
		// MIRROR tiling lets the texture fill a canvas of any size without visible seams.
		book_background = new BitmapShader(bg_texture, TileMode.MIRROR, TileMode.MIRROR);
		book_paint = new Paint(); book_paint.setShader(book_background);
	}

	/**
	 * The only way to build the surface. An unsupported depth falls back to 2, for example 3
	 * becomes 2 while 4 stays 4, and the render thread is then started.
	 */
	static BookSurface565 create(ReaderFrame frame, int color_depth)
	{
		switch ( color_depth ) {
		default: color_depth = 2; break;
		case 1:
		case 2:
		case 4: break;
		}
		BookSurface565 sf = new BookSurface565(frame, color_depth);
		sf.initSurface();
		return sf;
	}

	public void initSurface()
	{
		// The thread starts before the callback is registered, so its wait loop is already running
		// when the surface callbacks begin handing it state.
		thread.start();
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed
		SurfaceHolder holder = getHolder();
		switch ( DISPLAY_COLOR_DEPTH ) {
		case 4: holder.setFormat(PixelFormat.RGBX_8888); break;
		default: holder.setFormat(PixelFormat.RGB_565); break;
		}
		holder.addCallback(this);
	}


	
	/**
	 * Switches the render mode only when fps actually changes. From on-demand mode (0),
	 * setRenderFPS(30, 10) turns on continuous mode (1), and setRenderFPS(0, 0) turns it off
	 * again. times is stored even when fps is unchanged.
	 */
	@Override public void setRenderFPS(int fps, int times)
	{
		auto_render_times = times;
		if ( auto_render_fps != fps ) {
			auto_render_fps = fps;
			if ( thread.getRenderMode() == 1 ) {
				if ( fps == 0 )
					thread.setRenderMode(0);
			} else {
				if ( fps > 0 )
					thread.setRenderMode(1);
			}
		}
	}

	@Override public void requestRender()
	{
		thread.requestRender();
	}

	/**
	 * A timeout of zero or less requests a frame at once; otherwise rendreq is posted to the
	 * reader activity's handler and asks for a frame after that many milliseconds.
	 */
	@Override public void requestRenderIn(long timeout)
	{
		if ( timeout <= 0 )
			thread.requestRender();
		else
			frame.ract.handler.postDelayed(rendreq, timeout);
	}
		
	/*****  SurfaceHolder.Callback  *****/

	@Override public void surfaceCreated(SurfaceHolder holder)
    {
        // Blocks until the render thread has noticed the new surface.
        thread.surfaceCreated();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder)
    {
        // Surface will be destroyed when we return
    	thread.surfaceDestroyed();
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
    	// Blocks until a frame at the new size has been drawn, unless the thread cannot draw now.
    	thread.onWindowResize(w, h);
    }

    public void surfaceRedrawNeeded(SurfaceHolder holder)
    {
    	thread.requestRender();
    }


    /*****  BookSurface => BookThread  *****/
    
	@Override public void onPause() {
		// Blocks until the render thread reports that it is paused.
		thread.onPause();
	}

	@Override public void onResume() {
		thread.onResume();
	}

	@Override
	public void queueEvent(Runnable r) {
		// Queued runnables run on the render thread in FIFO order, and they take priority over
		// pending frames.
		thread.queueEvent(r);
	}


    @Override protected void onDetachedFromWindow()
    {
        // This is called when the SurfaceView's window has been
        // detached from the window manager.
        super.onDetachedFromWindow();
    	// Blocks until the render thread has finished, so this must never run on the render thread
    	// itself.
    	thread.requestExitAndWait();
    }


    /**** Canvas drawing  *****/
	
    public void onDrawFrame(Canvas canvas)
    {
		// Runs on the render thread with the holder's canvas locked. In continuous mode it also
		// paces frames: at 30 fps the budget is 1000/30 = 33 ms, so a frame drawn in 20 ms is
		// followed by a 13 ms wait, capped at 100 ms. The frame counter is decremented only when
		// no page transition is running, and reaching 0 stops continuous mode.
		frame.fps_surf_frames++;
		frame.printFPS();
		try {
			long ts = AnimationUtils.currentAnimationTimeMillis();
			drawBook(canvas, 0);
			if ( auto_render_fps > 0 ) {
				if ( !frame.hasPageTransions() && --auto_render_times == 0 )
					setRenderFPS(0, 0);
				else {
					long delay = (AnimationUtils.currentAnimationTimeMillis() - ts);
					delay = 1000 / auto_render_fps - delay;
					if ( delay > 0 ) {
						synchronized (this) {
							// Waiting on the surface monitor releases it, and any notifyAll (a new
							// event, render request or resize) ends the pause early.
							wait(delay > 100 ? 100 : delay);
						}
					}
				}
			}
		} catch ( Exception e ) {
			// Exceptions are swallowed so that one failing frame does not end the render loop.
			e.printStackTrace();
		}
	}
    final Paint book_paint;
    final Shader book_background;
    
    /**
     * Forces the canvas opaque while drawing and restores the previous state afterwards. When bit
     * value 4 of book_draw_flags is set, as takeScreenshot does, the textured background is used
     * even with cover display on; otherwise cover display gets plain black.
     */
    void drawBook(Canvas canvas, int book_draw_flags)
    {
		boolean was_opaque = frame.jdev.setOpaque(canvas, true);
		if ( !ReaderContext.useCoverDisplay || (book_draw_flags&4) != 0 )
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), book_paint);
		else
			canvas.drawRGB(0, 0, 0);
		// drawer.canvas is valid only while frame.drawBook runs. Clearing it afterwards means
		// drawer methods called at any other time find no canvas.
		drawer.canvas = canvas;
		frame.drawBook(drawer, book_draw_flags);
		drawer.canvas = null;
		if ( !was_opaque )
			frame.jdev.setOpaque(canvas, false);
	}

	/**
	 * Renders into an off-screen bitmap on the render thread and waits up to timeout milliseconds
	 * for it, returning null if it is not ready by then. A timeout of 0 waits until it is done, as
	 * Object.wait(0) does.
	 */
	@Override public Bitmap takeScreenshot(long timeout)
	{
		final Bitmap[] bitmaps = new Bitmap[1];
		queueEvent(new Runnable() {
			public void run()
			{
				Bitmap bitmap;
				Rect sfr = getHolder().getSurfaceFrame();
				switch ( DISPLAY_COLOR_DEPTH ) {
				case 4:
					bitmap = Bitmap.createBitmap(sfr.width(), sfr.height(), Bitmap.Config.ARGB_8888); break;
				default:
					bitmap = Bitmap.createBitmap(sfr.width(), sfr.height(), Bitmap.Config.RGB_565); break;
				}
				Canvas c = new Canvas(bitmap);
				drawBook(c, 4);
				bitmaps[0] = bitmap;
		        // The waiter checks bitmaps[0] under the same lock before waiting, so a result
		        // stored before the wait begins is not missed.
		        synchronized (bitmaps) { bitmaps.notifyAll(); }
			}
		});
		synchronized (bitmaps) {
			try {
				if ( bitmaps[0] == null )
					bitmaps.wait(timeout);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return bitmaps[0];
	}
	
    
	@Override public Thread getRenderThread() {
		return thread;
	}

	@Override public int getDisplayFormat() {
		return DISPLAY_COLOR_DEPTH;
	}



	/**
	 * Reused scratch objects; their contents are valid only until the next call that uses them.
	 */
	final Rect temp_irect = new Rect();
	final RectF temp_frect = new RectF();
	final PorterDuffColorFilter pd_cf_src_in = new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN);
	final PorterDuffColorFilter[] pd_cf_icons = new PorterDuffColorFilter[BookmarkColor.VALUES.length];
	final Matrix matrix = new Matrix();
	
	/**
	 *  Convert ScrImage into Bitmap.
	 */
	@Override public boolean processImages(ScrManager smgr)
	{
		// Bitmaps are recycled here, so this must run on the thread that draws them.
		if ( Thread.currentThread() != getRenderThread() )
			throw new IllegalStateException("Called not in rendering thread");
		boolean busy = false;
		boolean is_transient = smgr.isExitPending();
		for (ScrImage img : smgr.getAllScrImages()) {
			if ( !img.isNativeAlive() && !is_transient && (img.flags&4) == 0 )
				cleanImage(img, true);
			else if ( !is_transient ) {
				if ( img.needSurfaceData() ) {
					if ( img.getSurfaceData() == null ) {
						img.loadBitmapData();
						busy = true;
					}
				} else if ( img.getSurfaceData() != null )
					cleanImage(img, false);
			} else {
				ScrPos cp = smgr.getCurrPos();
				if ( cp == null )
					cleanImage(img, true);
				else if ( smgr.dmode == DisplayMode.PAGE ) {
					int cp_screno = cp.getScreNo();
					if ( img.scrno != cp_screno )
						cleanImage(img, true);
					else {
						// The image rectangle is mapped through the page view's matrix into frame
						// coordinates. For example (10,10)-(110,60) mapped entirely outside
						// 0..width by 0..height gets released.
						temp_frect.set(img.ix, img.iy, img.ix+img.iw, img.iy+img.ih);
						PageView pv = smgr.getPageView(cp);
						if ( pv == null )
							cleanImage(img, true);
						else {
							pv.getMVMatrix().mapRect(temp_frect);
							if ( !temp_frect.intersects(0, 0, smgr.reader.getFrameWidth(), smgr.reader.getFrameHeight()) )
								cleanImage(img, true);
							else
								img.flags |= 4;
						}
					}
				} else if ( smgr.dmode == DisplayMode.SCREEN ) {
					int cp_sectno = cp.getSectNo(), cp_screno = cp.getScreNo();
					if ( img.secno != cp_sectno || img.scrno != cp_screno )
						cleanImage(img, true);
					else
						img.flags |= 4;
				}
			}
		}
		// Once the manager is exiting, any image still alive natively is logged, and then the
		// manager is released.
		if ( smgr.isExitingNow() ) {
			for (ScrImage img : smgr.getAllScrImages())
				if ( img.isNativeAlive() )
					Log.e("PBRD DRAW", "Alive image img in exited scr manager", img);
			smgr.release();
		}
		return busy;
	}

	/**
	 * Recycling is queued onto the render thread so that a bitmap being drawn is never recycled
	 * mid-frame. The surface data is read again inside run because it may have changed since
	 * queueing.
	 */
	@Override public void releaseTexture(final ScrImage img) {
		if ( img != null && img.getSurfaceData() != null ) {
			queueEvent(new Runnable() {
				public void run() {
					Bitmap bm = (Bitmap)img.getSurfaceData();
					if ( bm != null && !bm.isRecycled() ) bm.recycle();
					img.setSurfaceData(null);
				}
			});
		}
	}
	
	/**
	 * With release false only the bitmap is dropped, so the image can be reloaded later; with
	 * release true the ScrImage itself is released as well.
	 */
	private void cleanImage(ScrImage img, boolean release) {
		if ( img != null ) {
			Bitmap bm = (Bitmap)img.getSurfaceData();
			if ( bm != null && !bm.isRecycled() ) bm.recycle();
			img.setSurfaceData(null);
			if ( release ) img.release();
		}
	}
	
	/**
	 * Drawer implementation
	 */
	private PageBorderInfo page_border_info;
	private BookBindingInfo book_binding_info;
	
	/**
	 * sw and sh are the page size the cache was built for, bw is the border band width, br is the
	 * corner radius, and the gradients and paths shade the four edges and the four corners.
	 */
	static class PageBorderInfo {
		int sw, sh;
		float bw, br;
		LinearGradient lgr, rgr, tgr, bgr;
		RadialGradient ltgr, rtgr, lbgr, rbgr;
		Path ltpath, rtpath, lbpath, rbpath;
	}
	
	static class BookBindingInfo {
		LinearGradient lgr, rgr;
	}

	/**
	 * Turns DrawWrapper primitives into Canvas calls on the canvas set by drawBook. paint draws
	 * plain fills, pslkt draws multiply-blended shading and selections, pstrk draws strokes, and
	 * pbusy draws the busy placeholder.
	 */
	class CanvasDrawWrapper extends DrawWrapper
	{
		private final Paint paint, pslkt, pstrk, pbusy;
		private final float pslkt_stroke_width, crop_stroke_width;
		private final DashPathEffect crop_edge_path_effect;
		private Canvas canvas;
		
		CanvasDrawWrapper()
		{
			super(BookSurface565.this.frame);
			paint = new Paint(0);
			paint.setStyle(Paint.Style.FILL);
			pslkt = new Paint(0);
			pslkt.setStyle(Paint.Style.FILL);
			// With MULTIPLY, opaque white leaves the page unchanged while lower-alpha white
			// darkens it; the border and binding gradients rely on this.
			pslkt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
			pslkt_stroke_width = frame.mmToPixels(0.75f);
			pslkt.setStrokeWidth(pslkt_stroke_width);
			pstrk = new Paint();
			pstrk.setStyle(Paint.Style.STROKE);
			pbusy = new Paint();
			pbusy.setStyle(Paint.Style.FILL);
			crop_stroke_width = frame.mmToPixels(0.2f);
			// Crop edges are dashed 3 mm on and 1 mm off, converted to pixels once.
			crop_edge_path_effect = new DashPathEffect(new float[] { frame.mmToPixels(3f), frame.mmToPixels(1f) }, 0);
		}
		
		
		/**
		 * state picks the colour and width of the cross, and state 3 adds top and bottom bars. The
		 * paint is reset to black with hairline width afterwards because the other fills share it.
		 */
		@Override protected void drawDebugCross(int state, int x, int y) {
			switch ( state ) {
			case 0:
				paint.setColor(Color.GRAY);
				paint.setStrokeWidth(0);
				break;
			case 1:
				paint.setColor(Color.DKGRAY);
				paint.setStrokeWidth(2);
				break;
			case 2:
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(4);
				break;
			case 3:
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(4);
				break;
			}
			canvas.drawLine(x-50, y-50, x+50, y+50, paint);
			canvas.drawLine(x+50, y-50, x-50, y+50, paint);
			if ( state == 3 ) {
				canvas.drawLine(x-50, y-50, x+50, y-50, paint);
				canvas.drawLine(x-50, y+50, x+50, y+50, paint);
			}
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(0);
		}

		/**
		 * Draws a one-tenth scale map of every cached image around the screen centre. X0 and Y0
		 * place a box of 0.1 × screen size centred on the screen, so an image at ix=200 starts 20
		 * px right of X0. Each image is shifted by the distance between its screen and the current
		 * one, and it is green when its bitmap is loaded and yellow when it is not.
		 */
		@Override
		protected void drawDebugCache(ScrManager smgr) {
			if ( smgr != null ) {
				ScrPos cp = smgr.getCurrPos();
				if ( cp == null ) return;
				paint.setColor(Color.GREEN);
				pstrk.setColor(Color.BLACK);
				int secno = cp.getSectNo(), scrno = cp.getScreNo();
				float X0 = frame.full_scrn_rect.centerX() - 0.05f*frame.full_scrn_rect.width();
				float Y0 = frame.full_scrn_rect.centerY() - 0.05f*frame.full_scrn_rect.height();
				
				for (ScrImage si : smgr.getAllScrImages()) {
					float x0 = X0 + 0.1f*si.ix, x1 = x0 + 0.1f*si.iw;
					float y0 = Y0 + 0.1f*si.iy, y1 = y0 + 0.1f*si.ih;

					long long_offs_x = 0, long_offs_y = 0;
					int se, sn;
					
					switch ( smgr.dmode ) {
					case PAGE:
						// Adds up the sheet heights between the two screens. With current scrno 5
						// and image scrno 3, the offset is -(h3 + h4).
						if ( scrno > si.scrno )
							for (sn = si.scrno; sn < scrno; sn++)
								long_offs_y -= smgr.getSheetHeight(sn);
						else
							for (sn = scrno; sn < si.scrno; sn++)
								long_offs_y += smgr.getSheetHeight(sn);
						break;
					case BOOK:
					case SCREEN:
						// For an image before the current position, subtracts every screen height
						// from the image's screen up to the screen before the current one,
						// crossing section boundaries with each section's full screen count; the
						// next block mirrors this for images after it.
						if ( secno > si.secno || (secno == si.secno && scrno > si.scrno) ) {
							for (se = si.secno; se <= secno; se++) {
								int sn_start = se == si.secno ? si.scrno : 0;
								int sn_end = se == secno ? scrno : smgr.getSectionScreens(se);
								for (sn = sn_start; sn < sn_end; sn++)
									long_offs_y -= smgr.getScreenHeight(se, sn); 
							}
						}
						if ( secno < si.secno || (secno == si.secno && scrno < si.scrno) ) {
							for (se = secno; se <= si.secno; se++) {
								int sn_start = se == secno ? scrno : 0;
								int sn_end = se == si.secno ? si.scrno : smgr.getSectionScreens(se);
								for (sn = sn_start; sn < sn_end; sn++)
									long_offs_y += smgr.getScreenHeight(se, sn); 
							}
						}
						break;
					case SCROLL:
						// In scroll mode the offset is the scroll position minus the distance
						// between sections, and images whose offset falls outside the fixed bound
						// are skipped.
						long_offs_x += smgr.getScrollView().getOffsX();
						long_offs_y += smgr.getScrollView().getOffsY();
						long_offs_y -= smgr.getSectionsOffs(secno, si.secno);
						if ( long_offs_y > 2147450880L || long_offs_y < -2147450880L )
							continue;
						break;
					}
					
					// In paginated non-scroll modes, the page view's pan offset is added on top.
					if ( smgr.dmode != DisplayMode.SCROLL && smgr.pagination == DisplayPagination.PAGINATED ) {
						PageView pv = smgr.getPageView(cp);
						if ( pv != null ) {
							long_offs_x += pv.getOffsX();
							long_offs_y += pv.getOffsY(); 								
						}
					}
					
					x0 += 0.1*long_offs_x; x1 += 0.1*long_offs_x;
					y0 += 0.1*long_offs_y; y1 += 0.1*long_offs_y;
					
					if ( si.getSurfaceData() != null )
						paint.setColor(Color.GREEN);
					else
						paint.setColor(Color.YELLOW);
					canvas.drawRect(x0, y0, x1, y1, paint);
					canvas.drawRect(x0, y0, x1, y1, pstrk);
				}
				paint.setColor(Color.BLACK);
				pstrk.setStrokeWidth(4);
				canvas.drawRect(X0, Y0, X0+0.1f*frame.full_scrn_rect.width(), Y0+0.1f*frame.full_scrn_rect.height(), pstrk);
				pstrk.setStrokeWidth(0);
			}
		}


		/**
		 * The returned token holds the canvas save count in its upper 16 bits and the kind in its
		 * low bits (2 for a clip, 1 for a matrix). With save count 3 the token is (3<<16)|2 =
		 * 196610; the matching pop checks that 3 equals the count after save minus 1, so pops must
		 * mirror pushes in LIFO order.
		 */
		@Override
		public final int pushClipRect(RectF rect, boolean intersect)
		{
			pushClipRectInternal(rect, intersect);
			
			int st = (canvas.getSaveCount() << 16) | 2;
			canvas.save(Canvas.CLIP_SAVE_FLAG);
			// When intersect is false, the clip replaces the current one instead of narrowing it.
			canvas.clipRect(rect, intersect ? Region.Op.INTERSECT : Region.Op.REPLACE);
			return st;
		}

		@Override
		public int pushMatrix(Matrix m)
		{
			pushMatrixInternal(m);
			int st = (canvas.getSaveCount() << 16) | 1;
			canvas.save(Canvas.MATRIX_SAVE_FLAG);
			// setMatrix replaces the canvas matrix rather than concatenating to it, so m must map
			// all the way to device space.
			canvas.setMatrix(m);
			return st;
		}

		@Override public void popClipRect(int st)
		{
			// Decodes the token written by pushClipRect and throws when it is not the innermost
			// clip save.
			int saved_flags = st & 0xFF, saved_depth = st >>> 16;
			if ( saved_flags != 2 || saved_depth != canvas.getSaveCount() - 1 )
				throw new IllegalStateException("popClipRect");
			canvas.restore();
			popClipRectInternal();
		}

		@Override public void popMatrix(int st)
		{
			int saved_flags = st & 0xFF, saved_depth = st >>> 16;
			if ( saved_flags != 1 || saved_depth != canvas.getSaveCount() - 1 )
				throw new IllegalStateException("popAffine");
			canvas.restore();
			popMatrixInternal();
		}

		/**
		 * rects holds rcount groups of left, top, right, bottom; rcount 2 reads indices 0 to 7.
		 */
		@Override public void drawRects(float[] rects, int rcount, int color)
		{
			if ( rcount > 0) {
				paint.setColor(color);
				for ( int ri = 0; ri < rcount; ri++ )
					canvas.drawRect(rects[4*ri+0], rects[4*ri+1], rects[4*ri+2], rects[4*ri+3], paint);
				paint.setColor(Color.BLACK);
			}
		}

		/**
		 * Splits the spine at its midpoint. For l=100 and r=140, m=120; the left half fades from
		 * opaque white to half alpha toward m, and the right half from quarter alpha back to
		 * opaque, so the multiply blend darkens toward the centre.
		 */
		@Override public void drawBookBinding(int l, int t, int r, int b)
		{
			int m = (l + r) / 2;
			BookBindingInfo bbi = book_binding_info;
			if ( bbi == null ) {
				book_binding_info = bbi = new BookBindingInfo();
				bbi.lgr = new LinearGradient(l, 0, m, 0, 0xffffffff, 0x80ffffff, TileMode.CLAMP);
				bbi.rgr = new LinearGradient(m, 0, r, 0, 0x40ffffff, 0xffffffff, TileMode.CLAMP);
			}
			pslkt.setShader(bbi.lgr);
			canvas.drawRect(l, t, m, b, pslkt);
			pslkt.setShader(bbi.rgr);
			canvas.drawRect(m, t, r, b, pslkt);
			pslkt.setShader(null);
		}

		/**
		 * Shades a band BW (1.5 mm) wide just outside each page edge, with rounded corners of
		 * radius BR (2 mm). Edge bands run from BB = BR-BW inward of each corner, and the four
		 * corner paths cover the rest.
		 */
		@Override public void drawPageBorders(int sw, int sh)
		{
			if ( sw > 0 && sh > 0 ) {
				PageBorderInfo pbi = page_border_info;
				if ( pbi == null || pbi.sw != sw || pbi.sh != sh ) {
					page_border_info = pbi = new PageBorderInfo();
					float BW = TypedValue.applyDimension(TypedValue.  COMPLEX_UNIT_MM, 1.5f, getContext().getResources().getDisplayMetrics());
					float BR = TypedValue.applyDimension(TypedValue.  COMPLEX_UNIT_MM, 2.0f, getContext().getResources().getDisplayMetrics());
					float BB = BR-BW;
					pbi.bw = BW; pbi.br = BR; pbi.sw = sw; pbi.sh = sh;
					pbi.lgr = new LinearGradient(-BW, 0, 0, 0, 0xffffffff, 0x80ffffff, TileMode.CLAMP);
					pbi.tgr = new LinearGradient(0, -BW, 0, 0, 0xffffffff, 0x80ffffff, TileMode.CLAMP);
					pbi.rgr = new LinearGradient(sw, 0, sw+BW, 0, 0x80ffffff, 0xffffffff, TileMode.CLAMP);
					pbi.bgr = new LinearGradient(0, sh, 0, sh+BW, 0x80ffffff, 0xffffffff, TileMode.CLAMP);
					// Centre alpha of the corner gradients: 0xff - 0x7f × 2/1.5 = 255 - 169.3,
					// which truncates to 85. Both sizes scale the same way with density, so the
					// ratio and the alpha do not depend on the screen.
					int clr = ((int)(0xff - 0x7f * BR / BW) << 24) | 0xffffff;
					pbi.ltgr = new RadialGradient(BB, BB, BR, clr, 0xffffffff, TileMode.CLAMP);
					pbi.rtgr = new RadialGradient((sw - BB), BB, BR, clr, 0xffffffff, TileMode.CLAMP);
					pbi.lbgr = new RadialGradient(BB, (sh - BB), BR, clr, 0xffffffff, TileMode.CLAMP);
					pbi.rbgr = new RadialGradient((sw - BB), (sh - BB), BR, clr, 0xffffffff, TileMode.CLAMP);
					// Each corner path is an L-shaped polygon that covers the corner square
					// outside the page from -BW to BB, between the ends of the two edge bands.
					pbi.ltpath = new Path(); pbi.ltpath.moveTo(0, 0);
					pbi.ltpath.lineTo(0, BB); pbi.ltpath.lineTo(-BW, BB); pbi.ltpath.lineTo(-BW, -BW);
					pbi.ltpath.lineTo(BB, -BW); pbi.ltpath.lineTo(BB, 0); pbi.ltpath.close();
					pbi.rtpath = new Path(); pbi.rtpath.moveTo(sw, 0);
					pbi.rtpath.lineTo(sw, BB); pbi.rtpath.lineTo(sw+BW, BB); pbi.rtpath.lineTo(sw+BW, -BW);
					pbi.rtpath.lineTo(sw-BB, -BW); pbi.rtpath.lineTo(sw-BB, 0); pbi.rtpath.close();
					pbi.lbpath = new Path(); pbi.lbpath.moveTo(0, sh);
					pbi.lbpath.lineTo(0, sh-BB); pbi.lbpath.lineTo(-BW, sh-BB); pbi.lbpath.lineTo(-BW, sh+BW);
					pbi.lbpath.lineTo(BB, sh+BW); pbi.lbpath.lineTo(BB, sh); pbi.lbpath.close();
					pbi.rbpath = new Path(); pbi.rbpath.moveTo(sw, sh);
					pbi.rbpath.lineTo(sw, sh-BB); pbi.rbpath.lineTo(sw+BW, sh-BB); pbi.rbpath.lineTo(sw+BW, sh+BW);
					pbi.rbpath.lineTo(sw-BB, sh+BW); pbi.rbpath.lineTo(sw-BB, sh); pbi.rbpath.close();
				}
				// bb is recomputed from the cached values so that it matches the cached gradients
				// and paths.
				float bw = pbi.bw, bb = pbi.br-pbi.bw;
				pslkt.setShader(pbi.lgr); canvas.drawRect(-bw, bb, 0, sh - bb, pslkt);
				pslkt.setShader(pbi.tgr); canvas.drawRect(bb, -bw, sw - bb, 0, pslkt);
				pslkt.setShader(pbi.rgr); canvas.drawRect(sw, bb, sw + bw, sh - bb, pslkt);
				pslkt.setShader(pbi.bgr); canvas.drawRect(bb, sh, sw - bb, sh + bw, pslkt);
				pslkt.setShader(pbi.ltgr); canvas.drawPath(pbi.ltpath, pslkt);
				pslkt.setShader(pbi.rtgr); canvas.drawPath(pbi.rtpath, pslkt);
				pslkt.setShader(pbi.lbgr); canvas.drawPath(pbi.lbpath, pslkt);
				pslkt.setShader(pbi.rbgr); canvas.drawPath(pbi.rbpath, pslkt);
				pslkt.setShader(null);
			}
		}

		/**
		 * A null slot, such as index 0, draws nothing.
		 */
		@Override protected void drawBookmarkIcon(int idx, int x, int y) {
			Bitmap icon = bookmark_icons[idx];
			if ( icon != null )
				canvas.drawBitmap(icon, x, y, null);
		}

		/**
		 * pslkt is switched back to FILL after an outline, because the border and binding fills
		 * expect it.
		 */
		@Override protected void drawSelectionRect(int color, boolean fill, float l, float t, float r, float b) {
			if ( !fill )
				pslkt.setStyle(Paint.Style.STROKE);
			pslkt.setColor(color);
			canvas.drawRect(l, t, r, b, pslkt);
			if ( !fill )
				pslkt.setStyle(Paint.Style.FILL);
		}

		/**
		 * Returns false when processImages has not loaded a bitmap for the image. The offsets are
		 * truncated, so dx 10.7 draws at 10, and bit value 2 of draw_flags enables filtering for
		 * this bitmap only.
		 */
		@Override public boolean drawScrImage(ScrImage si, float dx, float dy, int draw_flags)
		{
			if ( si == null ) return false;
			Bitmap bm = (Bitmap)si.getSurfaceData();
			if (  bm == null ) return false;
			boolean ff = (draw_flags & 2) != 0;
			if ( ff ) canvas.setDrawFilter(paintSmoothOn);
			int ix = (int)dx, iy = (int)dy;
			canvas.drawBitmap(bm, si.ix+ix, si.iy+iy, paint);
			if ( ff ) canvas.setDrawFilter(paintSmoothOff);
			return true;
		}

		@Override public void drawCtrl(ScrControl sc, int sectno) {
			super.drawCtrl(sc, sectno);
			paint.setColor(Color.BLACK);
			Rect tpos = sc.getPosition(sectno);
			ScrContext sctx = ScrContext.get();
			int tip;
			// stk 0 draws a bracket opening right and stk 1 one opening left, each a quarter of
			// the control's height deep; other values draw nothing extra. The control being
			// dragged is drawn instead as an X at the drag pointer in page coordinates.
			switch ( sc.stk ) {
			case 0: tip = tpos.height()/4; break;
			case 1: tip = -tpos.height()/4; break;
			default: return;
			}
			if ( sc != sctx.getCurrControl() ) {
				canvas.drawLine(tpos.left, tpos.top, tpos.left, tpos.bottom, paint);
				canvas.drawLine(tpos.left, tpos.top, tpos.left+tip, tpos.top, paint);
				canvas.drawLine(tpos.left, tpos.bottom, tpos.left+tip, tpos.bottom, paint);
			} else {
				ScrCoords coords = sc.smgr.convertPageCoords(sctx.getDragPointerX(), sctx.getDragPointerY());
				if ( coords != null ) {
					canvas.drawLine(coords.getXoffs()-tip, coords.getYoffs()-tip, coords.getXoffs()+tip, coords.getYoffs()+tip, paint);
					canvas.drawLine(coords.getXoffs()+tip, coords.getYoffs()-tip, coords.getXoffs()-tip, coords.getYoffs()+tip, paint);
				}
			}
		}
		
		/**
		 * Draws the points as count-1 connected segments; fewer than two points draw nothing.
		 */
		@Override
		public void drawStroke(int count, float[] x, float[] y, int color, float width) {
			if ( count < 2 ) return;
			pstrk.setColor(color);
			pstrk.setStrokeWidth(width);
			for (int i = 1; i < count; ++i)
				canvas.drawLine(x[i-1], y[i-1], x[i], y[i], pstrk);
		}
		
		@Override public void drawCropStrokes(float left, float top, float right, float bottom, boolean dash) {
			pstrk.setColor(0x88000000);
			pstrk.setStrokeWidth(crop_stroke_width);
			if ( dash )
				pstrk.setPathEffect(crop_edge_path_effect);
			else
				pstrk.setPathEffect(null);
			canvas.drawLine(left,  top,    right, top,    pstrk);
			canvas.drawLine(left,  bottom, right, bottom, pstrk);
			canvas.drawLine(left,  top,    left,  bottom, pstrk);
			canvas.drawLine(right, top,    right, bottom, pstrk);
			// The path effect is cleared so later strokes with pstrk are solid.
			pstrk.setPathEffect(null);
		}

		/**
		 * A white box with a 4 px gray border, and the text placed near the bottom-right corner
		 * with at least 10 px margin. With w=300 and text 80 px wide, x=210. The y value is the
		 * text baseline.
		 */
		@Override
		public void drawBusyImage(String text, int w, int h)
		{
			pbusy.setColor(0xffffffff); pbusy.setStyle(Paint.Style.FILL);
			canvas.drawRect(0, 0, w, h, pbusy);
			pbusy.setColor(Color.GRAY); pbusy.setStyle(Paint.Style.STROKE); pbusy.setStrokeWidth(4);
			canvas.drawRect(0, 0, w, h, pbusy);
			pbusy.setStyle(Paint.Style.FILL); pbusy.setStrokeWidth(0); pbusy.setColor(Color.BLACK);
			if ( text != null ) {
				pbusy.getTextBounds(text, 0, text.length(), temp_irect);
				int x = Math.max(10, w - temp_irect.width() - 10);
				int y = Math.max(10, h - temp_irect.height() - 10);
				canvas.drawText(text, x, y, pbusy);
			}
		}
	} // end of CanvasDrawWrapper inner class

	/**
	 * Every field is read and written under the BookSurface565 monitor. Callers change the request
	 * flags and then wait for the thread to mirror them in mPaused, mWaitingForSurface and
	 * mRenderComplete.
	 */
	class BookThread extends Thread {
		private boolean mShouldExit;
		private boolean mHasSurface;
		private boolean mExited;
		private boolean mRequestPaused;
		private boolean mPaused;
		private boolean mWaitingForSurface;
		private boolean mRenderComplete;
		private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
		private int mWidth;
		private int mHeight;
		private int mRenderMode;
		private boolean mRequestRender;

		/**
		 * mRequestRender starts true, so the first frame is drawn as soon as a sized surface
		 * exists.
		 */
		BookThread() {
			setPriority(Thread.MAX_PRIORITY);
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			mWidth = 0; mHeight = 0;
			mRequestRender = true;
			mRenderMode = 0;
		}

		@Override public void run() {
			setName("BookThread " + getId());
			Log.i("BookThread", "Thread priority set to "+getPriority()+" nice "+android.os.Process.getThreadPriority(android.os.Process.myTid()));

			try {
				guardedRun();
			} catch (InterruptedException e) {
			} finally {
				// Runs even when the loop ends by exception, so every blocked caller wakes once
				// mExited is set.
				synchronized (BookSurface565.this) {
					mExited = true;
					BookSurface565.this.notifyAll();
				}
			}
		}

		/**
		 * Under the monitor it picks one piece of work: a queued event first, else a frame when
		 * readyToDraw allows, else it waits. The work itself runs outside the lock so other
		 * threads can queue events or request frames during drawing.
		 */
		private void guardedRun() throws InterruptedException {
			boolean completeRender = false;
			boolean wantRenderNotification = false;
			Runnable event = null;
			while (true)
			{
				synchronized (BookSurface565.this)
				{
					while (true) {
						if (mShouldExit) return;
						if ( !mEventQueue.isEmpty() ) {
							event = mEventQueue.remove(0); break;
						}
						if (mPaused != mRequestPaused) {
							mPaused = mRequestPaused;
							BookSurface565.this.notifyAll();
						}

						if (!mHasSurface && !mWaitingForSurface) {
							mWaitingForSurface = true;
							BookSurface565.this.notifyAll();
						}
						if (mHasSurface && mWaitingForSurface) {
							mWaitingForSurface = false;
							BookSurface565.this.notifyAll();
						}
						// Reported one pass after a post-resize frame is drawn, which releases
						// onWindowResize.
						if (completeRender ) {
							completeRender = false;
							wantRenderNotification = false;
							mRenderComplete = true;
							BookSurface565.this.notifyAll();
						}
						if ( readyToDraw() ) {
							if (mSizeChanged) {
								wantRenderNotification = true;
								completeRender = true;
							} else
								completeRender = false;
							// Cleared before drawing, so a request that arrives during this frame
							// causes another one.
							mRequestRender = false;
							mSizeChanged = false;
							BookSurface565.this.notifyAll();
							break;
						}
						BookSurface565.this.wait();
					}
				}
				if ( event != null ) {
					event.run();
					event = null;
				} else {
					// Drawing happens outside the monitor with the holder's canvas locked until it
					// is posted.
					Canvas canvas = getHolder().lockCanvas();
					onDrawFrame(canvas);
					getHolder().unlockCanvasAndPost(canvas);
					if ( wantRenderNotification )
						completeRender = true;
				}
			}
		}

		public boolean ableToDraw() {
			return readyToDraw();
		}

		/**
		 * In render mode 1 frames are drawn continuously; in mode 0 only after requestRender.
		 */
		private boolean readyToDraw() {
			return !mPaused && mHasSurface && mWidth > 0 && mHeight > 0
					&& (mRequestRender || (mRenderMode == 1));
		}

		public void setRenderMode(int renderMode) {
			if ( (renderMode != 0) && (renderMode != 1)) {
				throw new IllegalArgumentException("renderMode");
			}
			synchronized (BookSurface565.this) {
				mRenderMode = renderMode;
				BookSurface565.this.notifyAll();
			}
		}

		public int getRenderMode() {
			synchronized (BookSurface565.this) {
				return mRenderMode;
			}
		}

		public void requestRender() {
			synchronized (BookSurface565.this)
			{
				mRequestRender = true;
				BookSurface565.this.notifyAll();
			}
		}

		/**
		 * Waits only while the thread still shows it is waiting for a surface.
		 */
		public void surfaceCreated() {
			synchronized (BookSurface565.this) {
				mHasSurface = true;
				BookSurface565.this.notifyAll();
				while ( mWaitingForSurface && !mExited ) {
					try {
						BookSurface565.this.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		/**
		 * The thread sets mWaitingForSurface only in its locked section between frames, so
		 * returning here means no frame is mid-draw.
		 */
		public void surfaceDestroyed() {
			synchronized (BookSurface565.this) {
				mHasSurface = false;
				BookSurface565.this.notifyAll();
				while ((!mWaitingForSurface) && (!mExited))
					try {
						BookSurface565.this.wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
			}
		}

		public void onPause() {
			synchronized (BookSurface565.this) {
				mRequestPaused = true;
				BookSurface565.this.notifyAll();
				while ( !mExited && !mPaused ) {
					try {
						BookSurface565.this.wait();
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}


		/**
		 * Requests a frame, then waits until the thread leaves the paused state or finishes a
		 * frame.
		 */
		public void onResume() {
			synchronized (BookSurface565.this) {
				mRequestPaused = false;
				mRequestRender = true;
				mRenderComplete = false;
				BookSurface565.this.notifyAll();
				while ( !mExited && mPaused && !mRenderComplete ) {
					try {
						BookSurface565.this.wait();
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		/**
		 * Returns at once when the thread cannot draw, for example while paused or without a
		 * surface; otherwise it waits for the first frame at the new size.
		 */
		public void onWindowResize(int w, int h) {
			synchronized (BookSurface565.this) {
				mWidth = w;
				mHeight = h;
				mSizeChanged = true;
				mRequestRender = true;
				mRenderComplete = false;
				BookSurface565.this.notifyAll();

				// Wait for thread to react to resize and render a frame
				while ( !mExited && !mPaused && !mRenderComplete
				    && BookSurface565.this.thread != null
				    && BookSurface565.this.thread.ableToDraw()) {
					try {
						BookSurface565.this.wait();
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		public void requestExitAndWait() {
			// don't call this from the BookThread itself or it is a guaranteed
			// deadlock!
			synchronized (BookSurface565.this) {
				mShouldExit = true;
				BookSurface565.this.notifyAll();
				while (!mExited) {
					try {
						BookSurface565.this.wait();
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		/**
		 * A null runnable is rejected before it can reach the queue, where run would fail on the
		 * render thread.
		 */
		public void queueEvent(Runnable r) {
			if (r == null) {
				throw new IllegalArgumentException("r must not be null");
			}
			synchronized (BookSurface565.this) {
				mEventQueue.add(r);
				BookSurface565.this.notifyAll();
			}
		}
	} // end of BookThread inner class
}
