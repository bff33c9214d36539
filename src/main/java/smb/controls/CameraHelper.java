/*
 * Turns camera preview frames into bitmaps for the UI thread. Preview bytes arrive through the
 * camera's preview callback in onPreviewData, are compressed to JPEG and decoded into a Bitmap,
 * then posted to the main looper, where the PreviewCallback gets them. The fields started,
 * framePending, index and count are shared between that path and the posted runnables. The preview
 * itself starts in start() when a surface already exists, or later in surfaceCreated when start()
 * came first, so the two may be called in either order.
 */
package smb.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Shows a camera's preview on the surface it is added to and hands each preview frame to its
 * callback as a bitmap, on the UI thread. A frame that comes while the last one is still waiting
 * for the UI thread is skipped. The owner opens and releases the camera itself.
 */
public class CameraHelper implements SurfaceHolder.Callback {
    public interface PreviewCallback {
        /**
         * index counts the frames handed on since start(), count the frames the camera gave.
         */
        void onFrame(CameraHelper helper, Bitmap frame, int index, int count);

        /**
         * Gets failures of frame conversion and of setPreviewDisplay, always posted to the UI
         * thread.
         */
        void onError(CameraHelper helper, Exception e);
    }

    private final Camera camera;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private PreviewCallback callback;
    private SurfaceHolder holder;
    private boolean started;
    /**
     * Set when a frame is posted and cleared when the UI thread runs it or on release; while it is
     * set, new frames are dropped.
     */
    private boolean framePending;
    private int index;
    private int count;

    public CameraHelper(Camera camera) {
        this.camera = camera;
    }

    public void setPreviewCallback(PreviewCallback callback) {
        this.callback = callback;
    }

    public void start() {
        started = true;
        index = 0;
        count = 0;
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                onPreviewData(data);
            }
        });
        // Without a surface the preview cannot show; surfaceCreated starts it once the surface
        // exists and started is true.
        if (holder != null) {
            camera.startPreview();
        }
    }

    /**
     * Stops handing on frames; frames not yet delivered are dropped.
     */
    public void release() {
        started = false;
        camera.setPreviewCallback(null);
        // Drops the frame and error runnables that are posted but not yet run, so none of them
        // reaches the callback after release.
        uiHandler.removeCallbacksAndMessages(null);
        // The runnable that would clear this was just removed, so without this line a later
        // start() would skip every frame.
        framePending = false;
    }

    private void onPreviewData(byte[] data) {
        // Counted before the checks, so skipped and null frames are counted too; count minus index
        // shows how many frames were not handed on.
        count++;
        if (!started || framePending || data == null) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();
            // YuvImage only accepts NV21 and YUY2 and throws IllegalArgumentException otherwise,
            // which the catch below reports through onError.
            YuvImage image = new YuvImage(data, parameters.getPreviewFormat(), size.width, size.height, null);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A JPEG round trip at quality 80 is how the raw YUV bytes become a decodable Bitmap.
            image.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, out);
            byte[] jpeg = out.toByteArray();
            final Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            final int frameIndex = index++;
            final int frameCount = count;
            // Set before posting, so frames that arrive while this one waits are dropped at the
            // check above.
            framePending = true;
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    framePending = false;
                    // A frame posted just before release() must not reach the callback after it.
                    if (started && callback != null) {
                        callback.onFrame(CameraHelper.this, frame, frameIndex, frameCount);
                    }
                }
            });
        } catch (final RuntimeException e) {
            reportError(e);
        }
    }

    private void reportError(final Exception e) {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(CameraHelper.this, e);
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        try {
            // The display is bound on every surface creation, since a destroyed surface's binding
            // is gone.
            camera.setPreviewDisplay(surfaceHolder);
            if (started) {
                camera.startPreview();
            }
        } catch (IOException e) {
            reportError(e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so that a start() made without a surface waits for surfaceCreated.
        holder = null;
    }
}
