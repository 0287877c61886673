/*
 * Draws the reader's pages with OpenGL ES 2.0. It renders only on request unless a transition
 * turns on continuous frames for a while. From drawBook on the render thread, the ReaderFrame
 * calls processImages, which uploads screen images as textures and frees dead ones. The frame then
 * draws through the inner wrapper, which sends each primitive to one of four shaders along with
 * the top of its matrix stack. Work from other threads, such as releasing a texture or taking a
 * screenshot, is queued onto the render thread.
 */
package com.cyvevo.bookviewer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.shaders.BookShader;
import com.cyvevo.bookviewer.shaders.GradShader;
import com.cyvevo.bookviewer.shaders.LineShader;
import com.cyvevo.bookviewer.shaders.RectShader;
import com.cyvevo.bookviewer.shaders.Shader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES 2 book surface: screen images become textures, drawn by the shaders package on the
 * GLSurfaceView render thread.
 */
@SuppressLint("ViewConstructor")
public class BookSurfaceGL extends GLSurfaceView implements BookSurface, GLSurfaceView.Renderer {

	/** A screen image's texture and its quad, 4 vertices of (x, y, u, v). */
	public static class TextureSet {
		public int texture;
		/**
		 * Sixteen floats: the top-left, top-right, bottom-right and bottom-left corners, each as
		 * x, y, u, v.
		 */
		public FloatBuffer scrImgVertUV;
	}

	final ReaderFrame frame;
	final GLDrawWrapper drawer;
	final BookShader book_shader = new BookShader();
	final RectShader rect_shader = new RectShader();
	final LineShader line_shader = new LineShader();
	final GradShader grad_shader = new GradShader();
	/**
	 * The array order is the order in which shaders are created, resized and invalidated.
	 */
	final Shader[] shaders = { book_shader, rect_shader, line_shader, grad_shader };
	final Runnable rendreq;
	/**
	 * Set on the GL thread when the surface is created, and read from other threads.
	 */
	private volatile Thread render_thread;
	private int surf_width, surf_height;
	/**
	 * While auto_render_fps is above zero the view renders continuously; auto_render_times counts
	 * the frames left once transitions stop.
	 */
	int auto_render_fps, auto_render_times;

	BookSurfaceGL(ReaderFrame frame) {
		super(frame.getContext());
		this.frame = frame;
		this.drawer = new GLDrawWrapper();
		this.rendreq = new Runnable() {
			public void run() { requestRender(); }
		};
		// GLSurfaceView requires the client version before setRenderer and the render mode after
		// it.
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		render_thread = Thread.currentThread();
		// A new surface can bring a new GL context, so every shader is built again.
		for (Shader s : shaders)
			s.create(getContext());
	}

	@Override public void onSurfaceChanged(GL10 gl, int w, int h) {
		surf_width = w; surf_height = h;
		GLES20.glViewport(0, 0, w, h);
		for (Shader s : shaders)
			s.onSurfaceChanged(w, h);
	}

	@Override public void onDrawFrame(GL10 gl) {
		frame.fps_surf_frames++;
		frame.printFPS();
		// How the countdown below plays out: after setRenderFPS(MAX_FPS, 2), frames keep coming
		// while any transition runs, then two more frames pass before rendering returns to
		// on-request.
		drawBook(0);
		// a countdown of frames keeps continuous rendering on only while transitions run
		if (auto_render_fps > 0 && !frame.hasPageTransions() && --auto_render_times <= 0)
			setRenderFPS(0, 0);
	}

