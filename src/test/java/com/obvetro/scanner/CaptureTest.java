/*
 * Robolectric tests for the home camera screen, CameraActivity, and the screens it starts. Each
 * test first builds the screen through home(page), which clears FileProvider's root cache, stores
 * the slider tab, registers a back camera, grants permissions and fires the preview surface's
 * creation. The tests then feed synthetic camera data: pageJpeg pictures go through the private
 * picture callback, and hand-built NV21 frames go through the shadow camera's preview callback.
 * Because started screens and services are only recorded, the tests build each recorded screen
 * themselves and pass results back with receiveResult. They check the outcome in ScanDatabase
 * rows, the strip adapter's count, recorded intents and the written files, and they wait on the
 * app's background threads with await. Shared static state includes the preferences in AppPrefs,
 * the StandInServer started once for the class, and MediaProvider.ROWS.
 */
package com.obvetro.scanner;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;
import com.obvetro.scanner.ui.AlbumActivity;
import com.obvetro.scanner.ui.CropActivity;
import com.obvetro.scanner.ui.FolderActivity;
import com.obvetro.scanner.ui.HandleActivity;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.ui.PuzzleActivity;
import com.obvetro.scanner.ui.WoActivity;
import com.obvetro.scanner.widget.cutmask.CutMask;
import com.obvetro.scanner.host.LaunchScreen;
import android.app.Dialog;
import java.io.FileOutputStream;
import java.util.ArrayList;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.stub.StandInServer;
import com.obvetro.scanner.ui.BDCropActivity;
import com.obvetro.scanner.ui.CameraActivity;
import com.obvetro.scanner.ui.FilterActivity;
import com.obvetro.scanner.ui.IDPhotoActivity;
import com.obvetro.scanner.ui.ScrapEdgeActivity;
import com.obvetro.scanner.ui.SnapShotResultActivity;
import com.obvetro.scanner.util.AppPrefs;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14-33, 76-78, 83, 84: the home camera, its capture modes and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CaptureTest {
    /** KEY_INT_TAB_INDEX stored for each slider page (CameraActivity.onPageSelected). */
    private static final int[] TAB_OF_PAGE = {0, 9, 4, 1, 2, 3, 5, 6, 7, 8};

    /**
     * Runs once, before the first test, so every account load, share and update check in the class
     * finds StandInServer already running.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** The operator's free uses back at the stand-in data's 0, after a test that gave some. */
    @After
    public void noFreeUses() throws Exception {
        // JUnit runs @After methods even when the test fails, so a test that raised this value
        // never leaks it into the next one.
        StandInServer.setSysParam("ADR_SINGLESHOT_SHOWVIP", "0");
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task posted or delayed within
     * that window, on the test thread.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper and lets the app's threads work until the condition holds (40 s at most). */
    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Each round advances looper time by 100 ms and then sleeps 50 ms of real time so the
        // app's worker threads can progress: 400 rounds give 40 s of looper time and about 20 s of
        // real waiting.
        for (int i = 0; i < 400; i++) {
            idle(100);
            // The condition is checked after the idle and before the sleep, so a success in the
            // last round still returns instead of throwing below.
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static ShadowActivity.IntentForResult awaitStarted(Activity a) throws InterruptedException {
        // A one-element array lets the lambda hand out its result. getNextStartedActivityForResult
        // removes the entry it returns, so the non-null one must be kept when the condition first
        // holds.
        final ShadowActivity.IntentForResult[] got = new ShadowActivity.IntentForResult[1];
        await("a started screen", () -> (got[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return got[0];
    }

    /** The home screen on the given slider page with the back camera open and its preview started. */
    private static CameraActivity home(int page) throws Exception {
        com.obvetro.scanner.host.FreshInstall.warmUpNativeGraphics();
        // Each test is a new process on the device, but FileProvider keeps its roots in a static cache.
        Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // TAB_OF_PAGE turns the slider page into the stored tab value the activity opens on. For
        // example, page 3 stores 1 and page 4 stores 2.
        AppPrefs.getInstance().putInt("KEY_INT_TAB_INDEX", TAB_OF_PAGE[page]);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing, so the activity finds a back camera when it opens
        // one.
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup() runs create, start, post-create, resume, visible and post-resume, so the
        // activity has gone through its full start before the surface callbacks fire.
        CameraActivity home = Robolectric.buildActivity(CameraActivity.class).setup().get();
        SurfaceView preview = home.findViewById(R.id.surfaceView);
        // The fake holder never creates a surface on its own. Calling surfaceCreated on every
        // callback the activity registered stands for the surface appearing, which is what leads
        // to the camera preview here.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Gives tasks that the start and surface creation posted 500 ms of looper time to run.
        idle(500);
        return home;
    }

    /** Taps the slider's tab for a page. */
    private static void selectPage(CameraActivity home, int page) {
        // The slider's first child holds the tab views, one per page, in page order. A page index
        // therefore picks its tab directly.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.pagerSlider)).getChildAt(0);
        tabs.getChildAt(page).performClick();
        idle(100);
    }

    /** A JPEG as the camera gives it: a page of the given colour, A4-shaped, on a dark desk. */
    private static byte[] pageJpeg(int pageColour) {
        // The quadrilateral spans about 400 to 410 px across and 560 px down (corners 100,100 /
        // 500,110 / 505,670 / 95,660). That is a ratio of about 405 / 560 ≈ 0.72, inside the
        // window assertCroppedPage accepts.
        Bitmap b = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(0xFF202020);
        Path p = new Path();
        p.moveTo(100, 100);
        p.lineTo(500, 110);
        p.lineTo(505, 670);
        p.lineTo(95, 660);
        p.close();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(pageColour);
        c.drawPath(p, paint);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // JPEG quality 95 keeps compression noise small, so the page stays far above the
        // brightness threshold and the desk far below it.
        b.compress(Bitmap.CompressFormat.JPEG, 95, os);
        return os.toByteArray();
    }

    /** The device hands the JPEG to the picture callback the app gave takePicture. */
    private static void shoot(CameraActivity home, byte[] jpeg) throws Exception {
        // Reads the activity's private callback and calls it directly with a null Camera. The JPEG
        // reaches the app exactly where a real shutter would deliver it, without going through
        // takePicture.
        Field f = CameraActivity.class.getDeclaredField("pictureCallback");
        f.setAccessible(true);
        ((Camera.PictureCallback) f.get(home)).onPictureTaken(jpeg, null);
    }

    private static List<ScanProcess> workspaceRows() {
        // Opens a new connection, reads every row and closes it each time. This lets await lambdas
        // call it repeatedly from the test thread while the app writes rows on its own threads.
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        List<ScanProcess> rows = db.queryAll();
        db.close();
        return rows;
    }

    private static int stripCount(CameraActivity home) {
        // R.id.rcv on the home screen is the workspace strip, and its adapter count is the number
        // of pages it shows.
        return ((RecyclerView) home.findViewById(R.id.rcv)).getAdapter().getItemCount();
    }

    private static Intent lastStartedService() {
        Intent last = null;
        // Drains Robolectric's queue of started services and keeps only the newest. It returns
        // null when none was started, and each call consumes every service recorded so far.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            last = i;
        }
        return last;
    }

    /** A decoded page is bright at its centre and near its corners (the dark desk is cut away). */
    private static Bitmap assertCroppedPage(String path) {
        // A missing file has length 0, so this also fails when no file was written at the path.
        assertTrue(path, new File(path).length() > 0);
        Bitmap page = BitmapFactory.decodeFile(path);
        assertNotNull(page);
        float ratio = page.getWidth() * 1f / page.getHeight();
        // The uncut 600×800 picture has ratio 0.75, which also passes this window. The corner
        // checks below are what tell a cropped page apart: an uncut corner is the desk colour
        // 0x202020, which sums to 96.
        assertTrue("page ratio " + ratio, ratio > 0.65f && ratio < 0.76f);
        for (int[] xy : new int[][]{{page.getWidth() / 2, page.getHeight() / 2}, {8, 8},
                {page.getWidth() - 8, page.getHeight() - 8}}) {
            int px = page.getPixel(xy[0], xy[1]);
            // A channel sum above 450 means an average channel above 150. White sums to 765 and
            // the peach page to 255 + 215 + 170 = 640, so both pass, while the desk's 96 fails.
            assertTrue("pixel " + Integer.toHexString(px), Color.red(px) + Color.green(px) + Color.blue(px) > 3 * 150);
        }
        return page;
    }

    /**
     * Single-shot mode (page 3) goes camera → ScrapEdgeActivity → FilterActivity →
     * SnapShotResultActivity. Each recorded screen is built from its intent, and the results are
     * then passed back innermost first.
     */
    @Test
    public void singleShotGoesThroughEdgesFilterAndResultIntoTheStrip() throws Exception {
        // With free uses set to 10, the new account below may save single shots.
        StandInServer.setSysParam("ADR_SINGLESHOT_SHOWVIP", "10");
        freshUser();
        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", 0); // a new install has saved no single shot
        CameraActivity home = home(3);
        shoot(home, pageJpeg(Color.WHITE));
        ShadowActivity.IntentForResult edgeReq = awaitStarted(home);
        assertEquals(ScrapEdgeActivity.class.getName(), edgeReq.intent.getComponent().getClassName());
        ScanProcess shot = (ScanProcess) edgeReq.intent.getSerializableExtra("EXTRA_SCANPROCESS");
        // The shot's untouched picture is stored under a directory named .origin before the edge
        // screen opens.
        assertTrue(new File(shot.originPath).getParentFile().getName().equals(".origin"));

        Activity edge = Robolectric.buildActivity(ScrapEdgeActivity.class, edgeReq.intent).setup().get();
        // The edge screen loads its picture off the main thread. Confirming before the drawable is
        // set would run on an empty view.
        await("the page in the edge view", () -> ((ImageView) edge.findViewById(R.id.cropIV)).getDrawable() != null);
        edge.findViewById(R.id.iv_ok).performClick();
        ShadowActivity.IntentForResult filterReq = awaitStarted(edge);
        ScanProcess cut = (ScanProcess) filterReq.intent.getSerializableExtra("EXTRA_SCANPROCESS");
        assertNotNull(cut.getPoints());
        assertCroppedPage(cut.cropPath);

        Activity filter = Robolectric.buildActivity(FilterActivity.class, filterReq.intent).setup().get();
        RecyclerView filters = filter.findViewById(R.id.rcv);
        // The filter screen offers five filters, and its view tags itself once the page is shown.
        assertEquals(5, filters.getAdapter().getItemCount());
        await("the page in the filter view", () -> filter.findViewById(R.id.dragIV).getTag() != null);
        filter.findViewById(R.id.iv_ok).performClick();
        ShadowActivity.IntentForResult resultReq = awaitStarted(filter);
        assertEquals(SnapShotResultActivity.class.getName(), resultReq.intent.getComponent().getClassName());
        assertEquals(0, resultReq.intent.getIntExtra("type", -1));
        ScanProcess filtered = (ScanProcess) resultReq.intent.getSerializableExtra("EXTRA_SCANPROCESS");
        // Filter index 1 is what the app picks for this A4-shaped page. The recognition test
        // instead checks that its colours survive unfiltered.
        assertEquals(1, filtered.filter.index); // an A4-shaped page gets filter 1
        assertCroppedPage(filtered.cropPath);

        Activity result = Robolectric.buildActivity(SnapShotResultActivity.class, resultReq.intent).setup().get();
        result.findViewById(R.id.iv_save).performClick();
        // On a save the result screen either finishes at once or first shows the remove-watermark
        // tip, depending on the account. The wait accepts either outcome.
        await("the saved page or the watermark tip", () -> result.isFinishing() || (LaunchScreen.shownDialog() != null
                && LaunchScreen.shownDialog().findViewById(R.id.btn_cancel) != null));
        if (!result.isFinishing()) {
            LaunchScreen.shownDialog().findViewById(R.id.btn_cancel).performClick(); // keep the watermark
        }
        await("the result screen to close", result::isFinishing);
        assertEquals(app().getString(R.string.customtoast_save_suc), toastText());
        File[] saved = com.obvetro.scanner.util.FileUtil.getSaveDir().listFiles();
        assertEquals(1, saved.length);
        // Saving with the watermark kept leaves dark pixels in the bottom-right band of the saved
        // file, which is what marked checks.
        assertTrue(marked(assertCroppedPage(saved[0].getAbsolutePath())));
        assertEquals(1, AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT"));
        assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
        // Robolectric never delivers results between recorded screens. Each result intent is
        // handed back in the same order the real stack would return it: result to filter, filter
        // to edge, and edge to home.
        shadowOf(filter).receiveResult(resultReq.intent, Activity.RESULT_OK, shadowOf(result).getResultIntent());
        shadowOf(edge).receiveResult(filterReq.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        shadowOf(home).receiveResult(edgeReq.intent, Activity.RESULT_OK, shadowOf(edge).getResultIntent());
        idle(200);

        List<ScanProcess> rows = workspaceRows();
        assertEquals(1, rows.size());
        assertEquals(filtered.cropPath, rows.get(0).cropPath);
        assertEquals(1, stripCount(home));
        Intent service = lastStartedService();
        assertEquals(HandleService.class.getName(), service.getComponent().getClassName());
        // HandleService is started with type 1 once the page has reached the workspace.
        assertEquals(1, service.getIntExtra("type", 0));
    }

    /**
     * Batch mode (page 4) saves the edge-cut, filtered page straight into the workspace and opens
     * no other screen.
     */
    @Test
    public void batchShotStoresTheCroppedFilteredPageAndStaysOnTheCamera() throws Exception {
        CameraActivity home = home(4);
        shoot(home, pageJpeg(Color.WHITE));
        await("the page row", () -> workspaceRows().size() == 1 && workspaceRows().get(0).cropPath != null);
        ScanProcess row = workspaceRows().get(0);
        // Processed pages live under a directory named .handle, and originals under .origin.
        assertEquals(".handle", new File(row.cropPath).getParentFile().getName());
        assertCroppedPage(row.cropPath);
        assertEquals(1, row.filter.index);
        // The default name is "New File " followed by the date and the time with dots, for example
        // New File 2020-01-31 09.05.07 in that pattern.
        assertTrue(row.name, row.name.matches("New File \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d"));
        assertEquals(1, stripCount(home));
        assertEquals(1, lastStartedService().getIntExtra("type", 0));
        assertNull(shadowOf(home).getNextStartedActivity());
        // the first-picture tip shows over the strip
        await("the first-picture tip", () -> shadowOf(app()).getLatestPopupWindow() != null
                && shadowOf(app()).getLatestPopupWindow().isShowing());
    }

    @Test
    public void recognitionShotsKeepTheColoursAndOpenTheCropScreen() throws Exception {
        // Page 5 is recognition. It stores a row before starting BDCropActivity with request code
        // 5 and type OCR.
        CameraActivity home = home(5);
        // Peach has red 255 and blue 170, a gap of 85. A filter that greys or whitens the page
        // would shrink that gap below the 50 asserted below.
        int peach = Color.rgb(255, 215, 170);
        shoot(home, pageJpeg(peach));
        ShadowActivity.IntentForResult ocr = awaitStarted(home);
        assertEquals(BDCropActivity.class.getName(), ocr.intent.getComponent().getClassName());
        assertEquals(5, ocr.requestCode);
        assertEquals("OCR", ocr.intent.getStringExtra("EXTRA_ENUM_TYPE"));
        ScanProcess row = workspaceRows().get(0);
        // The crop screen receives only the row's id, so the row must already be in the database
        // when it starts.
        assertEquals(row.id, ocr.intent.getIntExtra("EXTRA_INT_SCANPROCESS_ID", -1));
        Bitmap page = assertCroppedPage(row.cropPath);
        int centre = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
        assertTrue("unfiltered page keeps red over blue: " + Integer.toHexString(centre),
                Color.red(centre) - Color.blue(centre) > 50);

        // card page: a category must be chosen first, then its kind goes along
        selectPage(home, 7);
        RecyclerView cards = home.findViewById(R.id.rcv_card);
        cards.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        cards.layout(0, 0, 1080, cards.getMeasuredHeight());
        cards.getChildAt(1).performClick();
        // Picking a card category shows ll_selectType. The shot then passes both the CARD type and
        // the category's kind, here BankCard for item 1.
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_selectType).getVisibility());
        shoot(home, pageJpeg(Color.WHITE));
        ShadowActivity.IntentForResult card = awaitStarted(home);
        assertEquals("CARD", card.intent.getStringExtra("EXTRA_ENUM_TYPE"));
        assertEquals("BankCard", card.intent.getStringExtra(com.obvetro.scanner.ui.BDCardActivity.enumTypeExtraKey));
        // Each recognition shot adds a row, so the OCR shot and the card shot give two.
        assertEquals(2, workspaceRows().size());
    }

    /**
     * Restore (page 2, request code 3) and photo-to-video (page 1, request code 6) pass the
     * picture as a serializable scanProcess extra and store no workspace row.
     */
    @Test
    public void restoreAndGifShotsHandThePictureToTheCropScreen() throws Exception {
        CameraActivity home = home(2);
        shoot(home, pageJpeg(Color.WHITE));
        ShadowActivity.IntentForResult restore = awaitStarted(home);
        assertEquals(BDCropActivity.class.getName(), restore.intent.getComponent().getClassName());
        assertEquals(3, restore.requestCode);
        assertEquals("RESTORE", restore.intent.getStringExtra("EXTRA_ENUM_TYPE"));
        ScanProcess sp = (ScanProcess) restore.intent.getSerializableExtra("scanProcess");
        assertTrue(new File(sp.originPath).length() > 0);
        assertEquals(0, workspaceRows().size());
        // the restore screen asks to switch to photo-to-video, and that one back to restore
        Intent jump = new Intent().putExtra("scanProcess", sp).putExtra("jumpedToRestore", true);
        shadowOf(home).receiveResult(restore.intent, Activity.RESULT_OK, jump);
        ShadowActivity.IntentForResult toGif = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("GIF", toGif.intent.getStringExtra("EXTRA_ENUM_TYPE"));
        shadowOf(home).receiveResult(toGif.intent, Activity.RESULT_OK, jump);
        ShadowActivity.IntentForResult back = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("RESTORE", back.intent.getStringExtra("EXTRA_ENUM_TYPE"));
        // A cancelled result with no data ends the chain, so nothing further is started before the
        // page switch below.
        shadowOf(home).receiveResult(back.intent, Activity.RESULT_CANCELED, null);

        selectPage(home, 1);
        shoot(home, pageJpeg(Color.WHITE));
        ShadowActivity.IntentForResult gif = awaitStarted(home);
        assertEquals(6, gif.requestCode);
        assertEquals("GIF", gif.intent.getStringExtra("EXTRA_ENUM_TYPE"));
        assertNotNull(gif.intent.getSerializableExtra("scanProcess"));
        assertEquals(0, workspaceRows().size());
    }

    /**
     * Page 0 is the ID-photo mode. Its size list is laid out by hand so its three items exist as
     * children.
     */
    @Test
    public void idPhotoSizeOpensTheIdPhotoScreenWithItsType() throws Exception {
        CameraActivity home = home(0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_parentIdPhoto).getVisibility());
        RecyclerView sizes = home.findViewById(R.id.rcv_idPhoto);
        sizes.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        sizes.layout(0, 0, 1080, sizes.getMeasuredHeight());
        assertEquals(3, sizes.getChildCount());
        sizes.getChildAt(2).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(IDPhotoActivity.class.getName(), next.getComponent().getClassName());
        // The clicked item's position is passed as EXTRA_INT_TYPE, so the third size gives 2.
        assertEquals(2, next.getIntExtra("EXTRA_INT_TYPE", -1));
    }

    private static String toastText() {
        android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
        // The app's toasts use a custom view, so the text is read from its tv_message child. This
        // returns null when no toast has been shown.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.tv_message)).getText().toString();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself. A field declared in a
        // superclass throws NoSuchFieldException here.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Slider pages store their tab value as they are selected: page 6 stores 5 and page 9 stores
     * 8. The stored value decides the page of the next CameraActivity built.
     */
    @Test
    public void modeSliderRemembersThePageAndShowsItsGuide() throws Exception {
        CameraActivity home = home(3);
        View guide = (View) field(home, "guideView");
        TextView guideText = (TextView) field(home, "guideText");
        selectPage(home, 6);
        assertEquals(5, AppPrefs.getInstance().getInt("KEY_INT_TAB_INDEX"));
        // The guide for page 6 starts with the Excel guide string, and its countdown suffix ends
        // at 0s once the animation has run.
        assertTrue(guideText.getText().toString(), guideText.getText().toString().startsWith(app().getString(R.string.guide_excel_btn)));
        // the card counts down from 5 s and hides (the host's animation clock runs it through at once)
        assertTrue(guideText.getText().toString(), guideText.getText().toString().endsWith("0s"));
        assertEquals(View.GONE, guide.getVisibility());
        selectPage(home, 9);
        assertEquals(8, AppPrefs.getInstance().getInt("KEY_INT_TAB_INDEX"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_card).getVisibility());
        // the remembered page is where the next start opens
        CameraActivity again = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_card).getVisibility());
    }

    /**
     * Flash cycles through the camera's supported modes in the order set here. A tap on the slider
     * sets autofocus, and the edge toggle turns off cropping of batch shots.
     */
    @Test
    public void flashAndEdgeTogglesAndTapToFocusSetTheCamera() throws Exception {
        CameraActivity home = home(4);
        Camera camera = (Camera) field(home, "camera");
        // The shadow parameters report only auto and off, so two taps must land on auto and then
        // off.
        shadowOf(camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO,
                Camera.Parameters.FLASH_MODE_OFF);
        home.findViewById(R.id.rl_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());
        home.findViewById(R.id.rl_flash).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        View slider = home.findViewById(R.id.slider);
        // A down and an up at the same point 50 ms apart form a tap, not a swipe, so the slider
        // handles it as tap-to-focus.
        android.view.MotionEvent down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0);
        android.view.MotionEvent up = android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, 100, 100, 0);
        slider.dispatchTouchEvent(down);
        slider.dispatchTouchEvent(up);
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, camera.getParameters().getFocusMode());

        // edge detection off: the batch shot keeps the whole picture, uncut
        home.findViewById(R.id.rl_cut).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.cutMask).getVisibility());
        shoot(home, pageJpeg(Color.WHITE));
        await("the page row", () -> workspaceRows().size() == 1 && workspaceRows().get(0).cropPath != null);
        ScanProcess row = workspaceRows().get(0);
        assertNull(row.getPoints());
        Bitmap whole = BitmapFactory.decodeFile(row.cropPath);
        assertEquals(600, whole.getWidth());
        assertEquals(800, whole.getHeight());
    }

    /**
     * A preview frame of the synthetic page is run through the preview callback, and the detected
     * corners must appear on the CutMask overlay in preview coordinates.
     */
    @Test
    public void previewFramesMoveTheEdgeOverlayOntoThePage() throws Exception {
        CameraActivity home = home(4);
        int w = (Integer) field(home, "previewWidth");
        int h = (Integer) field(home, "previewHeight");
        byte[] jpeg = pageJpeg(Color.WHITE);
        Bitmap page = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        Bitmap scaled = Bitmap.createScaledBitmap(page, w, h, true);
        // An NV21 frame is a full-size luma plane followed by a quarter-size interleaved chroma
        // plane. That makes w × h × 3 / 2 bytes, for example 460800 for a 640×480 preview.
        byte[] frame = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int px = scaled.getPixel(x, y);
                // Luma is set to the plain mean of the three channels, which is enough for the
                // bright page to stand out from the dark desk.
                frame[y * w + x] = (byte) ((Color.red(px) + Color.green(px) + Color.blue(px)) / 3);
            }
        }
        // 128 is the neutral chroma value, so the frame carries no colour.
        java.util.Arrays.fill(frame, w * h, frame.length, (byte) 128);
        CutMask mask = home.findViewById(R.id.cutMask);
        assertNull(mask.getControlPoints());
        shadowOf((Camera) field(home, "camera")).invokePreviewCallback(frame);
        await("corners on the overlay", () -> mask.getControlPoints() != null);
        org.opencv.core.Point[] corners = mask.getControlPoints();
        assertEquals(4, corners.length);
        // the first corner lies near the page's top-left corner, in preview pixels
        assertTrue(corners[0].x > w * 0.1 && corners[0].x < w * 0.25);
        assertTrue(corners[0].y > h * 0.08 && corners[0].y < h * 0.2);
    }

    /** The device's MediaStore images: rows the test inserts, as the album reads them. */
    public static final class MediaProvider extends ContentProvider {
        /**
         * ROWS is static and shared by every instance and test. The album test clears it before
         * registering the provider.
         */
        static final List<ContentValues> ROWS = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Thumbnail queries get an empty cursor with the asked columns, so the album has no
            // thumbnails to read.
            if (uri.getPath().contains("thumbnails")) {
                return cursor;
            }
            // Rows are returned last-inserted first. Each value is looked up by the projection's
            // column name, and a column that was never put gives null.
            for (int i = ROWS.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    row[c] = ROWS.get(i).get(projection[c]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // The _ID is the row's one-based position. The returned Uri ends in that same number,
            // because ROWS.size() after the add equals the id just given.
            row.put(MediaStore.Images.Media._ID, ROWS.size() + 1);
            ROWS.add(row);
            return ContentUris.withAppendedId(uri, ROWS.size());
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports image/jpeg, and delete and update below change nothing and report
            // 0 rows.
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    private static void insertPhoto(File file, byte[] jpeg, long modified) throws Exception {
        // The file is written before its row is inserted, so the path the album reads from the row
        // always exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(jpeg);
        }
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        v.put(MediaStore.Images.Media.SIZE, file.length());
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The recorded size matches pageJpeg's 600×800 bitmap.
        v.put(MediaStore.Images.Media.WIDTH, 600);
        v.put(MediaStore.Images.Media.HEIGHT, 800);
        v.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
        app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
    }

    /**
     * Three photos are put in the MediaStore provider, two are picked in AlbumActivity, and both
     * must reach the strip as cropped pages while the camera keeps handling preview frames.
     */
    @Test
    public void albumImportCropsEachChosenPhotoIntoTheStrip() throws Exception {
        MediaProvider.ROWS.clear();
        // Registers MediaProvider under the MediaStore authority, so the app's content resolver
        // queries for images reach it.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        // The modified times 1000, 2000 and 3000 give the photos a distinct order by date.
        insertPhoto(new File(dcim, "a.jpg"), pageJpeg(Color.WHITE), 1000);
        insertPhoto(new File(dcim, "b.jpg"), pageJpeg(Color.WHITE), 2000);
        insertPhoto(new File(dcim, "c.jpg"), pageJpeg(Color.WHITE), 3000);

        CameraActivity home = home(4);
        ((ViewGroup) field(home, "recordLayout")).findViewById(R.id.ll_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(AlbumActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(1, pick.intent.getIntExtra("selectCount", -1));

        Activity album = Robolectric.buildActivity(AlbumActivity.class, pick.intent).setup().get();
        GridView grid = album.findViewById(R.id.gv_content);
        await("the photos in the grid", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        grid.getChildAt(2).findViewById(R.id.rl_select).performClick();
        grid.getChildAt(0).findViewById(R.id.rl_select).performClick();
        // Tapping item 2 and then item 0 numbers the picks in tap order, so item 0 shows 2.
        assertEquals("2", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_select)).getText().toString());
        album.findViewById(R.id.tv_send).performClick();
        assertTrue(album.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());

        File origins = com.obvetro.scanner.util.FileUtil.getDir(".origin");
        // The number of files in .origin before the result is delivered. A new copy there shows
        // that the import has begun.
        int copies = origins.list().length;
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        // a preview frame that comes while the import runs is handled at once: the screen does not wait for the import
        for (int i = 0; i < 2000 && origins.list().length == copies; i++) {
            Thread.sleep(5);
        }
        int w = (Integer) field(home, "previewWidth");
        int h = (Integer) field(home, "previewHeight");
        shadowOf((Camera) field(home, "camera")).invokePreviewCallback(new byte[w * h * 3 / 2]);
        // Fewer than two rows after the frame shows that the preview callback returned while the
        // import was still running.
        assertTrue(workspaceRows().size() < 2);
        await("two imported pages", () -> workspaceRows().size() == 2);
        for (ScanProcess row : workspaceRows()) {
            assertEquals(".origin", new File(row.originPath).getParentFile().getName());
            assertCroppedPage(row.cropPath);
            assertTrue(row.name, row.name.startsWith("New File "));
        }
        assertEquals(2, stripCount(home));
    }

    /** Three pages already in the workspace, as earlier shots left them. */
    private static List<ScanProcess> threePages() throws Exception {
        // The rows carry only an original path and lastModified 1000, 1001 and 1002, and each file
        // is a plain white 600×800 JPEG. The list returned is re-read from the database, so it has
        // the ids the database assigned.
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        for (int i = 0; i < 3; i++) {
            ScanProcess sp = new ScanProcess(0);
            File f = new File(app().getFilesDir(), "page" + i + ".jpg");
            Bitmap white = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
            white.eraseColor(Color.WHITE);
            try (FileOutputStream os = new FileOutputStream(f)) {
                white.compress(Bitmap.CompressFormat.JPEG, 95, os);
            }
            sp.originPath = f.getAbsolutePath();
            sp.lastModified = 1000 + i;
            db.insert(sp);
        }
        db.close();
        return workspaceRows();
    }

    private static Dialog confirm() {
        // Clicks OK on whichever dialog is showing now and gives its click handler 100 ms of
        // looper time.
        Dialog d = LaunchScreen.shownDialog();
        d.findViewById(R.id.btn_ok).performClick();
        idle(100);
        return d;
    }

    private static void moreMenu(CameraActivity home, int labelRes) throws Exception {
        ((ViewGroup) field(home, "recordLayout")).findViewById(R.id.ll_more).performClick();
        idle(100);
        Dialog menu = LaunchScreen.shownDialog();
        ViewGroup items = menu.findViewById(R.id.ll_menu);
        String label = app().getString(labelRes);
        // Menu items are matched by the text of their tv child. A missing label fails the test
        // instead of clicking nothing.
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView tv = items.getChildAt(i).findViewById(R.id.tv);
            if (tv != null && label.contentEquals(tv.getText())) {
                items.getChildAt(i).performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /**
     * The workspace strip supports reorder by drag, open, per-page delete, the more-menu actions,
     * the toolbar links, and clearing both from the menu and from the top delete button.
     */
    @Test
    public void workspaceStripOpensDeletesAndClearsPages() throws Exception {
        List<ScanProcess> pages = threePages();
        CameraActivity home = home(4);
        RecyclerView strip = home.findViewById(R.id.rcv);
        assertEquals(3, stripCount(home));
        // The strip needs an explicit measure and layout before findViewHolderForAdapterPosition
        // and getChildAt return anything.
        strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1080, 400);

        // a long-press drag of the first page to the end writes the new order
        android.support.v7.widget.helper.ItemTouchHelper drag = (android.support.v7.widget.helper.ItemTouchHelper) field(home, "touchHelper");
        // The helper's callback is private, so onMove is called through it directly, as a drag
        // from position 0 onto position 2 would.
        Field callbackField = android.support.v7.widget.helper.ItemTouchHelper.class.getDeclaredField("mCallback");
        callbackField.setAccessible(true);
        ((android.support.v7.widget.helper.ItemTouchHelper.Callback) callbackField.get(drag)).onMove(strip,
                strip.findViewHolderForAdapterPosition(0), strip.findViewHolderForAdapterPosition(2));
        List<ScanProcess> reordered = workspaceRows();
        // Moving the first of pages 0, 1, 2 to the end gives the order 1, 2, 0, and the database
        // must already hold it when onMove returns.
        assertEquals(pages.get(1).id, reordered.get(0).id);
        assertEquals(pages.get(2).id, reordered.get(1).id);
        assertEquals(pages.get(0).id, reordered.get(2).id);
        pages = reordered;
        idle(100);
        // Laying out again rebinds the children, so child 0 below is the page now first.
        strip.layout(0, 0, 1080, 400);

        strip.getChildAt(0).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(HandleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(pages.get(0).id, open.getIntExtra("id", -1));

        String deleted = pages.get(1).originPath;
        strip.getChildAt(1).findViewById(R.id.iv_delete).performClick();
        // Deleting a page also removes its original file, not just the row and the strip item.
        assertTrue(!new File(deleted).exists());
        assertEquals(2, workspaceRows().size());
        assertEquals(2, stripCount(home));

        moreMenu(home, R.string.complete_jigsaw);
        Intent jigsaw = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), jigsaw.getComponent().getClassName());
        // The jigsaw screen gets the id of every remaining page, which is 2 after the delete.
        assertEquals(2, jigsaw.getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS").size());

        home.findViewById(R.id.iv_dir).performClick();
        Intent folders = shadowOf(home).getNextStartedActivity();
        assertEquals(FolderActivity.class.getName(), folders.getComponent().getClassName());
        assertEquals(0, folders.getIntExtra("EXTRA_INT_PARENTID", -1));
        home.findViewById(R.id.rl_vip).performClick();
        Intent vip = shadowOf(home).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals("SELF_RECHARGE", vip.getStringExtra("EXTRA_STRING_ORDER_FROM"));
        home.findViewById(R.id.rl_wo).performClick();
        assertEquals(WoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        moreMenu(home, R.string.complete_clear_pic);
        confirm();
        assertEquals(0, workspaceRows().size());
        assertEquals(0, stripCount(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_emptyHint).getVisibility());

        // The rows are added behind the screen's back. The top delete button must still clear them
        // from the database after its confirm dialog.
        threePages();
        home.findViewById(R.id.iv_delete).performClick();
        confirm();
        assertEquals(0, workspaceRows().size());
    }

    @Test
    public void receiverReloadsTheStripAndResumeChecksForUpdates() throws Exception {
        // The update check runs on resume only while this flag is false.
        AppPrefs.getInstance().putBoolean("KEY_UPDATE_BOL_HASCHECKED", false); // as each start (LauncherActivity) does
        CameraActivity home = home(4);
        Intent update = null;
        // Keeps the last started service whose class name ends in BaseService and drops every
        // other recorded start.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().endsWith("BaseService")) {
                update = i;
            }
        }
        assertNotNull(update);
        // The first entry of the loadType list is 3 for the update check.
        assertEquals(3, ((ArrayList<?>) update.getSerializableExtra("loadType")).get(0));
        // Robolectric records started services without running them, so the service is built and
        // started here to produce the answer the flag waits for.
        Robolectric.buildService(com.obvetro.scanner.service.BaseService.class, update).create().startCommand(0, 1);
        await("the update check's answer", () -> AppPrefs.getInstance().getBoolean("KEY_UPDATE_BOL_HASCHECKED"));
        assertEquals(0, stripCount(home));
        threePages();
        // Limiting the broadcast to this package makes it reach the screen's own receiver, which
        // reloads the strip from the database.
        app().sendBroadcast(new Intent(CameraActivity.ACTION_REFRESH).setPackage(app().getPackageName()));
        idle(200);
        assertEquals(3, stripCount(home));
    }

    /**
     * CropActivity with a 1:1 aspect crops the 600×800 picture, writes the square to savePath and
     * returns that path.
     */
    @Test
    public void cropScreenSavesTheChosenRectangle() throws Exception {
        File src = new File(app().getFilesDir(), "portrait.jpg");
        try (FileOutputStream os = new FileOutputStream(src)) {
            os.write(pageJpeg(Color.WHITE));
        }
        File out = new File(app().getFilesDir(), "crop.jpg");
        Intent intent = new Intent(app(), CropActivity.class).putExtra("path", src.getAbsolutePath())
                .putExtra("savePath", out.getAbsolutePath()).putExtra("aspectRatioX", 1f).putExtra("aspectRatioY", 1f);
        Activity crop = Robolectric.buildActivity(CropActivity.class, intent).setup().get();
        View view = crop.findViewById(R.id.cropImageView);
        // The crop view computes its rectangle from its laid-out size, so it is measured and laid
        // out before OK is tapped.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1440);
        crop.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertEquals(out.getAbsolutePath(), shadowOf(crop).getResultIntent().getStringExtra("savePath"));
        Bitmap square = BitmapFactory.decodeFile(out.getAbsolutePath());
        assertTrue(square.getWidth() > 100);
        // A tolerance of 2 px allows for rounding when the square rectangle is mapped from view
        // pixels back to picture pixels.
        assertTrue(Math.abs(square.getWidth() - square.getHeight()) <= 2);
    }

    /** Loads the account as the app's start does (LauncherActivity), waiting for the server's answer. */
    private static String loadAccount() throws InterruptedException {
        AppPrefs prefs = AppPrefs.getInstance();
        // Clearing the flag first means the wait below ends only on this call's answer, not on one
        // that came earlier.
        prefs.putBoolean("KEY_BOL_ACC_LOADED", false);
        com.obvetro.scanner.util.CloudApi.getInstance().loadAccount(new ArrayList<String>(), false);
        await("the account", () -> prefs.getBoolean("KEY_BOL_ACC_LOADED"));
        return prefs.getString("KEY_STR_USERID");
    }

    /** A fresh install's user: a new device id, so the stand-in server registers a new (non-member) account. */
    private static String freshUser() throws InterruptedException {
        // With the device id and user id both empty, the next account load registers a new account
        // instead of reusing the old one.
        AppPrefs.getInstance().putString("KEY_STR_UUID", "");
        AppPrefs.getInstance().putString("KEY_STR_USERID", "");
        return loadAccount();
    }

    /** The camera's "more" menu → share → the given format, after tapping the given quality (0 = keep). */
    private static void share(CameraActivity home, int formatRes, int qualityId) throws Exception {
        moreMenu(home, R.string.complete_share);
        Dialog dialog = LaunchScreen.shownDialog();
        // A quality of 0 skips the tap and keeps the dialog's default quality.
        if (qualityId != 0) {
            dialog.findViewById(qualityId).performClick();
        }
        ViewGroup items = dialog.findViewById(R.id.ll_menu);
        String label = app().getString(formatRes);
        for (int i = 0; i < items.getChildCount(); i++) {
            TextView tv = items.getChildAt(i).findViewById(R.id.tv);
            if (tv != null && label.contentEquals(tv.getText())) {
                items.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no share item " + label);
    }

    private static Intent awaitChooser(CameraActivity home) throws InterruptedException {
        final Intent[] got = new Intent[1];
        await("the share chooser", () -> (got[0] = shadowOf(home).getNextStartedActivity()) != null);
        // The share goes through a chooser, whose EXTRA_INTENT is the actual send intent returned
        // here.
        assertEquals(String.valueOf(got[0]), Intent.ACTION_CHOOSER, got[0].getAction());
        return got[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File newest(File dir, String suffix) {
        File best = null;
        for (File f : dir.listFiles()) {
            // Using >= lets a later-listed file win a tie in modified time. The method returns
            // null when no name ends in the suffix.
            if (f.getName().endsWith(suffix) && (best == null || f.lastModified() >= best.lastModified())) {
                best = f;
            }
        }
        return best;
    }

    /** The watermark band: dark pixels in the bottom-right of an otherwise white page. */
    private static boolean marked(Bitmap page) {
        // Scans the bottom tenth and the right half of the page, for example rows 720 to 799 and
        // columns 300 to 599 of a 600×800 page. Any pixel with a channel sum below 540 (average
        // under 180) counts as watermark, which the white pages never reach.
        for (int y = page.getHeight() * 9 / 10; y < page.getHeight(); y++) {
            for (int x = page.getWidth() / 2; x < page.getWidth(); x++) {
                int px = page.getPixel(x, y);
                if (Color.red(px) + Color.green(px) + Color.blue(px) < 3 * 180) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A new account's zip share holds one watermarked picture per page, and its PDF share opens
     * the member page instead.
     */
    @Test
    public void nonMembersShareMarkedPicturesAndMeetTheMemberPageForPdf() throws Exception {
        freshUser();
        threePages();
        CameraActivity home = home(4);
        share(home, R.string.share_as_zip, 0);
        Intent send = awaitChooser(home);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share files are found as the newest .zip in the app's zip directory, because the
        // send intent alone is not read here.
        File zip = newest(com.obvetro.scanner.util.FileUtil.getDir(".zip"), ".zip");
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            assertEquals(3, z.size());
            java.util.zip.ZipEntry e = z.entries().nextElement();
            Bitmap shared = BitmapFactory.decodeStream(z.getInputStream(e));
            assertTrue(marked(shared));
        }

        share(home, R.string.share_as_pdf, 0);
        idle(200);
        // No chooser appears for the PDF. The member screen is started with the order source
        // SHARE_PDF instead.
        Intent member = shadowOf(home).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("SHARE_PDF", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));
    }

    /**
     * After membership is granted for 30 and the account is reloaded, the zip holds the unmarked
     * handled pages and the PDF share sends a three-page PDF.
     */
    @Test
    public void membersShareTheOriginalPagesAndAPdf() throws Exception {
        StandInServer.grantMembership(freshUser(), 30);
        // Reloading picks up the membership that StandInServer just granted to this user id.
        loadAccount();
        threePages();
        CameraActivity home = home(4);
        share(home, R.string.share_as_zip, R.id.tv_origin);
        awaitChooser(home);
        File zip = newest(com.obvetro.scanner.util.FileUtil.getDir(".zip"), ".zip");
        java.util.Set<String> handles = new java.util.HashSet<>();
        for (ScanProcess row : workspaceRows()) {
            handles.add(new File(row.handlePath).getName());
        }
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            for (java.util.Enumeration<? extends java.util.zip.ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                java.util.zip.ZipEntry entry = e.nextElement();
                // Each entry's file name must match the handlePath file name of some workspace
                // row.
                assertTrue(entry.getName(), handles.contains(new File(entry.getName()).getName()));
                assertTrue(!marked(BitmapFactory.decodeStream(z.getInputStream(entry))));
            }
        }

        share(home, R.string.share_as_pdf, 0);
        Intent send = awaitChooser(home);
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        File pdf = newest(com.obvetro.scanner.util.FileUtil.getDir(".pdf"), ".pdf");
        com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(pdf.getAbsolutePath());
        assertEquals(3, reader.getNumberOfPages());
        reader.close();
    }

    /**
     * Saving the strip of a new account shows the remove-watermark tip first. Cancelling it keeps
     * the watermark, and all three pages must land marked in the export directory.
     */
    @Test
    public void savingTheStripCopiesMarkedPagesIntoTheGallery() throws Exception {
        freshUser();
        threePages();
        CameraActivity home = home(4);
        moreMenu(home, R.string.complete_save_to_album);
        idle(200);
        Dialog tip = LaunchScreen.shownDialog(); // the remove-watermark tip on the first save
        tip.findViewById(R.id.btn_cancel).performClick();
        File gallery = com.obvetro.scanner.util.FileUtil.getExportDir();
        // Saving runs off the main thread, and the success toast is the sign that it has finished.
        await("the saved toast", () -> app().getString(R.string.customtoast_save_suc).equals(toastText()));
        File[] saved = gallery.listFiles();
        assertEquals(java.util.Arrays.toString(saved), 3, saved.length);
        for (File f : saved) {
            assertTrue(marked(BitmapFactory.decodeFile(f.getAbsolutePath())));
        }
    }
}
