// Stands for the update/file server (app self-update, STM32/STM8 firmware, robot media sync): a small HTTP server over a folder.
package com.dalmelia.updateserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

/**
 * The update/file server the app asks, answering from the files in one folder (plain Java, no
 * Android). Version comparisons and CRCs are computed from the files there.
 *
 * <pre>
 * folder/
 *   app/&lt;package&gt;/&lt;versionCode&gt;.apk      app builds; optional &lt;versionCode&gt;.txt (update text)
 *                                         and &lt;versionCode&gt;.force (forced update)
 *   stmfile/&lt;series&gt;_&lt;version&gt;.&lt;ext&gt;       firmware, e.g. H0_1.2.0.5.bin, H0_STM8_RGB_1.0.1.bin
 *   sync/&lt;series&gt;_&lt;lang&gt;_&lt;N&gt;/...           media set N of a robot and language, e.g. sync/h0_en_3/
 *   sync/&lt;series&gt;_&lt;lang&gt;_&lt;N&gt;.json          optional JSON description of that set
 * </pre>
 *
 * Endpoints (parameters in the query string or a form body; series and lang case-insensitive):
 * <ul>
 * <li>POST /api/appstore/apps/updateandnews and /api/appstore/updateandnews (package_name,
 * version_code, accept-language): {"code":1,"force_update":0|1,"update_detail":..,"apk_url":..}
 * when app/&lt;package&gt;/ has a higher versionCode, else {"code":0,...}.</li>
 * <li>GET or POST /api/stm (series, verName): {"code":1,"verName":..,"FileCrc":"&lt;CRC-32&gt;",
 * "FileLen":"&lt;bytes&gt;","FileName":..} when stmfile/ has a higher dotted version of the series,
 * else {"code":0,"verName":..}. FileCrc is java.util.zip.CRC32 of the file, in decimal.</li>
 * <li>GET or POST /api/v1/stm/file/sync/version (series, lang, version):
 * {"code":1,"version":"N","files":[url,..]} when sync/ has a set N above version, else
 * {"code":0,"version":..}.</li>
 * <li>GET or POST /api/v1/stm/file/sync/json (series, lang, version):
 * {"code":1,"version":"N","content":{..}} for an existing set: the set's .json file, or else
 * {"series","lang","version","files":[{"name","size","crc"}]} made from its folder;
 * else {"code":0}.</li>
 * <li>GET or HEAD of any other path: the file of that path under the folder (e.g. /stmfile/x.bin,
 * /sync/h0_en_3/a.mp3, /app/pkg/2.apk).</li>
 * </ul>
 * URLs in answers use the Host the request was sent to.
 */
public class UpdateServer {
    public static final String DEFAULT_BIND = "127.0.0.4";
    public static final int DEFAULT_PORT = 81;

    private final File root;
    private final String bindAddress;
    private final int port;
    private HttpServer server;
    private ExecutorService executor;

    public UpdateServer(File root, String bindAddress, int port) {
        this.root = root.getAbsoluteFile();
        this.bindAddress = bindAddress;
        this.port = port;
    }

