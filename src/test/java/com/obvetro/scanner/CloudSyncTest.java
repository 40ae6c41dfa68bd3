/*
 * Drives the app's cloud sync end to end under Robolectric. Each test logs in through CloudApi,
 * writes folders and pages straight into ScanDatabase, starts HandleService with an Intent "type"
 * extra, and blocks until the service's worker executor has drained. It then compares the local
 * rows with the server's HTTP listing. Types 1 to 5 are exercised as upload, merge of one folder,
 * push of pending edits, purge of deleted rows, and push of one renamed or moved row. The last
 * test walks from FolderActivity into RecoverActivity and clicks through recovery and permanent
 * deletion.
 */
package com.obvetro.scanner;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.service.HandleService;
import com.obvetro.scanner.stub.StandInServer;
import com.obvetro.scanner.ui.FolderActivity;
import com.obvetro.scanner.ui.MemberActivity;
import com.obvetro.scanner.ui.RecoverActivity;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.CloudApi;
import com.obvetro.scanner.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 46 (recycle bin, RecoverActivity) and 47 (cloud sync worker HandleService, types 1-5). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CloudSyncTest {

    @BeforeClass
    public static void server() throws Exception {
        // Runs once, before any test in the class, so the HTTP helpers below have a server to talk
        // to.
        StandInServer.start();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static void idle() {
        // Advances the main looper's clock by 100 ms and runs whatever falls due, so callbacks
        // posted by background work can fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper (download callbacks land there) until the condition holds. */
    private static void await(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 60 seconds of wall time. Each failed check idles the looper and then
        // sleeps 50 ms of real time so background threads can progress. A condition that already
        // holds returns before the looper is touched.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                // Carrying the description in the error shows which wait stalled.
                throw new AssertionError("timed out: " + what);
            }
            idle();
            Thread.sleep(50);
        }
    }

    @Before
    public void freshInstall() throws Exception {
        // Runs before every test, so each test logs in and inserts its own rows instead of relying
        // on rows left by an earlier one.
        com.obvetro.scanner.host.FreshInstall.reset();
    }

    /** The account of this install, created through the app's own loadAccount; returns the user id. */
    private static String login() throws Exception {
        await("login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: a non-null account from loadAccount and the KEY_BOL_ACC_LOADED
                // flag. The user id is read from preferences next, not from the returned value.
                return CloudApi.getInstance().loadAccount(new ArrayList<String>(), false) != null
                        && AppPrefs.getInstance().getBoolean("KEY_BOL_ACC_LOADED");
            }
        });
        // This user id is the path segment from which the server listing URLs are built.
        return AppPrefs.getInstance().getString("KEY_STR_USERID");
    }

    /** Starts HandleService as the app does (Intent with "type") and waits until its worker is done. */
    private static HandleService runService(int type, String extra, int value) throws Exception {
        // The "type" extra selects which sync job the service runs. The optional extra, "parentId"
        // or "id" in these tests, names the folder or row that the job acts on.
        Intent intent = new Intent(app(), HandleService.class).putExtra("type", type);
        if (extra != null) {
            intent.putExtra(extra, value);
        }
        // Calling create and then startCommand with flags 0 and start id 1 mirrors an ordinary
        // start of the service.
        ServiceController<HandleService> c = Robolectric.buildService(HandleService.class, intent).create()
                .startCommand(0, 1);
        // The private executor field is read by reflection. Shutting it down refuses new tasks but
        // lets awaitTermination report when every task already queued by onStartCommand has
        // finished.
        Field field = HandleService.class.getDeclaredField("executor");
        field.setAccessible(true);
        final ExecutorService executor = (ExecutorService) field.get(c.get());
        executor.shutdown();
        // Each check waits up to 50 ms on the executor. Between checks, await idles the main
        // looper, so work the worker posts to the main thread still runs.
        await("HandleService type " + type, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return executor.awaitTermination(50, TimeUnit.MILLISECONDS);
            }
        });
        // Returns the service instance so a caller can inspect it, for example whether it stopped
        // itself.
        return c.get();
    }

    private static ScanDatabase db() {
        // Every helper opens and closes its own connection, so each check re-reads rows from
        // storage rather than trusting an object a test still holds.
        ScanDatabase db = new ScanDatabase(app());
        db.open();
        return db;
    }

    private static ScanProcess row(int id) {
        ScanDatabase db = db();
        try {
            // The finally block closes the connection even when the lookup throws.
            return db.getById(id);
        } finally {
            db.close();
        }
    }

    private static String jpeg(int color) throws Exception {
        // Creates an 800 by 1000 JPEG of one solid colour at quality 90. Because the colour is
        // solid, a later check can tell which picture a row shows by sampling a single pixel.
        Bitmap bitmap = Bitmap.createBitmap(800, 1000, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(color);
        // Naming by nanoTime keeps files from successive calls apart, and the '.origin' directory
        // is where page originals live.
        File file = new File(FileUtil.getDir(".origin"), System.nanoTime() + ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file.getAbsolutePath();
    }

    /** A folder (origin null) or a page as the camera and folder screens insert them. */
    private static ScanProcess insert(int parentId, String name, String origin) {
        ScanProcess sp = new ScanProcess(parentId);
        sp.name = name;
        // directory is 1 for a folder (null origin) and 0 for a page.
        sp.directory = origin == null ? 1 : 0;
        sp.originPath = origin;
        ScanDatabase db = db();
        // Callers use sp.id right after this call, as a parent id or a row key, so insert must
        // fill it in.
        db.insert(sp);
        db.close();
        return sp;
    }

    private static void update(int id, ContentValues values) {
        ScanDatabase db = db();
        // Writes only the columns present in values and leaves the rest of the row as it was.
        db.update(values, id);
        db.close();
    }

    /** The server's listing of a folder (server id, 0 = root), through its HTTP API. */
    private static JSONArray serverList(String userId, long parentServerId) throws Exception {
        // Fetches the listing fresh on every call, with parent 0 meaning the root, and parses it
        // as a JSON array of file records.
        return new JSONArray(CloudApi.getInstance().httpGet(
                "https://cloud.example/api/file-stores/fileList/" + userId + "/" + parentServerId, "utf-8"));
    }

    private static JSONObject serverFile(String userId, long parentServerId, long id) throws Exception {
        JSONArray list = serverList(userId, parentServerId);
        // Scans one folder's listing linearly. It returns null when the id is not a child of that
        // folder, which tests use both to prove absence and, through await, to wait for arrival.
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getLong("id") == id) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** Another device of the same user changes a record through the server's HTTP API. */
    private static JSONObject otherDevice(String method, String body) throws Exception {
        String url = "https://cloud.example/api/file-stores";
        // POST goes through httpPost and every other method through httpRequest. In both cases the
        // response body is parsed as one JSON object; the POST test later reads its "id".
        return new JSONObject(method.equals("POST") ? CloudApi.getInstance().httpPost(url, body, null, "utf-8")
                : CloudApi.getInstance().httpRequest(url, body, "utf-8", method));
    }

    private static Bitmap fetchImage(String url) throws Exception {
        // Opens the URL directly rather than through CloudApi. decodeStream returns null for bytes
        // that are not an image, which is what assertNotNull checks.
        InputStream in = new URL(url).openStream();
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    @Test
    public void uploadSendsNewFoldersAndPagesOnlyWithAutoSync() throws Exception {
        String userId = login();
        ScanProcess dir = insert(0, "票据", null);
        ScanProcess a = insert(dir.id, "发票", jpeg(Color.RED));
        ScanProcess b = insert(0, "合同", jpeg(Color.BLUE));

        // With auto-sync off, type 1 must stop itself and send nothing: the server listing stays
        // empty and the row keeps serverId -1.
        AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", false);
        assertTrue(shadowOf(runService(1, null, 0)).isStoppedBySelf());
        assertEquals(0, serverList(userId, 0).length());
        assertEquals(-1, row(b.id).serverId);

        AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", true);
        // With auto-sync on, the same job sends everything. Each row then holds its server id,
        // pushed = 1, and the fileUrl the server reports. The page is found under the folder's
        // server id, so the folder's id must be known when the page is sent.
        runService(1, null, 0);
        ScanProcess dirRow = row(dir.id);
        ScanProcess aRow = row(a.id);
        ScanProcess bRow = row(b.id);
        JSONObject dirServer = serverFile(userId, 0, dirRow.serverId);
        assertEquals("票据", dirServer.getString("name"));
        assertTrue(dirServer.getBoolean("directory"));
        JSONObject aServer = serverFile(userId, dirRow.serverId, aRow.serverId);
        JSONObject bServer = serverFile(userId, 0, bRow.serverId);
        assertEquals("发票", aServer.getString("name"));
        assertEquals("合同", bServer.getString("name"));
        for (ScanProcess sp : new ScanProcess[]{dirRow, aRow, bRow}) {
            assertEquals(1, sp.pushed);
        }
        assertEquals(aServer.getString("fileUrl"), aRow.fileUrl);
        assertEquals(bServer.getString("fileUrl"), bRow.fileUrl);
        // The stored URL must sit in the picture store path, and fetching it must decode to a
        // bitmap.
        assertTrue(aRow.fileUrl.startsWith("http://files.example/scanner/PICSTORE/"));
        assertNotNull(fetchImage(aRow.fileUrl));
    }

    /** A folder with one page, uploaded by type 1; returns {folder, page} as stored after the upload. */
    private static ScanProcess[] uploadedFolderWithPage() throws Exception {
        // Auto-sync is switched on because type 1 sends nothing without it.
        AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", true);
        ScanProcess dir = insert(0, "票据", null);
        ScanProcess page = insert(dir.id, "发票", jpeg(Color.RED));
        ScanProcess page2 = insert(dir.id, "收据", jpeg(Color.YELLOW));
        runService(1, null, 0);
        // Rows are read back after the upload, so serverId, fileUrl and pushed hold what the
        // service stored.
        return new ScanProcess[]{row(dir.id), row(page.id), row(page2.id)};
    }

    private static ScanProcess rowByServerId(long serverId) {
        ScanDatabase db = db();
        try {
            return db.getByServerId(serverId);
        } finally {
            db.close();
        }
    }

    @Test
    public void mergeTakesTheServersNewAndRenamedFilesIntoTheFolder() throws Exception {
        String userId = login();
        ScanProcess[] uploaded = uploadedFolderWithPage();
        ScanProcess dir = uploaded[0];
        ScanProcess page = uploaded[1];
        // another device of the same account adds a page to the folder and renames this one (a
        // second later: server times step by seconds)
        Thread.sleep(1100);
        // The new record reuses the first page's fileUrl, so the local row merged in for it should
        // point at that same picture.
        JSONObject added = otherDevice("POST", new JSONObject().put("user", new JSONObject().put("id", userId))
                .put("parentId", dir.serverId).put("name", "回单").put("directory", 0)
                .put("fileUrl", page.fileUrl).put("fileSize", 1).toString());
        otherDevice("PUT", new JSONObject().put("id", page.serverId).put("name", "发票-已核").toString());
        ScanProcess page2 = uploaded[2];
        // Writes the second page's yellow image URL onto the first page's server record. After the
        // merge, the first page should show yellow instead of its red original.
        CloudApi.getInstance().httpRequest("https://cloud.example/api/file-stores/updateFileUrl", new JSONObject()
                .put("id", page.serverId).put("fileUrl", page2.fileUrl).put("fileSize", 1).toString(), "utf-8", "PUT");
        // and here, offline, the other page was renamed
        ContentValues rename = new ContentValues();
        rename.put("name", "收据-本机");
        rename.put("pushed", 0);
        rename.put("updateTime", System.currentTimeMillis());
        // pushed 0 and a fresh updateTime mark this local rename as pending, so the merge has to
        // send it up rather than overwrite it.
        update(page2.id, rename);

        // Type 2 merges only the folder whose local id is passed as parentId.
        runService(2, "parentId", dir.id);
        ScanProcess merged = row(page.id);
        assertEquals("发票-已核", merged.name);
        assertEquals(page2.fileUrl, merged.fileUrl);
        Bitmap shown = BitmapFactory.decodeFile(merged.handlePath);
        int pixel = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // High red, high green and low blue is yellow, which shows handlePath was rebuilt from the
        // swapped URL.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 60);
        assertEquals("收据-本机", serverFile(userId, dir.serverId, page2.serverId).getString("name"));
        assertEquals(1, row(page2.id).pushed);
        // The folder must hold three children: the two uploaded pages plus the one added from the
        // other device.
        assertEquals(3, serverList(userId, dir.serverId).length());
        ScanProcess addedRow = rowByServerId(added.getLong("id"));
        assertEquals("回单", addedRow.name);
        // parentId is stored as text, hence the String.valueOf comparison.
        assertEquals(String.valueOf(dir.id), addedRow.parentId);
        assertEquals(page.fileUrl, addedRow.fileUrl);
        assertEquals(1, addedRow.pushed);
        Intent over = null;
        // The last ACTION_CONBINE_OVER broadcast is kept, and its parentId must be the merged
        // folder's local id. If none was sent, over stays null and the test fails on the next
        // line.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (HandleService.ACTION_CONBINE_OVER.equals(intent.getAction())) {
                over = intent;
            }
        }
        assertEquals(dir.id, over.getIntExtra("parentId", -1));
    }

    @Test
    public void pendingEditsArePushedAndAClashKeepsAConflictCopy() throws Exception {
        String userId = login();
        ScanProcess[] uploaded = uploadedFolderWithPage();
        ScanProcess dir = uploaded[0];
        ScanProcess page = uploaded[1];
        // A merge runs first so the folder's rows match the server before the edit.
        runService(2, "parentId", dir.id);
        // the editor rotates the page: the row waits with its old URL kept in lastFileUrl
        ContentValues edit = new ContentValues();
        edit.put("rotate", 90f);
        edit.put("updateTime", System.currentTimeMillis());
        // An emptied file_url with the old URL kept in lastFileUrl describes an edited image
        // waiting to upload, and pushed 0 queues it.
        edit.put("file_url", "");
        edit.put("pushed", 0);
        edit.put("lastFileUrl", page.fileUrl);
        update(page.id, edit);

        // Type 3 uploads the rotated image. The row must get a new, non-empty URL that differs
        // from the old one and matches the server record.
        runService(3, "parentId", dir.id);
        ScanProcess pushed = row(page.id);
        assertEquals(1, pushed.pushed);
        assertFalse(pushed.fileUrl.isEmpty());
        assertFalse(pushed.fileUrl.equals(page.fileUrl));
        assertEquals(pushed.fileUrl, serverFile(userId, dir.serverId, page.serverId).getString("fileUrl"));
        assertNotNull(fetchImage(pushed.fileUrl));

        // renamed here while offline, and on another device too (server times step by seconds)
        Thread.sleep(1100);
        ContentValues rename = new ContentValues();
        rename.put("name", "本机改名");
        rename.put("pushed", 0);
        rename.put("updateTime", System.currentTimeMillis());
        update(page.id, rename);
        // The name has now changed on both sides since the last sync, and the server's change is
        // the later one.
        otherDevice("PUT", new JSONObject().put("id", page.serverId).put("name", "手机改名").toString());

        runService(2, "parentId", dir.id);
        // The server's name wins on the original row. The local name survives in a new server
        // record whose name ends with a dash and the local name.
        assertEquals("手机改名", row(page.id).name);
        JSONArray list = serverList(userId, dir.serverId);
        JSONObject copy = null;
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("name").endsWith("-本机改名")) {
                copy = list.getJSONObject(i);
            }
        }
        assertNotNull(list.toString(), copy);
        // The conflict copy also gets its own local row in the same folder, with an origin path
        // distinct from the original page's.
        ScanProcess copyRow = rowByServerId(copy.getLong("id"));
        assertTrue(copyRow.id != page.id);
        assertEquals(copy.getString("name"), copyRow.name);
        assertEquals(String.valueOf(dir.id), copyRow.parentId);
        assertFalse(copyRow.originPath.equals(row(page.id).originPath));
    }

    @Test
    public void renamesAndMovesArePushedAndDeletedRowsPurgedEvenWithSyncOff() throws Exception {
        final String userId = login();
        ScanProcess[] uploaded = uploadedFolderWithPage();
        final ScanProcess page = uploaded[1];
        // the folder screen renames the page, then moves it to the root
        ContentValues rename = new ContentValues();
        rename.put("name", "发票-三月");
        rename.put("pushed", 0);
        // Setting parent_id to "0" moves the page to the root.
        rename.put("parent_id", "0");
        update(page.id, rename);
        // Type 5 acts on one row chosen by its id. The checks poll, so results that arrive through
        // the main looper after the worker ends are still seen.
        runService(5, "id", page.id);
        await("rename and move on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONObject f = serverFile(userId, 0, page.serverId);
                return f != null && f.getString("name").equals("发票-三月");
            }
        });
        await("row pushed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return row(page.id).pushed == 1;
            }
        });

        // Auto-sync is deliberately off here: type 4 must still flag deleted rows on the server
        // and purge them locally.
        AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", false);
        ScanDatabase db = db();
        // After type 4 runs, the deleted list is empty and the server id no longer resolves to any
        // row.
        db.delete(page.id);
        db.close();
        runService(4, null, 0);
        assertTrue(serverFile(userId, 0, page.serverId).getBoolean("deleted"));
        db = db();
        assertTrue(db.getDeletedList().isEmpty());
        assertNull(db.getByServerId(page.serverId));
        db.close();
    }

    private static int position(RecyclerView list, String name) {
        // Idles first so the RecyclerView has laid out. Only bound holders can match, so a row
        // with no holder is reported missing.
        idle();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // The name must equal the tv_name text exactly.
            if (holder != null && name.equals(((TextView) holder.itemView.findViewById(R.id.tv_name)).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void recycleBinListsRecoversForMembersAndDeletesForGood() throws Exception {
        final String userId = login();
        AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", true);
        ScanProcess keep = insert(0, "旧合同", jpeg(Color.GREEN));
        ScanProcess drop = insert(0, "旧发票", jpeg(Color.BLUE));
        // Both pages are uploaded, deleted locally and purged by type 4. The bin screen is
        // expected to list exactly these two.
        runService(1, null, 0);
        final long keepId = row(keep.id).serverId;
        final long dropId = row(drop.id).serverId;
        ScanDatabase db = db();
        db.delete(keep.id);
        db.delete(drop.id);
        db.close();
        runService(4, null, 0);

        Activity folder = Robolectric.buildActivity(FolderActivity.class).setup().get();
        // The recover icon must open RecoverActivity. That started Intent is then used to build
        // the activity, so its extras carry over.
        folder.findViewById(R.id.iv_recover).performClick();
        Intent open = shadowOf(folder).getNextStartedActivity();
        assertEquals(RecoverActivity.class.getName(), open.getComponent().getClassName());
        final Activity bin = Robolectric.buildActivity(RecoverActivity.class, open).setup().get();
        final RecyclerView list = bin.findViewById(R.id.rcv);
        await("recycle bin list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == 2;
            }
        });
        // thumbnails come scaled by the OSS image process (w_500)
        await("thumbnails", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < 2; i++) {
                    ImageView thumb = list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.iv_pic);
                    Bitmap shown = thumb.getDrawable() instanceof BitmapDrawable
                            ? ((BitmapDrawable) thumb.getDrawable()).getBitmap() : null;
                    // A width of exactly 500 shows the scaled thumbnail was loaded, not the
                    // 800-pixel original.
                    if (shown == null || shown.getWidth() != 500) {
                        return false;
                    }
                }
                return true;
            }
        });

        // select all, then take the invoice out of the selection
        bin.findViewById(R.id.tv_subTitle).performClick();
        // After select-all, clicking the invoice row deselects it, leaving only the contract
        // chosen.
        list.findViewHolderForAdapterPosition(position(list, "旧发票")).itemView.performClick();
        // Without membership, the recover button opens MemberActivity with the "RECOVER_FILE"
        // order source instead of recovering.
        bin.findViewById(R.id.tv_recover).performClick();
        Intent member = shadowOf(bin).getNextStartedActivity();
        assertEquals(MemberActivity.class.getName(), member.getComponent().getClassName());
        assertEquals("RECOVER_FILE", member.getStringExtra("EXTRA_STRING_ORDER_FROM"));

        // Grants membership on the server and clears the loaded flag, so the account is fetched
        // again and the new membership is seen on the next click.
        StandInServer.grantMembership(userId, 31);
        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", false);
        bin.findViewById(R.id.tv_recover).performClick();
        // Recovery creates a local row for the kept server id and drops that entry from the bin,
        // leaving one.
        await("recovered row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rowByServerId(keepId) != null && list.getAdapter().getItemCount() == 1;
            }
        });
        ScanProcess recovered = rowByServerId(keepId);
        assertEquals("旧合同", recovered.name);
        assertEquals("0", recovered.parentId);
        // The recovered image is written to originPath, and the server record is no longer flagged
        // deleted.
        assertNotNull(BitmapFactory.decodeFile(recovered.originPath));
        assertFalse(serverFile(userId, 0, keepId).getBoolean("deleted"));

        // The invoice alone is selected and deleted for good: the bin empties and the record
        // leaves the server listing entirely rather than staying flagged.
        list.findViewHolderForAdapterPosition(position(list, "旧发票")).itemView.performClick();
        bin.findViewById(R.id.tv_del).performClick();
        await("deleted for good", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return list.getAdapter().getItemCount() == 0 && serverFile(userId, 0, dropId) == null;
            }
        });
        // No local row exists for the permanently deleted record.
        assertNull(rowByServerId(dropId));
    }
}
