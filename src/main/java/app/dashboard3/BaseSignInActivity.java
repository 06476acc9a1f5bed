/*
 * Signs users in through Firebase Authentication with Google, Play Games, Facebook, Microsoft,
 * Yahoo, Apple or email and password, and then prepares the app for that user. Each sign-in path
 * ends in saveUserName, which stores a nickname and a numeric sign-in type, and then in
 * handleSignedInUser, which loads the profile and progress and starts runSignInJob. runSignInJob
 * reports its outcome to the rest of the app through EventBus events. Sign-out, account deletion
 * and re-authentication go through signOutUser, clearUserData and logout, which reset local user
 * state and sync level progress. Email verification and password reset are JSON POSTs on one
 * shared Volley queue, and the many log methods send Firebase Analytics events. The instance
 * fields are shared state: initSignInProviders must run before the Google or Facebook flows, and
 * onActivityResult routes their results back.
 */
package app.dashboard3;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.french6000.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.tenjin.android.TenjinSDK;

import app.events.ActionEvent;
import model.LevelInfo;

import app.database.LanguageUserDatabase;
import app.database.SubscriptionDatabase;

import app.dialog.DelayedProgressDialog;
import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;

import app.events.DownloadEvent;

import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import com.google.firebase.functions.HttpsCallableResult;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import app.model4.GameSettings;
import app.model4.NavigationEvent;
import app.model4.SlotConfig;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONObject;

import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;

import app.sync.ProgressSync;
import app.sync.Tracker;

import app.util.AppPreferences;
import util.AppUtils;
import app.util.BillingManager;
import app.util.ConfigFactory;
import util.ProgressStore;
import app.util.ReferralManager;
import app.util.ScreenTracker;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.android.volley.Request;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;

/**
 * Subclasses must supply onSignOutUi and onSignInResult. Every other method has a body here, and a
 * subclass can override it unless it is final.
 */
public abstract class BaseSignInActivity extends AppCompatActivity {

    /**
     * Null until initAuth or signInWithApple sets it. isSignedInUser reads it without initializing
     * it, so that method returns false until some other call has set it.
     */
    public FirebaseAuth auth;
    /**
     * Built by initGoogleSignIn. While it is null, signInWithGoogle returns without starting
     * anything, and signOutUser skips the Google sign-out unless the client is also connected.
     */
    public GoogleApiClient googleApiClient;
    /**
     * Created in registerFacebookCallback. When it is set, onActivityResult passes it every
     * activity result, whatever the request code.
     */
    public com.facebook.CallbackManager callbackManager;
    /**
     * One dialog created by initProgressDialog and reused on later calls. hideProgress dismisses
     * it but never clears this field.
     */
    public DelayedProgressDialog progressDialog;
    /**
     * Created on first use by ensureAnalytics, or inline by logUserProperties.
     */
    public FirebaseAnalytics analytics;
    public ScreenTracker sessionStore;
    /**
     * The account_type given to the most recent sign-in entry point. runSignInJob checks it for 4
     * before calling syncSubscription. Case 2 of showPromoCodeResult checks it for 2 before
     * posting ActionEvent(2, 0). It is also passed on to Tracker.checkNewUser.
     */
    public int loginMethod = 2;
    /**
     * restartSignIn sets this after signing the user out. The next handleSignedInUser that runs
     * with a non-zero getSdkVersionValue clears it and shows the keep-or-delete dialog instead of
     * going straight to runSignInJob.
     */
    public boolean pendingReauth = false;

    /**
     * One queue for the whole process, shared by sendVerificationEmail, sendPasswordResetEmail and
     * sendEmailLink. It is built from the application context, so the static field does not hold
     * on to an activity.
     */
    private static com.android.volley.RequestQueue sharedRequestQueue;