	private void drawBook(int flags) {
		GLES20.glClearColor(1f, 1f, 1f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		frame.drawBook(drawer, flags);
	}

	@Override public void requestRenderIn(long millis) {
		// Delayed requests go through the activity handler; requestRender itself may be called
		// from any thread.
		if (millis <= 0) requestRender();
		else frame.ract.handler.postDelayed(rendreq, millis);
	}

	@Override public int getDisplayFormat() {
		return frame.jdev.getDisplayFormat();
	}

	@Override public Thread getRenderThread() {
		return render_thread;
	}

	@Override public void setRenderFPS(int fps, int times) {
		auto_render_times = times;
		// The count is reset on every call, but the render mode changes only when the rate does.
		if (auto_render_fps != fps) {
			auto_render_fps = fps;
			setRenderMode(fps > 0 ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
		}
	}

	/** Loads textures for the images that need them and frees those of dead images. */
	@Override public boolean processImages(ScrManager smgr) {
		// Textures belong to the GL context, so this must run on the thread where that context is
		// current.
		if (Thread.currentThread() != render_thread)
			throw new IllegalStateException("Called not in rendering thread");
		boolean busy = false;
		// While the manager's exit is pending, no texture is loaded or freed.
		boolean is_transient = smgr.isExitPending();
		for (ScrImage img : smgr.getAllScrImages()) {
			// A dead image whose flags do not keep it for a transition loses its texture and is
			// released.
			if (!img.isNativeAlive() && !is_transient && (img.flags & ScrImage.FLAG_KEEP_TRANSITION) == 0)
				cleanImage(img, true);
			else if (!is_transient && img.needSurfaceData() && img.getSurfaceData() == null) {
				loadTexture(img);
				// A load marks the frame busy, so drawBook asks for another render 50 ms later.
				busy = true;
			}
		}
		// The manager is released only after its images have been handled in this pass.
		if (smgr.isExitingNow())
			smgr.release();
		return busy;
	}

	private void loadTexture(ScrImage img) {
		int[] tex = new int[1];
		GLES20.glGenTextures(1, tex, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		img.loadTextureData(tex[0], img.iw, img.ih);
		TextureSet ts = new TextureSet();
		ts.texture = tex[0];
		// The quad covers the image's place on screen: ix 0, iy 100, iw 600 and ih 800 give left
		// 0, top 100, right 600 and bottom 900.
		float l = img.ix, t = img.iy, r = img.ix + img.iw, b = img.iy + img.ih;
		// GL reads vertex data from direct buffers in native byte order.
		ts.scrImgVertUV = ByteBuffer.allocateDirect(16 * BookShader.FLOAT_SIZE_BYTES)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Texture corner (0,0) maps to the top-left vertex; position(0) rewinds the buffer for the
		// shader.
		ts.scrImgVertUV.put(new float[] { l, t, 0, 0,  r, t, 1, 0,  r, b, 1, 1,  l, b, 0, 1 }).position(0);
		img.setSurfaceData(ts);
	}

	private void cleanImage(ScrImage img, boolean release) {
		TextureSet ts = (TextureSet) img.getSurfaceData();
		if (ts != null)
			GLES20.glDeleteTextures(1, new int[] { ts.texture }, 0);
		img.setSurfaceData(null);
		if (release) img.release();
	}

	@Override public void releaseTexture(final ScrImage img) {
		// Runs later on the render thread; unlike the dead-image path, the image itself is not
		// released.
		if (img != null && img.getSurfaceData() != null)
			queueEvent(new Runnable() {
				public void run() { cleanImage(img, false); }
			});
	}

	@Override public Bitmap takeScreenshot(long timeout) {
		final Bitmap[] bitmaps = new Bitmap[1];
		queueEvent(new Runnable() {
			public void run() {
				int w = surf_width, h = surf_height;
				drawBook(DrawWrapper.DRAW_FLAG_SCREENSHOT);
				IntBuffer ib = IntBuffer.allocate(w * h);
				GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ib);
				int[] px = ib.array(), out = new int[w * h];
				// GL rows run bottom-up and hold RGBA bytes; the bitmap wants top-down ARGB
				for (int y = 0; y < h; y++)
					for (int x = 0; x < w; x++) {
						int c = px[y * w + x];
						// Read into ints on a little-endian device, each pixel is 0xAABBGGRR.
						// Swapping the lowest and third bytes gives ARGB, so red 0xFF0000FF
						// becomes 0xFFFF0000.
						out[(h - 1 - y) * w + x] = (c & 0xff00ff00) | ((c << 16) & 0xff0000) | ((c >> 16) & 0xff);
					}
				Bitmap bm = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
				// The bitmap is set and notified under the lock the caller waits on.
				synchronized (bitmaps) { bitmaps[0] = bm; bitmaps.notifyAll(); }
			}
		});
		synchronized (bitmaps) {
			try {
				// The null check covers a bitmap that arrived before the wait; a timeout of 0
				// waits without limit.
				if (bitmaps[0] == null) bitmaps.wait(timeout);
			} catch (InterruptedException e) {
				Log.e("BookSurfaceGL", e, "screenshot interrupted");
			}
		}
		// Null when the timeout passed before the render thread reached the screenshot.
		return bitmaps[0];
	}

	class GLDrawWrapper extends DrawWrapper {
		private final RectF mapped = new RectF();

		GLDrawWrapper() {
			super(BookSurfaceGL.this.frame);
		}

		/**
		 * Each shader gets the current top matrix before it draws.
		 */
		private <S extends Shader> S use(S s) {
			s.drawInit(matrices.peek());
			return s;
		}

		/**
		 * Every shader is told, so the next use of each one picks up the new matrix.
		 */
		private void matrixChanged() {
			for (Shader s : shaders)
				s.invalidateMatrix();
		}

		@Override public int pushMatrix(Matrix m) {
			// The matrix is copied so the caller can go on changing its own.
			pushMatrixInternal(new Matrix(m));
			matrixChanged();
			// The new depth is the token popMatrix expects; a pop with any other value throws,
			// which catches unbalanced nesting.
			return matrices.size();
		}

		@Override public void popMatrix(int st) {
			if (st != matrices.size())
				throw new IllegalStateException("popMatrix");
			popMatrixInternal();
			matrixChanged();
		}

		@Override public int pushClipRect(RectF rect, boolean intersect) {
			// The clip is mapped through the current matrix, because scissoring works in surface
			// pixels.
			mapped.set(rect);
			matrices.peek().mapRect(mapped);
			pushClipRectInternal(mapped, intersect);
			scissor();
			return cliprects.size();
		}

		@Override public void popClipRect(int st) {
			if (st != cliprects.size())
				throw new IllegalStateException("popClipRect");
			popClipRectInternal();
			scissor();
		}

		private void scissor() {
			if (cliprects.isEmpty()) {
				GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
			} else {
				RectF r = cliprects.peek();
				GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
				// GL scissor y counts from the bottom: with surf_height 1000, a rect from top 100
				// to bottom 300 gives y 700 and height 200. Negative sizes become 0.
				GLES20.glScissor((int) r.left, (int) (surf_height - r.bottom),
						(int) Math.max(0, r.width()), (int) Math.max(0, r.height()));
			}
		}

		private void outline(float l, float t, float r, float b, float width, int color) {
			LineShader ls = use(line_shader);
			ls.drawLine(l, t, r, t, width, color);
			ls.drawLine(r, t, r, b, width, color);
			ls.drawLine(r, b, l, b, width, color);
			ls.drawLine(l, b, l, t, width, color);
		}

		@Override public boolean drawScrImage(ScrImage si, float dx, float dy, int flags) {
			if (si == null || si.getSurfaceData() == null) return false;
			use(book_shader).drawScrImage(si, (int) dx, (int) dy);
			return true;
		}

		@Override public void drawRects(float[] rects, int rcount, int color) {
			if (rcount > 0) use(rect_shader).drawRects(rects, rcount, color);
		}

		@Override public void drawStroke(int count, float[] x, float[] y, int color, float width) {
			if (count >= 2) use(line_shader).drawLines(x, y, count, width, color);
		}

		@Override protected void drawSelectionRect(int color, boolean fill, float l, float t, float r, float b) {
			if (fill) {
				use(rect_shader).drawRect(l, t, r, b, color);
			} else {
				outline(l, t, r, b, slkt_stroke_width, color);
			}
		}

		@Override protected void drawBookmarkIcon(int idx, int x, int y) {
			// A square of 3 mm; index 0 draws nothing.
			int s = (int) frame.mmToPixels(3);
			if (idx > 0) use(rect_shader).drawRect(x, y, x + s, y + s, 0xff808080);
		}

		@Override public void drawCropStrokes(float l, float t, float r, float b, boolean dash) {
			outline(l, t, r, b, frame.mmToPixels(0.2f), 0x88000000);
		}

		@Override public void drawPageBorders(int sw, int sh) {
			if (sw <= 0 || sh <= 0) return;
			// Four strips, 1.5 mm wide, lie just outside the page edges. Each is a gradient
			// between transparent and 0x40 black, mirrored between opposite edges.
			float bw = frame.mmToPixels(1.5f);
			GradShader gs = use(grad_shader);
			gs.drawLinearGrad(-bw, 0, 0, sh, 0x00000000, 0x40000000, 0x00000000, 0x40000000);
			gs.drawLinearGrad(sw, 0, sw + bw, sh, 0x40000000, 0x00000000, 0x40000000, 0x00000000);
			gs.drawLinearGrad(0, -bw, sw, 0, 0x00000000, 0x00000000, 0x40000000, 0x40000000);
			gs.drawLinearGrad(0, sh, sw, sh + bw, 0x40000000, 0x40000000, 0x00000000, 0x00000000);
		}

		@Override public void drawBookBinding(int l, int t, int r, int b) {
			// The binding is split at its middle, so l 500 and r 540 give 520; the right half gets
			// the darker 0x60 shade.
			int m = (l + r) / 2;
			GradShader gs = use(grad_shader);
			gs.drawLinearGrad(l, t, m, b, 0x00000000, 0x40000000, 0x00000000, 0x40000000);
			gs.drawLinearGrad(m, t, r, b, 0x60000000, 0x00000000, 0x60000000, 0x00000000);
		}

		@Override public void drawBusyImage(String text, int w, int h) {
			use(rect_shader).drawRect(0, 0, w, h, 0xffffffff);
			outline(0, 0, w, h, 4, 0xff808080);
		}
	}
}
