/*
 * Robolectric tests that drive the folder browser, the search screen and the move/copy screen
 * against a real ScanDatabase, then check database rows, started services, broadcasts and started
 * activities. Each test first seeds rows with seed (jpeg supplies the page images) and only then
 * opens a screen, because the list loads when the screen starts. Screens run through start or
 * folder, and await pumps the main looper until a condition holds. names, item, choose and input
 * stand in for taps and typing. The database, the preferences and the service queue persist across
 * helper calls within a test, while @Before resets the preferences.
 */
package com.obvetro.scanner;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.host.LaunchScreen;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.stub.StandInServer;
import com.obvetro.scanner.ui.CameraActivity;
import com.obvetro.scanner.ui.FolderActivity;
import com.obvetro.scanner.ui.HandleActivity;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.ui.MoveOrCopyActivity;
import com.obvetro.scanner.ui.PuzzleActivity;
import com.obvetro.scanner.ui.SearchFileActivity;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.FileUtil;

import org.junit.Before;
import org.junit.BeforeClass;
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
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 34-45: the folder browser, its actions, search, and move/copy over ScanDatabase. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class FolderTest {

    @BeforeClass
    public static void server() throws Exception {
        StandInServer.start();
    }

    /**
     * Puts the list order back to 0, which sorts newest first, and clears the open-folder-first
     * flag, so a test that changes either does not leak into the next one; storage permissions are
     * granted so the screens can read and write the seeded images.
     */
    @Before
    public void prefs() throws Exception {
        com.obvetro.scanner.host.FreshInstall.reset();
        AppPrefs.getInstance().putInt("KEY_INT_ORDER", 0);
        AppPrefs.getInstance().putBoolean("KEY_BOL_OPEN_FOLD_FIRST", false);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /* seeding and reading the database */

    private static String jpeg(String name, int color) throws Exception {
        // Writes a 60x40 solid-colour JPEG at quality 90 into the app files directory and returns
        // its absolute path; calling it again with the same name overwrites the file.
        File f = new File(app().getFilesDir(), name + ".jpg");
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream os = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
        return f.getAbsolutePath();
    }

    /** A folder (image null) or page row under parent, outside the camera workspace. */
    private static ScanProcess seed(int parent, String name, long createTime, String image) {
        // Each helper opens and closes its own connection, so no connection stays open between a
        // helper call and the screen under test.
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        ScanProcess sp = new ScanProcess(parent);
        sp.name = name;
        sp.createTime = createTime;
        // A null image marks the row as a folder (directory 1); otherwise it is a page whose
        // origin and crop paths both point at the image.
        sp.directory = image == null ? 1 : 0;
        sp.originPath = image;
        sp.cropPath = image;
        db.insert(sp);
        // updateWorkspace reads sp.id right after insert, so the insert must leave the new id on
        // sp; later seeds also pass that id as their parent.
        db.updateWorkspace(sp.id, 1);
        // Hands back the row unselected, whatever state the insert left on it.
        sp.checked = false;
        db.close();
        return sp;
    }

    /**
     * Reads one row fresh from the database; the delete test relies on it returning null once the
     * row is gone.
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

    private static List<ScanProcess> children(int parent) {
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        try {
            return db.queryChildren(parent);
        } finally {
            db.close();
        }
    }

    /* running the screens */

    private static void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 150 times, each round advancing the main looper 100 ms of virtual time and
        // then sleeping 40 ms of real time so background threads can post their results. The
        // condition therefore gets about 15 s of looper time and 6 s of wall time before the
        // AssertionError.
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            Thread.sleep(40);
        }
        throw new AssertionError("condition not met");
    }

    private static <T extends Activity> T start(Class<T> cls, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume; the extra 300 ms idle lets
        // work posted during startup run before the caller looks at views.
        T a = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return a;
    }

    private static FolderActivity folder(int parentId) throws Exception {
        Intent intent = new Intent(app(), FolderActivity.class).putExtra("EXTRA_INT_PARENTID", parentId);
        final FolderActivity a = start(FolderActivity.class, intent);
        // The path title is filled in asynchronously, so a non-empty title is taken as the sign
        // that the folder has loaded.
        await(() -> !((TextView) a.findViewById(R.id.tv_all_doc)).getText().toString().isEmpty());
        return a;
    }

    /** The names shown by the list, in order. */
    private static List<String> names(Activity a) {
        RecyclerView rcv = a.findViewById(R.id.rcv);
        // Lays the list out exactly 1080 by 5000 px so every row of these small lists gets a bound
        // view holder; a position with no holder still appears in the result, as null, which keeps
        // indices aligned with adapter positions.
        rcv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rcv.layout(0, 0, 1080, 5000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rcv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rcv.findViewHolderForAdapterPosition(i);
            out.add(h == null ? null : ((TextView) h.itemView.findViewById(R.id.tv_name)).getText().toString());
        }
        return out;
    }

    private static View item(Activity a, String name) {
        RecyclerView rcv = a.findViewById(R.id.rcv);
        // The failure message calls names again, so the list is remeasured even when the lookup
        // succeeds.
        int i = names(a).indexOf(name);
        assertTrue(name + " not listed in " + names(a), i >= 0);
        return rcv.findViewHolderForAdapterPosition(i).itemView;
    }

    private static TextView withText(View root, String text) {
        // Depth-first search in child order for a TextView whose text equals the given text
        // exactly; the first match wins, and null means none.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = withText(g.getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Clicks the row or button of the shown dialog that carries this text. */
    private static void choose(String text) throws Exception {
        // The dialog comes from LaunchScreen.shownDialog. Its decor view is laid out within 1080
        // by 1920 so list rows exist before the search.
        Dialog d = LaunchScreen.shownDialog();
        assertNotNull("no dialog for " + text, d);
        View decor = d.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        View v = withText(decor, text);
        assertNotNull(text + " not in dialog", v);
        // Walks up from the matching text: inside an AdapterView it fires an item click at that
        // row's position, because list rows react to item clicks rather than to click listeners.
        // Otherwise it clicks the nearest ancestor that has a listener, and it gives up silently
        // at the root.
        while (v != null) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int pos = list.getPositionForView(v);
                list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
                break;
            }
            if (v.hasOnClickListeners()) {
                v.performClick();
                break;
            }
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Types into the shown dialog's input field and confirms with its OK view; the caller must
     * have opened a dialog that has both views.
     */
    private static void input(String text) throws Exception {
        Dialog d = LaunchScreen.shownDialog();
        ((EditText) d.findViewById(R.id.et_input)).setText(text);
        d.findViewById(R.id.tv_ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static Intent nextService() {
        // Each call removes the intent it returns from the application's queue of started
        // services.
        return shadowOf(app()).getNextStartedService();
    }

    private static Intent serviceOfType(int type) {
        // Drains the queue until a HandleService intent with the given type extra appears,
        // discarding everything before it. Later calls can therefore never see those earlier
        // intents, and null means the queue ran out. For example, the browse test takes type 2
        // first and later type 3.
        Intent s;
        while ((s = nextService()) != null) {
            if (HandleService.class.getName().equals(s.getComponent().getClassName()) && s.getIntExtra("type", -1) == type) {
                return s;
            }
        }
        return null;
    }

    private static List<Intent> broadcasts(String action) {
        // Broadcasts are not consumed, so the list is cumulative over the whole test; the delete
        // test compares counts before and after the second delete.
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    private static void select(FolderActivity a, String... names) {
        // Turns on selection mode, then taps the rows in the given order; the puzzle and copy
        // intents list the selected ids in that tap order, page then Box.
        a.findViewById(R.id.iv_select).performClick();
        for (String n : names) {
            item(a, n).performClick();
        }
    }

    private static boolean shown(View row) {
        // A row counts as showing its thumbnail once the image view holds a BitmapDrawable with a
        // bitmap.
        ImageView pic = row.findViewById(R.id.iv_pic);
        return pic.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) pic.getDrawable()).getBitmap() != null;
    }

    /* jobs */

    @Test
    public void browsesWithPathTitleDownAndUp() throws Exception {
        // Builds the chain root > Alpha > Beta > page and opens Beta directly, so the title has to
        // be rebuilt from the parent chain.
        ScanProcess a = seed(0, "Alpha", 1000, null);
        ScanProcess b = seed(a.id, "Beta", 2000, null);
        seed(b.id, "page", 3000, jpeg("p", Color.RED));
        FolderActivity inB = folder(b.id);
        assertEquals("全部文档 > Alpha > Beta", ((TextView) inB.findViewById(R.id.tv_all_doc)).getText().toString());
        await(() -> names(inB).contains("page"));
        // Opening a folder starts HandleService with type 2 for that folder.
        Intent sync = serviceOfType(2);
        assertEquals(b.id, sync.getIntExtra("parentId", -1));
        // the merge's answer for this folder reloads the list
        seed(b.id, "merged", 4000, jpeg("m", Color.BLUE));
        // The broadcast names this folder's id; the list reloads and picks up the row seeded just
        // before.
        app().sendBroadcast(new Intent(HandleService.ACTION_CONBINE_OVER).putExtra("parentId", b.id));
        await(() -> names(inB).contains("merged"));
        // a page handled in the editor reloads it too, and the pending operations run for this folder
        seed(b.id, "handled", 5000, jpeg("h", Color.GREEN));
        app().sendBroadcast(new Intent("ACTION_HAS_HANDLED"));
        await(() -> names(inB).contains("handled"));
        assertEquals(b.id, serviceOfType(3).getIntExtra("parentId", -1));

        // Back from a subfolder starts the screen for the parent, passing the folder just left as
        // EXTRA_INT_PARENTID_POS, and finishes itself.
        inB.onBackPressed();
        Intent up = shadowOf(inB).getNextStartedActivity();
        assertEquals(a.id, up.getIntExtra("EXTRA_INT_PARENTID", -1));
        assertEquals(b.id, up.getIntExtra("EXTRA_INT_PARENTID_POS", -1));
        assertTrue(inB.isFinishing());

        FolderActivity inA = start(FolderActivity.class, up);
        await(() -> names(inA).contains("Beta"));
        assertEquals("全部文档 > Alpha", ((TextView) inA.findViewById(R.id.tv_all_doc)).getText().toString());
        item(inA, "Beta").performClick();
        assertEquals(b.id, shadowOf(inA).getNextStartedActivity().getIntExtra("EXTRA_INT_PARENTID", -1));

        // at the root, back tells the camera screen the folder is 0 and closes
        FolderActivity root = folder(0);
        root.onBackPressed();
        Intent change = broadcasts(FolderActivity.ACTION_CHANGE_DIR_ID).get(0);
        assertEquals(0, change.getIntExtra("EXTRA_INT_PARENTID", -1));
        assertTrue(root.isFinishing());
    }

    @Test
    public void layoutTogglesAndOrderFollowsThePreference() throws Exception {
        seed(0, "old", 1000, jpeg("o", Color.BLUE));
        seed(0, "new", 5000, jpeg("n", Color.GREEN));
        FolderActivity f = folder(0);
        await(() -> names(f).size() == 2);
        // With order 0 the list sorts by createTime descending: new (5000) comes before old
        // (1000).
        assertEquals(List.of("new", "old"), names(f));

        RecyclerView rcv = f.findViewById(R.id.rcv);
        // The layout button toggles between a grid and a non-grid layout manager without changing
        // the order.
        f.findViewById(R.id.iv_layout).performClick();
        assertTrue(rcv.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(List.of("new", "old"), names(f));
        f.findViewById(R.id.iv_layout).performClick();
        assertFalse(rcv.getLayoutManager() instanceof GridLayoutManager);

        f.findViewById(R.id.iv_order).performClick();
        // Choosing this option stores order 1 and re-sorts the open list at once, oldest first.
        choose("按时间从旧到新");
        assertEquals(1, AppPrefs.getInstance().getInt("KEY_INT_ORDER"));
        assertEquals(List.of("old", "new"), names(f));
        // a screen opened later reads the same order
        FolderActivity again = folder(0);
        await(() -> names(again).size() == 2);
        assertEquals(List.of("old", "new"), names(again));
        // The first screen is still open and is driven again here, after the second screen was
        // created.
        f.findViewById(R.id.iv_order).performClick();
        choose(f.getString(R.string.complete_order_new));
        assertEquals(0, AppPrefs.getInstance().getInt("KEY_INT_ORDER"));
        assertEquals(List.of("new", "old"), names(f));
    }

    @Test
    public void createsAFolderAndRenamesFolderAndItem() throws Exception {
        ScanProcess parent = seed(0, "Docs", 1000, null);
        seed(parent.id, "page", 2000, jpeg("p", Color.RED));
        ScanProcess old = seed(parent.id, "Old", 3000, null);
        FolderActivity f = folder(parent.id);
        await(() -> names(f).size() == 2);

        // The new folder goes to the top of the list and its creation starts HandleService with
        // type 1.
        f.findViewById(R.id.iv_createDir).performClick();
        input("Receipts");
        assertEquals("Receipts", names(f).get(0));
        ScanProcess created = children(parent.id).stream().filter(p -> "Receipts".equals(p.name)).findFirst().get();
        assertEquals(1, created.directory);
        assertNotNull(serviceOfType(1));
        // a tap on a row bound before the insert opens that row's folder
        item(f, "Old").performClick();
        assertEquals(old.id, shadowOf(f).getNextStartedActivity().getIntExtra("EXTRA_INT_PARENTID", -1));

        // the title renames the current folder
        f.findViewById(R.id.tv_all_doc).performClick();
        input("Papers");
        assertEquals("Papers", row(parent.id).name);
        // Renaming resets the row's pushed flag to 0 and starts HandleService with type 5 for the
        // renamed id.
        assertEquals(0, row(parent.id).pushed);
        assertEquals("全部文档 > Papers", ((TextView) f.findViewById(R.id.tv_all_doc)).getText().toString());
        assertEquals(parent.id, serviceOfType(5).getIntExtra("id", -1));

        // a long press renames an item; the row taken is the one pressed, also after the insert above
        item(f, "page").performLongClick();
        choose(f.getString(R.string.middlemenu_rename));
        input("invoice");
        // The rename keeps the page's position, after the new folder and Old.
        assertEquals(List.of("Receipts", "Old", "invoice"), names(f));
        ScanProcess page = children(parent.id).stream().filter(p -> p.directory == 0).findFirst().get();
        assertEquals("invoice", page.name);
        assertEquals(page.id, serviceOfType(5).getIntExtra("id", -1));
    }

    @Test
    public void deletesAnItemOrASelectionIntoTheRecycleBin() throws Exception {
        ScanProcess dir = seed(0, "Box", 1000, null);
        ScanProcess inner = seed(dir.id, "inner", 1500, jpeg("i", Color.RED));
        ScanProcess single = seed(0, "single", 2000, jpeg("s", Color.BLUE));
        ScanProcess other = seed(0, "other", 3000, jpeg("w", Color.GREEN));
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        // the page inside Box is in the home strip
        db.updateWorkspace(inner.id, 0);
        db.close();
        FolderActivity f = folder(0);
        await(() -> names(f).size() == 3);

        // Deleting one item takes two dialogs: the long-press menu entry, then the confirmation.
        item(f, "single").performLongClick();
        choose(f.getString(R.string.middlemenu_del));
        choose(f.getString(R.string.warning_ok));
        assertNull(row(single.id));
        assertEquals(List.of("other", "Box"), names(f));
        // No strip refresh here, because single was seeded outside the workspace.
        assertTrue(broadcasts(CameraActivity.ACTION_REFRESH).isEmpty());

        // Box holds the only page that is in the strip, so deleting it together with other is what
        // triggers the single refresh checked below.
        select(f, "Box", "other");
        f.findViewById(R.id.tv_del).performClick();
        choose(f.getString(R.string.warning_ok));
        assertEquals(List.of(), names(f));
        // the strip reloads for the page inside the deleted folder
        assertEquals(1, broadcasts(CameraActivity.ACTION_REFRESH).size());
        db.open();
        List<Integer> bin = new ArrayList<>();
        for (ScanProcess p : db.getDeletedList()) {
            bin.add(p.id);
        }
        assertTrue(db.queryAll().isEmpty());
        db.close();
        // The bin holds all four rows in id order, including inner, which went along with its
        // folder Box.
        assertEquals(List.of(dir.id, inner.id, single.id, other.id), bin);
    }

    @Test
    public void addsAnItemToTheWorkspace() throws Exception {
        ScanProcess page = seed(0, "page", 1000, jpeg("p", Color.RED));
        FolderActivity f = folder(0);
        await(() -> names(f).size() == 1);
        item(f, "page").performLongClick();
        choose(f.getString(R.string.middlemenu_into_workspace));
        // The broadcast carries the serialized row, and the page then comes first from queryAll.
        await(() -> !broadcasts(CameraActivity.ACTION_INTO_CAMERA).isEmpty());
        Intent into = broadcasts(CameraActivity.ACTION_INTO_CAMERA).get(0);
        assertEquals(page.id, ((ScanProcess) into.getSerializableExtra("EXTRA_SCANPROCESS")).id);
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        assertEquals(page.id, db.queryAll().get(0).id);
        db.close();
    }

    @Test
    public void opensAFileInThePageEditorAndTheCameraButtonLeaves() throws Exception {
        ScanProcess dir = seed(0, "Box", 1000, null);
        ScanProcess page = seed(dir.id, "page", 2000, jpeg("p", Color.RED));
        FolderActivity f = folder(dir.id);
        await(() -> names(f).size() == 1);
        // Tapping a page, not a folder, opens the page editor with the origin screen's class name,
        // the page id and the folder id.
        item(f, "page").performClick();
        Intent edit = shadowOf(f).getNextStartedActivity();
        assertEquals(HandleActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(FolderActivity.class.getName(), edit.getStringExtra("origin"));
        assertEquals(page.id, edit.getIntExtra("id", -1));
        assertEquals(dir.id, edit.getIntExtra("dirId", -1));

        // The camera button broadcasts the current folder id for the camera screen and finishes.
        f.findViewById(R.id.rl_record).performClick();
        assertEquals(dir.id, broadcasts(FolderActivity.ACTION_CHANGE_DIR_ID).get(0).getIntExtra("EXTRA_INT_PARENTID", -1));
        assertTrue(f.isFinishing());

        // With open-folder-first set, the close button starts CameraActivity itself instead of
        // only finishing.
        AppPrefs.getInstance().putBoolean("KEY_BOL_OPEN_FOLD_FIRST", true);
        FolderActivity first = folder(dir.id);
        first.findViewById(R.id.iv_close).performClick();
        assertEquals(CameraActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
    }

    @Test
    public void selectionSavesSharesStitchesAndCopiesOrMoves() throws Exception {
        ScanProcess dir = seed(0, "Box", 1000, null);
        ScanProcess inner = seed(dir.id, "inner", 1500, jpeg("i", Color.RED));
        ScanProcess page = seed(0, "page", 2000, jpeg("p", Color.BLUE));
        FolderActivity f = folder(0);
        await(() -> names(f).size() == 2);
        select(f, "page", "Box");

        f.findViewById(R.id.tv_save).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // A tip dialog may or may not appear here, so the save is only awaited after it is
        // handled.
        Dialog tip = LaunchScreen.shownDialog();
        if (tip != null && tip.findViewById(R.id.rl_close_click) != null) {
            // the remove-watermark tip a non-member gets; closing it goes on to the save
            tip.findViewById(R.id.rl_close_click).performClick();
        }
        // Two export entries are expected, which assumes the export directory holds nothing from
        // earlier work.
        await(() -> FileUtil.getExportDir().list() != null && FileUtil.getExportDir().list().length == 2);

        // the account is loaded, as the launcher does: PDF is a member feature (ADR_PDF_IS_VIP=1) and the
        // account is not a member
        await(() -> CloudApi.getInstance().loadAccount(new ArrayList<>(), false) != null);
        f.findViewById(R.id.tv_share).performClick();
        choose(f.getString(R.string.share_as_pdf));
        await(() -> shadowOf(f).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(f).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), pdf.getComponent().getClassName());

        f.findViewById(R.id.tv_share).performClick();
        choose(f.getString(R.string.share_as_zip));
        await(() -> shadowOf(f).peekNextStartedActivity() != null);
        Intent zip = shadowOf(f).getNextStartedActivity();
        // The zip share goes out as a chooser whose wrapped intent carries one stream.
        assertEquals(Intent.ACTION_CHOOSER, zip.getAction());
        assertNotNull(((Intent) zip.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));

        f.findViewById(R.id.tv_share).performClick();
        choose(f.getString(R.string.share_as_pic));
        await(() -> shadowOf(f).peekNextStartedActivity() != null);
        Intent images = (Intent) shadowOf(f).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        // The image share sends two streams for the two selected items.
        assertEquals(2, images.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        f.findViewById(R.id.tv_puzzle).performClick();
        Intent puzzle = shadowOf(f).getNextStartedActivity();
        assertEquals(PuzzleActivity.class.getName(), puzzle.getComponent().getClassName());
        // Stitching passes the selected ids in tap order.
        assertEquals(List.of(page.id, dir.id), puzzle.getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTIDS"));

        // Cancel in the copy/move menu starts nothing
        f.findViewById(R.id.tv_copy).performClick();
        choose(f.getString(R.string.warning_cancel));
        assertNull(shadowOf(f).getNextStartedActivity());
        assertFalse(f.isFinishing());
        f.findViewById(R.id.tv_copy).performClick();
        // Copy starts MoveOrCopyActivity at the root (0) with type 1 and the selected ids, then
        // finishes the browser.
        choose(f.getString(R.string.complete_copy));
        Intent copy = shadowOf(f).getNextStartedActivity();
        assertEquals(MoveOrCopyActivity.class.getName(), copy.getComponent().getClassName());
        assertEquals(0, copy.getIntExtra("EXTRA_INT_DIR_ID", -1));
        assertEquals(1, copy.getIntExtra("EXTRA_INT_TYPE", -1));
        assertEquals(List.of(page.id, dir.id), copy.getIntegerArrayListExtra("EXTRA_INT_LIST_SELECTS"));
        assertTrue(f.isFinishing());
        assertNotNull(inner);
    }

    @Test
    public void thumbnailsComeFromTheLocalFileOrTheFileHost() throws Exception {
        seed(0, "local", 2000, jpeg("l", Color.RED));
        // Seeded as a folder, then turned into a page that has only a file URL and no local image.
        ScanProcess remote = seed(0, "remote", 1000, null);
        // an object uploaded earlier, as the file host stores it
        File object = new File(System.getProperty("stub.data", "target/stub-data"), "oss/example-bucket/thumbs/" + remote.id + System.nanoTime() + ".jpg");
        object.getParentFile().mkdirs();
        java.nio.file.Files.copy(new File(jpeg("r", Color.BLUE)).toPath(), object.toPath());
        // The last segment of the URL is the stored object's file name, so the thumbnail can be
        // fetched from there.
        String url = "http://files.example/thumbs/" + object.getName();
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("directory", 0);
        v.put("file_url", url);
        db.update(v, remote.id);
        db.close();
        FolderActivity f = folder(0);
        await(() -> names(f).size() == 2);
        await(() -> shown(item(f, "local")) && shown(item(f, "remote")));
        // Both rows must show a bitmap, yet only one file lands in the .bitmap cache, so the two
        // thumbnails take different paths.
        assertEquals(1, FileUtil.getCacheSubDir(".bitmap").list().length);
    }

    @Test
    public void searchFindsByNameAndOpensTheFolderAtTheHit() throws Exception {
        ScanProcess dir = seed(0, "Box", 1000, null);
        ScanProcess sub = seed(dir.id, "Sub", 1100, null);
        ScanProcess hit = seed(sub.id, "Invoice March", 1200, jpeg("h", Color.RED));
        seed(sub.id, "invoice April", 1250, jpeg("a", Color.GREEN));
        seed(0, "letter", 1300, jpeg("l", Color.BLUE));
        FolderActivity f = folder(dir.id);
        f.findViewById(R.id.iv_search).performClick();
        Intent open = shadowOf(f).getNextStartedActivity();
        assertEquals(SearchFileActivity.class.getName(), open.getComponent().getClassName());
        // Search opens for the folder being browsed.
        assertEquals(dir.id, open.getIntExtra("EXTRA_INT_DIR_ID", -1));

        SearchFileActivity s = start(SearchFileActivity.class, open);
        ((EditText) s.findViewById(R.id.et_input_number)).setText("Invoice");
        // the match keeps case, as the row's red mark does
        await(() -> names(s).size() == 1);
        assertEquals("Invoice March", names(s).get(0));
        View found = item(s, "Invoice March");
        android.text.Spanned name = (android.text.Spanned) ((TextView) found.findViewById(R.id.tv_name)).getText();
        // The seven characters of "Invoice" carry one colour span.
        assertEquals(1, name.getSpans(0, 7, android.text.style.ForegroundColorSpan.class).length);
        found.performClick();
        // A hit opens the folder that holds it (Sub) and passes the hit's id as the position to
        // show.
        Intent at = shadowOf(s).getNextStartedActivity();
        assertEquals(sub.id, at.getIntExtra("EXTRA_INT_PARENTID", -1));
        assertEquals(hit.id, at.getIntExtra("EXTRA_INT_PARENTID_POS", -1));
    }

    private static MoveOrCopyActivity moveOrCopy(int type, int target, Integer... ids) throws Exception {
        // Type 1 copies and type 0 moves, matching the copy intent the browser builds.
        Intent intent = new Intent(app(), MoveOrCopyActivity.class).putExtra("EXTRA_INT_DIR_ID", target)
                .putExtra("EXTRA_INT_TYPE", type)
                .putIntegerArrayListExtra("EXTRA_INT_LIST_SELECTS", new ArrayList<>(List.of(ids)));
        return start(MoveOrCopyActivity.class, intent);
    }

    @Test
    public void movesAndCopiesIntoAnotherFolder() throws Exception {
        ScanProcess target = seed(0, "Target", 1000, null);
        ScanProcess box = seed(0, "Box", 1100, null);
        ScanProcess inner = seed(box.id, "inner", 1200, jpeg("i", Color.RED));
        ScanProcess page = seed(0, "page", 1300, jpeg("p", Color.BLUE));

        // copy page and Box from the root: the screen drills down to Target
        MoveOrCopyActivity root = moveOrCopy(1, 0, page.id, box.id);
        // Tapping a folder in this screen starts another instance for that folder rather than
        // acting on it.
        item(root, "Target").performClick();
        Intent down = shadowOf(root).getNextStartedActivity();
        assertEquals(target.id, down.getIntExtra("EXTRA_INT_DIR_ID", -1));
        MoveOrCopyActivity inTarget = start(MoveOrCopyActivity.class, down);
        // The same confirm view finishes a copy too; it opens the browser at the target, and the
        // copy starts HandleService with type 1.
        inTarget.findViewById(R.id.tv_move).performClick();
        assertEquals(target.id, shadowOf(inTarget).getNextStartedActivity().getIntExtra("EXTRA_INT_PARENTID", -1));
        assertNotNull(serviceOfType(1));

        // the originals stay where they were, the copies are new rows with files of their own
        assertEquals("0", row(page.id).parentId);
        assertEquals("0", row(box.id).parentId);
        assertEquals(String.valueOf(box.id), row(inner.id).parentId);
        List<ScanProcess> copies = children(target.id);
        assertEquals(2, copies.size());
        ScanProcess pageCopy = copies.stream().filter(p -> "page".equals(p.name)).findFirst().get();
        ScanProcess boxCopy = copies.stream().filter(p -> "Box".equals(p.name)).findFirst().get();
        assertNotEquals(page.id, pageCopy.id);
        assertNotEquals(page.originPath, pageCopy.originPath);
        // Each copy gets fresh files: its origin path differs from the source, and its crop and
        // handle paths differ from each other.
        assertNotEquals(pageCopy.cropPath, pageCopy.handlePath);
        assertTrue(new File(pageCopy.originPath).length() > 0);
        assertTrue(new File(pageCopy.cropPath).length() > 0);
        List<ScanProcess> innerCopies = children(boxCopy.id);
        assertEquals(1, innerCopies.size());
        assertNotEquals(inner.id, innerCopies.get(0).id);
        // Copies start with serverId -1.
        assertEquals(-1, pageCopy.serverId);
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        // Copied rows are not added to the workspace.
        assertTrue(db.queryAll().isEmpty());
        db.close();

        // move page into Target
        MoveOrCopyActivity move = moveOrCopy(0, target.id, page.id);
        move.findViewById(R.id.tv_move).performClick();
        // A move changes only the row's parent and starts HandleService with type 5 for its id;
        // Target then holds the two copies plus the moved page.
        assertEquals(String.valueOf(target.id), row(page.id).parentId);
        assertEquals(page.id, serviceOfType(5).getIntExtra("id", -1));
        assertEquals(3, children(target.id).size());
    }
}
