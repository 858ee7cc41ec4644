package capture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.view.Surface;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

/**
 * Stand-in for the screen capture (MediaProjection), which Robolectric doesn't give: a granted
 * consent gives a projection whose virtual display is fed, every FRAME_MS, with the real pixels
 * of the app's window in front, drawn onto the display's surface. Tests use it through
 * {@code @Config(shadows = {ShadowScreenCapture.Manager.class, ShadowScreenCapture.class,
 * ShadowScreenCapture.Frames.class})}; Frames hands the drawn pixels to the reader's images as
 * their plane, which Robolectric's ImageReader doesn't do.
 */
@Implements(MediaProjection.class)
public class ShadowScreenCapture {

    public static final long FRAME_MS = 500;

    /** The window whose pixels are captured. */
    public static volatile Activity window;

    /** The pixels drawn last, which the images of the display's reader carry. */
    static volatile Bitmap lastFrame;

    /** An image of the display's reader: the pixels drawn last, as one RGBA plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frames extends org.robolectric.shadows.ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected android.media.Image.Plane[] getPlanes() throws Exception {
            Bitmap frame = lastFrame;
            ByteBuffer buffer = ByteBuffer.allocateDirect(frame.getByteCount());
            frame.copyPixelsToBuffer(buffer);
            buffer.rewind();
            Class<?> image = Class.forName("android.media.ImageReader$SurfaceImage");
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planeOf = ReflectionHelpers.callConstructor(plane, ReflectionHelpers.ClassParameter.from(image, realImage),
                    ReflectionHelpers.ClassParameter.from(int.class, frame.getRowBytes()), ReflectionHelpers.ClassParameter.from(int.class, 4),
                    ReflectionHelpers.ClassParameter.from(ByteBuffer.class, buffer));
            return new android.media.Image.Plane[]{(android.media.Image.Plane) planeOf};
        }

        @org.robolectric.annotation.RealObject
        private Object realImage;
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

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                                                  VirtualDisplay.Callback displayCallback, Handler handler) {
        Runnable frame = new Runnable() {
            @Override
            public void run() {
                if (stopped) {
                    return;
                }
                Activity shown = window;
                if (shown != null && surface.isValid()) {
                    View root = shown.getWindow().getDecorView();
                    Bitmap pixels = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas offscreen = new Canvas(pixels);
                    offscreen.drawColor(0xffffffff);
                    if (root.getWidth() > 0 && root.getHeight() > 0) {
                        offscreen.scale(width / (float) root.getWidth(), height / (float) root.getHeight());
                        root.draw(offscreen);
                    }
                    lastFrame = pixels;
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawBitmap(pixels, 0, 0, null);
                    surface.unlockCanvasAndPost(canvas);
                }
                drawer.postDelayed(this, FRAME_MS);
            }
        };
        android.os.HandlerThread drawing = new android.os.HandlerThread("capture-stand-in");
        drawing.start();
        drawer = new Handler(drawing.getLooper());
        drawer.post(frame);
        return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ReflectionHelpers.ClassParameter.from(android.hardware.display.DisplayManagerGlobal.class, null),
                ReflectionHelpers.ClassParameter.from(android.view.Display.class, null),
                ReflectionHelpers.ClassParameter.from(android.hardware.display.IVirtualDisplayCallback.class, null),
                ReflectionHelpers.ClassParameter.from(Surface.class, surface));
    }
}
