// Stand-in (not the real Firebase Auth, which needs Google's servers): a plain sign-in service on this machine.
// E-mail accounts registered through it sign in with their password; a wrong password, an unknown or badly
// formatted address, a taken address and a short password fail with Firebase's exceptions and messages; a new
// address stays unverified, and its verification mail is kept as a file.
// Social providers (Google, Facebook, Play Games, OAuth providers such as microsoft.com) sign in a stand-in
// user kept per provider token. Accounts and the signed-in user live in a file (see AccountStore); every Task
// returned is already complete.
package com.google.firebase.auth;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseAuth {

    static final String INVALID_EMAIL = "The email address is badly formatted.";
    static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";
    static final String USER_NOT_FOUND =
            "There is no user record corresponding to this identifier. The user may have been deleted.";
    static final String EMAIL_IN_USE = "The email address is already in use by another account.";
    static final String WEAK_PASSWORD = "The given password is too weak, please choose a stronger password.";

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        JSONObject store = AccountStore.read();
        String uid = store.optString("current", null);
        return AccountStore.byUid(store, uid) != null ? new StandInUser(uid) : null;
    }

    public void signOut() {
        JSONObject store = AccountStore.read();
        store.remove("current");
        AccountStore.write(store);
    }

    /**
     * Each call creates a new anonymous account and signs it in, unlike Firebase, which hands back
     * the anonymous user already signed in when there is one.
     */
    public Task<AuthResult> signInAnonymously() {
        JSONObject store = AccountStore.read();
        JSONObject account = AccountStore.newAccount(store, "anonymous");
        AccountStore.put(account, "providers", new JSONArray());
        AccountStore.put(account, "anonymous", true);
        return signedIn(store, account, "anonymous", true, null);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        ProviderCredential.checkNotEmpty(email);
        ProviderCredential.checkNotEmpty(password);
        if (!EMAIL.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", INVALID_EMAIL));
        }
        if (password.length() < 6) {
            return Tasks.forException(new FirebaseAuthWeakPasswordException("ERROR_WEAK_PASSWORD", WEAK_PASSWORD,
                    "Password should be at least 6 characters"));
        }
        JSONObject store = AccountStore.read();
        if (AccountStore.byEmail(store, email) != null) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", EMAIL_IN_USE));
        }
        JSONObject account = AccountStore.newAccount(store, EmailAuthProvider.PROVIDER_ID);
        AccountStore.put(account, "email", email);
        AccountStore.put(account, "password", AccountStore.hash(account.optString("uid"), password));
        return signedIn(store, account, EmailAuthProvider.PROVIDER_ID, true, null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        ProviderCredential.checkNotEmpty(email);
        ProviderCredential.checkNotEmpty(password);
        return signInWithPassword(email, password, null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (!(credential instanceof ProviderCredential)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired."));
        }
        ProviderCredential given = (ProviderCredential) credential;
        if (EmailAuthProvider.PROVIDER_ID.equals(given.provider)) {
            return signInWithPassword(given.email, given.password, credential);
        }
        return signInFederated(given.provider, given.token, credential);
    }

    /** No sign-in is ever left pending between activities here. */
    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    /** No provider page can be shown: the provider's stand-in user on this machine signs in. */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, FederatedAuthProvider provider) {
        return signInFederated(provider.getProviderId(), "", null);
    }

    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(String email) {
        ProviderCredential.checkNotEmpty(email);
        JSONObject account = AccountStore.byEmail(AccountStore.read(), email);
        final List<String> methods = new ArrayList<>();
        JSONArray providers = account != null ? account.optJSONArray("providers") : null;
        for (int i = 0; providers != null && i < providers.length(); i++) {
            methods.add(providers.optString(i));
        }
        return Tasks.forResult(new SignInMethodQueryResult() {
            @Override
            public List<String> getSignInMethods() {
                return methods;
            }
        });
    }

    /** There is no mail server: an address with an account succeeds, any other fails. */
    public Task<Void> sendPasswordResetEmail(String email) {
        ProviderCredential.checkNotEmpty(email);
        if (AccountStore.byEmail(AccountStore.read(), email) == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", USER_NOT_FOUND));
        }
        return Tasks.forResult(null);
    }

    /** The Admin SDK's check of an ID token, for the stand-in servers on this machine. */
    public FirebaseToken verifyIdToken(String idToken) {
        JSONObject account = AccountStore.byToken(AccountStore.read(), idToken);
        if (account == null) {
            // An unknown token throws IllegalArgumentException here, where the Admin SDK's
            // verifyIdToken throws FirebaseAuthException for a token it cannot verify.
            throw new IllegalArgumentException("Unknown ID token");
        }
        return new FirebaseToken(account.optString("uid"), account.optString("email", null));
    }

    /** Makes the given user the signed-in one (for the vendored auth internals that hand a user over). */
    public void updateCurrentUser(FirebaseUser user, Object tokenResponse, boolean notify) {
        JSONObject store = AccountStore.read();
        if (user != null && AccountStore.byUid(store, user.getUid()) != null) {
            AccountStore.put(store, "current", user.getUid());
            AccountStore.write(store);
        }
    }

    /**
     * The token handed back is the account's stored "token" value rather than a signed JWT as in
     * Firebase, and the claims hold only sub, email and firebase.sign_in_provider, without
     * Firebase's issuer, audience and expiry claims.
     */
    Task<GetTokenResult> getIdToken(FirebaseUser user) {
        JSONObject account = AccountStore.byUid(AccountStore.read(), user.getUid());
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", USER_NOT_FOUND));
        }
        Map<String, Object> claims = new HashMap<>();
        claims.put("sub", user.getUid());
        if (account.has("email")) {
            claims.put("email", account.optString("email"));
        }
        Map<String, Object> firebase = new HashMap<>();
        JSONArray providers = account.optJSONArray("providers");
        firebase.put("sign_in_provider", providers != null && providers.length() > 0 ? providers.optString(0) : "anonymous");
        claims.put("firebase", firebase);
        return Tasks.forResult(new GetTokenResult(account.optString("token"), claims));
    }

    Task<Void> updateProfile(FirebaseUser user, UserProfileChangeRequest request) {
        JSONObject store = AccountStore.read();
        JSONObject account = AccountStore.byUid(store, user.getUid());
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", USER_NOT_FOUND));
        }
        if (request.isDisplayNameSet()) {
            AccountStore.put(account, "displayName", request.getDisplayName() == null ? JSONObject.NULL : request.getDisplayName());
        }
        if (request.isPhotoUriSet()) {
            AccountStore.put(account, "photoUrl", request.getPhotoUri() == null ? JSONObject.NULL : request.getPhotoUri().toString());
        }
        AccountStore.write(store);
        return Tasks.forResult(null);
    }

    Task<Void> reload(FirebaseUser user) {
        if (AccountStore.byUid(AccountStore.read(), user.getUid()) == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", USER_NOT_FOUND));
        }
        return Tasks.forResult(null);
    }

    /**
     * No recent sign-in is needed here, unlike Firebase, where deleting a user or changing the
     * e-mail of a user who signed in long ago can fail with
     * FirebaseAuthRecentLoginRequiredException.
     */
    Task<Void> delete(FirebaseUser user) {
        JSONObject store = AccountStore.read();
        if (AccountStore.accounts(store).remove(user.getUid()) == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", USER_NOT_FOUND));
        }
        if (user.getUid().equals(store.optString("current", null))) {
            store.remove("current");
        }
        AccountStore.write(store);
        return Tasks.forResult(null);
    }

    /** There is no mail server: the mail is kept as a file (see AccountStore.keepMail); the address stays unverified. */
    Task<Void> sendEmailVerification(FirebaseUser user) {
        JSONObject account = AccountStore.byUid(AccountStore.read(), user.getUid());
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", USER_NOT_FOUND));
        }
        AccountStore.keepMail(account.optString("email"), "Verify your email",
                "Follow the link of this mail to verify " + account.optString("email") + " for your account.");
        return Tasks.forResult(null);
    }

    /**
     * As with delete, no recent sign-in is required.
     */
    Task<Void> updateEmail(FirebaseUser user, String email) {
        ProviderCredential.checkNotEmpty(email);
        if (!EMAIL.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", INVALID_EMAIL));
        }
        JSONObject store = AccountStore.read();
        JSONObject account = AccountStore.byUid(store, user.getUid());
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", USER_NOT_FOUND));
        }
        JSONObject holder = AccountStore.byEmail(store, email);
        if (holder != null && holder != account) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE", EMAIL_IN_USE));
        }
        AccountStore.put(account, "email", email);
        AccountStore.put(account, "emailVerified", false);
        AccountStore.write(store);
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signInWithPassword(String email, String password, AuthCredential credential) {
        if (!EMAIL.matcher(email).matches()) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL", INVALID_EMAIL));
        }
        JSONObject store = AccountStore.read();
        JSONObject account = AccountStore.byEmail(store, email);
        if (account == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND", USER_NOT_FOUND));
        }
        String hash = account.optString("password", null);
        if (hash == null || !hash.equals(AccountStore.hash(account.optString("uid"), password))) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD", WRONG_PASSWORD));
        }
        return signedIn(store, account, EmailAuthProvider.PROVIDER_ID, false, credential);
    }

    /** The provider's stand-in user for this token: found again on a later sign-in, else created. */
    private Task<AuthResult> signInFederated(String providerId, String token, AuthCredential credential) {
        JSONObject store = AccountStore.read();
        String federatedId = providerId + ":" + token;
        JSONObject account = AccountStore.byFederatedId(store, federatedId);
        boolean created = account == null;
        if (created) {
            account = AccountStore.newAccount(store, providerId);
            AccountStore.put(account, "federatedId", federatedId);
            // The name comes from the provider id, so "microsoft.com" gives "microsoft user", and
            // no e-mail is set, where Firebase takes both from the provider's account.
            AccountStore.put(account, "displayName", providerId.split("\\.")[0] + " user");
            AccountStore.put(account, "emailVerified", true);
        }
        return signedIn(store, account, providerId, created, credential);
    }

    private Task<AuthResult> signedIn(JSONObject store, JSONObject account, String providerId, boolean created,
                                      AuthCredential credential) {
        String uid = account.optString("uid");
        AccountStore.put(account, "lastSignIn", System.currentTimeMillis());
        AccountStore.put(store, "current", uid);
        AccountStore.write(store);
        return Tasks.forResult((AuthResult) new SignInResult(new StandInUser(uid), providerId, created, credential));
    }
}