    /**
     * java com.dalmelia.updateserver.UpdateServer &lt;folder&gt; [bindAddress (127.0.0.4)] [port (81)]
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: UpdateServer <folder> [bindAddress (" + DEFAULT_BIND + ")] [port ("
                    + DEFAULT_PORT + ")]");
            System.exit(2);
        }
        String bind = args.length > 1 ? args[1] : DEFAULT_BIND;
        int port = args.length > 2 ? Integer.parseInt(args[2]) : DEFAULT_PORT;
        UpdateServer server = new UpdateServer(new File(args[0]), bind, port);
        server.start();
        System.out.println("UpdateServer serving " + server.root + " on " + bind + ":" + server.getPort());
    }

    private final List<String> requests = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The paths asked for, in order. */
    public List<String> requests() {
        return requests;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(bindAddress, port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    requests.add(exchange.getRequestURI().getPath());
                    dispatch(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    /** The port bound (useful when started with port 0). */
    public synchronized int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    public File getRoot() {
        return root;
    }

    // ------------------------------------------------------------------ dispatch

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        System.out.println("UpdateServer: " + method + " " + exchange.getRequestURI());
        if (path.equals("/api/appstore/apps/updateandnews") || path.equals("/api/appstore/updateandnews")) {
            sendJson(exchange, appUpdate(exchange, params(exchange)));
        } else if (path.equals("/api/stm")) {
            sendJson(exchange, stmVersion(params(exchange)));
        } else if (path.equals("/api/v1/stm/file/sync/version")) {
            sendJson(exchange, syncVersion(exchange, params(exchange)));
        } else if (path.equals("/api/v1/stm/file/sync/json")) {
            sendJson(exchange, syncJson(params(exchange)));
        } else if (method.equals("GET") || method.equals("HEAD")) {
            serveFile(exchange, path);
        } else {
            send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ app update

    private String appUpdate(HttpExchange exchange, Map<String, String> p) {
        String pkg = p.get("package_name");
        long current = parseLong(p.get("version_code"), 0);
        File dir = pkg == null || !safeName(pkg) ? null : new File(root, "app/" + pkg);
        long best = -1;
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (f.isFile() && name.endsWith(".apk")) {
                    long code = parseLong(name.substring(0, name.length() - 4), -1);
                    if (code > best) {
                        best = code;
                    }
                }
            }
        }
        if (best <= current) {
            return "{\"code\":0,\"force_update\":0,\"update_detail\":\"\",\"apk_url\":\"\"}";
        }
        File detail = new File(dir, best + ".txt");
        String text = detail.isFile() ? readText(detail).trim() : "";
        int force = new File(dir, best + ".force").exists() ? 1 : 0;
        String url = baseUrl(exchange) + "/app/" + encode(pkg) + "/" + best + ".apk";
        return "{\"code\":1,\"force_update\":" + force + ",\"update_detail\":" + quote(text)
                + ",\"apk_url\":" + quote(url) + "}";
    }

    // ------------------------------------------------------------------ firmware

    private String stmVersion(Map<String, String> p) {
        String series = p.get("series");
        String current = p.get("verName") == null ? "" : p.get("verName");
        File best = null;
        String bestVersion = null;
        File[] files = series == null ? null : new File(root, "stmfile").listFiles();
        if (files != null) {
            String prefix = series.toLowerCase() + "_";
            for (File f : files) {
                String base = baseName(f.getName());
                if (!f.isFile() || !base.toLowerCase().startsWith(prefix)) {
                    continue;
                }
                String version = base.substring(prefix.length());
                // The series itself may hold "_" (H0 vs H0_STM8_RGB): the rest must be a version.
                if (!version.matches("[0-9]+(\\.[0-9]+)*")) {
                    continue;
                }
                if (bestVersion == null || compareVersions(version, bestVersion) > 0) {
                    best = f;
                    bestVersion = version;
                }
            }
        }
        if (best == null || compareVersions(bestVersion, current) <= 0) {
            return "{\"code\":0,\"verName\":" + quote(current) + "}";
        }
        return "{\"code\":1,\"verName\":" + quote(bestVersion) + ",\"FileCrc\":" + quote(String.valueOf(crc32(best)))
                + ",\"FileLen\":" + quote(String.valueOf(best.length())) + ",\"FileName\":" + quote(best.getName()) + "}";
    }

    // ------------------------------------------------------------------ media sync

    /** The newest set number of series and lang in sync/, -1 when none. */
    private long newestSet(String series, String lang) {
        File[] dirs = new File(root, "sync").listFiles();
        long best = -1;
        if (dirs == null) {
            return best;
        }
        String prefix = (series + "_" + lang + "_").toLowerCase();
        for (File d : dirs) {
            String name = d.getName().toLowerCase();
            if (d.isDirectory() && name.startsWith(prefix)) {
                long n = parseLong(name.substring(prefix.length()), -1);
                if (n > best) {
                    best = n;
                }
            }
        }
        return best;
    }

    private File setDir(String series, String lang, String version) {
        File[] dirs = new File(root, "sync").listFiles();
        if (dirs == null) {
            return null;
        }
        String wanted = (series + "_" + lang + "_" + parseLong(version, -1)).toLowerCase();
        for (File d : dirs) {
            if (d.isDirectory() && d.getName().toLowerCase().equals(wanted)) {
                return d;
            }
        }
        return null;
    }

    private static List<File> mediaFiles(File dir) {
        List<File> result = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isFile()) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    private String syncVersion(HttpExchange exchange, Map<String, String> p) {
        String series = p.get("series");
        String lang = p.get("lang");
        String version = p.get("version") == null ? "0" : p.get("version");
        long current = parseLong(version, 0);
        long best = series == null || lang == null ? -1 : newestSet(series, lang);
        if (best <= current) {
            return "{\"code\":0,\"version\":" + quote(version) + "}";
        }
        File dir = setDir(series, lang, String.valueOf(best));
        StringBuilder sb = new StringBuilder("{\"code\":1,\"version\":").append(quote(String.valueOf(best)))
                .append(",\"files\":[");
        String base = baseUrl(exchange) + "/sync/" + encode(dir.getName()) + "/";
        List<File> files = mediaFiles(dir);
        for (int i = 0; i < files.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(quote(base + encode(files.get(i).getName())));
        }
        return sb.append("]}").toString();
    }

    private String syncJson(Map<String, String> p) {
        String series = p.get("series");
        String lang = p.get("lang");
        String version = p.get("version");
        File dir = series == null || lang == null || version == null ? null : setDir(series, lang, version);
        if (dir == null) {
            return "{\"code\":0}";
        }
        File json = new File(dir.getParentFile(), dir.getName() + ".json");
        String content;
        if (json.isFile()) {
            content = readText(json).trim();
        } else {
            StringBuilder sb = new StringBuilder("{\"series\":").append(quote(series.toLowerCase()))
                    .append(",\"lang\":").append(quote(lang.toLowerCase()))
                    .append(",\"version\":").append(quote(String.valueOf(parseLong(version, 0))))
                    .append(",\"files\":[");
            List<File> files = mediaFiles(dir);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                if (i > 0) {
                    sb.append(',');
                }
                sb.append("{\"name\":").append(quote(f.getName())).append(",\"size\":").append(f.length())
                        .append(",\"crc\":").append(crc32(f)).append('}');
            }
            content = sb.append("]}").toString();
        }
        return "{\"code\":1,\"version\":" + quote(String.valueOf(parseLong(version, 0))) + ",\"content\":" + content + "}";
    }

    // ------------------------------------------------------------------ files

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            send(exchange, 404, "text/plain", ("not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", "application/octet-stream");
        if (exchange.getRequestMethod().equals("HEAD")) {
            headers.set("Content-Length", String.valueOf(file.length()));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, file.length());
        OutputStream out = exchange.getResponseBody();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    // ------------------------------------------------------------------ helpers

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Query parameters, then form-body parameters (the body wins). */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> result = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), result);
        if (exchange.getRequestMethod().equals("POST")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                body.write(buf, 0, n);
            }
            parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), result);
        }
        return result;
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            InetSocketAddress local = exchange.getLocalAddress();
            host = local.getHostString() + ":" + local.getPort();
        }
        return "http://" + host;
    }

    private static boolean safeName(String name) {
        return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.equals("..")
                && !name.equals(".");
    }

    private static String baseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Compares dotted versions part by part as numbers; missing or bad parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long va = i < pa.length ? parseLong(pa[i], 0) : 0;
            long vb = i < pb.length ? parseLong(pb[i], 0) : 0;
            if (va != vb) {
                return va < vb ? -1 : 1;
            }
        }
        return 0;
    }

    private static long parseLong(String s, long fallback) {
        if (s == null) {
            return fallback;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** java.util.zip.CRC32 of the file's bytes. */
    static long crc32(File file) {
        CRC32 crc = new CRC32();
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    crc.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return -1;
        }
        return crc.getValue();
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }
}
