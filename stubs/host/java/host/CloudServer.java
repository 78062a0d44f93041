// Host stand-in: the cloud server the app talks to (accounts, SMS codes, sessions, profile, the
// user's files, the app update), on this machine only. Plain http for the API, https for the
// avatar pictures (the app fetches those over https only). Runs alone too: prints its URL.
package host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Non-GET requests are answered under the server's lock by api: account calls look the user up by
 * the JSON "phone", while profile and file calls need the Authorization token to name a live
 * session, or else get status "101". Replies are JSON envelopes of status, numeric code, message
 * and data, and unknown paths get 404. GET requests stream an upload, avatar or APK found by
 * fileAt, honouring byte ranges. Storing a file takes two calls: file_upload returns the
 * dockerPath URL, which addUserFile then lists; putFile does both. One nextId counter numbers
 * users, blobs and entries.
 */
public class CloudServer {

    /** Where the server hands its text messages (the phone network). */
    public interface SmsSink {
        void send(String phone, String text);
    }

    public static class User {
        public final String id;
        public final String phone;
        public String password;
        public String nickName; // starts as the masked phone, e.g. "138****8000"
        public File avatar; // the PNG last uploaded, or null

        User(String id, String phone, String password) {
            this.id = id;
            this.phone = phone;
            this.password = password;
            nickName = phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        }
    }

    public static class CloudFile {
        public long id;
        public String userId;
        public String fileName;
        public String dockerPath;
        public long dockerSize;
        public long createTime;
        public int userType; // 1 ordinary file, 0 backup
        public int fileType; // 0 ordinary file, 1 backup zip
        public File blob;    // the uploaded bytes on disk

        /** The file as the list of a user's files gives it. */
        public Map<String, Object> entry() {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", id);
            entry.put("fileName", fileName);
            entry.put("createTime", createTime);
            entry.put("dockerSize", dockerSize);
            entry.put("dockerPath", dockerPath);
            return entry;
        }
    }

    public static final long DEFAULT_QUOTA = 1024L * 1024 * 1024;
    private static final String KEY_PASS = "cloudserver";
    private static File keyStore;

    private final HttpServer http;
    private final HttpsServer https;
    private final File dir;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();      // by phone
    private final Map<String, User> sessions = new HashMap<>();         // by token
    private final Map<String, String> codes = new HashMap<>();          // "phone/type" -> code
    private final Map<String, File> blobs = new HashMap<>();            // "files/n" -> stored upload
    private final List<CloudFile> files = new ArrayList<>();
    private SmsSink smsSink = (phone, text) -> System.out.println("SMS to " + phone + ": " + text);
    private long quota = DEFAULT_QUOTA;
    private long nextId = 1;
    private String appVersion;
    private File appApk;

