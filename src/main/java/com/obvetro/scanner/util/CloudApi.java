/*
 * Client for the app's server and outside services: it loads and caches system parameters and the
 * user account, syncs scanned files and folders with the server and object storage, and runs OCR,
 * translation, AI image and video jobs, payment and SMS login. The HTTP helpers never throw; with
 * no network, an unaccepted status or an exception they return JSON with resultCode "-1" and a
 * reason, which parseResponse or the caller turns into an AppException. Many public methods first
 * call loadAccount, which waits up to one second. State is shared through AppPrefs keys, the .SYS
 * and .ACC cache files and ScanDatabase, opened and closed around each use.
 */
package com.obvetro.scanner.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.DeleteObjectRequest;
import com.alibaba.sdk.android.oss.model.DeleteObjectResult;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.obvetro.scanner.R;
import com.obvetro.scanner.database.ScanDatabase;
import com.obvetro.scanner.model.CardResult;
import com.obvetro.scanner.model.Counter;
import com.obvetro.scanner.model.DocType;
import com.obvetro.scanner.model.ScanProcess;
import com.obvetro.scanner.model.UserProfile;
import com.obvetro.scanner.ui.MyApplication;
import com.obvetro.scanner.widget.ShareDialog2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields besides the shared instance, so all lasting state sits in AppPrefs, cache
 * files and the database, and calls made through getInstance() or directly on this behave the
 * same.
 */
public final class CloudApi {
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static CloudApi instance;

    /**
     * Creates the instance on the first call and hands back that same object on every later call.
     */
    public static CloudApi getInstance() {
        if (instance == null) {
            instance = new CloudApi();
        }

        return instance;
    }

