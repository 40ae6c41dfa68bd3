/*
 * Robolectric tests that drive the page editor through signatures, a text watermark, ZIP and PDF
 * sharing, app sharing, the messaging SDK's reply and an album pick. Before each test,
 * freshInstall clears the identity and loaded flags, grants permissions, empties FileProvider's
 * root cache and loads parameters and a new account from StandInServer. Pages are inserted
 * straight into ScanDatabase and opened as the camera does. Screens started for a result are built
 * with start(), and their results are handed back with receiveResult. Membership gates are checked
 * twice: first as a non-member expecting MemberActivity with an order-from tag, then again after
 * becomeMember.
 */
package com.obvetro.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.graphics.drawable.BitmapDrawable;
import android.widget.TextView;

import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.stub.StandInServer;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.model.ShareContent;
import com.obvetro.scanner.ui.AddSignActivity;
import com.obvetro.scanner.ui.QQShareActivity;
import com.obvetro.scanner.ui.WoActivity;
import com.obvetro.scanner.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.obvetro.scanner.ui.AddWaterActivity;
import com.obvetro.scanner.ui.CropActivity;
import com.obvetro.scanner.ui.HandleActivity;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.ui.SignActivity;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.FileUtil;
import com.obvetro.scanner.widget.sticker.StickerItem;
import com.obvetro.scanner.widget.sticker.StickerView;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 80-89: signature stamps, text watermark, PDF/ZIP, social share, WeChat callback, watermark upsell. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SignSharePdfTest {
    /**
     * Granted to the application before every test.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /** The operator's free uses back at the stand-in data's 0, after a test that gave some. */
    @After
    public void noFreeUses() throws Exception {
        // Only the save-offer test raises this parameter; resetting it after every test keeps it
        // from reaching the others.
        StandInServer.setSysParam("ADR_SINGLESHOT_SHOWVIP", "0");
    }

    /** A fresh install on a new device: no device id, account or system parameters yet (AppPrefs outlives one test). */
    @Before
    public void freshInstall() {
        // Clearing the ids and loaded flags makes the loads below behave as first loads on a new
        // device.
        AppPrefs prefs = AppPrefs.getInstance();
        prefs.putString("KEY_STR_UUID", "");
        prefs.putString("KEY_STR_USERID", "");
        prefs.putBoolean("KEY_BOL_ACC_LOADED", false);
        prefs.putBoolean("KEY_BOL_SYS_LOADED", false);
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // FileProvider keeps its roots in a static cache; each test has new app folders
        try {
            // The field is looked up by name through reflection; if it cannot be found, the test
            // fails with an AssertionError instead of running with roots from an earlier test.
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // what the launcher does on the way in: system parameters and the (new) account
        CloudApi.getInstance().loadSysParams(new ArrayList<String>(), false);
        loadAccount();
    }

    private static void loadAccount() {
        // Calls loadAccount until the loaded flag is set, at most 100 times with no looper idling
        // in between, then fails the test if it never was set.
        for (int i = 0; i < 100 && !AppPrefs.getInstance().getBoolean("KEY_BOL_ACC_LOADED"); i++) {
            CloudApi.getInstance().loadAccount(new ArrayList<String>(), false);
        }
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_ACC_LOADED"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until cond holds (background threads get time too). */
    private static void await(java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // 1200 passes of 100 ms looper time plus a 50 ms real sleep give about 60 s of real
        // waiting before the timeout.
        for (int i = 0; i < 1200; i++) {
            idle(100);
            if (cond.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The user becomes a member (a test's own call on the server); the app reads the account again. */
    private static void becomeMember() {
        // Membership is granted on the server for the current user id; clearing the flag makes
        // loadAccount run again and pick it up.
        StandInServer.grantMembership(AppPrefs.getInstance().getString("KEY_STR_USERID"), 30);
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
        loadAccount();
    }

    /** A page of the camera workspace whose original is the given picture. */
    private static ScanProcess page(Bitmap picture) throws Exception {
        // The picture is stored in .origin under a nanoTime name, and the row gets only an origin
        // path, so the editor starts from the original.
        File origin = new File(FileUtil.getAppDir(".origin"), System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(origin);
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ScanProcess sp = new ScanProcess(0);
        sp.originPath = origin.getAbsolutePath();
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        db.insert(sp);
        db.close();
        return sp;
    }

    private static Bitmap paper(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A white background means countDark counts only what the app draws onto the page.
        b.eraseColor(Color.WHITE);
        return b;
    }

    /** The page editor as the camera's thumbnail opens it. */
    private static HandleActivity editor(ScanProcess sp) {
        Intent intent = new Intent(app(), HandleActivity.class);
        // The extras match what the camera's thumbnail sends: the origin class name, the row id
        // and dirId 0.
        intent.putExtra("origin", "com.obvetro.scanner.ui.CameraActivity");
        intent.putExtra("id", sp.id);
        intent.putExtra("dirId", 0);
        HandleActivity handle = Robolectric.buildActivity(HandleActivity.class, intent).setup().get();
        // 500 ms of looper time lets the editor load the page before the test taps it.
        idle(500);
        return handle;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) {
        try {
            // Builds whatever activity the intent names and gives it 300 ms of looper time; an
            // unknown class becomes an AssertionError.
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T a = Robolectric.buildActivity(c, intent).setup().get();
            idle(300);
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Taps the row of the menu under root whose text is text. */
    private static void tapRow(View root, String text) {
        View v = find(root, text);
        assertNotNull("no row " + text, v);
        // Climbs from the matched TextView to the nearest ancestor with a click listener, so a
        // label inside a clickable row fires the row's listener.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle(300);
    }

    private static View find(View v, String text) {
        // Depth-first search that returns the first TextView whose text equals text exactly;
        // contentEquals compares with the CharSequence, so styled text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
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

    private static View dialogRoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        // Returns the latest dialog's decor view, so lookups cover the whole dialog window.
        return d.getWindow().getDecorView();
    }

    private static void touch(View v, float... xy) {
        long t = SystemClock.uptimeMillis();
        // n pairs give n + 1 events: DOWN at the first point, MOVE at points 1 to n − 1, then UP
        // at the last point again. Three pairs give DOWN, MOVE, MOVE, UP; one pair gives DOWN then
        // UP at one spot, which is a tap. At least one pair is needed.
        int n = xy.length / 2;
        for (int i = 0; i <= n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            int j = Math.min(i, n - 1);
            // Events are 20 ms apart and all share the down time t.
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, xy[2 * j], xy[2 * j + 1], 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        idle(100);
    }

    /** Forgets the activities started so far. */
    private static void clearStarted(Activity a) {
        // Drains the started-activity queue, so the next getNextStartedActivity returns only what
        // the following step starts.
        while (shadowOf(a).getNextStartedActivity() != null) {
            // drop
        }
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    private static int countDark(Bitmap b) {
        int n = 0;
        for (int p : pixels(b)) {
            // A pixel counts as dark when it is nearly opaque and every channel is under 100; a
            // transparent pixel is never counted, whatever its colour.
            if (Color.alpha(p) > 200 && Color.red(p) < 100 && Color.green(p) < 100 && Color.blue(p) < 100) {
                n++;
            }
        }
        return n;
    }

    private static int count(RecyclerView rv) {
        return rv.getAdapter().getItemCount();
    }

    @Test
    public void signaturesFromPadAndCameraAreStampedIntoThePage() throws Exception {
        // A blank 600×800 page; later checks rely on its width and on its original staying free of
        // dark pixels.
        ScanProcess sp = page(paper(600, 800));
        HandleActivity handle = editor(sp);
        handle.findViewById(R.id.ll_sign).performClick();
        ShadowActivity.IntentForResult toSign = shadowOf(handle).getNextStartedActivityForResult();
        assertEquals(AddSignActivity.class.getName(), toSign.intent.getComponent().getClassName());
        // The sign screen is started with request code 0 and opens with an empty library.
        assertEquals(0, toSign.requestCode);
        AddSignActivity addSign = start(toSign.intent);
        RecyclerView tiles = addSign.findViewById(R.id.rcv);
        assertEquals(0, count(tiles));

        // a new signature from the handwriting pad
        addSign.findViewById(R.id.tv_add).performClick();
        // tapRow picks the handwriting entry in the add menu by its label.
        tapRow(dialogRoot(), addSign.getString(R.string.complete_handwrite));
        ShadowActivity.IntentForResult toPad = shadowOf(addSign).getNextStartedActivityForResult();
        // The pad is started for a result with request code 3.
        assertEquals(3, toPad.requestCode);
        SignActivity pad = start(toPad.intent);
        // Five points drawn as one stroke across the pad view.
        touch(pad.findViewById(R.id.gestureSignatureView), 100, 100, 200, 160, 300, 120, 400, 180, 500, 140);
        pad.findViewById(R.id.iv_ok).performClick();
        assertTrue(pad.isFinishing());
        Intent padResult = shadowOf(pad).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        // The pad saves a PNG in the app's .sign folder and returns its path.
        File padPng = new File(padResult.getStringExtra("path"));
        assertEquals(FileUtil.getAppDir(".sign"), padPng.getParentFile());
        Bitmap padSign = BitmapFactory.decodeFile(padPng.getAbsolutePath());
        assertTrue(countDark(padSign) > 0);
        // The pad image has ink and a fully transparent corner, so only the stroke shows when it
        // is stamped.
        assertEquals(0, Color.alpha(padSign.getPixel(0, 0)));
        // Delivering the pad's result adds its PNG as the first tile.
        shadowOf(addSign).receiveResult(toPad.intent, Activity.RESULT_OK, padResult);
        assertEquals(1, count(tiles));

        // a new signature from the camera: the device's camera writes a picture of ink on paper
        addSign.findViewById(R.id.tv_add).performClick();
        tapRow(dialogRoot(), addSign.getString(R.string.complete_takepic_sign));
        ShadowActivity.IntentForResult toCamera = shadowOf(addSign).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, toCamera.intent.getAction());
        Bitmap photo = paper(800, 600);
        Paint ink = new Paint();
        ink.setColor(Color.rgb(20, 20, 60));
        ink.setStrokeWidth(14);
        new Canvas(photo).drawLine(150, 300, 650, 260, ink);
        // The test acts as the camera: it writes a JPEG with a dark line to the EXTRA_OUTPUT uri
        // the app supplied, then returns RESULT_OK with no data.
        OutputStream camera = app().getContentResolver().openOutputStream(
                (Uri) toCamera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        photo.compress(Bitmap.CompressFormat.JPEG, 95, camera);
        camera.close();
        shadowOf(addSign).receiveResult(toCamera.intent, Activity.RESULT_OK, null);
        // The captured photo goes through CropActivity before it becomes a signature.
        ShadowActivity.IntentForResult toCrop = shadowOf(addSign).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), toCrop.intent.getComponent().getClassName());
        CropActivity crop = start(toCrop.intent);
        crop.findViewById(R.id.btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(addSign).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals(2, count(tiles));
        File[] pngs = FileUtil.getAppDir(".sign").listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(2, pngs.length);
        // Of the two PNGs in .sign, the one that is not the pad's is the camera signature.
        File camPng = pngs[0].equals(padPng) ? pngs[1] : pngs[0];
        Bitmap camSign = BitmapFactory.decodeFile(camPng.getAbsolutePath());
        // The camera signature has an alpha channel: its paper becomes transparent while the ink
        // stays dark.
        assertTrue(camSign.hasAlpha());
        assertTrue(countDark(camSign) > 0);
        assertEquals(0, Color.alpha(camSign.getPixel(5, 5)));

        // place both, move and scale the first, delete the second
        idle(300);
        // The tile list is measured and laid out by hand so that getChildAt returns its tiles.
        tiles.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        tiles.layout(0, 0, 1080, tiles.getMeasuredHeight());
        StickerView stickers = addSign.findViewById(R.id.sticker);
        tiles.getChildAt(0).performClick();
        // After the first tile click the bank holds one sticker, so its first value is that
        // sticker.
        StickerItem first = stickers.getBank().values().iterator().next();
        RectF f = new RectF(first.frame);
        // Drags from the sticker's centre by (+200, +300) over three points; the frame's centre x
        // must follow to within 1 px.
        touch(stickers, f.centerX(), f.centerY(), f.centerX() + 100, f.centerY() + 150, f.centerX() + 200, f.centerY() + 300);
        assertEquals(f.centerX() + 200, first.frame.centerX(), 1);
        float width = first.frame.width();
        RectF rot = new RectF(first.rotateHit);
        // Dragging the rotate handle outwards by (+60, +40) enlarges the sticker, seen as a wider
        // frame.
        touch(stickers, rot.centerX(), rot.centerY(), rot.centerX() + 30, rot.centerY() + 20, rot.centerX() + 60, rot.centerY() + 40);
        assertTrue(first.frame.width() > width);
        tiles.getChildAt(1).performClick();
        assertEquals(2, stickers.getBank().size());
        StickerItem second = null;
        for (StickerItem s : stickers.getBank().values()) {
            if (s != first) {
                second = s;
            }
        }
        // A one-point touch on the delete area is a tap, and it removes the second sticker.
        touch(stickers, second.deleteHit.centerX(), second.deleteHit.centerY());
        assertEquals(1, stickers.getBank().size());

        // complete: a non-member is offered the membership; a member gets the stamped page
        clearStarted(addSign);
        addSign.findViewById(R.id.ll_complete).performClick();
        Intent member = shadowOf(addSign).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("SIGNATURE", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));
        // The non-member stays on the screen; the click after becomeMember is the one that
        // finishes it.
        assertTrue(!addSign.isFinishing());
        becomeMember();
        addSign.findViewById(R.id.ll_complete).performClick();
        assertTrue(addSign.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(addSign).getResultCode());
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        ScanProcess stored = db.queryProcess(sp.id);
        db.close();
        assertNotNull(stored.cropPath);
        // The page records one sign, the pad signature from tile 0, because the camera sticker was
        // deleted.
        assertEquals(1, stored.signs.size());
        assertEquals(padPng.getAbsolutePath(), stored.signs.get(0).path);
        Bitmap stamped = BitmapFactory.decodeFile(stored.cropPath);
        // The stamped crop keeps the page's 600 px width and carries more than 100 dark pixels,
        // while the origin file still has none.
        assertEquals(600, stamped.getWidth());
        assertTrue(countDark(stamped) > 100);
        assertEquals(0, countDark(BitmapFactory.decodeFile(sp.originPath)));

        // the library, opened again, lists both signatures (not the page's sign record)
        AddSignActivity again = start(toSign.intent);
        assertEquals(2, count((RecyclerView) again.findViewById(R.id.rcv)));
    }
    @Test
    public void textWatermarkIsTiledOverThePageAndSyncedForMembers() throws Exception {
        ScanProcess sp = page(paper(600, 800));
        HandleActivity handle = editor(sp);
        handle.findViewById(R.id.ll_water).performClick();
        ShadowActivity.IntentForResult toWater = shadowOf(handle).getNextStartedActivityForResult();
        // The watermark screen is started for a result with request code 2.
        assertEquals(2, toWater.requestCode);
        final AddWaterActivity water = start(toWater.intent);
        water.findViewById(R.id.tv_add).performClick();
        View input = dialogRoot();
        ((EditText) input.findViewById(R.id.et_input)).setText("CONFIDENTIAL");
        input.findViewById(R.id.tv_ok).performClick();
        final ImageView preview = water.findViewById(R.id.iv_pic);
        // Waits until the preview holds a bitmap as wide as the 600 px page.
        await(() -> preview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() == 600);

        clearStarted(water);
        water.findViewById(R.id.ll_complete).performClick();
        Intent member = shadowOf(water).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        // A non-member's complete click starts MemberActivity with OTHER and leaves the screen
        // open.
        assertEquals("OTHER", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));
        assertTrue(!water.isFinishing());

        becomeMember();
        water.findViewById(R.id.ll_complete).performClick();
        assertTrue(water.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(water).getResultCode());
        // For a member, completion starts HandleService with type extra 3, and the watermarked
        // page is read from handlePath.
        Intent sync = shadowOf(app()).getNextStartedService();
        assertEquals(HandleService.class.getName(), sync.getComponent().getClassName());
        assertEquals(3, sync.getIntExtra("type", 0));
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        ScanProcess stored = db.queryProcess(sp.id);
        db.close();
        Bitmap marked = BitmapFactory.decodeFile(stored.handlePath);
        assertEquals(600, marked.getWidth());
        // faint grey text rows, slanted upwards: a row's letters rise from left to right
        int[] top = new int[2], bottom = new int[2];
        // Every pixel with red strictly between 150 and 240 counts as faint grey and is tallied by
        // quadrant: y < 400 selects top or bottom, x < 300 selects slot 0 or 1, so (450, 100) adds
        // to top[1].
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 600; x++) {
                int p = marked.getPixel(x, y);
                if (Color.red(p) < 240 && Color.red(p) > 150) {
                    (y < 400 ? top : bottom)[x < 300 ? 0 : 1]++;
                }
            }
        }
        // Grey in all four quadrants shows the text is tiled over the whole page; zero dark pixels
        // shows it stays faint.
        assertTrue(top[0] > 0 && top[1] > 0 && bottom[0] > 0 && bottom[1] > 0);
        assertEquals(0, countDark(marked));
    }

    @Test
    public void pageIsSharedAsZipAndAsA4PdfWithTheWatermarkBandForNonMembers() throws Exception {
        ScanProcess sp = page(paper(600, 800));
        HandleActivity handle = editor(sp);

        // original quality needs membership; a non-member is offered the watermark removal
        clearStarted(handle);
        handle.findViewById(R.id.iv_share).performClick();
        View sheet = dialogRoot();
        // For a non-member the share sheet shows the watermark hint.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.ll_waterHint).getVisibility());
        // Choosing original quality and then ZIP sends a non-member to membership tagged
        // SUPER_QUALITY, without sharing anything.
        sheet.findViewById(R.id.tv_origin).performClick();
        tapRow(sheet, handle.getString(R.string.share_as_zip));
        assertEquals("SUPER_QUALITY", shadowOf(handle).getNextStartedActivity().getStringExtra("EXTRA_STRING_ORDER_FROM"));

        // ZIP of the page's picture (HD, the preset the sheet starts with)
        handle.findViewById(R.id.iv_share).performClick();
        tapRow(dialogRoot(), handle.getString(R.string.share_as_zip));
        // The shared ZIP holds one entry, and that entry decodes as an image.
        File zip = sharedFile(handle);
        java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip);
        assertEquals(1, z.size());
        assertTrue(BitmapFactory.decodeStream(z.getInputStream(z.entries().nextElement())).getWidth() > 0);
        z.close();

        // PDF needs membership (ADR_PDF_IS_VIP=1)
        clearStarted(handle);
        handle.findViewById(R.id.iv_share).performClick();
        tapRow(dialogRoot(), handle.getString(R.string.share_as_pdf));
        Intent member = shadowOf(handle).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("SHARE_PDF", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));

        // where the operator makes PDF free, a non-member's PDF carries the band (code + text images)
        StandInServer.setSysParam("ADR_PDF_IS_VIP", "0");
        try {
            // The loaded flag is cleared so the app's parameters count as not yet loaded; the
            // finally block restores 1 even if an assertion fails.
            AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
            handle.findViewById(R.id.iv_share).performClick();
            tapRow(dialogRoot(), handle.getString(R.string.share_as_pdf));
            com.lowagie.text.pdf.PdfReader pdf = new com.lowagie.text.pdf.PdfReader(
                    new java.io.FileInputStream(sharedFile(handle)));
            assertEquals(1, pdf.getNumberOfPages());
            // 595 × 842 points is the A4 page size.
            assertEquals(595, pdf.getPageSize(1).getWidth(), 1);
            assertEquals(842, pdf.getPageSize(1).getHeight(), 1);
            // At least three image objects: the page, plus the band's code image and text image.
            assertTrue(images(pdf) >= 3);
        } finally {
            StandInServer.setSysParam("ADR_PDF_IS_VIP", "1");
        }

        // a member's PDF: the page alone
        becomeMember();
        handle.findViewById(R.id.iv_share).performClick();
        tapRow(dialogRoot(), handle.getString(R.string.share_as_pdf));
        com.lowagie.text.pdf.PdfReader plain = new com.lowagie.text.pdf.PdfReader(
                new java.io.FileInputStream(sharedFile(handle)));
        assertEquals(1, plain.getNumberOfPages());
        assertEquals(842, plain.getPageSize(1).getHeight(), 1);
        // Without the band, the page image is the only image on the page.
        assertEquals(1, images(plain));
    }

    private static int images(com.lowagie.text.pdf.PdfReader pdf) {
        // Counts the keys of the first page's XObject resource dictionary, one per image object
        // placed there.
        com.lowagie.text.pdf.PdfDictionary res = pdf.getPageN(1).getAsDict(com.lowagie.text.pdf.PdfName.RESOURCES);
        return res.getAsDict(com.lowagie.text.pdf.PdfName.XOBJECT).getKeys().size();
    }

    /** Waits for the share chooser a started and reads the file it hands on. */
    private static File sharedFile(final Activity a) throws Exception {
        // A one-element array lets the lambda store the chooser it finds.
        final Intent[] chooser = new Intent[1];
        await(() -> {
            // Other started activities are taken off the queue and skipped until a chooser
            // appears.
            Intent i = shadowOf(a).getNextStartedActivity();
            if (i != null && Intent.ACTION_CHOOSER.equals(i.getAction())) {
                chooser[0] = i;
            }
            return chooser[0] != null;
        });
        // The chooser wraps an ACTION_SEND intent. Its EXTRA_STREAM uri is read through the
        // content resolver and copied to a temp file, so callers can parse it as a plain file.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File copy = File.createTempFile("shared", ".bin");
        java.io.InputStream in = app().getContentResolver().openInputStream(uri);
        java.nio.file.Files.copy(in, copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        in.close();
        return copy;
    }

    @Test
    public void removeWatermarkOfferOpensMembershipAndClosesOnPayment() throws Exception {
        // The parameter is set to 10 and the loaded flag cleared before the editor opens;
        // noFreeUses sets it back to 0.
        StandInServer.setSysParam("ADR_SINGLESHOT_SHOWVIP", "10");
        AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", false);
        ScanProcess sp = page(paper(600, 800));
        HandleActivity handle = editor(sp);
        // the first save of a non-member offers the membership; the next one shows the watermark offer
        clearStarted(handle);
        handle.findViewById(R.id.iv_save).performClick();
        idle(500);
        // The first save by a non-member starts MemberActivity.
        assertEquals(MemberActivity.class.getName(), shadowOf(handle).getNextStartedActivity().getComponent().getClassName());
        handle.findViewById(R.id.iv_save).performClick();
        idle(500);
        // The second save shows the offer dialog, which has a close area and an OK button.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        assertNotNull(offer.findViewById(R.id.rl_close_click));
        offer.findViewById(R.id.btn_ok).performClick();
        // The membership intent is read from the application's started-activity queue.
        Intent member = shadowOf(app()).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("PHOTO_REMOVE_WATERMARK", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));
        // The offer stays open while the membership screen is shown.
        assertTrue(offer.isShowing());
        // MemberActivity announces a paid order
        app().sendBroadcast(new Intent(MemberActivity.actionPaySuc));
        idle(500);
        assertTrue(!offer.isShowing());
        // and the save goes on
        final String saved = app().getString(R.string.customtoast_save_suc);
        // Polls the latest toast until its view contains the save-success text.
        await(() -> {
            android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
            return t != null && t.getView() != null && texts(t.getView()).contains(saved);
        });
    }
    /** Text of every TextView under v, joined. */
    private static String texts(View v) {
        // A TextView ends the walk with its text and a newline; other view groups recurse into
        // their children in order.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "\n";
        }
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                b.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return b.toString();
    }

    /** The sheet opens once the share link is loaded in the background. */
    private static View shareSheet() throws Exception {
        // Waits for a showing popup window and returns its content view.
        await(() -> shadowOf(app()).getLatestPopupWindow() != null && shadowOf(app()).getLatestPopupWindow().isShowing());
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void shareAppGoesThroughQqStandInAndReportsWeChatMissing() throws Exception {
        // 1000 ms of looper time lets the screen load before the share row is tapped.
        Activity wo = start(new Intent(app(), WoActivity.class));
        idle(1000);
        // QQ friend: QQShareActivity gets the type and the content, the QQ stand-in answers "not installed"
        clearStarted(wo);
        tapRow(wo.getWindow().getDecorView(), wo.getString(R.string.wo_share));
        tapRow(shareSheet(), wo.getString(R.string.share_qq));
        Intent toQq = shadowOf(wo).getNextStartedActivity();
        assertEquals(QQShareActivity.class.getName(), toQq.getComponent().getClassName());
        // The share screen receives shareType 0 and a ShareContent with the share image url and a
        // non-empty image file.
        assertEquals(0, toQq.getIntExtra("shareType", -1));
        ShareContent content = (ShareContent) toQq.getSerializableExtra("shareContent");
        assertEquals("http://site.example/share.png", content.shareUrl);
        assertTrue(new File(content.imagePath).length() > 0);
        Activity qq = start(toQq);
        // The share activity finishes at once, and the failure dialog names the share_qq label.
        assertTrue(qq.isFinishing());
        idle(300);
        assertTrue(texts(dialogRoot()).contains(wo.getString(R.string.share_failure, wo.getString(R.string.share_qq))));

        // WeChat friend: the real OpenSDK finds no WeChat, so nothing starts and the same message names WeChat
        clearStarted(wo);
        tapRow(wo.getWindow().getDecorView(), wo.getString(R.string.wo_share));
        tapRow(shareSheet(), wo.getString(R.string.share_wechat));
        // No activity starts for this target, and the failure message names the share_wechat
        // label.
        assertEquals(null, shadowOf(wo).getNextStartedActivity());
        assertTrue(texts(dialogRoot()).contains(wo.getString(R.string.share_failure, wo.getString(R.string.share_wechat))));

        // copy link: the text and the link go to the clipboard
        tapRow(wo.getWindow().getDecorView(), wo.getString(R.string.wo_share));
        tapRow(shareSheet(), wo.getString(R.string.share_copy));
        android.content.ClipboardManager clip = (android.content.ClipboardManager) app().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        // The clipboard text must include the titleUrl of the ShareContent captured in the first
        // step.
        assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().contains(content.titleUrl));
    }

    /** WeChat's answer reaches WXEntryActivity through the OpenSDK's own channel; it goes on as the broadcast. */
    @Test
    public void weChatAnswerIsPassedOnAsTheShareResultBroadcast() throws Exception {
        // Each pass packs a response with its code and a transaction name into a bundle and sends
        // it to WXEntryActivity through MMessageActV2. It then builds the activity from the intent
        // that send started. The last broadcast must carry the matching reason: empty for ERR_OK,
        // share_cancel for ERR_USER_CANCEL.
        int[] codes = {SendMessageToWX.Resp.ErrCode.ERR_OK, SendMessageToWX.Resp.ErrCode.ERR_USER_CANCEL};
        String[] reasons = {"", app().getString(R.string.share_cancel)};
        for (int i = 0; i < codes.length; i++) {
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = codes[i];
            resp.transaction = "t" + i;
            android.os.Bundle bundle = new android.os.Bundle();
            resp.toBundle(bundle);
            bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
            MMessageActV2.Args args = new MMessageActV2.Args();
            args.targetPkgName = app().getPackageName();
            args.targetClassName = WXEntryActivity.class.getName();
            args.bundle = bundle;
            MMessageActV2.send(app(), args);
            Intent fromWeChat = shadowOf(app()).getNextStartedActivity();
            Activity entry = start(fromWeChat);
            assertTrue(entry.isFinishing());
            List<Intent> sent = shadowOf(app()).getBroadcastIntents();
            // Only the latest broadcast is checked, so the earlier pass's broadcast does not
            // interfere.
            Intent result = sent.get(sent.size() - 1);
            assertEquals(WXEntryActivity.SHARE_RESULT_ACTION, result.getAction());
            assertEquals(reasons[i], result.getStringExtra("reason"));
        }
    }
    /** Job 84 from the signature screen: the album lists "all photos" and the folders; the pick goes through the crop. */
    @Test
    public void albumSignatureListsAllPhotosAndComesThroughTheCrop() throws Exception {
        // the device's camera app has put a photo into the media store
        Bitmap ink = paper(400, 300);
        Paint pen = new Paint();
        pen.setStrokeWidth(10);
        new Canvas(ink).drawLine(50, 150, 350, 120, pen);
        android.content.ContentValues row = new android.content.ContentValues();
        row.put(MediaStore.Images.Media.DISPLAY_NAME, "ink.jpg");
        row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // The row is filed under DCIM/Camera, and its DATA column gives the file path the crop
        // screen must later receive.
        row.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera");
        row.put(MediaStore.Images.Media.WIDTH, 400);
        row.put(MediaStore.Images.Media.HEIGHT, 300);
        Uri stored = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        OutputStream out = app().getContentResolver().openOutputStream(stored);
        ink.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        android.database.Cursor c = app().getContentResolver().query(stored, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        c.moveToFirst();
        File photo = new File(c.getString(0));
        c.close();

        HandleActivity handle = editor(page(paper(600, 800)));
        handle.findViewById(R.id.ll_sign).performClick();
        AddSignActivity addSign = start(shadowOf(handle).getNextStartedActivityForResult().intent);
        addSign.findViewById(R.id.tv_add).performClick();
        tapRow(dialogRoot(), addSign.getString(R.string.complete_album_sign));
        ShadowActivity.IntentForResult toAlbum = shadowOf(addSign).getNextStartedActivityForResult();
        // The album is started for a result with request code 1.
        assertEquals(1, toAlbum.requestCode);
        final Activity album = start(toAlbum.intent);
        final android.widget.ListView dirs = album.findViewById(R.id.lv_directories);
        final android.widget.GridView grid = album.findViewById(R.id.gv_content);
        await(() -> dirs.getAdapter() != null && grid.getAdapter() != null);
        // The album must list exactly two directory entries, the first labelled album_title.
        assertEquals(2, dirs.getAdapter().getCount());
        assertTrue(texts(dirs.getAdapter().getView(0, null, dirs)).contains(album.getString(R.string.album_title)));
        View cell = grid.getAdapter().getView(0, null, grid);
        // Selecting the first grid cell and tapping send makes the album return RESULT_OK with the
        // pick.
        cell.findViewById(R.id.rl_select).performClick();
        album.findViewById(R.id.tv_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());

        shadowOf(addSign).receiveResult(toAlbum.intent, Activity.RESULT_OK, shadowOf(album).getResultIntent());
        ShadowActivity.IntentForResult toCrop = shadowOf(addSign).getNextStartedActivityForResult();
        // The album pick reaches the crop screen as the photo's file path.
        assertEquals(photo.getAbsolutePath(), toCrop.intent.getStringExtra("path"));
        CropActivity crop = start(toCrop.intent);
        crop.findViewById(R.id.btn_ok).performClick();
        shadowOf(addSign).receiveResult(toCrop.intent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertEquals(1, count((RecyclerView) addSign.findViewById(R.id.rcv)));
        File[] pngs = FileUtil.getAppDir(".sign").listFiles((d, n) -> n.endsWith(".png"));
        assertEquals(1, pngs.length);
        // The saved signature PNG is transparent near its corner, as the camera signature is.
        assertEquals(0, Color.alpha(BitmapFactory.decodeFile(pngs[0].getAbsolutePath()).getPixel(3, 3)));
    }
}
