package capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the screen capture (MediaProjection), which Robolectric doesn't give: a granted
 * consent gives a projection whose virtual display is fed, every FRAME_MS, with the real pixels
 * of the app's window in front, drawn on the main thread as the window draws itself. Tests use
 * it through {@code @Config(shadows = {ShadowScreenCapture.Manager.class, ShadowScreenCapture.class,
 * ShadowScreenCapture.Reader.class})} with native graphics, so that the pixels are real; Reader is
 * the display's image reader, which hands each drawn frame out once as an image with one RGBA
 * plane, as the system's reader does.
 */
@Implements(MediaProjection.class)
public class ShadowScreenCapture {

    public static final long FRAME_MS = 500;

    /** The window whose pixels are captured. */
    public static volatile Activity window;

    /** The readers by their surface, which the virtual display draws onto. */
    static final Map<Surface, Reader> readers = Collections.synchronizedMap(new WeakHashMap<>());

    /** The image reader of the virtual display: the frame drawn last, until it is acquired. */
    @Implements(ImageReader.class)
    public static class Reader {
        @RealObject
        private ImageReader real;
        private final Surface surface = new Surface();
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;
        private Bitmap drawn;

        /**
         * Width, height, format, maxImages and usage are ignored: frames come at the virtual
         * display's size as RGBA, and acquiring never throws when maxImages images are held,
         * unlike the platform's reader.
         */
        @Implementation
        protected void __constructor__(int width, int height, int format, int maxImages, long usage,
                                       android.hardware.camera2.MultiResolutionImageReader parent) {
        }

        @Implementation
        protected Surface getSurface() {
            readers.put(surface, this);
            return surface;
        }

        @Implementation
        protected void setOnImageAvailableListener(ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }

        @Implementation
        protected synchronized Image acquireLatestImage() {
            Bitmap frame = drawn;
            drawn = null;
            return frame == null ? null : new Frame(frame);
        }

        /**
         * This only forgets the surface. A display made earlier keeps drawing into this reader and
         * telling its listener, whereas the platform's reader delivers nothing after close.
         */
        @Implementation
        protected void close() {
            readers.remove(surface);
        }

        /** A new frame on the display: kept, and the reader's listener told on its thread. */
        synchronized void draw(Bitmap pixels) {
            drawn = pixels;
            if (listener != null) {
                handler.post(() -> listener.onImageAvailable(real));
            }
        }
    }

    /** An acquired frame: its pixels as one RGBA plane. */
    static final class Frame extends Image {
        private final Bitmap pixels;

        Frame(Bitmap pixels) {
            this.pixels = pixels;
        }

        @Override
        public Plane[] getPlanes() {
            ByteBuffer buffer = ByteBuffer.allocateDirect(pixels.getByteCount());
            pixels.copyPixelsToBuffer(buffer);
            buffer.rewind();
            return new Plane[]{new Plane() {
                @Override
                public int getRowStride() {
                    return pixels.getRowBytes();
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }

        @Override
        public int getFormat() {
            return android.graphics.PixelFormat.RGBA_8888;
        }

        @Override
        public int getWidth() {
            return pixels.getWidth();
        }

        @Override
        public int getHeight() {
            return pixels.getHeight();
        }

        /**
         * This is always 0, unlike the platform, whose frames carry their capture time in
         * nanoseconds.
         */
        @Override
        public long getTimestamp() {
            return 0;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        /**
         * This does nothing, while the platform's image frees its buffer and throws
         * IllegalStateException if used afterwards.
         */
        @Override
        public void close() {
        }
    }

    private MediaProjection.Callback callback;
    private Handler callbackHandler;
    private volatile boolean stopped;
    private Handler drawer;

    /** The projection manager: a granted consent gives a projection. */
    @Implements(MediaProjectionManager.class)
    public static class Manager {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, android.content.Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return null;
            }
            Object impl = Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(), new Class<?>[]{IMediaProjection.class},
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null);
            return ReflectionHelpers.callConstructor(MediaProjection.class,
                    ReflectionHelpers.ClassParameter.from(android.content.Context.class, org.robolectric.RuntimeEnvironment.getApplication()),
                    ReflectionHelpers.ClassParameter.from(IMediaProjection.class, impl),
                    ReflectionHelpers.ClassParameter.from(android.hardware.display.DisplayManager.class, null));
        }
    }

    @Implementation
    protected void __constructor__(android.content.Context context, IMediaProjection impl, android.hardware.display.DisplayManager displays) {
    }

    /**
     * Only one callback is held, replacing any earlier one, and unregisterCallback drops it
     * whatever its argument; the platform keeps every registered callback and removes only the one
     * named.
     */
    @Implementation
    protected void registerCallback(MediaProjection.Callback callback, Handler handler) {
        this.callback = callback;
        this.callbackHandler = handler;
    }

    @Implementation
    protected void unregisterCallback(MediaProjection.Callback callback) {
        this.callback = null;
    }

    /** Stops the capture and tells the registered callback, as the system's sharing control does. */
    @Implementation
    protected void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        MediaProjection.Callback listener = callback;
        if (listener != null) {
            callbackHandler.post(listener::onStop);
        }
    }

    /**
     * Name, dpi, flags and displayCallback are ignored, and only the activity in window is drawn,
     * where the platform mirrors the whole screen.
     */
    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                                                  VirtualDisplay.Callback displayCallback, Handler handler) {
        Reader reader = readers.get(surface);
        Runnable frame = new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                Activity shown = window;
                if (shown != null && reader != null) {
                    View root = shown.getWindow().getDecorView();
                    Bitmap pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas offscreen = new Canvas(pixels);
                    offscreen.drawColor(0xffffffff);
                    if (root.getWidth() > 0 && root.getHeight() > 0) {
                        offscreen.scale(width / (float) root.getWidth(), height / (float) root.getHeight());
                        root.draw(offscreen);
                    }
                    reader.draw(pixels);
                }
                drawer.postDelayed(this, FRAME_MS);
            }
        };
        drawer = new Handler(Looper.getMainLooper());
        drawer.post(frame);
        return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ReflectionHelpers.ClassParameter.from(android.hardware.display.DisplayManagerGlobal.class, null),
                ReflectionHelpers.ClassParameter.from(android.view.Display.class, null),
                ReflectionHelpers.ClassParameter.from(android.hardware.display.IVirtualDisplayCallback.class, null),
                ReflectionHelpers.ClassParameter.from(Surface.class, surface));
    }
}
