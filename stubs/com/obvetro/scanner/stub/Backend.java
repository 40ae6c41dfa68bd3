/*
 * Part of the stand-in server (StandInServer): a small working replacement for the app's own
 * backend (cloud.example / api.example / files.example /api/...: system parameters, accounts,
 * sell packages, orders, file store with recycle bin, storage size, update check, upload and Baidu
 * tokens), the Aliyun OSS object store the OSS SDK writes to, files.example serving the stored
 * objects, and downloads.example. No payment ever succeeds.
 */
package com.obvetro.scanner.stub;

import com.obvetro.scanner.stub.StandInServer.Request;
import com.obvetro.scanner.stub.StandInServer.Response;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Every request first picks up changes another process wrote to the data folder (state.json), and
 * every change is written back at once.
 */
final class Backend {

    /** The bucket the app writes to; files.example is its public host name. */
    static final String BUCKET = "example-bucket";

    /** Sell packages for Android clients: id, payAmount (yuan), monthDuration. */
    static final long[][] SELL_PACKAGES = {{1, 18, 1}, {2, 45, 3}, {3, 128, 12}};

    private static final TimeZone CHINA = TimeZone.getTimeZone("Asia/Shanghai");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Map<String, Object> state;
    private static long stateStamp = -1;
    private static List<String[]> sysParams;

    private Backend() {
    }

    // ---------------------------------------------------------------- backend API

    /** The /api/... endpoints of cloud.example, api.example and files.example. */
    static synchronized Response api(Request r) throws IOException {
        sync();
        String p = r.path;
        String m = r.method;
        if (m.equals("GET") && p.startsWith("/api/sys-params/clients")) {
            List<Object> list = new ArrayList<Object>();
            for (String[] param : sysParams()) {
                list.add(Json.obj("paramName", param[0], "paramValue", param[1]));
            }
            return Response.json(list);
        }
        if (m.equals("GET") && p.equals("/api/sys-params/cloudUploadToken")) {
            return uploadToken();
        }
        if (m.equals("GET") && p.startsWith("/api/sell-packages/list/")) {
            List<Object> list = new ArrayList<Object>();
            for (long[] pack : SELL_PACKAGES) {
                list.add(Json.obj("id", pack[0], "payAmount", pack[1], "monthDuration", pack[2]));
            }
            return ok(list);
        }
        if (m.equals("POST") && p.equals("/api/users/createAndUpd")) {
            return createAndUpdate(r.json());
        }
        if (m.equals("POST") && p.equals("/api/users/loginUser")) {
            return loginUser(r.json());
        }
        if (m.equals("POST") && p.equals("/api/users/loginBySMS")) {
            return loginBySms(r.json());
        }
        if (m.equals("POST") && p.equals("/api/orders/pay")) {
            return pay(r.json());
        }
        if (m.equals("POST") && p.equals("/api/client-versions/checkUpdate")) {
            return checkUpdate(r.json());
        }
        if (p.equals("/api/file-stores")) {
            if (m.equals("POST")) {
                return createFile(r.json());
            }
            if (m.equals("PUT")) {
                return updateFile(r.json());
            }
        }
        if (m.equals("PUT") && p.equals("/api/file-stores/updateFileUrl")) {
            return updateFileUrl(r.json());
        }
        if (m.equals("GET") && p.startsWith("/api/file-stores/fileList/")) {
            String[] ids = r.rest("/api/file-stores/fileList/").split("/");
            return fileList(ids[0], ids.length > 1 ? Json.num(ids[1], 0) : 0);
        }
        if (m.equals("POST") && p.equals("/api/file-stores/queryRecoverFile")) {
            return queryRecoverFile(r.json());
        }
        if (m.equals("PUT") && p.startsWith("/api/file-stores/recoverFileAdr/")) {
            return recoverFiles(r.rest("/api/file-stores/recoverFileAdr/"));
        }
        if (m.equals("PUT") && p.startsWith("/api/file-stores/deleteFile/")) {
            return moveToRecycleBin(r.rest("/api/file-stores/deleteFile/"));
        }
        if (m.equals("GET") && p.startsWith("/api/file-stores/getBaiduToken/")) {
            String[] parts = r.rest("/api/file-stores/getBaiduToken/").split("/");
            return baiduToken(parts[0], parts.length > 1 ? parts[1] : "0");
        }
        if (m.equals("GET") && p.startsWith("/api/file-stores/queryFileStorageSize/")) {
            return storageSize(r.rest("/api/file-stores/queryFileStorageSize/"));
        }
        if (m.equals("DELETE") && p.startsWith("/api/file-stores/")) {
            return deleteForever(r.rest("/api/file-stores/"));
        }
        return Response.json(404, Json.obj("code", "404", "msg", "no such endpoint: " + m + " " + p));
    }