    /**
     * Must run before signInWithFacebook, because onActivityResult feeds the callbackManager
     * created here. Only a loginResult with a non-null getAccessToken() reaches handleFacebookAccessToken. onCancel()
     * hides the progress, and onError() passes the message to showAuthError.
     */
    public final void registerFacebookCallback() {
        // Any exception here is swallowed. If Factory.create() is what fails, callbackManager
        // keeps its previous value, and onActivityResult skips it while it is null.
        try {
            callbackManager = com.facebook.CallbackManager.Factory.create();

            LoginManager.getInstance()
                    .registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            if (loginResult != null && loginResult.getAccessToken() != null) {
                                handleFacebookAccessToken(loginResult.getAccessToken());
                            }
                        }

                        @Override
                        public void onCancel() {
                            hideProgress();
                        }

                        @Override
                        public void onError(FacebookException exception) {

                            showAuthError(exception.getMessage());
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    /**
     * Posts the new address and the current language index as JSON to the changeEmail endpoint,
     * with a freshly requested ID token as the bearer token. checkEmailRegistration calls it once
     * the address passes the lookup. When there is no current Firebase user, nothing is sent and
     * the progress dialog stays as it was. A JSON failure is swallowed the same way.
     */
    public final void sendVerificationEmail(final String userEmail) {

        try {

            JSONObject postData = new JSONObject();
            postData.put("email", userEmail);
            postData.put("lang_id", AppUtils.getCurrentIndex(this));
            // The body is serialized before the asynchronous calls, so the anonymous request class
            // captures a final String and getBody can return the same bytes on each call.
            final String body_data = postData.toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {

                // The token and network callbacks can complete after the activity is gone. The
                // weak reference lets the activity be collected, and the success path checks
                // reference.get() before it touches the UI.
                final WeakReference<Context> reference = new WeakReference<>(this);

                // getIdToken(true) asks Firebase to refresh the token instead of returning a
                // cached one, so the server receives a current token.
                user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {

                            Request<String> jsonRequest = new StringRequest(Request.Method.POST, getString(R.string.host_auth) + "/Register_Auth_Action/changeEmail",

                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String result) {

                                            if (reference.get() != null) {
                                                hideProgress();

                                                // Only the reply "100", in any letter case, stores
                                                // the address locally. Every reply, including "100",
                                                // then goes to showPromoCodeResult with action 2,
                                                // which picks the dialog.
                                                if (result.equalsIgnoreCase("100")) {
                                                    AppPreferences.setUserMail(reference.get(), userEmail);
                                                }

                                                showPromoCodeResult(reference.get(), result, 2);
                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(com.android.volley.VolleyError error) {

                                            hideProgress();
                                            AppUtils.showWrongAnswerDialog(reference.get(), getResources().getString(R.string.promo_code_result_unexpected_error_code));
                                        }
                                    }) {
                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers = new HashMap<String, String>();
                                    // getHeaders runs when Volley sends the request. By then the
                                    // token task has completed successfully, because the request
                                    // is built only inside the isSuccessful branch.
                                    headers.put("Authorization", "Bearer " + task.getResult().getToken());
                                    return headers;
                                }

                                @Override
                                public byte[] getBody() {
                                    return body_data == null ? null : body_data.getBytes(StandardCharsets.UTF_8);
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/json; charset=utf-8";
                                }
                            };

                            if (reference.get() != null) {
                                com.android.volley.RequestQueue requestQueue = getSharedRequestQueue(reference.get());
                                // Timeout 0 ms, at most one retry and a backoff multiplier of 1.0,
                                // so a retried attempt also gets a timeout of 0.
                                jsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                                        0,
                                        1,
                                        1.0f));
                                requestQueue.add(jsonRequest);
                            }
                        } else {

                            // The token refresh failed, so no request is made. The progress dialog
                            // closes and the generic unexpected-error dialog is shown instead.
                            hideProgress();
                            AppUtils.showWrongAnswerDialog(reference.get(), getResources().getString(R.string.promo_code_result_unexpected_error_code));
                        }
                    }
                });
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Idempotent: the first FirebaseAuth instance stays in auth, and later calls change nothing.
     */
    public void initAuth() {
        if (auth == null) {

            auth = FirebaseAuth.getInstance();
        }
    }

    /**
     * Validates the address, asks AppUtils.fetchEmailInfo about it, and sends the change request
     * only when the parsed slots value is 4, 5, 7 or 8. If the lookup itself fails, the request is
     * sent anyway. For any other value, a non-empty label opens the account-exists dialog and an
     * empty label shows the wrong-email message.
     */
    public void checkEmailRegistration(final String user_email_) {

        // checkInternetConnection returns true after it has shown its own dialog, so returning
        // here leaves before the progress dialog appears.
        if (checkInternetConnection()) {
            return;
        }

        // The progress dialog is shown before validation. Each rejecting branch below goes through
        // showErrorMessage, which hides it again.
        initProgressDialog();

        if (user_email_ != null && !user_email_.isEmpty()) {
            if (AppUtils.isValidEmail(user_email_)) {

                AppUtils.fetchEmailInfo(this, user_email_, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {

                        SlotConfig slot = AppUtils.parseDebounceResponse(result);
                        int nr_code = slot.getSlots();

                        if (nr_code == 4 || nr_code == 5 || nr_code == 7 || nr_code == 8) {

                            sendVerificationEmail(user_email_);
                        } else {

                            if (!slot.getLabel().isEmpty()) {
                                // A null password makes the dialog's positive button call
                                // checkEmailRegistration again with the label, not
                                // signInWithEmailAndPassword.
                                showAccountExistsDialog(slot.getLabel(), null);
                            } else {
                                showErrorMessage(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        // A failed lookup does not block the change. The request goes out just as
                        // it would for an accepted slots value.
                        sendVerificationEmail(user_email_);
                    }
                });
            } else {
                showErrorMessage(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
            }
        } else {
            showErrorMessage(getString(R.string.sign_in_dialog_missing_email_title), getString(R.string.sign_in_dialog_missing_email_message));
        }
    }

    /**
     * Builds Google sign-in options that request an ID token for default_web_client_id plus the
     * email address, and ties the client to this activity through enableAutoManage. Any exception
     * is swallowed and leaves googleApiClient unset, so signInWithGoogle then does nothing.
     */
    public final void initGoogleSignIn() {
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            googleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            new StringBuilder().append("onConnectionFailed: ").append(connectionResult.getErrorMessage());
                            // A connection failure is only recorded as a Crashlytics custom key,
                            // and the user sees nothing.
                            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("fewfwfew", "onConnectionFailed: " + connectionResult.getErrorMessage());
                        }
                    })
                    .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        } catch (Exception ignored) {

        }
    }

    /**
     * Reads the status of the first level of the course_type default category. If that status is
     * 5, it queues the level in ProgressStore with addLevelToSync. syncCoursesAfterLogin calls it
     * for types 2 and 3, between beginUpdate and endUpdate.
     */
    public final void updateCourseState(Integer course_type, boolean isAnyCourseSubscribed) {
        int language_id = AppUtils.getLanguageId2(this);
        LevelStates levelStates = new LevelStates(this);

        LevelInfo coursePreview = AppUtils.getDefaultCategory(this, course_type, language_id);
        if (coursePreview != null) {
            try {
                int maxLevels = coursePreview.getLevelCode();

                // An empty level list throws here. The catch below swallows it, so nothing is
                // queued for that course.
                int firstLevelId = coursePreview.getLevels().get(0).getLevelId();

                int stateWords = levelStates.getLevelStatus(language_id, course_type, maxLevels, firstLevelId, isAnyCourseSubscribed);
                new StringBuilder().append(firstLevelId).append(" ").append(stateWords);
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("ferefrre", firstLevelId + " " + stateWords);

                // Only status 5 queues the level. Any other value, such as 2, leaves ProgressStore
                // untouched.
                if (stateWords == 5) {

                    ProgressStore progressStore = ProgressStore.getInstance(this, isAnyCourseSubscribed);
                    progressStore.addLevelToSync(course_type, language_id, maxLevels, firstLevelId);
                }
            } catch (Exception e) {

            }
        }
    }

    // True for a signed-in email account (sign-in type 5) whose address is not verified yet
    public boolean isSignedInUser() {

        int type_login = AppPreferences.getUserSignInType(this);
        // Both conditions must hold. For example, an unverified account saved with sign-in type 3
        // returns false, because only type 5 counts.
        return auth != null && auth.getCurrentUser() != null && !auth.getCurrentUser().isAnonymous() && !auth.getCurrentUser().isEmailVerified() && type_login == 5;
    }

    /**
     * A true result means "stop": it comes only when AppUtils.getSdkVersionValue returns 0, after
     * the internet-connection InfoDialog has been shown. Every caller returns when it gets true.
     */
    public final boolean checkInternetConnection() {
        if (AppUtils.getSdkVersionValue(this) == 0) {

            InfoDialog dialog = new InfoDialog();
            dialog.showInfo(this, getResources().getString(R.string.internet_connection_title),
                    getResources().getString(R.string.internet_connection_message));
            return true;
        }

        return false;
    }

    /**
     * True when the first level of the Words (2) or Phrases (3) default category is in state 5, or
     * when the ProgressStore has pending changes. An exception in either lookup, such as an empty
     * level list at get(0), still counts pending changes and any state already read.
     */
    public boolean hasProgressToSync(boolean isAnySubscribed) {
        int language_id = AppUtils.getLanguageId2(this);

        LevelStates levelStates = new LevelStates(this);

        ProgressStore progressStore = ProgressStore.getInstance(this, isAnySubscribed);
        // Read before the try block, so an exception during the level lookups cannot lose the
        // pending-changes answer.
        boolean hasPending = progressStore.hasPendingChanges();

        // The -1 sentinel never equals 5, so a category that is null, or a lookup that throws
        // before its read, counts as having nothing to sync.
        int stateWords = -1;
        int statePhrases = -1;

        boolean hasUnlockedLevels = false;

        try {

            LevelInfo coursePreview = AppUtils.getDefaultCategory(this, 2, language_id);
            if (coursePreview != null) {
                int maxLevels = coursePreview.getLevelCode();

                int firstLevelId = coursePreview.getLevels().get(0).getLevelId();

                stateWords = levelStates.getLevelStatus(language_id, 2, maxLevels, firstLevelId, isAnySubscribed);
                new StringBuilder().append("stateWords: ").append(firstLevelId).append(" ").append(stateWords);
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("ferefrre", "stateWords: " + firstLevelId + " " + stateWords);
            }

            LevelInfo coursePhrases = AppUtils.getDefaultCategory(this, 3, language_id);
            if (coursePhrases != null) {
                int maxLevels = coursePhrases.getLevelCode();

                // For example, if stateWords is already 5 and the phrases level list is empty,
                // get(0) throws here and the catch still returns true.
                int firstLevelId = coursePhrases.getLevels().get(0).getLevelId();

                statePhrases = levelStates.getLevelStatus(language_id, 3, maxLevels, firstLevelId, isAnySubscribed);
                new StringBuilder().append("statePhrases: ").append(firstLevelId).append(" ").append(statePhrases);
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("ferefrre", "statePhrases: " + firstLevelId + " " + statePhrases);
            }

            if (stateWords == 5 || statePhrases == 5 || hasPending) {
                hasUnlockedLevels = true;
            }
        } catch (Exception e) {
            hasUnlockedLevels = stateWords == 5 || statePhrases == 5 || hasPending;
        }

        return hasUnlockedLevels;
    }

    /**
     * First promotes Words (2) and Phrases (3) level records from state 2 to 5 when AppUtils
     * reports a needed audio download or random images for the level. Then, when hasProgressToSync
     * agrees and getSdkVersionValue is not 0, it runs syncCoursesAfterLogin, either directly or
     * through a dialog. logout calls it.
     */
    public void markCompletedLessons() {

        int language_id = AppUtils.getLanguageId2(this);
        SubscriptionManager subManager = SubscriptionManager.getInstance(this);
        // Read once and kept final, so the later dialog callback syncs with the same subscription
        // flag as the check.
        final boolean isAnySubscribed = subManager.isSubscribedTo(language_id);

        try {

            LevelInfo coursePreview = AppUtils.getDefaultCategory(this, 2, language_id);
            if (coursePreview != null) {
                int maxLevels = coursePreview.getLevelCode();

                LevelStates levelStates = new LevelStates(this);

                for (LevelStates.LevelRecord record : levelStates.getLevelRecords(language_id, 2)) {
                    int levelId = record.getLevelId();

                    // A record is promoted only from state 2. Records already in state 5, or in
                    // any other state, are left as they are.
                    if (record.getState() == 2 && (AppUtils.needsAudioDownload(this, language_id, 2, levelId) || AppUtils.hasRandomImages(this, language_id, 2, levelId))) {
                        levelStates.saveLevelState(language_id, 2, maxLevels, levelId, 5);
                    }
                }
            }

            LevelInfo coursePhrases = AppUtils.getDefaultCategory(this, 3, language_id);
            if (coursePhrases != null) {
                int max_levels = coursePhrases.getLevelCode();

                LevelStates levelStates = new LevelStates(this);

                for (LevelStates.LevelRecord record : levelStates.getLevelRecords(language_id, 3)) {
                    int levelId = record.getLevelId();

                    if (record.getState() == 2 && (AppUtils.needsAudioDownload(this, language_id, 3, levelId) || AppUtils.hasRandomImages(this, language_id, 3, levelId))) {
                        levelStates.saveLevelState(language_id, 3, max_levels, levelId, 5);
                    }
                }
            }
        } catch (Exception e) {

        }

        // When getSdkVersionValue is 0, the promoted states stay saved but no sync starts.
        if (AppUtils.getSdkVersionValue(this) != 0) {

            if (hasProgressToSync(isAnySubscribed)) {

                // On mobile data the user is asked before the sync starts
                if (AppUtils.getSdkVersionValue(this) == 1) {

                    // The dialog is built in a Runnable posted to the UI thread, not on the
                    // calling thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            final SimpleDialog dialog = new SimpleDialog(BaseSignInActivity.this);
                            dialog.showSimple(getResources().getString(R.string.level_download_on_mobile_data_title),
                                    getResources().getString(R.string.level_download_on_mobile_data_message),
                                    getResources().getString(R.string.level_download_on_mobile_data_button_cancel),
                                    getResources().getString(R.string.level_download_on_mobile_data_button_ok), true);
                            dialog.setCallback(new SimpleDialog.DialogCallback() {
                                @Override
                                public boolean onPositive() {
                                    return false;
                                }

                                @Override
                                public boolean onNegative() {
                                    // The sync starts only from onNegative. onPositive just
                                    // returns, so that choice leaves the promoted levels unsynced
                                    // for now.
                                    syncCoursesAfterLogin(isAnySubscribed);
                                    return false;
                                }
                            });
                        }
                    });

                } else {

                    syncCoursesAfterLogin(isAnySubscribed);
                }
            }
        }
    }

    /**
     * initAuth guarantees auth is set before auth.getCurrentUser() is read. A present object with isAnonymous() true
     * counts as not signed in, as in getCurrentUser and signOutUser.
     */
    public boolean isUserSignedIn() {
        if (auth == null) initAuth();
        return auth.getCurrentUser() != null && !auth.getCurrentUser().isAnonymous();
    }

    /**
     * Runs only when ReferralManager says a referral is available. It claims the reward using the
     * stored status and the current config, and after success it posts NavigationEvent(17).
     * runSignInJob calls it only when loginMethod is 4.
     */
    public void syncSubscription() {

        ReferralManager refManager = new ReferralManager();
        final Context context = this;

        if (refManager.isReferAvailable(context)) {
            refManager.claimReferralReward(context, refManager.getStatus(context), new ConfigFactory().getConfig(context));
            refManager.setSuccessListener(new ReferralManager.SuccessListener() {
                @Override
                public void onSuccess() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(17));
                }
            });
        }
    }

    /**
     * Creates a Firebase email account. On success it saves sign-in type 5, which also stores the
     * email, and then sends the verification request without reopening the progress dialog. Any
     * failure, with the credentials, goes to handleAuthError. The method does nothing while the
     * activity is finishing or auth is still null.
     */
    public final void createAccount(final String user_email, final String user_password) {
        if (!isFinishing() && auth != null) {
            if (checkInternetConnection()) {
                return;
            }

            auth.createUserWithEmailAndPassword(user_email, user_password)
                    .addOnCompleteListener(this, new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                        @Override
                        public void onComplete(Task<com.google.firebase.auth.AuthResult> task) {
                            if (task.isSuccessful()) {
                                saveUserName(task.getResult(), 5);
                                // needRefresh false keeps the progress dialog the caller already
                                // showed. is_reset_email false makes a "100" reply end in
                                // runSignInJob(true) once the dialog closes.
                                sendEmailLink(user_email, false, false);
                            } else if (task.isComplete()) {
                                // A task that completed without success. Passing both credentials
                                // lets the wrong-password and account-not-exist dialogs reuse
                                // them.
                                handleAuthError(task.getException().getMessage(), user_email, user_password);
                            }
                        }
                    });
        }
    }

    /**
     * Returns local data to the default, signed-out state. It deletes two notifications, switches
     * to the default user database, runs logout, posts download and action events, blanks the
     * names and email, deletes the avatar and background files, resets the subscription database
     * and applies the default settings. signOutUser and getCurrentUser call it.
     */
    public final void clearUserData() {
        AppUtils.deleteNotification(this, 2, 12, 0);
        AppUtils.deleteNotification(this, 2, 13, 0);

        // The open user database instances are released before the stored database name points
        // back at the default.
        LanguageUserDatabase.getUserInstance(this).releaseInstances();
        AppPreferences.setCurrentUserDb(this, "languages_user_data");

        AppPreferences.setLevelWarningSession(this);
        AppPreferences.setLevelWarningShow(this, true);

        // logout runs markCompletedLessons, which may start a sync or show a dialog, while the
        // rest of the local profile has not yet been cleared.
        logout();
        AppPreferences.resetDashTabs(this);

        // The same DownloadEvent is posted three times, with 1, 2 and 3 as its first argument.
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(1, 105, true));
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(2, 105, true));
        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(3, 105, true));

        AppPreferences.setUserNickName(this, "");
        AppPreferences.setUserNormalName(this, "");

        // Both image files live in the app's internal files directory. They are removed only if
        // present, and the result of delete() is ignored.
        String profile_image_path = getFilesDir().getAbsolutePath() + "/avatar.jpg";
        File profile_image_file = new File(profile_image_path);
        if (profile_image_file.exists()) {
            profile_image_file.delete();
        }

        String profile_background_image_path = getFilesDir().getAbsolutePath() + "/big.png";
        File profile_background_image_file = new File(profile_background_image_path);

        if (profile_background_image_file.exists()) {
            profile_background_image_file.delete();
        }

        AppPreferences.setUserMail(this, "");

        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(4));
        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(6));

        SubscriptionDatabase.resetInstance(this);
        SubscriptionManager.getInstance(this);

        AppUtils.applyDefaultSettings(this);

        AppPreferences.resetFreeHints(this);
        AppPreferences.setNeedResetFreeHints(this, false);
    }

    /**
     * Turns a server reply into a dialog. "100" shows the success dialog chosen by action_type;
     * "101", "103" and "105" each show their own error text; any other reply shows the generic
     * error. Comparisons ignore letter case. For example, sendEmailLink with is_reset_email false
     * and reply "100" uses action 1, so closing the dialog starts runSignInJob(true).
     */
    public final void showPromoCodeResult(Context context, String result, int action_type) {
        if (result.equalsIgnoreCase("100")) {

            InfoDialog dialog = new InfoDialog();

            // There is no default branch. With "100" and an action_type other than 1, 2 or 3, the
            // InfoDialog is created but never shown.
            switch (action_type) {
                case 1:

                    dialog.showInfo(context, context.getResources().getString(R.string.acc_s_c_t), getResources().getString(R.string.acc_s_c_m));
                    dialog.setListener(new InfoDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            runSignInJob(true);
                        }
                    });
                    break;
                case 2:

                    dialog.showInfo(context, context.getResources().getString(R.string.acc_s_h_t), getResources().getString(R.string.acc_s_h_m));
                    dialog.setListener(new InfoDialog.DismissListener() {
                        @Override
                        public void onDismiss() {

                            // Action 2 comes only from sendVerificationEmail. The event is posted
                            // after dismissal only when the last sign-in entry point stored
                            // loginMethod 2.
                            if (loginMethod == 2) {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(2, 0));
                            }
                        }
                    });
                    break;

                case 3:

                    dialog.showInfo(context, context.getResources().getString(R.string.em_v_d_t),
                            getResources().getString(R.string.em_v_d_m));
                    break;
            }

        } else if (result.equalsIgnoreCase("101")) {

            AppUtils.showWrongAnswerDialog(context, context.getResources().getString(R.string.d_e_v_e_m1));

        } else if (result.equalsIgnoreCase("103")) {

            AppUtils.showWrongAnswerDialog(context, context.getResources().getString(R.string.d_e_v_e_m2));

        } else if (result.equalsIgnoreCase("105")) {

            AppUtils.showWrongAnswerDialog(context, context.getResources().getString(R.string.d_e_v_e_m3));

        } else {

            AppUtils.showWrongAnswerDialog(context, context.getResources().getString(R.string.promo_code_result_unexpected_error_code));
        }
    }

    /**
     * Removes the password-reset fragment if it is attached, then posts ActionEvent(3) with the
     * address in either case. commit() schedules the removal asynchronously.
     */
    public final void dismissPasswordResetFragment(String email_address) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("first_start_up_password_reset_fragment");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }

        org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(3, email_address));
    }

    /**
     * The call on the v1/users/<doc id> path must complete before getUser().delete() starts, and
     * neither task's result is checked. Sign-out, ActionEvent(8) and the confirmation dialog
     * follow the second call whatever its outcome. resetAnalytics runs at once, without waiting,
     * even when there is no user.
     */
    public final void deleteAccount(final com.google.firebase.auth.AuthResult authResult) {

        if (authResult.getUser() != null) {

            com.google.firebase.database.FirebaseDatabase.getInstance()
                    .getReference("v1")
                    .child("users")
                    .child(AppUtils.getUserDocId(authResult.getUser()))
                    .removeValue()
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task) {

                            authResult.getUser().delete().addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> deleteTask) {
                                    signOutUser();
                                    hideProgress();

                                    org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(8));

                                    InfoDialog infoDialog = new InfoDialog();
                                    infoDialog.showInfo(BaseSignInActivity.this, getString(R.string.remove_account_confirm_dialog_title),
                                            getString(R.string.remove_account_confirm_dialog_message));
                                }
                            });
                        }
                    });
        }

        resetAnalytics();
    }

    /**
     * Despite the name, this is the sign-up path: after validation and the email lookup it ends in
     * createAccount. Validation runs in order: missing email, missing password, invalid format,
     * then a password shorter than 6 characters.
     */
    public void signInWithEmailAndPassword(final String user_email, final String user_password) {

        initAuth();

        if (checkInternetConnection()) {
            return;
        }

        initProgressDialog();

        // The outer test passes when the email is non-empty, or when the email is non-null but
        // empty and the password is non-empty. For example, "" with "secret" reaches the
        // missing-email message, and "" with "" shows the empty email and password message.
        if (user_email != null && (!user_email.isEmpty() || user_password != null && !user_password.isEmpty())) {
            if (user_email.isEmpty()) {
                showErrorMessage(getString(R.string.sign_in_dialog_missing_email_title), getString(R.string.sign_in_dialog_missing_email_message));
            } else if (user_password.isEmpty()) {
                showErrorMessage(getString(R.string.password_null_title), getString(R.string.password_null_message));
            } else if (!AppUtils.isValidEmail(user_email)) {
                showErrorMessage(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
            } else if (user_password.length() < 6) {
                showErrorMessage(getString(R.string.p_t_s_t), getString(R.string.p_t_s_m));
            } else {

                AppUtils.fetchEmailInfo(this, user_email, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {

                        SlotConfig slot = AppUtils.parseDebounceResponse(result);
                        int nr_code = slot.getSlots();

                        // The same four slots values as in checkEmailRegistration let account
                        // creation go ahead.
                        if (nr_code == 4 || nr_code == 5 || nr_code == 7 || nr_code == 8) {

                            createAccount(user_email, user_password);
                        } else {

                            if (!slot.getLabel().isEmpty()) {
                                // Passing the password makes the dialog's positive button call
                                // signInWithEmailAndPassword again with the label as the email.
                                showAccountExistsDialog(slot.getLabel(), user_password);
                            } else {
                                showErrorMessage(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                        // A failed lookup still lets the account be created.
                        createAccount(user_email, user_password);
                    }
                });
            }
        } else {
            showErrorMessage(getString(R.string.sign_in_dialog_empty_email_password_title), getString(R.string.sign_in_dialog_empty_email_password_message));
        }
    }

    /**
     * Clears this app instance's analytics data. deleteAccount calls it at once, without waiting
     * for the deletion.
     */
    public final void resetAnalytics() {
        ensureAnalytics();

        analytics.resetAnalyticsData();
    }

    /**
     * registerFacebookCallback must have run first. The result returns through onActivityResult
     * into callbackManager and the registered callback, which turns the token into a Firebase
     * credential.
     */
    public void signInWithFacebook(int account_type) {

        loginMethod = account_type;

        if (checkInternetConnection()) {
            return;
        }

        initProgressDialog();
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("email", "public_profile"));
    }

    /**
     * Posts the address and language index as JSON to the resetPassword endpoint. Unlike
     * sendEmailLink, it sends no Authorization header and needs no signed-in user. "100" opens a
     * dialog that removes the reset fragment when it closes; "101" and "103" show their own texts;
     * any other reply, "105" included, shows the generic error.
     */
    public final void sendPasswordResetEmail(final String email_address) {
        try {

            JSONObject postData = new JSONObject();
            postData.put("email", email_address);
            postData.put("lang_id", AppUtils.getCurrentIndex(this));
            final String body_data = postData.toString();

            final WeakReference<Context> reference = new WeakReference<>(this);
            Request<String> jsonRequest = new StringRequest(Request.Method.POST, getString(R.string.host_auth) + "/Register_Auth_Action/resetPassword",

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {

                            if (reference.get() != null) {

                                hideProgress();

                                if (result.equalsIgnoreCase("100")) {

                                    InfoDialog dialog = new InfoDialog();
                                    // The dismiss listener is attached before showInfo, so closing
                                    // the dialog always reaches dismissPasswordResetFragment with
                                    // the same address.
                                    dialog.setListener(new InfoDialog.DismissListener() {
                                        @Override
                                        public void onDismiss() {
                                            dismissPasswordResetFragment(email_address);
                                        }
                                    });
                                    dialog.showInfo(BaseSignInActivity.this, getString(R.string.password_forgot_title), getString(R.string.password_forgot_message));

                                } else if (result.equalsIgnoreCase("101")) {

                                    AppUtils.showWrongAnswerDialog(reference.get(), reference.get().getResources().getString(R.string.d_e_v_e_m1));
                                } else if (result.equalsIgnoreCase("103")) {

                                    AppUtils.showWrongAnswerDialog(reference.get(), reference.get().getResources().getString(R.string.d_e_v_e_m2));
                                } else {

                                    AppUtils.showWrongAnswerDialog(reference.get(), reference.get().getResources().getString(R.string.promo_code_result_unexpected_error_code));
                                }

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(com.android.volley.VolleyError error) {

                            // Both listeners check the weak reference before hiding progress. A
                            // reply that arrives after the activity has been collected is dropped.
                            if (reference.get() != null) {

                                hideProgress();
                                AppUtils.showWrongAnswerDialog(reference.get(), getResources().getString(R.string.promo_code_result_unexpected_error_code));
                            }
                        }
                    }) {

                @Override
                public byte[] getBody() {
                    return body_data == null ? null : body_data.getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public String getBodyContentType() {
                    return "application/json; charset=utf-8";
                }

            };

            // Runs synchronously in this method, so this can be used directly, without the weak
            // reference.
            com.android.volley.RequestQueue requestQueue = getSharedRequestQueue(this);
            jsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                    0,
                    1,
                    1.0f));
            requestQueue.add(jsonRequest);
        } catch (Exception ignored) {

        }
    }

    /**
     * initAuth runs first, because auth may still be null here. When auth.getPendingAuthResult() returns a task, that
     * task's result is used and no new provider flow starts. Otherwise the microsoft.com provider
     * starts with prompt=consent. Both paths save sign-in type 1.
     */
    public void signInWithMicrosoft(int account_type) {
        initAuth();

        loginMethod = account_type;

        if (checkInternetConnection()) {
            return;
        }

        initProgressDialog();

        // A non-null task belongs to a provider flow that is still in progress. Attaching to it
        // instead of starting a second flow avoids launching the browser again.
        Task<com.google.firebase.auth.AuthResult> pendingResultTask = auth.getPendingAuthResult();
        if (pendingResultTask != null) {

            pendingResultTask.addOnSuccessListener(new OnSuccessListener<com.google.firebase.auth.AuthResult>() {
                @Override
                public void onSuccess(com.google.firebase.auth.AuthResult authResult) {
                    saveUserName(authResult, 1);
                    handleSignedInUser(authResult);
                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    showAuthError(e.getMessage());
                }
            });
        } else {
            OAuthProvider.Builder providerBuilder = OAuthProvider.newBuilder("microsoft.com");
            providerBuilder.addCustomParameter("prompt", "consent");
            auth.startActivityForSignInWithProvider(this, providerBuilder.build()).addOnSuccessListener(new OnSuccessListener<com.google.firebase.auth.AuthResult>() {
                @Override
                public void onSuccess(com.google.firebase.auth.AuthResult authResult) {
                    saveUserName(authResult, 1);
                    handleSignedInUser(authResult);
                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    showAuthError(e.getMessage());
                }
            });
        }
    }

    /**
     * Checks that the address is present and well formed, then hands it to sendPasswordResetEmail.
     * The progress dialog shown here is closed either by showErrorMessage or by that request's
     * listeners.
     */
    public void resetPassword(String user_email_) {
        initAuth();

        if (checkInternetConnection()) {
            return;
        }

        initProgressDialog();

        if (user_email_ != null && !user_email_.isEmpty()) {
            if (AppUtils.isValidEmail(user_email_)) {
                sendPasswordResetEmail(user_email_);

            } else {
                showErrorMessage(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
            }
        } else {
            showErrorMessage(getString(R.string.sign_in_dialog_missing_email_title), getString(R.string.sign_in_dialog_missing_email_message));
        }
    }

    /**
     * Logs the login event, posts NavigationEvent(22) and resets the current language's
     * subscription state. It then asks Tracker to check the user and waits for its callback. The
     * callback refreshes billing, hides progress and posts ActionEvent(2, 1 or 0) plus
     * NavigationEvent 8 and 9. showPromoCodeResult and handleSignedInUser start it.
     */
    public final void runSignInJob(boolean isNewUser) {
        logSignIn();
        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(22));

        Tracker tracker = new Tracker();
        SubscriptionManager.getInstance(this).setSubscriptionState(AppUtils.getLanguageId2(this), null, 0);
        // The callback is attached before checkNewUser is called, so a result reported during that
        // call still reaches it.
        tracker.setCallback(new ProgressSync.SyncCallback() {
            @Override
            public boolean onResult(boolean success_sync) {
                new StringBuilder().append("doSignInFireBaseJob-onEnd ").append(success_sync);

                if (loginMethod == 4) {
                    syncSubscription();
                }

                SubscriptionDatabase.resetInstance(BaseSignInActivity.this);
                BillingManager manager = BillingManager.getInstance(getApplicationContext(), 2);
                manager.refresh();

                hideProgress();

                // success_sync true is posted as 1, and false as 0.
                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(2, success_sync ? 1 : 0));
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(8));
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(9));
                return false;
            }
        });
        tracker.checkNewUser(this, isNewUser, loginMethod);
    }

    /**
     * Queues the first Words (2) and Phrases (3) levels that are in state 5, grouped between
     * beginUpdate and endUpdate on ProgressStore.getInstance for this subscription flag.
     */
    public final void syncCoursesAfterLogin(boolean isAnySubscribed) {

        ProgressStore.getInstance(this, isAnySubscribed).beginUpdate();

        updateCourseState(2, isAnySubscribed);
        updateCourseState(3, isAnySubscribed);

        ProgressStore.getInstance(this, isAnySubscribed).endUpdate();
    }

    /**
     * Same pattern as signInWithMicrosoft: a task from getPendingAuthResult() is used when present, otherwise
     * yahoo.com starts with prompt=login. Both paths save sign-in type 2.
     */
    public void signInWithYahoo(int account_type) {
        loginMethod = account_type;

        initAuth();

        if (checkInternetConnection()) {
            return;
        }

        initProgressDialog();

        Task<com.google.firebase.auth.AuthResult> pendingResultTask = FirebaseAuth.getInstance().getPendingAuthResult();
        if (pendingResultTask != null) {

            pendingResultTask.addOnSuccessListener(new OnSuccessListener<com.google.firebase.auth.AuthResult>() {
                @Override
                public void onSuccess(com.google.firebase.auth.AuthResult authResult) {
                    saveUserName(authResult, 2);
                    handleSignedInUser(authResult);
                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    showAuthError(e.getMessage());
                }
            });
        } else {
            OAuthProvider.Builder providerBuilder = OAuthProvider.newBuilder("yahoo.com");
            providerBuilder.addCustomParameter("prompt", "login");
            auth.startActivityForSignInWithProvider(this, providerBuilder.build()).addOnSuccessListener(new OnSuccessListener<com.google.firebase.auth.AuthResult>() {
                @Override
                public void onSuccess(com.google.firebase.auth.AuthResult authResult) {
                    saveUserName(authResult, 2);
                    handleSignedInUser(authResult);
                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    showAuthError(e.getMessage());
                }
            });
        }
    }

    /**
     * Loads the user profile, then loads progress into ProgressStore using the subscription state
     * of the current language. With getSdkVersionValue 0 it only hides progress and posts
     * ActionEvent(2, 0). With pendingReauth set it asks whether to continue, which runs
     * runSignInJob, or to delete the account. Otherwise it runs runSignInJob directly. A null
     * result does nothing.
     */
    public final void handleSignedInUser(final com.google.firebase.auth.AuthResult result) {
        if (result != null) {

            // is_new stays false when result.getAdditionalUserInfo() is null.
            boolean is_new = false;

            if (result.getAdditionalUserInfo() != null && result.getAdditionalUserInfo().isNewUser()) {
                is_new = true;
            }

            AppUtils.loadUserProfile(this);
            boolean wasSubscribed = SubscriptionManager.getInstance(this).isSubscribedTo(AppUtils.getLanguageId2(this));
            ProgressStore.getInstance(this, wasSubscribed).loadProgress(this);

            if (AppUtils.getSdkVersionValue(this) == 0) {
                hideProgress();
                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(2, 0));
            } else {

                // The flag is cleared before the dialog is shown, so a later sign-in that answers
                // nothing is not asked again.
                if (pendingReauth) {
                    pendingReauth = false;

                    final SimpleDialog dialog = new SimpleDialog(this);
                    dialog.showSimple(getString(R.string.remove_account_third_dialog_title),
                            getString(R.string.remove_account_third_dialog_message),
                            getString(R.string.remove_account_third_dialog_button_cancel),
                            getString(R.string.remove_account_third_dialog_button_ok), true);
                    // is_new is not final, so the callback gets a final copy.
                    final boolean finalIs_new = is_new;
                    dialog.setCallback(new SimpleDialog.DialogCallback() {
                        @Override
                        public boolean onPositive() {
                            runSignInJob(finalIs_new);
                            return false;
                        }

                        @Override
                        public boolean onNegative() {
                            deleteAccount(result);
                            return false;
                        }
                    });

                } else {

                    runSignInJob(is_new);
                }
            }

            // Runs in every branch, even before the keep-or-delete dialog is answered. The same
            // document id goes to Analytics and Crashlytics.
            if (result.getUser() != null) {
                setUserIdentifier(AppUtils.getUserDocId(result.getUser()));
            }
        }
    }

    /**
     * Logs app_open, then sets the user properties. The user id is set only for a signed-in,
     * non-anonymous user.
     */
    public void logUserProperties() {

        logAppOpen();

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }

        UserSettings courses = new UserSettings(this);
        GameSettings settings = AppPreferences.getSettingsForCurrentUser(this);

        if (analytics != null) {

            // isUserSignedIn is checked first, so getCurrentUser sees a present, non-anonymous
            // user here and returns it without running clearUserData.
            if (isUserSignedIn() && getCurrentUser() != null) {
                analytics.setUserId(AppUtils.getUserDocId(getCurrentUser()));
            }

            analytics.setUserProperty("AD_PERSONALIZATION", settings.getDisplayPoints() == 0 ? "No" : "Yes");
            analytics.setUserProperty("SIGN_UP_METHOD", AppUtils.getLoginProviderName(this));
            analytics.setUserProperty("Article", settings.getLanguage() == 1 ? "On" : "Off");

            analytics.setUserProperty("Native_Language", AppUtils.getLanguageTitleTranslation(this, AppPreferences.getNativeLanguageSetting(this), 16));
            analytics.setUserProperty("Course", AppUtils.getLanguageTitleTranslation(this, AppUtils.getLanguageId2(this), 16));
            analytics.setUserProperty("Learn_Just_Speak", settings.getJumpStep() != 1 ? "Off" : "On");
            analytics.setUserProperty("Appearance", "Light");
            // getSubscriptionType returns "Free", "Paid", "No", or "" when the current language
            // has no subscription states.
            analytics.setUserProperty("Subscription", getSubscriptionType());

            analytics.setUserProperty("Streak", String.valueOf(AppPreferences.getBestStreakBest(this)));
            analytics.setUserProperty("Flowers", String.valueOf(AppPreferences.getFlowers(this)));
            analytics.setUserProperty("Number_Courses", String.valueOf(courses.getCourseCount()));
        }
    }

    public void logAppOpen() {
        ensureAnalytics();

        analytics.logEvent("app_open", null);
    }

    /**
     * Creates the ScreenTracker on first use, then saves the given string through it.
     */
    public void storeReferral(String fromIntent) {

        if (sessionStore == null) {
            sessionStore = new ScreenTracker();
        }

        sessionStore.save(this, fromIntent);
    }

    public void logCampaign(String on_campaign) {
        ensureAnalytics();

        Bundle params = new Bundle();
        // Source and medium are fixed strings; only the campaign name varies.
        params.putString("source", "App");
        params.putString("medium", "Notification");
        params.putString("campaign", on_campaign);
        analytics.logEvent("campaign_details", params);
    }

    /**
     * Does not sign out of Firebase; signOutUser does that before clearUserData calls this method.
     * It records the current course in Crashlytics, refreshes through AppUtils, runs
     * markCompletedLessons, then posts NavigationEvent 9 and 8 in that order.
     */
    public final void logout() {

        UserSettings userCourse = new UserSettings(this);
        int tmp_course = userCourse.getCurrentCourse();

        new StringBuilder().append("logout course: ").append(tmp_course);
        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("fewfwfew", "logout course: " + tmp_course);

        AppUtils.refreshAll(this);

        markCompletedLessons();

        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(9));
        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(8));
    }

    public void logDailyChallengeCompleted(int on_language_id, int nrTries) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("language", AppUtils.getLanguageTitleTranslation(this, on_language_id, 16));
        params.putInt("nr_tries", nrTries);

        analytics.logEvent("daily_challenge_completed", params);
    }

    /**
     * The same id goes to Analytics and Crashlytics, so both report the user under one identifier.
     */
    public final void setUserIdentifier(String uid) {
        ensureAnalytics();
        analytics.setUserId(uid);

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setUserId(uid);
    }

    public void logDailyChallengeEnter(int on_language_id) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("language", AppUtils.getLanguageTitleTranslation(this, on_language_id, 16));
        analytics.logEvent("daily_challenge_enter", params);

    }

    public void logEarnVirtualCurrency(int currencyAmount) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("virtual_currency_name", "Flower");
        // The amount is sent as a String under "value", with the currency name fixed to "Flower".
        params.putString("value", String.valueOf(currencyAmount));
        analytics.logEvent("earn_virtual_currency", params);
    }

    public void logSignIn() {

        ensureAnalytics();
        // Collection is turned on before the event is logged, so this login event is collected
        // even if collection was off before.
        analytics.setAnalyticsCollectionEnabled(true);

        Bundle params = new Bundle();
        params.putString("method", AppUtils.getLoginProviderName(this));
        analytics.logEvent("login", params);
    }

    /**
     * The first argument is the label that the email lookup returned. The positive button posts it
     * in ActionEvent(15) and retries with it as the email: through checkEmailRegistration when the
     * password is null, otherwise through signInWithEmailAndPassword. The negative button shows
     * the account-delete error. Nothing is shown while the activity is finishing.
     */
    public final void showAccountExistsDialog(final String user_email, final String user_password) {
        if (!isFinishing()) {
            hideProgress();

            String title = getResources().getString(R.string.d_d_y_m_t);
            String body = getResources().getString(R.string.d_d_y_m_c, user_email);

            final SimpleDialog dialog = new SimpleDialog(this);
            dialog.showSimple(title, body,
                    getResources().getString(R.string.d_d_y_m_b1),
                    getResources().getString(R.string.d_d_y_m_b2), false);
            dialog.setCallback(new SimpleDialog.DialogCallback() {
                @Override
                public boolean onPositive() {

                    org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(15, user_email));

                    if (user_password == null) {
                        checkEmailRegistration(user_email);
                    } else {
                        signInWithEmailAndPassword(user_email, user_password);
                    }

                    return false;
                }

                @Override
                public boolean onNegative() {
                    showAccountDeleteError();
                    return false;
                }
            });
        }
    }

    public void logTutorialComplete() {
        ensureAnalytics();

        Bundle params = new Bundle();

        // The event carries an empty Bundle.
        analytics.logEvent("tutorial_complete", params);
    }

    public void logTutorialBegin() {
        ensureAnalytics();

        Bundle params = new Bundle();
        analytics.logEvent("tutorial_begin", params);
    }

    /**
     * Reuses one DelayedProgressDialog and calls show2 on every call, so each sign-in entry point
     * can call this again without creating a second dialog.
     */
    public void initProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new DelayedProgressDialog();
        }

        progressDialog.show2(this);
    }

    public void logOnboardingTrialOffer(String what_type, int account_balance, boolean can_skip, boolean is_subscribed) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("subscription", what_type);
        // account_balance is sent under the key "offerscreen".
        params.putInt("offerscreen", account_balance);
        params.putBoolean("canskip", can_skip);
        params.putBoolean("subscribed", is_subscribed);
        analytics.logEvent("onboarding_trial_offer", params);
    }

    public void logPaidSubscribe(String on_item) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("product", on_item);
        analytics.logEvent("paid_subscribe", params);

        // Besides logging the event, it posts NavigationEvent(26).
        org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(26));
    }

    /**
     * Hides progress first. The positive button posts ActionEvent(14) with the address, and the
     * other button only closes the dialog.
     */
    public final void showWrongPasswordDialog(final String user_email) {
        hideProgress();

        String title = getString(R.string.sign_in_dialog_wrong_password_title);

        String body = getResources().getString(R.string.sign_in_dialog_wrong_password_message);

        final SimpleDialog dialog = new SimpleDialog(this);
        dialog.showSimple(title, body,
                getResources().getString(R.string.d_w_e_b),
                getResources().getString(R.string.dialog_button_ok_text), false);
        dialog.setCallback(new SimpleDialog.DialogCallback() {
            @Override
            public boolean onPositive() {

                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(14, user_email));

                return false;
            }

            @Override
            public boolean onNegative() {
                return false;
            }
        });
    }

    public void logViewPromotion(String on_item_name) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("item_name", on_item_name);
        analytics.logEvent("view_promotion", params);
    }

    /**
     * Requests the email and name scopes and assigns auth directly instead of through initAuth. A
     * task from auth.getPendingAuthResult() is used when present; both paths save sign-in type 7.
     */
    public void signInWithApple(int account_type) {

        loginMethod = account_type;

        if (checkInternetConnection()) return;
        initProgressDialog();
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");

        ArrayList<String> scopes = new ArrayList<String>() {
            {
                add("email");
                add("name");
            }
        };

        provider.setScopes(scopes);

        FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
        // Sets auth to the default FirebaseAuth instance directly, in place of initAuth, so auth
        // is set for the calls below.
        auth = firebaseAuth;

        Task<com.google.firebase.auth.AuthResult> pendingResultTask = auth.getPendingAuthResult();
        if (pendingResultTask != null) {
            pendingResultTask.addOnSuccessListener(new OnSuccessListener<com.google.firebase.auth.AuthResult>() {
                @Override
                public void onSuccess(com.google.firebase.auth.AuthResult authResult) {
                    saveUserName(authResult, 7);
                    handleSignedInUser(authResult);
                }
            }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    showAuthError(e.getMessage());
                }
            });
        } else {
            auth.startActivityForSignInWithProvider(this, provider.build())
                    .addOnSuccessListener(new OnSuccessListener<com.google.firebase.auth.AuthResult>() {
                        @Override
                        public void onSuccess(com.google.firebase.auth.AuthResult authResult) {
                            saveUserName(authResult, 7);
                            handleSignedInUser(authResult);
                        }
                    })
                    .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {

                            showAuthError(e.getMessage());
                        }
                    });
        }
    }

    public void logRateApp(final String on_item) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("method", on_item);
        analytics.logEvent("RATE_APP", params);
    }

    /**
     * The sign-in path for existing email accounts. Checks run in order: both empty, email
     * missing, email invalid, password missing. Unlike the sign-up path there is no length check.
     * On success it saves type 5 and continues in handleSignedInUser. A failure goes to
     * handleAuthError. For example, a "no user record" message leads to the account-not-exist
     * dialog, whose create button calls signInWithEmailAndPassword.
     */
    public void signInWithEmailOrPassword(int account_type, final String user_email, final String user_password) {

        loginMethod = account_type;
        initAuth();
        if (checkInternetConnection()) return;
        initProgressDialog();

        if ((user_email != null && !user_email.isEmpty()) || (user_password != null && !user_password.isEmpty())) {
            // For example, "" with "secret" passes the outer test but stops here with the
            // missing-email message.
            if (user_email != null && !user_email.isEmpty()) {
                if (AppUtils.isValidEmail(user_email)) {
                    if (user_password != null && !user_password.isEmpty()) {
                        auth.signInWithEmailAndPassword(user_email, user_password)
                                .addOnCompleteListener(this, new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                                    @Override
                                    public void onComplete(Task<com.google.firebase.auth.AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            saveUserName(task.getResult(), 5);
                                            handleSignedInUser(task.getResult());
                                        } else {
                                            handleAuthError(task.getException().getMessage(), user_email, user_password);
                                        }
                                    }
                                });
                    } else {
                        showErrorMessage(getString(R.string.password_null_title), getString(R.string.password_null_message));
                    }
                } else {
                    showErrorMessage(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
                }
            } else {
                showErrorMessage(getString(R.string.sign_in_dialog_missing_email_title), getString(R.string.sign_in_dialog_missing_email_message));
            }
        } else {
            showErrorMessage(getString(R.string.sign_in_dialog_empty_email_password_title), getString(R.string.sign_in_dialog_empty_email_password_message));
        }
    }

    public void logReferee() {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("value", "1");
        analytics.logEvent("REFEREE", params);
    }

    /**
     * Starts the Google account picker with request code 555, which onActivityResult handles. If
     * initGoogleSignIn has not produced a client, the method returns without showing the progress
     * dialog.
     */
    public void signInWithGoogle(int account_type) {

        loginMethod = account_type;

        if (checkInternetConnection()) {
            return;
        }

        if (googleApiClient != null) {
            try {

                initProgressDialog();
                Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                if (signInIntent != null) {
                    startActivityForResult(signInIntent, 555);
                }
            } catch (Exception ignored) {

            }
        }
    }

    public void logSearch(String on_search_term) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("search_term", on_search_term);
        analytics.logEvent("search", params);
    }

    /**
     * Builds games sign-in options that request a server auth code, creating a new client on each
     * call. Code 666 sends the result to handleGoogleAuthCode, which turns the code into a Play
     * Games credential.
     */
    public void launchPlayGamesSignIn(int account_type) {

        loginMethod = account_type;

        if (checkInternetConnection()) {
            return;
        }

        initProgressDialog();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN)
                .requestServerAuthCode(getString(R.string.play_games_request_code))
                .build();

        startActivityForResult(GoogleSignIn.getClient(this, gso).getSignInIntent(), 666);
    }

    public void logSelectContent(int what_course, String what_topic, String what_subTopic, String what_game) {
        ensureAnalytics();

        Bundle params = new Bundle();
        // what_course 1 is reported as "Alphabet" and 2 as "Words". Any other value, such as 0 or
        // 3, is reported as "Phrases".
        params.putString("COURSE", ((what_course == 1) ? "Alphabet" : ((what_course == 2) ? "Words" : "Phrases")));
        params.putString("TOPIC", what_topic);
        params.putString("SUBTOPIC", what_subTopic);
        params.putString("GAME", what_game);

        analytics.logEvent("select_content", params);
    }

    /**
     * Does nothing unless auth.getCurrentUser() is present with isAnonymous() false, so a second call clears nothing.
     * Google sign-out runs only on a connected client. clearUserData follows either way, and
     * BillingManager is then refreshed for the signed-out state.
     */
    public void signOutUser() {
        initAuth();
        if (auth != null && auth.getCurrentUser() != null && !auth.getCurrentUser().isAnonymous()) {

            auth.signOut();

            if (googleApiClient != null && googleApiClient.isConnected()) {

                com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(googleApiClient);
            }

            clearUserData();

            BillingManager manager = BillingManager.getInstance(getApplicationContext(), 2);
            manager.refresh();
        }
    }

    public void logShare(String on_content_type) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("item_name", on_content_type);
        analytics.logEvent("share", params);
    }

    /**
     * Only for a signed-in, non-anonymous user: signs out, which clears local data, sets
     * pendingReauth, and posts ActionEvent(7, null). The flag takes effect on the next
     * handleSignedInUser.
     */
    public void restartSignIn() {

        if (isUserSignedIn()) {

            signOutUser();
            pendingReauth = true;
            org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(7, null));

        }
    }

    public void logSignUp() {
        ensureAnalytics();

        Bundle params = new Bundle();
        // The method name comes from AppUtils.getLoginProviderName, as in logSignIn.
        params.putString("method", AppUtils.getLoginProviderName(this));
        analytics.logEvent("sign_up", params);
    }

    /**
     * Shared end of the flows that build a credential. The string credential.getSignInMethod() returns selects
     * the sign-in type saved by saveUserName: playgames.google.com is 6, google.com is 3 and
     * facebook.com is 4. Any other value saves neither name nor type, but the user still reaches
     * handleSignedInUser. Failures go to showAuthError, so no credentials reach the error dialogs.
     */
    public final void signInWithCredential(final com.google.firebase.auth.AuthCredential credential) {
        initAuth();

        auth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<com.google.firebase.auth.AuthResult>() {
                    @Override
                    public void onComplete(Task<com.google.firebase.auth.AuthResult> task) {
                        if (task.isSuccessful()) {
                            switch (credential.getSignInMethod()) {

                                case "playgames.google.com":
                                    saveUserName(task.getResult(), 6);
                                    break;
                                case "google.com":
                                    saveUserName(task.getResult(), 3);
                                    break;
                                case "facebook.com":
                                    saveUserName(task.getResult(), 4);
                                    break;
                                default:
                                    break;
                            }

                            handleSignedInUser(task.getResult());
                        } else {

                            showAuthError(task.getException().getMessage());
                        }
                    }
                });
    }

    public void logFlowerSubscribe(int noFlowers) {
        ensureAnalytics();

        Bundle params = new Bundle();
        // The count is sent under the key "course".
        params.putInt("course", noFlowers);
        analytics.logEvent("flower_subscribe", params);

    }

    /**
     * Posts {"email", "lang_id"} as JSON to the verifyEmail endpoint, with a bearer token from the
     * result of user.getIdToken(true). is_reset_email selects the follow-up in showPromoCodeResult: 3 only
     * informs, 1 starts runSignInJob(true) on dismiss. needRefresh false leaves the progress
     * dialog as the caller set it. Nothing is sent when FirebaseAuth.getInstance().getCurrentUser() is null.
     */
    public void sendEmailLink(final String emailLink, boolean needRefresh, final boolean is_reset_email) {
        try {

            if (needRefresh) {
                initProgressDialog();
            }

            JSONObject postData = new JSONObject();
            postData.put("email", emailLink);
            postData.put("lang_id", AppUtils.getCurrentIndex(this));
            final String body_data = postData.toString();

            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null) {

                final WeakReference<Context> reference = new WeakReference<>(this);

                user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    @Override
                    public void onComplete(Task<GetTokenResult> task) {
                        // The token task must succeed before the request is built, because the
                        // Authorization header reads task.getResult().getToken().
                        if (task.isSuccessful()) {

                            Request<String> jsonRequest = new StringRequest(Request.Method.POST, getString(R.string.host_auth) + "/Register_Auth_Action/verifyEmail",

                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String result) {

                                            if (reference.get() != null) {
                                                hideProgress();

                                                // is_reset_email true uses action 3 (information
                                                // only), and false uses action 1, so closing the
                                                // dialog starts runSignInJob(true).
                                                showPromoCodeResult(reference.get(), result, is_reset_email ? 3 : 1);

                                            }
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(com.android.volley.VolleyError error) {

                                            hideProgress();
                                            // Unlike the success path, this branch uses
                                            // reference.get() without checking whether it is still
                                            // set.
                                            AppUtils.showWrongAnswerDialog(reference.get(), getResources().getString(R.string.promo_code_result_unexpected_error_code));
                                        }
                                    }) {
                                @Override
                                public Map<String, String> getHeaders() {
                                    Map<String, String> headers = new HashMap<String, String>();
                                    headers.put("Authorization", "Bearer " + task.getResult().getToken());
                                    return headers;
                                }

                                @Override
                                public byte[] getBody() {
                                    return body_data == null ? null : body_data.getBytes(StandardCharsets.UTF_8);
                                }

                                @Override
                                public String getBodyContentType() {
                                    return "application/json; charset=utf-8";
                                }

                            };

                            if (reference.get() != null) {
                                com.android.volley.RequestQueue requestQueue = getSharedRequestQueue(reference.get());
                                jsonRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                                        0,
                                        1,
                                        1.0f));
                                requestQueue.add(jsonRequest);
                            }
                        } else {

                            hideProgress();
                            AppUtils.showWrongAnswerDialog(reference.get(), getResources().getString(R.string.promo_code_result_unexpected_error_code));
                        }
                    }
                });
            }
        } catch (Exception ignored) {

        }
    }

    public void logTrialSubscribed() {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("value", "1");
        analytics.logEvent("trial_subscribed", params);
    }

    public void logFlowerUnsubscribe(int noFlowers) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putInt("course", noFlowers);
        analytics.logEvent("flower_unsubscribe", params);
    }

    public void logPaidUnsubscribe(String on_item) {
        ensureAnalytics();

        Bundle params = new Bundle();
        params.putString("product", on_item);
        analytics.logEvent("paid_unsubscribe", params);
    }

    // Sign-in types: 1 Microsoft, 2 Yahoo, 3 Google, 4 Facebook, 5 email, 6 Play Games, 7 Apple
    public final void saveUserName(com.google.firebase.auth.AuthResult authResult, int login_provider) {
        // The nickname is overwritten only when a non-empty name is found, but the sign-in type is
        // saved even when none is. Each provider tries its own fallbacks in order; Microsoft, for
        // example, tries getDisplayName(), getEmail(), then the profile's displayName and userPrincipalName. A
        // lookup that throws keeps whatever was found before it.
        if (authResult != null && authResult.getUser() != null) {

            // Stays null for a sign-in type outside 1 to 7, so only the sign-in type step below
            // can run for it.
            String userName = null;

            switch (login_provider) {
                case 1:
                    try {
                        userName = authResult.getUser().getDisplayName();
                        if (userName == null || userName.isEmpty()) {
                            userName = authResult.getUser().getEmail();
                        }

                        if (userName == null || userName.isEmpty()) {
                            userName = (String) authResult.getAdditionalUserInfo().getProfile().get("displayName");
                        }

                        if (userName == null || userName.isEmpty()) {
                            userName = (String) authResult.getAdditionalUserInfo().getProfile().get("userPrincipalName");
                        }
                    } catch (Exception ignored) {

                    }
                    break;
                // Yahoo reads the profile "name" first and falls back to the account email.
                case 2:
                    try {
                        userName = (String) authResult.getAdditionalUserInfo().getProfile().get("name");

                        if (userName == null || userName.isEmpty()) {
                            userName = authResult.getUser().getEmail();
                        }

                    } catch (Exception ignored) {

                    }
                    break;
                // Google, email and Play Games try only the display name, with no fallback.
                case 3:
                case 5:
                case 6:
                    try {
                        userName = authResult.getUser().getDisplayName();
                    } catch (Exception ignored) {

                    }
                    break;
                case 4:
                    try {
                        userName = authResult.getUser().getDisplayName();
                        if (userName == null || userName.isEmpty()) {
                            userName = authResult.getUser().getEmail();
                        }
                    } catch (Exception ignored) {

                    }
                    break;
                // For example, an Apple result with an empty display name and no profile "name"
                // falls through to getEmail, so the stored nickname becomes the address.
                case 7:
                    try {
                        userName = authResult.getUser().getDisplayName();

                        if (userName == null || userName.isEmpty()) {

                            userName = (String) authResult.getAdditionalUserInfo().getProfile().get("name");
                        }

                        if (userName == null || userName.isEmpty()) {

                            userName = authResult.getUser().getEmail();
                        }

                    } catch (Exception ignored) {

                    }
                    break;
                default:
                    break;
            }

            if (userName != null && !userName.isEmpty()) {
                AppPreferences.setUserNickName(this, userName);
            }

            saveLoginProvider(authResult, login_provider);
        }
    }

    /**
     * Stores types 1 to 7 unchanged; any other number stores nothing. Only types 3 and 5 also
     * store the account email, and that is the only use of authResult here.
     */
    public final void saveLoginProvider(com.google.firebase.auth.AuthResult authResult, int login_provider) {

        switch (login_provider) {

            case 1:
                AppPreferences.setUserSignInType(this, 1);
                break;

            case 2:
                AppPreferences.setUserSignInType(this, 2);
                break;

            case 3:
                AppPreferences.setUserSignInType(this, 3);
                saveUserEmail(authResult);
                break;

            case 4:
                AppPreferences.setUserSignInType(this, 4);
                break;

            case 5:
                AppPreferences.setUserSignInType(this, 5);
                saveUserEmail(authResult);
                break;

            case 6:
                AppPreferences.setUserSignInType(this, 6);
                break;

            case 7:
                AppPreferences.setUserSignInType(this, 7);
                break;

            default:
                break;
        }
    }

    /**
     * A null email leaves any address already stored in AppPreferences in place.
     */
    public final void saveUserEmail(com.google.firebase.auth.AuthResult authResult) {
        if (authResult != null && authResult.getUser() != null && authResult.getUser().getEmail() != null) {
            AppPreferences.setUserMail(this, authResult.getUser().getEmail());
        }
    }

    public final void handleGoogleIdToken(GoogleSignInAccount user) {

        // An account without an ID token ends the flow here, without signing in and without hiding
        // the progress dialog.
        if (user != null && user.getIdToken() != null) {

            signInWithCredential(com.google.firebase.auth.GoogleAuthProvider.getCredential(user.getIdToken(), null));
        }
    }

    public final void handleGoogleAuthCode(GoogleSignInAccount user) {

        // Play Games needs the server auth code requested in launchPlayGamesSignIn. Without it,
        // nothing happens.
        if (user != null && user.getServerAuthCode() != null) {

            signInWithCredential(PlayGamesAuthProvider.getCredential(user.getServerAuthCode()));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The Facebook SDK gets every result first, whatever the request code, and any
            // exception it throws is swallowed so the Google cases below still run.
            if (callbackManager != null) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ignored) {
        }

        // 555: Google sign-in, 666: Play Games sign-in
        switch (requestCode) {
            case 555:
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult(ApiException.class) rethrows a failed sign-in as ApiException. A
                    // successful account continues to the ID-token credential.
                    handleGoogleIdToken(task.getResult(ApiException.class));
                } catch (ApiException e) {
                    // A failure with a null message shows nothing and leaves the progress dialog
                    // open.
                    if (e.getMessage() != null) {
                        showAuthError(e.getMessage());
                    }
                }
                break;
            case 666:
                // The result is read through the GoogleSignInApi, even though the flow was started
                // through a GoogleSignIn client.
                com.google.android.gms.auth.api.signin.GoogleSignInResult result_games = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result_games.isSuccess()) {
                    handleGoogleAuthCode(result_games.getSignInAccount());
                } else {
                    String error = result_games.getStatus().getStatusMessage();
                    // A failure with an empty status message only closes the progress dialog. Any
                    // other message goes through the usual error mapping.
                    if (error != null && !error.isEmpty()) {
                        showAuthError(error);
                    } else {
                        hideProgress();
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Night mode is applied after super.onCreate, for every subclass.
        AppUtils.applyNightMode(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key first goes to the forgot-password fragment if it is present, then to the
        // sign-in fragment. Either one is shown through AppUtils.showFragmentWithAnimation, and
        // the key is consumed. Other keys, or a back key with neither fragment present, use the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("performance_password_forgot_fragment_tag");
            if (fragment != null) {
                AppUtils.showFragmentWithAnimation(this, fragment);
                return true;
            } else {

                Fragment signInFragment = fm.findFragmentByTag("performance_sign_in_fragment_tag");
                if (signInFragment != null) {
                    AppUtils.showFragmentWithAnimation(this, signInFragment);
                    return true;
                }
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * isUserSignedIn sets auth first. auth.getCurrentUser().reload() runs only for the unverified email account
     * that isSignedInUser describes. Tenjin connects on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isUserSignedIn() && isSignedInUser()) {
            if (auth != null && auth.getCurrentUser() != null) {
                auth.getCurrentUser().reload();
            }
        }

        TenjinSDK instance = TenjinSDK.getInstance(this, getResources().getString(R.string.tenjin_api_key));
        instance.connect();
    }

    /**
     * A getter with a side effect. It returns auth.getCurrentUser() only when its isAnonymous() is false, and null
     * otherwise. When auth.getCurrentUser() is null, it also runs clearUserData unless the stored user database
     * name equals "languages_user_data.db", ignoring case.
     */
    public FirebaseUser getCurrentUser() {

        initAuth();

        if (auth == null) {
            return null;
        }

        if (auth.getCurrentUser() != null) {
            if (auth.getCurrentUser().isAnonymous()) {
                return null;
            } else {
                return auth.getCurrentUser();
            }
        }

        String curr_user_db = AppPreferences.getCurrentUserDb(this);

        // For example, a stored name of "languages_user_data.db" (in any letter case) skips
        // clearing. Any other name with no Firebase user runs clearUserData before returning null.
        if (!curr_user_db.equalsIgnoreCase("languages_user_data.db")) {
            clearUserData();
        }

        return null;
    }

    // The last entry decides the reported subscription type
    public final String getSubscriptionType() {
        String subscription = "";
        // For example, states whose first entries are [2, 1] report "Paid", because the loop keeps
        // only the last value. A type such as 6 reports "No", and an empty list returns "".
        for (int[] state : SubscriptionManager.getInstance(this).getSubscriptionStates(AppUtils.getLanguageId2(this))) {
            int type = state[0];
            if (type == 2) {
                subscription = "Free";
            } else if (type == 1 || type == 3 || type == 4 || type == 5 || type == 7) {
                subscription = "Paid";
            } else {
                subscription = "No";
            }
        }
        return subscription;
    }

    /**
     * The Facebook token string becomes a Firebase credential. signInWithCredential then saves it
     * as sign-in type 4 through its "facebook.com" case.
     */
    public final void handleFacebookAccessToken(com.facebook.AccessToken accessToken) {

        signInWithCredential(com.google.firebase.auth.FacebookAuthProvider.getCredential(accessToken.getToken()));
    }

    /**
     * The create button calls signInWithEmailAndPassword, the sign-up path, with the same
     * credentials. When those came from showAuthError they are both "", so that call ends in the
     * empty email and password message.
     */
    public final void showAccountNotExistDialog(final String user_email, final String user_password) {
        hideProgress();

        String title = getResources().getString(R.string.sign_in_dialog_account_not_exist_title);
        String body = getResources().getString(R.string.sign_in_dialog_account_not_exist_message);

        final SimpleDialog dialog = new SimpleDialog(this);
        dialog.showSimple(title, body,
                getResources().getString(R.string.sign_in_dialog_account_not_exist_button_create),
                getResources().getString(R.string.sign_in_dialog_account_not_exist_button_cancel), false);
        dialog.setCallback(new SimpleDialog.DialogCallback() {
            @Override
            public boolean onPositive() {
                signInWithEmailAndPassword(user_email, user_password);
                return false;
            }

            @Override
            public boolean onNegative() {
                return false;
            }
        });
    }

    // Maps Firebase Auth error messages to the matching dialog
    public final void handleAuthError(String error_message, final String user_email,
                                      final String user_password) {
        hideProgress();

        // Each test pairs a case-sensitive contains with an exact match that ignores case. The
        // first matching branch wins, so the order of the branches matters. For example, "The
        // email address is already in use by another account." leads to checkEmailProviders with
        // the email passed in.
        if (error_message != null) {
            if (error_message.contains("The supplied auth credential is malformed or has expired.") || error_message.equalsIgnoreCase("The supplied auth credential is malformed or has expired.")) {

                AppUtils.showWrongAnswerDialog(this, getResources().getString(R.string.l_r_e_i_c));
            } else if (error_message.contains("The email address is badly formatted.") || error_message.equalsIgnoreCase("The email address is badly formatted.")) {

                showErrorMessage(getString(R.string.wrong_email_title), getString(R.string.wrong_email_message));
            } else if (error_message.contains("The password is invalid or the user does not have a password.") || error_message.equalsIgnoreCase("The password is invalid or the user does not have a password.")) {

                showWrongPasswordDialog(user_email);
            } else if (error_message.contains("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.") || error_message.equalsIgnoreCase("An account already exists with the same email address but different sign-in credentials. Sign in using a provider associated with this email address.") ||
                    error_message.contains("The email address is already in use by another account.") || error_message.equalsIgnoreCase("The email address is already in use by another account.") ||
                    error_message.contains("This credential is already associated with a different user account.") || error_message.equalsIgnoreCase("This credential is already associated with a different user account.")) {

                // Three different messages share this branch and all look up the existing provider
                // for the email. From showAuthError the email is "", so the lookup is made with an
                // empty address.
                checkEmailProviders(user_email);
            } else if (error_message.contains("The user account has been disabled by an administrator.") || error_message.equalsIgnoreCase("The user account has been disabled by an administrator.") ||
                    error_message.contains("There is no user record corresponding to this identifier. The user may have been deleted.") || error_message.equalsIgnoreCase("There is no user record corresponding to this identifier. The user may have been deleted.")) {

                showAccountNotExistDialog(user_email, user_password);
            } else if (error_message.contains("We have blocked all requests from this device due to unusual activity. Try again later.") || error_message.equalsIgnoreCase("We have blocked all requests from this device due to unusual activity. Try again later.")) {

                AppUtils.showWrongAnswerDialog(this, getResources().getString(R.string.l_r_e_t_m_r));
            } else if (error_message.contains("The given password is too weak, please choose a stronger password.") || error_message.equalsIgnoreCase("The given password is too weak, please choose a stronger password.")) {

                AppUtils.showWrongAnswerDialog(this, getResources().getString(R.string.l_r_e_w_p));
            } else if (error_message.contains("The email corresponding to this action failed to send as the provided recipient email address is invalid.") || error_message.equalsIgnoreCase("The email corresponding to this action failed to send as the provided recipient email address is invalid.")) {

                AppUtils.showWrongAnswerDialog(this, getResources().getString(R.string.l_r_e_i_c_e));
            } else if (error_message.contains("The API that you are calling is not available on devices without Google Play Services.") || error_message.equalsIgnoreCase("The API that you are calling is not available on devices without Google Play Services.")) {

                AppUtils.showWrongAnswerDialog(this, getResources().getString(R.string.l_r_e_a_n_a));
            } else if (error_message.contains("The user's credential has expired. The user must sign in again.") || error_message.equalsIgnoreCase("The user's credential has expired. The user must sign in again.")) {

                showErrorMessage(getString(R.string.forgot_password_wrong_email_title), getString(R.string.forgot_password_wrong_email_message));
            } else if (error_message.contains("The web operation was canceled by the user") || error_message.equalsIgnoreCase("The web operation was canceled by the user") ||
                    error_message.startsWith(String.valueOf(12501))) {
                // Cancelled by the user: nothing to show
            } else {

                AppUtils.showWrongAnswerDialog(this, getResources().getString(R.string.authentication_unknown_exception_text));
            }
        } else {

            AppUtils.showWrongAnswerDialog(this, getResources().getString(R.string.authentication_unknown_exception_text));
        }
    }

    /**
     * Hides the progress dialog before showing the error, so every validation branch that calls
     * this also ends the progress indicator.
     */
    public final void showErrorMessage(String title, String message) {

        hideProgress();
        AppUtils.showErrorDialog(this, title, message);
    }

    /**
     * Calls the EMAIL_get_provider function with the email and reads an integer "data" from the
     * result to pick the dialog text. An unsuccessful task, a parse error or an unlisted id keeps
     * the default message. The positive button posts ActionEvent(7) with the email.
     */
    public final void checkEmailProviders(final String user_email) {
        initProgressDialog();

        Map<String, Object> sign_in_params = new HashMap<>();
        sign_in_params.put("email", user_email);

        com.google.firebase.functions.FirebaseFunctions
                .getInstance()
                .getHttpsCallable("EMAIL_get_provider")
                .call(sign_in_params)
                .addOnCompleteListener(new OnCompleteListener<HttpsCallableResult>() {
                    @Override
                    public void onComplete(Task<HttpsCallableResult> task) {
                        hideProgress();

                        String title = getString(R.string.email_already_in_use_title);
                        String body = getString(R.string.email_already_in_use_message);

                        if (task.isSuccessful()) {
                            try {

                                JSONObject json = new JSONObject(task.getResult().getData().toString());

                                int provider_id = json.getInt("data");

                                // These ids are not the sign-in types that saveLoginProvider
                                // stores. Here 9 is Microsoft, 8 is Yahoo and 1 selects the
                                // forgot-password text, while the stored type 1 is Microsoft.
                                if (provider_id == 3) {
                                    body = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_google));
                                } else if (provider_id == 4) {
                                    body = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_facebook));
                                } else if (provider_id == 7) {
                                    body = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_apple));
                                } else if (provider_id == 1) {
                                    body = getResources().getString(R.string.email_already_in_use_message_3, getString(R.string.forgot_password_title));
                                } else if (provider_id == 6) {
                                    body = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_github));
                                } else if (provider_id == 5) {
                                    body = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_twitter));
                                } else if (provider_id == 9) {
                                    body = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_microsoft));
                                } else if (provider_id == 8) {
                                    body = getResources().getString(R.string.email_already_in_use_message_2, getString(R.string.sign_in_provider_yahoo));
                                }

                            } catch (Exception e) {

                            }
                        }

                        final SimpleDialog dialog = new SimpleDialog(BaseSignInActivity.this);
                        dialog.showSimple(title, body,
                                getResources().getString(R.string.go_to_login_button),
                                getResources().getString(R.string.dialog_button_ok_text), false);
                        dialog.setCallback(new SimpleDialog.DialogCallback() {
                            @Override
                            public boolean onPositive() {

                                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(7, user_email));

                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                return false;
                            }
                        });

                    }
                })
                .addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        hideProgress();

                        String title_ = getResources().getString(R.string.email_already_in_use_title);
                        String body_ = getResources().getString(R.string.email_already_in_use_message);

                        final SimpleDialog dialog = new SimpleDialog(BaseSignInActivity.this);
                        dialog.showSimple(title_, body_,
                                getResources().getString(R.string.go_to_login_button),
                                getResources().getString(R.string.dialog_button_ok_text), false);
                        dialog.setCallback(new SimpleDialog.DialogCallback() {
                            @Override
                            public boolean onPositive() {

                                org.greenrobot.eventbus.EventBus.getDefault().post(new ActionEvent(7, user_email));

                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                return false;
                            }
                        });

                    }
                });

    }

    public void hideProgress() {
        // Does nothing while the activity is finishing, so dismissing cannot touch an activity
        // that is being torn down.
        if (progressDialog != null && !isFinishing()) {

            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("fefrefe", "hide progress");
            progressDialog.dismiss();
        }
    }

    public final void ensureAnalytics() {
        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(this);
        }
    }

    /**
     * synchronized so that two first calls racing on different threads still create only one
     * queue.
     */
    private static synchronized com.android.volley.RequestQueue getSharedRequestQueue(Context context) {
        if (sharedRequestQueue == null) {
            sharedRequestQueue = com.android.volley.toolbox.Volley.newRequestQueue(context.getApplicationContext());
        }
        return sharedRequestQueue;
    }

    /**
     * Stores the account type, then prepares the Google client, auth and the Facebook callback. It
     * must run before signInWithGoogle or signInWithFacebook for their results to be handled.
     */
    public void initSignInProviders(int account_type) {

        loginMethod = account_type;
        initGoogleSignIn();
        initAuth();
        registerFacebookCallback();
    }

    public void scheduleDashboardLog() {
        // new Handler() uses the calling thread's Looper, so the app_dashboard event is logged
        // about 1000 ms later on that thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ensureAnalytics();
                analytics.logEvent("app_dashboard", null);
            }
        }, 1000);
    }

    public abstract void onSignOutUi();

    /**
     * Shows the error dialog without hiding the progress dialog. The only shown caller, the
     * account-exists dialog, has already hidden it.
     */
    public final void showAccountDeleteError() {

        AppUtils.showErrorDialog(this,
                getResources().getString(R.string.d_t_a_e_t),
                getResources().getString(R.string.d_t_a_e_c));
    }

    public abstract void onSignInResult(String message);

    public void refreshSignInUi() {}

    /**
     * Passes empty strings as credentials, so a dialog that reuses them, such as the
     * wrong-password event, receives "".
     */
    public final void showAuthError(String error_message) {
        handleAuthError(error_message, "", "");
    }

    /**
     * Hook for the screen that follows the age step; only the start screen and the dashboard
     * show one.
     */
    public void onAccountReady() {
    }

    /**
     * Same as signInWithGoogle; account_type becomes loginMethod there.
     */
    public void launchGoogleSignIn(int account_type) {
        signInWithGoogle(account_type);
    }

    /**
     * True while a Firebase user is signed in (not a purchase check).
     */
    public boolean isSubscribed() {
        return isUserSignedIn();
    }

    /**
     * Same answer as isSubscribed: both only report isUserSignedIn.
     */
    public boolean isLoggedIn() {
        return isUserSignedIn();
    }

    /**
     * Records flowers earned outside a game screen; game screens count them themselves.
     */
    public void addFlowers(int flowers) {
        logEarnVirtualCurrency(flowers);
    }

    public void logChallengeProgress(int on_language_id, int nrTries) {
        logDailyChallengeCompleted(on_language_id, nrTries);
    }

    public void showTopicHeader(int what_course, String what_topic, String what_subTopic, String what_game) {
        // Only logs select_content with the same four arguments.
        logSelectContent(what_course, what_topic, what_subTopic, what_game);
    }
}