    /** Starts on 127.0.0.1 at the given port (0 = any free port); the avatar https listener takes a free port. */
    public static CloudServer start(int port) {
        try {
            return new CloudServer(port);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static CloudServer start() {
        return start(0);
    }

    private CloudServer(int port) throws Exception {
        dir = Files.createTempDirectory("cloudserver").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(executor);
            server.start();
        }
    }

    /** The base URL the app is pointed at (pref "server_base_url"); ends with "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        executor.shutdown();
        delete(dir);
    }

    public synchronized void setSmsSink(SmsSink sink) {
        smsSink = sink;
    }

    public synchronized void setQuota(long bytes) {
        quota = bytes;
    }

    /** The update getAppDownload offers: version "x.y.z" and the APK file served at its downUrl. */
    public synchronized void setApp(String version, File apk) {
        appVersion = version;
        appApk = apk;
    }

    public synchronized User addUser(String phone, String password) {
        User user = new User(String.valueOf(nextId++), phone, password);
        users.put(phone, user);
        return user;
    }

    public synchronized User user(String phone) {
        return users.get(phone);
    }

    /** A new session of the user, as a login gives it (the app keeps it as "sessionId"). */
    public synchronized String newSession(String phone) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, users.get(phone));
        return token;
    }

    /** The user a session token belongs to, or null when the token is unknown. */
    public synchronized User sessionUser(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Ends every session: the app's next authorized request answers status "101". */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    /** The code last sent to the phone for the SMS type (1 register, 2 login, 3 reset), or null. */
    public synchronized String code(String phone, int type) {
        return codes.get(phone + "/" + type);
    }

    /**
     * A file of the user as an upload from the app leaves it (bytes stored, entry listed, newest):
     * userType 1 / fileType 0 an ordinary cloud-disk file, userType 0 / fileType 1 a backup zip.
     */
    public synchronized CloudFile putFile(String phone, File source, int userType, int fileType) {
        try {
            CloudFile file = new CloudFile();
            file.dockerPath = store(source.getName(), Files.readAllBytes(source.toPath()));
            file.blob = fileAt(file.dockerPath);
            file.id = nextId++;
            file.userId = users.get(phone).id;
            file.fileName = source.getName();
            file.dockerSize = file.blob.length();
            file.userType = userType;
            file.fileType = fileType;
            file.createTime = System.currentTimeMillis();
            files.add(file);
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps uploaded bytes; returns the URL they are served at (an entry's dockerPath). */
    private String store(String fileName, byte[] data) throws IOException {
        String key = "files/" + nextId++;
        File blob = new File(dir, key.replace('/', '_'));
        Files.write(blob.toPath(), data);
        blobs.put(key, blob);
        return url() + key + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
    }

    /** The user's files, newest first. */
    public synchronized List<CloudFile> files(String phone) {
        List<CloudFile> list = new ArrayList<>();
        User user = users.get(phone);
        for (CloudFile file : files) {
            if (user != null && file.userId.equals(user.id)) {
                list.add(0, file);
            }
        }
        return list;
    }

    public synchronized long usedSpace(User user) {
        long used = 0;
        for (CloudFile file : files) {
            used += file.userId.equals(user.id) ? file.dockerSize : 0;
        }
        return used;
    }

    public String avatarUrl(User user) {
        return user.avatar == null ? "" : "https://127.0.0.1:" + https.getAddress().getPort() + "/avatar/" + user.id + ".png";
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange.getRequestBody());
            if ("GET".equals(exchange.getRequestMethod())) {
                File file = path.equals("download") ? fileAt(query.get("downloadUrl")) : fileAt(path);
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    sendFile(exchange, file);
                }
                return;
            }
            Object reply;
            synchronized (this) {
                reply = api(path, query, exchange.getRequestHeaders().getFirst("Authorization"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
            }
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] json = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, json.length);
            exchange.getResponseBody().write(json);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private Object api(String path, Map<String, String> query, String token, String type, byte[] body) throws IOException {
        boolean multipart = type != null && type.startsWith("multipart/");
        JsonObject in = multipart || body.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        String phone = str(in, "phone");
        User user = phone == null ? null : users.get(phone);
        switch (path) {
            case "checkUser":
                return ok("success", user != null ? 1 : 0);
            case "sendMsg": {
                int smsType = in.get("type").getAsInt();
                if (smsType == 1 ? user != null : user == null) {
                    return fail("400", smsType == 1 ? "账号已存在" : "账号不存在");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(phone + "/" + smsType, code);
                smsSink.send(phone, "【云盘】您的验证码是" + code + "，5分钟内有效，请勿泄露给他人。");
                return ok("success", null);
            }
            case "checkCode":
                return codeMatches(phone, 3, str(in, "code")) ? ok("success", null) : fail("400", "验证码错误");
            case "msgRegister":
                if (user != null) {
                    return fail("400", "账号已存在");
                }
                if (!takeCode(phone, 1, str(in, "code"))) {
                    return fail("400", "验证码错误");
                }
                return ok("success", userInfo(addUser(phone, str(in, "password")), null));
            case "login":
                if (user == null || !user.password.equals(str(in, "password"))) {
                    return fail("400", "账号或密码错误");
                }
                return ok("success", userInfo(user, newSession(phone)));
            case "msgLogin":
                if (user == null) {
                    return fail("400", "账号不存在");
                }
                if (!takeCode(phone, 2, str(in, "code"))) {
                    return fail("400", "验证码错误");
                }
                return ok("登录成功", userInfo(user, newSession(phone)));
            case "changePwd":
                if (user == null || !takeCode(phone, 3, str(in, "code"))) {
                    return fail("400", "验证码错误");
                }
                user.password = str(in, "newPwd");
                return ok("success", null);
            case "getAppDownload":
                if (appVersion == null) {
                    return fail("400", "暂无新版本");
                }
                Map<String, String> app = new LinkedHashMap<>();
                app.put("version", appVersion);
                app.put("downUrl", url() + "app/" + appApk.getName());
                return ok("success", app);
            default:
                break;
        }
        // the rest needs a session
        User me = token == null ? null : sessions.get(token);
        if (me == null) {
            return isAuthorized(path) ? fail("101", "登录已失效，请重新登录") : null;
        }
        switch (path) {
            case "updateUserInfo": {
                String nick = query.get("nickName");
                if (nick != null && !nick.isEmpty() && !nick.equals(me.nickName)) {
                    for (User other : users.values()) {
                        if (other != me && nick.equals(other.nickName)) {
                            return fail("300", "昵称重复");
                        }
                    }
                    me.nickName = nick;
                }
                for (Part part : parts(type, body)) {
                    if (part.fileName != null) {
                        me.avatar = new File(dir, "avatar_" + me.id + ".png");
                        Files.write(me.avatar.toPath(), part.data);
                    }
                }
                return ok("success", userInfo(me, token));
            }
            case "file_upload": {
                for (Part part : parts(type, body)) {
                    if (part.fileName != null) {
                        if (usedSpace(me) + part.data.length > quota) {
                            return fail("400", "云盘存储空间不足");
                        }
                        return ok("success", store(part.fileName, part.data));
                    }
                }
                return fail("400", "没有文件");
            }
            case "addUserFile": {
                CloudFile file = new CloudFile();
                file.dockerPath = str(in, "dockerPath");
                file.blob = fileAt(file.dockerPath);
                if (file.blob == null) {
                    return fail("400", "文件不存在");
                }
                file.id = nextId++;
                file.userId = me.id;
                file.fileName = str(in, "fileName");
                file.dockerSize = in.get("dockerSize").getAsLong();
                file.userType = in.get("userType").getAsInt();
                file.fileType = in.get("fileType").getAsInt();
                file.createTime = System.currentTimeMillis();
                files.add(file);
                return ok("success", String.valueOf(file.id));
            }
            case "getUserExtFiles": {
                int userType = in.get("userType").getAsInt();
                int fileType = in.get("fileType").getAsInt();
                List<Map<String, Object>> list = new ArrayList<>();
                for (CloudFile file : files(me.phone)) {
                    if (file.userType == userType && (fileType == -1 || file.fileType == fileType)) {
                        list.add(file.entry());
                    }
                }
                int size = Integer.parseInt(query.get("pageSize"));
                int from = Math.min(list.size(), (Integer.parseInt(query.get("currentPage")) - 1) * size);
                return ok("success", list.subList(from, Math.min(list.size(), from + size)));
            }
            case "delFile": {
                long id = in.get("id").getAsLong();
                for (CloudFile file : files) {
                    if (file.id == id && file.userId.equals(me.id)) {
                        files.remove(file);
                        file.blob.delete();
                        return ok("success", null);
                    }
                }
                return fail("400", "文件不存在");
            }
            case "measureSpace": {
                Map<String, String> space = new LinkedHashMap<>();
                space.put("totalSpace", String.valueOf(quota));
                space.put("usedSpace", String.valueOf(usedSpace(me)));
                return ok("success", space);
            }
            default:
                return null;
        }
    }

    private static boolean isAuthorized(String path) {
        return path.matches("updateUserInfo|file_upload|addUserFile|getUserExtFiles|delFile|measureSpace");
    }

    private boolean codeMatches(String phone, int type, String code) {
        return code != null && code.equals(codes.get(phone + "/" + type));
    }

    private boolean takeCode(String phone, int type, String code) {
        return codeMatches(phone, type, code) && codes.remove(phone + "/" + type) != null;
    }

    private Map<String, Object> userInfo(User user, String token) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("id", user.id);
        info.put("info", token);
        info.put("userName", user.phone);
        info.put("nickName", user.nickName);
        info.put("headImg", avatarUrl(user));
        return info;
    }

    private static Map<String, Object> ok(String message, Object data) {
        return envelope("200", message, data);
    }

    private static Map<String, Object> fail(String status, String message) {
        return envelope(status, message, null);
    }

    private static Map<String, Object> envelope(String status, String message, Object data) {
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("status", status);
        reply.put("code", Integer.parseInt(status));
        reply.put("message", message);
        reply.put("data", data);
        return reply;
    }

    /** The stored file a URL of this server names (an upload, the avatar, the APK), or null. */
    private synchronized File fileAt(String url) {
        if (url == null) {
            return null;
        }
        String path = URI.create(url).getPath();
        path = path.startsWith("/") ? path.substring(1) : path;
        String[] parts = path.split("/");
        if (parts.length >= 2 && parts[0].equals("files")) {
            return blobs.get("files/" + parts[1]);
        }
        if (parts.length == 2 && parts[0].equals("avatar")) {
            for (User user : users.values()) {
                if (parts[1].equals(user.id + ".png")) {
                    return user.avatar;
                }
            }
        }
        if (parts.length == 2 && parts[0].equals("app") && appApk != null && parts[1].equals(appApk.getName())) {
            return appApk;
        }
        return null;
    }

    /** Sends the file with its length; a "Range: bytes=a-b" request gets that part. */
    private static void sendFile(HttpExchange exchange, File file) throws IOException {
        long start = 0;
        long end = file.length() - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-");
            start = Long.parseLong(bounds[0]);
            if (bounds.length > 1 && !bounds[1].isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1]));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length());
        }
        long length = Math.max(0, end - start + 1);
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(range == null ? 200 : 206, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            int n;
            while (length > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, length))) > 0) {
                out.write(buffer, 0, n);
                length -= n;
            }
        }
    }

    private static class Part {
        String fileName;
        byte[] data;
    }

    private static List<Part> parts(String contentType, byte[] body) {
        List<Part> parts = new ArrayList<>();
        if (contentType == null || !contentType.contains("boundary=")) {
            return parts;
        }
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int headStart = at + boundary.length + 2;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
            int next = indexOf(body, boundary, headStart);
            if (headEnd < 0 || next < 0) {
                break;
            }
            Part part = new Part();
            String head = new String(body, headStart, headEnd - headStart, StandardCharsets.UTF_8);
            part.fileName = attribute(head, "filename");
            part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, next - 2);
            parts.add(part);
            at = next;
        }
        return parts;
    }

    private static String attribute(String head, String key) {
        int at = head.indexOf("; " + key + "=\"");
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 4;
        return head.substring(from, head.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String str(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : null;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The server's self-signed certificate for 127.0.0.1 (made once per run with the JDK's keytool). */
    static synchronized File keyStore() throws IOException, InterruptedException {
        if (keyStore == null) {
            File file = new File(Files.createTempDirectory("cloudserver-key").toFile(), "server.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "cloud", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1",
                    "-validity", "365", "-storetype", "PKCS12", "-keystore", file.getPath(),
                    "-storepass", KEY_PASS, "-keypass", KEY_PASS).redirectErrorStream(true).start();
            readAll(keytool.getInputStream());
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            file.deleteOnExit();
            keyStore = file;
        }
        return keyStore;
    }

    /** The key store holding the server's certificate (password "cloudserver"): what a client must trust. */
    public static KeyStore certificates() {
        try (InputStream in = new FileInputStream(keyStore())) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEY_PASS.toCharArray());
            return store;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static SSLContext sslContext() throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(certificates(), KEY_PASS.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Alone: CloudServer [port [version apkFile]]; SMS texts are printed. */
    public static void main(String[] args) {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        if (args.length > 2) {
            server.setApp(args[1], new File(args[2]));
        }
        System.out.println("cloud server: " + server.url());
    }
}
