/*
 * Robolectric tests that drive the page editor, its crop screen and the picture preview through
 * real clicks. Each test writes a drawn page with page(), which creates both a JPEG and its
 * database row, and opens the editor with an intent built like a folder tap. It then waits with
 * await() for the asynchronous loaders and checks the stored row, the started intents, the
 * broadcasts or the files. await() is the shared synchronisation point: it advances the paused
 * main looper and sleeps in real time so worker threads can post back. The server starts once per
 * class, the install is reset before each test, and one system parameter is put back after each
 * test, so each test begins from the same state.
 */
package com.obvetro.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.host.LaunchScreen;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.stub.StandInServer;
import com.obvetro.scanner.ui.AddSignActivity;
import com.obvetro.scanner.ui.AddWaterActivity;
import com.obvetro.scanner.ui.BDCardActivity;
import com.obvetro.scanner.ui.BDCropActivity;
import com.obvetro.scanner.ui.BDCutActivity;
import com.obvetro.scanner.ui.BDReceiptActivity;
import com.obvetro.scanner.ui.BDRecognizeActivity;
import com.obvetro.scanner.ui.CameraActivity;
import com.obvetro.scanner.ui.FolderActivity;
import com.obvetro.scanner.ui.HandleActivity;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.ui.PicPreviewActivity;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.widget.IVCrop;
import com.obvetro.scanner.widget.zoom.PhotoView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 49-60: the page editor (HandleActivity), its crop screen (BDCutActivity) and the picture preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PageEditorTest {

    /**
     * Runs once, before the first freshInstall, so the system parameters the tests set with
     * StandInServer.setSysParam act on one server that is already up.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** The operator's free uses back at the stand-in data's 0, after a test that gave some. */
    @After
    public void noFreeUses() throws Exception {
        // JUnit runs @After even when the test failed, so the "10" set by
        // saveAsksForMembershipOnceThenExportsAndCounts never reaches the next test.
        StandInServer.setSysParam("ADR_SINGLESHOT_SHOWVIP", "0");
    }

    /**
     * Each test is a fresh install: AppPrefs keeps its preferences object and FileProvider its roots in
     * statics, both of the previous test's app (whose account may be a member).
     */
    @Before
    public void freshInstall() throws Exception {
        com.obvetro.scanner.host.FreshInstall.reset();
    }

    /**
     * Robolectric builds a new Application for every test, so callers fetch it each time instead
     * of keeping it in a static.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and lets the app's threads work until the condition holds. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Bounded at 600 rounds: at most 60 s of looper time, and at least 600 × 50 ms = 30 s of
        // real sleeping before giving up.
        for (int i = 0; i < 600; i++) {
            // idleFor moves the paused main looper's clock 100 ms ahead and runs every task due by
            // then, so delayed messages and results posted from worker threads are delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked only after idling, so even a condition that already holds
            // costs one 100 ms step.
            if (done.call()) {
                return;
            }
            // Worker threads run on real time, not on the looper's clock, so this real pause is
            // what lets them make progress between checks.
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** A captured page as the camera stores it: a light sheet on a dark table, in a JPEG under .origin. */
    private static ScanProcess page(int parentId, int w, int h) throws Exception {
        // The sheet covers 15–85 % of the width and 10–90 % of the height. For 600×800 that is x
        // 90..510 and y 80..720, the same corners the rotate and cut tests store and the crop test
        // expects to be found.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.rgb(235, 235, 225));
        canvas.drawRect(w * 0.15f, h * 0.1f, w * 0.85f, h * 0.9f, paint);
        paint.setColor(Color.BLACK);
        // Black bars across the middle half of the width, h/40 tall, every h/12 from 20 % of the
        // height. For h = 800: 800/12 = 66 in integer division, so bars start at 160, 226, …, 622,
        // eight bars of 20 px each.
        for (int y = (int) (h * 0.2f); y < h * 0.8f; y += h / 12) {
            canvas.drawRect(w * 0.25f, y, w * 0.75f, y + h / 40f, paint);
        }
        // The nanoTime name keeps several pages made in one test on distinct files.
        File file = new File(FileUtil.getDir(".origin"), System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // JPEG at quality 90, so isJpeg later finds its start marker.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // The row belongs to folder parentId. The tests read sp.id afterwards as the row's key, so
        // they depend on insert filling it in.
        ScanProcess sp = new ScanProcess(parentId);
        sp.name = file.getName();
        sp.originPath = file.getAbsolutePath();
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        db.insert(sp);
        db.close();
        return sp;
    }

    /**
     * Returns the stored row. The delete test expects null here for a removed page. The finally
     * block closes the database even if the lookup throws.
     */
    private static ScanProcess row(int id) {
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        try {
            return db.getById(id);
        } finally {
            db.close();
        }
    }

    /** Opens the editor the way FolderActivity's file tap does. */
    private static HandleActivity fromFolder(int dirId, int id) {
        // The three extras are what the editor uses to pick its pages: with a folder origin it
        // shows that folder's pages, while the first test shows that a CameraActivity origin with
        // dirId 0 gives the whole workspace.
        Intent intent = new Intent(app(), HandleActivity.class);
        intent.putExtra("origin", FolderActivity.class.getName());
        intent.putExtra("id", id);
        intent.putExtra("dirId", dirId);
        // setup() takes the activity through create, start, post-create and resume and makes it
        // visible, so its views are laid out before the test clicks them.
        return Robolectric.buildActivity(HandleActivity.class, intent).setup().get();
    }

    /** The page's picture once its loader has painted it. */
    private static PhotoView shownPage(final HandleActivity a, final int index) throws Exception {
        final RecyclerView pager = a.findViewById(R.id.pageRecyclerViewH);
        // A RecyclerView holds a view holder only for a bound position, and the picture arrives
        // later from a loader, so both are polled.
        await(() -> {
            RecyclerView.ViewHolder vh = pager.findViewHolderForAdapterPosition(index);
            return vh != null && ((PhotoView) vh.itemView.findViewById(R.id.photoView)).getDrawable() != null;
        });
        // The holder is looked up again because the one seen inside the lambda is not kept.
        return pager.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.photoView);
    }

    @Test
    public void pagerShowsTheFolderPagesOrTheWorkspaceAtTheTappedPage() throws Exception {
        // Each test uses its own folder id, so the pager's count here covers only the three pages
        // made below.
        int dir = 7001;
        ScanProcess p1 = page(dir, 600, 800);
        ScanProcess p2 = page(dir, 600, 800);
        ScanProcess p3 = page(dir, 600, 800);
        // from a folder: that folder's pages, newest first, opened at the tapped one
        HandleActivity a = fromFolder(dir, p2.id);
        RecyclerView pager = a.findViewById(R.id.pageRecyclerViewH);
        assertEquals(3, pager.getAdapter().getItemCount());
        // Pages are newest first, so p2 is at index 1, which the counter shows as 1 + 1 over 3.
        assertEquals("2/3", ((TextView) a.findViewById(R.id.tv_dot)).getText().toString());
        assertNotNull(shownPage(a, 1).getDrawable());
        // from the home strip: every page of the workspace
        Intent intent = new Intent(app(), HandleActivity.class);
        intent.putExtra("origin", CameraActivity.class.getName());
        intent.putExtra("id", p3.id);
        // Folder id 0 with the camera as origin selects the workspace, which the test compares
        // against every row db.queryAll() returns.
        intent.putExtra("dirId", 0);
        HandleActivity b = Robolectric.buildActivity(HandleActivity.class, intent).setup().get();
        RecyclerView pager2 = b.findViewById(R.id.pageRecyclerViewH);
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        int workspace = db.queryAll().size();
        db.close();
        assertEquals(workspace, pager2.getAdapter().getItemCount());
        // The three pages made above are part of that count, so it is at least 3.
        assertTrue(workspace >= 3);
    }

    @Test
    public void deleteRemovesThePageAndBackTellsTheOtherScreens() throws Exception {
        int dir = 7002;
        ScanProcess p1 = page(dir, 600, 800);
        ScanProcess p2 = page(dir, 600, 800);
        // Newest first, so p1, the older page, sits at index 1; that is the one awaited below and
        // removed.
        HandleActivity a = fromFolder(dir, p1.id);
        shownPage(a, 1);
        a.findViewById(R.id.iv_delete).performClick();
        // Deleting first asks for confirmation; nothing is removed until the dialog's OK is
        // clicked.
        Dialog warning = LaunchScreen.shownDialog();
        assertNotNull(warning);
        warning.findViewById(R.id.btn_ok).performClick();
        // The removal's follow-up work is posted to the main looper; idling runs it before the
        // database and pager are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(row(p1.id));
        assertNotNull(row(p2.id));
        RecyclerView pager = a.findViewById(R.id.pageRecyclerViewH);
        assertEquals(1, pager.getAdapter().getItemCount());
        // Closing finishes the editor; the last broadcast sent must be ACTION_HAS_HANDLED so the
        // other screens refresh.
        a.findViewById(R.id.iv_close).performClick();
        assertTrue(a.isFinishing());
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("ACTION_HAS_HANDLED", sent.get(sent.size() - 1).getAction());
    }

    private static boolean isJpeg(String path) throws Exception {
        // A null path, a missing path or a directory is not a JPEG.
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        java.io.FileInputStream in = new java.io.FileInputStream(path);
        int a = in.read();
        int b = in.read();
        in.close();
        // A JPEG starts with the bytes 0xFF 0xD8. An empty file gives read() = -1 and so returns
        // false.
        return a == 0xFF && b == 0xD8;
    }

    @Test
    public void rotateTurnsTheFilesAndStoresTheTurnedCorners() throws Exception {
        int dir = 7003;
        ScanProcess sp = page(dir, 600, 800);
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        // The corners in order top-left, bottom-left, bottom-right, top-right, matching the light
        // sheet page() drew.
        sp.points = new double[][]{{90, 80}, {90, 720}, {510, 720}, {510, 80}};
        db.updateCrop(sp);
        // the page is already uploaded
        android.content.ContentValues synced = new android.content.ContentValues();
        // serverId plus pushed = 1 marks the page as already synced, so the pushed = 0 checked at
        // the end can only come from the rotation.
        synced.put("serverId", 42);
        synced.put("pushed", 1);
        db.update(synced, sp.id);
        db.close();
        HandleActivity a = fromFolder(dir, sp.id);
        shownPage(a, 0);
        a.findViewById(R.id.iv_rotate).performClick();
        final ScanProcess[] stored = new ScanProcess[1];
        // Waits until the first stored x is no longer 90, the sign that the turned corners were
        // written.
        await(() -> {
            stored[0] = row(sp.id);
            return stored[0].points != null && stored[0].points[0][0] != 90;
        });
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, new ExifInterface(sp.originPath)
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // the corner list moves by one slot: the old top-left is now the bottom-left
        assertEquals(80, stored[0].points[1][0], 0.5);
        // and its y is measured from the old right edge: 600 - 90
        assertEquals(510, stored[0].points[1][1], 0.5);
        // The stored rotate stays 0: the turn shows in the file's EXIF tag and in the moved
        // corners instead.
        assertEquals(0, stored[0].rotate, 0);
        // the sync sees the turn as a change to push
        assertEquals(0, stored[0].pushed);
    }

    @Test
    public void cropEditFindsTheSheetAndSavesTheCroppedPage() throws Exception {
        int dir = 7004;
        ScanProcess sp = page(dir, 600, 800);
        HandleActivity a = fromFolder(dir, sp.id);
        shownPage(a, 0);
        // The cut button switches the editor into its crop mode; the crop view and the second menu
        // appear only once the picture is ready, hence the wait.
        a.findViewById(R.id.ll_cut).performClick();
        final View cropView = a.findViewById(R.id.cropIV);
        await(() -> cropView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_menu2).getVisibility());
        a.findViewById(R.id.iv_ok).performClick();
        // OK saves the crop and hides the second menu; the row is read only after that.
        await(() -> a.findViewById(R.id.ll_menu2).getVisibility() == View.GONE);
        ScanProcess stored = row(sp.id);
        assertTrue(isJpeg(stored.cropPath));
        assertNotNull(stored.points);
        assertEquals(0, stored.pushed);
        // the native detection found the light sheet (90..510 x 80..720 in the original)
        int width = com.obvetro.scanner.util.DrawableUtil.getImageWidth(stored.cropPath);
        // The sheet is 510 − 90 = 420 px wide in the original; the range 350..480 leaves room for
        // the detection to land a little off the drawn edges.
        assertTrue("crop width " + width, width > 350 && width < 480);
    }

    @Test
    public void filterShowsFiveThumbnailsAndSavesTheChosenOne() throws Exception {
        int dir = 7005;
        ScanProcess sp = page(dir, 600, 800);
        HandleActivity a = fromFolder(dir, sp.id);
        shownPage(a, 0);
        a.findViewById(R.id.ll_filter).performClick();
        // The filter choices open in a dialog, read through LaunchScreen.shownDialog().
        await(() -> LaunchScreen.shownDialog() != null);
        Dialog dialog = LaunchScreen.shownDialog();
        final RecyclerView list = dialog.findViewById(R.id.rcv);
        assertEquals(5, list.getAdapter().getItemCount());
        await(() -> list.findViewHolderForAdapterPosition(2) != null);
        final PhotoView shown = shownPage(a, 0);
        // The current drawable is kept so a repaint can be seen by identity, whatever its pixels
        // are.
        final android.graphics.drawable.Drawable unfiltered = shown.getDrawable();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // the preview of the tapped filter is painted before the user confirms
        await(() -> shown.getDrawable() != unfiltered);
        // OK right after another tap, before its preview is painted, saves that filter
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        dialog.findViewById(R.id.iv_ok).performClick();
        // The saved filter type, 2, is the list position of the second tap, not the first.
        await(() -> row(sp.id).filter != null);
        ScanProcess stored = row(sp.id);
        assertEquals(2, stored.filter.type);
        // The filtered crop file is written after the filter field, so it is awaited on its own.
        await(() -> isJpeg(row(sp.id).cropPath));
    }

    @Test
    public void adjustPreviewsOnTheCpuAndSavesTheSliderValues() throws Exception {
        int dir = 7006;
        ScanProcess sp = page(dir, 600, 800);
        HandleActivity a = fromFolder(dir, sp.id);
        shownPage(a, 0);
        a.findViewById(R.id.ll_adjust).performClick();
        // Adjust opens a popup window, not a dialog, so it is read from the application shadow.
        await(() -> shadowOf(app()).getLatestPopupWindow() != null);
        View popup = shadowOf(app()).getLatestPopupWindow().getContentView();
        RecyclerView items = popup.findViewById(R.id.rcv);
        assertEquals(6, items.getAdapter().getItemCount());
        ((SeekBar) popup.findViewById(R.id.sb)).setProgress(80);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gpuimage).getVisibility());
        popup.findViewById(R.id.iv_ok).performClick();
        await(() -> row(sp.id).adjusts != null);
        ScanProcess stored = row(sp.id);
        assertEquals(1, stored.adjusts.size());
        assertEquals(0, stored.adjusts.get(0).type);
        assertEquals(80f, stored.adjusts.get(0).value, 0);
        assertTrue(isJpeg(stored.cropPath));
        assertEquals(0, stored.pushed);
    }

    @Test
    public void signAndWatermarkOpenTheirScreensAndTheEditorReloadsOnReturn() throws Exception {
        int dir = 7007;
        ScanProcess sp = page(dir, 600, 800);
        HandleActivity a = fromFolder(dir, sp.id);
        shownPage(a, 0);
        a.findViewById(R.id.ll_sign).performClick();
        // The signature screen is started for result with request code 0, the watermark screen
        // below with 2; both get the page as a serialized ScanProcess.
        ShadowActivity.IntentForResult sign = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AddSignActivity.class.getName(), sign.intent.getComponent().getClassName());
        assertEquals(0, sign.requestCode);
        assertEquals(sp.id, ((ScanProcess) sign.intent.getSerializableExtra("EXTRA_SCANPROCESS")).id);
        a.findViewById(R.id.ll_water).performClick();
        ShadowActivity.IntentForResult water = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AddWaterActivity.class.getName(), water.intent.getComponent().getClassName());
        assertEquals(2, water.requestCode);
        assertEquals(sp.id, ((ScanProcess) water.intent.getSerializableExtra("EXTRA_SCANPROCESS")).id);
        // the signature screen stored a signed crop: on RESULT_OK the page is read again and repainted
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        ScanProcess signed = db.getById(sp.id);
        // This acts as the signature screen's output: the crop now points to a 300×400 picture.
        // The new row is put in folder dir + 100 so it does not join this folder and move the page
        // off index 0.
        signed.cropPath = page(dir + 100, 300, 400).originPath;
        db.updateProcess(signed);
        db.close();
        // Delivers RESULT_OK for the signature request, which makes the editor read the row again.
        shadowOf(a).receiveResult(sign.intent, Activity.RESULT_OK, new Intent());
        final RecyclerView pager = a.findViewById(R.id.pageRecyclerViewH);
        await(() -> {
            // The photo view's tag is checked for a Bitmap 300 wide: the new crop, not the
            // 600-wide original.
            Object shown = pager.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.photoView).getTag();
            return shown instanceof Bitmap && ((Bitmap) shown).getWidth() == 300;
        });
        a.findViewById(R.id.iv_close).performClick();
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        assertEquals("ACTION_HAS_HANDLED", sent.get(sent.size() - 1).getAction());
    }

    /** Taps the recognise button, then the menu row, then (for the kinds that ask) the first type. */
    private static ShadowActivity.IntentForResult recognise(HandleActivity a, int row, boolean asksType) throws Exception {
        // The recognise button opens a menu dialog whose ll_menu children are the modes, in row
        // order.
        a.findViewById(R.id.ll_ocr).performClick();
        Dialog menu = LaunchScreen.shownDialog();
        ((android.view.ViewGroup) menu.findViewById(R.id.ll_menu)).getChildAt(row).performClick();
        // Lets the menu's click work on the main looper run before the next dialog or started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        if (asksType) {
            // For kinds that ask, a second dialog lists the types, and its first row is chosen.
            final Dialog types = LaunchScreen.shownDialog();
            final RecyclerView list = types.findViewById(R.id.rcv);
            await(() -> list.findViewHolderForAdapterPosition(0) != null);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Getting the next started intent consumes it, so each call of this method sees only the
        // intent its own clicks started.
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(BDCropActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void recogniseOpensTheCropScreenWithTheModeAndKind() throws Exception {
        int dir = 7008;
        ScanProcess sp = page(dir, 600, 800);
        HandleActivity a = fromFolder(dir, sp.id);
        shownPage(a, 0);
        // The arrays are indexed by menu row. For example, row 3 must start the crop screen in
        // CARD mode with request code 5 and carry the chosen type under
        // BDCardActivity.enumTypeExtraKey. Rows 0 and 1 ask for no type.
        String[] modes = {"OCR", "TABLE", "OBJECT", "CARD", "RECEIPT"};
        int[] requests = {1, 3, 7, 5, 6};
        String[] kindKeys = {null, null, BDRecognizeActivity.EXTRA_ENUM_TYPE, BDCardActivity.enumTypeExtraKey,
                BDReceiptActivity.extraEnumType};
        for (int i = 0; i < modes.length; i++) {
            // Every round reuses the same editor; only the row and whether a type is asked change.
            ShadowActivity.IntentForResult r = recognise(a, i, kindKeys[i] != null);
            assertEquals(modes[i], r.intent.getStringExtra("EXTRA_ENUM_TYPE"));
            assertEquals(requests[i], r.requestCode);
            assertEquals(sp.id, r.intent.getIntExtra("EXTRA_INT_SCANPROCESS_ID", -1));
            if (kindKeys[i] != null) {
                assertNotNull(modes[i], r.intent.getStringExtra(kindKeys[i]));
            }
        }
    }

    /** The server's system parameters (quotas, VIP gates) cached, as after the app's start. */
    private static void sysParamsCached() throws Exception {
        // Both must hold: loadSysParams returns a non-null result and the KEY_BOL_SYS_LOADED
        // preference is set.
        await(() -> CloudApi.getInstance().loadSysParams(new ArrayList<String>(), false) != null
                && AppPrefs.getInstance().getBoolean("KEY_BOL_SYS_LOADED"));
    }

    @Test
    public void saveAsksForMembershipOnceThenExportsAndCounts() throws Exception {
        // Saving writes into the export directory, so storage permissions are granted up front.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Starting the count at -1: the first save tap only sends the user to the member offer and
        // leaves it at 0; the export that follows brings it to 1.
        AppPrefs.getInstance().putInt("KEY_INT_SNAPSHOT_COUNT", -1);
        // Put back to "0" by noFreeUses after this test.
        StandInServer.setSysParam("ADR_SINGLESHOT_SHOWVIP", "10");
        // Cached before the editor opens, so the save decision sees the "10" set just above.
        sysParamsCached();
        int dir = 7009;
        ScanProcess sp = page(dir, 600, 800);
        HandleActivity a = fromFolder(dir, sp.id);
        shownPage(a, 0);
        a.findViewById(R.id.iv_save).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent member = shadowOf(a).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("SAVE_PHOTO", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));
        assertEquals(0, AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT"));
        // Counted before the second tap, so exactly one new exported file is expected.
        final int exported = count(FileUtil.getExportDir());
        a.findViewById(R.id.iv_save).performClick();
        // the first save of a non-member shows the watermark tip; closing it saves
        await(() -> LaunchScreen.shownDialog() != null);
        LaunchScreen.shownDialog().findViewById(R.id.btn_cancel).performClick();
        await(() -> AppPrefs.getInstance().getInt("KEY_INT_SNAPSHOT_COUNT") == 1);
        await(() -> count(FileUtil.getExportDir()) == exported + 1);
    }

    private static int count(File dir) {
        // list() returns null when the directory is missing or unreadable, which counts as 0.
        String[] names = dir.list();
        return names == null ? 0 : names.length;
    }

    @Test
    public void shareOffersPdfToMembersAndZipsThePageForTheChooser() throws Exception {
        sysParamsCached();
        int dir = 7010;
        ScanProcess sp = page(dir, 600, 800);
        HandleActivity a = fromFolder(dir, sp.id);
        shownPage(a, 0);
        // PDF is for members: a new user is sent to the member offer
        a.findViewById(R.id.iv_share).performClick();
        ((android.view.ViewGroup) LaunchScreen.shownDialog().findViewById(R.id.ll_menu)).getChildAt(0).performClick();
        Intent member = shadowOf(a).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("SHARE_PDF", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));
        // ZIP: the page is packed into the temp dir and offered to the chooser
        final File zips = FileUtil.getTempDir(".zip");
        final int before = count(zips);
        a.findViewById(R.id.iv_share).performClick();
        ((android.view.ViewGroup) LaunchScreen.shownDialog().findViewById(R.id.ll_menu)).getChildAt(1).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Exactly one new archive in the temp .zip directory.
        assertEquals(before + 1, count(zips));
    }

    @Test
    public void previewShowsTheAlbumPictureOrClosesWhenItCannotBeRead() throws Exception {
        ScanProcess sp = page(7011, 600, 800);
        Intent intent = new Intent(app(), PicPreviewActivity.class).putExtra("path", sp.originPath);
        Activity shown = Robolectric.buildActivity(PicPreviewActivity.class, intent).setup().get();
        assertNotNull(((PhotoView) shown.findViewById(R.id.photoView)).getDrawable());
        shown.findViewById(R.id.iv_close).performClick();
        assertTrue(shown.isFinishing());
        // A path with ".missing" appended names no file, so the preview finishes during setup and
        // shows the "picture does not exist" toast.
        intent = new Intent(app(), PicPreviewActivity.class).putExtra("path", sp.originPath + ".missing");
        Activity missing = Robolectric.buildActivity(PicPreviewActivity.class, intent).setup().get();
        assertTrue(missing.isFinishing());
        // The toast uses a custom view, so its text is read from tv_message rather than from the
        // toast itself.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.tv_message);
        assertEquals(app().getString(R.string.customtoast_pic_not_exist), toast.getText().toString());
    }

    @Test
    public void cutScreenLetsTheUserDragACornerAndReturnsTheCroppedPage() throws Exception {
        ScanProcess sp = page(7012, 600, 800);
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        sp.points = new double[][]{{90, 80}, {90, 720}, {510, 720}, {510, 80}};
        db.updateCrop(sp);
        // Read back so the intent carries the row as stored, with its corners, as the crop screen
        // would pass it.
        sp = db.getById(sp.id);
        db.close();
        // as BDCropActivity's cut button starts it
        Intent intent = new Intent(app(), BDCutActivity.class);
        intent.putExtra("EXTRA_SCANPROCESS", sp);
        intent.putExtra("EXTRA_ENUM_TYPE", BDCutActivity.CropMode.BDCROP.name());
        // The crop view must be visible and laid out so it has a width to scale by and can take
        // touches.
        final Activity cut = Robolectric.buildActivity(BDCutActivity.class, intent).setup().visible().get();
        final IVCrop crop = cut.findViewById(R.id.cropIV);
        await(() -> crop.getCornerPoints() != null && crop.getWidth() > 0);
        assertEquals(90, crop.getCornerPoints()[0][0], 1);
        // drag the top-left corner to the picture's corner
        double k = crop.getWidth() / 600.0;
        long t = android.os.SystemClock.uptimeMillis();
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) (90 * k), (float) (80 * k), 0));
        // The drag ends at (-10, -10), outside the view; the stored corner ends at (0, 0), so the
        // move is held at the picture's edge.
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, -10f, -10f, 0));
        crop.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, -10f, -10f, 0));
        cut.findViewById(R.id.iv_ok).performClick();
        await(cut::isFinishing);
        // OK ends the screen with RESULT_OK and the updated page in the result intent.
        assertEquals(Activity.RESULT_OK, shadowOf(cut).getResultCode());
        ScanProcess returned = (ScanProcess) shadowOf(cut).getResultIntent().getSerializableExtra("EXTRA_SCANPROCESS");
        ScanProcess stored = row(sp.id);
        assertEquals(0, stored.points[0][0], 1);
        assertEquals(0, stored.points[0][1], 1);
        // The bottom-right corner keeps x = 510: only the dragged corner moved.
        assertEquals(510, stored.points[2][0], 1);
        assertEquals(returned.cropPath, stored.cropPath);
        assertTrue(isJpeg(stored.cropPath));
    }
}
