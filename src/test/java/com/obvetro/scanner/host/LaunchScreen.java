package com.obvetro.scanner.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way the launcher icon does and follows every screen it opens until it settles, then prints the
 * screen it lands on (activity and visible texts) and draws it to a PNG. Not a test of its own (no *Test name):
 * StartApp runs it for `mvn -q -Pstart`, and tests reuse {@link #launch()}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LaunchScreen {

    /** Launches the MAIN/LAUNCHER activity and follows started activities; returns the one on top. */
    public static Activity launch() throws InterruptedException {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = Robolectric.buildActivity(classOf(intent), intent).setup().get();
        return settle(top);
    }

    /** Runs the main looper and the app's background threads until no new screen starts; returns the top one. */
    public static Activity settle(Activity top) throws InterruptedException {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + Long.getLong("start.settle.ms", 15000L);
        while (System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                ActivityController<? extends Activity> c = Robolectric.buildActivity(classOf(next), next).setup();
                top = c.get();
                quietSince = System.currentTimeMillis();
                continue;
            }
            if (top.isFinishing() && System.currentTimeMillis() - quietSince > 3000) {
                break;
            }
            if (System.currentTimeMillis() - quietSince > Long.getLong("start.quiet.ms", 4000L)) {
                break;
            }
            Thread.sleep(100);
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of a view tree, in drawing order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** The dialog shown over the app, or null. */
    public static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Draws the activity's decor view at 1080x1920, and a shown dialog over it, into a PNG file. */
    public static Bitmap screenshot(Activity a, File png) throws Exception {
        View decor = a.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            decor.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
            decor.layout(0, 0, 1080, 1920);
        }
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        decor.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((b.getWidth() - d.getWidth()) / 2f, (b.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream os = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return b;
    }

    @Test
    public void show() throws Exception {
        Activity top = launch();
        System.out.println("== " + top.getComponentName().flattenToShortString() + " \"" + top.getTitle() + "\"");
        for (String t : texts(top.getWindow().getDecorView())) {
            System.out.println(t);
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            System.out.println("== dialog");
            for (String t : texts(dialog.getWindow().getDecorView())) {
                System.out.println(t);
            }
        }
        File png = new File(System.getProperty("start.screenshot", "target/start-screen.png"));
        Bitmap b = screenshot(top, png);
        System.out.println("screenshot: " + png + " " + b.getWidth() + "x" + b.getHeight());
    }
}
