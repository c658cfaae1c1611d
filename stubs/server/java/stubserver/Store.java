// Stand-in for the storage of the app's own server: accounts and their tokens, the projects and
// media that the app syncs, and the files it uploads. Everything is kept in memory for as long as
// the server runs.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

class Store {
    static final String[] PROJECT_URLS = {"image_url", "dark_image_url", "drawing_url", "outline_layer_url", "paint_layer_url"};
    static final String[] MEDIA_URLS = {"image_url", "url"};

    static class Account {
        int id;
        String email;
        String name;
        String username;
        String password;
        String picture = "";
    }

    static class StoredFile {
        final int owner;
        final byte[] data;

        StoredFile(int owner, byte[] data) {
            this.owner = owner;
            this.data = data;
        }
    }

    /** One kind of record (projects or media): ids count up from 1 and every record keeps its owner in author_id. */
    static class Records {
        final String[] urlKeys;
        final String defaultType;
        final Map<Integer, JsonObject> byId = new LinkedHashMap<>();
        int lastId;

        Records(String[] urlKeys, String defaultType) {
            this.urlKeys = urlKeys;
            this.defaultType = defaultType;
        }
    }

    final Records projects = new Records(PROJECT_URLS, "AR");
    final Records media = new Records(MEDIA_URLS, "ARPicture");
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> tokens = new HashMap<>();
    private final Map<String, StoredFile> files = new HashMap<>();
    private int lastAccountId;
    private int lastFileId;

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** Returns null when the email is taken. */
    synchronized Account register(String email, String name, String password) {
        String key = email.trim().toLowerCase(Locale.US);
        if (accounts.containsKey(key)) return null;
        Account account = new Account();
        account.id = ++lastAccountId;
        account.email = key;
        account.name = name == null || name.isEmpty() ? key.substring(0, key.indexOf('@')) : name;
        account.username = key.substring(0, key.indexOf('@'));
        account.password = password;
        accounts.put(key, account);
        return account;
    }

    synchronized Account account(String email) {
        return email == null ? null : accounts.get(email.trim().toLowerCase(Locale.US));
    }

    /** A new token for the account, or null when email and password don't match. */
    synchronized String login(String email, String password) {
        Account account = account(email);
        if (account == null || !account.password.equals(password)) return null;
        String token = UUID.randomUUID().toString();
        tokens.put(token, account);
        return token;
    }

    synchronized Account byToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    /** Keeps the bytes under a new name that ends with the sanitised original name. */
    synchronized String putFile(Account owner, String originalName, byte[] data) {
        String name = (++lastFileId) + "_" + originalName.replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(name, new StoredFile(owner.id, data));
        return name;
    }

    synchronized StoredFile file(String name) {
        return files.get(name);
    }

    /** Removes the file when the account owns it. */
    synchronized boolean deleteFile(Account owner, String name) {
        StoredFile file = files.get(name);
        if (file == null || file.owner != owner.id) return false;
        files.remove(name);
        return true;
    }

    /** Points the account's picture at one of its uploaded files. */
    synchronized boolean setPicture(Account account, String fileName, String url) {
        StoredFile file = files.get(fileName);
        if (file == null || file.owner != account.id) return false;
        account.picture = url;
        return true;
    }

    synchronized List<JsonObject> list(Records records, Account owner) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject record : records.byId.values()) {
            if (record.get("author_id").getAsInt() == owner.id) result.add(record.deepCopy());
        }
        return result;
    }

    /**
     * Stores the body as sent (timestamps included) with a new id, the owner, "" for each URL key
     * not sent and a type when none was sent.
     */
    synchronized JsonObject create(Records records, Account owner, JsonObject body) {
        JsonObject record = body.deepCopy();
        record.addProperty("id", ++records.lastId);
        record.addProperty("author_id", owner.id);
        for (String key : records.urlKeys) {
            if (!record.has(key) || record.get(key).isJsonNull()) record.addProperty(key, "");
        }
        if (!record.has("type") || record.get("type").isJsonNull()) record.addProperty("type", records.defaultType);
        String now = now();
        record.addProperty("created_at", now);
        record.addProperty("updated_at", now);
        records.byId.put(records.lastId, record);
        return record.deepCopy();
    }

    /** Merges the keys sent into the owner's record; null when the owner has no record with that id. */
    synchronized JsonObject update(Records records, Account owner, int id, JsonObject body) {
        JsonObject record = owned(records, owner, id);
        if (record == null) return null;
        for (Map.Entry<String, JsonElement> entry : body.entrySet()) {
            String key = entry.getKey();
            if (key.equals("id") || key.equals("author_id") || entry.getValue().isJsonNull()) continue;
            record.add(key, entry.getValue().deepCopy());
        }
        record.addProperty("updated_at", now());
        return record.deepCopy();
    }

    synchronized JsonObject delete(Records records, Account owner, int id) {
        JsonObject record = owned(records, owner, id);
        if (record != null) records.byId.remove(id);
        return record;
    }

    private JsonObject owned(Records records, Account owner, int id) {
        JsonObject record = records.byId.get(id);
        return record != null && record.get("author_id").getAsInt() == owner.id ? record : null;
    }
}
