package capture;

import android.app.Activity;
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

/**
 * Stand-in for the screen capture (MediaProjection), which Robolectric doesn't give: a granted
 * consent gives a projection whose virtual display is fed, every FRAME_MS, with the real pixels
 * of the app's window in front, drawn onto the display's surface. Tests use it through
 * {@code @Config(shadows = {ShadowScreenCapture.Manager.class, ShadowScreenCapture.class})}.
 * Robolectric's ImageReader does not hand those pixels on as image planes (its native one hangs
 * on releasing an image), so under the host the frames stop at the service's reader.
 */
@Implements(MediaProjection.class)
public class ShadowScreenCapture {

    public static final long FRAME_MS = 500;

    /** The window whose pixels are captured. */
    public static volatile Activity window;

    private MediaProjection.Callback callback;
    private Handler callbackHandler;
    private volatile boolean stopped;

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
                    Canvas canvas = surface.lockCanvas(null);
                    canvas.drawColor(0xffffffff);
                    if (root.getWidth() > 0 && root.getHeight() > 0) {
                        canvas.scale(width / (float) root.getWidth(), height / (float) root.getHeight());
                        root.draw(canvas);
                    }
                    surface.unlockCanvasAndPost(canvas);
                }
                handler.postDelayed(this, FRAME_MS);
            }
        };
        handler.post(frame);
        return ReflectionHelpers.callConstructor(VirtualDisplay.class,
                ReflectionHelpers.ClassParameter.from(android.hardware.display.DisplayManagerGlobal.class, null),
                ReflectionHelpers.ClassParameter.from(android.view.Display.class, null),
                ReflectionHelpers.ClassParameter.from(android.hardware.display.IVirtualDisplayCallback.class, null),
                ReflectionHelpers.ClassParameter.from(Surface.class, surface));
    }
}
