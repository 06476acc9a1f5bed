// Stand-in (not the real Firebase Auth): the accounts of the sign-in stand-in, kept in one JSON file on this
// machine: <System property firebase.stubs.dir, else <app files dir>/firebase-stubs>/auth/accounts.json; the mails
// sent to them beside it, in auth/mail/.
// Nothing is cached in memory, so each application (each Robolectric test) reads its own file.
package com.google.firebase.auth;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

final class AccountStore {

    private AccountStore() {
    }

    static File file() {
        String dir = System.getProperty("firebase.stubs.dir");
        File base;
        if (dir != null && !dir.isEmpty()) {
            base = new File(dir);
        } else {
            Context context = application();
            base = context != null ? new File(context.getFilesDir(), "firebase-stubs")
                    : new File(System.getProperty("java.io.tmpdir"), "firebase-stubs");
        }
        return new File(new File(base, "auth"), "accounts.json");
    }

    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /** The whole store: {"accounts": {uid: account}, "current": uid or absent}. */
    static synchronized JSONObject read() {
        File file = file();
        try {
            if (file.exists()) {
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
            return new JSONObject().put("accounts", new JSONObject());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable account store " + file, e);
        }
    }

    static synchronized void write(JSONObject store) {
        File file = file();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(store.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write account store " + file, e);
        }
    }

    /** A mail sent to an account (no mail server here): <folder of accounts.json>/mail/<time>.txt. */
    static synchronized void keepMail(String to, String subject, String text) {
        File dir = new File(file().getParentFile(), "mail");
        dir.mkdirs();
        try {
            Files.write(new File(dir, System.currentTimeMillis() + ".txt").toPath(),
                    ("To: " + to + "\nSubject: " + subject + "\n\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot keep the mail in " + dir, e);
        }
    }

    static JSONObject accounts(JSONObject store) {
        JSONObject accounts = store.optJSONObject("accounts");
        if (accounts == null) {
            accounts = new JSONObject();
            put(store, "accounts", accounts);
        }
        return accounts;
    }

    static JSONObject byUid(JSONObject store, String uid) {
        return uid == null ? null : accounts(store).optJSONObject(uid);
    }

    /** The account holding this address (any provider), or null. */
    static JSONObject byEmail(JSONObject store, String email) {
        if (email == null) {
            return null;
        }
        JSONObject accounts = accounts(store);
        JSONArray uids = accounts.names();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            JSONObject account = accounts.optJSONObject(uids.optString(i));
            if (email.equalsIgnoreCase(account.optString("email", null))) {
                return account;
            }
        }
        return null;
    }

    /** The account that a social provider's stand-in user is kept under, or null. */
    static JSONObject byFederatedId(JSONObject store, String federatedId) {
        JSONObject accounts = accounts(store);
        JSONArray uids = accounts.names();
        for (int i = 0; uids != null && i < uids.length(); i++) {
            JSONObject account = accounts.optJSONObject(uids.optString(i));
            if (federatedId.equals(account.optString("federatedId", null))) {
                return account;
            }
        }
        return null;
    }

    static JSONObject byToken(JSONObject store, String token) {
        JSONObject accounts = accounts(store);
        JSONArray uids = accounts.names();
        for (int i = 0; token != null && uids != null && i < uids.length(); i++) {
            JSONObject account = accounts.optJSONObject(uids.optString(i));
            if (token.equals(account.optString("token", null))) {
                return account;
            }
        }
        return null;
    }

    static JSONObject newAccount(JSONObject store, String providerId) {
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        JSONObject account = new JSONObject();
        long now = System.currentTimeMillis();
        put(account, "uid", uid);
        put(account, "providers", new JSONArray().put(providerId));
        put(account, "created", now);
        put(account, "lastSignIn", now);
        // The token is a random UUID that never expires, unlike Firebase Auth's ID tokens, which
        // are signed JWTs that expire after an hour.
        put(account, "token", UUID.randomUUID().toString());
        put(accounts(store), uid, account);
        return account;
    }

    /**
     * Passwords are kept as the SHA-256 hex of uid:password, whereas Firebase Auth hashes them
     * with its modified scrypt on its own servers.
     */
    static String hash(String uid, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void put(JSONObject object, String key, Object value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
