/*
 * Stand-in for the vendored GIF view library's animation part (not served by any registry): it
 * decodes with Glide's served gifdecoder and hands each frame, on the main thread, to the
 * OnFrameAvailable listener. Only the members the SDK calls are here.
 */
package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

public class GifAdapter implements Runnable {

    public interface OnFrameAvailable {
        void onFrameAvailable(Bitmap bitmap);
    }

    private static final GifDecoder.BitmapProvider BITMAPS = new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private StandardGifDecoder decoder;
    private OnFrameAvailable onFrameAvailable;
    private volatile boolean animating;
    private Thread animationThread;

    public void setOnFrameAvailable(OnFrameAvailable listener) {
        onFrameAvailable = listener;
    }

    /**
     * Reads a new GIF; the animation goes on with it when running, otherwise its first frame is
     * shown.
     */
    public synchronized void setBytes(byte[] bytes) {
        StandardGifDecoder newDecoder = new StandardGifDecoder(BITMAPS);
        if (newDecoder.read(bytes) != GifDecoder.STATUS_OK) {
            return;
        }
        decoder = newDecoder;
        if (animating) {
            startThread();
        } else {
            deliver(nextFrame(decoder));
        }
    }

    public void startAnimation() {
        animating = true;
        startThread();
    }

    public void stopAnimation() {
        animating = false;
        Thread thread = animationThread;
        animationThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    public void clear() {
        stopAnimation();
        decoder = null;
    }

    public int getGifWidth() {
        return decoder != null ? decoder.getWidth() : 0;
    }

    public int getGifHeight() {
        return decoder != null ? decoder.getHeight() : 0;
    }

    private void startThread() {
        if (decoder == null || animationThread != null) {
            return;
        }
        animationThread = new Thread(this, "gif-animation");
        animationThread.start();
    }

    @Override
    public void run() {
        while (animating && animationThread == Thread.currentThread()) {
            StandardGifDecoder current = decoder;
            if (current == null) {
                return;
            }
            long delay;
            synchronized (this) {
                deliver(nextFrame(current));
                delay = current.getNextDelay();
            }
            try {
                Thread.sleep(Math.max(delay, 10));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * A frame the decoder can't read (broken data) gives null and is skipped.
     */
    private static Bitmap nextFrame(StandardGifDecoder decoder) {
        try {
            decoder.advance();
            return decoder.getNextFrame();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void deliver(final Bitmap frame) {
        if (frame == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnFrameAvailable listener = onFrameAvailable;
                if (listener != null) {
                    listener.onFrameAvailable(frame);
                }
            }
        });
    }
}
