package com.evrivio.onetwothree;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.shadows.ShadowCanvas;

/**
 * The display's part, which Robolectric leaves out: each frame is a canvas on a bitmap, handed
 * out a few milliseconds apart as a display would, and the last one posted can be read back.
 */
final class FrameHolder implements SurfaceHolder {

    private final int size;
    private volatile Canvas lastFrame;
    private volatile int posted;

    FrameHolder(int size) {
        this.size = size;
    }

    /** Waits for a whole frame drawn after this call and returns it. */
    Canvas nextFrame() throws InterruptedException {
        // Two posts ahead, because a frame already being drawn when this is called posts first,
        // and only the second post surely began after the call.
        int target = posted + 2;
        // Gives up after 5000 sleeps of at least 1 ms each, so after five seconds or more.
        for (int i = 0; i < 5000 && posted < target; i++) {
            Thread.sleep(1);
        }
        if (posted < target) {
            fail("no frame was drawn");
        }
        return lastFrame;
    }

    int posted() {
        return posted;
    }

    /** The tiles that a frame shows: each drawn number with the point where it was drawn. */
    static Map<Integer, ShadowCanvas.TextHistoryEvent> tiles(Canvas frame) {
        ShadowCanvas canvas = shadowOf(frame);
        Map<Integer, ShadowCanvas.TextHistoryEvent> tiles = new HashMap<>();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent event = canvas.getDrawnTextEvent(i);
            // Keyed by number, so a number drawn twice in one frame keeps only its last point, and
            // text that is not a number throws.
            tiles.put(Integer.valueOf(event.text), event);
        }
        return tiles;
    }

    @Override
    public Canvas lockCanvas() {
        return lockCanvas(null);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        try {
            // Spaces frames at least 3 ms apart; an interrupt is set again for the drawing thread
            // to see.
            Thread.sleep(3);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // A fresh canvas per frame, so each posted frame's text history holds only that frame.
        return new Canvas(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        lastFrame = canvas;
        posted++;
    }

    @Override
    public Rect getSurfaceFrame() {
        return new Rect(0, 0, size, size);
    }

    @Override
    public Surface getSurface() {
        return null;
    }

    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
