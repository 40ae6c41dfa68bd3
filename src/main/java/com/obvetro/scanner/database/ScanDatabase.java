package com.obvetro.scanner.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.obvetro.scanner.model.Adjust;
import com.obvetro.scanner.model.Filter;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.Sign;
import com.obvetro.scanner.util.AppPrefs;
import com.obvetro.scanner.util.DrawableUtil;
import com.obvetro.scanner.util.DateFormatUtils;
import com.obvetro.scanner.util.DeviceUtils;
import com.obvetro.scanner.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Local store of documents and folders: table "file", one row per ScanProcess. parent_id is the
 * parent folder id as text ("0" = root), directory 1 marks a folder. deleted 1 is a soft delete
 * that waits for the server purge (HandleService type 4). handleOver 0 puts a page in the camera
 * workspace, 1 takes it out. pushed 0 marks a local change not yet sent to the server, serverId -1
 * a row the server does not have yet.
 * <p>
 * Usage: new ScanDatabase(ctx), open(), calls, close(). Each instance is its own connection, so
 * instances may be nested and used from several threads.
 */
public class ScanDatabase extends SQLiteOpenHelper {

    private static final String DB_NAME = "scanner.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "file";

    /** Columns of table file besides id, with their SQL type. upgradeTables adds missing ones. */
    private static final String[][] COLUMNS = {
            {"name", "TEXT"},
            {"parent_id", "TEXT DEFAULT '0'"},
            {"directory", "INTEGER DEFAULT 0"},
            {"originPath", "TEXT"},
            {"previewPath", "TEXT"},            // cropPath
            {"previewRatio", "REAL DEFAULT 0"},  // cropAngle
            {"finalPath", "TEXT"},              // handlePath
            {"handleRatio", "REAL DEFAULT 0"},   // handleScale
            {"handleProcess", "TEXT"},
            {"points", "TEXT"},                 // ScanProcess.pointsToJson()
            {"filter", "INTEGER"},              // Filter.type, NULL = none
            {"adjusts", "TEXT"},                // Adjust.toJsonArray
            {"rotate", "REAL DEFAULT 0"},
            {"position", "TEXT"},               // "x,y,w,h"
            {"signInfoPath", "TEXT"},           // signFile, written by ScanProcess.saveSigns
            {"fixed", "INTEGER DEFAULT 0"},      // dirty
            {"displayOrder", "INTEGER DEFAULT 0"}, // lastModified, workspace order
            {"createTime", "INTEGER DEFAULT 0"},
            {"updateTime", "INTEGER DEFAULT 0"},
            {"serverId", "INTEGER DEFAULT -1"},
            {"serverLastUpdateTime", "INTEGER DEFAULT 0"},
            {"file_url", "TEXT"},
            {"lastFileUrl", "TEXT"},
            {"pushed", "INTEGER DEFAULT 0"},
            {"deleted", "INTEGER DEFAULT 0"},
            {"handleOver", "INTEGER DEFAULT 0"},
            {"subCount", "INTEGER DEFAULT 0"},   // syncState: the server's child count of a folder
            {"translatePath", "TEXT"},          // file holding the translation (uploadTag)
            {"regObjectPath", "TEXT"},          // file holding the object recognition JSON (tag)
            {"ocr_content", "TEXT"},            // ocrContent
            {"cardResult", "TEXT"},             // extension
            {"receiptResult", "TEXT"},          // thumbnailUrl
            {"excelResult", "TEXT"},            // sourceUrl (table recognition JSON)
    };

    /** Raw handle, valid between open() and close(); callers run db.update("file", ...). */
    public SQLiteDatabase db;
    /** The same handle as db, under the name HandleActivity uses. */
    public SQLiteDatabase sqlite;
    /** The same handle as db, under the name PuzzleActivity uses. */
    public SQLiteDatabase database;

    public ScanDatabase(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /* lifecycle */

    /** Opens the database for writing; the schema is created on first use. */
    public void open() {
        db = getWritableDatabase();
        sqlite = db;
        database = db;
    }

    public void openDb() {
        open();
    }

    public void closeDb() {
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase d) {
        createSchema(d);
    }

    @Override
    public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
        createSchema(d);
        addMissingColumns(d);
    }

    /** Creates the tables that do not exist yet. Works with or without open(). */
    public void createTables() {
        boolean opened = openIfClosed();
        try {
            createSchema(db);
        } finally {
            if (opened) {
                close();
            }
        }
    }

