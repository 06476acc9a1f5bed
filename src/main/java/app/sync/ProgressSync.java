/*
 * Keeps a signed-in user's learning data in step between the local database and preferences and
 * the user's node under "v1/users" in the realtime database. Download methods read course
 * progress, study days and settings, each filtered by an "ed" server stamp kept per section in
 * AppPreferences, and write what they find locally. Upload methods send local values back together
 * with a fresh server stamp. loginAndSync and startSync chain these steps after sign-in. Methods
 * that need the user cast their Context to BaseSignInActivity, so callers must pass such an
 * activity.
 */
package app.sync;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.arrays.IntArrays;
import app.events.CourseEvent;
import app.dashboard3.BaseSignInActivity;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.events.ActionEvent;
import app.model4.GameSettings;
import app.progress.StreakTask;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ReferralManager;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import com.google.firebase.auth.FirebaseUser;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

/**
 * Synchronizes the user's progress and settings with the realtime database.
 */

public abstract class ProgressSync {
    /**
     * Created lazily by getHolder. loginAndSync reads this field directly and skips the callback
     * when the field or its callback is null.
     */
    public ListenerHolder holder;

    /**
     * Returns the existing holder, or creates one and keeps it, so setCallback never writes into a
     * null holder.
     */
    public final ListenerHolder getHolder() {
        return holder != null ? holder : (holder = new ListenerHolder());
    }

    public void setCallback(SyncCallback syncCallback) {
        getHolder().callback = syncCallback;
    }

    /**
     * Receives the outcome of loginAndSync: false when the course sync is cancelled, otherwise the
     * flag the course sync reports. The calls shown ignore the returned boolean.
     */
    public interface SyncCallback {
        boolean onResult(boolean isFinished);
    }

    public static class ListenerHolder {
        public SyncCallback callback;
    }

    /**
     * Reads "cg/ct" once for the signed-in user. Only an absent node triggers loading the country
     * config.
     */
    public void fetchCountry(final Context context) {
        FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null || !AppUtils.canShowOffer(context)) return;

        Query countryRef = FirebaseDatabase.getInstance()
                .getReference("v1")
                .child("users")
                .child(AppUtils.getUserDocId(currentUser))
                .child("cg")
                .child("ct");
        ValueEventListener countryListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                try {
                    // Any exception raised while reading the value, such as a non-map value
                    // failing the HashMap cast, is caught and ignored, so no config is loaded in
                    // that case.
                    HashMap country = (HashMap) snapshot.getValue();
                    if (country == null) {
                        AppUtils.loadCountryConfig(context);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        };
        countryRef.orderByKey().addListenerForSingleValueEvent(countryListener);

    }

