/*
 * Stand-in server for the app's own backend and the outside services it calls (GUIDE decision 5):
 * cloud.example, api.example, files.example, site.example, ocr.example, downloads.example, the
 * Aliyun OSS endpoint, aip.baidubce.com and fanyi-api.baidu.com, all on 127.0.0.1 (the JVM reaches
 * them through a hosts file). JDK only: it also runs as its own process with only target/classes
 * on the class path.
 */
package com.obvetro.scanner.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on 127.0.0.1, HTTPS on port stub.https.port (default 443, key from the PKCS12 keystore
 * stub.keystore, password "changeit") and HTTP on stub.http.port (default 80), and hands each
 * request to the handler of its Host. State lives in memory and in the folder stub.data (default
 * target/stub-data).
 */
public final class StandInServer {

    static final Charset UTF8 = Charset.forName("UTF-8");

    private static HttpsServer httpsServer;
    private static HttpServer httpServer;
    private static ExecutorService pool;

    private StandInServer() {
    }

    /** Starts both listeners and blocks; prints "in use, not started" when another instance serves. */
    public static void main(String[] args) throws Exception {
        start();
        if (httpsServer == null && httpServer == null) {
            System.out.println("StandInServer: ports in use, not started");
            return;
        }
        System.out.println("StandInServer: serving (data " + dataDir().getAbsolutePath() + ")");
        synchronized (StandInServer.class) {
            while (httpsServer != null || httpServer != null) {
                StandInServer.class.wait();
            }
        }
    }

