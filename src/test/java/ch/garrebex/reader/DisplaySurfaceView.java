/*
 * A Robolectric shadow that gives SurfaceView a Display holder whose canvases draw onto one
 * bitmap. Until createSurface runs, lockCanvas and getSurfaceFrame return null, so drawing code
 * sees no surface. createSurface sizes the bitmap to the view and then calls surfaceCreated and
 * surfaceChanged on each registered callback.
 */
package ch.garrebex.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's display behind a SurfaceView: its holder gives a canvas over a bitmap of the view's
 * size, so the app's render threads draw frames, and Host creates the surface once the view is laid
 * out, as the window manager does. Robolectric's own holder has no canvas.
 */
@Implements(SurfaceView.class)
public class DisplaySurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final Display display = new Display();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return display;
	}

	/** Creates the surface and reports its size, once, when the view has one. */
	void createSurface() {
		// Once the bitmap is set, later calls return at once; a view of zero size waits for a
		// later call.
		if (display.bitmap != null || view.getWidth() <= 0 || view.getHeight() <= 0) return;
		display.bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
		// The callbacks are copied into an array first, so the loop runs over a fixed list.
		for (SurfaceHolder.Callback cb : display.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			cb.surfaceCreated(display);
			cb.surfaceChanged(display, PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		}
	}

	public class Display extends FakeSurfaceHolder {
		/**
		 * Written on the calling thread and read by render threads; volatile makes the new bitmap
		 * visible to them.
		 */
		private volatile Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			// Each lock returns a new Canvas on the same bitmap, so successive frames draw onto
			// one image.
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			// The dirty rectangle is ignored, so the whole bitmap is always drawable.
			return lockCanvas();
		}

		@Override
		public Rect getSurfaceFrame() {
			return bitmap == null ? null : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}
	}
}
