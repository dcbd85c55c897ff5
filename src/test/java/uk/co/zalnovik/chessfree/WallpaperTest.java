/*
 * Drives the Wallpaper service's engine by hand against an in-memory surface. A shadow makes
 * getSurfaceHolder return the static screen, which copies its bitmap on every post so the frames
 * can be compared afterwards. The test calls the surface and visibility callbacks directly, then
 * advances the main looper's clock in 20 ms steps to count frames. It checks that each frame has
 * some non-background pixels and differs from the one before, and that no frames come after
 * hiding.
 */
package uk.co.zalnovik.chessfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The live wallpaper draws falling pieces frame after frame while visible and stops when hidden. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperTest.ShadowEngine.class)
public class WallpaperTest {
    /**
     * Pixels of exactly this colour count as background; any other pixel adds to pieceCount.
     */
    private static final int BACKGROUND = 0xFF34543C; // the colour of the bg_2d_01 placeholder
    /**
     * Static because the shadow instance is made by Robolectric and can reach the surface only
     * through a static field; it must be set before the engine draws.
     */
    private static Screen screen;

    /** The host's part: the engine draws on the surface the system hands it. */
    @Implements(WallpaperService.Engine.class)
    public static class ShadowEngine {
        @Implementation
        protected SurfaceHolder getSurfaceHolder() {
            return screen;
        }
    }

    /** A surface whose pixels persist; each posted frame is kept. */
    static class Screen extends ShadowSurfaceView.FakeSurfaceHolder {
        final Bitmap pixels = Bitmap.createBitmap(120, 200, Bitmap.Config.ARGB_8888);
        final List<Bitmap> frames = new ArrayList<>();

        @Override
        public Canvas lockCanvas() {
            // Every lock returns a canvas on the same bitmap, so what one frame leaves behind
            // stays into the next unless the engine paints over it.
            return new Canvas(pixels);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // A copy is stored because pixels keeps changing; storing pixels itself would make
            // every kept frame identical.
            frames.add(pixels.copy(Bitmap.Config.ARGB_8888, false));
        }
    }

    private static int pieceCount(Bitmap frame) {
        // Reads the whole frame at once, row stride equal to the width, into one array of width ×
        // height entries.
        int[] px = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(px, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        int n = 0;
        for (int p : px)
            if (p != BACKGROUND) n++;
        return n;
    }

    @Test
    public void piecesFallFrameAfterFrameWhileVisibleAndStopWhenHidden() {
        screen = new Screen();
        WallpaperService.Engine engine = Robolectric.setupService(Wallpaper.class).onCreateEngine();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        engine.onSurfaceChanged(screen, PixelFormat.RGBA_8888, 120, 200);
        engine.onVisibilityChanged(true);
        // Two frames are expected at once from the surface change and visibility, before any
        // looper time passes.
        assertEquals(2, screen.frames.size());
        // Each 20 ms of looper time must add exactly one frame, taking the count from 3 up to 8.
        for (int i = 3; i <= 8; i++) {
            looper.idleFor(Duration.ofMillis(20));
            assertEquals(i, screen.frames.size());
        }
        // Starts at 1 so that each frame is compared with the one before it; the first frame
        // serves only as that baseline.
        for (int i = 1; i < screen.frames.size(); i++) {
            Bitmap frame = screen.frames.get(i);
            int pieces = pieceCount(frame);
            // Between 1 and 23,999 of the 120 × 200 = 24,000 pixels must differ from the
            // background: something is drawn, but not over the whole surface.
            assertTrue(pieces > 0 && pieces < 120 * 200);
            assertFalse(frame.sameAs(screen.frames.get(i - 1)));
        }

        engine.onVisibilityChanged(false);
        // A second of looper time at one frame per 20 ms would add about fifty frames if drawing
        // went on; the count staying at 8 shows it stopped.
        looper.idleFor(Duration.ofSeconds(1));
        assertEquals(8, screen.frames.size());
    }
}
