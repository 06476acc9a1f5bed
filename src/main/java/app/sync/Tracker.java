/*
 * Moves a signed-in user's learning data between the local SQLite databases and the Firebase
 * Realtime Database tree under v1/users/<id>. After sign-in, checkNewUser decides whether the
 * account counts as new and passes that to handleLogin. handleLogin then does one of three things:
 * merges the guest database into the account (migrateGuestData), copies only the guest course list
 * (restoreCourses), or switches databases and syncs an existing account. The upload helpers
 * overwrite earnings, hints and settings with updateChildren. addEarnings and uploadUserHints
 * instead add deltas in transactions and then take the committed amount off the locally kept
 * temporary totals. Most writes need both a current Firebase user and AppUtils.canShowOffer to be
 * true, while switchUserDatabase acts only when it is false.
 */
package app.sync;

import app.dashboard3.BaseSignInActivity;
import app.database.BaseDatabase;
import app.database.ChallengeDatabase;
import app.database.LanguageUserDatabase;
import app.dialog.SimpleDialog;
import app.events.CourseEvent;
import app.model4.GameSettings;
import app.progress.BeeEarnings;
import app.progress.HintsManager;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.ConfigFactory;

import android.content.Context;
import android.content.res.Resources;

import com.norvotix.french6000.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Relies on members of ProgressSync: holder, whose callback receives onResult(false) at several
 * exits, plus loginAndSync, uploadSettings, uploadSelectedCourses, downloadUserSettings,
 * hasSavedProgress and startDailyUpload.
 */
public class Tracker extends ProgressSync {

    public Tracker() {
    }

    /**
     * Nothing happens unless the guest file languages_user_data.db exists in the app's database
     * folder. The tocken argument is the user document id supplied by checkNewUser. Any exception
     * thrown along the way is caught at the end, so the steps after the failing one are skipped.
     */
    public final void handleLogin(Context context, String tocken, boolean isNewUser, int finalSignInMethod) {
        try {
            // getDatabasePath yields a path inside the app's database directory. Only its parent
            // folder is used, so a database named "A" never has to exist.
            String databasePath = context.getDatabasePath("A").getParent();
            if (new File(databasePath +
                    "//languages_user_data.db").exists()) {
                // For a new account, the four social earning counters are zeroed before any guest
                // data is handled.
                if (isNewUser) {
                    AppPreferences.setFbLikeEarning(context, 0);
                    AppPreferences.setFbShareEarning(context, 0);
                    AppPreferences.setInsFollowEarning(context, 0);
                    AppPreferences.setInsShareEarning(context, 0);
                    LanguageUserDatabase.getUserInstance(context);

                    // If guest progress exists, a separate app that still has old data to upload
                    // migrates at once; every other case asks the user in a dialog. If there is no
                    // saved progress, only the course list is copied.
                    if (hasSavedProgress(context)) {
                        if (AppUtils.isSeparateApp(context) && AppPreferences.isNeedUploadOldAppData(context)) {
                            migrateGuestData(context, tocken, finalSignInMethod);
                        } else {
                            AppPreferences.setDialogPriority(context, true);
                            SimpleDialog ad = new SimpleDialog(context);

                            Resources res = context.getResources();
                            ad.showSimple(res.getString(R.string.firebase_synchronization_dialog_title),
                                    res.getString(R.string.firebase_synchronization_dialog_message),
                                    res.getString(R.string.button_no),
                                    res.getString(R.string.button_yes), true);

                            // onPositive keeps only the guest course list; onNegative merges every
                            // guest table into the account. Both handlers return false.
                            ad.setCallback(new SimpleDialog.DialogCallback() {
                                @Override
                                public boolean onPositive() {
                                    // Hints are uploaded as the configured defaults here, not as
                                    // the guest's counts.
                                    restoreCourses(context, tocken);
                                    return false;
                                }

                                @Override
                                public boolean onNegative() {
                                    migrateGuestData(context, tocken, finalSignInMethod);
                                    return false;
                                }
                            });

                        }
                    }
                    else {
                        restoreCourses(context, tocken);
                    }
                } else {
                    // Existing account. Sign-in methods 1 and 4 call applyPurchaseState(context,
                    // false) first; the other methods skip that call.
                    if (finalSignInMethod == 1 || finalSignInMethod == 4) {
                        AppUtils.applyPurchaseState(context, false);
                    }

                    // Takes effect only while canShowOffer is false; see switchUserDatabase.
                    switchUserDatabase(context, tocken);

                    // Age is uploaded only when it is positive. Key "ua" is not in
                    // COURSE_SETTINGS, so it lands at cg/ua/st.
                    if (AppPreferences.getUserAge(context) > 0) {
                        uploadSetting(context, "ua", AppPreferences.getUserAge(context));
                    }

                    // The hot offer and the cached "ac" and "tr" timestamps are reset to 0 before
                    // loginAndSync runs. insertCurrentNativeLanguage later writes the "tr"
                    // timestamp from the server value.
                    AppPreferences.setHotOffer(context, 0L);
                    new StringBuilder().append("login 1: ").append(finalSignInMethod);
                    AppPreferences.setCnlTimestamp(context, "ac", 0L);
                    AppPreferences.setCnlTimestamp(context, "tr", 0L);
                    loginAndSync(context, finalSignInMethod);

                    // Only sign-in method 4 also logs an event, built from two string resources.
                    if (finalSignInMethod == 4) {
                        AppUtils.logEvent(context, 2, 12, 0, context.getString(R.string.d_s_t_t), context.getString(R.string.d_s_t_m));
                    }
                }
            }
        } catch (Exception e) {
            new StringBuilder().append(" ").append(e.getMessage());
        }
    }

