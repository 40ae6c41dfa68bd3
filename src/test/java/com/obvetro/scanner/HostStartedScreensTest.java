/*
 * Starts five screens under Robolectric, each with the intent extras it reads, and checks what
 * each one shows after setup() has created, started and resumed it. Two helpers prepare the input.
 * picture writes a one-colour JPEG, and storedPage inserts a database row that points at such a
 * file, so screens given only a page id can load it. The restore test takes the intent that its
 * finish button starts and builds the next screen from it. The PDF test advances the main looper
 * in a loop because its list fills after setup returns.
 */
package com.obvetro.scanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.ui.MainActivity;
import com.obvetro.scanner.ui.OcrCropActivity;
import com.obvetro.scanner.ui.PdfActivity;
import com.obvetro.scanner.ui.RestoreActivity;
import com.obvetro.scanner.ui.RestoreResultActivity;
import com.obvetro.scanner.widget.cropper.CropImageView;
import com.obvetro.scanner.ui.ResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Screens nothing in the app starts, started by Android (the host) by their names: the grey demo and the result list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class HostStartedScreensTest {

    /** A JPEG of one colour in the app's cache folder. */
    private static File picture(String name, int w, int h, int color) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel. JPEG at quality 90 can still shift the colour a little, so
        // the checks on these pictures use margins rather than exact values.
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A page row in the app's database whose original is that picture. */
    private static ScanProcess storedPage(File picture) {
        ScanProcess page = new ScanProcess(0);
        page.originPath = picture.getAbsolutePath();
        ScanDatabase db = new ScanDatabase(RuntimeEnvironment.getApplication());
        db.open();
        // Callers pass page.id to the screens after this insert, and those screens look the row up
        // by that id.
        db.insert(page);
        db.close();
        return page;
    }

    @Test
    public void demoScreenShowsTheIconInGreyFromTheNativeLibrary() {
        Activity demo = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast assumes the image view holds a BitmapDrawable, and throws ClassCastException if
        // it does not.
        Bitmap grey = ((BitmapDrawable) ((ImageView) demo.findViewById(R.id.img2)).getDrawable()).getBitmap();
        boolean coloured = false;
        // Stepping by 4 in both directions samples one pixel in sixteen, which is enough for an
        // image of a single tone.
        for (int y = 0; y < grey.getHeight(); y += 4) {
            for (int x = 0; x < grey.getWidth(); x += 4) {
                int p = grey.getPixel(x, y);
                // RGB_565 keeps 5 or 6 bits a channel, so a grey may differ by a step between channels
                coloured |= Math.abs(Color.red(p) - Color.green(p)) > 8 || Math.abs(Color.green(p) - Color.blue(p)) > 8;
            }
        }
        // Without the width check, an empty bitmap would skip the loop, leave coloured false and
        // pass.
        assertTrue("no grey image", grey.getWidth() > 0 && !coloured);
    }

    @Test
    public void resultScreenListsTheGivenPictures() throws Exception {
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            // Both files are the same 40x30 red picture; only their names differ, and the name is
            // what the row label is checked against.
            paths.add(picture(name, 40, 30, Color.RED).getAbsolutePath());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ResultActivity.class).putStringArrayListExtra("paths", paths);
        Activity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        ListView list = result.findViewById(R.id.lv);
        assertEquals(2, list.getAdapter().getCount());
        // With a null convertView, the adapter builds a fresh row for position 1, the second path.
        // Its label shows the file name, b.jpg, not the full path.
        TextView label = list.getAdapter().getView(1, null, list).findViewById(R.id.tv);
        assertEquals("b.jpg", label.getText().toString());
    }

    @Test
    public void restoreScreenShowsThePageAndHandsItToItsResultScreen() throws Exception {
        ScanProcess page = new ScanProcess(0);
        page.originPath = picture("photo.jpg", 300, 400, Color.BLUE).getAbsolutePath();
        // This page is never stored in the database; the screen gets the whole object as an extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestoreActivity.class).putExtra("EXTRA_SCANPROCESS", page);
        Activity restore = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
        CropImageView crop = restore.findViewById(R.id.cropImageView);
        // A crop with a non-zero width shows that the crop view received the decoded picture.
        assertTrue(crop.getCroppedImage().getWidth() > 0);
        restore.findViewById(R.id.ll_finish).performClick();
        // getNextStartedActivity removes the intent it returns from the shadow's record, so
        // calling it again would return a later start or null.
        Intent next = shadowOf(restore).getNextStartedActivity();
        assertEquals(RestoreResultActivity.class.getName(), next.getComponent().getClassName());
        // The default of 0 means a missing type extra fails here in the same way a wrong value
        // does.
        assertEquals(1, next.getIntExtra("type", 0));
        Activity result = Robolectric.buildActivity(RestoreResultActivity.class, next).setup().get();
        // nothing was enhanced, so the result screen shows the page itself
        Bitmap shown = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.iv_new)).getDrawable()).getBitmap();
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The photo is pure blue. Requiring blue above 200 and red below 60 at the centre pixel
        // leaves room for JPEG shifts.
        assertTrue(Color.blue(middle) > 200 && Color.red(middle) < 60);
    }

    @Test
    public void ocrCropScreenShowsTheStoredPage() throws Exception {
        ScanProcess page = storedPage(picture("page.jpg", 300, 400, Color.WHITE));
        // Only the id is passed, so this also checks that the screen reads the row stored just
        // above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OcrCropActivity.class).putExtra("EXTRA_INT_SCANPROCESS_ID", page.id);
        Activity crop = Robolectric.buildActivity(OcrCropActivity.class, intent).setup().get();
        assertTrue(((CropImageView) crop.findViewById(R.id.cropImageView)).getCroppedImage().getWidth() > 0);
    }

    @Test
    public void pdfPreviewListsTheChosenPages() throws Exception {
        ScanProcess page = storedPage(picture("pdf-page.jpg", 210, 297, Color.WHITE));
        ArrayList<Integer> ids = new ArrayList<>();
        ids.add(page.id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfActivity.class)
                .putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS", ids)
                .putExtra("EXTRA_STR_QUALITY", "HD")
                .putExtra("EXTRA_STR_FILE_NAME", "scan");
        Activity pdf = Robolectric.buildActivity(PdfActivity.class, intent).setup().get();
        RecyclerView pages = pdf.findViewById(R.id.rcv);
        // The loop runs at most 100 rounds. Each round advances the looper clock by 100 ms and
        // sleeps 50 ms of real time so background work can post back. That bounds the wait at ten
        // seconds of looper time.
        for (int i = 0; i < 100 && (pages.getAdapter() == null || pages.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(1, pages.getAdapter().getItemCount());
    }
}
