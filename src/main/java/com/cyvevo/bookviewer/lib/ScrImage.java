/*
 * Wraps a native image handle so its pixels can reach Java, either as a bitmap, a filled byte
 * buffer or an OpenGL texture. The constructor reads the section, screen, offsets and size from
 * the handle once, and builds a Bitmap right away only when the display is not OpenGL and the
 * native side asks for surface data. Otherwise the caller supplies surface data through
 * setSurfaceData or fills a texture. Release first removes the image from its manager, then frees
 * the native handle. Images sort in reading order.
 */
package com.cyvevo.bookviewer.lib;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;

import com.cyvevo.books.Log;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Native wrapper to [simg]. Used to transfer image data to Java from native code auto cache cleanup.
 */
public final class ScrImage extends NativeHandleWrapper implements Comparable<ScrImage> {
    public static final ScrImage[] EMPTY_ARRAY = new ScrImage[] {};
    
    public static final int FLAG_KEEP_TRANSITION    = 4;
    public static final int FLAG_DRAWN_STABLE       = 8; // image was drawn already
    
    public final ScrManager smgr;
    
    public final boolean is_multi_column;
    public final int secno, scrno, ix, iy, iw, ih;
    public int flags;
    
    /** image's bounding box on screen, in corresponding page orientation
     * if sl >= sr - no screen projection */
    public float sl, st, sr, sb;
    
    private Object surface_data;

    /** wraps a native [simg] handle */
    public ScrImage(int simg_ptr, ScrManager smgr) {
        super(simg_ptr);
        this.smgr = smgr;
        
        is_multi_column = isMultiColumn0(simg_ptr);
        secno = getSectNo0(simg_ptr);
        scrno = getScreNo0(simg_ptr);
        ix = getXoffs0(simg_ptr);
        iy = getYoffs0(simg_ptr);
        iw = getWidth0(simg_ptr);
        ih = getHeight0(simg_ptr);
        
        // Bitmaps are built eagerly only for non-OpenGL displays; in OpenGL mode pixels go through
        // loadTextureData or loadDataToByteBuffer.
        if (!smgr.jdev.isDisplayOpenGL() && needSurfaceData()) {
            loadBitmapData();
        }
    }
    
    @Override 
    public String toString() {
        return String.format(Locale.ENGLISH,
              "ScrImage[%08x alive=%b scr %d:%d at %d:%d dim %d:%d]",
              getObjPtr(), isNativeAlive(), secno, scrno, ix, iy, iw, ih);
    }
    
    @Override
    public void release() {
        // The manager drops this image before the native handle is freed, so the manager no longer
        // holds an image whose handle is gone.
        smgr.removeScrImage(this);
        super.release();
    }
    
    @Override
    public int compareTo(ScrImage another) {
        // Orders by section, then screen, then vertical offset, then horizontal offset; for
        // example two images on the same screen with iy 10 and 20 compare negative.
        return secno != another.secno ?
                  secno - another.secno : 
              scrno != another.scrno ? 
                  scrno - another.scrno : 
              iy != another.iy ? 
                  iy - another.iy : 
              ix != another.ix ? 
                  ix - another.ix : 0;
    }
    
    public boolean surfaceContains(float x, float y) {
        // A box with sl >= sr or st >= sb has no screen projection and contains no point; the
        // right and bottom edges are excluded.
        return sl < sr && st < sb &&
               x >= sl && x < sr && y >= st && y < sb;
    }
    
    public Object getSurfaceData() {
        return surface_data;
    }

    @SuppressLint("NewApi")
    public void loadBitmapData() {
        try {
            Bitmap.Config bmcfg = null;
            // The display format is a byte count per pixel, the same value loadDataToByteBuffer
            // uses as color depth: 1, 2 and 4 map to 8-bit alpha, 16-bit RGB and 32-bit ARGB.
            switch (smgr.jdev.getDisplayFormat()) {
                case 1:
                    bmcfg = Bitmap.Config.ALPHA_8;
                    break;
                case 2:
                    bmcfg = Bitmap.Config.RGB_565;
                    break;
                case 4:
                    bmcfg = Bitmap.Config.ARGB_8888;
                    break;
            }
            Bitmap bitmap = Bitmap.createBitmap(iw, ih, bmcfg);
            if (bitmap != null) {
                // 32-bit images are filled through a direct buffer and copied in; the other
                // formats are filled by native code straight into the bitmap.
                if (bmcfg == Bitmap.Config.ARGB_8888) {
                    ByteBuffer bb = loadDataToByteBuffer();
                    bitmap.copyPixelsFromBuffer(bb);
                } else {
                    final boolean ok = fillBitmap0(getObjPtr(), bitmap);
                    if (!ok) { 
                        Log.e("scr image", "Failed to load bitmap for "+this);
                    }
                }
                // setHasAlpha exists only from API level 12, so older devices skip the hint.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    bitmap.setHasAlpha(false); //hint of optimization for Android
                }
                surface_data = bitmap;
            }
        } catch (Throwable e) {
            Log.e("scr image", e, "Error allocating bitmap");
            e.printStackTrace();
        }
    }
    
    public void loadTextureData(int tex_id, int tex_width, int tex_height) {
        fillTexture0(getObjPtr(), tex_id, tex_width, tex_height);
    }
    
    public ByteBuffer loadDataToByteBuffer() {
        // allocate bitmap buffer
        int color_depth = smgr.jdev.getDisplayFormat();
        // Row length in bytes; in OpenGL mode it is rounded up to a multiple of 4, so iw 101 at 2
        // bytes gives 202, which becomes 204.
        int stride = iw * color_depth;
        boolean is_opengl = smgr.jdev.isDisplayOpenGL();
        if (is_opengl) {
            // align by 4 bytes
            stride = (stride + 3) & ~3;
        }
        ByteBuffer bb = ByteBuffer.allocateDirect(ih * stride);
        fillBuffer0(getObjPtr(), bb, iw, ih, stride, color_depth);
        // clear() resets position to 0 and limit to capacity so the reader starts at the first
        // row; the pixel data stays.
        bb.clear();
        return bb;
    }

    public void setSurfaceData(Object data) {
        surface_data = data;
    }
    
    /**
     * @return true if bitmap data (as BitmapObject) is required for this image
     * (or we could use use OpenGL texture)
     */
    public boolean needSurfaceData() {
        return needSurfaceData0(getObjPtr());
    }
    
    private static native boolean needSurfaceData0(int objPtr);
    private static native boolean isMultiColumn0(int objPtr);
    private static native int getSectNo0(int objPtr);
    private static native int getScreNo0(int objPtr);
    private static native int getXoffs0(int objPtr);
    private static native int getYoffs0(int objPtr);
    private static native int getWidth0(int objPtr);
    private static native int getHeight0(int objPtr);
    private static native boolean fillBitmap0(int objPtr, Bitmap bmp);
    private static native boolean fillBuffer0(int objPtr, ByteBuffer bb, int w, int h, int stride, int cd);
    private static native boolean fillTexture0(int objPtr, int tx_id, int tx_w, int tx_h);
}
