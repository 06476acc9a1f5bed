/*
 * Schedules the app's local notifications through AlarmManager and keeps the remote JSON file that
 * drives them up to date. fetchRemoteNotifications reads the storage metadata of the current
 * index's file, or of a fallback file through FallbackFetchListener. handleRemoteConfig passes
 * that metadata to cacheRemoteFile, which downloads the file when it is newer or missing and then
 * reschedules everything through scheduleShareAndTrial. Every schedule method ends in
 * scheduleAlarm, and each alarm is keyed by type, id and status. scheduleAlarm and cancelAlarm
 * record each alarm's run time, or 0 after a cancel, with inherited state helpers, and
 * scheduleAlarm skips any alarm those helpers report as pending, so replacing an alarm means
 * cancelling it first.
 */
package app.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norvotix.utils.notifications.AlarmReceiver;

import app.progress.StreakTask;
import app.progress.UserSettings;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.ConfigFactory;

import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

public class NotificationScheduler extends NotificationScheduler2 {

    /**
     * With a null context nothing is fetched. The remote path comes from the current index, so
     * index 3 gives "pushnotifications/android/3.json".
     */
    public void fetchRemoteNotifications(Context context) {
        if (context != null) {
            final String name = "pushnotifications/android/" + AppUtils.getCurrentIndex(context) + ".json";
            final FirebaseStorage firebaseStorage = FirebaseStorage.getInstance("gs://notifications-bucket.example");
            final StorageReference storageRef = firebaseStorage.getReference();
            final StorageReference fileRef = storageRef.child(name);
            fileRef.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                @Override
                public void onSuccess(StorageMetadata taskSnapshot) {
                    // handleRemoteConfig compares the stored time with this value.
                    handleRemoteConfig(NotificationScheduler.this, context, fileRef, taskSnapshot);
                }
            });
            // The failure listener is attached to a separate getMetadata task, not to the one with
            // the success listener. The bucket root is passed on rather than fileRef, so the
            // fallback child path resolves from the root.
            fileRef.getMetadata().addOnFailureListener(new FallbackFetchListener(this, storageRef, context));
        }
    }

    /**
     * Only runs when the current language has a challenge alphabet. The days remaining become the
     * alarm's status, so each value gets its own request code.
     */
    public void scheduleChallenge(Context context) {
        if (context != null && AppUtils.hasChallengeAlphabet(context)) {
            int id = AppUtils.getLanguageId2(context);
            int status = AppUtils.getDaysRemaining();
            scheduleAlarm(context, "CHALLENGE", id, status, getOpenAction("CHALLENGE"), calculateNotificationTime(context, "CHALLENGE", id, status, 1));
        }
    }

    /**
     * Every stored course gets two reminders, statuses 1 and 2. Each is set only if it falls more
     * than a day (86,400,000 ms) after now. For example, a reminder 30 hours ahead is scheduled,
     * while one 20 hours ahead, or a run time of 0, is skipped. Development builds take "now" from
     * the device clock and other builds from AppUtils.getNetworkTime. Unlike most methods here,
     * this one does not check context for null.
     */
    public final void scheduleCourseReminders(Context context) {
        long current = AppUtils.isDevelopmentBuild(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getNetworkTime();
        UserSettings userSettings = new UserSettings(context);
        List<Integer> array = userSettings.getCourseIds();
        long runTime1;
        long runTime2;
        for (int id : array) {
            runTime1 = calculateNotificationTime(context, "COURSE", id, 1, 1);
            runTime2 = calculateNotificationTime(context, "COURSE", id, 2, 1);
            if ((runTime1 - current) > 86400000L)
                scheduleAlarm(context, "COURSE", id, 1, getOpenAction("COURSE"), runTime1);

            // the second reminder is gated on its own time
            if ((runTime2 - current) > 86400000L)
                scheduleAlarm(context, "COURSE", id, 2, getOpenAction("COURSE"), runTime2);
        }
    }

    /**
     * Acts only once the daily-goal day has changed. Otherwise it only builds a description string
     * and schedules nothing.
     */
    public void scheduleCompleteDaily(Context context) {
        if (context != null) {
            if (hasDailyGoalDayChanged(context)) {
                int id = AppUtils.getLanguageId2(context);
                ConfigFactory factory = new ConfigFactory();
                int goal = AppPreferences.getSettingInt(context, AppUtils.getLanguageId2(context), "go");
                int min = factory.getIntValue(context, goal);
                long current = AppUtils.isDevelopmentBuild(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getNetworkTime();
                ArrayList<long[]> list = new StreakTask().getDailyDurations(context, current, current);
                // The first duration entry for today is in milliseconds and is compared in whole
                // minutes with the goal's minimum. For example, 420000 ms is 7 minutes, so with a
                // minimum of 10 the reminder is set. No time at all (0), or time at or above the
                // minimum, leaves the alarm alone.
                if (!list.isEmpty() && list.get(0)[1] > 0L && (int) (list.get(0)[1] / 1000L / 60L) < min) {
                    // The old alarm is cancelled first, because scheduleAlarm keeps any alarm that
                    // is still reported as pending. The daily-goal time is saved before the new
                    // alarm is scheduled.
                    cancelAlarm(context, "COMPLETEDAILY", AppUtils.getLanguageId2(context), 0);
                    saveDailyGoalTime(context);
                    scheduleAlarm(context, "COMPLETEDAILY", id, 0, getOpenAction("COMPLETEDAILY"), calculateNotificationTime(context, "COMPLETEDAILY", id, 0, 1));
                }
            } else
                new StringBuilder().append("alarm ").append(describeNotification("COMPLETEDAILY", 0)).append(" action: ").append(getOpenAction("COMPLETEDAILY")).append(" not available today");
        }
    }

    /**
     * DAILYREMINDER always uses id 0. The cancel uses status 0, while the new alarm uses the
     * status from nextExpressionId, which also feeds calculateNotificationTime.
     */
    public void scheduleDailyReminder(Context context) {
        if (context != null) {
            int status = nextExpressionId(context);
            cancelAlarm(context, "DAILYREMINDER", 0, 0);
            scheduleAlarm(context, "DAILYREMINDER", 0, status, getOpenAction("DAILYREMINDER"), calculateNotificationTime(context, "DAILYREMINDER", 0, status, 1));
        }
    }

    /**
     * Walks statuses 1 through 25, so up to 25 DISCOUNT alarms. Each is set only when its time is
     * more than a day past now, with now chosen the same way as in scheduleCourseReminders.
     */
    public final void scheduleDiscountReminders(Context context) {
        long runTime;
        long current = AppUtils.isDevelopmentBuild(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getNetworkTime();
        for (int i = 1; i < 26; i++) {
            runTime = calculateNotificationTime(context, "DISCOUNT", 0, i, 1);
            if ((runTime - current) > 86400000L) {
                scheduleAlarm(context, "DISCOUNT", 0, i, getOpenAction("DISCOUNT"), runTime);
            }
        }
    }

    /**
     * Central scheduling step. A null context or a run time of 0 or less does nothing, and an
     * alarm already pending for the same type, id and status is kept as it is.
     */
    public void scheduleAlarm(Context context, String type, int id, int status, String action, long runTime) {
        if (context != null && runTime > 0) {
            if (!isNotificationPending(context, type, id, status)) {
                // The request code depends only on type and status. The id is carried in the data
                // URI as "notification:type/id", so two alarms differing only by id use the same
                // code but still do not match.
                int requestCode = getNotificationId(type, status);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent.setAction(action);
                alarmIntent.setData(Uri.fromParts("notification", type + "/" + id, null));
                alarmIntent.putExtra("type", type);
                alarmIntent.putExtra("course", id);
                alarmIntent.putExtra("id", status);
                // Extras take no part in PendingIntent matching; the data carries the id so
                // alarms that differ only in id get separate slots. FLAG_CANCEL_CURRENT drops the
                // previous PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                if (alarmManager != null) {
                    // RTC_WAKEUP treats runTime as wall-clock epoch milliseconds and wakes the
                    // device. The run time is saved only after the alarm is set, so if
                    // AlarmManager is unavailable nothing is recorded.
                    alarmManager.set(AlarmManager.RTC_WAKEUP, runTime, pendingIntent);
                    new StringBuilder().append("new alarm created on ").append(AppUtils.formatTimestamp(runTime, "HH:mm:ss, dd.MM.yyyy")).append(" ").append(describeNotification(type, status));
                    saveNotificationState(context, type, id, status, runTime);
                    if (type.equalsIgnoreCase("DAILYREMINDER")) {
                        // save current notification action
                        int currentCategory;
                        int expressionCurrent = getDailyRemainder(context, "expression_prefer");
                        int word = getDailyRemainder(context, "expression");
                        // With no preferred expression, the category alternates from the last one
                        // saved: a last value of 0 or 2 gives 1, and a last value of 1 gives 2. A
                        // preferred value is used as it is.
                        if (expressionCurrent == 0)
                            currentCategory = word == 0 || word == 2 ? 1 : 2;
                        else
                            currentCategory = expressionCurrent;
                        saveDailyRemainder(context, "expression", currentCategory);
                        // The status is stored per day stage and category, so one stage can keep
                        // separate ids for categories 1 and 2.
                        saveDailyRemainder(context, "current_id_" + getDaysStage(context) + "_" + currentCategory, status);
                    }
                }
            } else
                new StringBuilder().append("alarm ").append(describeNotification(type, status)).append(" action: ").append(action).append(" exist on ").append(AppUtils.formatTimestamp(getNotificationState(context, type, id, status), "HH:mm:ss, dd.MM.yyyy"));
        }
    }

    public void scheduleRateNotification(Context context) {
        if (context != null) {
            scheduleAlarm(context, "RATE_NOTIFICATION", 0, 0, getOpenAction("RATE_NOTIFICATION"), calculateNotificationTime(context, "RATE_NOTIFICATION", 0, 0, 1));
        }
    }

    public void scheduleReminderStreak(Context context) {
        if (context != null) {
            int id = AppUtils.getLanguageId2(context);
            scheduleAlarm(context, "REMINDERSTREAK", id, 0, getOpenAction("REMINDERSTREAK"), calculateNotificationTime(context, "REMINDERSTREAK", id, 0, 1));
        }
    }

    public void resetReminderStreak(Context context) {
        cancelAlarm(context, "REMINDERSTREAK", AppUtils.getLanguageId2(context), 0);
        scheduleReminderStreak(context);
    }

    /**
     * Creates the notification channels before anything is scheduled. The remote file is
     * downloaded only when its update time is later than the saved JSON time, or when no local
     * copy exists; in every other case the method goes straight to scheduleShareAndTrial. For
     * example, a saved time of 1000 and a remote time of 2000 trigger a download.
     */
    public final void cacheRemoteFile(final Context context, final StorageReference fileRef, final StorageMetadata taskSnapshot) {
        if (context != null) {
            createNotificationChannels(context);
            final long timeJson = getNotificationJsonTime(context);
            final long downloadTime = taskSnapshot.getUpdatedTimeMillis();
            String path = context.getFilesDir().getAbsolutePath();
            final String directory = path + "/notifications/";
            // The local copy is always named after the current index, even when fileRef points to
            // the fallback file.
            final File jsonFile = new File(directory, String.valueOf(AppUtils.getCurrentIndex(context)));
            new StringBuilder().append(timeJson).append(" ").append(downloadTime);
            if (timeJson < downloadTime || !jsonFile.exists()) {
                AppUtils.createDirectory(directory);
                fileRef.getFile(jsonFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot snapshot) {
                        // The new time is stored only after a successful download, so a failed
                        // download is tried again on the next fetch.
                        saveNotificationJsonTime(context, downloadTime);
                        rescheduleAll(NotificationScheduler.this, context);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        if (exception.getMessage() != null)
                            exception.getMessage();
                        // A failed download still reschedules, using whatever local file already
                        // exists.
                        rescheduleAll(NotificationScheduler.this, context);
                    }
                });
            } else
                scheduleShareAndTrial(context);
        }
    }

    /**
     * Runs the full rescheduling pass. SHARE and TRIAL get status 1, with 1 passed as the last
     * argument to calculateNotificationTime on the first app start and 2 after that. Review,
     * discount, course and streak alarms follow, and any COMPLETEDAILY alarm for the current
     * language is cancelled.
     */
    public final void scheduleShareAndTrial(Context context) {
        if (context != null) {
            boolean status = AppPreferences.isFirstApplicationStartup(context);
            scheduleAlarm(context, "SHARE", 0, 1, getOpenAction("SHARE"), calculateNotificationTime(context, "SHARE", 0, 1, status ? 1 : 2));
            scheduleAlarm(context, "TRIAL", 0, 1, getOpenAction("TRIAL"), calculateNotificationTime(context, "TRIAL", 0, 1, status ? 1 : 2));
            scheduleReviewReminders(context);
            scheduleDiscountReminders(context);
            scheduleCourseReminders(context);
            cancelAlarm(context, "COMPLETEDAILY", AppUtils.getLanguageId2(context), 0);
            scheduleReminderStreak(context);
        }
    }

    /**
     * Each getBatteryCounts call returns an array whose first two elements are read, for groups 2
     * and 3. Status 1 is set when either group has a non-zero first count, and status 2 when
     * either group's second count is 10 or more.
     */
    public void scheduleReviewReminders(Context context) {
        if (context != null) {
            int[] numbers2 = getBatteryCounts(context, 2);
            int[] numbers3 = getBatteryCounts(context, 3);
            if (numbers2[0] != 0 || numbers3[0] != 0) {
                scheduleAlarm(context, "REVIEW", 0, 1, getOpenAction("REVIEW"), calculateNotificationTime(context, "REVIEW", 0, 1, 1));
            }
            if (numbers2[1] >= 10 || numbers3[1] >= 10) {
                scheduleAlarm(context, "REVIEW", 0, 2, getOpenAction("REVIEW"), calculateNotificationTime(context, "REVIEW", 0, 2, 1));
            }
        }
    }

    /**
     * Offers 1 and 2 are checked separately, so either, both or neither SUBSCRIPTION alarm may be
     * set.
     */
    public void scheduleSubscriptionReminders(Context context) {
        if (context != null) {
            if (isEligibleForOffer(context, 1))
                scheduleAlarm(context, "SUBSCRIPTION", 0, 1, getOpenAction("SUBSCRIPTION"), calculateNotificationTime(context, "SUBSCRIPTION", 0, 1, 1));
            if (isEligibleForOffer(context, 2))
                scheduleAlarm(context, "SUBSCRIPTION", 0, 2, getOpenAction("SUBSCRIPTION"), calculateNotificationTime(context, "SUBSCRIPTION", 0, 2, 1));
        }
    }

    /**
     * Rebuilds the same action, data, component and request code that scheduleAlarm used, because
     * AlarmManager finds an alarm by an equal PendingIntent; extras play no part in that match. It
     * only matches alarms that were scheduled with getOpenAction(type) as their action.
     */
    public void cancelAlarm(Context context, String type, int id, int status) {
        if (context != null) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent.setAction(getOpenAction(type));
                alarmIntent.setData(Uri.fromParts("notification", type + "/" + id, null));
                alarmIntent.putExtra("type", type);
                alarmIntent.putExtra("course", id);
                alarmIntent.putExtra("id", status);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, getNotificationId(type, status), alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                    // Setting the stored time to 0 lets a later scheduleAlarm for this key go
                    // ahead.
                    saveNotificationState(context, type, id, status, 0);
                }
            }
        }
    }

    /**
     * DISCOUNT reruns the whole discount series, which skips entries less than a day away. Every
     * other type is rescheduled with 2 as the last argument to calculateNotificationTime, and with
     * the caller's action.
     */
    public void rescheduleAlarm(Context context, String type, int id, int status, String action) {
        if (type.equalsIgnoreCase("DISCOUNT")) {
            scheduleDiscountReminders(context);
        } else {
            scheduleAlarm(context, type, id, status, action, calculateNotificationTime(context, type, id, status, 2));
        }
    }

    /**
     * Static entry point used by both the normal and the fallback metadata listeners.
     */
    public static void handleRemoteConfig(NotificationScheduler scheduler, Context context, final StorageReference fileRef, final StorageMetadata taskSnapshot) {
        scheduler.cacheRemoteFile(context, fileRef, taskSnapshot);
    }

    /**
     * Used after a download completes or fails. It does the same as the no-download branch of
     * cacheRemoteFile.
     */
    public static void rescheduleAll(NotificationScheduler scheduler, Context context) {
        scheduler.scheduleShareAndTrial(context);
    }

    // schedules the EXPIRED notification on the given time
    public void scheduleExpiredAlarm(Context context, long runTime) {
        if (context != null) {
            // A runTime of 0 or less is dropped by scheduleAlarm, and an EXPIRED alarm that is
            // still pending keeps its earlier time.
            scheduleAlarm(context, "EXPIRED", 0, 1, getOpenAction("EXPIRED"), runTime);
        }
    }
}