    /**
     * Counts the rows in four progress tables in one query. For example, 0, 3, 0 and 0 rows sum to
     * 3, which counts as saved progress. The sum is selected once per row of Courses, so an empty
     * Courses table yields no row. In that case, as with a null cursor, the answer falls back to
     * the stored flowers count.
     */
    public boolean hasSavedProgress(final Context context) {
        Cursor cursor = LanguageUserDatabase.getSharedInstance(context).rawQuery("Select a+b+c+d as state from " +
                "(Select " +
                "(Select count(*)" +
                "from   progressAbc) AS a," +

                "(Select count(*)" +
                "from   progressWords) AS b, " +

                "(Select count(*)" +
                "from   progressPhrases) AS c, " +

                "(Select count(*)" +
                "from   earnings) AS d " +
                "from  Courses)");

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Only the first row is read, since every row carries the same sum.
                boolean hasProgress = cursor.getInt(0) > 0;
                cursor.close();
                return hasProgress;
            }
            cursor.close();
        }

        return AppPreferences.getFlowersLanguages(context) > 0;
    }

    /**
     * Fetches only the "is/cp" entries whose "ed" is above the stored "cp" stamp, so repeated
     * calls pull just what changed since the last download.
     */
    public final void downloadCourseProgress(final Context context) {
        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        final long timestamp = AppPreferences.getCnlTimestamp(context, "cp");
        Query cpRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser)).child("is").child("cp");
        ValueEventListener languageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // Every download callback checks canShowOffer first. When it is false, the
                // snapshot is dropped and no stamp moves.
                if (!AppUtils.canShowOffer(context))
                    return;

                // newTimestamp tracks the largest "ed" seen in this pass. The preference is
                // written each time it grows, so it ends at the newest stamp whatever order the
                // entries come in.
                long newTimestamp = timestamp;
                if (snapshot.getValue() != null) {
                    for (DataSnapshot ns : snapshot.getChildren()) {

                        if (ns.getKey() != null) {
                            // Keys have the form courseID_appID, as uploadCourseProgress writes
                            // them, so "12_2" gives course 12 and app 2.
                            StringTokenizer tokenizer = new StringTokenizer(ns.getKey(), "_");
                            int courseID = Integer.parseInt(tokenizer.nextToken());
                            int appID = Integer.parseInt(tokenizer.nextToken());
                            // Entries lacking a progress value or a stamp are skipped and do not
                            // move the stored stamp.
                            if (ns.child("pr").getValue() == null || ns.child("ed").getValue() == null) continue;
                            float progress = Float.parseFloat(String.valueOf(ns.child("pr").getValue()));
                            long timestampFirebase = (Long) ns.child("ed").getValue();
                            if (newTimestamp < timestampFirebase) {
                                newTimestamp = timestampFirebase;
                                AppPreferences.setCnlTimestamp(context, "cp", timestampFirebase);
                            }
                            // Every accepted entry is saved, each on its own background thread via
                            // saveTotalProgress.
                            saveTotalProgress(context, courseID, appID, progress, timestampFirebase);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        // startAt(timestamp + 1) leaves out the entry whose stamp equals the stored one, since
        // that stamp was recorded when the entry was saved.
        cpRef.orderByChild("ed").startAt(timestamp + 1).addListenerForSingleValueEvent(languageListener);
    }

    /**
     * Downloads the study-day entries under "an/gd" stamped after the stored "gd" stamp and hands
     * them to StreakTask in one batch.
     */
    public void downloadStudyDays(final Context context) {
        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        final long timestamp = AppPreferences.getCnlTimestamp(context, "gd");

        Query gdRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser)).child("an").child("gd");
        ValueEventListener gdListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                // With no matching entry the method returns before saveDurations is called.
                if (snapshot.getValue() == null) return;

                ArrayList<long[]> data = new ArrayList<>();
                long newTimestamp = timestamp;
                DateFormat format = new SimpleDateFormat("yy:M:d", Locale.getDefault());
                Calendar calendar = Calendar.getInstance(AppUtils.getLocale(context));
                for (DataSnapshot ns : snapshot.getChildren()) {

                    if (ns.getKey() != null) {
                        // Keys are a course id and a yy:M:d day joined by "_", as
                        // DailyStateUploader builds them. The day part is parsed and turned back
                        // into a day number.
                        StringTokenizer tokenizer = new StringTokenizer(ns.getKey(), "_");
                        int courseID = Integer.parseInt(tokenizer.nextToken());
                        long time = 0;

                        try {
                            Date d = format.parse(String.valueOf(tokenizer.nextToken()));
                            calendar.setTime(d);
                            int dayNumber = AppUtils.getDayNumber(calendar.getTimeInMillis());

                            // This continue sits inside the try, so entries without a duration or
                            // stamp are skipped silently, like those whose date fails to parse.
                            if (ns.child("du").getValue() == null || ns.child("ed").getValue() == null) continue;

                            // The server holds seconds, and multiplying by 1000 restores
                            // milliseconds: 3,600 becomes 3,600,000. Anything above 72,000 seconds
                            // is cut to 72,000,000 below.
                            time = Long.parseLong(String.valueOf(ns.child("du").getValue())) * 1000;
                            long timestampFirebase = Long.parseLong(String.valueOf(ns.child("ed").getValue()));
                            if (newTimestamp < timestampFirebase) {
                                newTimestamp = timestampFirebase;
                                AppPreferences.setCnlTimestamp(context, "gd", timestampFirebase);
                            }

                            // durations are capped at 20 hours
                            data.add(new long[]{courseID, dayNumber, Math.min(72000000, time)});

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // All parsed entries are saved together after the loop. By then the stored stamp
                // has already moved to the newest "ed" read.
                StreakTask streakTask = new StreakTask();
                streakTask.saveDurations(context, data);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        gdRef.orderByChild("ed").startAt(timestamp + 1).addListenerForSingleValueEvent(gdListener);
    }

    /**
     * Applies settings from the user's "cg" node to the local GameSettings and AppPreferences,
     * using the current language id for per-language paths, and then notifies the activity.
     */
    public void downloadSettings(final Context context) {
        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) {
            return;
        }
        final int languageId = AppUtils.getLanguageId2(context);
        Query languageRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser)).child("cg");

        final GameSettings settings = AppPreferences.getSettingsForCurrentUser(context);

        // Children of "cg" whose "ed" is below this stamp are left out of the snapshot, so their
        // values read as null below and are not applied. Unlike the progress and study-day
        // downloads, the query starts at the stamp itself, so a node stamped exactly at it is
        // applied again.
        long timestamp = AppPreferences.getCnlTimestamp(context, "cg");
        ValueEventListener languageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                // With no qualifying child the method returns before notifying MainActivity or
                // showing reminders.
                if (snapshot.getValue() == null) return;
                // Each value goes through String.valueOf before parsing, so a number stored as a
                // Long and the same number stored as a string read alike. Each setting is applied
                // only when its node is present.
                if (snapshot.child("fs").child("st").getValue() != null) {
                    settings.setFetchStamp(context, Long.parseLong(String.valueOf(snapshot.child("fs").child("st").getValue())));
                }
                if (snapshot.child("sr").child("st").getValue() != null) {
                    // Speed rate, pitch and volume pass through AppUtils.roundFloat with 1.
                    // uploadSettings applies the same call to the speed rate before writing it.
                    settings.setSpeedRate(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.child("sr").child("st").getValue())), 1));
                }
                // Pitch and volume sit under "sr/<language id>/2" and "sr/<language id>/3", the
                // same index values uploadSettingValue uses for them.
                if (snapshot.child("sr").child(String.valueOf(languageId)).child(String.valueOf(2)).child("st").getValue() != null) {
                    settings.setPitch(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.child("sr").child(String.valueOf(languageId)).child(String.valueOf(2)).child("st").getValue())), 1));
                }
                if (snapshot.child("sr").child(String.valueOf(languageId)).child(String.valueOf(3)).child("st").getValue() != null) {
                    settings.setVolume(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.child("sr").child(String.valueOf(languageId)).child(String.valueOf(3)).child("st").getValue())), 1));
                }
                if (snapshot.child("go").child(String.valueOf(languageId)).child("st").getValue() != null) {
                    settings.setGameMode(context, Integer.parseInt(String.valueOf(snapshot.child("go").child(String.valueOf(languageId)).child("st").getValue())));
                }
                if (snapshot.child("go").child(String.valueOf(languageId)).child("rs").getValue() != null) {
                    settings.setRepeatSetting(context, Integer.parseInt(String.valueOf(snapshot.child("go").child(String.valueOf(languageId)).child("rs").getValue())));
                }
                if (snapshot.child("go").child(String.valueOf(languageId)).child("t").getValue() != null) {
                    // The timings arrive as a list of Long values and are converted to int[]
                    // before being stored.
                    ArrayList<Long> longs = (ArrayList<Long>) snapshot.child("go").child(String.valueOf(languageId)).child("t").getValue();
                    if (longs != null) {
                        int[] timings = IntArrays.toIntArray(longs);
                        settings.setTimings(context, timings);
                    }
                }
                if (snapshot.child("ch").child("st").getValue() != null) {
                    settings.setChannelId(context, Integer.parseInt(String.valueOf(snapshot.child("ch").child("st").getValue())));
                }
                if (snapshot.child("la").child(String.valueOf(languageId)).child("st").getValue() != null) {
                    settings.setLanguage(context, Integer.parseInt(String.valueOf(snapshot.child("la").child(String.valueOf(languageId)).child("st").getValue())));
                }
                if (snapshot.child("js").child(String.valueOf(languageId)).child("st").getValue() != null) {
                    settings.setJumpStep(context, Integer.parseInt(String.valueOf(snapshot.child("js").child(String.valueOf(languageId)).child("st").getValue())));
                }

                if (snapshot.child("sm").child(String.valueOf(languageId)).child("st").getValue() != null) {
                    settings.setStreakMax(context, Integer.parseInt(String.valueOf(snapshot.child("sm").child(String.valueOf(languageId)).child("st").getValue())));
                }

                if (snapshot.child("tr").child(String.valueOf(languageId)).child("st").getValue() != null) {
                    settings.setTryCount(context, Integer.parseInt(String.valueOf(snapshot.child("tr").child(String.valueOf(languageId)).child("st").getValue())));
                }

                if (snapshot.child("kb").child(String.valueOf(languageId)).child("st").getValue() != null) {
                    settings.setKeyboardMode(context, Integer.parseInt(String.valueOf(snapshot.child("kb").child(String.valueOf(languageId)).child("st").getValue())));
                }

                if (snapshot.child("sf").child(String.valueOf(languageId)).child("st").getValue() != null) {
                    settings.setScoreFactor(context, Integer.parseInt(String.valueOf(snapshot.child("sf").child(String.valueOf(languageId)).child("st").getValue())));
                }

                // Text size, age, the survey flag and the four social earning values go to
                // AppPreferences rather than to GameSettings.
                if (snapshot.child("ts").child("st").getValue() != null) {
                    AppPreferences.setTextFontDimension(context, Integer.parseInt(String.valueOf(snapshot.child("ts").child("st").getValue())));
                }

                if (snapshot.child("dp").child("st").getValue() != null) {
                    settings.setDisplayPoints(context, Integer.parseInt(String.valueOf(snapshot.child("dp").child("st").getValue())));
                }

                if (snapshot.child("ua").child("st").getValue() != null) {
                    AppPreferences.setUserAge(context, Integer.parseInt(String.valueOf(snapshot.child("ua").child("st").getValue())));
                }

                if (snapshot.child("np").child("st").getValue() != null) {
                    AppPreferences.setShowSurvey(context, Integer.parseInt(String.valueOf(snapshot.child("np").child("st").getValue())));
                }

                if (snapshot.child("fl").child("st").getValue() != null) {
                    AppPreferences.setFbLikeEarning(context, Integer.parseInt(String.valueOf(snapshot.child("fl").child("st").getValue())));
                }

                if (snapshot.child("fh").child("st").getValue() != null) {
                    AppPreferences.setFbShareEarning(context, Integer.parseInt(String.valueOf(snapshot.child("fh").child("st").getValue())));
                }

                if (snapshot.child("il").child("st").getValue() != null) {
                    AppPreferences.setInsFollowEarning(context, Integer.parseInt(String.valueOf(snapshot.child("il").child("st").getValue())));
                }

                if (snapshot.child("ih").child("st").getValue() != null) {
                    AppPreferences.setInsShareEarning(context, Integer.parseInt(String.valueOf(snapshot.child("ih").child("st").getValue())));
                }


                // An "up" value of 1 calls markUploaded for the current language and then writes 0
                // back through uploadSetting, so a later download reads 0 and does not repeat it.
                // Any other value is ignored.
                if (snapshot.child("up").child("st").getValue() != null) {
                    int data = Integer.parseInt(String.valueOf(snapshot.child("up").child("st").getValue()));
                    if (data == 1) {
                        SubscriptionManager.getInstance(context).markUploaded(AppUtils.getLanguageId2(context), null, 0);
                        uploadSetting(context, "up", 0);
                    }
                }

                // Records live under "ir/<language id>": "f" holds the single record, and
                // "<i>/<j>" holds pairs for i of 2 or 3 and j of 1 or 2. These are the paths
                // uploadSettingValue writes for "ir".
                if (snapshot.child("ir").child(String.valueOf(languageId)).child("f").getValue() != null) {
                    settings.saveRecord(context, languageId, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(languageId)).child("f").getValue())));
                }

                if (snapshot.child("ir").child(String.valueOf(languageId)).child(String.valueOf(2)).child(String.valueOf(1)).getValue() != null) {
                    settings.saveRecordPair(context, languageId, 2, 1, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(languageId)).child(String.valueOf(2)).child(String.valueOf(1)).getValue())));
                }

                if (snapshot.child("ir").child(String.valueOf(languageId)).child(String.valueOf(2)).child(String.valueOf(2)).getValue() != null) {
                    settings.saveRecordPair(context, languageId, 2, 2, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(languageId)).child(String.valueOf(2)).child(String.valueOf(2)).getValue())));
                }

                if (snapshot.child("ir").child(String.valueOf(languageId)).child(String.valueOf(3)).child(String.valueOf(1)).getValue() != null) {
                    settings.saveRecordPair(context, languageId, 3, 1, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(languageId)).child(String.valueOf(3)).child(String.valueOf(1)).getValue())));
                }

                if (snapshot.child("ir").child(String.valueOf(languageId)).child(String.valueOf(3)).child(String.valueOf(2)).getValue() != null) {
                    settings.saveRecordPair(context, languageId, 3, 2, Integer.parseInt(String.valueOf(snapshot.child("ir").child(String.valueOf(languageId)).child(String.valueOf(3)).child(String.valueOf(2)).getValue())));
                }

                // The context must be an activity deriving from BaseSignInActivity. MainActivity
                // gets onSettingsSynced, and any other context gets the social reminders instead.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onSettingsSynced();
                } else {
                    AppUtils.showSocialReminders(context);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        languageRef.orderByChild("ed").startAt(timestamp).addListenerForSingleValueEvent(languageListener);
    }

    /**
     * The nodes and live listeners of the last downloadUserSettings, removed by the next call.
     */
    private static Query[] userSettingsRefs;
    /**
     * Same length and order as userSettingsRefs, so listener i is removed from ref i.
     */
    private static ValueEventListener[] userSettingsListeners;

    /**
     * Registers three listeners under the user node: "ex" for bees per course and app, "ea" for
     * flowers, and "bo" for hints. The ones an earlier call registered are removed first.
     */
    public void downloadUserSettings(final Context context) {
        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;

        DatabaseReference languageRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser));
        // Removing the previous listeners before adding new ones keeps repeated calls from
        // stacking duplicate live listeners. Because the arrays are static, this holds across
        // ProgressSync instances.
        if (userSettingsRefs != null) {
            for (int i = 0; i < userSettingsRefs.length; i++)
                userSettingsRefs[i].removeEventListener(userSettingsListeners[i]);
        }
        ValueEventListener valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                // These listeners are persistent: each body runs again on every later change of
                // its node, not just once.
                if (snapshot.getKey() == null || snapshot.getValue() == null) return;

                BaseDatabase udb = LanguageUserDatabase.getUserInstance(context);
                for (DataSnapshot ns : snapshot.getChildren()) {
                    if (ns.getKey() != null) {
                        // The node is read as ex/<course>/<app>/be. Each app entry with a
                        // non-negative bees value updates the earnings row for that course and
                        // app, and a row is inserted when the update touches none.
                        int course = Integer.parseInt(ns.getKey());
                        for (DataSnapshot nestSnapshot : ns.getChildren()) {
                            if (nestSnapshot.getKey() != null) {
                                int bees = Integer.parseInt(String.valueOf(snapshot.child(ns.getKey()).child(nestSnapshot.getKey()).child("be").getValue()));
                                if (bees >= 0) {
                                    int app = Integer.parseInt(nestSnapshot.getKey());
                                    ContentValues cv = new ContentValues();
                                    cv.put("courseID", course);
                                    cv.put("appID", app);
                                    cv.put("bees", bees);
                                    int rows = udb.updateRows("earnings", cv, "courseID = ?  AND appID = ?", new String[]{String.valueOf(course), String.valueOf(app)});
                                    if (rows == 0) {
                                        udb.insertRow("earnings", null, cv);
                                    }

                                    // The event is posted once per written row, so a snapshot with
                                    // three app entries posts it three times.
                                    EventBus.getDefault().post(new ActionEvent(6));
                                }
                            }
                        }

                    }
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        languageRef.child("ex").addValueEventListener(valueListener);

        ValueEventListener valueListenerEa = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                // A missing "ea" node leaves flowers at 0, which passes the check below and resets
                // the stored flowers to 0. A negative "fl" is ignored.
                int flowers = 0;
                if (snapshot.getValue() != null) {
                    flowers = Integer.parseInt(String.valueOf(snapshot.child("fl").getValue()));
                }
                if (flowers >= 0) {
                    AppPreferences.setFlowers(context, flowers);
                    EventBus.getDefault().post(new ActionEvent(6));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        languageRef.child("ea").addValueEventListener(valueListenerEa);

        ValueEventListener valueListenerBo = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                BaseDatabase udb = LanguageUserDatabase.getUserInstance(context);
                // Hint counts default to 0 when "hi/1" or "hi/2" is absent, and the hints row is
                // overwritten with them whenever "bo" exists.
                if (snapshot.getValue() != null) {
                    int easyHints = 0;
                    int smartHints = 0;

                    if (snapshot.child("hi").child(String.valueOf(1)).getValue() != null) {
                        easyHints = Integer.parseInt(String.valueOf(snapshot.child("hi").child(String.valueOf(1)).getValue()));
                    }
                    if (snapshot.child("hi").child(String.valueOf(2)).getValue() != null) {
                        smartHints = Integer.parseInt(String.valueOf(snapshot.child("hi").child(String.valueOf(2)).getValue()));
                    }

                    // Free hint values from "fh" are copied only while isNeedResetFreeHints is
                    // false, and only when positive. A 0 leaves the stored value as it was.
                    if (!AppPreferences.isNeedResetFreeHints(context)) {
                        int easyHintFromFreeReg = 0;
                        int smartHintFromFreeReg = 0;

                        if (snapshot.child("fh").child(String.valueOf(1)).getValue() != null) {
                            easyHintFromFreeReg = Integer.parseInt(String.valueOf(snapshot.child("fh").child(String.valueOf(1)).getValue()));
                        }
                        if (snapshot.child("fh").child(String.valueOf(2)).getValue() != null) {
                            smartHintFromFreeReg = Integer.parseInt(String.valueOf(snapshot.child("fh").child(String.valueOf(2)).getValue()));
                        }

                        if (easyHintFromFreeReg > 0) {
                            AppPreferences.setFreeHintsValue(context, 1, easyHintFromFreeReg);
                        }
                        if (smartHintFromFreeReg > 0) {
                            AppPreferences.setFreeHintsValue(context, 2, smartHintFromFreeReg);
                        }
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("easyHints", easyHints);
                    cv.put("smartHints", smartHints);
                    cv.put("crownHints", 0);
                    // With no where clause every row of hints is updated, and a row is inserted
                    // only when the table is empty. crownHints is written as 0 each time.
                    int rows = udb.updateRows("hints", cv, null, null);
                    if (rows == 0) {
                        udb.insertRow("hints", null, cv);
                    }
                    EventBus.getDefault().post(new ActionEvent(6));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        languageRef.child("bo").addValueEventListener(valueListenerBo);
        // Kept so the next call can remove exactly these three listeners. They are stored after
        // registration, so a call that returns early for a missing user leaves the previous ones
        // in place.
        userSettingsRefs = new Query[]{languageRef.child("ex"), languageRef.child("ea"), languageRef.child("bo")};
        userSettingsListeners = new ValueEventListener[]{valueListener, valueListenerEa, valueListenerBo};
    }

    /**
     * Downloads course progress and study days, then starts a SyncManager for the current
     * language. mode is only compared with 4 below, and startSync passes languageIdAfterLogin as
     * mode.
     */
    public void runCourseSync(final Context context, final int languageIndex, final int mode, final int model) {
        final int languageId = AppUtils.getLanguageId2(context);

        downloadCourseProgress(context);
        downloadStudyDays(context);

        SyncManager syncManager = new SyncManager();
        syncManager.setCallbackListener(new SyncManager.SyncListener() {
            // These flags live for this one sync run, shared across its callbacks.
            boolean has2Course = false;
            boolean has3Course = false;

            boolean isDialogShow = false;

            @Override
            public boolean onSyncCancelled(int courseID, int appID) {
                EventBus.getDefault().post(new CourseEvent(4, appID, true));
                return false;
            }


            @Override
            public boolean onSyncProgress(int courseID, int appID) {
                return false;
            }

            @Override
            public boolean onSyncUpdated(int courseID, int appID, boolean hasData) {
                return false;
            }

            @Override
            public boolean onSyncStarted(int courseID, int appID) {
                return false;
            }

            @Override
            public boolean onSyncFinished(int courseID, int appID) {
                return false;
            }

            @Override
            public boolean onSyncCompleted(int courseID, int appID) {
                // Each completed app posts a CourseEvent, and so does each cancelled one.
                EventBus.getDefault().post(new CourseEvent(4, appID, true));

                if (appID == 2) {
                    has2Course = true;
                } else if (appID == 3) {
                    has3Course = true;
                }

                // Fires once per run, and only after both app 2 and app 3 have completed with mode
                // 4. Completions for apps 2, 3 and then 2 again trigger it on the second and never
                // again.
                if (!isDialogShow && has2Course && has3Course && mode == 4) {
                    isDialogShow = true;
                    AppUtils.logEvent(context, 2, 13, 0, context.getString(R.string.d_f_t_t), context.getString(R.string.d_f_t_m));
                    // The context must be a MainActivity here. setupNotifications is posted to the
                    // UI thread unless the activity is finishing.
                    if (!((Activity) context).isFinishing()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) context).setupNotifications();
                            }
                        });
                    }
                }

                return false;
            }
        });

        syncManager.startSync(context, languageId, languageIndex, model);
    }

    /**
     * Pushes the locally counted hints, flowers and bees for the current language through Tracker.
     */
    public final void syncLocalCounters(Context context) {
        int hints1 = AppPreferences.getTempHints(context, 1);
        int hints2 = AppPreferences.getTempHints(context, 2);
        int flowers = AppPreferences.getTempFlowers(context);
        int bees1 = AppPreferences.getBeesTemp(context, AppUtils.getLanguageId2(context), 1);
        int bees2 = AppPreferences.getBeesTemp(context, AppUtils.getLanguageId2(context), 2);
        int bees3 = AppPreferences.getBeesTemp(context, AppUtils.getLanguageId2(context), 3);

        // Hints are sent only when at least one count is nonzero and the context is a
        // BaseSignInActivity.
        if (hints1 != 0 || hints2 != 0) {
            if (context instanceof BaseSignInActivity) {
                new Tracker().uploadUserHints(context, hints1, hints2);
            }
        }

        // App 1 earnings, flowers plus bees, are sent whenever the context is a
        // BaseSignInActivity, even when both are 0. Apps 2 and 3 send only nonzero bees and have
        // no context check.
        if (context instanceof BaseSignInActivity) {
            new Tracker().addEarnings(context, AppUtils.getLanguageId2(context), 1, flowers, bees1);
        }
        if (bees2 != 0) {
            new Tracker().addEarnings(context, AppUtils.getLanguageId2(context), 2, 0, bees2);
        }
        if (bees3 != 0) {
            new Tracker().addEarnings(context, AppUtils.getLanguageId2(context), 3, 0, bees3);
        }
    }

    /**
     * The upsert runs on a new thread per call, so the caller returns at once. The row for the
     * course and app pair is updated in place, or inserted when no row matches.
     */
    public void saveTotalProgress(final Context context, final int courseID, final int appID, final float progress, final long timestamp) {
        Thread t = new Thread() {
            @Override
            public void run() {
                final BaseDatabase udb = LanguageUserDatabase.getUserInstance(context);
                int rows;
                ContentValues cv = new ContentValues();
                cv.put("course", courseID);
                cv.put("app", appID);
                cv.put("progress", progress);
                cv.put("timestamp", timestamp);
                rows = udb.updateRows("totalProgress", cv, "course = ? AND app = ? ", new String[]{String.valueOf(courseID), String.valueOf(appID)});
                if (rows == 0) {
                    udb.insertRow("totalProgress", null, cv);
                }
            }
        };
        t.start();
    }


    /**
     * A null context returns at once. A non-null one must be a BaseSignInActivity. Both "ls" and
     * "pl/an" under "an" get the same ServerValue.TIMESTAMP in one update.
     */
    public void resetAnalytics(Context context) {
        if (context == null) {
            return;
        }
        final FirebaseUser firebaseUser = ((BaseSignInActivity) context).getCurrentUser();
        if (firebaseUser == null) {
            return;
        }

        DatabaseReference languageRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(firebaseUser)).child("an");

        Map<String, Object> childUpdates = new HashMap<>();
        Map<String, String> sv = ServerValue.TIMESTAMP;
        childUpdates.put("/ls/", sv);
        childUpdates.put("/pl/an/", sv);

        languageRef.updateChildren(childUpdates);
    }


    /**
     * Runs a CourseSyncTask for languageIdAfterLogin. Whether it is cancelled or finishes, the
     * full sync is started and the holder's callback is then told the result.
     */
    public void loginAndSync(final Context context, final int languageIdAfterLogin) {
        FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        CourseSyncTask courseSyncTask = new CourseSyncTask(context);
        courseSyncTask.setCallback(new CourseSyncTask.SyncCallback() {
            @Override
            public void onSyncCancelled() {
                // startSync only starts asynchronous work, so the callback runs while its
                // downloads may still be pending.
                runSync(ProgressSync.this, context, languageIdAfterLogin);
                if (holder != null && holder.callback != null)
                    holder.callback.onResult(false);
            }

            @Override
            public void onSyncFinished(boolean isSaveLogoutOperationSuccess) {
                runSync(ProgressSync.this, context, languageIdAfterLogin);
                if (holder != null && holder.callback != null)
                    holder.callback.onResult(isSaveLogoutOperationSuccess);
            }
        });
        courseSyncTask.execute(languageIdAfterLogin);
    }


    /**
     * Static entry to startSync on the given instance, used from the course-sync callbacks.
     */
    public static void runSync(ProgressSync ps, Context context, int languageIdAfterLogin) {
        ps.startSync(context, languageIdAfterLogin);
    }


    /**
     * Each step below starts asynchronous work and returns without waiting, so the steps may
     * complete in any order.
     */
    public final void startSync(Context context, final int languageIdAfterLogin) {
        new ReferralManager().syncReward(context);

        downloadUserSettings(context);
        syncLocalCounters(context);
        downloadSettings(context);
        resetAnalytics(context);

        // A languageIdAfterLogin of 4 or 2 clears the synced flags of apps 1 to 3 and runs
        // runCourseSync with that value as mode, which includes the same two downloads. Any other
        // value runs only the two downloads. Only 4 can lead to setupNotifications.
        if (languageIdAfterLogin != 4 && languageIdAfterLogin != 2) {
            downloadCourseProgress(context);
            downloadStudyDays(context);
        } else {
            int languageId = AppUtils.getLanguageId2(context);
            AppPreferences.setCourseSynced(context, languageId, 1, false);
            AppPreferences.setCourseSynced(context, languageId, 2, false);
            AppPreferences.setCourseSynced(context, languageId, 3, false);
            runCourseSync(context, AppUtils.getStoredIndex(context), languageIdAfterLogin, 2);
        }
    }


    /**
     * Marks each selected language under "is/cs" with st 1 and a server stamp in one update, so
     * languages [3, 7] give four paths. An empty selection falls back to the current language id.
     */
    public void uploadSelectedCourses(Context context) {
        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        UserSettings userSettings = new UserSettings(context);
        ArrayList<Integer> selectedLanguages = userSettings.getSelectedLanguages();
        if (selectedLanguages.isEmpty()) {
            selectedLanguages.add(AppUtils.getLanguageId2(context));
        }
        DatabaseReference cpRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser)).child("is").child("cs");

        Map<String, Object> childUpdates = new HashMap<>();


        for (int i = 0; i < selectedLanguages.size(); i++) {
            childUpdates.put("/" + selectedLanguages.get(i) + "/st/", 1);
            childUpdates.put("/" + selectedLanguages.get(i) + "/ed/", ServerValue.TIMESTAMP);
        }
        cpRef.updateChildren(childUpdates);

    }


    /**
     * Writes all current settings to "cg" in one multi-path update, each group with its own server
     * "ed" stamp, and then reads the newest stamp back.
     */
    public void uploadSettings(final Context context) {
        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        final DatabaseReference languageRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser)).child("cg");

        final GameSettings settings = AppPreferences.getSettingsForCurrentUser(context);
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(3);
        final String formatedValue = numberFormat.format(settings.getSpeedRate());

        int age = AppPreferences.getUserAge(context);
        int languageId = AppUtils.getLanguageId2(context);

        Map<String, Object> childUpdates = new HashMap<>();

        // The speed rate goes out rounded, while pitch and volume go out as they are.
        // downloadSettings rounds all three on the way in.
        childUpdates.put("/sr/st/", AppUtils.roundFloat(settings.getSpeedRate(), 1));
        childUpdates.put("/sr/" + languageId + "/2/st/", settings.getPitch());
        childUpdates.put("/sr/" + languageId + "/3/st/", settings.getVolume());
        childUpdates.put("/sr/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/go/" + languageId + "/st/", settings.getGameMode());
        childUpdates.put("/go/" + languageId + "/rs/", settings.getRepeatSetting());
        // Timings are sent as a list, which downloadSettings reads back as a list of Long.
        childUpdates.put("/go/" + languageId + "/t/", IntArrays.toIntList(settings.getTimings()));
        childUpdates.put("/go/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/ch/st/", settings.getChannelId());
        childUpdates.put("/ch/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/la/" + languageId + "/st/", settings.getLanguage());
        childUpdates.put("/la/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/js/" + languageId + "/st/", settings.getJumpStep());
        childUpdates.put("/js/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/sm/" + languageId + "/st/", settings.getStreakMax());
        childUpdates.put("/sm/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/tr/" + languageId + "/st/", settings.effectiveTryCount(context));
        childUpdates.put("/tr/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/kb/" + languageId + "/st/", settings.getKeyboardMode());
        childUpdates.put("/kb/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/ts/st/", AppPreferences.getTextFontDimension(context));
        childUpdates.put("/ts/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/dp/st/", settings.getDisplayPoints());
        childUpdates.put("/dp/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/ua/st/", age);
        childUpdates.put("/ua/ed/", ServerValue.TIMESTAMP);

        childUpdates.put("/np/st/", AppPreferences.getShowSurvey(context));
        childUpdates.put("/np/ed/", ServerValue.TIMESTAMP);

        // The completion handler runs on success or failure and does not check the task, so the
        // read-back follows either way.
        languageRef.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                ValueEventListener languageListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (!AppUtils.canShowOffer(context))
                            return;

                        for (DataSnapshot ns : snapshot.getChildren()) {
                            if (ns.child("ed").getValue() != null) {
                                long timeStamp = Long.parseLong(String.valueOf(ns.child("ed").getValue()));
                                AppPreferences.setCnlTimestamp(context, "cg", timeStamp);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };
                // Ordering by "ed" with limitToLast(1) returns at most the child with the largest
                // stamp. That stamp becomes the stored "cg" stamp, from which downloadSettings
                // starts its query.
                languageRef.orderByChild("ed").limitToLast(1).addListenerForSingleValueEvent(languageListener);
            }
        });
    }

    /**
     * Writes the country code to "cg/ct", the node fetchCountry checks for presence.
     */
    public void uploadCountry(final Context context, String countryCode) {
        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        final DatabaseReference languageRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser)).child("cg");

        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put("/ct/country/", countryCode);
        childUpdates.put("/ct/ed/", ServerValue.TIMESTAMP);

        languageRef.updateChildren(childUpdates);
    }

    public void uploadCourseProgress(final Context context, int courseID, int appID, float progress) {
        // The negated comparison also rejects NaN, so 0, -1 and NaN all return without writing.
        if (!(progress > 0) || !AppUtils.canShowOffer(context)) {
            return;
        }

        NumberFormat adf = NumberFormat.getNumberInstance();
        adf.setMaximumFractionDigits(3);

        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        DatabaseReference cpRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser)).child("is").child("cp");

        // The key course_app, for example 12_2, is the one downloadCourseProgress splits back into
        // course and app.
        String key = courseID + "_" + appID;


        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put("/" + key + "/pr/", progress);
        childUpdates.put("/" + key + "/ed/", ServerValue.TIMESTAMP);

        cpRef.updateChildren(childUpdates);
    }

    /**
     * Reading the unsynced durations and sending them happen on a new thread, off the caller's
     * thread.
     */
    public void startDailyUpload(Context context, int languageId) {
        DailyStateUploader dsu = new DailyStateUploader(this, context, languageId);
        dsu.start();
    }

    /**
     * index selects the per-language sub-node for "sr" and "ir", and index2 is passed as 0.
     */
    public void uploadIndexedSetting(final Context context, final String settingName, final int index, final Object value) {
        uploadSettingValue(context, settingName, index, 0, value);
    }

    public void uploadSetting(final Context context, final String settingName, final Object value) {
        uploadSettingValue(context, settingName, 0, 0, value);
    }

    /**
     * Builds the path for one setting under "cg" and writes it together with a stamp at
     * "cg/<settingName>/ed". It then stores that stamp as the "cg" stamp.
     */
    public void uploadSettingValue(final Context context, final String settingName, final int index, final int index2, final Object value) {
        final FirebaseUser currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        final int languageId = AppUtils.getLanguageId2(context);

        final DatabaseReference languageRef = FirebaseDatabase.getInstance().getReference("v1").child("users").child(AppUtils.getUserDocId(currentUser)).child("cg");

        Map<String, Object> childUpdates = new HashMap<>();
        switch (settingName) {
            // For "t" and "rs" the value lands under "go/<language id>", while the stamp goes to
            // the top-level "t" or "rs" node, which is the node the read-back below reads.
            case "t":
                // A "t" value that is not an int[] adds no setting path, so only the stamp is
                // written.
                if (value instanceof int[])
                    childUpdates.put("/go/" + AppUtils.getLanguageId2(context) + "/t", IntArrays.toIntList((int[]) value));
                break;
            case "rs":
                childUpdates.put("/go/" + AppUtils.getLanguageId2(context) + "/rs/", value);
                break;
            case "ir":
                // An index of 0 writes the single record at "ir/<language id>/f". Otherwise index
                // and index2 pick the pair node, so (2, 1) writes "ir/<language id>/2/1".
                if (index == 0) {
                    childUpdates.put("/" + settingName + "/" + languageId + "/f/", value);
                } else {
                    childUpdates.put("/" + settingName + "/" + languageId + "/" + index + "/" + index2 + "/", value);
                }
                break;
            case "go":
            case "kb":
            case "tr":
            case "sm":
            case "js":
            case "la":
            case "sf":
                // These settings are stored per language at "<name>/<language id>/st".
                childUpdates.put("/" + settingName + "/" + languageId + "/st/", value);
                break;
            default:
                // Unlike the switch labels above, this match ignores case. An index of 2 or 3
                // writes the per-language pitch or volume node, and any other index writes the
                // shared speed rate.
                if (settingName.equalsIgnoreCase("sr")) {
                    if (index == 2 || index == 3)
                        childUpdates.put("/" + settingName + "/" + languageId + "/" + index + "/st/", value);
                    else
                        childUpdates.put("/" + settingName + "/st/", value);
                } else {
                    // Every other name needs an Integer value because of the cast, while "fs"
                    // takes the value as given. For example, uploadSetting(context, "up", 0)
                    // writes 0 at "up/st" and a stamp at "up/ed".
                    childUpdates.put("/" + settingName + "/st/", settingName.equalsIgnoreCase("fs") ? value : ((Integer) value).intValue());
                }
                break;
        }

        childUpdates.put("/" + settingName + "/ed/", ServerValue.TIMESTAMP);

        languageRef.updateChildren(childUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                ValueEventListener languageListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (!AppUtils.canShowOffer(context))
                            return;

                        // When the node or its "ed" is missing, the stored stamp is left
                        // unchanged.
                        if (snapshot.getValue() == null || snapshot.child("ed").getValue() == null) return;
                        long timestamp = Long.parseLong(String.valueOf(snapshot.child("ed").getValue()));
                        AppPreferences.setCnlTimestamp(context, "cg", timestamp);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                };
                // Reads the written setting node under "cg" and stores its "ed" as the "cg" stamp.
                languageRef.child(settingName).addListenerForSingleValueEvent(languageListener);
            }
        });
    }
}
