// Stand-in for the app's own server, the HTTP API that ServerService / ValnoDorApi call: HTTPS on
// loopback with the certificate for localhost in stubs/server/localhost.jks. Accounts, projects,
// media and uploaded files are kept by Store; sections, lessons, packs and news come from Content.
// Starts in-process with StubServer.start(port) (0 = a free port) or as its own process with
// main(port), default 8443. The folder stubs/server is taken relative to the working directory,
// or from the system property stubserver.dir.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
    private static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

    private final HttpsServer server;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Store store = new Store();
    private final Content content;

    private StubServer(int port, File dir) throws IOException, GeneralSecurityException {
        content = new Content(dir);

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(new File(dir, "localhost.jks"))) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        baseUrl = "https://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Starts the server on the port (0 = any free port); its base URL is getBaseUrl(). */
    public static StubServer start(int port) throws IOException, GeneralSecurityException {
        StubServer stubServer = new StubServer(port, new File(System.getProperty("stubserver.dir", "stubs/server")));
        stubServer.server.start();
        return stubServer;
    }

    /** "https://localhost:<port>/", the value for the app's setting valnodor.api.url. */
    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        StubServer stubServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        Runtime.getRuntime().addShutdownHook(new Thread(stubServer::stop));
        System.out.println("Server stand-in at " + stubServer.getBaseUrl());
        Thread.currentThread().join();
    }

    /** Status, content type and body of one reply. */
    private static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** {"error":{"message":…}}, the shape the app reads from a failed account call. */
    private static JsonObject errorJson(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("error", error);
        return reply;
    }

    private static Reply error(int status, String message) {
        return json(status, errorJson(message));
    }

    private static JsonObject data(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        return reply;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = route(exchange, exchange.getRequestURI().getPath().substring(1), query(exchange.getRequestURI().getRawQuery()), body);
        } catch (RuntimeException e) {
            // a body that is no JSON, or JSON of another shape
            reply = error(400, "bad request: " + e);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        exchange.getResponseBody().write(reply.body);
        exchange.close();
    }

    private Reply route(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String[] parts = path.split("/");

        // files anyone may read: content images and uploaded files
        if (method.equals("GET") && parts.length == 2 && parts[0].equals("content")) {
            byte[] image = content.image(parts[1]);
            return image == null ? error(404, "no such file") : new Reply(200, "image/png", image);
        }
        if (method.equals("GET") && parts.length == 2 && parts[0].equals("storage")) {
            Store.StoredFile file = store.file(parts[1]);
            return file == null ? error(404, "no such file") : new Reply(200, fileType(parts[1], file.data), file.data);
        }

        // content, without token
        if (method.equals("GET") && path.equals("mobile/files")) {
            String sectionId = query.get("section_id");
            return json(200, content.sections(baseUrl, sectionId == null ? null : Integer.valueOf(sectionId)));
        }
        if (method.equals("GET") && path.equals("mobile/lessonsv2")) {
            return json(200, content.lessons(baseUrl));
        }
        if (method.equals("GET") && path.equals("lessonpacks")) {
            return json(200, content.lessonPacks());
        }
        if (method.equals("GET") && path.equals("mobile/pn/pushes/last")) {
            JsonObject news = content.lastNews(baseUrl, query.getOrDefault("lang", "en"));
            return news == null ? error(404, "no news") : json(200, news);
        }

        // accounts, without token
        if (method.equals("POST") && path.equals("mobile/accounts/register")) {
            return register(JsonParser.parseString(utf8(body)).getAsJsonObject());
        }
        if (method.equals("POST") && path.equals("mobile/accounts/login")) {
            JsonObject login = JsonParser.parseString(utf8(body)).getAsJsonObject();
            String token = store.login(string(login, "email"), string(login, "password"));
            if (token == null) return error(404, "wrong email or password");
            JsonObject user = user(store.byToken(token));
            user.addProperty("token", token);
            return json(200, data(user));
        }
        if (method.equals("POST") && path.equals("mobile/accounts/restore-password")) {
            // no mail goes out from here: the answer only tells whether the account exists
            JsonObject restore = JsonParser.parseString(utf8(body)).getAsJsonObject();
            return store.account(string(restore, "email")) == null ? error(404, "no such account") : json(200, new JsonPrimitive(true));
        }

        // everything else belongs to the signed-in user
        Store.Account account = store.byToken(token(exchange));
        if (account == null) return error(401, "not signed in");

        if (path.equals("mobile/accounts/current")) {
            if (method.equals("GET")) return json(200, data(user(account)));
            if (method.equals("POST")) {
                String picture = string(JsonParser.parseString(utf8(body)).getAsJsonObject(), "picture");
                return json(200, new JsonPrimitive(picture != null && store.setPicture(account, picture, baseUrl + "storage/" + picture)));
            }
        }
        if (method.equals("POST") && path.equals("mobile/accounts/userpic")) {
            JsonObject userpic = new JsonObject();
            userpic.addProperty("id", store.putFile(account, "userpic", body));
            return json(200, data(userpic));
        }
        if (method.equals("POST") && path.equals("mobile/files/upload")) {
            return upload(account, exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }
        if (method.equals("DELETE") && path.equals("mobile/files")) {
            int deleted = 0;
            for (JsonElement url : JsonParser.parseString(utf8(body)).getAsJsonArray()) {
                String name = url.getAsString();
                if (name.startsWith(baseUrl + "storage/") && store.deleteFile(account, name.substring((baseUrl + "storage/").length()))) {
                    deleted++;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("deleted", deleted);
            return json(200, data(result));
        }

        Store.Records records = parts[0].equals("mobile") && parts.length >= 2
                ? (parts[1].equals("projects") ? store.projects : parts[1].equals("media") ? store.media : null) : null;
        if (records != null && parts.length == 2) {
            if (method.equals("GET")) {
                JsonArray list = new JsonArray();
                for (JsonObject record : store.list(records, account)) list.add(record);
                return json(200, data(list));
            }
            if (method.equals("POST")) {
                return json(200, data(store.create(records, account, JsonParser.parseString(utf8(body)).getAsJsonObject())));
            }
        }
        if (records != null && parts.length == 3) {
            int id = Integer.parseInt(parts[2]);
            JsonObject record = null;
            if (method.equals("PUT")) record = store.update(records, account, id, JsonParser.parseString(utf8(body)).getAsJsonObject());
            if (method.equals("DELETE")) record = store.delete(records, account, id);
            if (method.equals("PUT") || method.equals("DELETE")) {
                return record == null ? error(404, "no such record") : json(200, data(record));
            }
        }
        return error(404, "no such endpoint: " + method + " " + path);
    }

    private Reply register(JsonObject register) {
        String email = string(register, "email");
        String password = string(register, "password");
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+") || password == null || password.isEmpty()) {
            return json(200, errorJson("email and password are required"));
        }
        Store.Account account = store.register(email, string(register, "name"), password);
        if (account == null) return json(200, errorJson("duplicate email: " + email));
        return json(200, data(user(account)));
    }

    /** Stores every part (file, file0 … file3) and answers each form name with the URL it is served at. */
    private Reply upload(Store.Account account, String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return error(400, "multipart body expected");
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        JsonArray stored = new JsonArray();
        // the body starts with "--boundary"; a leading CRLF makes every delimiter look alike
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            if (partStart + 1 < data.length && data[partStart] == '-' && data[partStart + 1] == '-') break;
            int headersEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            int next = indexOf(data, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) return error(400, "broken multipart body");
            String headers = new String(data, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name");
            String fileName = headerParam(headers, "filename");
            byte[] bytes = new byte[next - headersEnd - 4];
            System.arraycopy(data, headersEnd + 4, bytes, 0, bytes.length);
            if (name != null) {
                JsonObject entry = new JsonObject();
                entry.addProperty("form_name", name);
                entry.addProperty("storage_name", baseUrl + "storage/" + store.putFile(account, fileName != null ? fileName : name, bytes));
                stored.add(entry);
            }
            start = next;
        }
        return json(200, data(stored));
    }

    private static String headerParam(String headers, String param) {
        for (String line : headers.split("\r\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) continue;
            for (String item : line.split(";")) {
                String[] pair = item.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(param)) return pair[1].replace("\"", "");
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static String fileType(String name, byte[] data) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mov")) return "video/quicktime";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".avi")) return "video/x-msvideo";
        if (data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P') return "image/png";
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
        return "application/octet-stream";
    }

    private JsonObject user(Store.Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("email", account.email);
        user.addProperty("name", account.name);
        user.addProperty("username", account.username);
        user.addProperty("picture", account.picture);
        return user;
    }

    /** The token of "Authorization: Bearer <token>". */
    private static String token(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String utf8(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
