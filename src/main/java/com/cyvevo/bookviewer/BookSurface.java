/*
 * Defines a rendering surface that accepts immediate or delayed render requests, pause and resume,
 * work queued to its render thread, screen image processing, texture release, frame rate limits
 * and screenshots.
 */
package com.cyvevo.bookviewer;

import android.graphics.Bitmap;

import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;

public interface BookSurface {
    void requestRender();
    void requestRenderIn(long millis);
    int getDisplayFormat();

    void onResume();
    void onPause();

    Thread getRenderThread();
    void queueEvent(Runnable r);
    boolean processImages(ScrManager sg);
    void releaseTexture(ScrImage scrImage);

    void setRenderFPS(int minFps, int maxFps);
    Bitmap takeScreenshot(long timeout);
}