    /**
     * The context is cast to BaseSignInActivity, so it must be one. With an SDK version value of
     * 0, the only effect is onResult(false). With no current user, nothing happens and no callback
     * fires.
     */
    public void checkNewUser(final Context mContext, boolean newUser, final int signInMethod) {
        if (AppUtils.getSdkVersionValue(mContext) != 0) {
            final FirebaseUser cAuth = ((BaseSignInActivity) mContext).getCurrentUser();
            if ((cAuth != null)) {
                new StringBuilder().append("isNewUser: ").append(newUser).append(" ").append(signInMethod).append(" ").append(AppUtils.getUserDocId(cAuth));

                // A server read decides newness only when the account is not new and no old-app
                // upload is pending. Otherwise the user is handled as new without a read. Example:
                // newUser=false in a separate app with a pending upload goes to the else branch
                // and is treated as new, and with saved progress handleLogin then runs
                // migrateGuestData.
                if (!newUser && (!AppUtils.isSeparateApp(mContext) || !AppPreferences.isNeedUploadOldAppData(mContext))) {

                    Query initField = FirebaseDatabase.getInstance()
                            .getReference("v1").child("users")
                            .child(AppUtils.getUserDocId(cAuth)).child("is").child("cc");

                    // A single-value read, so the listener fires once and is then removed.
                    initField.orderByKey().addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new StringBuilder().append("getUserSettings: onCancelled ").append(databaseError.getCode()).append(" ").append(databaseError.getMessage());
                            // On a failed read, handleLogin is never called; only the callback
                            // receives false.
                            if (holder != null && holder.callback != null)
                                holder.callback.onResult(false);

                        }

                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            new StringBuilder().append("isNewUser: check ").append(dataSnapshot.getValue() == null);
                            // The user counts as new only when the snapshot at users/<id>/is/cc
                            // has getValue() == null.
                            handleLogin(mContext, AppUtils.getUserDocId(cAuth), dataSnapshot.getValue() == null, signInMethod);
                        }
                    });
                } else {
                    // Forced new-user path, so handleLogin takes its guest-data branch.
                    handleLogin(mContext, AppUtils.getUserDocId(cAuth), true, signInMethod);
                }
            }
        } else {
            // Both holder and its callback are checked for null before use.
            if (holder != null && holder.callback != null)
                holder.callback.onResult(false);
        }
    }

    /**
     * Writes nativeId to is/cc/tr/id and the server time to is/cc/tr/ed in one multi-path update,
     * then reads is/cc back. ServerValue.TIMESTAMP is a placeholder the server replaces, so the
     * read-back is how the real value reaches the local "tr" timestamp.
     */
    public void insertCurrentNativeLanguage(final Context context, final int nativeId) {
        final FirebaseUser cAuth = ((BaseSignInActivity) context).getCurrentUser();
        if ((cAuth != null) && AppUtils.canShowOffer(context)) {
            new StringBuilder().append("insertCurrentNativeLanguage: ").append(nativeId);
            final FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference initField = database
                    .getReference("v1").child("users")
                    .child(AppUtils.getUserDocId(cAuth)).child("is").child("cc");

            Map<String, Object> lastTopic = new HashMap<>();

            lastTopic.put("/tr/id/", nativeId);
            lastTopic.put("/tr/ed/", ServerValue.TIMESTAMP);
            // The read-back runs on completion whether the update succeeded or failed.
            initField.updateChildren(lastTopic).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    database.getReference("v1").child("users").child(AppUtils.getUserDocId(cAuth)).child("is").child("cc").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // canShowOffer is checked again when the read returns, and nothing is
                            // cached if the node or its tr child is empty.
                            if (AppUtils.canShowOffer(context) && (dataSnapshot.getValue() != null)) {
                                if (dataSnapshot.child("tr").getValue() != null) {
                                    // The ed value is converted to text and parsed as a long. For
                                    // example, a stored 12345 is cached as 12345L.
                                    long testingDate = Long.parseLong(String.valueOf(dataSnapshot.child("tr").child("ed").getValue()));
                                    AppPreferences.setCnlTimestamp(context, "tr", testingDate);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            new StringBuilder().append("getUserSettings: onCancelled ").append(databaseError.getCode()).append(" ").append(databaseError.getMessage());
                        }
                    });
                }
            });


        }
    }

    /**
     * Settings and the language id are captured before switchUserDatabase runs. They are written
     * back into the account's global and per-course settings further down.
     */
    public final void migrateGuestData(final Context context, String token, int signInMethod) {
        GameSettings settings = AppPreferences.getSettingsForCurrentUser(context);
        int currentLanguageId = AppUtils.getLanguageId2(context);

        switchUserDatabase(context, token);
        // Attaching the guest file under the alias languages_user_data lets INSERT ... SELECT copy
        // rows between the two files. userSettings is dropped rather than copied. SELECT * needs
        // each table's column order to match in both schemas. The detach must come after the last
        // copy.
        BaseDatabase instanceSrc = LanguageUserDatabase.getUserInstance(context);
        instanceSrc.attachDatabase(context, "languages_user_data");
        instanceSrc.execute("DROP TABLE userSettings");
        instanceSrc.execute("INSERT INTO Notifications SELECT * FROM languages_user_data.Notifications");
        instanceSrc.execute("INSERT INTO alphabetWordsState SELECT * FROM languages_user_data.alphabetWordsState");
        instanceSrc.execute("INSERT INTO alphabetWrongExceptions SELECT * FROM languages_user_data.alphabetWrongExceptions");
        instanceSrc.execute("INSERT INTO progressAbc SELECT * FROM languages_user_data.progressAbc");
        instanceSrc.execute("INSERT INTO progressWords SELECT * FROM languages_user_data.progressWords");
        instanceSrc.execute("INSERT INTO progressPhrases SELECT * FROM languages_user_data.progressPhrases");
        instanceSrc.execute("INSERT INTO levelProgress SELECT * FROM languages_user_data.levelProgress");
        instanceSrc.execute("INSERT INTO totalProgress SELECT * FROM languages_user_data.totalProgress");
        instanceSrc.execute("INSERT INTO earnings SELECT * FROM languages_user_data.earnings");
        instanceSrc.execute("INSERT INTO hints SELECT * FROM languages_user_data.hints");
        instanceSrc.execute("INSERT INTO Courses SELECT * FROM languages_user_data.Courses");
        instanceSrc.execute("INSERT INTO inAppDuration SELECT * FROM languages_user_data.inAppDuration");
        instanceSrc.detachDatabase(context, "languages_user_data");

        // remove offline data and keep only current course
        BaseDatabase dbfile = LanguageUserDatabase.getSharedInstance(context);
        // Notifications are left untouched in the shared database. Courses keeps only the current
        // language's rows. Example: with currentLanguageId 3, rows with LanguageID 3 stay and all
        // others are deleted.
        dbfile.execute("DELETE FROM alphabetWordsState");
        dbfile.execute("DELETE FROM alphabetWrongExceptions");
        dbfile.execute("DELETE FROM progressAbc");
        dbfile.execute("DELETE FROM progressWords");
        dbfile.execute("DELETE FROM progressPhrases");
        dbfile.execute("DELETE FROM levelProgress");
        dbfile.execute("DELETE FROM totalProgress");
        dbfile.execute("DELETE FROM earnings");
        dbfile.execute("DELETE FROM hints");
        dbfile.execute("DELETE FROM Courses where LanguageID != " + currentLanguageId);
        dbfile.execute("DELETE FROM inAppDuration");

        // update local settings
        AppPreferences.saveGlobalSetting(context, "so", 1);
        // Global settings apply to every course. The scene settings below are stored under
        // currentLanguageId only, with values taken from the settings captured before the switch.
        AppPreferences.saveGlobalSetting(context, "sr", settings.getSrSetting());
        AppPreferences.saveGlobalSetting(context, "ch", settings.getChSetting());

        AppPreferences.saveSceneSetting(context, currentLanguageId, "la", settings.getLaSetting());
        AppPreferences.saveSceneSetting(context, currentLanguageId, "js", settings.getJsSetting());
        AppPreferences.saveSceneSetting(context, currentLanguageId, "sm", settings.getSmSetting());
        AppPreferences.saveSceneSetting(context, currentLanguageId, "tr", settings.getTrSetting(context));
        AppPreferences.saveSceneSetting(context, currentLanguageId, "kb", settings.getKbSetting());

        AppPreferences.saveGlobalSetting(context, "fs", settings.getFsSetting());
        AppPreferences.saveGlobalSetting(context, "dp", settings.getDpSetting());


        // A separate app with a pending upload does not upload directly. Guest flowers, entry [1]
        // of each earnings array for apps 1 to 3, and hints go into the temporary totals instead.
        // addEarnings and uploadUserHints reduce those totals after a commit. Each hint type takes
        // the larger of default and guest: defaults [3,3] with guest [1,5] add 3 and 5.
        if (AppUtils.isSeparateApp(context) && AppPreferences.isNeedUploadOldAppData(context)){
            BeeEarnings earning = new BeeEarnings();
            int guestFreeFlowers = AppPreferences.getFlowersLanguages(context);
            int guestFreeBeesA = earning.getCourseAppEarnings(context, currentLanguageId, 1)[1];
            int guestFreeBeesB = earning.getCourseAppEarnings(context, currentLanguageId, 2)[1];
            int guestFreeBeesC = earning.getCourseAppEarnings(context, currentLanguageId, 3)[1];

            AppPreferences.addTempFlowers(context, guestFreeFlowers);
            // Only positive bee counts are added; 0 or less adds nothing for that app.
            if (guestFreeBeesA > 0) {
                AppPreferences.addTempBees(context, currentLanguageId, 1, guestFreeBeesA);
            }
            if (guestFreeBeesB > 0) {
                AppPreferences.addTempBees(context, currentLanguageId, 2, guestFreeBeesB);
            }
            if (guestFreeBeesC > 0) {
                AppPreferences.addTempBees(context, currentLanguageId, 3, guestFreeBeesC);
            }

            int[] defaultHints = new ConfigFactory().getDefaultHints(context);
            int[] guestHints = new HintsManager().loadHints(context);

            AppPreferences.addTempHints(context, 1, Math.max(defaultHints[0], guestHints[0]));
            AppPreferences.addTempHints(context, 2, Math.max(defaultHints[1], guestHints[1]));
        }else {
            // Otherwise the guest flower count becomes the account's flower count, and then
            // earnings and the guest's current hint counts are overwritten on the server.
            AppPreferences.setFlowers(context, AppPreferences.getFlowersLanguages(context));
            uploadEarnings(context);
            int[] hints = new HintsManager().loadHints(context);
            uploadHints(context, hints[0], hints[1]);
        }

        // The guest flower count is cleared after both branches have read it. The uploads and
        // loginAndSync that follow therefore see the account state.
        AppPreferences.clearFlowersLanguages(context);
        uploadUserAppSettings(context);
        uploadSettings(context);
        loginAndSync(context, signInMethod);

        if (context instanceof BaseSignInActivity) {
            ((BaseSignInActivity) context).logSignUp();
        }

        // quotes are doubled so the id stays a single SQL string literal
        ChallengeDatabase.getInstance(context).execSql("update progress set userID = '" + String.valueOf(token).replace("'", "''") + "', sync = 0 where userID = 'languages_user_data'");
        // The pending flag is cleared only after every step above has returned. Later logins of a
        // non-new user then reach the server check in checkNewUser.
        AppPreferences.setNeedUploadOldAppData(context, false);
    }

    /**
     * Replaces the account database's Courses table with the guest's copy and leaves the other
     * account tables as they are. It then uploads default hint counts and the settings, and
     * downloads the server's user settings.
     */
    public final void restoreCourses(Context context, String tocken) {
        switchUserDatabase(context, tocken);
        int[] defaultValue = new ConfigFactory().getDefaultHints(context);

        BaseDatabase instance = LanguageUserDatabase.getUserInstance(context);
        instance.attachDatabase(context, "languages_user_data");
        // The delete runs first, so the copy replaces the course rows instead of adding to them.
        instance.execute("DELETE FROM Courses");
        instance.execute("INSERT INTO Courses SELECT * FROM languages_user_data.Courses");
        instance.detachDatabase(context, "languages_user_data");

        uploadHints(context, defaultValue[0], defaultValue[1]);
        uploadUserAppSettings(context);
        uploadSettings(context);
        downloadUserSettings(context);

        if (context instanceof BaseSignInActivity) {
            ((BaseSignInActivity) context).logSignUp();
        }
    }

    /**
     * Sets bo/fh/1 and bo/fh/2 to 0. The need-reset flag is cleared only after a successful write,
     * so a failed write leaves it set. resetFreeHints runs locally in every case, even when no
     * user is signed in.
     */
    public void resetFirebaseHints(final Context context) {
        final FirebaseUser cAuth = ((BaseSignInActivity) context).getCurrentUser();
        if ((cAuth != null) && AppUtils.canShowOffer(context)) {
            DatabaseReference initField = FirebaseDatabase.getInstance()
                    .getReference("v1").child("users")
                    .child(AppUtils.getUserDocId(cAuth)).child("bo").child("fh");

            Map<String, Object> lastTopic = new HashMap<>();
            lastTopic.put("/1/", 0);
            lastTopic.put("/2/", 0);

            initField.updateChildren(lastTopic).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    AppPreferences.setNeedResetFreeHints(context, false);
                }});
        }
        AppPreferences.resetFreeHints(context);

    }

    /**
     * Runs only when canShowOffer is false. Cached user database instances are released before
     * tocken is stored as the current user database, and user access is then set.
     */
    public final void switchUserDatabase(Context context, String tocken){
        if (!AppUtils.canShowOffer(context)) {
            LanguageUserDatabase.getUserInstance(context).releaseInstances();
            AppPreferences.setCurrentUserDb(context, tocken);
            AppPreferences.setUserAccess(context);
        }
    }

    /**
     * Plain overwrites, unlike addEarnings, which adds a delta. The flower total goes to ea/fl,
     * then each earning record gets its own update at ex/<course>/<app>/be. No write is awaited or
     * checked.
     */
    public final void uploadEarnings(Context context) {
        FirebaseUser cAuth = ((BaseSignInActivity) context).getCurrentUser();
        if ((cAuth != null) && AppUtils.canShowOffer(context)) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            DatabaseReference initField = database
                    .getReference("v1").child("users").child(AppUtils.getUserDocId(cAuth)).child("ea");

            Map<String, Object> flowers = new HashMap<>();
            flowers.put("/fl/", AppPreferences.getFlowers(context));
            initField.updateChildren(flowers);

            initField = database.getReference("v1").child("users").child(AppUtils.getUserDocId(cAuth)).child("ex");
            BeeEarnings beeEarnings = new BeeEarnings();

            for (BeeEarnings.EarningRecord earning: beeEarnings.getEarnings(context)) {
                new StringBuilder().append(earning.getBees()).append(" ").append(earning.getAppId());
                flowers = new HashMap<>();
                // Example: course 3, app 2 and 10 bees write 10 at ex/3/2/be.
                flowers.put("/" + earning.getCourseId() + "/" + earning.getAppId() + "/be/", earning.getBees());
                initField.updateChildren(flowers);
            }
        }
    }

    /**
     * Overwrites bo/hi/1 with freeA and bo/hi/2 with freeB in one update, whatever the server held
     * before.
     */
    public final void uploadHints(Context context, int freeA, int freeB) {
        FirebaseUser cAuth = ((BaseSignInActivity) context).getCurrentUser();
        if ((cAuth != null) && AppUtils.canShowOffer(context)) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            new StringBuilder().append("updateHints 1 ").append(freeA);
            new StringBuilder().append("updateHints 2 ").append(freeB);
            DatabaseReference initField = database.getReference("v1").child("users").child(AppUtils.getUserDocId(cAuth)).child("bo").child("hi");

            Map<String, Object> lastTopic = new HashMap<>();
            lastTopic.put("/1/", freeA);
            lastTopic.put("/2/", freeB);

            initField.updateChildren(lastTopic);
        }
    }

    /**
     * Runs only when canShowOffer is true; the callees check for a user themselves. It uploads the
     * selected courses, the current course id and the native language index. It then reports
     * onResult(false) and posts CourseEvent(1) without waiting for those asynchronous writes to
     * finish.
     */
    public final void uploadUserAppSettings(Context context) {
        new StringBuilder().append("uploadUserAppSettingsToFireBase ").append(AppUtils.canShowOffer(context));
        if (AppUtils.canShowOffer(context)) {
            uploadSelectedCourses(context);
            new CourseSyncTask(context).insertCurrentCourseId(context, AppUtils.getLanguageId2(context));

            insertCurrentNativeLanguage(context, AppUtils.getCurrentIndex(context));

            if (holder != null && holder.callback != null)
                holder.callback.onResult(false);

            EventBus.getDefault().post(new CourseEvent(1));
        }
    }

    /**
     * Adds flowers to ea/fl and bees to ex/<course>/<app>/be in two separate transactions.
     * doTransaction can be rerun if the server value changes meanwhile, and each run starts again
     * from the current value. Deltas may be negative and results never go below 0: stored 5 with
     * bees -8 gives max(-3, 0) = 0.
     */
    public void addEarnings(Context context, final int courseId, final int appId, int flowers, int bees){
        FirebaseUser cAuth = ((BaseSignInActivity) context).getCurrentUser();
        if ((cAuth != null) && AppUtils.canShowOffer(context)) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();

            for (int i = 0; i < 2; i++) {
                // Pass 0 handles flowers and pass 1 handles bees; the path differs by type.
                final String type = (i == 0 ? "fl" : "be");
                final int value = (i == 0 ? flowers : bees);

                DatabaseReference ref = (type.equalsIgnoreCase("fl") ?
                        database.getReference("v1").child("users").child(AppUtils.getUserDocId(cAuth)).child("ea").child(type)
                        : database.getReference("v1").child("users").child(AppUtils.getUserDocId(cAuth)).child("ex").child(String.valueOf(courseId)).child(String.valueOf(appId)).child("be"));

                ref.runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData mutableData) {
                        new StringBuilder().append(type).append(" doTransaction: mutableDataEarnings ").append(mutableData.toString());
                        int lastValue = 0;
                        int newValue;
                        if (mutableData.getValue() != null) {
                            // The stored value is read through its text form, so it must be a
                            // whole number.
                            lastValue = Integer.parseInt(String.valueOf(mutableData.getValue()));
                            new StringBuilder().append(type).append(" doTransaction: lastValue ").append(lastValue).append(" ").append(value);
                        }
                        newValue = Math.max(lastValue + value, 0);
                        mutableData.setValue(newValue);

                        return Transaction.success(mutableData);
                    }

                    @Override
                    public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                        if (committed) {
                            if (AppUtils.canShowOffer(context)) {
                                if (type.equalsIgnoreCase("fl")) {
                                    // After a commit, the same amount comes off the temporary
                                    // flower total. value > 0 ? -value : Math.abs(value) gives -5
                                    // for 5 and 5 for -5, which is always -value. The full delta
                                    // is removed even when the server result was clamped at 0.
                                    AppPreferences.addTempFlowers(context, value > 0 ? -value : Math.abs(value));
                                } else {
                                    // Bees subtract the delta from the temporary total for this
                                    // course and app.
                                    AppPreferences.addTempBees(context, courseId, appId, -value);
                                }
                            }
                        } else if (databaseError != null) {
                            new StringBuilder().append(type).append(" doTransaction: databaseError ").append(databaseError.getMessage());
                        }
                    }
                });
            }
        }
    }

    /**
     * Adds freeA to bo/hi/1 and freeB to bo/hi/2 in transactions, skipping any type whose delta is
     * 0. Local hint counts are loaded once before either transaction starts.
     */
    public void uploadUserHints(final Context context, final int freeA, final int freeB) {
        FirebaseUser cAuth = ((BaseSignInActivity) context).getCurrentUser();
        if ((cAuth != null) && AppUtils.canShowOffer(context)) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            final int[] restored = new HintsManager().loadHints(context);

            for (int i = 0; i < 2; i++) {
                // True unless this pass's delta is 0. For example, freeA 0 and freeB 2 run only
                // the type 2 transaction.
                if (!(i == 0 && freeA == 0 || i == 1 && freeB == 0)) {
                    final int type = i == 0 ? 1 : 2;
                    final int value = i == 0 ? freeA : freeB;
                    new StringBuilder().append("uploadUserHints ").append(type).append(" ").append(value);

                    database.getReference("v1").child("users").child(AppUtils.getUserDocId(cAuth)).child("bo")
                            .child("hi")
                            .child(String.valueOf(type)).runTransaction(new Transaction.Handler() {
                        @Override
                        public Transaction.Result doTransaction(MutableData mutableData) {
                            new StringBuilder().append(type).append(" doTransaction: mutableDataHints ").append(mutableData.toString());
                            int lastValue = 0;
                            int newValue = 0;
                            // An existing node gets lastValue plus the delta, with no lower clamp.
                            // An empty node is set to the locally loaded count and the delta is
                            // ignored. Example: server 4 with freeA 2 gives 6; an empty node with
                            // loaded hints [7,1] gives 7 for type 1.
                            if (mutableData.getValue() != null) {
                                lastValue = Integer.parseInt(String.valueOf(mutableData.getValue()));
                                newValue = lastValue + value;
                            } else {
                                if (type == 1)
                                    newValue = restored[0];
                                else
                                    newValue = restored[1];
                            }
                            new StringBuilder().append(type).append(" doTransaction: lastValue ").append(lastValue).append(" ").append(value).append(" newValue: ").append(newValue);
                            mutableData.setValue(newValue);

                            return Transaction.success(mutableData);
                        }

                        @Override
                        public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                            if (committed) {
                                if (AppUtils.canShowOffer(context)) {
                                    new StringBuilder().append(type).append(" onComplete: value ").append(value);
                                    // Takes -value off the temporary hints for this type, the same
                                    // negation as in addEarnings.
                                    AppPreferences.addTempHints(context, type, value > 0 ? -value : Math.abs(value));
                                }
                            } else if (databaseError != null) {
                                new StringBuilder().append(type).append(" doTransaction: databaseError ").append(databaseError.getMessage());
                            }
                        }
                    });
                }
            }
        }
    }

    /*
     * One user setting to v1/users/<id>/cg, in the shape the settings download reads:
     * cg/<key>/st for the shared settings, cg/<key>/<course>/st for the per-course ones, and the
     * reminder ("rs", "t") under cg/go/<course>. Each write also stamps "ed" with the server time.
     * Nothing is written without a signed-in user or while uploads are off.
     */

    public static final java.util.List<String> COURSE_SETTINGS = java.util.Arrays.asList("go", "la", "js", "sm", "tr", "kb", "sf", "ir");

    /**
     * Uses the FirebaseAuth user rather than the activity's, so any non-null Context works.
     * Example with course 3: "la" writes cg/la/3/st and cg/la/3/ed; "ua" writes cg/ua/st and
     * cg/ua/ed; "t" writes cg/go/3/t and cg/go/3/ed.
     */
    public final void uploadSetting(Context context, String key, Object value) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (context == null || user == null || !AppUtils.canShowOffer(context)) return;
        // The course is read when the call is made, so a setting is filed under whichever course
        // is current at that moment.
        String course = String.valueOf(AppUtils.getLanguageId2(context));
        DatabaseReference ref = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(user)).child("cg");
        Map<String, Object> update = new HashMap<>();
        if (key.equals("rs") || key.equals("t")) {
            ref = ref.child("go").child(course);
            update.put(key, value);
        } else {
            // Only keys other than "rs" and "t" reach this branch. A key in COURSE_SETTINGS gets a
            // course level; any other key is stored directly under cg.
            ref = COURSE_SETTINGS.contains(key) ? ref.child(key).child(course) : ref.child(key);
            update.put("st", value);
        }
        update.put("ed", ServerValue.TIMESTAMP);
        ref.updateChildren(update);
    }

    public void trackSetting(Context context, String key, int value) {
        uploadSetting(context, key, value);
    }

    /**
     * The array is uploaded as a list of Integer values; a null array becomes an empty list.
     */
    public void trackSetting(Context context, String key, int[] value) {
        ArrayList<Integer> list = new ArrayList<>();
        if (value != null) for (int v : value) list.add(v);
        uploadSetting(context, key, list);
    }

    /**
     * Same path rules as uploadSetting, so an event key outside COURSE_SETTINGS lands at
     * cg/<key>/st.
     */
    public void logEvent(Context context, String key, int value) {
        uploadSetting(context, key, value);
    }

    /**
     * The float goes to uploadSetting unchanged.
     */
    public void logValue(Context context, String key, float value) {
        uploadSetting(context, key, value);
    }

    /**
     * "ct" is not in COURSE_SETTINGS, so the country is stored at cg/ct/st for all courses.
     */
    public void updateCountry(Context context, String country) {
        uploadSetting(context, "ct", country);
    }

    /**
     * Units per session for a whole course (cg/ir/<course>/st).
     */
    public void syncUnitsPerSession(Context context, String key, int value) {
        // Only keys listed in COURSE_SETTINGS get a course level; any other key ends up at
        // cg/<key>/st.
        uploadSetting(context, key, value);
    }

    /**
     * Units per session for one part of a course: cg/<key>/<course>/<app>/<type>/st.
     */
    public void syncCourseUnitsPerSession(Context context, String key, int appId, int typeId, int value) {
        // Same guards as uploadSetting. Example: key "ir", course 3, appId 2, typeId 1 writes st
        // and ed under cg/ir/3/2/1.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (context == null || user == null || !AppUtils.canShowOffer(context)) return;
        Map<String, Object> update = new HashMap<>();
        update.put("st", value);
        update.put("ed", ServerValue.TIMESTAMP);
        FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(user)).child("cg")
                .child(key).child(String.valueOf(AppUtils.getLanguageId2(context))).child(String.valueOf(appId)).child(String.valueOf(typeId))
                .updateChildren(update);
    }

    public void updateReviewSetting(Context context, String key, int appId, int kind, int value) {
        // kind fills the type level of the path.
        syncCourseUnitsPerSession(context, key, appId, kind, value);
    }

    /**
     * Uploads the course's study days (an/gd) in the background.
     */
    public void uploadCourseDurations(Context context, int courseId) {
        // Unlike the other uploads, this needs only a signed-in user; canShowOffer is not checked
        // here.
        if (context != null && FirebaseAuth.getInstance().getCurrentUser() != null) {
            startDailyUpload(context, courseId);
        }
    }
}
