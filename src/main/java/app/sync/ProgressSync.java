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

import auth.t;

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

import nq.EventBus;

import we.OnCompleteListener;
import we.Task;

import yh.DataSnapshot;
import yh.DatabaseError;
import yh.DatabaseReference;
import yh.FirebaseDatabase;
import yh.Query;
import yh.ServerValue;
import yh.ValueEventListener;

/**
 * Synchronizes the user's progress and settings with the realtime database.
 */

public abstract class ProgressSync {
    /**
     * Stays null until getHolder runs. loginAndSync reads this field directly, so results are
     * reported only after setCallback has created it.
     */
    public ListenerHolder holder;

    public final ListenerHolder getHolder() {
        return holder != null ? holder : (holder = new ListenerHolder());
    }

    public void setCallback(SyncCallback syncCallback) {
        getHolder().callback = syncCallback;
    }

    public interface SyncCallback {
        /**
         * loginAndSync ignores the returned value.
         */
        boolean onResult(boolean isFinished);
    }

    public static class ListenerHolder {
        public SyncCallback callback;
    }

    /**
     * The context must be a BaseSignInActivity, or the cast throws ClassCastException. The country
     * config is loaded only when no "cg/ct" node exists for the user.
     */
    public void fetchCountry(final Context context) {
        t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null || !AppUtils.canShowOffer(context)) return;

        Query countryRef = FirebaseDatabase.b()
                .f("v1")
                .w("users")
                .w(AppUtils.getUserDocId(currentUser))
                .w("cg")
                .w("ct");
        ValueEventListener countryListener = new ValueEventListener() {
            @Override
            public void b(DataSnapshot snapshot) {
                try {
                    // Any exception here is swallowed, including a ClassCastException when "ct" is
                    // not a map, and no config is loaded then.
                    HashMap country = (HashMap) snapshot.g();
                    if (country == null) {
                        AppUtils.loadCountryConfig(context);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void a(DatabaseError databaseError) {

            }
        };
        countryRef.m().b(countryListener);

    }

    /**
     * True when any local progress row counts above zero. When the cursor gives nothing, the
     * flowers-languages preference decides instead.
     */
    public boolean hasSavedProgress(final Context context) {
        Cursor cursor = LanguageUserDatabase.getSharedInstance(context).rawQuery("Select a+b+c as state from " +
                "(Select " +
                "(Select count(*)" +
                "from   progressAbc) AS a," +

                "(Select count(*)" +
                "from   progressWords) AS b, " +

                "(Select count(*)" +
                "from   progressPhrases) AS c, " +

                "(Select count(*)" +
                "from   earnings) AS c " +
                "from  Courses)");

        // A null or empty cursor falls through to the preference check. A returned row decides
        // alone, even when its sum is zero.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                return cursor.getInt(0) > 0;
            }
            cursor.close();
        }

        return AppPreferences.getFlowersLanguages(context) > 0;
    }