    /**
     * Starts the listeners that are not running yet. A port already in use (another instance
     * serves) is skipped quietly; any other failure (e.g. permission denied) is thrown.
     */
    public static synchronized void start() throws Exception {
        if (pool == null) {
            pool = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "stand-in-server");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        HttpHandler handler = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        };
        if (httpsServer == null) {
            int port = Integer.getInteger("stub.https.port", 443);
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.createContext("/", handler);
                server.setExecutor(pool);
                server.start();
                httpsServer = server;
            } catch (BindException e) {
                if (!isInUse(e)) {
                    throw e;
                }
            }
        }
        if (httpServer == null) {
            int port = Integer.getInteger("stub.http.port", 80);
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
                server.createContext("/", handler);
                server.setExecutor(pool);
                server.start();
                httpServer = server;
            } catch (BindException e) {
                if (!isInUse(e)) {
                    throw e;
                }
            }
        }
    }

    /** Stops the listeners this process started. */
    public static synchronized void stop() {
        if (httpsServer != null) {
            httpsServer.stop(0);
            httpsServer = null;
        }
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
        StandInServer.class.notifyAll();
    }

    /**
     * For tests only (not reachable over HTTP): makes the user a member for days more days. Works
     * through the data folder, so it also reaches a server running in another process.
     */
    public static void grantMembership(String userId, int days) {
        Backend.grantMembership(userId, days);
    }

    /**
     * For tests only (not reachable over HTTP): the operator changes a system parameter of this
     * process's server, as the clients read it from /api/sys-params/clients.
     */
    public static void setSysParam(String name, String value) throws IOException {
        Backend.setSysParam(name, value);
    }

    /**
     * For tests only: registers a newer app version; the update check then offers it to clients
     * with a lower versionCode, and downloads.example serves the APK.
     */
    public static void registerUpdate(String versionName, int versionCode, byte[] apk, String notes,
                                      boolean force) {
        Backend.registerUpdate(versionName, versionCode, apk, notes, force);
    }

    static File dataDir() {
        File dir = new File(System.getProperty("stub.data", "target/stub-data"));
        dir.mkdirs();
        return dir;
    }

    private static boolean isInUse(BindException e) {
        String message = String.valueOf(e.getMessage()).toLowerCase();
        return message.contains("in use");
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("stub.keystore", "target/stub-tls/server.p12");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            keyStore.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        // The JDK's own TLS: under Robolectric Conscrypt comes first, and its engine stalls the
        // JDK HttpsServer's handshake. The JDK's TLS classes set themselves up once, on the first
        // engine; with Conscrypt listed first that fails, so the first engine is made without it.
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        Provider[] providers = Security.getProviders();
        int first = 0;
        while (first < providers.length && !providers[first].getName().toLowerCase().startsWith("sun")) {
            Security.removeProvider(providers[first].getName());
            first++;
        }
        try {
            context.createSSLEngine().getSupportedCipherSuites();
        } finally {
            for (int i = first - 1; i >= 0; i--) {
                Security.insertProviderAt(providers[i], 1);
            }
        }
        return context;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            response = dispatch(request);
        } catch (Throwable e) {
            e.printStackTrace();
            response = Response.json(500, Json.obj("code", "500", "msg", "stand-in error: " + e));
        }
        try {
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            exchange.getResponseHeaders().set("Content-Type", response.contentType);
            boolean empty = response.body.length == 0;
            exchange.sendResponseHeaders(response.status, empty ? -1 : response.body.length);
            if (!empty) {
                OutputStream out = exchange.getResponseBody();
                out.write(response.body);
                out.close();
            }
        } finally {
            exchange.close();
        }
    }

    /** One handler per host; the backend API is shared by the three hosts the app uses for it. */
    private static Response dispatch(Request request) throws Exception {
        String host = request.host;
        if (host.equals("cloud.example") || host.equals("api.example")
                || (host.equals("files.example") && request.path.startsWith("/api/"))) {
            return Backend.api(request);
        }
        if (host.equals("files.example")) {
            return Backend.publicObject(request, Backend.BUCKET, request.rest("/"));
        }
        if (host.endsWith(".aliyuncs.com")) {
            return Backend.oss(request);
        }
        if (host.equals("downloads.example")) {
            return Backend.download(request);
        }
        if (host.equals("site.example") || host.equals("www.site.example")) {
            return SitePages.page(request);
        }
        if (host.equals("aip.baidubce.com")) {
            return BaiduAi.aip(request);
        }
        if (host.equals("fanyi-api.baidu.com")) {
            return BaiduAi.translate(request);
        }
        if (host.equals("ocr.example")) {
            return BaiduAi.ocrService(request);
        }
        return Response.text(404, "unknown host " + host);
    }

    /** One HTTP request, read completely. */
    static final class Request {
        final String method;
        final String host;
        final String path;
        final Map<String, String> query;
        final byte[] body;
        final HttpExchange exchange;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase();
            String hostHeader = exchange.getRequestHeaders().getFirst("Host");
            String h = hostHeader == null ? "" : hostHeader.trim().toLowerCase();
            int colon = h.lastIndexOf(':');
            host = colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
            path = exchange.getRequestURI().getRawPath();
            query = parseForm(exchange.getRequestURI().getRawQuery());
            body = readAll(exchange.getRequestBody());
        }

        String header(String name) {
            String value = exchange.getRequestHeaders().getFirst(name);
            return value == null ? "" : value;
        }

        String text() {
            return new String(body, UTF8);
        }

        /** The body as a JSON object (empty when it is none). */
        Map<String, Object> json() {
            return Json.parseObject(text());
        }

        /** The body as form fields; a JSON object body is read too, whatever the Content-Type. */
        Map<String, String> form() {
            String text = text().trim();
            if (text.startsWith("{")) {
                Map<String, String> fields = new LinkedHashMap<String, String>();
                for (Map.Entry<String, Object> e : Json.parseObject(text).entrySet()) {
                    Object v = e.getValue();
                    fields.put(e.getKey(), v instanceof List ? Json.write(v) : String.valueOf(v));
                }
                return fields;
            }
            return parseForm(text);
        }

        /** The path after prefix, URL-decoded. */
        String rest(String prefix) {
            return decode(path.substring(prefix.length()));
        }
    }

    /** An answer: status, content type, body and extra headers. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, Object value) {
            return new Response(status, "application/json;charset=utf-8", Json.write(value).getBytes(UTF8));
        }

        static Response json(Object value) {
            return json(200, value);
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain;charset=utf-8", text.getBytes(UTF8));
        }

        static Response html(String html) {
            return new Response(200, "text/html;charset=utf-8", html.getBytes(UTF8));
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static Map<String, String> parseForm(String raw) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (raw == null || raw.isEmpty()) {
            return fields;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(key), decode(value));
        }
        return fields;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