    /** The system parameters from sys-params.properties (key=value lines, UTF-8, in file order). */
    static synchronized List<String[]> sysParams() throws IOException {
        if (sysParams == null) {
            InputStream in = Backend.class.getResourceAsStream("sys-params.properties");
            if (in == null) {
                in = new FileInputStream(System.getProperty("stub.params",
                        "stubs/com/obvetro/scanner/stub/sys-params.properties"));
            }
            List<String[]> params = new ArrayList<String[]>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandInServer.UTF8));
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (line.trim().startsWith("#") || eq <= 0) {
                    continue;
                }
                params.add(new String[]{line.substring(0, eq).trim(), line.substring(eq + 1).trim()});
            }
            reader.close();
            sysParams = params;
        }
        return sysParams;
    }

    /** For tests only: the operator sets a system parameter (a new name is added at the end). */
    static synchronized void setSysParam(String name, String value) throws IOException {
        for (String[] param : sysParams()) {
            if (param[0].equals(name)) {
                param[1] = value;
                return;
            }
        }
        sysParams.add(new String[]{name, value});
    }

    private static Response uploadToken() {
        String keyId = "STS." + hex(8);
        long expires = System.currentTimeMillis() + 3600 * 1000L;
        Map<String, Object> key = Json.obj("accessKeySecret", hex(15), "securityToken", "CAIS" + hex(40),
                "expires", expires);
        dropExpired(section("sts"));
        section("sts").put(keyId, key);
        save();
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return Response.json(Json.obj("accessKeyId", keyId, "accessKeySecret", key.get("accessKeySecret"),
                "securityToken", key.get("securityToken"), "expiration", gmt.format(new Date(expires))));
    }

    // ---------------------------------------------------------------- accounts

    private static final String[] DEVICE_FIELDS = {"clientVersion", "countryCode", "deviceModel", "deviceToken",
            "language", "lastDeviceId", "loginChannel", "loginSubChannel", "osVersion", "regChannel", "regSubChannel",
            "registerUuid"};

    /** Creates the account of this device (registerUuid), or updates the existing one. */
    private static Response createAndUpdate(Map<String, Object> body) {
        String uuid = Json.str(body, "registerUuid");
        Map<String, Object> user = null;
        if (!uuid.isEmpty()) {
            for (Object u : section("users").values()) {
                if (uuid.equals(Json.str(Json.map(u), "registerUuid"))) {
                    user = Json.map(u);
                }
            }
        }
        if (user == null) {
            String id = String.valueOf(nextId("user", 10001));
            user = Json.obj("id", id, "phoneNumber", "", "vipExpireDate", "", "createTime", now());
            section("users").put(id, user);
        }
        copyDeviceFields(body, user, true);
        save();
        return Response.json(userView(user));
    }

    private static Response loginUser(Map<String, Object> body) {
        Map<String, Object> user = user(Json.str(body, "id"));
        if (user == null) {
            return error("1", "用户不存在");
        }
        copyDeviceFields(body, user, false);
        save();
        return Response.json(userView(user));
    }

    private static void copyDeviceFields(Map<String, Object> body, Map<String, Object> user, boolean registering) {
        for (String field : DEVICE_FIELDS) {
            boolean registration = field.startsWith("reg") || field.equals("registerUuid");
            if (body.containsKey(field) && (registering || !registration || !user.containsKey(field))) {
                user.put(field, body.get(field));
            }
        }
        user.put("lastLoginTime", now());
    }

    /**
     * Binds the phone number to the account, or switches to the account that already has it. There
     * is no send-code call in the app: the valid code is the last 6 digits of the phone number.
     */
    private static Response loginBySms(Map<String, Object> body) {
        String digits = Json.str(body, "phoneNumber").replaceAll("\\D", "");
        if (digits.length() < 6) {
            return error("1", "手机号码格式错误");
        }
        if (!digits.substring(digits.length() - 6).equals(Json.str(body, "code").trim())) {
            return error("2", "验证码错误");
        }
        Map<String, Object> user = user(Json.str(body, "id"));
        for (Object u : section("users").values()) {
            if (digits.equals(Json.str(Json.map(u), "phoneNumber").replaceAll("\\D", ""))) {
                user = Json.map(u);
            }
        }
        if (user == null) {
            return error("1", "用户不存在");
        }
        user.put("phoneNumber", Json.str(body, "phoneNumber").trim());
        user.put("lastLoginTime", now());
        save();
        return ok(userView(user));
    }

    /** The account as the app reads it: vip is 1 only while vipExpireDate lies ahead. */
    private static Map<String, Object> userView(Map<String, Object> user) {
        Map<String, Object> view = new LinkedHashMap<String, Object>(user);
        String expiry = Json.str(user, "vipExpireDate");
        boolean vip = !expiry.isEmpty() && expiry.compareTo(today()) > 0;
        view.put("vip", vip ? 1 : 0);
        view.put("vipExpireDate", vip ? expiry : "");
        view.put("countryCode", Json.num(user.get("countryCode"), 0));
        return view;
    }

    /** Test hook behind StandInServer.grantMembership. */
    static synchronized void grantMembership(String userId, int days) {
        sync();
        Map<String, Object> user = user(userId);
        if (user == null) {
            throw new IllegalArgumentException("no user " + userId);
        }
        String expiry = Json.str(user, "vipExpireDate");
        String from = expiry.compareTo(today()) > 0 ? expiry : today();
        SimpleDateFormat day = chinaFormat("yyyy-MM-dd");
        Calendar calendar = Calendar.getInstance(CHINA);
        try {
            calendar.setTime(day.parse(from));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        calendar.add(Calendar.DAY_OF_MONTH, days);
        user.put("vipExpireDate", day.format(calendar.getTime()));
        save();
    }

    // ---------------------------------------------------------------- orders

    /** Creates an unpaid order and answers the payload the channel's SDK takes. */
    private static Response pay(Map<String, Object> body) throws IOException {
        Map<String, Object> user = user(Json.str(body, "userId"));
        if (user == null) {
            return error("1", "用户不存在");
        }
        long[] pack = null;
        for (long[] p : SELL_PACKAGES) {
            if (p[0] == Json.num(body.get("sellPackageId"), -1)) {
                pack = p;
            }
        }
        if (pack == null) {
            return error("1", "套餐不存在");
        }
        String channel = Json.str(body, "channel");
        String orderId = chinaFormat("yyyyMMddHHmmss").format(new Date()) + nextId("order", 1000);
        Map<String, Object> order = Json.obj("orderId", orderId, "userId", user.get("id"), "sellPackageId", pack[0],
                "payAmount", pack[1], "monthDuration", pack[2], "channel", channel,
                "orderFrom", Json.str(body, "orderFrom"), "status", "UNPAID", "createTime", now());
        section("orders").put(orderId, order);
        save();
        String subject = "会员" + pack[2] + "个月";
        Object payload;
        if (channel.equals("ALIPAY")) {
            String biz = Json.write(Json.obj("out_trade_no", orderId, "total_amount", pack[1] + ".00",
                    "subject", subject, "product_code", "QUICK_MSECURITY_PAY"));
            String content = "app_id=stand-in&biz_content=" + URLEncoder.encode(biz, "UTF-8")
                    + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&timestamp="
                    + URLEncoder.encode(now(), "UTF-8") + "&version=1.0";
            // The sign value is a plain SHA-256 hex digest of the content string, unlike the
            // RSA-SHA256 signature made with a private key that sign_type=RSA2 calls for in
            // Alipay.
            payload = content + "&sign=" + digest("SHA-256", content.getBytes(StandInServer.UTF8));
        } else {
            Map<String, Object> req = Json.obj("appid", "stand-in", "partnerid", "stand-in", "prepayid", "wx" + orderId,
                    "noncestr", hex(16), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                    "package", "Sign=WXPay");
            // The WeChat Pay sign is an MD5 of the JSON text of the fields, unlike WeChat Pay,
            // which takes the MD5 of the fields sorted as key=value pairs joined by & with the
            // merchant key appended.
            req.put("sign", digest("MD5", Json.write(req).getBytes(StandInServer.UTF8)).toUpperCase());
            payload = req;
        }
        Map<String, Object> answer = Json.obj("code", "0", "msg", "ok", "obj", order);
        answer.put(channel, payload);
        return Response.json(answer);
    }

    // ---------------------------------------------------------------- file store

    private static Response createFile(Map<String, Object> body) {
        String userId = Json.str(Json.map(body.get("user")), "id");
        if (user(userId) == null) {
            return error("1", "用户不存在");
        }
        long id = nextId("file", 1);
        String now = now();
        Map<String, Object> file = Json.obj("id", id, "userId", userId, "parentId", Json.num(body.get("parentId"), 0),
                "name", Json.str(body, "name"), "directory", Json.bool(body.get("directory")),
                "fileUrl", Json.str(body, "fileUrl"), "fileSize", Json.num(body.get("fileSize"), 0),
                "ocrContent", "", "createTime", now, "updateTime", now, "deleted", false);
        section("files").put(String.valueOf(id), file);
        save();
        return Response.json(fileView(file));
    }

    /** Rename and/or move. */
    private static Response updateFile(Map<String, Object> body) {
        Map<String, Object> file = file(Json.num(body.get("id"), -1));
        if (file == null) {
            return error("1", "文件不存在");
        }
        if (body.containsKey("name")) {
            file.put("name", Json.str(body, "name"));
        }
        if (body.containsKey("parentId")) {
            file.put("parentId", Json.num(body.get("parentId"), 0));
        }
        file.put("updateTime", now());
        save();
        return Response.json(fileView(file));
    }

    private static Response updateFileUrl(Map<String, Object> body) {
        Map<String, Object> file = file(Json.num(body.get("id"), -1));
        if (file == null) {
            return error("1", "文件不存在");
        }
        file.put("fileUrl", Json.str(body, "fileUrl"));
        file.put("fileSize", Json.num(body.get("fileSize"), 0));
        file.put("updateTime", now());
        save();
        return ok(file.get("updateTime"));
    }

    /** The children of one folder (0 = root), the recycled ones flagged deleted. */
    private static Response fileList(String userId, long parentId) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> file : files(userId)) {
            if (Json.num(file.get("parentId"), 0) == parentId) {
                list.add(fileView(file));
            }
        }
        return Response.json(list);
    }

    /** The recycle bin: the user's deleted files, name containing the given one, newest first. */
    private static Response queryRecoverFile(Map<String, Object> body) {
        String userId = Json.str(Json.map(body.get("user")), "id");
        String name = Json.str(body, "name");
        long parentId = Json.num(body.get("parentId"), -1);
        List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> file : files(userId)) {
            if (Json.bool(file.get("deleted")) && Json.str(file, "name").contains(name)
                    && (parentId == -1 || Json.num(file.get("parentId"), 0) == parentId)) {
                found.add(file);
            }
        }
        Collections.sort(found, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Json.str(b, "updateTime").compareTo(Json.str(a, "updateTime"));
            }
        });
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> file : found) {
            list.add(fileView(file));
        }
        return ok(list);
    }

    /** Restores files from the recycle bin; one whose folder is gone or deleted goes to the root. */
    private static Response recoverFiles(String ids) {
        List<Object> list = new ArrayList<Object>();
        for (String id : ids.split(",")) {
            Map<String, Object> file = file(Json.num(id, -1));
            if (file == null) {
                continue;
            }
            Map<String, Object> parent = file(Json.num(file.get("parentId"), 0));
            if (parent == null || Json.bool(parent.get("deleted"))) {
                file.put("parentId", 0L);
            }
            file.put("deleted", false);
            file.put("updateTime", now());
            list.add(fileView(file));
        }
        save();
        return Response.json(list);
    }

    private static Response moveToRecycleBin(String ids) {
        int count = 0;
        for (String id : ids.split(",")) {
            Map<String, Object> file = file(Json.num(id, -1));
            if (file != null) {
                file.put("deleted", true);
                file.put("updateTime", now());
                count++;
            }
        }
        save();
        return ok((long) count);
    }

    /** Removes the records for good, and their stored objects. */
    private static Response deleteForever(String ids) {
        int count = 0;
        for (String id : ids.split(",")) {
            Map<String, Object> file = file(Json.num(id, -1));
            if (file == null) {
                continue;
            }
            section("files").remove(String.valueOf(Json.num(id, -1)));
            String url = Json.str(file, "fileUrl");
            if (url.startsWith("http://files.example/") && !urlInUse(url)) {
                objectFile(BUCKET, url.substring("http://files.example/".length())).delete();
            }
            count++;
        }
        save();
        return ok((long) count);
    }

    private static boolean urlInUse(String url) {
        for (Object f : section("files").values()) {
            if (url.equals(Json.str(Json.map(f), "fileUrl"))) {
                return true;
            }
        }
        return false;
    }

    /** Bytes of all the user's files, the recycle bin included. */
    private static Response storageSize(String userId) {
        long size = 0;
        for (Map<String, Object> file : files(userId)) {
            size += Json.num(file.get("fileSize"), 0);
        }
        return ok(size);
    }

    private static Map<String, Object> fileView(Map<String, Object> file) {
        Map<String, Object> view = new LinkedHashMap<String, Object>(file);
        view.put("user", Json.obj("id", file.get("userId")));
        if (Json.bool(file.get("directory"))) {
            long subCount = 0;
            for (Object f : section("files").values()) {
                Map<String, Object> child = Json.map(f);
                if (Json.num(child.get("parentId"), 0) == Json.num(file.get("id"), -1)
                        && !Json.bool(child.get("deleted"))) {
                    subCount++;
                }
            }
            view.put("subCount", subCount);
        }
        return view;
    }

    // ---------------------------------------------------------------- tokens, update check

    /** A Baidu AI access token for the user and kind ("0" OCR, "1" ID photo, "4" recognition, "6" cards). */
    private static Response baiduToken(String userId, String kind) {
        if (user(userId) == null) {
            return error("1", "用户不存在");
        }
        long seconds = 30L * 24 * 3600;
        String token = "24." + hex(16) + "." + seconds + "." + (System.currentTimeMillis() / 1000) + "."
                + userId + "-" + kind;
        dropExpired(section("baiduTokens"));
        section("baiduTokens").put(token, Json.obj("userId", userId, "kind", kind,
                "expires", System.currentTimeMillis() + seconds * 1000));
        save();
        return ok(token);
    }

    /** true when the token was issued by getBaiduToken and has not expired. */
    static synchronized boolean baiduTokenValid(String token) {
        sync();
        Map<String, Object> entry = Json.map(section("baiduTokens").get(token));
        return Json.num(entry.get("expires"), 0) > System.currentTimeMillis();
    }

    /** "update" is present only when a test registered a version with a higher versionCode. */
    private static Response checkUpdate(Map<String, Object> body) {
        Map<String, Object> answer = Json.obj("code", "0", "msg", "ok");
        Map<String, Object> update = section("update");
        if (Json.num(update.get("versionCode"), -1) > Json.num(body.get("versionCode"), 0)) {
            answer.put("update", Json.obj("clientVersion", update.get("clientVersion"),
                    "clientUrl", update.get("clientUrl"), "notes", update.get("notes"),
                    "clientCoerce", update.get("clientCoerce"), "remind", true));
        }
        return Response.json(answer);
    }

    /** Test hook behind StandInServer.registerUpdate. */
    static synchronized void registerUpdate(String versionName, int versionCode, byte[] apk, String notes,
                                            boolean force) {
        sync();
        String name = "scanner-" + versionName + ".apk";
        try {
            write(new File(new File(StandInServer.dataDir(), "downloads"), name), apk);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Map<String, Object> update = section("update");
        update.put("clientVersion", versionName);
        update.put("versionCode", (long) versionCode);
        update.put("clientUrl", "https://downloads.example/apk/" + name);
        update.put("notes", notes == null ? "" : notes);
        update.put("clientCoerce", force);
        save();
    }

    // ---------------------------------------------------------------- objects and downloads

    /**
     * The Aliyun OSS endpoint as the OSS Android SDK calls it: bucket in the host name (or first
     * path segment), PUT and DELETE signed with an STS key issued by cloudUploadToken, GET public.
     */
    static Response oss(Request r) throws IOException {
        String host = r.host;
        String bucket;
        String key;
        if (host.startsWith("oss-")) {
            String path = r.rest("/");
            int slash = path.indexOf('/');
            bucket = slash < 0 ? path : path.substring(0, slash);
            key = slash < 0 ? "" : path.substring(slash + 1);
        } else {
            bucket = host.substring(0, host.indexOf('.'));
            key = r.rest("/");
        }
        if (r.method.equals("GET")) {
            return publicObject(r, bucket, key);
        }
        String denied = checkStsAuth(r);
        if (denied != null) {
            return ossError(403, denied, "The request is not signed with a valid STS key.", key);
        }
        // Any bucket name is taken here and its folder is made on the first write, unlike OSS,
        // which answers 404 NoSuchBucket for a bucket that does not exist.
        File file = objectFile(bucket, key);
        if (file == null || key.isEmpty()) {
            return ossError(400, "InvalidObjectName", "The object name is not valid.", key);
        }
        if (r.method.equals("PUT")) {
            write(file, r.body);
            return new Response(200, "application/xml", new byte[0])
                    .header("ETag", "\"" + digest("MD5", r.body).toUpperCase() + "\"")
                    .header("x-oss-request-id", hex(12)).header("Server", "AliyunOSS");
        }
        if (r.method.equals("DELETE")) {
            file.delete();
            return new Response(204, "application/xml", new byte[0])
                    .header("x-oss-request-id", hex(12)).header("Server", "AliyunOSS");
        }
        // A signed HEAD or POST ends here with 405 in this stub, unlike OSS, which answers HEAD
        // with the object's metadata and accepts uploads by POST.
        return ossError(405, "MethodNotAllowed", "The method is not supported here.", key);
    }

    private static synchronized String checkStsAuth(Request r) {
        sync();
        String authorization = r.header("Authorization");
        if (!authorization.startsWith("OSS ") || authorization.indexOf(':') < 0) {
            return "AccessDenied";
        }
        // Only the key id before the colon is looked up, with its expiry and the
        // x-oss-security-token header compared; the signature after the colon is never checked in
        // this stub, unlike OSS, which recomputes an HMAC-SHA1 signature of the request with the
        // key's secret and answers SignatureDoesNotMatch when it differs.
        String keyId = authorization.substring(4, authorization.indexOf(':'));
        Map<String, Object> key = Json.map(section("sts").get(keyId));
        if (key.isEmpty()) {
            return "InvalidAccessKeyId";
        }
        if (Json.num(key.get("expires"), 0) < System.currentTimeMillis()) {
            return "SecurityTokenExpired";
        }
        if (!Json.str(key, "securityToken").equals(r.header("x-oss-security-token"))) {
            return "InvalidSecurityToken";
        }
        return null;
    }

    private static Response ossError(int status, String code, String message, String key) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + hex(12) + "</RequestId><HostId>stand-in</HostId><Key>"
                + key.replace("&", "&amp;").replace("<", "&lt;") + "</Key></Error>";
        return new Response(status, "application/xml", xml.getBytes(StandInServer.UTF8));
    }

    /**
     * A stored object; ?x-oss-process=image/resize,w_..,h_.. answers it scaled to fit (never
     * enlarged), as OSS image processing does.
     */
    static Response publicObject(Request r, String bucket, String key) throws IOException {
        File file = objectFile(bucket, key);
        if (file == null || !file.isFile()) {
            return ossError(404, "NoSuchKey", "The specified key does not exist.", key);
        }
        byte[] bytes = read(file);
        String type = contentType(key);
        String process = r.query.get("x-oss-process");
        // Only image/resize with w_ and h_ is acted on; any other x-oss-process action, such as
        // image/rotate or image/format, or another resize option, is ignored here and the object
        // served as stored, unlike OSS, which applies it.
        if (process != null && process.startsWith("image/resize")) {
            int width = 0;
            int height = 0;
            for (String option : process.substring("image/resize".length()).split(",")) {
                if (option.startsWith("w_")) {
                    width = (int) Json.num(option.substring(2), 0);
                } else if (option.startsWith("h_")) {
                    height = (int) Json.num(option.substring(2), 0);
                }
            }
            byte[] scaled = Pictures.resize(bytes, width, height, type.endsWith("png") ? "png" : "jpg");
            if (scaled != null) {
                bytes = scaled;
            }
        }
        return new Response(200, type, bytes).header("ETag", "\"" + digest("MD5", bytes).toUpperCase() + "\"");
    }

    /** downloads.example/apk/NAME: the files in the data folder's downloads/ (see registerUpdate). */
    static Response download(Request r) throws IOException {
        String name = r.rest("/").replaceFirst("^apk/", "");
        File file = new File(new File(StandInServer.dataDir(), "downloads"), name);
        if (name.contains("..") || name.contains("/") || !file.isFile()) {
            return Response.text(404, "no such download: " + name);
        }
        return new Response(200, "application/vnd.android.package-archive", read(file));
    }

    private static File objectFile(String bucket, String key) {
        if (bucket.isEmpty() || bucket.contains("..") || key.contains("..") || key.startsWith("/")) {
            return null;
        }
        return new File(new File(new File(StandInServer.dataDir(), "oss"), bucket), key);
    }

    private static String contentType(String key) {
        String k = key.toLowerCase();
        if (k.endsWith(".png")) {
            return "image/png";
        }
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (k.endsWith(".gif")) {
            return "image/gif";
        }
        return "application/octet-stream";
    }

    // ---------------------------------------------------------------- state

    @SuppressWarnings("unchecked")
    private static Map<String, Object> section(String name) {
        Object value = state.get(name);
        if (!(value instanceof Map)) {
            value = new LinkedHashMap<String, Object>();
            state.put(name, value);
        }
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> user(String id) {
        Object user = section("users").get(id);
        return user == null ? null : Json.map(user);
    }

    private static Map<String, Object> file(long id) {
        Object file = section("files").get(String.valueOf(id));
        return file == null ? null : Json.map(file);
    }

    private static List<Map<String, Object>> files(String userId) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Object f : section("files").values()) {
            if (userId.equals(Json.str(Json.map(f), "userId"))) {
                list.add(Json.map(f));
            }
        }
        return list;
    }

    /** Removes the entries whose "expires" time has passed. */
    private static void dropExpired(Map<String, Object> entries) {
        java.util.Iterator<Object> it = entries.values().iterator();
        while (it.hasNext()) {
            if (Json.num(Json.map(it.next()).get("expires"), 0) < System.currentTimeMillis()) {
                it.remove();
            }
        }
    }

    private static long nextId(String kind, long first) {
        Map<String, Object> next = section("nextIds");
        long id = Math.max(first, Json.num(next.get(kind), first));
        next.put(kind, id + 1);
        return id;
    }

    private static File stateFile() {
        return new File(StandInServer.dataDir(), "state.json");
    }

    /** Loads state.json when another process (or a test hook) changed it since we last did. */
    private static void sync() {
        File file = stateFile();
        long stamp = file.isFile() ? file.lastModified() : 0;
        if (state != null && stamp == stateStamp) {
            return;
        }
        Map<String, Object> loaded = null;
        if (file.isFile()) {
            try {
                loaded = Json.parseObject(new String(read(file), StandInServer.UTF8));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        state = loaded != null ? loaded : new LinkedHashMap<String, Object>();
        stateStamp = stamp;
    }

    private static void save() {
        File file = stateFile();
        File temp = new File(file.getPath() + ".tmp");
        try {
            write(temp, Json.write(state).getBytes(StandInServer.UTF8));
            if (!temp.renameTo(file)) {
                file.delete();
                temp.renameTo(file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        stateStamp = file.lastModified();
    }

    // ---------------------------------------------------------------- helpers

    private static Response ok(Object obj) {
        return Response.json(Json.obj("code", "0", "msg", "ok", "obj", obj));
    }

    private static Response error(String code, String msg) {
        return Response.json(Json.obj("code", code, "msg", msg));
    }

    private static SimpleDateFormat chinaFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(CHINA);
        return format;
    }

    /** Now in the app's server time format (China time). */
    private static String now() {
        return chinaFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    private static String today() {
        return chinaFormat("yyyy-MM-dd").format(new Date());
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return toHex(b);
    }

    static String digest(String algorithm, byte[] data) {
        try {
            return toHex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    static byte[] read(File file) throws IOException {
        return StandInServer.readAll(new FileInputStream(file));
    }

    static void write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