    /**
     * Keys under "is/cp" take the form "course_app". For example, "12_3" gives course 12 and app
     * 3. A key without "_" throws NoSuchElementException, and non-numeric parts throw
     * NumberFormatException.
     */
    public final void downloadCourseProgress(final Context context) {
        final t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        final long timestamp = AppPreferences.getCnlTimestamp(context, "cp");
        Query cpRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(currentUser)).w("is").w("cp");
        ValueEventListener languageListener = new ValueEventListener() {
            @Override
            public void b(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                // Holds the largest "ed" seen so far, so the "cp" stamp is only raised, never
                // lowered, while one snapshot is read.
                long newTimestamp = timestamp;
                if (snapshot.g() != null) {
                    for (DataSnapshot ns : snapshot.c()) {

                        if (ns.e() != null) {
                            StringTokenizer tokenizer = new StringTokenizer(ns.e(), "_");
                            int courseID = Integer.parseInt(tokenizer.nextToken());
                            int appID = Integer.parseInt(tokenizer.nextToken());
                            // Entries lacking "pr" or "ed" are skipped and change neither the
                            // stamp nor local progress.
                            if (ns.b("pr").g() == null || ns.b("ed").g() == null) continue;
                            float progress = Float.parseFloat(String.valueOf(ns.b("pr").g()));
                            // "ed" must arrive as a Long. Any other type throws ClassCastException
                            // out of the listener.
                            long timestampFirebase = (Long) ns.b("ed").g();
                            if (newTimestamp < timestampFirebase) {
                                newTimestamp = timestampFirebase;
                                AppPreferences.setCnlTimestamp(context, "cp", timestampFirebase);
                            }
                            // Each entry is written on its own new thread.
                            saveTotalProgress(context, courseID, appID, progress, timestampFirebase);
                        }
                    }
                }
            }

            @Override
            public void a(DatabaseError databaseError) {
            }
        };
        // Built from the "cp" stamp read before the listener existed. Stamps written inside the
        // listener do not change this query.
        cpRef.l("ed").p(timestamp + 1).b(languageListener);
    }

    /**
     * Keys under "an/gd" take the form "course_yy:M:d", the same ids DailyStateUploader writes.
     */
    public void downloadStudyDays(final Context context) {
        final t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        final long timestamp = AppPreferences.getCnlTimestamp(context, "gd");

        Query gdRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(currentUser)).w("an").w("gd");
        ValueEventListener gdListener = new ValueEventListener() {
            @Override
            public void b(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                if (snapshot.g() == null) return;

                ArrayList<long[]> data = new ArrayList<>();
                long newTimestamp = timestamp;
                // The pattern has unpadded month and day, so one- and two-digit forms both parse.
                DateFormat format = new SimpleDateFormat("yy:M:d", Locale.getDefault());
                Calendar calendar = Calendar.getInstance(AppUtils.getLocale(context));
                for (DataSnapshot ns : snapshot.c()) {

                    if (ns.e() != null) {
                        StringTokenizer tokenizer = new StringTokenizer(ns.e(), "_");
                        int courseID = Integer.parseInt(tokenizer.nextToken());
                        long time = 0;

                        try {
                            Date d = format.parse(String.valueOf(tokenizer.nextToken()));
                            calendar.setTime(d);
                            int dayNumber = AppUtils.getDayNumber(calendar.getTimeInMillis());

                            // This check runs after the date parse. A bad date is logged and
                            // skipped even when both fields exist, and missing fields are skipped
                            // silently.
                            if (ns.b("du").g() == null || ns.b("ed").g() == null) continue;

                            // "du" is stored in seconds and turned into milliseconds here, then
                            // capped. For example, du 90000 gives 90,000,000 ms, which is kept as
                            // 72,000,000 (20 × 3,600,000).
                            time = Long.parseLong(String.valueOf(ns.b("du").g())) * 1000;
                            long timestampFirebase = Long.parseLong(String.valueOf(ns.b("ed").g()));
                            if (newTimestamp < timestampFirebase) {
                                newTimestamp = timestampFirebase;
                                AppPreferences.setCnlTimestamp(context, "gd", timestampFirebase);
                            }

                            // durations are capped at 20 hours
                            data.add(new long[]{courseID, dayNumber, Math.min(72000000, time)});

                        } catch (ParseException e) {
                            // Only ParseException is caught. A NumberFormatException from the
                            // course id or "du"/"ed" leaves the listener.
                            e.printStackTrace();
                        }
                    }
                }

                // Called even when every entry was skipped, in which case the list is empty.
                StreakTask streakTask = new StreakTask();
                streakTask.saveDurations(context, data);

            }

            @Override
            public void a(DatabaseError databaseError) {
            }
        };
        gdRef.l("ed").p(timestamp + 1).b(gdListener);
    }

    /**
     * Each setting is applied only when its node exists. Absent nodes leave the local value
     * unchanged. Per-language nodes are read under the current language id.
     */
    public void downloadSettings(final Context context) {
        final t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) {
            return;
        }
        // Captured once at call time. The snapshot is parsed with this id even if the language
        // changes before it arrives.
        final int languageId = AppUtils.getLanguageId2(context);
        Query languageRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(currentUser)).w("cg");

        final GameSettings settings = AppPreferences.getSettingsForCurrentUser(context);

        long timestamp = AppPreferences.getCnlTimestamp(context, "cg");
        ValueEventListener languageListener = new ValueEventListener() {
            @Override
            public void b(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                if (snapshot.g() == null) return;
                if (snapshot.b("fs").b("st").g() != null) {
                    settings.setFetchStamp(context, Long.parseLong(String.valueOf(snapshot.b("fs").b("st").g())));
                }
                if (snapshot.b("sr").b("st").g() != null) {
                    settings.setSpeedRate(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.b("sr").b("st").g())), 1));
                }
                if (snapshot.b("sr").b(String.valueOf(languageId)).b(String.valueOf(2)).b("st").g() != null) {
                    settings.setPitch(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.b("sr").b(String.valueOf(languageId)).b(String.valueOf(2)).b("st").g())), 1));
                }
                if (snapshot.b("sr").b(String.valueOf(languageId)).b(String.valueOf(3)).b("st").g() != null) {
                    settings.setVolume(context, AppUtils.roundFloat(Float.parseFloat(String.valueOf(snapshot.b("sr").b(String.valueOf(languageId)).b(String.valueOf(3)).b("st").g())), 1));
                }
                if (snapshot.b("go").b(String.valueOf(languageId)).b("st").g() != null) {
                    settings.setGameMode(context, Integer.parseInt(String.valueOf(snapshot.b("go").b(String.valueOf(languageId)).b("st").g())));
                }
                if (snapshot.b("go").b(String.valueOf(languageId)).b("rs").g() != null) {
                    settings.setRepeatSetting(context, Integer.parseInt(String.valueOf(snapshot.b("go").b(String.valueOf(languageId)).b("rs").g())));
                }
                if (snapshot.b("go").b(String.valueOf(languageId)).b("t").g() != null) {
                    // "t" must arrive as a list of Longs. Another shape throws ClassCastException.
                    ArrayList<Long> longs = (ArrayList<Long>) snapshot.b("go").b(String.valueOf(languageId)).b("t").g();
                    if (longs != null) {
                        int[] t = IntArrays.toIntArray(longs);
                        settings.setTimings(context, t);
                    }
                }
                if (snapshot.b("ch").b("st").g() != null) {
                    settings.setChannelId(context, Integer.parseInt(String.valueOf(snapshot.b("ch").b("st").g())));
                }
                if (snapshot.b("la").b(String.valueOf(languageId)).b("st").g() != null) {
                    settings.setLanguage(context, Integer.parseInt(String.valueOf(snapshot.b("la").b(String.valueOf(languageId)).b("st").g())));
                }
                if (snapshot.b("js").b(String.valueOf(languageId)).b("st").g() != null) {
                    settings.setJumpStep(context, Integer.parseInt(String.valueOf(snapshot.b("js").b(String.valueOf(languageId)).b("st").g())));
                }

                if (snapshot.b("sm").b(String.valueOf(languageId)).b("st").g() != null) {
                    settings.setStreakMax(context, Integer.parseInt(String.valueOf(snapshot.b("sm").b(String.valueOf(languageId)).b("st").g())));
                }

                if (snapshot.b("tr").b(String.valueOf(languageId)).b("st").g() != null) {
                    settings.setTryCount(context, Integer.parseInt(String.valueOf(snapshot.b("tr").b(String.valueOf(languageId)).b("st").g())));
                }

                if (snapshot.b("kb").b(String.valueOf(languageId)).b("st").g() != null) {
                    settings.setKeyboardMode(context, Integer.parseInt(String.valueOf(snapshot.b("kb").b(String.valueOf(languageId)).b("st").g())));
                }

                if (snapshot.b("sf").b(String.valueOf(languageId)).b("st").g() != null) {
                    settings.setScoreFactor(context, Integer.parseInt(String.valueOf(snapshot.b("sf").b(String.valueOf(languageId)).b("st").g())));
                }

                if (snapshot.b("ts").b("st").g() != null) {
                    AppPreferences.setTextFontDimension(context, Integer.parseInt(String.valueOf(snapshot.b("ts").b("st").g())));
                }

                if (snapshot.b("dp").b("st").g() != null) {
                    settings.setDisplayPoints(context, Integer.parseInt(String.valueOf(snapshot.b("dp").b("st").g())));
                }

                if (snapshot.b("ua").b("st").g() != null) {
                    AppPreferences.setUserAge(context, Integer.parseInt(String.valueOf(snapshot.b("ua").b("st").g())));
                }

                if (snapshot.b("np").b("st").g() != null) {
                    AppPreferences.setShowSurvey(context, Integer.parseInt(String.valueOf(snapshot.b("np").b("st").g())));
                }

                if (snapshot.b("fl").b("st").g() != null) {
                    AppPreferences.setFbLikeEarning(context, Integer.parseInt(String.valueOf(snapshot.b("fl").b("st").g())));
                }

                if (snapshot.b("fh").b("st").g() != null) {
                    AppPreferences.setFbShareEarning(context, Integer.parseInt(String.valueOf(snapshot.b("fh").b("st").g())));
                }

                if (snapshot.b("il").b("st").g() != null) {
                    AppPreferences.setInsFollowEarning(context, Integer.parseInt(String.valueOf(snapshot.b("il").b("st").g())));
                }

                if (snapshot.b("ih").b("st").g() != null) {
                    AppPreferences.setInsShareEarning(context, Integer.parseInt(String.valueOf(snapshot.b("ih").b("st").g())));
                }


                // A flag of 1 marks the current language uploaded and writes 0 back, so the step
                // runs once per time the flag is set.
                if (snapshot.b("up").b("st").g() != null) {
                    int data = Integer.parseInt(String.valueOf(snapshot.b("up").b("st").g()));
                    if (data == 1) {
                        SubscriptionManager.getInstance(context).markUploaded(AppUtils.getLanguageId2(context), null, 0);
                        uploadSetting(context, "up", 0);
                    }
                }

                if (snapshot.b("ir").b(String.valueOf(languageId)).b("f").g() != null) {
                    settings.saveRecord(context, languageId, Integer.parseInt(String.valueOf(snapshot.b("ir").b(String.valueOf(languageId)).b("f").g())));
                }

                if (snapshot.b("ir").b(String.valueOf(languageId)).b(String.valueOf(2)).b(String.valueOf(1)).g() != null) {
                    settings.saveRecordPair(context, languageId, 2, 1, Integer.parseInt(String.valueOf(snapshot.b("ir").b(String.valueOf(languageId)).b(String.valueOf(2)).b(String.valueOf(1)).g())));
                }

                if (snapshot.b("ir").b(String.valueOf(languageId)).b(String.valueOf(2)).b(String.valueOf(2)).g() != null) {
                    settings.saveRecordPair(context, languageId, 2, 2, Integer.parseInt(String.valueOf(snapshot.b("ir").b(String.valueOf(languageId)).b(String.valueOf(2)).b(String.valueOf(2)).g())));
                }

                if (snapshot.b("ir").b(String.valueOf(languageId)).b(String.valueOf(3)).b(String.valueOf(1)).g() != null) {
                    settings.saveRecordPair(context, languageId, 3, 1, Integer.parseInt(String.valueOf(snapshot.b("ir").b(String.valueOf(languageId)).b(String.valueOf(3)).b(String.valueOf(1)).g())));
                }

                if (snapshot.b("ir").b(String.valueOf(languageId)).b(String.valueOf(3)).b(String.valueOf(2)).g() != null) {
                    settings.saveRecordPair(context, languageId, 3, 2, Integer.parseInt(String.valueOf(snapshot.b("ir").b(String.valueOf(languageId)).b(String.valueOf(3)).b(String.valueOf(2)).g())));
                }

                // MainActivity handles its own post-sync work. Any other context gets the social
                // reminders instead.
                if (context instanceof MainActivity) {
                    ((MainActivity) context).onSettingsSynced();
                } else {
                    AppUtils.showSocialReminders(context);
                }

            }

            @Override
            public void a(DatabaseError databaseError) {
            }
        };

        // Uses the stored "cg" stamp as is, whereas the "cp" and "gd" queries use the stamp plus
        // one.
        languageRef.l("ed").p(timestamp).b(languageListener);
    }

    /**
     * Registers three listeners under the user node: "ex" for bees per course and app, "ea" for
     * flowers, and "bo" for hints.
     */
    public void downloadUserSettings(final Context context) {
        final t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;

        DatabaseReference languageRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(currentUser));
        ValueEventListener valueListener = new ValueEventListener() {
            @Override
            public void b(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                if (snapshot.e() == null || snapshot.g() == null) return;

                BaseDatabase udb = LanguageUserDatabase.getUserInstance(context);
                for (DataSnapshot ns : snapshot.c()) {
                    if (ns.e() != null) {
                        int course = Integer.parseInt(ns.e());
                        for (DataSnapshot nestSnapshot : ns.c()) {
                            if (nestSnapshot.e() != null) {
                                // Same value as nestSnapshot's "be". A missing "be" becomes the
                                // text "null", and parseInt throws.
                                int bees = Integer.parseInt(String.valueOf(snapshot.b(ns.e()).b(nestSnapshot.e()).b("be").g()));
                                // Negative bee counts are ignored, leaving the local row
                                // unchanged.
                                if (bees >= 0) {
                                    int app = Integer.parseInt(nestSnapshot.e());
                                    ContentValues cv = new ContentValues();
                                    cv.put("courseID", course);
                                    cv.put("appID", app);
                                    cv.put("bees", bees);
                                    // Update first, then insert when nothing matched, keeps one
                                    // earnings row per course/app pair.
                                    int rows = udb.updateRows("earnings", cv, "courseID = ?  AND appID = ?", new String[]{String.valueOf(course), String.valueOf(app)});
                                    if (rows == 0) {
                                        udb.insertRow("earnings", null, cv);
                                    }

                                    EventBus.c().l(new ActionEvent(6));
                                }
                            }
                        }

                    }
                }

            }

            @Override
            public void a(DatabaseError databaseError) {
            }
        };
        languageRef.w("ex").c(valueListener);

        ValueEventListener valueListenerEa = new ValueEventListener() {
            @Override
            public void b(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                // An absent "ea" node leaves flowers at 0, and 0 is then written locally. A node
                // present without "fl" throws NumberFormatException.
                int flowers = 0;
                if (snapshot.g() != null) {
                    flowers = Integer.parseInt(String.valueOf(snapshot.b("fl").g()));
                }
                if (flowers >= 0) {
                    AppPreferences.setFlowers(context, flowers);
                    EventBus.c().l(new ActionEvent(6));
                }
            }

            @Override
            public void a(DatabaseError databaseError) {
            }
        };
        languageRef.w("ea").c(valueListenerEa);

        ValueEventListener valueListenerBo = new ValueEventListener() {
            @Override
            public void b(DataSnapshot snapshot) {
                if (!AppUtils.canShowOffer(context))
                    return;

                BaseDatabase udb = LanguageUserDatabase.getUserInstance(context);
                if (snapshot.g() != null) {
                    int easyHints = 0;
                    int smartHints = 0;

                    if (snapshot.b("hi").b(String.valueOf(1)).g() != null) {
                        easyHints = Integer.parseInt(String.valueOf(snapshot.b("hi").b(String.valueOf(1)).g()));
                    }
                    if (snapshot.b("hi").b(String.valueOf(2)).g() != null) {
                        smartHints = Integer.parseInt(String.valueOf(snapshot.b("hi").b(String.valueOf(2)).g()));
                    }

                    // Free-hint counts are taken only when no reset is pending, and only positive
                    // values replace the local ones.
                    if (!AppPreferences.isNeedResetFreeHints(context)) {
                        int easyHintFromFreeReg = 0;
                        int smartHintFromFreeReg = 0;

                        if (snapshot.b("fh").b(String.valueOf(1)).g() != null) {
                            easyHintFromFreeReg = Integer.parseInt(String.valueOf(snapshot.b("fh").b(String.valueOf(1)).g()));
                        }
                        if (snapshot.b("fh").b(String.valueOf(2)).g() != null) {
                            smartHintFromFreeReg = Integer.parseInt(String.valueOf(snapshot.b("fh").b(String.valueOf(2)).g()));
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
                    // Crown hints are always reset to 0 by this sync.
                    cv.put("crownHints", 0);
                    // A null where clause updates every row. A row is inserted only when the table
                    // is empty.
                    int rows = udb.updateRows("hints", cv, null, null);
                    if (rows == 0) {
                        udb.insertRow("hints", null, cv);
                    }
                    EventBus.c().l(new ActionEvent(6));
                }
            }

            @Override
            public void a(DatabaseError databaseError) {
            }
        };
        languageRef.w("bo").c(valueListenerBo);
    }

    /**
     * Fetches course progress and study days first, then runs SyncManager over the courses.
     */
    public void runCourseSync(final Context context, final int languageIndex, final int mode, final int model) {
        final int languageId = AppUtils.getLanguageId2(context);

        downloadCourseProgress(context);
        downloadStudyDays(context);

        SyncManager syncManager = new SyncManager();
        syncManager.setCallbackListener(new SyncManager.SyncListener() {
            // These flags belong to this listener, so they reset with every runCourseSync call.
            boolean has2Course = false;
            boolean has3Course = false;

            boolean isDialogShow = false;

            @Override
            public boolean onCancel(int courseID, int appID) {
                EventBus.c().l(new CourseEvent(4, appID, true));
                return false;
            }


            @Override
            public boolean onStartUpload(int courseID, int appID) {
                return false;
            }

            @Override
            public boolean onUploaded(int courseID, int appID, boolean hasData) {
                return false;
            }

            @Override
            public boolean onStartDownload(int courseID, int appID) {
                return false;
            }

            @Override
            public boolean onDownloaded(int courseID, int appID) {
                return false;
            }

            @Override
            public boolean onEndSuccessfully(int courseID, int appID) {
                EventBus.c().l(new CourseEvent(4, appID, true));

                if (appID == 2) {
                    has2Course = true;
                } else if (appID == 3) {
                    has3Course = true;
                }

                // Runs at most once per runCourseSync, only after apps 2 and 3 both ended
                // successfully and only when mode is 4. The context must be an Activity and a
                // MainActivity.
                if (!isDialogShow && has2Course && has3Course && mode == 4) {
                    isDialogShow = true;
                    AppUtils.logEvent(context, 2, 13, 0, context.getString(R.string.d_f_t_t), context.getString(R.string.d_f_t_m));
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

    public final void syncLocalCounters(Context context) {
        int hints1 = AppPreferences.getTempHints(context, 1);
        int hints2 = AppPreferences.getTempHints(context, 2);
        int flowers = AppPreferences.getTempFlowers(context);
        int bees1 = AppPreferences.getBeesTemp(context, AppUtils.getLanguageId2(context), 1);
        int bees2 = AppPreferences.getBeesTemp(context, AppUtils.getLanguageId2(context), 2);
        int bees3 = AppPreferences.getBeesTemp(context, AppUtils.getLanguageId2(context), 3);

        if (hints1 != 0 || hints2 != 0) {
            if (context instanceof BaseSignInActivity) {
                new Tracker().uploadUserHints(context, hints1, hints2);
            }
        }

        // App 1 earnings, carrying the flowers, are sent whenever the context is a
        // BaseSignInActivity, even when both are zero. Apps 2 and 3 are sent only when their bees
        // are non-zero and always with 0 flowers.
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
     * Each call starts a new thread. The update-then-insert keeps one totalProgress row per
     * course/app pair.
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
     * "pl/an" under "an" get the same ServerValue.a in one update.
     */
    public void resetAnalytics(Context context) {
        if (context == null) {
            return;
        }
        final t firebaseUser = ((BaseSignInActivity) context).getCurrentUser();
        if (firebaseUser == null) {
            return;
        }

        DatabaseReference languageRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(firebaseUser)).w("an");

        Map<String, Object> childUpdates = new HashMap<>();
        Map<String, String> sv = ServerValue.a;
        childUpdates.put("/ls/", sv);
        childUpdates.put("/pl/an/", sv);

        languageRef.E(childUpdates);
    }


    /**
     * CourseSyncTask runs first. Either outcome then starts startSync and reports to the callback:
     * false on stop, the task's flag on finish.
     */
    public void loginAndSync(final Context context, final int languageIdAfterLogin) {
        t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        CourseSyncTask courseSyncTask = new CourseSyncTask(context);
        courseSyncTask.setCallback(new CourseSyncTask.SyncCallback() {
            @Override
            public void onStop() {
                runSync(ProgressSync.this, context, languageIdAfterLogin);
                if (holder != null && holder.callback != null)
                    holder.callback.onResult(false);
            }

            @Override
            public void onFinished(boolean isSaveLogoutOperationSuccess) {
                runSync(ProgressSync.this, context, languageIdAfterLogin);
                if (holder != null && holder.callback != null)
                    holder.callback.onResult(isSaveLogoutOperationSuccess);
            }
        });
        courseSyncTask.execute(languageIdAfterLogin);
    }


    public static void runSync(ProgressSync ps, Context context, int languageIdAfterLogin) {
        ps.startSync(context, languageIdAfterLogin);
    }


    /**
     * Referral rewards, user settings, local counters, game settings and analytics are handled
     * before course data.
     */
    public final void startSync(Context context, final int languageIdAfterLogin) {
        new ReferralManager().syncReward(context);

        downloadUserSettings(context);
        syncLocalCounters(context);
        downloadSettings(context);
        resetAnalytics(context);

        // For 2 or 4, courses 1–3 are marked unsynced and a full course sync runs.
        // languageIdAfterLogin becomes its mode, and only 4 leads to the notification setup.
        if (languageIdAfterLogin != 4 && languageIdAfterLogin != 2) {
            downloadCourseProgress(context);
            downloadStudyDays(context);
        } else {
            int languageId = AppUtils.getLanguageId2(context);
            AppPreferences.setCourseSynced(context, languageId, 1, false);
            AppPreferences.setCourseSynced(context, languageId, 2, false);
            AppPreferences.setCourseSynced(context, languageId, 3, false);
            // runCourseSync also calls downloadCourseProgress and downloadStudyDays, so both
            // branches fetch them.
            runCourseSync(context, AppUtils.getStoredIndex(context), languageIdAfterLogin, 2);
        }
    }


    public void uploadSelectedCourses(Context context) {
        final t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        UserSettings userSettings = new UserSettings(context);
        ArrayList<Integer> selectedLanguages = userSettings.getSelectedLanguages();
        // An empty selection falls back to the current language, so at least one course is always
        // written.
        if (selectedLanguages.isEmpty()) {
            selectedLanguages.add(AppUtils.getLanguageId2(context));
        }
        DatabaseReference cpRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(currentUser)).w("is").w("cs");

        Map<String, Object> childUpdates = new HashMap<>();


        // Each selected id gets st = 1 plus an "ed" value, all sent in a single update call.
        for (int i = 0; i < selectedLanguages.size(); i++) {
            childUpdates.put("/" + selectedLanguages.get(i) + "/st/", 1);
            childUpdates.put("/" + selectedLanguages.get(i) + "/ed/", ServerValue.a);
        }
        cpRef.E(childUpdates);

    }


    public void uploadSettings(final Context context) {
        final t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        final DatabaseReference languageRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(currentUser)).w("cg");

        final GameSettings settings = AppPreferences.getSettingsForCurrentUser(context);
        NumberFormat adf = NumberFormat.getNumberInstance();
        adf.setMaximumFractionDigits(3);
        final String formatedValue = adf.format(settings.getSpeedRate());

        int age = AppPreferences.getUserAge(context);
        int languageId = AppUtils.getLanguageId2(context);

        Map<String, Object> childUpdates = new HashMap<>();

        // Rounded to one decimal, the same rounding downloadSettings applies when reading it back.
        childUpdates.put("/sr/st/", AppUtils.roundFloat(settings.getSpeedRate(), 1));
        childUpdates.put("/sr/" + languageId + "/2/st/", settings.getPitch());
        childUpdates.put("/sr/" + languageId + "/3/st/", settings.getVolume());
        childUpdates.put("/sr/ed/", ServerValue.a);

        childUpdates.put("/go/" + languageId + "/st/", settings.getGameMode());
        childUpdates.put("/go/" + languageId + "/rs/", settings.getRepeatSetting());
        childUpdates.put("/go/" + languageId + "/t/", IntArrays.toIntList(settings.getTimings()));
        childUpdates.put("/go/ed/", ServerValue.a);

        childUpdates.put("/ch/st/", settings.getChannelId());
        childUpdates.put("/ch/ed/", ServerValue.a);

        childUpdates.put("/la/" + languageId + "/st/", settings.getLanguage());
        childUpdates.put("/la/ed/", ServerValue.a);

        childUpdates.put("/js/" + languageId + "/st/", settings.getJumpStep());
        childUpdates.put("/js/ed/", ServerValue.a);

        childUpdates.put("/sm/" + languageId + "/st/", settings.getStreakMax());
        childUpdates.put("/sm/ed/", ServerValue.a);

        childUpdates.put("/tr/" + languageId + "/st/", settings.effectiveTryCount(context));
        childUpdates.put("/tr/ed/", ServerValue.a);

        childUpdates.put("/kb/" + languageId + "/st/", settings.getKeyboardMode());
        childUpdates.put("/kb/ed/", ServerValue.a);

        childUpdates.put("/ts/st/", AppPreferences.getTextFontDimension(context));
        childUpdates.put("/ts/ed/", ServerValue.a);

        childUpdates.put("/dp/st/", AppPreferences.getTextFontDimension(context));
        childUpdates.put("/dp/ed/", ServerValue.a);

        childUpdates.put("/ua/st/", age);
        childUpdates.put("/ua/ed/", ServerValue.a);

        childUpdates.put("/np/st/", AppPreferences.getShowSurvey(context));
        childUpdates.put("/np/ed/", ServerValue.a);

        // After the write, "cg" is read back to refresh the stored "cg" stamp.
        languageRef.E(childUpdates).e(new OnCompleteListener<Void>() {
            @Override
            public void a(Task<Void> task) {
                ValueEventListener languageListener = new ValueEventListener() {
                    @Override
                    public void b(DataSnapshot snapshot) {
                        if (!AppUtils.canShowOffer(context))
                            return;

                        // Every child holding "ed" overwrites the stamp, so the last child
                        // iterated wins.
                        for (DataSnapshot ns : snapshot.c()) {
                            if (ns.b("ed").g() != null) {
                                long timeStamp = Long.parseLong(String.valueOf(ns.b("ed").g()));
                                AppPreferences.setCnlTimestamp(context, "cg", timeStamp);
                            }
                        }
                    }

                    @Override
                    public void a(DatabaseError databaseError) {
                    }
                };
                languageRef.l("ed").k(1).b(languageListener);
            }
        });
    }

    public void uploadCountry(final Context context, String countryCode) {
        final t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        final DatabaseReference languageRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(currentUser)).w("cg");

        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put("/ct/country/", countryCode);
        childUpdates.put("/ct/ed/", ServerValue.a);

        languageRef.E(childUpdates);
    }

    /**
     * !(progress > 0) rejects zero, negatives and NaN. The key matches downloadCourseProgress,
     * e.g. course 12, app 3 gives "12_3".
     */
    public void uploadCourseProgress(final Context context, int courseID, int appID, float progress) {
        if (!(progress > 0) || !AppUtils.canShowOffer(context)) {
            return;
        }

        NumberFormat adf = NumberFormat.getNumberInstance();
        adf.setMaximumFractionDigits(3);

        final t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        DatabaseReference cpRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(currentUser)).w("is").w("cp");

        String key = courseID + "_" + appID;


        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put("/" + key + "/pr/", progress);
        childUpdates.put("/" + key + "/ed/", ServerValue.a);

        cpRef.E(childUpdates);
    }

    /**
     * Study-day durations are uploaded on a separate thread.
     */
    public void startDailyUpload(Context context, int languageId) {
        DailyStateUploader dsu = new DailyStateUploader(this, context, languageId);
        dsu.start();
    }

    public void uploadIndexedSetting(final Context context, final String settingName, final int index, final Object value) {
        uploadSettingValue(context, settingName, index, 0, value);
    }

    public void uploadSetting(final Context context, final String settingName, final Object value) {
        uploadSettingValue(context, settingName, 0, 0, value);
    }

    /**
     * Writes one setting under "cg" plus its "ed" value. Index and index2 matter only for "ir" and
     * "sr".
     */
    public void uploadSettingValue(final Context context, final String settingName, final int index, final int index2, final Object value) {
        final t currentUser = ((BaseSignInActivity) context).getCurrentUser();
        if (currentUser == null) return;
        if (!AppUtils.canShowOffer(context))
            return;

        final int languageId = AppUtils.getLanguageId2(context);

        final DatabaseReference languageRef = FirebaseDatabase.b().f("v1").w("users").w(AppUtils.getUserDocId(currentUser)).w("cg");

        Map<String, Object> childUpdates = new HashMap<>();
        switch (settingName) {
            // A value that is not an int[] writes nothing here, so only the "ed" entry is sent.
            case "t":
                if (value instanceof int[])
                    childUpdates.put("/go/" + AppUtils.getLanguageId2(context) + "/t", IntArrays.toIntList((int[]) value));
                break;
            case "rs":
                childUpdates.put("/go/" + AppUtils.getLanguageId2(context) + "/rs/", value);
                break;
            case "ir":
                // Index 0 writes the "f" record. Otherwise the path is index/index2, e.g. 2 and 1
                // give "/ir/<lang>/2/1/", the pairs downloadSettings reads back.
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
                childUpdates.put("/" + settingName + "/" + languageId + "/st/", value);
                break;
            default:
                // Indexes 2 and 3 write the per-language values that downloadSettings reads as
                // pitch and volume. Any other index writes the global speed rate.
                if (settingName.equalsIgnoreCase("sr")) {
                    if (index == 2 || index == 3)
                        childUpdates.put("/" + settingName + "/" + languageId + "/" + index + "/st/", value);
                    else
                        childUpdates.put("/" + settingName + "/st/", value);
                } else {
                    // Except for "fs", value must be an Integer, or the cast throws
                    // ClassCastException.
                    childUpdates.put("/" + settingName + "/st/", settingName.equalsIgnoreCase("fs") ? value : ((Integer) value).intValue());
                }
                break;
        }

        childUpdates.put("/" + settingName + "/ed/", ServerValue.a);

        languageRef.E(childUpdates).e(new OnCompleteListener<Void>() {
            @Override
            public void a(Task<Void> task) {
                ValueEventListener languageListener = new ValueEventListener() {
                    @Override
                    public void b(DataSnapshot snapshot) {
                        if (!AppUtils.canShowOffer(context))
                            return;

                        if (snapshot.g() == null || snapshot.b("ed").g() == null) return;
                        long timestamp = Long.parseLong(String.valueOf(snapshot.b("ed").g()));
                        AppPreferences.setCnlTimestamp(context, "cg", timestamp);
                    }

                    @Override
                    public void a(DatabaseError databaseError) {
                    }
                };
                // Reads the whole "cg" node and stores only its top-level "ed" as the "cg" stamp.
                languageRef.b(languageListener);
            }
        });
    }
}
