/*
 * Drives the collage, photo-to-video, ID photo and old-photo restore screens end to end under
 * Robolectric. StandInServer answers the app's account, membership and system-parameter calls.
 * Before each test the app state is reset, the account is loaded through CloudApi and storage
 * permission is granted; after each test the free-restore parameter goes back to 0. Most steps
 * click a view and then call await, which advances the main looper and sleeps until a condition
 * holds. Dialogs are reached through LaunchScreen.shownDialog and found by their visible text.
 * Each paid action is tried first as a plain user, expected to open MemberActivity, and tried
 * again after becomeMember.
 */
package com.obvetro.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.host.LaunchScreen;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.stub.StandInServer;
import com.obvetro.scanner.model.IdPhotoType;
import com.obvetro.scanner.model.ImageItem;
import com.obvetro.scanner.ui.AlbumActivity;
import com.obvetro.scanner.ui.CropActivity;
import com.obvetro.scanner.ui.GifHistoryActivity;
import com.obvetro.scanner.ui.IDPhotoActivity;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.ui.MotionActivity;
import com.obvetro.scanner.ui.MotionResultActivity;
import com.obvetro.scanner.ui.OldRestoreActivity;
import com.obvetro.scanner.ui.PuzzleActivity;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 73, 74, 79, 79a-79c: collage, old-photo restore, ID photo, photo to video and its history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ImageToolsTest {
    /**
     * Both permissions are granted before every test, because the collage, ID photo and video
     * tests save into the album and video folders.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @BeforeClass
    public static void server() throws Exception {
        // The server is started once for the class; every account load and membership grant in
        // these tests goes to it.
        StandInServer.start();
    }

    /** The operator's free uses back at the stand-in data's 0, after a test that gave some. */
    @After
    public void noFreeUses() throws Exception {
        StandInServer.setSysParam("AI_RESTORE_MAX_PREVIEW", "0");
    }

    @Before
    public void newDeviceAndStorage() throws Exception {
        // a new install (the app's singletons outlive Robolectric's app data), whose account the
        // start has loaded
        com.obvetro.scanner.host.FreshInstall.reset();
        loadAccount();
        // Permissions are granted after the reset, so that the fresh install still has storage
        // access.
        shadowOf(app()).grantPermissions(STORAGE);
    }

    private static void loadAccount() throws Exception {
        // The flag is cleared first so that await waits for this load to set it true, not for a
        // value left over from an earlier load.
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
        CloudApi.getInstance().loadAccount(new ArrayList<String>(), false);
        await("the account", () -> AppPrefs.getInstance().getBoolean("KEY_BOL_ACC_LOADED"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and lets background threads work until check holds. */
    private static void await(String what, Callable<Boolean> check) throws Exception {
        // At most 600 rounds run: 60 seconds of looper time and about 30 seconds of real sleep,
        // plus the checks, before the AssertionError.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The check runs after the looper has idled, so anything posted to the main thread in
            // that 100 ms window has already run.
            if (check.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** A photo-like JPEG: sky, a skin-toned head and shoulders in the middle. */
    private static File photo(String name, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // For the 600x800 portrait, the shoulders rectangle spans x 120 to 480 and y 520 to 800.
        // The head oval spans x 198 to 402 and y 160 to 544, which leaves the top rows as
        // background.
        c.drawColor(0xFF7FB2E5);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFF2B3A55);
        c.drawRect(w * 0.2f, h * 0.65f, w * 0.8f, h, p);
        p.setColor(0xFFE0B090);
        c.drawOval(w * 0.33f, h * 0.2f, w * 0.67f, h * 0.68f, p);
        File f = new File(app().getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return f;
    }

    /** Makes the app's account a member through the stand-in server, as a paid order would. */
    private static void becomeMember() throws Exception {
        // Membership is granted to the user id that the account load stored. The account is then
        // loaded again so the app sees the change.
        StandInServer.grantMembership(AppPrefs.getInstance().getString("KEY_STR_USERID"), 30);
        loadAccount();
    }

    /** Clicks the item of the shown dialog whose text is text. */
    private static void clickInDialog(String text) throws Exception {
        // shownDialog is read again on every round, because the dialog can appear only after
        // background work. The round passes only once both the dialog and a shown view with the
        // text exist.
        await("a dialog with " + text, () -> LaunchScreen.shownDialog() != null
                && find(LaunchScreen.shownDialog().getWindow().getDecorView(), text) != null);
        clickText(LaunchScreen.shownDialog().getWindow().getDecorView(), text);
    }

    /** Clicks the view under root that shows text, as a tap on it does. */
    private static void clickText(View root, String text) {
        View v = find(root, text);
        // The walk climbs from the matching text to the nearest ancestor with a click listener,
        // since rows often put the listener on the row rather than on its label.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // Idling runs whatever work the click posted before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        // isShown requires the view and all its ancestors to be visible, so hidden copies of the
        // same text are skipped. The search is depth-first, so the first match in child order
        // wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static Intent nextStarted(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // Starts made through the application context are recorded on the application's shadow,
        // not on the activity's, so both records are checked.
        return i != null ? i : shadowOf(app()).getNextStartedActivity();
    }

    private static void clearStarted(Activity a) {
        // Each call removes one recorded intent. Once both records are empty, the next nextStarted
        // returns only intents started after this point.
        while (nextStarted(a) != null) {
            // drop
        }
    }

    private static int addPage(File jpg) {
        ScanProcess sp = new ScanProcess(0);
        sp.originPath = jpg.getAbsolutePath();
        sp.setHandlePath(jpg.getAbsolutePath(), true, 1f);
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        db.insert(sp);
        // the page has been uploaded
        db.updateFileUrl("", sp.id, "http://files.example/page-" + jpg.getName());
        db.close();
        // The id returned is the one the insert left on sp.
        return sp.id;
    }

    /** Job 73: the collage from a folder selection; drag a page, then share as PDF (members only). */
    @Test
    public void collageDragsAPageAndSharesAPdfOfItsSheets() throws Exception {
        ArrayList<Integer> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ids.add(addPage(photo("page" + i + ".jpg", 600, 800)));
        }
        Intent intent = new Intent(app(), PuzzleActivity.class)
                .putExtra("EXTRA_INT_DIR_ID", 0).putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS", ids);
        Activity puzzle = Robolectric.buildActivity(PuzzleActivity.class, intent).setup().get();
        // 500 ms of looper time lets the screen post its menu and sheet lists before their counts
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView menu = puzzle.findViewById(R.id.rcv_menu);
        // The menu has 9 entries, and there is one sheet for each of the 3 selected pages.
        assertEquals(9, menu.getAdapter().getItemCount());
        RecyclerView sheets = puzzle.findViewById(R.id.rcv);
        assertEquals(3, sheets.getAdapter().getItemCount());

        // lift the first page into the sticker view and drop it onto the second sheet
        await("the page pictures", () -> firstImage(sheets.findViewHolderForAdapterPosition(0).itemView) != null);
        View pageView = firstImage(sheets.findViewHolderForAdapterPosition(0).itemView);
        pageView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking a page on a sheet lifts it, which puts exactly one item in the sticker view's
        // bank.
        assertEquals(1, ((com.obvetro.scanner.widget.sticker.StickerView) puzzle.findViewById(R.id.sticker)).getBank().size());
        // a touch on the sheet area drops it (the sticker view lets it through to its frame)
        View frame = puzzle.findViewById(R.id.fl_sticker);
        long t = SystemClock.uptimeMillis();
        // The frame's own touch listener is called directly with an ACTION_UP at (10, 10), with
        // down time and event time both t.
        shadowOf(frame).getOnTouchListener().onTouch(frame, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        Cursor c = db.database.rawQuery("select position, pushed, file_url, lastFileUrl from file where id=?",
                new String[]{String.valueOf(ids.get(0))});
        assertTrue(c.moveToFirst());
        // After the drop, position holds four comma-separated values and pushed is back to 0.
        // file_url is emptied, while the earlier URL is kept in lastFileUrl.
        assertEquals(4, c.getString(0).split(",").length);
        assertEquals(0, c.getInt(1));
        assertEquals("", c.getString(2));
        assertTrue(c.getString(3).startsWith("http://files.example/page-"));
        c.close();
        db.close();

        // a new user is sent to the membership page
        puzzle.findViewById(R.id.ll_menu).performClick();
        clickInDialog(puzzle.getString(R.string.complete_share));
        Intent member = nextStarted(puzzle);
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        // The order source PUZZLE tells the membership page which tool sent the user.
        assertEquals("PUZZLE", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));

        becomeMember();
        // tv_a3 picks A3 sheets before the share, so the PDF page height can be checked against
        // A3.
        puzzle.findViewById(R.id.tv_a3).performClick();
        puzzle.findViewById(R.id.ll_menu).performClick();
        clickInDialog(puzzle.getString(R.string.complete_share));
        clickInDialog(puzzle.getString(R.string.share_as_pdf));
        final Intent[] chooser = new Intent[1];
        await("the share chooser", () -> (chooser[0] = nextStarted(puzzle)) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // lastName picks the file whose name sorts last in the temp PDF folder.
        File pdf = new File(FileUtil.getTempDir(".pdf"), lastName(FileUtil.getTempDir(".pdf")));
        PdfReader reader = new PdfReader(pdf.getAbsolutePath());
        // one page a sheet
        final int sheetsWithPages = sheets.getAdapter().getItemCount();
        // The PDF has one page per sheet, so its page count must equal the sheet list's count.
        assertEquals(sheetsWithPages, reader.getNumberOfPages());
        // The PDF page height is compared with A3's height in points, within one point.
        assertEquals(com.lowagie.text.PageSize.A3.getHeight(), reader.getPageSize(1).getHeight(), 1f);
        reader.close();
        assertNotNull(send);

        // save to the album: one JPEG a sheet
        File album = FileUtil.getAlbumDir();
        // The album is counted before saving so that await can wait for exactly one new file per
        // sheet.
        int before = album.list().length;
        puzzle.findViewById(R.id.ll_menu).performClick();
        clickInDialog(puzzle.getString(R.string.complete_save_to_album));
        // Waiting for the dialog to close as well ensures that the last file has been completely
        // written before it is decoded.
        await("the sheets in the album", () -> album.list().length == before + sheetsWithPages
                && LaunchScreen.shownDialog() == null);
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the type and size, without decoding the pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(album, lastName(album)).getAbsolutePath(), o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(3000, o.outWidth);
        // The sheets are saved 3000 pixels wide. A3 is 297 by 420 mm, so 3000 × 420 / 297 =
        // 4242.4, which gives 4242.
        assertEquals(4242, o.outHeight);

        // B4 sheets keep B4's 250:353 shape
        puzzle.findViewById(R.id.tv_b4).performClick();
        puzzle.findViewById(R.id.ll_menu).performClick();
        clickInDialog(puzzle.getString(R.string.complete_save_to_album));
        await("the B4 sheets in the album", () -> album.list().length == before + 2 * sheetsWithPages
                && LaunchScreen.shownDialog() == null);
        BitmapFactory.decodeFile(new File(album, lastName(album)).getAbsolutePath(), o);
        // Still 3000 wide, B4's 250:353 gives 3000 × 353 / 250 = 4236.
        assertEquals(4236, o.outHeight);
    }

    private static View firstImage(View v) {
        // This returns the first clickable ImageView in depth-first order, or null if the pictures
        // are not in yet.
        if (v instanceof android.widget.ImageView && v.hasOnClickListeners()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = firstImage(((ViewGroup) v).getChildAt(i));
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    private static String lastName(File dir) {
        // The name returned is the greatest by String.compareTo; it is null for an empty folder.
        String last = null;
        for (String n : dir.list()) {
            if (last == null || n.compareTo(last) > 0) {
                last = n;
            }
        }
        return last;
    }

    /** Jobs 79a-79c: photo to video for a member, its result, and the history that lists and deletes it. */
    @Test
    public void motionVideoIsGeneratedPlayedListedAndDeleted() throws Exception {
        File pic = photo("motion.jpg", 640, 480);
        Intent intent = new Intent(app(), MotionActivity.class).putExtra("path", pic.getAbsolutePath())
                .putExtra("EXTRA_SCANPROCESS", new ScanProcess(0));
        Activity motion = Robolectric.buildActivity(MotionActivity.class, intent).setup().get();
        // The tiles are counted through the screen's own list rather than through views, because
        // the pager shows only some of them at a time.
        PageTiles tiles = new PageTiles(motion);
        await("the templates", () -> tiles.count() > 0);
        // The templates arrive in the background; once they are in there are exactly 3.
        assertEquals(3, tiles.count());

        motion.findViewById(R.id.tv_generate).performClick();
        final Intent[] next = new Intent[1];
        // With no membership yet, generating opens the membership page instead of making a video.
        await("the member page", () -> (next[0] = nextStarted(motion)) != null);
        assertEquals(MemberActivity.class.getName(), next[0].getComponent().getClassName());

        becomeMember();
        motion.findViewById(R.id.tv_generate).performClick();
        await("the result", () -> (next[0] = nextStarted(motion)) != null);
        assertEquals(MotionResultActivity.class.getName(), next[0].getComponent().getClassName());
        File mp4 = new File(next[0].getStringExtra("path"));
        // The video must be larger than 1000 bytes, so an empty or stub file fails.
        assertTrue(mp4.length() > 1000);
        byte[] head = java.nio.file.Files.readAllBytes(mp4.toPath());
        // In an MP4 file, bytes 4 to 7 hold the type of the first box, which is ftyp.
        assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));

        Activity result = Robolectric.buildActivity(MotionResultActivity.class, next[0]).setup().get();
        File movies = FileUtil.getVideoDirectory();
        int before = movies.list().length;
        result.findViewById(R.id.tv_save).performClick();
        // Saving from the result screen adds exactly one file to the video folder.
        await("the saved video", () -> movies.list().length == before + 1);

        motion.findViewById(R.id.ll_finish).performClick();
        Intent history = nextStarted(motion);
        // The finish button on the motion screen opens the history, not a result.
        assertEquals(GifHistoryActivity.class.getName(), history.getComponent().getClassName());
        Activity his = Robolectric.buildActivity(GifHistoryActivity.class, history).setup().get();
        RecyclerView list = his.findViewById(R.id.rcv);
        await("the history list", () -> list.getAdapter().getItemCount() == 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent play = nextStarted(his);
        assertEquals(MotionResultActivity.class.getName(), play.getComponent().getClassName());
        // Clicking the history entry plays the same file the motion screen produced.
        assertEquals(mp4.getAbsolutePath(), play.getStringExtra("path"));
        // The sequence tv_subTitle, item click, tv_del and confirm removes the only entry, and the
        // video file with it.
        his.findViewById(R.id.tv_subTitle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        his.findViewById(R.id.tv_del).performClick();
        clickInDialog(his.getString(R.string.warning_ok));
        await("the deletion", () -> list.getAdapter().getItemCount() == 0);
        assertTrue(!mp4.exists());
    }

    /** The template tiles of MotionActivity's pager. */
    private static final class PageTiles {
        final Activity a;

        PageTiles(Activity a) {
            this.a = a;
        }

        int count() throws Exception {
            // The private motionItems field is read by reflection. Before the templates load it
            // can be null, which counts as 0.
            java.lang.reflect.Field f = MotionActivity.class.getDeclaredField("motionItems");
            f.setAccessible(true);
            java.util.List<?> l = (java.util.List<?>) f.get(a);
            return l == null ? 0 : l.size();
        }
    }

    /** Job 79: a portrait from the album, cropped, segmented and composed on blue at the 700x980 size; saving is for members. */
    @Test
    public void idPhotoIsComposedOnTheChosenColourAtTheSizesRatio() throws Exception {
        File portrait = photo("portrait.jpg", 600, 800);
        // Type 1 is the 700x980 size that the later checks use.
        Intent intent = new Intent(app(), IDPhotoActivity.class).putExtra("EXTRA_INT_TYPE", 1);
        Activity id = Robolectric.buildActivity(IDPhotoActivity.class, intent).setup().get();
        // by camera: the picture the camera app writes goes to the crop at the size's ratio
        id.findViewById(R.id.btn_select).performClick();
        clickInDialog(id.getString(R.string.complete_takepic));
        // The camera option starts ACTION_IMAGE_CAPTURE for a result; the intent is taken from the
        // recorded request.
        Intent capture = shadowOf(id).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writing the portrait's bytes to the requested output URI plays the part of the camera
        // app.
        OutputStream os = app().getContentResolver().openOutputStream(output);
        os.write(java.nio.file.Files.readAllBytes(portrait.toPath()));
        os.close();
        // The data is null, as a camera can return it; the screen has to read the picture from the
        // URI it gave.
        shadowOf(id).receiveResult(capture, Activity.RESULT_OK, null);
        Intent cameraCrop = shadowOf(id).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), cameraCrop.getComponent().getClassName());
        // Equal lengths show that the crop got the bytes written to the camera's URI.
        assertEquals(portrait.length(), new File(cameraCrop.getStringExtra("path")).length());
        // The crop ratio follows from the 700x980 size, not from the photo's 600x800.
        assertEquals(700f / (980f * 0.9491f), cameraCrop.getFloatExtra("aspectRatioX", 0), 0.001f);

        // by album, then the crop
        id.findViewById(R.id.btn_select).performClick();
        clickInDialog(id.getString(R.string.complete_album));
        Intent album = shadowOf(id).getNextStartedActivityForResult().intent;
        assertEquals(AlbumActivity.class.getName(), album.getComponent().getClassName());
        ArrayList<ImageItem> picked = new ArrayList<>();
        picked.add(new ImageItem("1", portrait.getAbsolutePath(), portrait.getAbsolutePath(), "1", "image/jpeg",
                600, 800, portrait.lastModified()));
        // The album screen returns the picked ImageItem list under the key selections.
        shadowOf(id).receiveResult(album, Activity.RESULT_OK, new Intent().putExtra("selections", picked));
        Intent cropIntent = shadowOf(id).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());
        Activity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        crop.findViewById(R.id.btn_ok).performClick();
        // The crop's own result code and intent are handed back to the ID screen, as the framework
        // would after the crop finishes.
        shadowOf(id).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Composing is done once the save button is visible and no progress dialog remains.
        await("the first ID photo", () -> id.findViewById(R.id.btn_save).getVisibility() == View.VISIBLE
                && LaunchScreen.shownDialog() == null);

        id.findViewById(R.id.v_blue).performClick();
        await("the blue ID photo", () -> LaunchScreen.shownDialog() == null);

        // Earlier camera, album and crop starts are dropped, so the next start read is the one the
        // save click makes.
        clearStarted(id);
        id.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent member = nextStarted(id);
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("IDPHOTO", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));

        becomeMember();
        File album2 = FileUtil.getAlbumDir();
        int before = album2.list().length;
        id.findViewById(R.id.btn_save).performClick();
        await("the saved photo", () -> album2.list().length == before + 1);
        Bitmap saved = BitmapFactory.decodeFile(new File(album2, lastName(album2)).getAbsolutePath());
        // The saved photo keeps the 700:980 shape within 0.01, whatever the photo's own size.
        assertEquals(700f / 980f, saved.getWidth() * 1f / saved.getHeight(), 0.01f);
        // The pixel two rows down at the horizontal centre lies above the head, so it shows the
        // chosen background. Each channel is compared within 8.
        int corner = saved.getPixel(saved.getWidth() / 2, 2);
        assertEquals(0x00, Color.red(corner), 8);
        assertEquals(0x71, Color.green(corner), 8);
        assertEquals(0xBC, Color.blue(corner), 8);

        // the size dialog switches to 520x640 and composes again
        id.findViewById(R.id.ll_size).performClick();
        // The size entry is found by the name that IdPhotoType(2) gives it.
        clickInDialog(new IdPhotoType(2).name);
        await("the 520x640 photo", () -> LaunchScreen.shownDialog() == null);
        id.findViewById(R.id.btn_save).performClick();
        await("the second saved photo", () -> album2.list().length == before + 2);
        Bitmap small = BitmapFactory.decodeFile(new File(album2, lastName(album2)).getAbsolutePath());
        assertEquals(520f / 640f, small.getWidth() * 1f / small.getHeight(), 0.01f);
    }

    /** Job 74: with no restore left a share is offered; leaving the share sheet offers membership for old photos. */
    @Test
    public void oldPhotoRestoreWithNoneLeftOffersShareThenMembership() throws Exception {
        // These three counts together put the screen in the state where a restore click offers a
        // share instead of a restore.
        AppPrefs.getInstance().putInt("KEY_INT_OLD_RESTORE_COUNT", 3);
        AppPrefs.getInstance().putInt("KEY_INT_SHARE_COUNT_FOR_RESTORE", 0);
        AppPrefs.getInstance().putInt("KEY_INT_RESTORE_COUNT_FROM_SHARE", 0);
        File pic = photo("old2.jpg", 400, 300);
        Intent intent = new Intent(app(), OldRestoreActivity.class).putExtra("path", pic.getAbsolutePath())
                .putExtra("EXTRA_SCANPROCESS", new ScanProcess(0));
        Activity restore = Robolectric.buildActivity(OldRestoreActivity.class, intent).setup().get();
        restore.findViewById(R.id.tv_restore).performClick();
        clickInDialog(restore.getString(R.string.warning_share_right_now));
        // The share sheet is the latest PopupWindow that the application opened.
        PopupWindow share = shadowOf(app()).getLatestPopupWindow();
        assertTrue(share.isShowing());
        clearStarted(restore);
        // A click on rl_parent, the sheet's root layout, counts as leaving the sheet. The test
        // expects the membership page, an unchanged share count of 0, and no restored picture.
        share.getContentView().findViewById(R.id.rl_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent member = nextStarted(restore);
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals(0, AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_RESTORE"));
        assertTrue(restore.findViewById(R.id.ivPicContract).getVisibility() != View.VISIBLE);
    }

    /** Job 74: the remaining-count button, a restore through the AI service, then finish writes the PNG and row. */
    @Test
    public void oldPhotoRestoreCountsDownAndFinishWritesAPngAndARow() throws Exception {
        AppPrefs.getInstance().putInt("KEY_INT_OLD_RESTORE_COUNT", 1);
        // The server allows 3 previews. Clearing KEY_BOL_SYS_LOADED makes the screen load that
        // value again.
        StandInServer.setSysParam("AI_RESTORE_MAX_PREVIEW", "3");
        AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
        File pic = photo("old.jpg", 400, 300);
        ScanProcess sp = new ScanProcess(0);
        sp.originPath = pic.getAbsolutePath();
        Intent intent = new Intent(app(), OldRestoreActivity.class).putExtra("path", pic.getAbsolutePath())
                .putExtra("EXTRA_SCANPROCESS", sp);
        Activity restore = Robolectric.buildActivity(OldRestoreActivity.class, intent).setup().get();
        TextView button = restore.findViewById(R.id.tv_restore);
        String label = restore.getString(R.string.oldrestore_repair);
        // With 3 allowed and a count of 1 used, the label shows 3 − 1 = 2 left, as (2).
        await("the count", () -> button.getText().toString().equals(label + "(2)"));

        button.performClick();
        await("the restore", () -> restore.findViewById(R.id.ivPicContract).getVisibility() == View.VISIBLE);
        // One restore raises the stored count from 1 to 2, so the label drops to 3 − 2 = 1.
        assertEquals(2, AppPrefs.getInstance().getInt("KEY_INT_OLD_RESTORE_COUNT"));
        await("the new count", () -> button.getText().toString().equals(label + "(1)"));

        // saving is for members
        restore.findViewById(R.id.ll_finish).performClick();
        Intent member = nextStarted(restore);
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("OLD_PHOTO", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));

        becomeMember();
        restore.findViewById(R.id.ll_finish).performClick();
        // For a member, finish closes the screen once the PNG and the row are written.
        await("the screen to close", restore::isFinishing);
        Intent back = shadowOf(restore).getResultIntent();
        // The result intent carries the saved ScanProcess, whose id is positive once a row exists.
        ScanProcess out = (ScanProcess) back.getSerializableExtra("scanProcess");
        assertTrue(out.id > 0);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(out.handlePath, o);
        assertEquals("image/png", o.outMimeType);
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        // The row is read back directly to check the columns that finish writes.
        Cursor c = db.database.rawQuery("select finalPath, fixed from file where id=?", new String[]{String.valueOf(out.id)});
        assertTrue(c.moveToFirst());
        assertEquals(out.handlePath, c.getString(0));
        // finalPath matches the PNG's handlePath, and fixed is set to 1.
        assertEquals(1, c.getInt(1));
        c.close();
        db.close();
    }
}
