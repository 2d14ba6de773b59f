// Stands for the account (sign-in) server and the IP-location lookup the login module talks to; plain Java, accounts kept in memory.
package com.dalmelia.accountserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * The account server the login module posts to (http://&lt;host&gt;:81/v1/user.*), and the IP location
 * lookup it GETs (http://&lt;host&gt;/location/ip, port 80). Hostnames reach it through the JVM hosts file
 * (-Djdk.net.hosts.file); it listens on 127.0.0.3, ports 81 and 80, unless told otherwise:
 * {@code java com.dalmelia.accountserver.AccountServer [address] [port...]}.
 *
 * Replies are JSON with "code" (0 ok, 99997 token invalid, else an error) and "msg" (the server
 * texts of lm_server_return_error_msg_cn / lm_server_return_success_msg_cn). Verification codes are
 * printed on standard output (and kept for {@link #lastVerifyCode}).
 */
public class AccountServer {

    public static final String DEFAULT_ADDRESS = "127.0.0.3";
    public static final int DEFAULT_API_PORT = 81;
    public static final int DEFAULT_LOCATION_PORT = 80;

    /** Error texts, in the order of lm_server_return_error_msg_cn. */
    public static final String ERR_PARAM = "参数错误";
    public static final String ERR_MOBILE_FORMAT = "手机号格式错误";
    public static final String ERR_EMAIL_FORMAT = "邮箱格式错误";
    public static final String ERR_PWD_FORMAT = "密码格式错误";
    public static final String ERR_CODE_WRONG = "验证码错误";
    public static final String ERR_CODE_EXPIRED = "验证码已过期";
    public static final String ERR_MOBILE_TAKEN = "该手机号已注册";
    public static final String ERR_EMAIL_TAKEN = "该邮箱已注册";
    public static final String ERR_NO_USER = "用户不存在";
    public static final String ERR_PWD_WRONG = "密码错误";
    public static final String ERR_OLD_PWD_WRONG = "原密码错误";
    public static final String ERR_TOKEN = "令牌无效";
    public static final String ERR_UPLOAD = "上传失败";
    static final List<String> ERRORS = Collections.unmodifiableList(java.util.Arrays.asList(ERR_PARAM,
            ERR_MOBILE_FORMAT, ERR_EMAIL_FORMAT, ERR_PWD_FORMAT, ERR_CODE_WRONG, ERR_CODE_EXPIRED, ERR_MOBILE_TAKEN,
            ERR_EMAIL_TAKEN, ERR_NO_USER, ERR_PWD_WRONG, ERR_OLD_PWD_WRONG, ERR_TOKEN, ERR_UPLOAD));
    /** Success texts, in the order of lm_server_return_success_msg_cn. */
    public static final String OK_CODE_SENT = "验证码已发送";
    public static final String OK_SIGNUP = "注册成功";
    public static final String OK_LOGIN = "登录成功";
    public static final String OK_PWD = "密码修改成功";
    public static final String OK_PROFILE = "资料修改成功";
    public static final String OK_AVATAR = "头像上传成功";
    public static final String OK_DONE = "操作成功";

    public static final int CODE_TOKEN_INVALID = 99997;
    public static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern PASSWORD = Pattern.compile("^[\\x21-\\x7e]{6,16}$");

    /** One account. */
    public static class Account {
        public final int id;
        public volatile String mobile = "";
        public volatile String email = "";
        volatile String pwdHash = "";
        public volatile String mobile2 = "";
        public volatile String trueName = "";   // Base64, as sent
        public volatile String nickname = "";   // Base64, as sent
        public volatile int sex = 1;
        public volatile String birthday = "";
        public volatile String avatar = "";
        public final Map<String, String> signupFields = new ConcurrentHashMap<String, String>();

        Account(int id) {
            this.id = id;
        }
    }

    /** One robot report. */
    public static class RobotReport {
        public final String userId;
        public final String robotType;
        public final String sn;

        RobotReport(String userId, String robotType, String sn) {
            this.userId = userId;
            this.robotType = robotType;
            this.sn = sn;
        }
    }

    private static class Code {
        final String value;
        final long expires;

        Code(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }
    }

    private final String address;
    private final int[] ports;
    private final List<HttpServer> servers = new ArrayList<HttpServer>();
    private final Map<Integer, Account> accounts = new ConcurrentHashMap<Integer, Account>();
    private final Map<String, Integer> tokens = new ConcurrentHashMap<String, Integer>();
    private final Map<String, Code> codes = new ConcurrentHashMap<String, Code>();
    private final Map<String, byte[]> avatars = new ConcurrentHashMap<String, byte[]>();
    private final List<RobotReport> robotReports = Collections.synchronizedList(new ArrayList<RobotReport>());
    private final SecureRandom random = new SecureRandom();
    private int nextId = 10001;
    private volatile long codeLifetimeMs = CODE_LIFETIME_MS;

    /** Answer of location/ip: longitude, latitude, province, city, district, city code. */
    private volatile String[] ipLocation = {"116.403875", "39.915168", "北京市", "北京市", "东城区", "131"};

    public AccountServer() {
        this(DEFAULT_ADDRESS, DEFAULT_API_PORT, DEFAULT_LOCATION_PORT);
    }

    public AccountServer(String address, int... ports) {
        this.address = address;
        this.ports = ports.clone();
    }

    public static void main(String[] args) throws Exception {
        String addr = args.length > 0 ? args[0] : DEFAULT_ADDRESS;
        int[] ports;
        if (args.length > 1) {
            ports = new int[args.length - 1];
            for (int i = 1; i < args.length; i++) {
                ports[i - 1] = Integer.parseInt(args[i]);
            }
        } else {
            ports = new int[]{DEFAULT_API_PORT, DEFAULT_LOCATION_PORT};
        }
        AccountServer server = new AccountServer(addr, ports);
        server.start();
        log("listening on " + addr + " ports " + java.util.Arrays.toString(ports));
    }

    public synchronized void start() throws IOException {
        for (int port : ports) {
            HttpServer s = HttpServer.create(new InetSocketAddress(address, port), 50);
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    try {
                        dispatch(ex);
                    } catch (Exception e) {
                        log("error: " + e);
                        send(ex, 500, "text/plain", ("error: " + e).getBytes(StandardCharsets.UTF_8));
                    } finally {
                        ex.close();
                    }
                }
            });
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
            servers.add(s);
        }
    }

    public synchronized void stop() {
        for (HttpServer s : servers) {
            s.stop(1); // lets an exchange in flight finish
        }
        servers.clear();
    }

    // ---- what tests and runs may look at or set ----

    /** The last verification code sent to mobile or e-mail target for type ("reg" or "repwd"). */
    public String lastVerifyCode(String target, String type) {
        Code c = codes.get(type + ":" + target);
        return c == null ? null : c.value;
    }

    public void setCodeLifetimeMs(long ms) {
        codeLifetimeMs = ms;
    }

    public Account findByMobile(String mobile) {
        for (Account a : accounts.values()) {
            if (a.mobile.equals(mobile)) {
                return a;
            }
        }
        return null;
    }

    public Account findByEmail(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    public Account account(int id) {
        return accounts.get(id);
    }

    public byte[] avatarBytes(int userId) {
        Account a = accounts.get(userId);
        if (a == null || a.avatar.isEmpty()) {
            return null;
        }
        return avatars.get(a.avatar.substring(a.avatar.lastIndexOf('/') + 1));
    }

    public List<RobotReport> robotReports() {
        synchronized (robotReports) {
            return new ArrayList<RobotReport>(robotReports);
        }
    }

    /** Ends every session of the user (the next token check fails). */
    public void expireTokens(int userId) {
        tokens.values().removeIf(v -> v == userId);
    }

    public void setIpLocation(String longitude, String latitude, String province, String city, String district,
                              String cityCode) {
        ipLocation = new String[]{longitude, latitude, province, city, district, cityCode};
    }

    // ---- HTTP ----

    private void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.startsWith("/location/ip")) {
            sendJson(ex, locationIp(parseQuery(ex.getRequestURI().getRawQuery())));
            return;
        }
        if (path.startsWith("/avatar/") && "GET".equals(method)) {
            byte[] img = avatars.get(path.substring("/avatar/".length()));
            if (img == null) {
                send(ex, 404, "text/plain", "no such avatar".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "image/jpeg", img);
            }
            return;
        }
        if (!path.startsWith("/v1/") || !"POST".equals(method)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String api = path.substring(4);
        byte[] body = readAll(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> form;
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            form = parseMultipart(body, contentType, files);
        } else {
            form = parseQuery(new String(body, StandardCharsets.UTF_8));
        }
        log("POST " + api + " " + describe(form) + (files.isEmpty() ? "" : " files " + files.keySet()));
        Map<String, Object> reply;
        switch (api) {
            case "user.mobileverify":
                reply = sendCode(form.get("mobile"), form.get("type"), false);
                break;
            case "user.emailverify":
                reply = sendCode(form.get("email"), form.get("type"), true);
                break;
            case "user.signup_v":
                reply = signup(form, false);
                break;
            case "user.signup_en":
                reply = signup(form, true);
                break;
            case "user.login":
                reply = login(form.get("mobile"), form.get("pwd"), false);
                break;
            case "user.login_en":
                reply = login(form.get("email"), form.get("pwd"), true);
                break;
            case "user.validation_verification":
                reply = validate(form);
                break;
            case "user.getuser":
                reply = getUser(form);
                break;
            case "user.updateuserinformation":
                reply = updateInfo(form, false);
                break;
            case "user.updateuserinformation_en":
                reply = updateInfo(form, true);
                break;
            case "user.renewpwd":
                reply = renewPwd(form);
                break;
            case "user.modifypassword_v":
                reply = resetPwd(form.get("mobile"), form, false);
                break;
            case "user.modifypassword_en":
                reply = resetPwd(form.get("email"), form, true);
                break;
            case "user.updateuseravatar":
                reply = updateAvatar(form, files, ex.getRequestHeaders().getFirst("Host"));
                break;
            case "user.uploadrobotinfo":
                reply = robotInfo(form);
                break;
            default:
                send(ex, 404, "application/json", json(error(ERR_PARAM)).getBytes(StandardCharsets.UTF_8));
                return;
        }
        sendJson(ex, reply);
    }

    // ---- endpoints ----

    private Map<String, Object> sendCode(String target, String type, boolean email) {
        if (target == null || type == null || !("reg".equals(type) || "repwd".equals(type))) {
            return error(ERR_PARAM);
        }
        if (email ? !EMAIL.matcher(target).matches() : !MOBILE.matcher(target).matches()) {
            return error(email ? ERR_EMAIL_FORMAT : ERR_MOBILE_FORMAT);
        }
        Account existing = email ? findByEmail(target) : findByMobile(target);
        if ("reg".equals(type) && existing != null) {
            return error(email ? ERR_EMAIL_TAKEN : ERR_MOBILE_TAKEN);
        }
        if ("repwd".equals(type) && existing == null) {
            return error(ERR_NO_USER);
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(type + ":" + target, new Code(code, System.currentTimeMillis() + codeLifetimeMs));
        log("verification code for " + target + " (" + type + "): " + code);
        return ok(OK_CODE_SENT);
    }

    /** null when the code is right (and uses it up), else the error reply. */
    private Map<String, Object> checkCode(String target, String type, String given) {
        Code c = codes.get(type + ":" + target);
        if (c == null || given == null || !c.value.equals(given)) {
            return error(ERR_CODE_WRONG);
        }
        if (System.currentTimeMillis() > c.expires) {
            codes.remove(type + ":" + target);
            return error(ERR_CODE_EXPIRED);
        }
        codes.remove(type + ":" + target);
        return null;
    }

    private synchronized Map<String, Object> signup(Map<String, String> form, boolean email) {
        String target = form.get(email ? "email" : "mobile");
        String pwd = form.get("pwd");
        if (target == null || pwd == null) {
            return error(ERR_PARAM);
        }
        if (email ? !EMAIL.matcher(target).matches() : !MOBILE.matcher(target).matches()) {
            return error(email ? ERR_EMAIL_FORMAT : ERR_MOBILE_FORMAT);
        }
        if (!PASSWORD.matcher(pwd).matches()) {
            return error(ERR_PWD_FORMAT);
        }
        if ((email ? findByEmail(target) : findByMobile(target)) != null) {
            return error(email ? ERR_EMAIL_TAKEN : ERR_MOBILE_TAKEN);
        }
        Map<String, Object> bad = checkCode(target, "reg", form.get("verify_code"));
        if (bad != null) {
            return bad;
        }
        Account a = new Account(nextId++);
        if (email) {
            a.email = target;
        } else {
            a.mobile = target;
        }
        a.pwdHash = hash(pwd);
        for (String k : new String[]{"reg_source", "application_language", "map_coordinates", "province_id", "city_id",
                "area_id", "country_code", "country_name", "city_name", "city_code", "device_id"}) {
            if (form.get(k) != null) {
                a.signupFields.put(k, form.get(k));
            }
        }
        accounts.put(a.id, a);
        log("account " + a.id + " signed up: " + target);
        Map<String, Object> r = ok(OK_SIGNUP);
        r.put("user_id", String.valueOf(a.id));
        return r;
    }

    private Map<String, Object> login(String target, String pwd, boolean email) {
        if (target == null || pwd == null || target.isEmpty()) {
            return error(ERR_PARAM);
        }
        Account a = email ? findByEmail(target) : findByMobile(target);
        if (a == null) {
            return error(ERR_NO_USER);
        }
        if (!a.pwdHash.equals(hash(pwd))) {
            return error(ERR_PWD_WRONG);
        }
        String token = newToken();
        tokens.put(token, a.id);
        log("account " + a.id + " logged in");
        Map<String, Object> r = ok(OK_LOGIN);
        r.put("user_id", String.valueOf(a.id));
        r.put("token", token);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("nick_name", decode(a.nickname));
        data.put("mobile", a.mobile);
        data.put("email", a.email);
        r.put("data", data);
        return r;
    }

    /** The account the user_id/token pair belongs to, or null. */
    private Account session(Map<String, String> form) {
        String token = form.get("token");
        String userId = form.get("user_id");
        if (token == null || userId == null) {
            return null;
        }
        Integer id = tokens.get(token);
        if (id == null || !String.valueOf(id).equals(userId.trim())) {
            return null;
        }
        return accounts.get(id);
    }

    private Map<String, Object> validate(Map<String, String> form) {
        Account a = session(form);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        Map<String, Object> r;
        if (a == null) {
            r = error(ERR_TOKEN);
            r.put("code", CODE_TOKEN_INVALID);
            data.put("is_expire", 1);
        } else {
            r = ok(OK_DONE);
            data.put("is_expire", 0);
        }
        r.put("data", data);
        return r;
    }

    private Map<String, Object> tokenInvalid() {
        Map<String, Object> r = error(ERR_TOKEN);
        r.put("code", CODE_TOKEN_INVALID);
        return r;
    }

    private Map<String, Object> getUser(Map<String, String> form) {
        Account a = session(form);
        if (a == null) {
            return tokenInvalid();
        }
        Map<String, Object> r = ok(OK_DONE);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("user_id", String.valueOf(a.id));
        data.put("mobile", a.mobile);
        data.put("mobile_2", a.mobile2);
        data.put("email", a.email);
        data.put("true_name", a.trueName);
        data.put("nickname", a.nickname);
        data.put("sex", a.sex);
        data.put("birthday", a.birthday);
        data.put("avatar", a.avatar);
        r.put("data", data);
        return r;
    }

    private Map<String, Object> updateInfo(Map<String, String> form, boolean emailUser) {
        Account a = session(form);
        if (a == null) {
            return tokenInvalid();
        }
        if (emailUser) {
            String mobile = form.get("mobile");
            if (mobile != null) {
                a.mobile2 = mobile;
            }
        } else {
            String email = form.get("email");
            if (email != null && !email.isEmpty() && !EMAIL.matcher(email).matches()) {
                return error(ERR_EMAIL_FORMAT);
            }
            if (email != null) {
                a.email = email;
            }
        }
        if (form.get("true_name") != null) {
            a.trueName = form.get("true_name");
        }
        if (form.get("nickname") != null) {
            a.nickname = form.get("nickname");
        }
        if (form.get("sex") != null) {
            try {
                a.sex = Integer.parseInt(form.get("sex").trim());
            } catch (NumberFormatException e) {
                return error(ERR_PARAM);
            }
        }
        if (form.get("birthday") != null) {
            a.birthday = form.get("birthday");
        }
        log("account " + a.id + " profile: name=" + decode(a.trueName) + " nickname=" + decode(a.nickname)
                + " sex=" + a.sex + " birthday=" + a.birthday);
        return ok(OK_PROFILE);
    }

    private Map<String, Object> renewPwd(Map<String, String> form) {
        Account a = session(form);
        if (a == null) {
            return tokenInvalid();
        }
        String oldPwd = form.get("old_pwd");
        String newPwd = form.get("new_pwd");
        if (oldPwd == null || newPwd == null) {
            return error(ERR_PARAM);
        }
        if (!a.pwdHash.equals(hash(oldPwd))) {
            return error(ERR_OLD_PWD_WRONG);
        }
        if (!PASSWORD.matcher(newPwd).matches()) {
            return error(ERR_PWD_FORMAT);
        }
        a.pwdHash = hash(newPwd);
        log("account " + a.id + " changed its password");
        return ok(OK_PWD);
    }

    private Map<String, Object> resetPwd(String target, Map<String, String> form, boolean email) {
        String pwd = form.get("pwd");
        if (target == null || pwd == null) {
            return error(ERR_PARAM);
        }
        Account a = email ? findByEmail(target) : findByMobile(target);
        if (a == null) {
            return error(ERR_NO_USER);
        }
        if (!PASSWORD.matcher(pwd).matches()) {
            return error(ERR_PWD_FORMAT);
        }
        Map<String, Object> bad = checkCode(target, "repwd", form.get("verify_code"));
        if (bad != null) {
            return bad;
        }
        a.pwdHash = hash(pwd);
        expireTokens(a.id);
        log("account " + a.id + " reset its password");
        return ok(OK_PWD);
    }

    private Map<String, Object> updateAvatar(Map<String, String> form, Map<String, byte[]> files, String host) {
        Account a = session(form);
        if (a == null) {
            return tokenInvalid();
        }
        byte[] img = files.isEmpty() ? null : files.values().iterator().next();
        if (img == null || img.length == 0) {
            return error(ERR_UPLOAD);
        }
        String name = a.id + "-" + Long.toHexString(System.nanoTime()) + ".jpg";
        avatars.put(name, img);
        a.avatar = "http://" + (host == null ? address + ":" + DEFAULT_API_PORT : host) + "/avatar/" + name;
        log("account " + a.id + " avatar " + img.length + " bytes at " + a.avatar);
        Map<String, Object> r = ok(OK_AVATAR);
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("avatar", a.avatar);
        r.put("data", data);
        return r;
    }

    private Map<String, Object> robotInfo(Map<String, String> form) {
        String type = form.get("robot_type");
        String sn = form.get("sn");
        if (type == null || sn == null || sn.isEmpty()) {
            return error(ERR_PARAM);
        }
        String userId = session(form) == null ? "" : form.get("user_id");
        robotReports.add(new RobotReport(userId, type, sn));
        log("robot reported: type=" + type + " sn=" + sn + " user=" + userId);
        return ok(OK_DONE);
    }

    private Map<String, Object> locationIp(Map<String, String> query) {
        // Every request gets the same location from ipLocation (the default or what setIpLocation
        // last set), whatever address it comes from, and the ak parameter is only logged; a real
        // IP-location lookup answers according to the caller's address.
        String[] loc = ipLocation;
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("status", 0);
        r.put("address", "CN|" + loc[2] + "|" + loc[3]);
        Map<String, Object> content = new LinkedHashMap<String, Object>();
        content.put("address", loc[2] + loc[3]);
        Map<String, Object> point = new LinkedHashMap<String, Object>();
        point.put("x", loc[0]);
        point.put("y", loc[1]);
        content.put("point", point);
        Map<String, Object> detail = new LinkedHashMap<String, Object>();
        detail.put("province", loc[2]);
        detail.put("city", loc[3]);
        detail.put("district", loc[4]);
        detail.put("city_code", loc[5]);
        content.put("address_detail", detail);
        r.put("content", content);
        log("location/ip ak=" + query.get("ak") + " -> " + loc[2] + " " + loc[3]);
        return r;
    }

    // ---- helpers ----

    private static Map<String, Object> ok(String msg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("code", 0);
        r.put("msg", msg);
        return r;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> r = new LinkedHashMap<String, Object>();
        r.put("code", 10001 + ERRORS.indexOf(msg));
        r.put("msg", msg);
        return r;
    }

    private String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    private static String hash(String pwd) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(pwd.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Base64 text as UTF-8 ("" when it is none). */
    static String decode(String b64) {
        if (b64 == null || b64.isEmpty()) {
            return "";
        }
        try {
            return new String(Base64.getMimeDecoder().decode(b64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return b64;
        }
    }

    private static String describe(Map<String, String> form) {
        Map<String, String> shown = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : form.entrySet()) {
            String k = e.getKey();
            shown.put(k, k.contains("pwd") ? "***" : e.getValue());
        }
        return shown.toString();
    }

    static Map<String, String> parseQuery(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(k, v);
            } catch (Exception e) {
                // skip a broken pair
            }
        }
        return map;
    }

    static Map<String, String> parseMultipart(byte[] body, String contentType, Map<String, byte[]> files) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        int bi = contentType.indexOf("boundary=");
        if (bi < 0) {
            return fields;
        }
        String boundary = contentType.substring(bi + 9).trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headerEnd + 4);
            if (next < 0) {
                break;
            }
            int dataEnd = next - 2; // CRLF before the delimiter
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            String name = headerParam(headers, "name");
            String filename = headerParam(headers, "filename");
            if (name != null) {
                if (filename != null) {
                    files.put(name, data);
                } else {
                    fields.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
        return fields;
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase(Locale.US).startsWith("content-disposition")) {
                continue;
            }
            for (String part : line.split(";")) {
                part = part.trim();
                if (part.startsWith(param + "=")) {
                    String v = part.substring(param.length() + 1);
                    if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) {
                        v = v.substring(1, v.length() - 1);
                    }
                    return v;
                }
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, Map<String, Object> reply) throws IOException {
        String text = json(reply);
        log("  -> " + text);
        send(ex, 200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, o);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void writeJson(StringBuilder sb, Object o) {
        if (o == null) {
            sb.append("null");
        } else if (o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, e.getKey());
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            boolean first = true;
            for (Object x : (List<Object>) o) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                writeJson(sb, x);
            }
            sb.append(']');
        } else {
            String s = o.toString();
            sb.append('"');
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
            sb.append('"');
        }
    }

    private static void log(String s) {
        System.out.println("[account-server] " + s);
        System.out.flush();
    }
}
