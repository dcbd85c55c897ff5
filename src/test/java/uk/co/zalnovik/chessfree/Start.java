/*
 * Native graphics mode lets the decor view draw real pixels into the bitmap, so the saved PNG
 * shows what the window rendered.
 */
package uk.co.zalnovik.chessfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the program as Android does (README): mvn test -Dtest=Start [-Dstart.mode=1|2].
 * Resolves the launcher intent, starts its activity, runs the main looper, saves the window as
 * target/start.png and prints the window's visible texts, then those of a dialog showing over it. Not a test: the default run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // setPackage limits resolution to this app, so resolveActivity returns this app's own
        // launcher activity.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        // The resolved class is set on the intent so that it names the same activity that
        // buildActivity constructs.
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        String mode = System.getProperty("start.mode");
        // Integer.parseInt throws on a start.mode that isn't a number, ending the run before any
        // activity is built.
        if (mode != null)
            launcher.putExtra("mStartMode", Integer.parseInt(mode));

        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        // Two seconds of main-looper time lets delayed work posted during startup run before the
        // window is captured.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        View window = activity.getWindow().getDecorView();
        // Relies on setup() having laid out the window: a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher + " with mStartMode " + mode + "; window saved as target/start.png; visible texts:");
        printTexts(window);
        // Only the latest dialog is checked, and only if it is still showing, so a dialog that was
        // dismissed prints nothing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("showing a dialog over it:");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    /**
     * Depth-first walk: a view that isn't VISIBLE skips its whole subtree and empty texts are not
     * printed, so the output lists only visible, non-empty text in child order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