    /**
     * Returns system parameters as name-to-value pairs. The cached .SYS array is parsed first and
     * returned at once when KEY_BOL_SYS_LOADED is set; with offline true the parsed cache is
     * returned. Otherwise a background fetch runs and the caller waits up to one second: on
     * success the fresh map is returned, on failure or time-out the cached map if one parsed, else
     * null. Failures are reported only by adding text to errorMessages, which the caller checks.
     */
    public final HashMap<String, String> loadSysParams(final List<String> errorMessages, boolean offline) {
        // Set by the fetch thread below only after a remote reply parsed fully and was saved to
        // .SYS.
        boolean sysLoaded = AppPrefs.getInstance().getBoolean("KEY_BOL_SYS_LOADED");
        boolean hasLocal = false;
        HashMap<String, String> sysMap = new HashMap<>();
        // The cache holds the raw server array, e.g. [{"paramName":"A","paramValue":"1"}], which
        // becomes the entry A to 1.
        String fileContent = FileUtil.readCache(".SYS");
        if (!TextUtils.isEmpty(fileContent)) {
            try {
                JSONArray sysArray = new JSONArray(fileContent);
                for (int i = 0; i < sysArray.length(); ++i) {
                    JSONObject sysItem = sysArray.optJSONObject(i);
                    // Duplicate names keep the last value, since put overwrites an earlier entry.
                    String paramName = sysItem.optString("paramName");
                    String paramValue = TextUtil.optStringOrEmpty(sysItem, "paramValue");
                    sysMap.put(paramName, paramValue);
                }
                // Set only after the whole array parsed; a parse error leaves hasLocal false while
                // sysMap may keep the entries read before the error.
                hasLocal = true;
                if (sysLoaded) {
                    return sysMap;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Offline callers get whatever the cache gave, which is an empty map when there is no
        // cache, never null.
        if (offline) {
            return sysMap;
        }

        // Counted down by the fetch thread on both success and failure, so a failed fetch ends the
        // wait early instead of running out the second.
        final CountDownLatch latch = new CountDownLatch(1);
        final HashMap<String, String> remoteMap = new HashMap<>();
        // The early return above already covers a loaded flag with a parsed cache, so every call
        // that reaches this point starts the fetch.
        if (!sysLoaded || !hasLocal) {
            new Thread() {
                @Override
                public final void run() {
                    try {
                        // httpGet never throws; an error reply is the resultCode/reason object,
                        // which fails to parse as a JSONArray and so lands in the catch with an
                        // error message.
                        String result = CloudApi.this.httpGet("https://cloud.example/api/sys-params/clients", "utf-8");
                        JSONArray sysArray = new JSONArray(result);
                        for (int i = 0; i < sysArray.length(); ++i) {
                            JSONObject sysItem = sysArray.optJSONObject(i);
                            String paramName = sysItem.optString("paramName");
                            String paramValue = sysItem.optString("paramValue");
                            remoteMap.put(paramName, paramValue);
                        }

                        // The flag and cache are written only after every item parsed, so a
                        // malformed reply never replaces the cached copy.
                        AppPrefs.getInstance().putBoolean("KEY_BOL_SYS_LOADED", true);
                        FileUtil.saveCache(result, ".SYS");
                    } catch (Exception e) {
                        e.printStackTrace();
                        // With an empty fallback, errorMessage yields the exception's class name
                        // and message text.
                        String errorMessage = CloudApi.errorMessage(e, "");
                        errorMessages.add(errorMessage);
                    }

                    latch.countDown();
                }
            }.start();
        }

        // Starts at 1 so that an interrupted wait is reported as a time-out below.
        long count = 1L;
        try {
            // Waits at most one second; the thread is not stopped if it runs longer and may still
            // save the cache and flag afterwards, which lets a later call use them.
            latch.await(1000L, TimeUnit.MILLISECONDS);
            count = latch.getCount();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (count > 0L) {
            errorMessages.add("time out");
        }

        // The list may already hold entries added by the caller; any entry, including one from
        // before this call, makes the method skip the fresh map.
        if (errorMessages.size() <= 0) {
            // Only the map actually returned has its watermark paths refreshed.
            cacheWatermarkUrls(remoteMap);
            return remoteMap;
        } else if (hasLocal) {
            cacheWatermarkUrls(sysMap);
            return sysMap;
        } else {
            // Null means neither a fresh nor a cached map is available.
            return null;
        }
    }

    /**
     * Reads the WATER_MARK_URL parameter, a JSON object with a code string and a text object of
     * zh_CN, zh_Hant and en strings, and derives for each string a path in the pic folder named by
     * HashUtil.hash of that string. When a path differs from the one stored in its AppPrefs key,
     * the file at the old path is deleted and the new path stored, so a changed value drops the
     * old image while an unchanged value keeps it. A missing or malformed parameter ends in the
     * catch and is only logged.
     */
    private static void cacheWatermarkUrls(HashMap<String, String> sysMap) {
        try {
            String watermarkJson = sysMap.get("WATER_MARK_URL");
            JSONObject watermarkObj = new JSONObject(watermarkJson);
            String qrString = watermarkObj.optString("code");
            // The same input string gives the same path, so an unchanged code yields the stored
            // path again and nothing is deleted.
            String qrCodePath = FileUtil.getFile("pic", HashUtil.hash(qrString), "", false).getAbsolutePath();
            String oldPath = AppPrefs.getInstance().getString("KEY_STR_WATER_CODE");
            if (!qrCodePath.equals(oldPath)) {
                new File(oldPath).delete();
                AppPrefs.getInstance().putString("KEY_STR_WATER_CODE", qrCodePath);
            }

            // Without a text object only the code path is refreshed; the three language paths stay
            // as stored.
            JSONObject textObj = watermarkObj.optJSONObject("text");
            if (textObj != null) {
                String zh_CN = textObj.optString("zh_CN");
                String zh_Hant = textObj.optString("zh_Hant");
                String en = textObj.optString("en");

                String zhCnPath = FileUtil.getFile("pic", HashUtil.hash(zh_CN), "", false).getAbsolutePath();
                String oldPathZh = AppPrefs.getInstance().getString("KEY_STR_WATER_ZH");
                if (!zhCnPath.equals(oldPathZh)) {
                    new File(oldPathZh).delete();
                    AppPrefs.getInstance().putString("KEY_STR_WATER_ZH", zhCnPath);
                }

                String zhHantPath = FileUtil.getFile("pic", HashUtil.hash(zh_Hant), "", false).getAbsolutePath();
                String oldPathTw = AppPrefs.getInstance().getString("KEY_STR_WATER_TW");
                if (!zhHantPath.equals(oldPathTw)) {
                    new File(oldPathTw).delete();
                    AppPrefs.getInstance().putString("KEY_STR_WATER_TW", zhHantPath);
                }

                String enPath = FileUtil.getFile("pic", HashUtil.hash(en), "", false).getAbsolutePath();
                String oldPathEn = AppPrefs.getInstance().getString("KEY_STR_WATER_EN");
                if (!enPath.equals(oldPathEn)) {
                    new File(oldPathEn).delete();
                    AppPrefs.getInstance().putString("KEY_STR_WATER_EN", enPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "解析错误", e);
        }
    }

    /**
     * Fetches the packages on sale and maps each item to a Counter: id goes to timestamp,
     * payAmount to status and monthDuration to count. Any item missing one of these, read as -1,
     * stops the whole list with "data error", and an empty list raises "no sellpackage". e.g.
     * {"id":3,"payAmount":1800,"monthDuration":12} gives timestamp 3, status 1800 and count 12.
     */
    public final List<Counter> fetchSellPackages() throws AppException {
        try {
            List<Counter> ret = new ArrayList<>();
            String url = "https://cloud.example/api/sell-packages/list/And";
            String result = httpGet(url, "utf-8");
            // Called for its check: a non-"0" code or an error reply throws here, before the body
            // is parsed again for the obj array.
            JSONObject jsonObject = parseResponse(result);
            // A success reply without obj leaves sellPackages null, so the loop throws and the
            // catch turns that into an AppException.
            JSONArray sellPackages = new JSONObject(result).optJSONArray("obj");
            for (int i = 0; i < sellPackages.length(); ++i) {
                JSONObject item = sellPackages.optJSONObject(i);
                Counter counter = new Counter();
                // The item is copied through its JSON text and the fields below are read from that
                // copy.
                String itemJson = item.toString();
                jsonObject = new JSONObject(itemJson);
                counter.timestamp = jsonObject.optLong("id", -1L);
                counter.status = jsonObject.optInt("payAmount", -1);
                counter.count = jsonObject.optInt("monthDuration", -1);
                if (counter.timestamp < 0L || counter.status < 0 || counter.count < 0) {
                    throw new AppException("data error");
                }

                ret.add(counter);
            }

            if (ret.size() <= 0) {
                throw new AppException("no sellpackage");
            } else {
                return ret;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Asks the server for recoverable entries of this user matching serverFileName and builds a
     * ScanProcess for each, without writing to the database. The request carries the user id, the
     * name and a fixed parentId of -1. Returns null when the obj array is missing or empty. Every
     * returned entry is marked pushed, and a date that fails to parse leaves that field at the
     * ScanProcess default.
     */
    public final List<ScanProcess> fetchRecoverableFiles(String serverFileName) throws AppException {
        try {
            List<String> errorMessages = new ArrayList<>();
            // With an empty error list loadAccount has returned the freshly loaded profile, so
            // profile is non-null below.
            UserProfile profile = getInstance().loadAccount(errorMessages, false);
            if (errorMessages.size() > 0) {
                throw new AppException((String) errorMessages.get(0));
            } else {
                JSONObject paramObj = new JSONObject();
                JSONObject userObj = new JSONObject();
                userObj.put("id", Integer.valueOf(profile.userId));
                paramObj.put("user", userObj);
                paramObj.put("name", serverFileName);
                paramObj.put("parentId", -1);
                String url = "https://cloud.example/api/file-stores/queryRecoverFile";
                String result = httpPost(url, paramObj.toString(), null, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, result);
                JSONObject jsonObject = parseResponse(result);
                JSONArray objArray = jsonObject.optJSONArray("obj");
                if (objArray != null && objArray.length() > 0) {
                    List<ScanProcess> scanFiles = new ArrayList<>();
                    // One SimpleDateFormat serves the whole loop and is not shared outside this
                    // call.
                    SimpleDateFormat DF_FULL_S = DateFormatUtils.getChinaDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    // The database is opened only to map a server parent id to the local id of a
                    // folder already stored; nothing is written.
                    ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
                    scanDB.open();
                    for (int i = 0; i < objArray.length(); ++i) {
                        JSONObject objItem = objArray.optJSONObject(i);

                        ScanProcess scanFile = new ScanProcess();
                        scanFile.serverId = objItem.optLong("id");
                        scanFile.name = objItem.optString("name", "");
                        String ocrContent = objItem.optString("ocrContent");
                        // The server's OCR text is stored with an empty language.
                        scanFile.setOcr(ocrContent, "");

                        int parentId = objItem.optInt("parentId");
                        // Server parent 0 is the root, stored locally as "0"; a parent not stored
                        // locally leaves parentId at the ScanProcess default.
                        if (parentId == 0) {
                            scanFile.parentId = "0";
                        } else {
                            ScanProcess parentProcess = scanDB.findDirByServerId((long) parentId);
                            if (parentProcess != null) {
                                scanFile.parentId = String.valueOf(parentProcess.id);
                            }
                        }

                        boolean dir = objItem.optBoolean("directory");
                        scanFile.directory = dir ? 1 : 0;

                        String updateTime = objItem.optString("updateTime");

                        // Parse failures are printed and skipped, so the entry is still returned
                        // with the default time.
                        try {
                            scanFile.serverLastUpdateTime = DF_FULL_S.parse(updateTime).getTime();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        String createTime = objItem.optString("createTime");

                        try {
                            scanFile.createTime = DF_FULL_S.parse(createTime).getTime();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                        // Every listed entry is marked as already known to the server.
                        scanFile.pushed = 1;
                        // Folders carry no file URL.
                        if (!dir) {
                            scanFile.fileUrl = objItem.optString("fileUrl");
                        }

                        scanFiles.add(scanFile);
                    }

                    scanDB.close();
                    return scanFiles;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Asks the server to restore the given entries, then mirrors each returned entry into the
     * database. Files are downloaded into the .origin folder and then either flag an existing row
     * with the same server id as pushed, not deleted and handled, or insert a new row; folders are
     * inserted only when no folder with that server id exists. Returns the new ScanProcess
     * objects, with local ids set for inserted rows and existing folders, or null when the server
     * returns an empty array.
     */
    public final List<ScanProcess> recoverFiles(List<ScanProcess> scanProcesses) throws AppException {
        try {
            List<String> errorMessages = new ArrayList<>();
            getInstance().loadAccount(errorMessages, false);
            if (errorMessages.size() > 0) {
                throw new AppException((String) errorMessages.get(0));
            } else {
                // Builds a comma list of server ids, e.g. ids 12 and 34 give "12,34"; an empty
                // input list gives an empty string.
                String serverIds = "";
                for (int i = 0; i < scanProcesses.size(); ++i) {
                    ScanProcess tmp = (ScanProcess) scanProcesses.get(i);
                    long serverId = tmp.serverId;
                    serverIds = serverIds + (i == 0 ? "" : ",") + serverId;
                }
                String url = String.format("https://cloud.example/api/file-stores/recoverFileAdr/%s", serverIds, "utf-8");
                // A PUT with no body. An error from httpRequest comes back as a JSON object, which
                // fails to parse as an array below and becomes an AppException.
                String result = httpRequest(url, null, "utf-8", "PUT");
                AppLogger.logMessage(AppLogger.infoTag, url + "," + result);

                JSONArray keysArray = new JSONArray(result);

                if (keysArray.length() > 0) {
                    List<ScanProcess> scanFiles = new ArrayList<>();

                    ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
                    scanDB.open();
                    // The try/finally closes the database even when a download wait, a lookup or
                    // an insert throws.
                    try {

                    for (int i = 0; i < keysArray.length(); ++i) {
                        JSONObject itemObj = keysArray.optJSONObject(i);

                        ScanProcess scanFile = new ScanProcess();
                        long fileId = itemObj.optLong("id");
                        scanFile.serverId = fileId;
                        scanFile.name = itemObj.optString("name", "");
                        String ocrContent = itemObj.optString("ocrContent");
                        scanFile.setOcr(ocrContent, "");

                        int parentId = itemObj.optInt("parentId");
                        if (parentId == 0) {
                            scanFile.parentId = "0";
                        } else {
                            // Entries earlier in this array are already inserted, so a folder
                            // listed before its children is found here; a parent not yet known
                            // leaves parentId at the ScanProcess default.
                            ScanProcess parentProcess = scanDB.findDirByServerId((long) parentId);
                            if (parentProcess != null) {
                                scanFile.parentId = String.valueOf(parentProcess.id);
                            }
                        }

                        boolean dir = itemObj.optBoolean("directory");
                        scanFile.directory = dir ? 1 : 0;
                        String updateTime = itemObj.optString("updateTime");

                        SimpleDateFormat DF_FULL_S = DateFormatUtils
                                .getChinaDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                        try {
                            scanFile.serverLastUpdateTime = DF_FULL_S.parse(updateTime).getTime();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        String createTime = itemObj.optString("createTime");

                        try {
                            scanFile.createTime = DF_FULL_S.parse(createTime).getTime();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }


                        // Only files are downloaded; the local name is the current time in
                        // milliseconds plus .jpg.
                        if (!dir) {
                            String fileUrl = itemObj.optString("fileUrl");
                            scanFile.fileUrl = fileUrl;
                            // 下载图片
                            File file = new File(FileUtil.getDir(".origin"),
                                    System.currentTimeMillis() + ".jpg");
                            // Blocks this thread until the download reports success or failure,
                            // for at most 10 seconds; either way the loop goes on.
                            final CountDownLatch countDownLatch = new CountDownLatch(1);
                            // The callbacks only release the wait; neither outcome is passed back
                            // to the caller.
                            MediaLoader.getInstance().download(file.getAbsolutePath(), fileUrl, new MediaLoader.DownloadCallback() {
                                @Override
                                public final void onSuccess(String path) {
                                    countDownLatch.countDown();
                                }

                                @Override
                                public final void onFailure(String error) {
                                    countDownLatch.countDown();
                                }

                                @Override
                                public final void onProgress(long current, long total) {
                                }
                            });

                            try {
                                countDownLatch.await(10L, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // The path is recorded once the wait ends, with or without a completed
                            // download.
                            scanFile.originPath = file.getAbsolutePath();


                            // An existing row keeps its own path, name and parent; only its sync
                            // flags and server time change, and scanFile.id is not set for it.
                            ScanProcess tmpProcess = scanDB.findFileByServerId(fileId);
                            if (tmpProcess != null) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("pushed", Integer.valueOf(1));
                                contentValues.put("deleted", Integer.valueOf(0));
                                contentValues.put("handleOver", Integer.valueOf(1));
                                contentValues.put("serverLastUpdateTime", Long.valueOf(scanFile.serverLastUpdateTime));
                                scanDB.update(contentValues, tmpProcess.id);
                            } else {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("originPath", scanFile.originPath);
                                contentValues.put("createTime", Long.valueOf(scanFile.createTime));
                                // displayOrder takes the creation time, so recovered files sort by
                                // when they were created.
                                contentValues.put("displayOrder", Long.valueOf(scanFile.createTime));
                                contentValues.put("name", scanFile.name);
                                contentValues.put("parent_id", scanFile.parentId);
                                contentValues.put("directory", Integer.valueOf(scanFile.directory));
                                contentValues.put("serverId", Long.valueOf(scanFile.serverId));
                                contentValues.put("pushed", Integer.valueOf(1));
                                contentValues.put("file_url", scanFile.fileUrl);
                                contentValues.put("serverLastUpdateTime", Long.valueOf(scanFile.serverLastUpdateTime));
                                contentValues.put("handleOver", Integer.valueOf(1));
                                // insert returns the new row id as a long, narrowed to int for
                                // ScanProcess.id.
                                long val = scanDB.insert(contentValues);
                                scanFile.id = (int) val;
                            }
                        } else {
                            // Folders are matched by server id and reused when present, so
                            // recovering a folder twice inserts it once.
                            ScanProcess tmpProcess = scanDB.findDirByServerId(fileId);
                            if (tmpProcess == null) {
                                ContentValues contentValues = new ContentValues();
                                contentValues.put("createTime", Long.valueOf(scanFile.createTime));
                                contentValues.put("displayOrder", Long.valueOf(scanFile.createTime));
                                contentValues.put("name", scanFile.name);
                                contentValues.put("parent_id", scanFile.parentId);
                                contentValues.put("directory", Integer.valueOf(scanFile.directory));
                                contentValues.put("serverId", Long.valueOf(scanFile.serverId));
                                contentValues.put("pushed", Integer.valueOf(1));
                                contentValues.put("serverLastUpdateTime", Long.valueOf(scanFile.serverLastUpdateTime));
                                contentValues.put("handleOver", Integer.valueOf(1));
                                long val = scanDB.insert(contentValues);
                                scanFile.id = (int) val;
                            } else {
                                scanFile.id = tmpProcess.id;
                            }
                        }
                        scanFile.pushed = 1;
                        scanFiles.add(scanFile);
                    }
                    } finally {
                        scanDB.close();
                    }
                    return scanFiles;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            }

            String errorMessage = errorMessage(e, null);
            throw new AppException(errorMessage);
        }
    }

    /**
     * Keeps the object-storage STS credentials in AppPrefs current. When KEY_STR_EXPIRATION parses
     * as a UTC time more than a minute ahead, it returns at once; otherwise, or when the value is
     * empty or unparsable, it fetches new credentials and stores the key id, secret, token and
     * expiration. uploadToOss and deleteCloudFile read these keys, so this runs before them.
     */
    private void refreshUploadToken() throws AppException {
        try {
            String expiration = AppPrefs.getInstance().getString("KEY_STR_EXPIRATION");
            if (!TextUtils.isEmpty(expiration)) {
                // The Z is matched as a literal, so the zone is set to GMT by hand for the text to
                // be read as UTC.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                try {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));//这里设置时区为GMT
                    Date d1 = dateFormat.parse(expiration);
                    Date d2 = new Date();

                    // 提前一分钟视为过期
                    boolean valid = d2.getTime() < d1.getTime() - 60 * 1000;

                    AppLogger.logMessage(AppLogger.infoTag, "curDate:" + d2.getTime() + ",expirationDate:" + d1.getTime() + ",valid:" + valid);

                    // e.g. expiration 10:00:00Z and now 09:59:30Z: 30 seconds is under the
                    // one-minute margin, so valid is false and new credentials are fetched.
                    if (valid) {
                        return;
                    }
                } catch (ParseException e) {
                    // 解析失败，重新获取
                }
            }

            String url = "https://cloud.example/api/sys-params/cloudUploadToken";
            String result = httpGet(url, "utf-8");
            // The reply is read as a plain object, not through parseResponse; fields it lacks are
            // stored as empty strings.
            JSONObject jsonObject = new JSONObject(result);
            String accessKeyId = jsonObject.optString("accessKeyId");
            String accessKeySecret = jsonObject.optString("accessKeySecret");
            String securityToken = jsonObject.optString("securityToken");
            String expiration1 = jsonObject.optString("expiration");

            AppPrefs.getInstance().putString("KEY_STR_ACCESS_KEY_ID", accessKeyId);
            AppPrefs.getInstance().putString("KEY_STR_ACCESS_KEY_SECRET", accessKeySecret);
            AppPrefs.getInstance().putString("KEY_STR_SECURITY_TOKEN", securityToken);
            AppPrefs.getInstance().putString("KEY_STR_EXPIRATION", expiration1);
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Deletes the object behind cloudScanFile.lastFileUrl from the bucket, turning the URL back
     * into an object key by removing the files host prefix that uploadToOss adds. An empty
     * lastFileUrl does nothing. It waits at most two seconds for the result; failures and
     * time-outs are only logged, so the caller carries on.
     */
    private void deleteCloudFile(ScanProcess cloudScanFile) {
        String lastFileUrl = cloudScanFile.lastFileUrl;
        if (TextUtils.isEmpty(lastFileUrl)) {
            return;
        }

        // delete file
        final CountDownLatch latch = new CountDownLatch(1);
        // e.g. a URL made by uploadToOss, the prefix plus scanner/PICSTORE/<uuid>.jpg, gives the
        // key scanner/PICSTORE/<uuid>.jpg.
        String lastFileKey = lastFileUrl.replace("http://files.example/", "");

        // The bucket name is the same one uploadToOss writes to, which is what lets its keys be
        // deleted here.
        DeleteObjectRequest delete = new DeleteObjectRequest("example-bucket", lastFileKey);


        String accessKeyId = AppPrefs.getInstance().getString("KEY_STR_ACCESS_KEY_ID");
        String accessKeySecret = AppPrefs.getInstance().getString("KEY_STR_ACCESS_KEY_SECRET");
        String securityToken = AppPrefs.getInstance().getString("KEY_STR_SECURITY_TOKEN");
        // Credentials come from the values refreshUploadToken stored; a new client is built on
        // every call.
        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        OSS oss = new OSSClient(MyApplication.getInstance(), "oss-cn-qingdao.aliyuncs.com", credentialProvider, null);
        oss.asyncDeleteObject(delete, new OSSCompletedCallback<DeleteObjectRequest, DeleteObjectResult>() {
            @Override
            public void onSuccess(DeleteObjectRequest deleteObjectRequest, DeleteObjectResult deleteObjectResult) {
                AppLogger.logMessage(AppLogger.infoTag, "success delete!");
                latch.countDown();
            }

            @Override
            public void onFailure(DeleteObjectRequest deleteObjectRequest, ClientException e, ServiceException e1) {
                // 请求异常
                if (e != null) {
                    e.printStackTrace();
                    AppLogger.logException(AppLogger.infoTag, "", e);
                }
                if (e1 != null) {
                    AppLogger.logException(AppLogger.infoTag, "", e1);
                }
                latch.countDown();
            }

        });
        try {
            // Two seconds is the whole budget for the delete; a slower result is only logged
            // later.
            latch.await(2L, TimeUnit.SECONDS);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Uploads cloudFile under a fresh random key scanner/PICSTORE/<uuid>.jpg and waits up to 120
     * seconds for the result. On success it returns a ScanProcess holding only the public URL, the
     * files host prefix plus the key, and the size last reported by the progress callback; on
     * failure or time-out it throws "上传失败". It uses the credentials refreshUploadToken stored, so
     * that call comes first.
     */
    private ScanProcess uploadToOss(File cloudFile) throws AppException {
        final CountDownLatch latch = new CountDownLatch(1);
        // Written from the SDK's callback threads and read here after the latch: "succeed" marks
        // success and "fileSize" holds the total bytes reported by progress.
        final HashMap<String, Object> resultMap = new HashMap<>();
        // 获取账号
        String accessKeyId = AppPrefs.getInstance().getString("KEY_STR_ACCESS_KEY_ID");
        String accessKeySecret = AppPrefs.getInstance().getString("KEY_STR_ACCESS_KEY_SECRET");
        String securityToken = AppPrefs.getInstance().getString("KEY_STR_SECURITY_TOKEN");

        // A random UUID per upload means a re-upload does not overwrite the earlier object;
        // deleteCloudFile removes that one separately.
        String uploadFileKey = "scanner/PICSTORE/" + UUID.randomUUID().toString() + ".jpg";
        PutObjectRequest put = new PutObjectRequest("example-bucket", uploadFileKey, cloudFile.getAbsolutePath());
        // totalSize is recorded on each progress call; the last value before completion becomes
        // the returned fileSize.
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest putObjectRequest, long currentSize, long totalSize) {
                resultMap.put("fileSize", totalSize);
            }
        });


        OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
        OSS oss = new OSSClient(MyApplication.getInstance(), "oss-cn-qingdao.aliyuncs.com", credentialProvider, null);

        // asyncPutObject returns at once; the latch turns it into a blocking call for the caller's
        // thread.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                AppLogger.logMessage(AppLogger.infoTag, "UploadSuccess");
                AppLogger.logMessage(AppLogger.infoTag, result.getETag());
                AppLogger.logMessage(AppLogger.infoTag, result.getRequestId());
                resultMap.put("succeed", true);
                latch.countDown();
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                // 请求异常
                if (clientExcepion != null) {
                    // 本地异常如网络异常等
                    clientExcepion.printStackTrace();
                    AppLogger.logException(AppLogger.infoTag, "clientExcepion", clientExcepion);
                }
                if (serviceException != null) {
                    AppLogger.logException(AppLogger.infoTag, "serviceException", serviceException);
                }

                String expiration = AppPrefs.getInstance().getString("KEY_STR_EXPIRATION");
                AppLogger.logException(AppLogger.infoTag, expiration, null);
                latch.countDown();
            }
        });

        try {
            // An interrupt ends the wait early and, with no success flag set, surfaces as "上传失败".
            latch.await(120, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        // A time-out also lands here, since only onSuccess sets "succeed".
        if (!resultMap.containsKey("succeed")) {
            throw new AppException("上传失败");
        } else {
            ScanProcess scanFile = new ScanProcess();
            scanFile.fileUrl = "http://files.example/" + uploadFileKey;
            scanFile.fileSize = (Long) resultMap.get("fileSize");
            return scanFile;
        }
    }

    /**
     * Makes sure a local file or folder exists on the server and fills scanFile with its server
     * id, URL and size. Runs under TextUtil.SYN_CREATE, so concurrent syncs are serialized and a
     * second sync of the same row sees the server id the first one saved. If the row already has a
     * server id, only those fields are copied back. Otherwise a file is processed, uploaded to
     * object storage and registered by a POST with its parent's server id; a folder is registered
     * without upload. The new server id, pushed flag, URL and server time are then saved to the
     * row.
     */
    public final void syncFileToServer(ScanProcess scanFile) throws AppException {
        synchronized (TextUtil.SYN_CREATE) {
            try {
                final ScanProcess newProcess;
                ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
                scanDB.open();
                // The row is read fresh inside the lock so that a server id saved by an earlier
                // sync is seen here.
                newProcess = scanDB.findById(scanFile.id);
                scanDB.close();
                // A row deleted locally before the sync stops it here.
                if (newProcess == null) {
                    throw new AppException("文件已被删除");
                }
                if (newProcess.serverId == -1) {
                    List<String> errorMessages = new ArrayList<>();
                    // The account is loaded only when a server entry has to be created.
                    UserProfile profile = getInstance().loadAccount(errorMessages, false);
                    if (errorMessages.size() > 0) {
                        throw new AppException((String) errorMessages.get(0));
                    } else {
                        // The parent comes from the caller's object, not from the re-read row.
                        String parentId = scanFile.parentId;
                        long parentServerId = 0L;
                        // Root is "0" locally and 0 on the server; any other value is a local row
                        // id whose serverId is sent, so the parent folder is synced first for the
                        // child to get its real parent id.
                        if (!parentId.equals("0")) {
                            final ScanProcess parentScanFile;
                            ScanDatabase scanDB2 = new ScanDatabase(MyApplication.getInstance());
                            scanDB2.open();
                            parentScanFile = scanDB2.findById(Integer.valueOf(parentId));
                            scanDB2.close();
                            parentServerId = parentScanFile.serverId;
                        }
                        if (scanFile.directory == 0) {
                            ScanImageUtil scanImageUtil = new ScanImageUtil();
                            ShareDialog2.ReduceConfig reduceConfig = ShareDialog2.getUploadConfig();
                            // The upload source is then taken from scanFile.remark after
                            // processAndSave; an empty value stops the sync with "文件不存在".
                            scanImageUtil.processAndSave(scanFile, reduceConfig, false, null);
                            String filePath = scanFile.remark;
                            AppLogger.logMessage(AppLogger.infoTag, filePath);
                            if (!TextUtils.isEmpty(filePath)) {
                                try {
                                    // Credentials are refreshed before the upload because
                                    // uploadToOss reads them from AppPrefs.
                                    refreshUploadToken();
                                } catch (AppException e) {
                                    throw new AppException("获取token失败：" + e.getMessage());
                                }

                                try {
                                    ScanProcess cloudScanFile = uploadToOss(new File(filePath));
                                    scanFile.fileUrl = cloudScanFile.fileUrl;
                                    scanFile.fileSize = cloudScanFile.fileSize;
                                } catch (AppException e) {
                                    throw new AppException("上传失败：" + e.getMessage());
                                }
                            } else {
                                throw new AppException("文件不存在");
                            }
                        }

                        // For a folder, fileUrl and fileSize are sent as scanFile already holds
                        // them.
                        JSONObject paramObj = new JSONObject();
                        JSONObject userObj = new JSONObject();
                        userObj.put("id", profile.userId);
                        paramObj.put("user", userObj);
                        paramObj.put("parentId", parentServerId);
                        paramObj.put("name", scanFile.name);
                        paramObj.put("directory", scanFile.directory);
                        paramObj.put("fileUrl", scanFile.fileUrl);
                        paramObj.put("fileSize", scanFile.fileSize);
                        String url = "https://cloud.example/api/file-stores";
                        String result = httpPost(url, paramObj.toString(), null, "utf-8");
                        JSONObject resObj = new JSONObject(result);
                        // The POST answer is read directly rather than through parseResponse; a
                        // reply without id, an error reply included, throws its reason or "上传失败".
                        long newServerId = resObj.optLong("id", -1L);
                        if (newServerId == -1L) {
                            throw new AppException(resObj.optString("reason", "上传失败"));
                        }
                        // update server id
                        ScanDatabase scanDB2 = new ScanDatabase(MyApplication.getInstance());
                        scanDB2.open();
                        scanFile.serverId = newServerId;
                        int processId = scanFile.id;
                        String fileUrl = scanFile.fileUrl;
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("serverId", Long.valueOf(newServerId));
                        contentValues.put("pushed", Integer.valueOf(1));
                        contentValues.put("file_url", fileUrl);
                        // The server's time of the new record, as updateFileUrl and updateFileRemote
                        // store it. Without it the next merge takes any local edit for a conflict.
                        contentValues.put("serverLastUpdateTime", DateFormatUtils.parseTimeMillis(
                                resObj.optString("updateTime"), "yyyy-MM-dd'T'HH:mm:ss"));
                        // Written through scanDB2.db straight into the file table, matched by row
                        // id.
                        scanDB2.db.update("file", contentValues, "id=?", new String[]{String.valueOf(processId)});
                        scanDB2.close();

                        AppLogger.logMessage(AppLogger.debugTag, "result:" + result + ",scanProcess:" + scanFile.toString());
                    }
                } else {
                    // Already on the server: nothing is sent and the caller's object is filled
                    // from the stored row.
                    scanFile.fileUrl = newProcess.fileUrl;
                    scanFile.fileSize = newProcess.fileSize;
                    scanFile.serverId = newProcess.serverId;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof AppException) {
                    throw (AppException) e;
                } else {
                    String errorMessage = errorMessage(e, null);
                    throw new AppException(errorMessage, e);
                }
            }
        }
    }

    /**
     * Runs card OCR on the image at filePath and stores the text in process.extension via
     * saveCardResult. The image is first rescaled and re-encoded in place, then sent base64 and
     * form-encoded to the OCR endpoint for the kind with a token from fetchBaiduToken("6").
     * Business licence, passport, vehicle and driver licence and ID card replies are read from
     * words_result as key:words lines; bank cards are read from result as four labelled lines. Any
     * other kind stores and returns an empty string.
     */
    public final String recognizeCard(CardResult.CardKind cardKind, String filePath, ScanProcess process) throws AppException {
        try {
            // The bitmap from loadScaledBitmap(filePath, 4096, 3686400) is written back over
            // filePath at quality 100, so the original file is replaced before it is read for
            // upload.
            JpegUtil.native_Compress(DrawableUtil.loadScaledBitmap(filePath, 4096, 3686400), 100, filePath);
            Bitmap originBitmap = DrawableUtil.loadBitmap(filePath);
            // The bitmap reloaded after compression is the one encoded, so its size is what the
            // log below reports.
            String imageBase64 = DrawableUtil.toBase64(originBitmap);

            String accessToken = fetchBaiduToken("6");
            String ocrResult = "";
            // Comparing name() strings works as an enum equality test; a new kind has to be added
            // both here and in the endpoint chain below.
            if (cardKind.name().equals(CardResult.CardKind.BusinessLicense.name())
                    || cardKind.name().equals(CardResult.CardKind.Passport.name())
                    || cardKind.name().equals(CardResult.CardKind.VehicleLicense.name())
                    || cardKind.name().equals(CardResult.CardKind.DriverLicense.name())
                    || cardKind.name().equals(CardResult.CardKind.IDCard.name())) {
                String url = "";
                if (cardKind.name().equals(CardResult.CardKind.BusinessLicense.name())) {
                    url = "https://aip.baidubce.com/rest/2.0/ocr/v1/business_license";
                } else if (cardKind.name().equals(CardResult.CardKind.Passport.name())) {
                    url = "https://aip.baidubce.com/rest/2.0/ocr/v1/passport";
                } else if (cardKind.name().equals(CardResult.CardKind.VehicleLicense.name())) {
                    url = "https://aip.baidubce.com/rest/2.0/ocr/v1/vehicle_license";
                } else if (cardKind.name().equals(CardResult.CardKind.DriverLicense.name())) {
                    url = "https://aip.baidubce.com/rest/2.0/ocr/v1/driving_license";
                } else if (cardKind.name().equals(CardResult.CardKind.IDCard.name())) {
                    url = "https://aip.baidubce.com/rest/2.0/ocr/v1/idcard";
                }

                // The token goes in the query string; the image goes in the form body.
                url += "?access_token=" + accessToken;

                String param = "image=" + URLEncoder.encode(imageBase64, "utf-8");
                if (cardKind.name().equals(CardResult.CardKind.IDCard.name())) {
                    // The ID card request asks for the front side only.
                    param += "&id_card_side=front";
                }

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                String result = httpPost(url, param, headers, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, cardKind + "," + result + "," + headers + ","
                        + originBitmap.getWidth() + ","
                        + originBitmap.getHeight() + ","
                        + (originBitmap.getByteCount() / 1000f / 1000f) + ","
                        + filePath + "," + (new File(filePath).length() / 100f / 100f));

                JSONObject jsonObject = new JSONObject(result);
                // resultCode -1 is the shape buildErrorJson gives for network failures; its reason
                // is shown together with the code.
                if (jsonObject.has("resultCode")) {
                    String resultCode = jsonObject.optString("resultCode");
                    if (!TextUtils.isEmpty(resultCode) && resultCode.equals("-1")) {
                        String reason = jsonObject.optString("reason");
                        throw new AppException(resultCode + "," + reason);
                    }
                }
                // Errors from the OCR service come as error_code and error_msg: code 282103 gets a
                // fixed message, others their own text, and an empty message lets reading go on.
                if (jsonObject.has("error_msg")) {
                    int errorCode = jsonObject.optInt("error_code", -1);
                    if (errorCode == 282103) {
                        throw new AppException("识别失败~");
                    } else {
                        String errorMsg = jsonObject.optString("error_msg");
                        if (!TextUtils.isEmpty(errorMsg)) {
                            throw new AppException(errorMsg);
                        }
                    }
                }

                // Each words_result entry is an object with a words field; e.g.
                // {"Name":{"words":"A"}} adds the line Name:A. A missing words_result throws and
                // is reported as an AppException.
                JSONObject wordsObj = jsonObject.optJSONObject("words_result");
                Iterator<String> keys = wordsObj.keys();
                ocrResult = "";
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject tmp = wordsObj.optJSONObject(key);
                    String words = tmp.optString("words");
                    ocrResult += (TextUtils.isEmpty(ocrResult) ? "" : "\n") + key + ":" + words;
                }

            } else if (cardKind.name().equals(CardResult.CardKind.BankCard.name())) {
                // Bank cards use the same form body without a side parameter, and their reply has
                // a different layout.
                String url = "https://aip.baidubce.com/rest/2.0/ocr/v1/bankcard" + "?access_token=" + accessToken;
                String param = "image=" + URLEncoder.encode(imageBase64, "utf-8");

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                String result = httpPost(url, param, headers, "utf-8");

                AppLogger.logMessage(AppLogger.infoTag, filePath + "," + cardKind + "," + result);
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.has("resultCode")) {
                    String resultCode = jsonObject.optString("resultCode");
                    if (!TextUtils.isEmpty(resultCode) && resultCode.equals("-1")) {
                        String reason = jsonObject.optString("reason");
                        throw new AppException(resultCode + "," + reason);
                    }
                }
                if (jsonObject.has("error_msg")) {
                    int errorCode = jsonObject.optInt("error_code", -1);
                    if (errorCode == 282103) {
                        throw new AppException("识别失败~");
                    } else {
                        String errorMsg = jsonObject.optString("error_msg");
                        if (!TextUtils.isEmpty(errorMsg)) {
                            throw new AppException(errorMsg);
                        }
                    }
                }

                // Bank card output is fixed: bank name, number, validity and type, each on its own
                // labelled line in that order.
                JSONObject objObj = jsonObject.optJSONObject("result");

                String bankName = objObj.optString("bank_name");
                ocrResult += (TextUtils.isEmpty(ocrResult) ? "" : "\n") + "银行名：" + bankName;

                String bankCardNumber = objObj.optString("bank_card_number");
                ocrResult += (TextUtils.isEmpty(ocrResult) ? "" : "\n") + "银行卡卡号：" + bankCardNumber;

                String validDate = objObj.optString("valid_date");
                ocrResult += (TextUtils.isEmpty(ocrResult) ? "" : "\n") + "有效期：" + validDate;

                String bankCardType = objObj.optString("bank_card_type");
                // bank_card_type 1 to 4 map to fixed labels; anything else, including a missing
                // field, reads 不能识别.
                if (bankCardType.equals("1")) {
                    bankCardType = "借记卡";
                } else if (bankCardType.equals("2")) {
                    bankCardType = "贷记卡";
                } else if (bankCardType.equals("3")) {
                    bankCardType = "准贷记卡";
                } else if (bankCardType.equals("4")) {
                    bankCardType = "预付费卡";
                } else {
                    bankCardType = "不能识别";
                }
                ocrResult += (TextUtils.isEmpty(ocrResult) ? "" : "\n") + "银行卡类型：" + bankCardType;

            }
            // extension carries the text into saveCardResult; the database is opened only after
            // recognition succeeded, so a failure stores nothing.
            process.extension = ocrResult;

            ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
            scanDB.open();
            scanDB.saveCardResult(process);
            scanDB.close();

            return ocrResult;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Runs receipt or invoice OCR on filePath for the given document type and stores the text in
     * process.thumbnailUrl via saveReceiptResult. The image is rescaled and rewritten in place as
     * in the card overload, the form-encoded base64 is posted to the endpoint for the type, and
     * the reply is checked for the two error shapes. words_result may be an object, giving one
     * label：value line per key, or an array, giving one line per non-empty words entry. A type
     * without an endpoint leaves result null and throws "no result".
     */
    public final String recognizeCard(DocType.DocTypeKind type, String filePath, ScanProcess process) throws AppException {
        try {
            JpegUtil.native_Compress(DrawableUtil.loadScaledBitmap(filePath, 4096, 3686400), 100, filePath);
            String imageBase64 = DrawableUtil.toBase64(DrawableUtil.loadBitmap(filePath));

            String accessToken = fetchBaiduToken("6");
            String ocrResult = "";
            String url = "";
            HashMap<String, String> headers = new HashMap<>();
            // The image is encoded once, before the type is looked at, and reused for whichever
            // endpoint matches.
            String param = "image=" + URLEncoder.encode(imageBase64, "utf-8");
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            String result = null;

            // Each branch only sets the endpoint for its type; the request itself is the same for
            // all.
            if (type.name().equals(DocType.DocTypeKind.TrainTicket.name())) {
                url = "https://aip.baidubce.com/rest/2.0/ocr/v1/train_ticket";
                url += "?access_token=" + accessToken;
                result = httpPost(url, param, headers, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, type + "," + result + "," + headers);
            } else if (type.name().equals(DocType.DocTypeKind.QuotaInvoice.name())) {
                url = "https://aip.baidubce.com/rest/2.0/ocr/v1/quota_invoice";
                url += "?access_token=" + accessToken;
                result = httpPost(url, param, headers, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, filePath + "," + type + "," + result);
            } else if (type.name().equals(DocType.DocTypeKind.Invoice.name())) {
                url = "https://aip.baidubce.com/rest/2.0/ocr/v1/invoice";
                url += "?access_token=" + accessToken;
                result = httpPost(url, param, headers, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, filePath + "," + type + "," + result);
            } else if (type.name().equals(DocType.DocTypeKind.VatInvoice.name())) {
                url = "https://aip.baidubce.com/rest/2.0/ocr/v1/vat_invoice";
                url += "?access_token=" + accessToken;
                result = httpPost(url, param, headers, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, filePath + "," + type + "," + result);
            } else if (type.name().equals(DocType.DocTypeKind.TaxiReceipt.name())) {
                url = "https://aip.baidubce.com/rest/2.0/ocr/v1/taxi_receipt";
                url += "?access_token=" + accessToken;
                result = httpPost(url, param, headers, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, filePath + "," + type + "," + result);
            } else if (type.name().equals(DocType.DocTypeKind.Receipt.name())) {
                url = "https://aip.baidubce.com/rest/2.0/ocr/v1/receipt";
                url += "?access_token=" + accessToken;
                result = httpPost(url, param, headers, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, filePath + "," + type + "," + result);
            }

            if (TextUtils.isEmpty(result)) {
                throw new AppException("no result");
            }

            JSONObject jsonObject = new JSONObject(result);
            // Same two error shapes as the card overload: the helpers' resultCode -1 and the
            // service's error_code with error_msg.
            if (jsonObject.has("resultCode")) {
                String resultCode = jsonObject.optString("resultCode");
                if (!TextUtils.isEmpty(resultCode) && resultCode.equals("-1")) {
                    String reason = jsonObject.optString("reason");
                    throw new AppException(resultCode + "," + reason);
                }
            }
            if (jsonObject.has("error_msg")) {
                int errorCode = jsonObject.optInt("error_code", -1);
                if (errorCode == 282103) {
                    throw new AppException("识别失败~");
                } else {
                    String errorMsg = jsonObject.optString("error_msg");
                    if (!TextUtils.isEmpty(errorMsg)) {
                        throw new AppException(errorMsg);
                    }
                }
            }

            // opt returns the raw value so the object and array shapes can be told apart; any
            // other shape leaves ocrResult empty.
            Object wordsObj = jsonObject.opt("words_result");
            if (wordsObj instanceof JSONObject) {
                JSONObject wordsObjObj = (JSONObject) wordsObj;
                Iterator<String> keys = wordsObjObj.keys();
                ocrResult = "";
                while (keys.hasNext()) {
                    String key = keys.next();

                    // Keys without a label below are shown under their own name, and the else-if
                    // chain stops at its first match. AmountInWords, AmountInFiguers, MachineCode
                    // and Time get a label only for the types named in their branch and keep the
                    // raw key otherwise.
                    String keyName = key;
                    if (key.equals("InvoiceType")) {
                        keyName = "发票种类";
                    } else if (key.equals("InvoiceType")) {
                        keyName = "发票种类";
                    } else if (key.equals("InvoiceTypeOrg")) {
                        keyName = "发票名称";
                    } else if (key.equals("InvoiceCode")) {
                        keyName = "发票代码";
                    } else if (key.equals("InvoiceNum")) {
                        keyName = "发票号码";
                    } else if (key.equals("MachineNum")) {
                        keyName = "机打号码";
                    } else if (key.equals("CheckCode")) {
                        keyName = "校验码";
                    } else if (key.equals("InvoiceDate")) {
                        keyName = "开票日期";
                    } else if (key.equals("PurchaserName")) {
                        keyName = "购方名称";
                    } else if (key.equals("PurchaserRegisterNum")) {
                        keyName = "购方纳税人识别号";
                    } else if (key.equals("PurchaserAddress")) {
                        keyName = "购方地址及电话";
                    } else if (key.equals("PurchaserBank")) {
                        keyName = "购方开户行及账号";
                    } else if (key.equals("Password")) {
                        keyName = "密码区";
                    } else if (key.equals("Province")) {
                        keyName = "省";
                    } else if (key.equals("City")) {
                        keyName = "市";
                    } else if (key.equals("SheetNum")) {
                        keyName = "联次";
                    } else if (key.equals("Agent")) {
                        keyName = "是否代开";
                    } else if (key.equals("CommodityName")) {
                        keyName = "货物名称";
                    } else if (key.equals("CommodityType")) {
                        keyName = "规格型号";
                    } else if (key.equals("CommodityUnit")) {
                        keyName = "单位";
                    } else if (key.equals("CommodityNum")) {
                        keyName = "数量";
                    } else if (key.equals("CommodityPrice")) {
                        keyName = "单价";
                    } else if (key.equals("CommodityAmount")) {
                        keyName = "金额";
                    } else if (key.equals("CommodityTaxRate")) {
                        keyName = "税率";
                    } else if (key.equals("CommodityTax")) {
                        keyName = "税额";
                    } else if (key.equals("SellerName")) {
                        keyName = "销售方名称";
                    } else if (key.equals("SellerRegisterNum")) {
                        keyName = "销售方纳税人识别号";
                    } else if (key.equals("SellerAddress")) {
                        keyName = "销售方地址及电话";
                    } else if (key.equals("SellerBank")) {
                        keyName = "销售方开户行及账号";
                    } else if (key.equals("TotalAmount")) {
                        keyName = "合计金额";
                    } else if (key.equals("TotalTax")) {
                        keyName = "合计税额";
                    } else if (key.equals("AmountInWords")) {
                        // e.g. AmountInWords on a QuotaInvoice matches neither type, so the line
                        // shows AmountInWords itself.
                        if (type.name().equals(DocType.DocTypeKind.Invoice.name())) {
                            keyName = "合计金额大写";
                        } else if (type.name().equals(DocType.DocTypeKind.VatInvoice.name())) {
                            keyName = "价税合计(大写)";
                        }
                    } else if (key.equals("AmountInFiguers")) {
                        if (type.name().equals(DocType.DocTypeKind.Invoice.name())) {
                            keyName = "合计金额小写";
                        } else if (type.name().equals(DocType.DocTypeKind.VatInvoice.name())) {
                            keyName = "价税合计(小写)";
                        }
                    } else if (key.equals("Payee")) {
                        keyName = "收款人";
                    } else if (key.equals("Checker")) {
                        keyName = "复核";
                    } else if (key.equals("NoteDrawer")) {
                        keyName = "开票人";
                    } else if (key.equals("Remarks")) {
                        keyName = "备注";
                    } else if (key.equals("invoice_code")) {
                        keyName = "发票代码";
                    } else if (key.equals("invoice_number")) {
                        keyName = "发票号码";
                    } else if (key.equals("invoice_rate")) {
                        keyName = "金额";
                    } else if (key.equals("location")) {
                        keyName = "发票所在地";
                    } else if (key.equals("invoice_rate_lowercase")) {
                        keyName = "发票金额小写";
                    } else if (key.equals("province")) {
                        keyName = "省";
                    } else if (key.equals("city")) {
                        keyName = "市";
                    } else if (key.equals("InvoiceType")) {
                        keyName = "发票类型";
                    } else if (key.equals("InvoiceCode")) {
                        keyName = "发票代码";
                    } else if (key.equals("InvoiceNum")) {
                        keyName = "发票号码";
                    } else if (key.equals("InvoiceDate")) {
                        keyName = "开票日期";
                    } else if (key.equals("CommodityName")) {
                        keyName = "商品名称";
                    } else if (key.equals("CommodityUnit")) {
                        keyName = "商品单位";
                    } else if (key.equals("CommodityPrice")) {
                        keyName = "商品单价";
                    } else if (key.equals("CommodityNum")) {
                        keyName = "商品数量";
                    } else if (key.equals("CommodityAmount")) {
                        keyName = "商品金额";
                    } else if (key.equals("MachineCode")) {
                        if (type.name().equals(DocType.DocTypeKind.Invoice.name())) {
                            keyName = "机打代码";
                        } else if (type.name().equals(DocType.DocTypeKind.VatInvoice.name())) {
                            keyName = "机器编号";
                        }
                    } else if (key.equals("CheckCode")) {
                        keyName = "校验码";
                    } else if (key.equals("SellerName")) {
                        keyName = "销售方名称";
                    } else if (key.equals("SellerRegisterNum")) {
                        keyName = "销售方纳税人识别号";
                    } else if (key.equals("PurchaserName")) {
                        keyName = "购买方名称";
                    } else if (key.equals("PurchaserRegisterNum")) {
                        keyName = "购买方纳税人识别号";
                    } else if (key.equals("TotalTax")) {
                        keyName = "合计税额";
                    } else if (key.equals("Province")) {
                        keyName = "省";
                    } else if (key.equals("City")) {
                        keyName = "市";
                    } else if (key.equals("Time")) {
                        if (type.name().equals(DocType.DocTypeKind.TaxiReceipt.name())) {
                            keyName = "上下车时间";
                        } else if (type.name().equals(DocType.DocTypeKind.Invoice.name())) {
                            keyName = "时间";
                        }
                    } else if (key.equals("SheetNum")) {
                        keyName = "联次";
                    } else if (key.equals("ticket_num")) {
                        keyName = "车票号";
                    } else if (key.equals("starting_station")) {
                        keyName = "始发站";
                    } else if (key.equals("train_num")) {
                        keyName = "车次号";
                    } else if (key.equals("destination_station")) {
                        keyName = "到达站";
                    } else if (key.equals("date")) {
                        keyName = "出发日期";
                    } else if (key.equals("ticket_rates")) {
                        keyName = "车票金额";
                    } else if (key.equals("seat_category")) {
                        keyName = "席别";
                    } else if (key.equals("name")) {
                        keyName = "乘客姓名";
                    } else if (key.equals("id_num")) {
                        keyName = "身份证号";
                    } else if (key.equals("serial_number")) {
                        keyName = "序列号";
                    } else if (key.equals("sales_station")) {
                        keyName = "售站";
                    } else if (key.equals("time")) {
                        keyName = "时间";
                    } else if (key.equals("seat_num")) {
                        keyName = "座位号";
                    } else if (key.equals("InvoiceCode")) {
                        keyName = "发票代号";
                    } else if (key.equals("InvoiceNum")) {
                        keyName = "发票号码";
                    } else if (key.equals("TaxiNum")) {
                        keyName = "车牌号";
                    } else if (key.equals("Date")) {
                        keyName = "日期";
                    } else if (key.equals("Fare")) {
                        keyName = "总金额";
                    } else if (key.equals("FuelOilSurcharge")) {
                        keyName = "燃油附加费";
                    } else if (key.equals("CallServiceSurcharge")) {
                        keyName = "叫车服务费";
                    } else if (key.equals("Province")) {
                        keyName = "省";
                    } else if (key.equals("City")) {
                        keyName = "市";
                    } else if (key.equals("PricePerkm")) {
                        keyName = "单价";
                    } else if (key.equals("Distance")) {
                        keyName = "里程";
                    } else if (key.equals("IndustrSort")) {
                        keyName = "类别";
                    }


                    // Values come as plain strings or as arrays of objects with a word field, of
                    // which only the first element is used; e.g. [{"word":"A"},{"word":"B"}] gives
                    // A.
                    Object tmp = wordsObjObj.opt(key);
                    String words = "";
                    if (tmp != null) {
                        if (tmp instanceof String) {
                            words = (String) tmp;
                        } else if (tmp instanceof JSONArray) {
                            JSONArray array = (JSONArray) tmp;
                            JSONObject wordsObj2 = array.optJSONObject(0);
                            if (wordsObj2 != null) {
                                words = wordsObj2.optString("word");
                            }
                        }
                    }
                    // An empty or missing value is shown as 无, so every key still gets a line.
                    if (TextUtils.isEmpty(words)) {
                        words = "无";
                    }
                    // Lines take the form label：value with a full-width colon and are joined by
                    // newlines.
                    ocrResult += (TextUtils.isEmpty(ocrResult) ? "" : "\n") + keyName + "：" + words;
                }
            } else if (wordsObj instanceof JSONArray) {
                JSONArray array = (JSONArray) wordsObj;

                ocrResult = "";
                // Array entries without words text are skipped rather than shown as 无.
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject wordsObj2 = array.optJSONObject(i);
                    String tmp = "";

                    if (wordsObj2 != null) {
                        tmp = wordsObj2.optString("words");
                    }
                    if (!TextUtils.isEmpty(tmp)) {
                        ocrResult += (TextUtils.isEmpty(ocrResult) ? "" : "\n") + tmp;
                    }

                }
            }

            // thumbnailUrl carries the text into saveReceiptResult; the card overload uses
            // extension instead.
            process.thumbnailUrl = ocrResult;
            ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
            scanDB.open();
            scanDB.saveReceiptResult(process);
            scanDB.close();
            return ocrResult;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.logException(AppLogger.errorTag, "", e);
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Runs general OCR on the image at filePath in language LangType, saves the text as the OCR of
     * row processId and counts the use. After loadAccount succeeds the image is rewritten in
     * place, posted with paragraph=true and a token from fetchBaiduToken("0"), and the text is
     * rebuilt paragraph by paragraph from words_result and paragraphs_result. An empty reply saves
     * and returns an empty string; an error reply throws.
     */
    public final String recognizeGeneralText(int processId, String filePath, String LangType) throws AppException {
        try {
            String ocrResult;
            // "CHN" is widened to "CHN_ENG" before use, and that value is also what setOcr stores.
            if (LangType.equals("CHN")) {
                LangType = "CHN_ENG";
            }
            List<String> errorMessages = new ArrayList<>();
            getInstance().loadAccount(errorMessages, false);
            if (errorMessages.size() > 0) {
                throw new AppException((String) errorMessages.get(0));
            } else {
                // Same in-place rewrite as recognizeCard, so filePath is overwritten before
                // upload.
                JpegUtil.native_Compress(DrawableUtil.loadScaledBitmap(filePath, 4096, 3686400), 100, filePath);
                String imageBase64 = DrawableUtil.toBase64(DrawableUtil.loadBitmap(filePath));

                //读取并解析图片
                String url = "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic" + "?access_token=" + fetchBaiduToken("0");
                HashMap<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                // LangType is appended unencoded; the text below is built from paragraphs_result,
                // which paragraph=true requests.
                String param = "image=" + URLEncoder.encode(imageBase64, "utf-8") + "&language_type=" + LangType + "&paragraph=true";
                String result = httpPost(url, param, header, "utf-8");

                AppLogger.logMessage(AppLogger.infoTag, imageBase64);
                AppLogger.logMessage(AppLogger.infoTag, result + "," + LangType);

                ocrResult = "";
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    // optString gives "" for absent fields, so only a present code or message
                    // fails.
                    String errorCode = jsonObject.optString("error_code");
                    String errorMessage = jsonObject.optString("error_msg");

                    if (!TextUtils.isEmpty(errorCode) || !TextUtils.isEmpty(errorMessage)) {
                        // Error 282000 gets the localized if_select_right_language text; other
                        // codes are shown as code:message.
                        if (errorCode.equals("282000")) {
                            throw new AppException(MyApplication.getInstance().getString(R.string.if_select_right_language));
                        } else {
                            throw new AppException(errorCode + ":" + errorMessage);
                        }
                    }

                    JSONArray words = jsonObject.optJSONArray("words_result");
                    JSONArray paragraphs = jsonObject.optJSONArray("paragraphs_result");
                    // Maps each line's index in words_result to its text, so paragraphs can refer
                    // to lines by index; null entries leave a gap in the indexes.
                    HashMap<Integer, String> allWords = new HashMap<>();
                    if (words != null && words.length() > 0) {
                        for (int i = 0; i < words.length(); ++i) {
                            JSONObject wordObj = words.optJSONObject(i);
                            if (wordObj == null) {
                                continue;
                            }
                            String word = wordObj.optString("words");
                            allWords.put(i, word);
                        }
                    }

                    // Without paragraphs_result the text stays empty even when words_result has
                    // lines.
                    if (paragraphs != null && paragraphs.length() > 0) {
                        ocrResult = "";
                        for (int i = 0; i < paragraphs.length(); ++i) {
                            JSONObject wordObj = paragraphs.optJSONObject(i);
                            if (wordObj == null) {
                                continue;
                            }

                            // e.g. lines [A, B, C] with paragraphs [[0,1],[2]] give "AB\nC\n";
                            // lines inside a paragraph are joined with no space.
                            JSONArray pos = wordObj.optJSONArray("words_result_idx");
                            if (pos != null) {
                                for (int j = 0; j < pos.length(); ++j) {
                                    int index = pos.optInt(j);
                                    String word = (String) allWords.get(index);
                                    if (!TextUtils.isEmpty(word)) {
                                        ocrResult += word;
                                    }
                                }

                                // A paragraph whose words_result_idx is missing adds nothing, not
                                // even a newline.
                                ocrResult += "\n";
                            }
                        }

                    }
                }

                // Only the id and the OCR text are set before saveOcr.
                ScanProcess process = new ScanProcess();
                process.id = processId;
                process.setOcr(ocrResult, LangType);
                ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
                scanDB.open();
                scanDB.saveOcr(process);
                scanDB.close();
                // Counting: while KEY_INT_SHARE_COUNT_FOR_OCR exceeds
                // KEY_INT_OCR_COUNT_FROM_SHARE, the latter is raised; otherwise KEY_INT_OCR_COUNT
                // is. e.g. 2 and 1 make the second 2, and the next call then adds to
                // KEY_INT_OCR_COUNT.
                int sharedCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_OCR");
                int fromShared = AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT_FROM_SHARE");
                if (sharedCount > fromShared) {
                    ++fromShared;
                    AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT_FROM_SHARE", fromShared);
                } else {
                    int tmpCount = AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT");
                    ++tmpCount;
                    AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT", tmpCount);
                }
                return ocrResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Same flow as recognizeGeneralText against the handwriting endpoint, without a language or
     * paragraphs: every words_result entry adds one line, the text is saved with language CHN_ENG,
     * and the same usage counting applies.
     */
    public final String recognizeHandwriting(int processId, String filePath) throws AppException {
        try {
            String ocrResult;
            List<String> errorMessages = new ArrayList<>();
            getInstance().loadAccount(errorMessages, false);
            if (errorMessages.size() > 0) {
                throw new AppException((String) errorMessages.get(0));
            } else {
                JpegUtil.native_Compress(DrawableUtil.loadScaledBitmap(filePath, 4096, 3686400), 100, filePath);
                String imageBase64 = DrawableUtil.toBase64(DrawableUtil.loadBitmap(filePath));

                //读取并解析图片
                String url = "https://aip.baidubce.com/rest/2.0/ocr/v1/handwriting" + "?access_token=" + fetchBaiduToken("0");
                HashMap<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/x-www-form-urlencoded");
                String param = "image=" + URLEncoder.encode(imageBase64, "utf-8");
                String result = httpPost(url, param, header, "utf-8");

                AppLogger.logMessage(AppLogger.infoTag, imageBase64);
                AppLogger.logMessage(AppLogger.infoTag, result);

                ocrResult = "";
                if (!TextUtils.isEmpty(result)) {
                    JSONObject jsonObject = new JSONObject(result);
                    String errorCode = jsonObject.optString("error_code");
                    String errorMessage = jsonObject.optString("error_msg");

                    if (!TextUtils.isEmpty(errorCode) || !TextUtils.isEmpty(errorMessage)) {
                        throw new AppException(errorCode + ":" + errorMessage);
                    }

                    JSONArray words = jsonObject.optJSONArray("words_result");
                    if (words != null && words.length() > 0) {

                        for (int i = 0; i < words.length(); ++i) {
                            JSONObject wordObj = words.optJSONObject(i);
                            if (wordObj == null) {
                                continue;
                            }
                            String word = wordObj.optString("words");
                            if (!TextUtils.isEmpty(word)) {
                                ocrResult += word;
                            }

                            // The newline is added even for an empty words value, so each non-null
                            // entry gives exactly one line; null entries are skipped entirely.
                            ocrResult += "\n";
                        }

                    }
                }

                ScanProcess process = new ScanProcess();
                process.id = processId;
                process.setOcr(ocrResult, "CHN_ENG");
                ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
                scanDB.open();
                scanDB.saveOcr(process);
                scanDB.close();
                int sharedCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_OCR");
                int fromShared = AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT_FROM_SHARE");
                if (sharedCount > fromShared) {
                    ++fromShared;
                    AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT_FROM_SHARE", fromShared);
                } else {
                    int tmpCount = AppPrefs.getInstance().getInt("KEY_INT_OCR_COUNT");
                    ++tmpCount;
                    AppPrefs.getInstance().putInt("KEY_INT_OCR_COUNT", tmpCount);
                }
                return ocrResult;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Replaces the cloud copy of scanFile's image: it processes the image, refreshes upload
     * credentials, uploads the result under a new key, stores the new URL and size in scanFile,
     * and then deletes the object at scanFile.lastFileUrl. Neither the database nor the server
     * record is written here.
     */
    public final void uploadScanFile(ScanProcess scanFile) throws AppException {
        try {
            List<String> errorMessages = new ArrayList<>();
            getInstance().loadAccount(errorMessages, false);
            if (errorMessages.size() > 0) {
                throw new AppException((String) errorMessages.get(0));
            } else {
                ScanImageUtil scanImageUtil = new ScanImageUtil();
                ShareDialog2.ReduceConfig reduceConfig = ShareDialog2.getUploadConfig();
                scanImageUtil.processAndSave(scanFile, reduceConfig, false, null);
                String filePath = scanFile.remark;
                try {
                    refreshUploadToken();
                } catch (AppException e) {
                    throw new AppException("获取token失败：" + e.getMessage());
                }
                try {
                    ScanProcess cloudScanFile = uploadToOss(new File(filePath));
                    scanFile.fileUrl = cloudScanFile.fileUrl;
                    scanFile.fileSize = cloudScanFile.fileSize;
                } catch (AppException e) {
                    throw new AppException("上传失败：" + e.getMessage());
                }
                // The old object is deleted only after the new upload succeeded, so a failed
                // upload keeps the previous copy.
                deleteCloudFile(scanFile);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Gets an OCR access token from the server for the current user and the given kind; the card
     * and receipt methods pass "6", general text and handwriting pass "0". Returns the obj field,
     * empty when absent.
     */
    public final String fetchBaiduToken(String kind) throws AppException {
        try {
            List<String> errorMessages = new ArrayList<>();
            UserProfile profile = getInstance().loadAccount(errorMessages, false);
            if (errorMessages.size() > 0) {
                throw new AppException((String) errorMessages.get(0));
            } else {
                // The user id and kind are appended as path segments in that order, e.g. user 7
                // and kind "6" end the path with 7/6.
                String url = String.format("https://cloud.example/api/file-stores/getBaiduToken/%s/%s", "" + profile.userId, kind);
                String result = httpGet(url, "utf-8");
                JSONObject jsonObject = parseResponse(result);
                String token = jsonObject.optString("obj");
                return token;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Returns the user's storage size from obj, or -1 when obj is missing or not a number; a
     * non-"0" reply throws.
     */
    public final long fetchStorageSize() throws AppException {
        try {
            List<String> errorMessages = new ArrayList<>();
            UserProfile profile = getInstance().loadAccount(errorMessages, false);
            if (errorMessages.size() > 0) {
                throw new AppException((String) errorMessages.get(0));
            } else {
                String url = String.format("https://cloud.example/api/file-stores/queryFileStorageSize/%s", "" + profile.userId);
                String result = httpGet(url, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, "url:" + url + ", result:" + result);
                JSONObject jsonObject = parseResponse(result);
                long size = jsonObject.optLong("obj", -1L);
                return size;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Translates text between the from and to language codes chunk by chunk and saves the result.
     * The text is split by TextUtil.splitByByteLimit; each chunk is signed with HashUtil.hash of
     * appid, the raw chunk, salt and key, and sent as a GET. Within a chunk the dst lines are
     * joined by newlines, and chunks are appended with no separator. A non-empty result is written
     * to a new file under .translate whose path goes into the row's translatePath column; it is
     * also put in data.uploadTag.
     */
    public final String translateText(ScanProcess data, String text, String from, String to) throws AppException {
        try {
            OCVUtil ocvUtil = new OCVUtil();
            String appid = ocvUtil.blur1();
            String key = ocvUtil.blur2();
            // One salt serves every chunk of this call; the signature still differs per chunk
            // because the chunk text is part of it.
            String salt = UUID.randomUUID().toString();
            // Each chunk becomes its own request.
            List<String> strings = TextUtil.splitByByteLimit(text);
            String url = "https://fanyi-api.baidu.com/api/trans/vip/translate";
            String resultStr = "";
            for (int i = 0; i < strings.size(); ++i) {
                String subText = (String) strings.get(i);
                String param1 = URLEncoder.encode(subText, "utf-8");
                // The signature uses the unencoded chunk, while the q parameter carries it
                // URL-encoded.
                String sign = appid + subText + salt + key;
                sign = HashUtil.hash(sign);
                // from and to go into the query as given, without encoding.
                String requestUrl = url + "?q=" + param1 + "&from=" + from + "&to=" + to + "&appid=" + appid + "&salt=" + salt + "&sign=" + sign;
                String result = httpGet(requestUrl, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, "result:" + result);
                JSONObject jsonObject = new JSONObject(result);
                String errorCode = jsonObject.optString("error_code");
                String errorMessage = jsonObject.optString("error_msg");
                if (!TextUtils.isEmpty(errorCode) || !TextUtils.isEmpty(errorMessage)) {
                    throw new AppException(errorCode + ":" + errorMessage);
                }

                JSONArray array = jsonObject.optJSONArray("trans_result");
                String value = "";
                if (array != null) {
                    for (int j = 0; j < array.length(); ++j) {
                        JSONObject obj2 = array.optJSONObject(j);
                        if (obj2 == null) {
                            continue;
                        }

                        String dst = obj2.optString("dst");
                        if (!TextUtils.isEmpty(dst)) {
                            value += (TextUtils.isEmpty(value) ? "" : "\n") + dst;
                        }
                    }

                    // e.g. chunk one giving dst A and B and chunk two giving C yields "A\nBC".
                    resultStr = resultStr + value;
                }
            }

            ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
            scanDB.open();
            data.uploadTag = resultStr;
            int processId = data.id;
            String retStr = data.uploadTag;
            // An empty translation writes no file and leaves translatePath unchanged, while
            // data.uploadTag is still set.
            if (!TextUtils.isEmpty(retStr)) {
                // The file name is the current time in milliseconds with a .translate suffix.
                File file = new File(FileUtil.getDir(".translate"),
                        System.currentTimeMillis() + ".translate");
                FileUtil.writeFile(retStr, file);
                ContentValues cv = new ContentValues();
                cv.put("translatePath", file.getAbsolutePath());
                scanDB.db.update("file", cv, "id=?", new String[]{String.valueOf(processId)});
            }

            scanDB.close();

            return resultStr;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Sends the image at filePath to the AI restore service named by the AI_RESTORE_URL system
     * parameter and returns the bitmap it sends back. The three flags are passed through;
     * withScale 0 and scaleFactor 2 are fixed. Errors arrive as resultCode -1 with reason or a
     * non-zero error_code with msg. A successful result also raises the restore usage counters,
     * share count first as in the OCR methods.
     */
    public final Bitmap restoreImage(String filePath, int withRestore, int withScratch, int withColor) throws AppException {
        try {
            // The error list is discarded; whatever map loadSysParams returns, fresh or cached, is
            // used.
            HashMap<String, String> params = loadSysParams(new ArrayList<String>(), false);
            String url = params.get("AI_RESTORE_URL");
            // A trailing slash is cut, e.g. ".../restore/" becomes ".../restore".
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }

            HashMap<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/x-www-form-urlencoded");
            Bitmap originBitmap = DrawableUtil.loadBitmap(filePath);
            String imageBase64 = DrawableUtil.toBase64(originBitmap);
            // The token is 32 characters of the base64 text starting 133 characters before its
            // end, with +, / and = removed. e.g. for a 1000-character string it is characters 867
            // to 898; text shorter than 133 characters throws and is reported as an AppException.
            String token = imageBase64.substring(imageBase64.length() - 133, imageBase64.length() - 133 + 32).
                    replace("+", "").replace("/", "").replace("=", "");

            JSONObject paramObj = new JSONObject();
            paramObj.put("withRestore", withRestore);
            paramObj.put("withScratch", withScratch);
            paramObj.put("withColor", withColor);
            paramObj.put("withScale", 0);
            paramObj.put("scaleFactor", 2);
            paramObj.put("token", token);
            paramObj.put("data", imageBase64);
            // Both connect and read timeouts are 120 seconds for this request.
            String result = httpPostWithTimeout(url, paramObj.toString(), header, "utf-8", 120000);
            // The image and token are blanked after the request so the log line below carries only
            // the flags.
            paramObj.put("data", "");
            paramObj.put("token", "");

            AppLogger.logMessage(AppLogger.infoTag, filePath + ","
                    + originBitmap.getWidth() + "," + originBitmap.getHeight() + ",param:" + paramObj.toString());
            AppLogger.logMessage(AppLogger.infoTag, result);
            JSONObject jsonObject = new JSONObject(result);
            // optString gives "" when resultCode is absent, so only an explicit "-1" fails here.
            String resultCode = jsonObject.optString("resultCode");
            if (resultCode.equals("-1")) {
                String reason = jsonObject.optString("reason");
                throw new AppException(reason);
            }

            // optInt gives 0 when error_code is absent, so only a present, non-zero code fails.
            int errorCode = jsonObject.optInt("error_code");
            if (errorCode != 0) {
                String msg = jsonObject.optString("msg");
                String str = errorCode + ", " + msg;
                throw new AppException(str);
            }

            String imageStr = jsonObject.optString("img");
            if (TextUtils.isEmpty(imageStr)) {
                throw new AppException("no image");
            } else {
                Bitmap bitmap = DrawableUtil.fromBase64(imageStr);
                // fromBase64 returning null or a zero-width bitmap counts as a failed generation.
                if (bitmap == null || bitmap.getWidth() <= 0) {
                    throw new AppException("generate error");
                } else {
                    AppLogger.logMessage(AppLogger.infoTag, bitmap.getWidth() + "," + bitmap.getHeight());
                    // Counting: while KEY_INT_SHARE_COUNT_FOR_RESTORE exceeds
                    // KEY_INT_RESTORE_COUNT_FROM_SHARE the latter is raised, otherwise
                    // KEY_INT_OLD_RESTORE_COUNT is.
                    int sharedCount = AppPrefs.getInstance().getInt("KEY_INT_SHARE_COUNT_FOR_RESTORE");
                    int fromShared = AppPrefs.getInstance().getInt("KEY_INT_RESTORE_COUNT_FROM_SHARE");
                    if (sharedCount > fromShared) {
                        ++fromShared;
                        AppPrefs.getInstance().putInt("KEY_INT_RESTORE_COUNT_FROM_SHARE", fromShared);
                    } else {
                        int tmpCount = AppPrefs.getInstance().getInt("KEY_INT_OLD_RESTORE_COUNT");
                        ++tmpCount;
                        AppPrefs.getInstance().putInt("KEY_INT_OLD_RESTORE_COUNT", tmpCount);
                    }
                    return bitmap;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Sends the image to the AI motion service named by AI_MOTION_URL with mode in the video
     * field, and saves the returned base64 video as a new .mp4 in the gif folder, returning its
     * path. Error replies are read as in restoreImage. Unlike restoreImage, the token keeps +, /
     * and =, and no usage counter changes.
     */
    public final String generateMotionVideo(String filePath, int mode) throws AppException {
        try {
            HashMap<String, String> params = loadSysParams(new ArrayList<String>(), false);
            String url = params.get("AI_MOTION_URL");
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }

            HashMap<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/x-www-form-urlencoded");
            Bitmap originBitmap = DrawableUtil.loadBitmap(filePath);
            String imageBase64 = DrawableUtil.toBase64(originBitmap);
            // The same 32-character slice as restoreImage, without removing characters.
            String token = imageBase64.substring(imageBase64.length() - 133, imageBase64.length() - 133 + 32);

            JSONObject paramObj = new JSONObject();
            paramObj.put("video", mode);
            paramObj.put("token", token);
            paramObj.put("data", imageBase64);
            String result = httpPostWithTimeout(url, paramObj.toString(), header, "utf-8", 120000);

            paramObj.put("data", "");
            paramObj.put("token", "");

            AppLogger.logMessage(AppLogger.infoTag, filePath + ","
                    + originBitmap.getWidth() + "," + originBitmap.getHeight() + "url:" + url + ",param:" + paramObj.toString());
            AppLogger.logMessage(AppLogger.infoTag, result);
            JSONObject jsonObject = new JSONObject(result);
            String resultCode = jsonObject.optString("resultCode");
            if (resultCode.equals("-1")) {
                String reason = jsonObject.optString("reason");
                throw new AppException(reason);
            }

            int errorCode = jsonObject.optInt("error_code");
            if (errorCode != 0) {
                String msg = jsonObject.optString("msg");
                String str = errorCode + "," + msg;
                throw new AppException(str);
            }

            String videoBase64 = jsonObject.optString("video");
            if (TextUtils.isEmpty(videoBase64)) {
                throw new AppException("no video");
            } else {
                // Named by the current time in milliseconds.
                File destFile = new File(FileUtil.getDir("gif"), System.currentTimeMillis() + ".mp4");
                FileOutputStream out = null;
                // Decoding uses NO_WRAP; a decode or write failure is logged, and the finally
                // closes the stream and deletes the partial file, which the length check then
                // reports as "generate error".
                try {
                    //base64转换为视频文件
                    byte[] videoByte = Base64.decode(videoBase64, Base64.NO_WRAP);
                    out = new FileOutputStream(destFile);
                    out.write(videoByte, 0, videoByte.length);
                    out.flush();
                    out.close();
                    // Clearing out after a clean close tells the finally block that the file is
                    // complete and is kept.
                    out = null;
                } catch (Exception e) {
                    AppLogger.logException(AppLogger.errorTag, "base64转换为视频异常", e);
                } finally {
                    if (out != null) {
                        FileUtil.closeQuietly(out);
                        destFile.delete();
                    }
                }
                // A missing file has length 0, so a deleted and an empty file both end here.
                if (destFile.length() <= 0) {
                    throw new AppException("generate error");
                } else {
                    return destFile.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Points server record serverId at a new object URL and size with a PUT, then stores the
     * returned obj as the server update time, together with the URL, on row processId through
     * ScanDatabase.updateFileUrl. parseResponse throws on a non-"0" reply before any local write.
     */
    private String updateFileUrl(int processId, long serverId, String fileUrl, long fileSize) throws AppException {
        try {
            List<String> errorMessages = new ArrayList<>();
            getInstance().loadAccount(errorMessages, false);
            if (errorMessages.size() > 0) {
                throw new AppException((String) errorMessages.get(0));
            } else {
                JSONObject paramObj = new JSONObject();
                paramObj.put("id", serverId);
                paramObj.put("fileUrl", fileUrl);
                paramObj.put("fileSize", fileSize);

                String url = "https://cloud.example/api/file-stores/updateFileUrl";
                String result = httpRequest(url, paramObj.toString(), "utf-8", "PUT");
                // Called for its check only; the reply is then parsed again to read obj.
                parseResponse(result);
                AppLogger.logMessage(AppLogger.infoTag, "result:" + result);
                JSONObject jsonObject = new JSONObject(result);
                // obj holds the server's new update time as text, empty if absent.
                String lastUpdateTime = jsonObject.optString("obj", "");
                ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
                scanDB.open();
                scanDB.updateFileUrl(lastUpdateTime, processId, fileUrl);
                scanDB.close();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Pushes local changes of row processId to server record serverId. A new cloud URL goes first
     * through updateFileUrl; then, if a name or a resolvable parent is given, one PUT sends them,
     * and its updateTime and the pushed flag are saved to the row. oldParentId is a local row id,
     * or "0" for the root.
     */
    public final void updateFileRemote(int processId, long serverId, String oldParentId, String oldName, String cloudFileUrl
            , long fileSize) throws AppException {
        try {
            if (!TextUtils.isEmpty(cloudFileUrl)) {
                updateFileUrl(processId, serverId, cloudFileUrl, fileSize);
                // Cleared so the second request carries only name and parent; the URL was already
                // sent and stored by updateFileUrl.
                cloudFileUrl = "";
            }
            JSONObject paramObj = new JSONObject();
            paramObj.put("id", serverId);
            if (!TextUtils.isEmpty(cloudFileUrl)) {
                paramObj.put("fileUrl", cloudFileUrl);
                paramObj.put("fileSize", fileSize);
            }
            if (!TextUtils.isEmpty(oldName)) {
                paramObj.put("name", oldName);
            }
            if ("0".equals(oldParentId)) {
                // The root is server id 0, as in syncFileToServer and listFiles.
                paramObj.put("parentId", 0L);
            } else if (!TextUtils.isEmpty(oldParentId)) {
                final ScanProcess newProcess;
                ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
                scanDB.open();
                newProcess = scanDB.findById(Integer.valueOf(oldParentId));
                scanDB.close();
                long newParentId = -1L;
                // A parent row that is gone or not yet synced, with serverId -1, leaves parentId
                // out, so only the name, if any, is updated.
                if (newProcess != null && (newParentId = newProcess.serverId) != -1) {
                    paramObj.put("parentId", newParentId);
                }
            }

            // With neither name nor parent there is nothing to send, and the row stays as
            // updateFileUrl left it.
            if (paramObj.has("name") || paramObj.has("parentId")) {
                String url = "https://cloud.example/api/file-stores";
                String result = httpRequest(url, paramObj.toString(), "utf-8", "PUT");
                AppLogger.logMessage(AppLogger.infoTag, "param:" + paramObj.toString() + ",result:" + result);
                JSONObject jsonObject = new JSONObject(result);
                String lastUpdateTime = jsonObject.optString("updateTime", "");
                ScanDatabase scanDB = new ScanDatabase(MyApplication.getInstance());
                scanDB.open();
                ContentValues cv = new ContentValues();
                // Same China date format as the listing and recovery parsers.
                SimpleDateFormat dateformat = DateFormatUtils.getChinaDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                // An updateTime missing from the answer, as in an error reply, makes parse throw,
                // which surfaces as an AppException before any local write.
                cv.put("serverLastUpdateTime", dateformat.parse(lastUpdateTime).getTime());
                cv.put("pushed", Integer.valueOf(1));
                if (!TextUtils.isEmpty(cloudFileUrl)) {
                    cv.put("file_url", cloudFileUrl);
                }

                scanDB.update(cv, processId);
                scanDB.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Lists the user's server entries inside the local folder parentId, "0" for root, without
     * touching the rows. The local id is mapped to the folder's server id, entries flagged deleted
     * are skipped, and each result carries the given local parentId. Folders keep their child
     * count from subCount in syncState. Dates that are present have to parse, or the whole call
     * fails.
     */
    public final List<ScanProcess> listFiles(String parentId) throws AppException {
        try {
            List<String> errorMessages = new ArrayList<>();
            UserProfile profile = getInstance().loadAccount(errorMessages, false);
            if (errorMessages.size() > 0) {
                throw new AppException((String) errorMessages.get(0));
            } else {
                long serverId = 0L;
                if (!parentId.equals("0")) {
                    final ScanProcess scanFile;
                    ScanDatabase scanDB2 = new ScanDatabase(MyApplication.getInstance());
                    scanDB2.open();
                    scanFile = scanDB2.findById(Integer.valueOf(parentId));
                    scanDB2.close();
                    serverId = scanFile.serverId;
                }

                // e.g. user 7 in a folder with server id 15 requests fileList/7/15; the root uses
                // 0.
                String url = String.format("https://cloud.example/api/file-stores/fileList/%s/%s", profile.userId + "", serverId + "");
                String result = httpGet(url, "utf-8");
                AppLogger.logMessage(AppLogger.infoTag, "result:" + result);
                List<ScanProcess> scanFiles = new ArrayList<>();
                // The answer is a bare JSON array; an error reply is an object and fails here.
                JSONArray keysArray = new JSONArray(result);
                SimpleDateFormat DF_FULL_S = DateFormatUtils.getChinaDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                for (int i = 0; i < keysArray.length(); ++i) {
                    JSONObject itemObj = keysArray.optJSONObject(i);
                    boolean deleted = itemObj.optBoolean("deleted");
                    if (!deleted) {
                        ScanProcess scanFile = new ScanProcess();
                        scanFile.serverId = itemObj.optLong("id");
                        scanFile.name = itemObj.optString("name", "");
                        String ocrContent = itemObj.optString("ocrContent");
                        scanFile.setOcr(ocrContent, "");

                        scanFile.parentId = parentId;
                        boolean dir = itemObj.optBoolean("directory");
                        scanFile.directory = dir ? 1 : 0;
                        if (dir) {
                            // For folders syncState holds the server's subCount.
                            scanFile.syncState = itemObj.optInt("subCount");
                        }
                        String updateTime = itemObj.optString("updateTime");
                        if (!TextUtils.isEmpty(updateTime)) {
                            scanFile.serverLastUpdateTime = DF_FULL_S.parse(updateTime).getTime();
                        }

                        String createTime = itemObj.optString("createTime");
                        if (!TextUtils.isEmpty(createTime)) {
                            scanFile.createTime = DF_FULL_S.parse(createTime).getTime();
                        }


                        if (!dir) {
                            scanFile.fileUrl = itemObj.optString("fileUrl");
                        }

                        scanFiles.add(scanFile);
                    }
                }
                return scanFiles;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Places an order for a sale package and returns one field of the reply. Parameters map as
     * follows: channel is parsed as the user id, value is sellPackageId, extra is sent as channel
     * and also names the reply field returned, and host, when given, goes in orderFrom. e.g. extra
     * "x" returns the reply's "x" string, or an empty string when absent.
     */
    public final String payOrder(String extra, long value, String channel, String host) throws AppException {
        JSONObject paramObj = new JSONObject();
        try {
            // A non-numeric channel throws NumberFormatException, reported through errorMessage.
            paramObj.put("userId", Long.parseLong(channel));
            paramObj.put("sellPackageId", value);
            paramObj.put("channel", extra);
            if (!TextUtils.isEmpty(host)) {
                paramObj.put("orderFrom", host);
            }
            String url = "https://cloud.example/api/orders/pay";
            String result = httpPost(url, paramObj.toString(), null, "utf-8");
            // parseResponse returns the whole reply; the wanted field sits at its top level.
            JSONObject resultObj = parseResponse(result);
            String externalResult = resultObj.optString(extra);
            return externalResult;
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Logs in with an SMS code: keyword is sent as the code and channel as the phone number,
     * together with the device id and the current profile's user id. Returns the obj part of the
     * reply as JSON text; a missing obj throws "no obj".
     */
    public final String loginBySms(String keyword, String channel) throws AppException {
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("code", keyword);
            paramObj.put("phoneNumber", channel);
            paramObj.put("registerUuid", DeviceUtils.getDeviceUniqueId());
            // Errors in the list are not checked here: a cached profile is enough, and only a null
            // result stops the login.
            UserProfile profile = getInstance().loadAccount(new ArrayList<String>(), false);
            if (profile == null) {
                throw new AppException("load account fail");
            }

            paramObj.put("id", profile.userId);
            String url = "https://cloud.example/api/users/loginBySMS";
            String json = httpPost(url, paramObj.toString(), null, "utf-8");
            AppLogger.logMessage(AppLogger.infoTag, paramObj.toString());
            AppLogger.logMessage(AppLogger.infoTag, json);
            JSONObject jsonObject = parseResponse(json);
            JSONObject objObj = jsonObject.optJSONObject("obj");
            if (objObj == null) {
                throw new AppException("no obj");
            } else {
                String result = objObj.toString();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (e instanceof AppException) {
                throw (AppException) e;
            } else {
                String errorMessage = errorMessage(e, null);
                throw new AppException(errorMessage);
            }
        }
    }

    /**
     * Returns the user's profile, from cache when possible. The .ACC cache is parsed first and
     * returned directly when KEY_BOL_ACC_LOADED is set; offline returns the cached profile or
     * null. Otherwise a thread registers or logs in while the caller waits up to one second:
     * success returns the new profile, failure or time-out the cached one if any, else null.
     * Failures are reported only through errorMessages, which callers check.
     */
    public final UserProfile loadAccount(final List<String> errorMessages, boolean offline) {
        boolean accLoaded = AppPrefs.getInstance().getBoolean("KEY_BOL_ACC_LOADED");
        String fileContent = FileUtil.readCache(".ACC");
        UserProfile localProfile = null;
        boolean hasLocal = false;
        if (!TextUtils.isEmpty(fileContent)) {
            try {
                localProfile = new UserProfile();
                localProfile.updateFromJson(fileContent);
                hasLocal = true;
                // hasLocal is set before this return, so a loaded flag with a readable cache never
                // reaches the network.
                if (accLoaded) {
                    return localProfile;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (offline) {
            return localProfile;
        }

        // A new profile supplies the device fields sent below and then takes in the server's
        // answer through updateFromJson.
        final UserProfile profile = new UserProfile();
        final CountDownLatch latch = new CountDownLatch(1);
        // As in loadSysParams, the early return has ruled out the loaded-and-cached case, so the
        // thread starts on every call that reaches here.
        if (!accLoaded || !hasLocal) {
            new Thread() {
                @Override
                public final void run() {
                    try {
                        // With no stored user id the create endpoint is used; otherwise the id is
                        // sent to the login endpoint.
                        String userId = AppPrefs.getInstance().getString("KEY_STR_USERID");
                        JSONObject paramObj = new JSONObject();
                        paramObj.put("clientVersion", profile.appVersion);
                        if (profile.countryCode != -1) {
                            paramObj.put("countryCode", profile.countryCode);
                        }

                        // Server keys differ from field names, e.g. language comes from
                        // deviceName, deviceToken from extra and registerUuid from deviceToken.
                        paramObj.put("deviceModel", profile.model);
                        paramObj.put("deviceToken", profile.extra);
                        paramObj.put("language", profile.deviceName);
                        paramObj.put("lastDeviceId", profile.deviceId);
                        paramObj.put("loginChannel", profile.platform);
                        paramObj.put("loginSubChannel", profile.channelName);
                        paramObj.put("osVersion", profile.osVersion);
                        paramObj.put("regChannel", profile.clientOs);
                        paramObj.put("regSubChannel", profile.regChannel);
                        paramObj.put("registerUuid", profile.deviceToken);
                        String url;
                        if (TextUtils.isEmpty(userId)) {
                            url = "https://cloud.example/api/users/createAndUpd";
                        } else {
                            paramObj.put("id", userId);
                            url = "https://cloud.example/api/users/loginUser";
                        }

                        // The error reply from httpPost also goes to updateFromJson; the id, cache
                        // and flag below are written only if that call returns normally.
                        String result = httpPost(url, paramObj.toString(), null, "utf-8");
                        profile.updateFromJson(result);
                        // The id stored here decides, on the next fetch, between the create and
                        // login endpoints.
                        AppPrefs.getInstance().putString("KEY_STR_USERID", profile.userId);
                        FileUtil.saveCache(result, ".ACC");
                        AppPrefs.getInstance().putBoolean("KEY_BOL_ACC_LOADED", true);
                        try {
                            // Picks a start tab once, while KEY_INT_TAB_INDEX is -1:
                            // ENTER_DEFAULT_FEATURE maps feature names to lists of channel
                            // substrings, and the first list item contained in regChannel selects
                            // that feature's tab. e.g. {"ocr":["ab"]} with regChannel "xaby"
                            // stores 3. Errors here are swallowed so they do not fail the login.
                            int tabIndex = AppPrefs.getInstance().getInt("KEY_INT_TAB_INDEX");
                            if (tabIndex == -1) {
                                String regChannel = profile.regChannel;
                                if (!TextUtils.isEmpty(regChannel)) {
                                    // This nested call can itself wait up to a second, and the
                                    // latch is counted down only afterwards, so it uses up the
                                    // caller's one-second wait.
                                    HashMap<String, String> hashMap = loadSysParams(new ArrayList<String>(), false);
                                    if (hashMap != null) {
                                        String featureConfig = hashMap.get("ENTER_DEFAULT_FEATURE");
                                        if (!TextUtils.isEmpty(featureConfig)) {
                                            JSONObject jsonObject = new JSONObject(featureConfig);
                                            Iterator<String> keys = jsonObject.keys();
                                            boolean getIt = false;
                                            while (keys.hasNext()) {
                                                String key = keys.next();
                                                JSONArray channels = jsonObject.optJSONArray(key);
                                                if (channels == null) {
                                                    continue;
                                                }
                                                for (int i = 0; i < channels.length(); ++i) {
                                                    String item = channels.optString(i);
                                                    if (TextUtils.isEmpty(item)) {
                                                        continue;
                                                    }

                                                    if (regChannel.contains(item)) {
                                                        int tabIndex2 = -1;
                                                        if (key.equals("restore")) {
                                                            tabIndex2 = 4;
                                                        } else if (key.equals("ocr")) {
                                                            tabIndex2 = 3;
                                                        } else if (key.equals("idPhoto")) {
                                                            tabIndex2 = 0;
                                                        } else if (key.equals("single")) {
                                                            tabIndex2 = 1;
                                                        } else if (key.equals("batch")) {
                                                            tabIndex2 = 2;
                                                        } else if (key.equals("table")) {
                                                            tabIndex2 = 5;
                                                        } else if (key.equals("card")) {
                                                            tabIndex2 = 6;
                                                        } else if (key.equals("receipt")) {
                                                            tabIndex2 = 7;
                                                        } else if (key.equals("image")) {
                                                            tabIndex2 = 8;
                                                        } else if (key.equals("motion")) {
                                                            tabIndex2 = 9;
                                                        }

                                                        // Feature names without a tab give -1, and the
                                                        // search goes on to the next item.
                                                        if (tabIndex2 != -1) {
                                                            AppPrefs.getInstance().putInt("KEY_INT_TAB_INDEX", tabIndex2);
                                                            getIt = true;
                                                            // The first match ends both loops; key order follows
                                                            // the JSON object's iteration.
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (getIt) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        String errorMessage = CloudApi.errorMessage(e, "");
                        errorMessages.add(errorMessage);
                    }

                    latch.countDown();
                }
            }.start();
        }

        long count = 1L;
        try {
            // The same one-second budget as loadSysParams.
            latch.await(1000L, TimeUnit.MILLISECONDS);
            count = latch.getCount();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // A thread still running after the wait is not stopped and can still write the id, cache
        // and flag later.
        if (count > 0L) {
            errorMessages.add("time out");
        }

        if (errorMessages.size() <= 0) {
            return profile;
        } else if (hasLocal) {
            return localProfile;
        } else {
            return null;
        }
    }

    /**
     * Checks a server reply and returns it as a JSONObject when its code is "0". The code is read
     * from code, or from resultCode when code is empty; any other value throws with the text of
     * reason, else msg, else "code:" plus the code. e.g. the error body {"reason":"time
     * out","resultCode":"-1"} throws "time out", and a reply with neither field throws "code:".
     * Empty or non-JSON input also throws, and the catch rewraps every throw, keeping an
     * AppException's message unchanged.
     */
    public static JSONObject parseResponse(String response) throws AppException {
        try {
            if (TextUtils.isEmpty(response)) {
                throw new AppException("empty result");
            }
            JSONObject jsonObject = new JSONObject(response);
            String code = TextUtil.optStringOrEmpty(jsonObject, "code");
            if (TextUtils.isEmpty(code)) {
                code = TextUtil.optStringOrEmpty(jsonObject, "resultCode");
            }
            if (!code.equals("0")) {
                String reason = TextUtil.optStringOrEmpty(jsonObject, "reason");
                if (TextUtils.isEmpty(reason)) {
                    reason = TextUtil.optStringOrEmpty(jsonObject, "msg");
                }
                if (TextUtils.isEmpty(reason)) {
                    reason = "code:" + code;
                }
                if (TextUtils.isEmpty(reason)) {
                    reason = response;
                }
                throw new AppException(reason);
            } else {
                return jsonObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
            String errorMessage = errorMessage(e, null);
            throw new AppException(errorMessage);
        }
    }

    /**
     * 0:没有网络,1:2G网络,2:WIFI网络,3:3G/4G网络,5:其他网络
     */
    public static int getNetworkType() {
        // Returns 0 when there is no active network or it is not connected; wifi and ethernet
        // count as 2, mobile subtypes from UMTS upward as 3, EDGE, GPRS and unknown as 1, and
        // other types as 5.
        int netType = 0;
        ConnectivityManager connMgr = (ConnectivityManager) MyApplication.getInstance().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        NetworkInfo info = connMgr.getActiveNetworkInfo();
        if (info == null) {
            return netType;
        }
        int nType = info.getType();
        if (info.isConnected()) {
            if ((nType == ConnectivityManager.TYPE_WIFI) || (nType == ConnectivityManager.TYPE_ETHERNET)) {
                netType = 2;
            } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                int nSubType = info.getSubtype();
                // Subtypes are compared by number, so any subtype numbered at or above
                // NETWORK_TYPE_UMTS, later generations included, gives 3.
                if (nSubType >= TelephonyManager.NETWORK_TYPE_UMTS) {
                    netType = 3;
                } else if ((nSubType == TelephonyManager.NETWORK_TYPE_EDGE)
                        || (nSubType == TelephonyManager.NETWORK_TYPE_GPRS)
                        || (nSubType == TelephonyManager.NETWORK_TYPE_UNKNOWN)) {
                    netType = 1;
                } else {
                    netType = 5;
                }
            } else if (nType <= ConnectivityManager.TYPE_MOBILE_HIPRI && nType >= ConnectivityManager.TYPE_MOBILE_SUPL) {
                info.getSubtype();
                netType = 5;
            } else {
                netType = 5;
            }
        }

        return netType;
    }

    /**
     * Uses a 30-second connect and read timeout.
     */
    public final String httpPost(String reqUrl, String param, Map<String, String> addonHeaders, String charset) {
        return httpPostWithTimeout(reqUrl, param, addonHeaders, charset, 30000);
    }

    /**
     * POSTs param and returns the body text without throwing: with no network, a status other than
     * 200 or 201, or any exception it returns buildErrorJson output instead. Defaults include a
     * JSON Content-Type and a Content-Length of param's bytes; addonHeaders are applied afterwards
     * and replace defaults with the same name, as the OCR calls do with a form Content-Type. Blank
     * reply lines are dropped and the rest joined without separators.
     */
    public final String httpPostWithTimeout(String reqUrl, String param, Map<String, String> addonHeaders,
                                            String charset, int timeOutInMs) {
        // These are process-wide system properties, so setting them here affects every later
        // connection in the app.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        int networkType = getNetworkType();
        if (networkType == 0) {
            String result = MyApplication.getInstance().getString(R.string.connect_no_net);
            result = buildErrorJson(null, result);
            return result;
        }
        String result = "";
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL serverUrl = new URL(reqUrl);
            conn = (HttpURLConnection) serverUrl.openConnection();
            conn.setConnectTimeout(timeOutInMs);
            conn.setReadTimeout(timeOutInMs);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0;Windows NT 5.1; SV1)");
            conn.setRequestProperty("Content-Type", "application/json");
            // An empty or null param gives length 0 and no body.
            String len = TextUtils.isEmpty(param) ? "0" : String.valueOf(param.getBytes().length);
            conn.setRequestProperty("Content-Length", len);
            conn.setRequestProperty("Charset", charset);
            // On SDK 14 to 20 the Connection header is set to close.
            if ((Build.VERSION.SDK_INT > 13) && (Build.VERSION.SDK_INT <= 20)) {
                conn.setRequestProperty("Connection", "close");
            }

            if (addonHeaders != null) {
                for (Map.Entry<String, String> entry : addonHeaders.entrySet()) {
                    String headerKey = entry.getKey();
                    String headerValue = entry.getValue();
                    conn.setRequestProperty(headerKey, headerValue);
                }
            }

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            // The body is written, flushed and closed before getResponseCode sends the request and
            // reads the status.
            OutputStream os = conn.getOutputStream();
            PrintWriter writer = new PrintWriter(os);
            if (!TextUtils.isEmpty(param)) {
                writer.print(param);
            }
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();
            // Only 200 and 201 are read; any other status becomes an error body carrying the code,
            // e.g. responseCode:404.
            if ((responseCode == 200) || (responseCode == 201)) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
                StringBuffer buffer = new StringBuffer("");
                String line = "";
                while ((line = reader.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        buffer.append(line);
                    }
                }
                result = buffer.toString();
                TextUtils.isEmpty(result);
                reader.close();
            } else {
                result = buildErrorJson(null, "responseCode:" + responseCode);
            }
        } catch (Exception e) {
            result = buildErrorJson(e, "");
        } finally {
            // The reader is closed and the connection disconnected on every path, including after
            // an exception.
            FileUtil.closeQuietly(reader);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Like httpPost but with any HTTP method, a fixed 30-second timeout and no extra headers. It
     * adds a DNS check: if the host matches the domain pattern and cannot be resolved within one
     * second, it returns an UnknownHostException error body without connecting.
     */
    public final String httpRequest(String reqUrl, String param, String charset, String methodName) {
        System.setProperty("http.keepAlive", "false");
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        String host = TextUtil.extractHost(reqUrl);
        int networkType = getNetworkType();
        if (networkType == 0) {
            String result = MyApplication.getInstance().getString(R.string.connect_no_net);
            result = buildErrorJson(null, result);
            return result;
        }
        // Matches dot-separated labels of letters, digits and inner hyphens ending in a 1 to 6
        // character label, e.g. api.host.org; how it is applied is up to TextUtil.matchesRegex.
        String ipReg = "([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}";

        if (!TextUtils.isEmpty(host) && TextUtil.matchesRegex(ipReg, host)) {
            // networkType is known to be non-zero here, so only reachability decides.
            if (networkType != 0 && !isHostReachable(host)) {
                String result = buildErrorJson(new UnknownHostException(), "");
                return result;
            }
        }

        String result = "";
        try {
            URL serverUrl = new URL(reqUrl);
            HttpURLConnection conn = (HttpURLConnection) serverUrl.openConnection();

            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0;Windows NT 5.1; SV1)");
            conn.setRequestProperty("Content-Type", "application/json");
            String len = TextUtils.isEmpty(param) ? "0" : String.valueOf(param.getBytes().length);
            conn.setRequestProperty("Content-Length", len);
            conn.setRequestProperty("Charset", charset);
            if ((Build.VERSION.SDK_INT > 13) && (Build.VERSION.SDK_INT <= 20)) {
                conn.setRequestProperty("Connection", "close");
            }
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod(methodName);

            OutputStream os = conn.getOutputStream();
            PrintWriter writer = new PrintWriter(os);
            if (!TextUtils.isEmpty(param)) {
                writer.print(param);
            }
            writer.flush();
            writer.close();
            os.close();

            int responseCode = conn.getResponseCode();
            if ((responseCode == 200) || (responseCode == 201)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
                StringBuffer buffer = new StringBuffer("");
                String line = "";
                while ((line = reader.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        buffer.append(line);
                    }
                }
                result = buffer.toString();
                TextUtils.isEmpty(result);
                reader.close();
            } else {
                result = buildErrorJson(null, "responseCode:" + responseCode);
            }
        } catch (Exception e) {
            result = buildErrorJson(e, "");
        }
        return result;
    }

    /**
     * GETs reqUrl with 20-second timeouts after the same no-network and DNS checks as httpRequest.
     * Only status 200 is accepted, and every failure returns buildErrorJson output rather than
     * throwing.
     */
    public final String httpGet(String reqUrl, String charset) {
        String host = TextUtil.extractHost(reqUrl);
        int networkType = getNetworkType();
        if (networkType == 0) {
            String result = MyApplication.getInstance().getString(R.string.connect_no_net);
            result = buildErrorJson(null, result);
            return result;
        }
        String ipReg = "([a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?\\.)+[a-zA-Z0-9]{1,6}";

        if (!TextUtils.isEmpty(host) && TextUtil.matchesRegex(ipReg, host)) {
            if (networkType != 0 && !isHostReachable(host)) {
                String result = buildErrorJson(new UnknownHostException(), "");
                return result;
            }
        }

        String result = "";
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL serverUrl = new URL(reqUrl);
            conn = (HttpURLConnection) serverUrl.openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setRequestProperty("Charset", charset);

            int responseCode = conn.getResponseCode();
            // Unlike the POST helpers, 201 is treated as an error here.
            if (responseCode != 200) {
                result = buildErrorJson(null, "responseCode:" + responseCode);
                return result;
            }
            reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
            String line = "";
            while ((line = reader.readLine()) != null) {
                // Every line, blank ones included, is joined without a newline, so a multi-line
                // body loses its line breaks.
                result += line;
            }
        } catch (Exception ex) {
            result = buildErrorJson(ex, "");
        } finally {
            // The reader is closed on every path; on the early return for a bad status it is still
            // null and skipped.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
        return result;
    }

    /**
     * Resolves targetHost on a separate thread and waits at most one second; a host not resolved
     * by then counts as unreachable even if the lookup finishes later. Only an address obtained in
     * time returns true.
     */
    private boolean isHostReachable(String targetHost) {
        try {
            final HostResolver hostResolver = new HostResolver(targetHost);
            Thread resolveThread = new Thread(hostResolver);
            resolveThread.start();
            // join with a timeout returns after one second at most, whether or not the lookup has
            // finished.
            resolveThread.join(1000L);
            InetAddress address = hostResolver.getAddress();
            if (address != null) {
                return true;
            }
        } catch (Exception ex) {
            return false;
        }

        return false;
    }

    /**
     * Builds the failure body the HTTP helpers return, {"reason": errorMessage(e, errorMsg),
     * "resultCode": "-1"}; e.g. a null exception with "responseCode:500" gives reason
     * "responseCode:500". It returns an empty string only if building the JSON itself fails.
     */
    private static String buildErrorJson(Exception e, String errorMsg) {
        String result = errorMessage(e, errorMsg);
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("reason", result);
            jsonObj.put("resultCode", "-1");
            return jsonObj.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
            return "";
        }
    }

    /**
     * Turns an exception or message into display text. With no exception it returns errorMsg, or
     * "" when errorMsg is empty; an AppException gives its own message unchanged, and errorMsg is
     * ignored whenever an exception is given. Any other exception gives SimpleName(text), where
     * text is the message prefixed with (Class.method:N) from element 4 of the current thread's
     * stack and then passed through TextUtil.stripUrls. e.g. an IOException "timeout" gives
     * "IOException((Caller.run:42): timeout)", the caller part depending on stack depth.
     */
    public static String errorMessage(Exception e, String errorMsg) {
        String result = null;
        if (e == null) {
            if (TextUtils.isEmpty(errorMsg)) {
                return "";
            }
        } else {
            if (e instanceof AppException) {
                return e.getMessage();
            }

            result = e.getMessage();
            StackTraceElement[] stackElements = Thread.currentThread()
                    .getStackTrace();

            // At least five frames are needed to read element 4; with fewer, the plain message is
            // used.
            if (stackElements != null && stackElements.length >= 5) {
                String className = stackElements[4].getClassName()
                        .substring(
                                stackElements[4].getClassName()
                                        .lastIndexOf(".") + 1);
                String methodName = stackElements[4].getMethodName();
                int lineNumber = stackElements[4].getLineNumber();
                result = "(" + className + "." + methodName + ":" + lineNumber + "): " + e.getMessage();
            }

            // A null message becomes an empty text before TextUtil.stripUrls runs.
            result = TextUtil.stripUrls(TextUtils.isEmpty(result) ? "" : result);

            result = e.getClass().getSimpleName() + "(" + result + ")";

            result = TextUtils.isEmpty(result) ? "网络异常" : result;

            return result;
        }
        return errorMsg;
    }

    public final class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public final boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Holds one lookup for isHostReachable: run stores the resolved address and getAddress reads
     * it afterwards.
     */
    final class HostResolver implements Runnable {
        private InetAddress address;
        private String host;

        public HostResolver(String host) {
            this.host = host;
        }

        public final synchronized InetAddress getAddress() {
            return this.address;
        }

        @Override
        public final void run() {
            try {
                // An unknown host leaves address null, which isHostReachable reads as unreachable.
                this.address = InetAddress.getByName(this.host);
            } catch (UnknownHostException ex) {
            }
        }
    }

    /**
     * Feature identifiers, each with an Integer code: 1 to 22 in declaration order and 99 for
     * OTHER.
     */
    public enum VipFeature {
        WELCOME_PROMPT(1),  // 显示欢迎词
        SELF_RECHARGE(2),   // 充值
        REMOVE_WATERMARK(3),    // 去除水印
        OCR(4), // Ocr
        SIGNATURE(5),   // 签名
        PUZZLE(6),  // 拼图
        SUPER_QUALITY(7),   // 超清
        AUTO_RENEW(8),  // 自动续费
        SHARE_PDF(9),   // 分享PDF
        EXCEED_STORAGE(10), // 超过存储空间
        RECOVER_FILE(11),   // 恢复文件
        IDPHOTO(12), // 证件照
        SINGLESHOT(13), // 单张拍摄
        TABLE(14), // 表格
        OLD_PHOTO(15), // 老照片
        ME(16), // 我
        IMAGERECOGNITION(17), // 图像识别
        CARDRECOGNITION(18), // 卡证识别
        BILLRECOGNITION(19), // 票据识别
        PHOTO_MOTION(20), //图片转视频
        PHOTO_REMOVE_WATERMARK(21), // 图片去除水印
        SAVE_PHOTO(22),// 保存
        OTHER(99);

        private Integer code;

        private VipFeature(Integer code) {
            this.code = code;
        }
    }
}
