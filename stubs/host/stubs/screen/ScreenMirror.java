package stubs.screen;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

/**
 * Stands in for what the system does behind a screen capture (MediaProjection) and Robolectric,
 * the host, does not: mirroring the screen into the surface of the capture's virtual display, and
 * the pixels of the images that an ImageReader on that surface hands out. While the virtual display
 * lives, the windows on the screen are drawn into a bitmap once a second (as far as the host's
 * graphics draw them) and the surface posts a frame; the image's one plane holds the bitmap's
 * pixels (RGBA, 4 bytes a pixel); a closed reader takes no more frames, as the system's does.
 * Registered in src/test/resources/robolectric.properties.
 */
public final class ScreenMirror {
    private static final long PERIOD_MS = 1000;
    private static byte[] frame;
    private static int frameWidth;

    private ScreenMirror() {
    }

    private static void mirror(final VirtualDisplay display, final Surface surface, final int width, final int height) {
        final Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!display.getDisplay().isValid() || !surface.isValid()) {
                    return;
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                int[] at = new int[2];
                for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                    if (window.getVisibility() == View.VISIBLE && window.getWindowVisibility() == View.VISIBLE) {
                        window.getLocationOnScreen(at);
                        canvas.save();
                        canvas.translate(at[0], at[1]);
                        window.draw(canvas);
                        canvas.restore();
                    }
                }
                ByteBuffer pixels = ByteBuffer.allocate(width * height * 4);
                bitmap.copyPixelsToBuffer(pixels);
                synchronized (ScreenMirror.class) {
                    frame = pixels.array();
                    frameWidth = width;
                }
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
                main.postDelayed(this, PERIOD_MS);
            }
        });
    }

    /** The capture: its virtual display is Robolectric's, and the mirror fills its surface. */
    @Implements(MediaProjection.class)
    public static class ShadowMediaProjection {
        @RealObject
        private MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                VirtualDisplay.Callback callback, Handler handler) {
            VirtualDisplay display = reflector(Projection.class, real).createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
            if (display != null && surface != null) {
                mirror(display, surface, width, height);
            }
            return display;
        }
    }

    @ForType(MediaProjection.class)
    interface Projection {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                VirtualDisplay.Callback callback, Handler handler);
    }

    /** An image of the reader on the mirrored surface: its plane holds the last frame drawn. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class ShadowMirroredImage extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            byte[] pixels;
            int width;
            synchronized (ScreenMirror.class) {
                pixels = frame == null ? new byte[0] : frame.clone();
                width = frameWidth;
            }
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Constructor<?> make = plane.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            make.setAccessible(true);
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, make.newInstance(image, width * 4, 4, ByteBuffer.wrap(pixels)));
            return planes;
        }
    }

    /** A reader: once closed, a frame still on its way finds no buffer, as on Android. */
    @Implements(ImageReader.class)
    public static class ShadowMirrorReader extends ShadowImageReader {
        @RealObject
        private ImageReader reader;

        @Implementation
        @Override
        protected void close() {
            reflector(Reader.class, reader).setReaderValid(false);
            super.close();
        }
    }

    @ForType(ImageReader.class)
    interface Reader {
        @Accessor("mIsReaderValid")
        void setReaderValid(boolean valid);
    }
}