    /** Adds the columns an older table lacks. Works with or without open(). */
    public void upgradeTables() {
        boolean opened = openIfClosed();
        try {
            addMissingColumns(db);
        } finally {
            if (opened) {
                close();
            }
        }
    }

    /**
     * Removes pages that have neither a local image nor a file_url, so nothing can show them.
     * Works with or without open().
     */
    public void clearInvalidRecords() {
        boolean opened = openIfClosed();
        try {
            db.delete(TABLE, "directory=0 AND IFNULL(originPath,'')='' AND IFNULL(previewPath,'')=''"
                    + " AND IFNULL(finalPath,'')='' AND IFNULL(file_url,'')=''", null);
        } finally {
            if (opened) {
                close();
            }
        }
    }

    private boolean openIfClosed() {
        if (db != null && db.isOpen()) {
            return false;
        }
        open();
        return true;
    }

    private static void createSchema(SQLiteDatabase d) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (String[] column : COLUMNS) {
            sql.append(", ").append(column[0]).append(' ').append(column[1]);
        }
        sql.append(')');
        d.execSQL(sql.toString());
        d.execSQL("CREATE TABLE IF NOT EXISTS country (name TEXT PRIMARY KEY, code INTEGER)");
    }

    private static void addMissingColumns(SQLiteDatabase d) {
        Set<String> present = new HashSet<String>();
        Cursor c = d.rawQuery("PRAGMA table_info(" + TABLE + ")", null);
        try {
            while (c.moveToNext()) {
                present.add(c.getString(c.getColumnIndex("name")));
            }
        } finally {
            c.close();
        }
        for (String[] column : COLUMNS) {
            if (!present.contains(column[0])) {
                d.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN " + column[0] + " " + column[1]);
            }
        }
    }

    /* by id */

    /** The row with this id, or null when there is none or it is deleted. */
    public ScanProcess getById(int id) {
        return queryOne("id=? AND deleted=0", new String[]{String.valueOf(id)});
    }

    public ScanProcess findById(int id) {
        return getById(id);
    }

    public ScanProcess getProcessById(int id) {
        return getById(id);
    }

    public ScanProcess getScanProcess(int id) {
        return getById(id);
    }

    public ScanProcess getProcess(int id) {
        return getById(id);
    }

    public ScanProcess queryProcess(int id) {
        return getById(id);
    }

    public ScanProcess queryScan(int id) {
        return getById(id);
    }

    /** The rows with these ids in the given order; missing and deleted ones are skipped. */
    public List<ScanProcess> getProcesses(List<Integer> ids) {
        List<ScanProcess> list = new ArrayList<ScanProcess>();
        for (int i = 0; i < ids.size(); i++) {
            ScanProcess sp = getById(ids.get(i));
            if (sp != null) {
                list.add(sp);
            }
        }
        return list;
    }

    public List<ScanProcess> queryPages(List<Integer> ids) {
        return getProcesses(ids);
    }

    public List<ScanProcess> queryByIds(List<Integer> ids) {
        return getProcesses(ids);
    }

    /** The file or folder with this server id, deleted rows included; null when none. */
    public ScanProcess getByServerId(long serverId) {
        return queryOne("serverId=?", new String[]{String.valueOf(serverId)});
    }

    /** The file (not folder) with this server id, deleted rows included; null when none. */
    public ScanProcess findFileByServerId(long serverId) {
        return queryOne("serverId=? AND directory=0", new String[]{String.valueOf(serverId)});
    }

    /** The folder with this server id, deleted rows included; null when none. */
    public ScanProcess findDirByServerId(long serverId) {
        return queryOne("serverId=? AND directory=1", new String[]{String.valueOf(serverId)});
    }

    /* lists */

    /** Pages in the camera workspace, in ascending displayOrder. */
    public List<ScanProcess> queryAll() {
        return query("directory=0 AND handleOver=0 AND deleted=0", null, "displayOrder ASC, id ASC");
    }

    /**
     * Items of a folder (0 = root), folders too when withDirs. Sorted by createTime as pref
     * KEY_INT_ORDER says: 1 oldest first, otherwise newest first. Never null.
     */
    public List<ScanProcess> queryByParent(int parentId, boolean withDirs) {
        return query("parent_id=? AND deleted=0" + (withDirs ? "" : " AND directory=0"),
                new String[]{String.valueOf(parentId)}, folderOrder());
    }

    public List<ScanProcess> queryByDir(int dirId, boolean withDirs) {
        return queryByParent(dirId, withDirs);
    }

    public List<ScanProcess> getChildren(int parentId, boolean withDirs) {
        return queryByParent(parentId, withDirs);
    }

    public List<ScanProcess> queryChildren(int parentId) {
        return queryByParent(parentId, true);
    }

    public List<ScanProcess> getChildren(int parentId) {
        return queryByParent(parentId, true);
    }

    public List<ScanProcess> getByParentId(int parentId) {
        return queryByParent(parentId, true);
    }

    /**
     * Files and folders anywhere under parentId whose name contains text, case-sensitive like the
     * search screen's marking, in folder order.
     */
    public List<ScanProcess> searchFiles(int parentId, String text) {
        String sql = "WITH RECURSIVE tree(id) AS (SELECT id FROM " + TABLE
                + " WHERE parent_id=? AND deleted=0 UNION SELECT f.id FROM " + TABLE
                + " f JOIN tree t ON f.parent_id=CAST(t.id AS TEXT) WHERE f.deleted=0)"
                + " SELECT * FROM " + TABLE + " WHERE id IN (SELECT id FROM tree)"
                + " AND instr(name, ?) > 0 ORDER BY " + folderOrder();
        return readAll(db.rawQuery(sql, new String[]{String.valueOf(parentId), text}));
    }

    /** Number of items directly inside a folder. */
    public int countChildren(int parentId) {
        return (int) DatabaseUtils.queryNumEntries(db, TABLE, "parent_id=? AND deleted=0",
                new String[]{String.valueOf(parentId)});
    }

    public int countFiles(int parentId) {
        return countChildren(parentId);
    }

    /* sync lists */

    /** Rows the server does not have yet, folders first, oldest first. */
    public List<ScanProcess> getNoUploadList() {
        return query("serverId=-1 AND deleted=0", null, "directory DESC, id ASC");
    }

    /** Uploaded pages with local changes not yet pushed. */
    public List<ScanProcess> getOperationList() {
        return query("pushed=0 AND serverId<>-1 AND deleted=0 AND directory=0", null, "id ASC");
    }

    /** Soft-deleted rows waiting for the server purge. */
    public List<ScanProcess> getDeletedList() {
        return query("deleted=1", null, "id ASC");
    }

    /* writes */

    /** Inserts the row as given and returns its id, -1 on failure. */
    public long insert(ContentValues values) {
        return db.insert(TABLE, null, values);
    }

    /**
     * Inserts a new local row (serverId -1, pushed 0, in the workspace) and sets sp.id. createTime
     * and displayOrder default to now.
     */
    public void insert(ScanProcess sp) {
        long now = System.currentTimeMillis();
        if (sp.createTime <= 0) {
            sp.createTime = now;
        }
        if (sp.lastModified <= 0) {
            sp.lastModified = sp.createTime;
        }
        if (sp.directory == 0 && TextUtils.isEmpty(sp.name)) {
            // A page saved without a name is named like the other new files.
            sp.name = (DeviceUtils.isChineseLanguage() ? "新文件 " : "New File ")
                    + DateFormatUtils.getChinaDateFormat("yyyy-MM-dd HH.mm.ss").format(new Date(now));
        }
        sp.updateTime = now;
        sp.serverId = -1;
        sp.pushed = 0;
        ContentValues values = editValues(sp);
        values.put("directory", sp.directory);
        values.put("createTime", sp.createTime);
        values.put("displayOrder", sp.lastModified);
        values.put("serverId", -1);
        values.put("pushed", 0);
        values.put("handleOver", 0);
        sp.id = (int) db.insert(TABLE, null, values);
        sp.checked = sp.directory == 0;
    }

    /**
     * Inserts server records (already synced, outside the workspace) in one transaction, setting
     * each id. Returns how many were stored. Works with or without open().
     */
    public int insertList(List<ScanProcess> list) {
        boolean opened = openIfClosed();
        int count = 0;
        try {
            db.beginTransaction();
            try {
                for (int i = 0; i < list.size(); i++) {
                    ScanProcess sp = list.get(i);
                    long time = sp.createTime > 0 ? sp.createTime : System.currentTimeMillis();
                    ContentValues values = new ContentValues();
                    values.put("name", sp.name);
                    values.put("parent_id", sp.parentId);
                    values.put("directory", sp.directory);
                    values.put("originPath", sp.originPath);
                    values.put("createTime", time);
                    values.put("displayOrder", time);
                    values.put("serverId", sp.serverId);
                    values.put("serverLastUpdateTime", sp.serverLastUpdateTime);
                    values.put("file_url", sp.fileUrl);
                    values.put("ocr_content", sp.ocrContent);
                    values.put("subCount", sp.syncState);
                    values.put("pushed", 1);
                    values.put("handleOver", 1);
                    long id = db.insert(TABLE, null, values);
                    if (id != -1) {
                        sp.id = (int) id;
                        count++;
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            if (opened) {
                close();
            }
        }
        return count;
    }

    /** Writes the given columns of row id. */
    public void update(ContentValues values, int id) {
        db.update(TABLE, values, "id=?", new String[]{String.valueOf(id)});
    }

    /** Writes an edit of row id and marks the row changed, as updateProcess(ScanProcess) does. */
    public void updateProcess(ContentValues values, int id) {
        values.put("updateTime", System.currentTimeMillis());
        values.put("pushed", 0);
        update(values, id);
    }

    /**
     * Writes the edit state and texts of sp to its row, saves its signs, and marks the row
     * changed (updateTime now, pushed 0). Result texts that are null keep what is stored; the
     * sync columns (serverId, file_url, times) are left to the sync code.
     */
    public void updateProcess(ScanProcess sp) {
        sp.updateTime = System.currentTimeMillis();
        ContentValues values = editValues(sp);
        values.put("updateTime", sp.updateTime);
        values.put("pushed", 0);
        if (sp.uploadTag != null) {
            saveTranslation(sp, values);
        }
        update(values, sp.id);
    }

    public void updateScanProcess(ScanProcess sp) {
        updateProcess(sp);
    }

    public void updateScan(ScanProcess sp) {
        updateProcess(sp);
    }

    public void update(ScanProcess sp) {
        updateProcess(sp);
    }

    /**
     * Inserts sp when it has no row yet (id < 0), in the camera workspace only when sp.checked
     * (a copy keeps the workspace state of its original); otherwise updates its row.
     */
    public void saveProcess(ScanProcess sp) {
        if (sp.id < 0) {
            boolean inWorkspace = sp.checked;
            insert(sp);
            if (!inWorkspace) {
                updateWorkspace(sp.id, 1);
                sp.checked = false;
            }
        } else {
            updateProcess(sp);
        }
    }

    public void saveScanProcess(ScanProcess sp) {
        saveProcess(sp);
    }

    /** Writes the crop (points, crop image and ratio) and signs of sp, marking the row changed. */
    public void updateCrop(ScanProcess sp) {
        sp.saveSigns();
        sp.updateTime = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("points", sp.pointsToJson());
        values.put("previewPath", sp.cropPath);
        values.put("previewRatio", sp.cropAngle);
        values.put("signInfoPath", sp.signFile);
        values.put("updateTime", sp.updateTime);
        values.put("pushed", 0);
        update(values, sp.id);
    }

    /**
     * Records a finished upload: file_url, pushed 1 and, when time parses as the server's
     * "yyyy-MM-dd'T'HH:mm:ss", serverLastUpdateTime.
     */
    public void updateFileUrl(String time, int id, String url) {
        ContentValues values = new ContentValues();
        values.put("file_url", url);
        values.put("pushed", 1);
        long serverTime = DateFormatUtils.parseTimeMillis(time, "yyyy-MM-dd'T'HH:mm:ss");
        if (serverTime > 0) {
            values.put("serverLastUpdateTime", serverTime);
        }
        update(values, id);
    }

    /** Puts a page into the camera workspace (state 0) or takes it out (state 1). */
    public void updateWorkspace(int id, int state) {
        ContentValues values = new ContentValues();
        values.put("handleOver", state);
        update(values, id);
    }

    public void updateState(int id, int state) {
        updateWorkspace(id, state);
    }

    /** Stores the card recognition text (sp.extension). */
    public void saveCardResult(ScanProcess sp) {
        ContentValues values = new ContentValues();
        values.put("cardResult", sp.extension);
        update(values, sp.id);
    }

    /** Stores the receipt recognition text (sp.thumbnailUrl). */
    public void saveReceiptResult(ScanProcess sp) {
        ContentValues values = new ContentValues();
        values.put("receiptResult", sp.thumbnailUrl);
        update(values, sp.id);
    }

    /** Stores the OCR JSON (sp.ocrContent). */
    public void saveOcr(ScanProcess sp) {
        ContentValues values = new ContentValues();
        values.put("ocr_content", sp.ocrContent);
        update(values, sp.id);
    }

    /** Soft delete: the row leaves every list but getDeletedList until deleteList purges it. */
    public void delete(int id) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        update(values, id);
    }

    public void deleteProcess(int id) {
        delete(id);
    }

    /** Soft-deletes every page of the camera workspace. */
    public void deleteAll() {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        db.update(TABLE, values, "directory=0 AND handleOver=0 AND deleted=0", null);
    }

    /** Removes these rows for good. */
    public void deleteList(List<ScanProcess> list) {
        db.beginTransaction();
        try {
            for (int i = 0; i < list.size(); i++) {
                db.delete(TABLE, "id=?", new String[]{String.valueOf(list.get(i).id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /* other */

    /** Dial code of a country by its US-English name, -1 when unknown. */
    public int getCountryCode(String countryName) {
        Cursor c = db.query("country", new String[]{"code"}, "name=?", new String[]{countryName},
                null, null, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /* helpers */

    private static String folderOrder() {
        String dir = AppPrefs.getInstance().getInt("KEY_INT_ORDER") == 1 ? "ASC" : "DESC";
        return "createTime " + dir + ", id " + dir;
    }

    private ScanProcess queryOne(String selection, String[] args) {
        List<ScanProcess> list = readAll(db.query(TABLE, null, selection, args, null, null, "id ASC", "1"));
        return list.isEmpty() ? null : list.get(0);
    }

    private List<ScanProcess> query(String selection, String[] args, String orderBy) {
        return readAll(db.query(TABLE, null, selection, args, null, null, orderBy));
    }

    private static List<ScanProcess> readAll(Cursor c) {
        List<ScanProcess> list = new ArrayList<ScanProcess>();
        try {
            while (c.moveToNext()) {
                list.add(read(c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    private static ScanProcess read(Cursor c) {
        ScanProcess sp = new ScanProcess();
        sp.id = c.getInt(c.getColumnIndex("id"));
        sp.name = text(c, "name");
        sp.parentId = text(c, "parent_id");
        sp.directory = c.getInt(c.getColumnIndex("directory"));
        sp.originPath = text(c, "originPath");
        sp.cropPath = text(c, "previewPath");
        sp.cropAngle = c.getFloat(c.getColumnIndex("previewRatio"));
        sp.handlePath = text(c, "finalPath");
        sp.handleScale = c.getFloat(c.getColumnIndex("handleRatio"));
        sp.handleProcess = text(c, "handleProcess");
        sp.points = parsePoints(text(c, "points"));
        int filterIndex = c.getColumnIndex("filter");
        sp.filter = c.isNull(filterIndex) ? null : new Filter(c.getInt(filterIndex));
        sp.adjusts = Adjust.fromJsonArray(text(c, "adjusts"));
        sp.rotate = c.getFloat(c.getColumnIndex("rotate"));
        sp.position = parseNumbers(text(c, "position"));
        sp.signFile = text(c, "signInfoPath");
        sp.signs = readSigns(sp.signFile);
        sp.dirty = c.getInt(c.getColumnIndex("fixed")) == 1;
        sp.lastModified = c.getLong(c.getColumnIndex("displayOrder"));
        sp.createTime = c.getLong(c.getColumnIndex("createTime"));
        sp.updateTime = c.getLong(c.getColumnIndex("updateTime"));
        sp.serverId = c.getLong(c.getColumnIndex("serverId"));
        sp.serverLastUpdateTime = c.getLong(c.getColumnIndex("serverLastUpdateTime"));
        sp.fileUrl = text(c, "file_url");
        sp.lastFileUrl = text(c, "lastFileUrl");
        sp.pushed = c.getInt(c.getColumnIndex("pushed"));
        sp.checked = sp.directory == 0 && c.getInt(c.getColumnIndex("handleOver")) == 0;
        sp.syncState = c.getInt(c.getColumnIndex("subCount"));
        sp.uploadTag = readText(text(c, "translatePath"));
        sp.cloudPath = text(c, "regObjectPath");
        sp.tag = readText(sp.cloudPath);
        sp.ocrContent = text(c, "ocr_content");
        sp.extension = text(c, "cardResult");
        sp.thumbnailUrl = text(c, "receiptResult");
        sp.sourceUrl = text(c, "excelResult");
        return sp;
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndex(column));
    }

    /**
     * The columns updateProcess and insert(ScanProcess) share; saves the signs first. A null
     * parentId or result text is not written (a new row then lands in the root).
     */
    private static ContentValues editValues(ScanProcess sp) {
        sp.saveSigns();
        ContentValues values = new ContentValues();
        values.put("name", sp.name);
        putIfSet(values, "parent_id", sp.parentId);
        values.put("originPath", sp.originPath);
        values.put("previewPath", sp.cropPath);
        values.put("previewRatio", sp.cropAngle);
        values.put("finalPath", sp.handlePath);
        values.put("handleRatio", sp.handleScale);
        values.put("handleProcess", sp.handleProcess);
        values.put("points", sp.pointsToJson());
        if (sp.filter != null) {
            values.put("filter", sp.filter.type);
        } else {
            values.putNull("filter");
        }
        JSONArray adjusts = Adjust.toJsonArray(sp.adjusts);
        values.put("adjusts", adjusts == null ? null : adjusts.toString());
        values.put("rotate", sp.rotate);
        double[] p = sp.position;
        values.put("position", p != null && p.length == 4 ? p[0] + "," + p[1] + "," + p[2] + "," + p[3] : null);
        values.put("signInfoPath", sp.signFile);
        values.put("fixed", sp.dirty ? 1 : 0);
        putIfSet(values, "ocr_content", sp.ocrContent);
        putIfSet(values, "cardResult", sp.extension);
        putIfSet(values, "receiptResult", sp.thumbnailUrl);
        putIfSet(values, "excelResult", sp.sourceUrl);
        return values;
    }

    private static void putIfSet(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }

    /** Writes sp.uploadTag to the row's translation file, creating the file when there is none. */
    private void saveTranslation(ScanProcess sp, ContentValues values) {
        String path = null;
        Cursor c = db.query(TABLE, new String[]{"translatePath"}, "id=?",
                new String[]{String.valueOf(sp.id)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        } finally {
            c.close();
        }
        if (TextUtils.isEmpty(path)) {
            path = new File(FileUtil.getDir(".translate"), System.currentTimeMillis() + ".translate").getAbsolutePath();
            values.put("translatePath", path);
        }
        if (!sp.uploadTag.equals(readText(path))) {
            FileUtil.writeText(sp.uploadTag, new File(path));
        }
    }

    /** UTF-8 content of a file, or null when the path is empty or the file unreadable. */
    private static String readText(String path) {
        byte[] bytes = TextUtils.isEmpty(path) || !new File(path).isFile() ? null : DrawableUtil.readBytes(path);
        return bytes == null ? null : new String(bytes, Charset.forName("UTF-8"));
    }

    /** [{"x","y"} x4] as written by pointsToJson; null for anything else. */
    private static double[][] parsePoints(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            if (array.length() != 4) {
                return null;
            }
            double[][] points = new double[4][];
            for (int i = 0; i < 4; i++) {
                JSONObject p = array.getJSONObject(i);
                points[i] = new double[]{p.getDouble("x"), p.getDouble("y")};
            }
            return points;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** "a,b,c,d" to four numbers; null for anything else. */
    private static double[] parseNumbers(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        String[] parts = text.split(",");
        if (parts.length != 4) {
            return null;
        }
        try {
            double[] numbers = new double[4];
            for (int i = 0; i < 4; i++) {
                numbers[i] = Double.parseDouble(parts[i].trim());
            }
            return numbers;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Signs from the file ScanProcess.saveSigns writes: [{"pos":"a,b,c,d","rotate","path"}]. */
    private static List<Sign> readSigns(String path) {
        String json = readText(path);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(json);
            List<Sign> signs = new ArrayList<Sign>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Sign sign = new Sign();
                sign.pos = parseNumbers(object.optString("pos"));
                sign.rotate = (float) object.optDouble("rotate", 0);
                sign.path = object.optString("path", null);
                signs.add(sign);
            }
            return signs;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
