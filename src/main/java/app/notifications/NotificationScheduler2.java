/*
 * Works out when, how and under which id each kind of app notification should appear, and keeps
 * the scheduler's state in one private SharedPreferences file. Callers pass a type string such as
 * "DISCOUNT" or "CHALLENGE" and get back an id, a priority, an open action, a channel id or an
 * epoch-millisecond fire time from calculateNotificationTime. Fire times are stored per type, id
 * and value with saveNotificationState. They are read back by getNotificationState,
 * isNotificationPending, isDailyReminderAvailable and getNotificationTimesOnDay, so callers must
 * use the same type, id and value triple for both reads and writes. Other helpers read the user
 * progress database and the subscription status to decide what to offer, create the Android O
 * channels and log Firebase Analytics events. Most time reads use the device clock or
 * AppUtils.getCurrentTime(), as AppUtils.useDeviceTime decides.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;

import com.norvotix.french6000.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import app.progress.ProgressQueries;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.model3.TransferTask;

import app.model4.LabelScore;

import app.database.LanguageUserDatabase;
import app.database.BaseDatabase;

import app.util.AppUtils;
import app.util.AppPreferences;

/**
 * Instances hold only the key names below. Every persistent value goes through getPreferences, so
 * any two instances read and write the same stored state.
 */
public class NotificationScheduler2 {

    /**
     * Name of the private preferences file that getPreferences opens. Renaming it leaves every
     * stored time, counter and product id behind in the old file.
     */
    public final String settingsPrefsName;
    /**
     * Used with AppUtils.getMessageLanguageId appended, so each message language keeps its own
     * stored time.
     */
    public final String jsonTimeKeyPrefix;
    /**
     * Full key is this prefix + type + "_" + id + "_" + value. For DAILYREMINDER the "_" + value
     * part is omitted. Example: DISCOUNT, id 5, value 2 gives "notification_state_DISCOUNT_5_2".
     */
    public final String notificationStateKeyPrefix;
    public final String discountIndexKey;
    public final String holidaySkuKey;
    /**
     * Callers append their own key, for example "expression", "expression_prefer", "daily_state"
     * or "current_id_<stage>_<prefer>". Each becomes a separate int entry with a default of 0.
     */
    public final String dailyRemainderKeyPrefix;
    /**
     * Suffixed with AppUtils.getLanguageId, not getLanguageId2. saveDailyGoalTime and
     * hasDailyGoalDayChanged must both keep using the same id source, or they stop meeting on one
     * key.
     */
    public final String dailyGoalTimeKeyPrefix;

    /**
     * The key fields are final instance fields set only here. Changing a literal changes which
     * stored entries every method below reads and writes.
     */
    public NotificationScheduler2() {
        settingsPrefsName = "notifications_settings";
        jsonTimeKeyPrefix = "notificationJsonTime_";
        notificationStateKeyPrefix = "notification_state_";
        discountIndexKey = "discount_index";
        holidaySkuKey = "holiday_sku";
        dailyRemainderKeyPrefix = "daily_remainder_";
        dailyGoalTimeKeyPrefix = "daily_goal_time_";
    }

    /**
     * A null context yields null, and the readers and writers below that use this result check for
     * it. They then return their defaults, such as 0 or the built-in product id, and drop any
     * write.
     */
    public final SharedPreferences getPreferences(Context context) {
        return context != null ? context.getSharedPreferences(settingsPrefsName, Context.MODE_PRIVATE) : null;
    }

    /**
     * SUBSCRIPTION, DISCOUNT and COURSE add the caller's id to a base, so each item of those kinds
     * gets its own notification slot. For example, DISCOUNT with id 5 gives 1105 and COURSE with
     * id 3 gives 1203. Every other listed type ignores id, and unknown types return 0. type must
     * be non-null, because a switch on a null String throws NullPointerException.
     */
    public int getNotificationId(String type, int id) {
        switch (type) {
            case "DAILYREMINDER":
                return 1001;
            case "EXPIRED":
                return 1002;
            case "REVIEW":
                return 1003;
            case "SUBSCRIPTION":
                return 1003 + id;
            case "RATE_NOTIFICATION":
                return 1008;
            case "SHARE":
                return 1006;
            case "TRIAL":
                return 1007;
            case "DISCOUNT":
                return 1100 + id;
            case "COURSE":
                return 1200 + id;
            case "COMPLETEDAILY":
                return 1300;
            case "REMINDERSTREAK":
                return 1400;
            case "CHALLENGE":
                return 1500;
            default:
                return 0;
        }
    }

    /**
     * Only DAILYREMINDER, EXPIRED, SUBSCRIPTION and REMINDERSTREAK get priority 1. Every other
     * type, including unknown ones, gets 0.
     */
    public int getNotificationPriority(String type) {
        switch (type) {
            case "DAILYREMINDER":
            case "EXPIRED":
            case "SUBSCRIPTION":
            case "REMINDERSTREAK":
                return 1;
            default:
                return 0;
        }
    }

    public String describeNotification(String type, int id) {
        return "type: " + type + " id: " + id;
    }

    /**
     * Maps the type to the action string attached to the notification. Several reminder-like types
     * share "open_dashboard", and any unlisted type falls through to "nothing".
     */
    public String getOpenAction(String type) {
        switch (type) {
            case "DAILYREMINDER":
            case "COMPLETEDAILY":
            case "CHALLENGE":
            case "REMINDERSTREAK":
            case "COURSE":
                return "open_dashboard";
            case "TRIAL":
            case "SUBSCRIPTION":
                return "open_store";
            case "DISCOUNT":
                return "open_deep_discount";
            case "EXPIRED":
                return "open_deep_link";
            case "REVIEW":
                return "open_review";
            case "RATE_NOTIFICATION":
                return "rate_offer";
            case "SHARE":
                return "open_share";
            default:
                return "nothing";
        }
    }

    /**
     * Counts review items for one module: module 2 uses the word tables and any other value uses
     * the phrase tables. It first collects in-progress item ids (activityState != 0, activityCycle
     * > 0, isKnow != 1). It keeps only those whose presentations belong to groups in currently
     * unlocked levels. It then reads each remaining item's last-correct-answer time and cycle. An
     * item is counted only when ProgressQueries.getLevelBucket returns non-zero for its cycle and
     * elapsed days.
     */
    public int[] getBatteryCounts(Context context, int module) {
        int[] batteryCounts = new int[]{0, 0}; // [0]: last correct answer at least 5 days ago, [1]: all counted
        // Despite the variable name, this is an epoch-millisecond value, which is why the elapsed
        // time below is divided by TimeUnit.DAYS.toMillis(1).
        long seconds = AppUtils.useDeviceTime(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getCurrentTime();
        int languageId = AppUtils.getLanguageId2(context);
        LevelStates levelStates = new LevelStates(context);
        // Pasted directly into an SQL IN (...) clause below, so it must be a comma-separated id
        // list.
        String unlockedLevels = levelStates.getUnlockedLevelIds(module);
        BaseDatabase userDB = LanguageUserDatabase.getUserInstance(context);
        String progress;
        String idColumn;
        String objectsTable;
        // Only module 2 selects the word tables; every other module value, not only a phrase
        // module, uses the phrase tables.
        if (module == 2) {
            progress = "progressWords";
            idColumn = "WordID";
            objectsTable = "Words";
        } else {
            progress = "progressPhrases";
            idColumn = "PhraseID";
            objectsTable = "Phrases";
        }
        // The label of the returned LabelScore is later pasted into an IN (...) list, so it is
        // expected to be a comma-separated list of p_WP_ID values.
        LabelScore objectsInProgress = AppUtils.queryIds(context, "Select p_WP_ID from " + progress +
            " where languageID = " + languageId + " and activityState != 0 and activityCycle > 0 and isKnow != 1");
        // Walks Presentations, then GroupRelations, then Groups to keep only in-progress items
        // that have a presentation in a group whose LevelID is in the unlocked list.
        String sql = "Select " + idColumn + " from Presentations where PresentationID in (Select PresentationID from GroupRelations where PresentationID in (Select " +
                "PresentationID from Presentations where " +  idColumn + " in (" + objectsInProgress.getLabel() + ")) " +
                "and GroupID in (Select GroupID from Groups where LevelID in (" + unlockedLevels + ")))";

        // Column order matters: index 0 is the id, index 1 the last-correct-answer time and index
        // 2 the cycle, as read by getInt and getLong in the loop. queryModuleIds further limits
        // the ids to rows present in the module's own object table.
        Cursor cursor = userDB.rawQuery("Select p_WP_ID, activityCorrectAnswerDate, activityCycle from " + progress +
                " where languageID = " + languageId + " and p_WP_ID in (" +  AppUtils.queryModuleIds(context, module, "Select " + idColumn + " from " +
                objectsTable + " where " + idColumn + " in (" + sql + ")").getLabel() + ")");
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    if (cursor.getInt(1) != 0) { // only entries with a last correct answer date
                        long lastActivity = cursor.getLong(1);
                        int cycle = cursor.getInt(2);
                        // Whole days since the last correct answer, truncated by integer division.
                        // For example, 5.9 days elapsed gives 5, and a time in the future gives 0
                        // or a negative number.
                        int daysLeft = (int) ((seconds - lastActivity) / TimeUnit.DAYS.toMillis(1));
                        // A new ProgressQueries is created for each row; only its bucket result is
                        // used. A bucket of 0 leaves both counts unchanged.
                        if (new ProgressQueries().getLevelBucket(cycle, daysLeft) != 0) {
                            // Items 5 or more days old add to index 0. Every counted item adds to
                            // index 1, so index 0 is never larger than index 1. For example, rows
                            // at 2, 5 and 9 days that all have non-zero buckets give {2, 3}.
                            if (daysLeft >= 5)
                                batteryCounts[0]++;
                            batteryCounts[1]++;
                        }
                    }
                    cursor.moveToNext();
                }
            }
            // Closed only after the loop finishes; an empty cursor is also closed here.
            cursor.close();
        }
        new StringBuilder().append("battery ").append(batteryCounts[0]).append(" ").append(batteryCounts[1]).append(" ").append(languageId).append(" ").append(module);
        return batteryCounts;
    }

    /**
     * Decides whether an offer applies from the subscription state for the current language and
     * the user's flower total. Offer 1 targets users without an active subscription. Any other
     * offer value targets trial users near the end of the trial.
     */
    public boolean isEligibleForOffer(Context context, int offer) {
        boolean offerAvailable = false;
        long timeNow = AppUtils.useDeviceTime(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getCurrentTime();
        SubscriptionManager subscriptions = SubscriptionManager.getInstance(context);
        TransferTask subscription = subscriptions.refreshStatus(AppUtils.getLanguageId2(context));
        boolean isActive = subscription.getState() != 0;
        boolean isTrial = subscription.getKind() == 2;
        // Days until the subscription timestamp, truncated toward zero. The constant 1000*60*60*24
        // (86,400,000) fits in an int, and the division is done in long because the dividend is
        // long. A timestamp already past gives zero or a negative number.
        int daysExpires = (int)((subscription.getTimestamp()-timeNow)/ (1000 * 60 * 60 * 24));
        int flowers = AppPreferences.getFlowers(context);
        // Flower total as a share of 20000. For example, 14000 flowers gives 0.7, which qualifies,
        // and 20000 gives 1.0, which does not.
        float progress = (float)flowers/20000.f;
        new StringBuilder().append(isActive).append(" ").append(isTrial).append(" ").append(flowers).append(" ").append(progress).append(" ").append(offer).append(" ").append(daysExpires);
        // Offer 1 needs no active subscription and a progress of at least 0.7 and below 1.0. For
        // example, inactive with 15000 flowers (0.75) returns true.
        if (offer == 1) {
            if (!isActive && progress >= 0.7f && progress < 1.f) offerAvailable = true;
        } else {
            // Needs an active subscription of kind 2, progress in [0.7, 1.0) and expiry within 3
            // days. An already expired timestamp gives a non-positive daysExpires, so it also
            // passes the day check.
            if (isActive && isTrial && progress >= 0.7f && progress < 1.f && daysExpires <= 3)
                offerAvailable = true;
        }
        return offerAvailable;
    }

    /**
     * Returns true only for hours 8 through 20 inclusive. For example, 07:59 gives false, 20:59
     * gives true and 21:00 gives false.
     */
    public boolean isWithinActiveHours(Context context, String type) {
        // The calendar is reset to AppUtils.getCurrentTime() unless the device clock is selected,
        // so the hour reflects the same time source used elsewhere.
        Calendar calendar = AppUtils.newCalendar();
        if (!AppUtils.useDeviceTime(context))
            calendar.setTimeInMillis(AppUtils.getCurrentTime());
        int active = calendar.get(Calendar.HOUR_OF_DAY);
        new StringBuilder().append(active).append(" ");
        if (active > 7 && active < 21) return true;
        else return false;
    }

    /**
     * Returns the epoch-millisecond time at which a notification of the given type should fire,
     * starting from the current time. The meaning of id, group and order depends on the branch:
     * order picks the variant for several types, group picks the date for DISCOUNT and one of two
     * dates for COURSE, and id picks the course. The COURSE and DISCOUNT branches return 0 when
     * the computed moment is already earlier than AppUtils.getCurrentTime(). Several branches add
     * random minutes, so repeated calls can return different times.
     */
    public long calculateNotificationTime(Context context, String type, int id, int group, int order) {
        // Same time-source rule as isWithinActiveHours: unless the device clock is selected, the
        // calendar starts at AppUtils.getCurrentTime().
        Calendar calendar = AppUtils.newCalendar();
        if (!AppUtils.useDeviceTime(context))
            calendar.setTimeInMillis(AppUtils.getCurrentTime());
        switch(type) {
            // Result is the same hour and minute as now, one calendar day later. Seconds and
            // milliseconds are left as they are.
            case "DAILYREMINDER": {
                Calendar lastOpenedCalendar = AppUtils.newCalendar();
                lastOpenedCalendar.setTimeInMillis(AppPreferences.getLastOpenedTime(context));
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                int minute = calendar.get(Calendar.MINUTE);
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);
                break;
            }
            // Order 1 fires 20 minutes from now and order 3 fires 2 hours from now. Any other
            // order sets the hour to 8 on the current day and keeps the current minute. Seconds
            // are zeroed in all three cases, but milliseconds are kept.
            case "COMPLETEDAILY":
                if (order == 1) calendar.add(Calendar.MINUTE, 20);
                else if (order == 3) calendar.add(Calendar.HOUR_OF_DAY, 2);
                else calendar.set(Calendar.HOUR_OF_DAY, 8);
                calendar.set(Calendar.SECOND, 0);
                break;
            // Order 1 moves 5 days ahead and order 2 moves 30 days ahead. After that, the hour is
            // always set to 12 with a random minute from 0 to 59, whatever order was given.
            case "TRIAL":
                if (order == 1) {
                    calendar.add(Calendar.DATE, 5);
                } else if (order == 2) {
                    calendar.add(Calendar.DATE, 30);
                } else if (order == 3) {
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                }
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                break;
            case "SUBSCRIPTION":
                // Order 1 aims for the 11 o'clock hour. If the current hour is already past 11, it
                // uses tomorrow. For example, 14:30 becomes tomorrow at 11:30, before the random
                // minutes below are added.
                if (order == 1) {
                    if (calendar.get(Calendar.HOUR_OF_DAY) > 11) {
                        calendar.add(Calendar.DATE, 1);
                        new StringBuilder().append("next day ").append(AppUtils.formatTime(calendar.getTimeInMillis(), "HH:mm:ss, yyyy-MM-dd"));
                    }
                    calendar.set(Calendar.HOUR_OF_DAY, 11);
                }
                else if (order == 2) {
                    calendar.add(Calendar.DATE, 10);
                    calendar.set(Calendar.HOUR_OF_DAY, 11);
                } else if (order == 3) {
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                    new StringBuilder().append("current is canceled ").append(AppUtils.formatTime(calendar.getTimeInMillis(), "HH:mm:ss, yyyy-MM-dd"));
                }
                // Adds 0 to 59 random minutes to the current minute for every SUBSCRIPTION order,
                // so the result can roll into the next hour. For example, 11:30 plus 45 gives
                // 12:15.
                calendar.add(Calendar.MINUTE, new Random().nextInt(60));
                break;
            // Order 3 picks a random hour of 7 to 9 today. Any other order fires 10 days after
            // AppUtils.getCurrentTime(), since 1000*60*60*24*10 is 864,000,000 and still fits in
            // an int.
            case "EXPIRED":
                if (order == 3) {
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                } else {
                    calendar.setTimeInMillis(AppUtils.getCurrentTime() + 1000 * 60 * 60 * 24 * 10);
                }
                break;
            case "COURSE": {
                // each course id has two dates; group 1 selects the first one
                switch (id) {
                    case 3:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.DECEMBER); calendar.set(Calendar.DAY_OF_MONTH, 2); }
                        else { calendar.set(Calendar.MONTH, Calendar.DECEMBER); calendar.set(Calendar.DAY_OF_MONTH, 18); }
                        break;
                    case 4:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.MAY); calendar.set(Calendar.DAY_OF_MONTH, 28); }
                        else { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 1); }
                        break;
                    case 6:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.MARCH); calendar.set(Calendar.DAY_OF_MONTH, 26); }
                        else { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 15); }
                        break;
                    case 8:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.MARCH); calendar.set(Calendar.DAY_OF_MONTH, 3); }
                        else { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 22); }
                        break;
                    case 9:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 23); }
                        else { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 11); }
                        break;
                    case 10:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 20); }
                        else { calendar.set(Calendar.MONTH, Calendar.OCTOBER); calendar.set(Calendar.DAY_OF_MONTH, 1); }
                        break;
                    case 11:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 20); }
                        else { calendar.set(Calendar.MONTH, Calendar.OCTOBER); calendar.set(Calendar.DAY_OF_MONTH, 1); }
                        break;
                    case 12:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.AUGUST); calendar.set(Calendar.DAY_OF_MONTH, 5); }
                        else { calendar.set(Calendar.MONTH, Calendar.OCTOBER); calendar.set(Calendar.DAY_OF_MONTH, 8); }
                        break;
                    case 13:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.OCTOBER); calendar.set(Calendar.DAY_OF_MONTH, 28); }
                        else { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 28); }
                        break;
                    case 14:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 2); }
                        else { calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 5); }
                        break;
                    case 15:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 27); }
                        else { calendar.set(Calendar.MONTH, Calendar.JULY); calendar.set(Calendar.DAY_OF_MONTH, 15); }
                        break;
                    case 16:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 23); }
                        else { calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 4); }
                        break;
                    case 19:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 12); }
                        else { calendar.set(Calendar.MONTH, Calendar.NOVEMBER); calendar.set(Calendar.DAY_OF_MONTH, 30); }
                        break;
                    case 20:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.DECEMBER); calendar.set(Calendar.DAY_OF_MONTH, 6); }
                        else { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 9); }
                        break;
                    case 21:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.MARCH); calendar.set(Calendar.DAY_OF_MONTH, 20); }
                        else { calendar.set(Calendar.MONTH, Calendar.JULY); calendar.set(Calendar.DAY_OF_MONTH, 14); }
                        break;
                    case 24:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 14); }
                        else { calendar.set(Calendar.MONTH, Calendar.MARCH); calendar.set(Calendar.DAY_OF_MONTH, 14); }
                        break;
                    case 25:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.FEBRUARY); calendar.set(Calendar.DAY_OF_MONTH, 9); }
                        else { calendar.set(Calendar.MONTH, Calendar.MARCH); calendar.set(Calendar.DAY_OF_MONTH, 25); }
                        break;
                    case 28:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.JANUARY); calendar.set(Calendar.DAY_OF_MONTH, 19); }
                        else { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 29); }
                        break;
                    case 29:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.AUGUST); calendar.set(Calendar.DAY_OF_MONTH, 15); }
                        else { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 14); }
                        break;
                    case 30:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.MARCH); calendar.set(Calendar.DAY_OF_MONTH, 15); }
                        else { calendar.set(Calendar.MONTH, Calendar.NOVEMBER); calendar.set(Calendar.DAY_OF_MONTH, 13); }
                        break;
                    case 32:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.AUGUST); calendar.set(Calendar.DAY_OF_MONTH, 17); }
                        else { calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 1); }
                        break;
                    case 34:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 2); }
                        else { calendar.set(Calendar.MONTH, Calendar.FEBRUARY); calendar.set(Calendar.DAY_OF_MONTH, 9); }
                        break;
                    case 35:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 18); }
                        else { calendar.set(Calendar.MONTH, Calendar.FEBRUARY); calendar.set(Calendar.DAY_OF_MONTH, 11); }
                        break;
                    case 37:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.OCTOBER); calendar.set(Calendar.DAY_OF_MONTH, 1); }
                        else { calendar.set(Calendar.MONTH, Calendar.OCTOBER); calendar.set(Calendar.DAY_OF_MONTH, 9); }
                        break;
                    case 44:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.FEBRUARY); calendar.set(Calendar.DAY_OF_MONTH, 6); }
                        else { calendar.set(Calendar.MONTH, Calendar.MAY); calendar.set(Calendar.DAY_OF_MONTH, 17); }
                        break;
                    case 45:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.MAY); calendar.set(Calendar.DAY_OF_MONTH, 18); }
                        else { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 30); }
                        break;
                    case 46:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.NOVEMBER); calendar.set(Calendar.DAY_OF_MONTH, 11); }
                        else { calendar.set(Calendar.MONTH, Calendar.FEBRUARY); calendar.set(Calendar.DAY_OF_MONTH, 20); }
                        break;
                    case 47:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.MAY); calendar.set(Calendar.DAY_OF_MONTH, 5); }
                        else { calendar.set(Calendar.MONTH, Calendar.OCTOBER); calendar.set(Calendar.DAY_OF_MONTH, 5); }
                        break;
                    case 48:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.AUGUST); calendar.set(Calendar.DAY_OF_MONTH, 31); }
                        else { calendar.set(Calendar.MONTH, Calendar.MARCH); calendar.set(Calendar.DAY_OF_MONTH, 1); }
                        break;
                    case 49:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 6); }
                        else { calendar.set(Calendar.MONTH, Calendar.FEBRUARY); calendar.set(Calendar.DAY_OF_MONTH, 24); }
                        break;
                    case 51:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 1); }
                        else { calendar.set(Calendar.MONTH, Calendar.JULY); calendar.set(Calendar.DAY_OF_MONTH, 5); }
                        break;
                    case 53:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 23); }
                        else { calendar.set(Calendar.MONTH, Calendar.AUGUST); calendar.set(Calendar.DAY_OF_MONTH, 26); }
                        break;
                    case 55:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 6); }
                        else { calendar.set(Calendar.MONTH, Calendar.DECEMBER); calendar.set(Calendar.DAY_OF_MONTH, 10); }
                        break;
                    case 58:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.DECEMBER); calendar.set(Calendar.DAY_OF_MONTH, 10); }
                        else { calendar.set(Calendar.MONTH, Calendar.JULY); calendar.set(Calendar.DAY_OF_MONTH, 29); }
                        break;
                    case 59:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 26); }
                        else { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 23); }
                        break;
                    case 60:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.AUGUST); calendar.set(Calendar.DAY_OF_MONTH, 24); }
                        else { calendar.set(Calendar.MONTH, Calendar.NOVEMBER); calendar.set(Calendar.DAY_OF_MONTH, 9); }
                        break;
                    case 62:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 30); }
                        else { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 2); }
                        break;
                    case 65:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.FEBRUARY); calendar.set(Calendar.DAY_OF_MONTH, 21); }
                        else { calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 7); }
                        break;
                    case 80:
                        if (group == 1) { calendar.set(Calendar.MONTH, Calendar.JULY); calendar.set(Calendar.DAY_OF_MONTH, 4); }
                        else { calendar.set(Calendar.MONTH, Calendar.NOVEMBER); calendar.set(Calendar.DAY_OF_MONTH, 26); }
                        break;
                }
                // The hour and minute are taken from the last time the app was opened, so the
                // notification comes at a familiar time of day.
                Calendar lastOpened = AppUtils.newCalendar();
                lastOpened.setTimeInMillis(AppPreferences.getLastOpenedTime(context));
                int hour = lastOpened.get(Calendar.HOUR_OF_DAY);
                // Hours outside 7 to 20 are replaced by 7. For example, a last open at 23:15 gives
                // 07:15, and one at 18:40 gives 18:40.
                calendar.set(Calendar.HOUR_OF_DAY, (hour>=7 && hour<21 ? hour : 7));
                calendar.set(Calendar.MINUTE, lastOpened.get(Calendar.MINUTE));
                // The comparison always uses AppUtils.getCurrentTime(), even when the device clock
                // chose the start time. A date already past this year yields 0 instead of a time.
                if (calendar.getTimeInMillis() < AppUtils.getCurrentTime())
                    calendar.setTimeInMillis(0);
                break;
            }
            case "DISCOUNT": {
                // Groups 1 to 25 each set a month and day in the current year. Any other group
                // keeps today's date and only receives the time-of-day handling below.
                switch(group) {
                    case 1: calendar.set(Calendar.MONTH, Calendar.JANUARY); calendar.set(Calendar.DAY_OF_MONTH, 11); break;
                    case 2: calendar.set(Calendar.MONTH, Calendar.JANUARY); calendar.set(Calendar.DAY_OF_MONTH, 24); break;
                    case 3: calendar.set(Calendar.MONTH, Calendar.FEBRUARY); calendar.set(Calendar.DAY_OF_MONTH, 14); break;
                    case 4: calendar.set(Calendar.MONTH, Calendar.FEBRUARY); calendar.set(Calendar.DAY_OF_MONTH, 21); break;
                    case 5: calendar.set(Calendar.MONTH, Calendar.MARCH); calendar.set(Calendar.DAY_OF_MONTH, 8); break;
                    case 6: calendar.set(Calendar.MONTH, Calendar.MARCH); calendar.set(Calendar.DAY_OF_MONTH, 20); break;
                    case 7: calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 1); break;
                    case 8: calendar.set(Calendar.MONTH, Calendar.APRIL); calendar.set(Calendar.DAY_OF_MONTH, 15); break;
                    case 9: calendar.set(Calendar.MONTH, Calendar.MAY); calendar.set(Calendar.DAY_OF_MONTH, 15); break;
                    case 10: calendar.set(Calendar.MONTH, Calendar.MAY); calendar.set(Calendar.DAY_OF_MONTH, 20); break;
                    case 11: calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 1); break;
                    case 12: calendar.set(Calendar.MONTH, Calendar.JUNE); calendar.set(Calendar.DAY_OF_MONTH, 20); break;
                    case 13: calendar.set(Calendar.MONTH, Calendar.JULY); calendar.set(Calendar.DAY_OF_MONTH, 17); break;
                    case 14: calendar.set(Calendar.MONTH, Calendar.JULY); calendar.set(Calendar.DAY_OF_MONTH, 11); break;
                    case 15: calendar.set(Calendar.MONTH, Calendar.AUGUST); calendar.set(Calendar.DAY_OF_MONTH, 4); break;
                    case 16: calendar.set(Calendar.MONTH, Calendar.AUGUST); calendar.set(Calendar.DAY_OF_MONTH, 12); break;
                    case 17: calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 1); break;
                    case 18: calendar.set(Calendar.MONTH, Calendar.SEPTEMBER); calendar.set(Calendar.DAY_OF_MONTH, 29); break;
                    case 19: calendar.set(Calendar.MONTH, Calendar.OCTOBER); calendar.set(Calendar.DAY_OF_MONTH, 5); break;
                    case 20: calendar.set(Calendar.MONTH, Calendar.OCTOBER); calendar.set(Calendar.DAY_OF_MONTH, 29); break;
                    case 21: calendar.set(Calendar.MONTH, Calendar.NOVEMBER); calendar.set(Calendar.DAY_OF_MONTH, 16); break;
                    case 22: {
                        // last Friday of November
                        Calendar lastDayInNovember = AppUtils.newCalendar();
                        // The day is set to 1 before the month changes, so a current day such as
                        // the 31st cannot roll the month forward. For example, October 31 moved
                        // straight to November would become December 1.
                        lastDayInNovember.set(Calendar.DAY_OF_MONTH, 1);
                        lastDayInNovember.set(Calendar.MONTH, Calendar.NOVEMBER);
                        // This is the last day of November in the current year, because the
                        // calendar comes from AppUtils.newCalendar() and only the day and month
                        // are changed.
                        lastDayInNovember.set(Calendar.DAY_OF_MONTH, lastDayInNovember.getActualMaximum(Calendar.DAY_OF_MONTH));
                        int dayOfWeek = lastDayInNovember.get(Calendar.DAY_OF_WEEK);
                        // Calendar.FRIDAY is 6, SUNDAY is 1 and SATURDAY is 7. Sunday to Thursday
                        // step back into the previous week, Saturday steps back one day, and
                        // Friday stays. For example, if November 30 is a Tuesday (3), the result
                        // is 30 - 7 + 3 = 26.
                        if (dayOfWeek < Calendar.FRIDAY) {
                            lastDayInNovember.set(Calendar.DAY_OF_MONTH, lastDayInNovember.get(Calendar.DAY_OF_MONTH) - 7 + (Calendar.FRIDAY - dayOfWeek));
                        } else {
                            lastDayInNovember.set(Calendar.DAY_OF_MONTH, lastDayInNovember.get(Calendar.DAY_OF_MONTH) + (Calendar.FRIDAY - dayOfWeek));
                        }
                        // The whole instant is copied, including the current year. The hour and
                        // minute are replaced below from the last-opened time.
                        calendar.setTimeInMillis(lastDayInNovember.getTimeInMillis());
                        break;
                    }
                    case 23: {
                        // first Monday of December
                        Calendar firstMonday = AppUtils.newCalendar();
                        // Week-based fields are set before the month, and only the resulting day
                        // of month is read and copied into the main calendar, which is moved to
                        // December separately.
                        firstMonday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                        firstMonday.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
                        firstMonday.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                        calendar.set(Calendar.DAY_OF_MONTH, firstMonday.get(Calendar.DAY_OF_MONTH));
                        break;
                    }
                    case 24: calendar.set(Calendar.MONTH, Calendar.DECEMBER); calendar.set(Calendar.DAY_OF_MONTH, 25); break;
                    // With a lenient calendar, day 35 of December resolves to January 4 of the
                    // next year. This then gets the same past-date check as the other groups.
                    case 25: calendar.set(Calendar.MONTH, Calendar.DECEMBER); calendar.set(Calendar.DAY_OF_MONTH, 35); break;
                }
                Calendar lastOpened = AppUtils.newCalendar();
                lastOpened.setTimeInMillis(AppPreferences.getLastOpenedTime(context));
                int hour = lastOpened.get(Calendar.HOUR_OF_DAY);
                // Same clamping as the COURSE branch: a last-opened hour outside 7 to 20 becomes
                // 7, and a resulting time already past returns 0.
                calendar.set(Calendar.HOUR_OF_DAY, (hour>=7 && hour<21 ? hour : 7));
                calendar.set(Calendar.MINUTE, lastOpened.get(Calendar.MINUTE));
                if (calendar.getTimeInMillis() < AppUtils.getCurrentTime())
                    calendar.setTimeInMillis(0);
                break;
            }
            // Order 3 picks a random hour of 7 to 9 today. Any other order goes 5 days ahead at 10
            // or 11 o'clock with a random minute.
            case "REVIEW":
                if (order == 3) {
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                } else {
                    calendar.add(Calendar.DATE, 5);
                    calendar.set(Calendar.HOUR_OF_DAY, 10 + new Random().nextInt(2));
                    calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                }
                break;
            // Picks an hour tomorrow that does not clash with other notifications. The current
            // minute is kept. Tomorrow's hour comes from the latest free hour among 9 to 19, and
            // two fallbacks apply when none is free.
            case "CHALLENGE": {
                int tomorrowMinute = calendar.get(Calendar.MINUTE);
                // Tomorrow is derived from AppUtils.getTodayTime() plus one day, and its hour of
                // day drives the candidate list below.
                long tomorrow = AppUtils.getTodayTime() + TimeUnit.DAYS.toMillis(1);
                Calendar today = AppUtils.newCalendar();
                today.setTimeInMillis(tomorrow);
                List<Integer> hours = new ArrayList<>();
                // Starting hour: tomorrow's hour if it is between 9 and 21 inclusive, otherwise
                // 19.
                int day = today.get(Calendar.HOUR_OF_DAY) >= 9 && today.get(Calendar.HOUR_OF_DAY) <= 21 ? today.get(Calendar.HOUR_OF_DAY) : 19;
                new StringBuilder().append("TYPE_CHALLENGE: ").append(today.get(Calendar.HOUR_OF_DAY)).append(" ").append(day);
                // Counts down from the starting hour and keeps only hours 9 to 19. The list is
                // therefore in descending order, and hours.get(0) is the latest allowed hour. For
                // example, a start of 21 yields 19, 18, down to 9.
                while (day >= 1) {
                    if (day>=9 && day<=19) {
                        hours.add(day);
                        new StringBuilder().append("H: ").append(day);
                    }
                    day--;
                }
                // drop hours already taken by other notifications today
                ArrayList<Long> timeList = getNotificationTimesOnDay(context, AppUtils.getCurrentTime());
                Collections.sort(timeList);
                Calendar timeCalendar = AppUtils.newCalendar();
                for (int i = 0; i<timeList.size(); i++) {
                    timeCalendar.setTimeInMillis(timeList.get(i));
                    int h = timeCalendar.get(Calendar.HOUR_OF_DAY);
                    if (hours.contains(h)) {
                        // Integer.valueOf makes this remove by value. remove(int) would instead
                        // remove the element at that index.
                        hours.remove(Integer.valueOf(h));
                        new StringBuilder().append("remove H: ").append(h);
                    }
                }
                // The date comes from tomorrow and the minute from the current time. The hour is
                // set by one of the branches that follow.
                calendar.setTimeInMillis(tomorrow);
                calendar.set(Calendar.MINUTE, tomorrowMinute);
                // If no candidate is left, the fallback is two hours before tomorrow's hour when
                // that hour is between 9 and 21, or 21 otherwise. For example, hour 14 gives 12.
                if (!hours.isEmpty()) calendar.set(Calendar.HOUR_OF_DAY, hours.get(0));
                else if (today.get(Calendar.HOUR_OF_DAY) >= 9 && today.get(Calendar.HOUR_OF_DAY) <= 21) calendar.set(Calendar.HOUR_OF_DAY, today.get(Calendar.HOUR_OF_DAY) - 2);
                else calendar.set(Calendar.HOUR_OF_DAY, 21);
                new StringBuilder().append("calendar: ").append(calendar.getTimeInMillis());
                break;
            }
            case "REMINDERSTREAK": {
                // Index 0 is the stored reminder hour and index 1 the minute for the current
                // language id.
                int[] times = AppPreferences.getReminderTime(context, AppUtils.getLanguageId2(context));
                calendar.set(Calendar.HOUR_OF_DAY, times[0]);
                calendar.set(Calendar.MINUTE, times[1]);
                calendar.add(Calendar.SECOND, 0);
                // If today's reminder time has already passed, it moves to the same time tomorrow.
                // For example, a 09:00 reminder asked for at 10:00 gives tomorrow at 09:00.
                if (calendar.getTimeInMillis() < AppUtils.getCurrentTime()) calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            }
            // Order 1 moves 5 days ahead and order 2 moves 30 days ahead. The hour is then always
            // 20 with a random minute, so the random hour set for order 3 does not survive.
            case "SHARE":
                if (order == 1) {
                    calendar.add(Calendar.DATE, 5);
                } else if (order == 2) {
                    calendar.add(Calendar.DATE, 30);
                } else if (order == 3) {
                    calendar.set(Calendar.HOUR_OF_DAY, new Random().nextInt(3) + 7);
                }
                calendar.set(Calendar.HOUR_OF_DAY, 20);
                calendar.set(Calendar.MINUTE, new Random().nextInt(60));
                break;
            // Exactly 24 hours after AppUtils.getCurrentTime(), ignoring the device-time choice
            // made above.
            case "RATE_NOTIFICATION":
                calendar.setTimeInMillis(AppUtils.getCurrentTime() + TimeUnit.DAYS.toMillis(1));
                break;
            // Unlisted types fire tomorrow at 10:00. Seconds and milliseconds are kept from the
            // current time.
            default:
                AppUtils.newCalendar().setTimeInMillis(AppPreferences.getLastOpenedTime(context));
                calendar.add(Calendar.DATE, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                calendar.set(Calendar.MINUTE, 0);
                break;
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Collects stored values that fall on the same date as date, comparing them by
     * AppUtils.getDateId. Every entry in the settings file is scanned, so a 13-digit value under
     * any key counts, including the stored JSON times and daily-goal times. The result is an
     * unsorted list; an empty list comes back when nothing matches or preferences are unavailable.
     */
    public ArrayList<Long> getNotificationTimesOnDay(Context context, long date) {
        ArrayList<Long> list = new ArrayList<>();
        SharedPreferences settings = getPreferences(context);
        if (settings != null) {
            for (Map.Entry<String, ?> entry : settings.getAll().entrySet()) {
                // stored values that look like millisecond timestamps
                if (entry.getValue().toString().length() == 13 && entry.getValue().toString().matches("\\d+(?:\\.\\d+)?")) {
                    if (AppUtils.getDateId(date) == AppUtils.getDateId(Long.parseLong(entry.getValue().toString())))
                        list.add(Long.parseLong(entry.getValue().toString()));
                }
            }
        }
        return list;
    }

    /**
     * Classifies how long ago registration was: up to 7 whole days gives 1, 8 to 23 gives 2, and
     * anything longer gives 3. For example, 10 days gives 2. Days are truncated, so 7.9 days still
     * gives 1, and a registration time in the future also gives 1.
     */
    public int getDaysStage(Context context) {
        long timeNow = AppUtils.useDeviceTime(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getCurrentTime();
        long registeredAt = AppPreferences.getRegistrationTime(context);
        long difference = timeNow - registeredAt;
        int diff_days = (int)(difference / (1000 * 60 * 60 * 24));
        int today = 0;
        if (diff_days <= 7)
            today = 1;
        else if (diff_days <= 23)
            today = 2;
        else
            today = 3;
        return today;
    }

    /**
     * Chooses the next expression id from a band of three set by stage and preference. Stage 1
     * uses 1-3 or 4-6, stage 2 uses 7-9 or 10-12, and stage 3 uses 13-15 or 16-18. Nothing is
     * saved here, so repeated calls return the same id until a caller stores it under
     * "current_id_<stage>_<prefer>".
     */
    public int nextExpressionId(Context context) {
        int today = getDaysStage(context);
        int prefer = getDailyRemainder(context, "expression_prefer");
        int order = getDailyRemainder(context, "expression");
        if (prefer == 0) { // no stored preference, derive it from "expression"
            // A stored "expression" of 0 or 2 gives preference 1; any other value gives preference
            // 2.
            if (order == 0 || order == 2)
                prefer = 1;
            else
                prefer = 2;
        }
        // Reads the last id shown for this stage and preference, with a default of 0.
        order = getDailyRemainder(context, "current_id_" + today + "_" + prefer);
        switch (today) {
            case 1:
                if (prefer == 1) {
                    // Increment, then wrap to the band start when outside the band. For example,
                    // stored 3 becomes 4, which is above 3, so it returns 1. Stored 0 becomes 1
                    // and stays 1. A stored preference other than 1 or 2 returns the stored id
                    // unchanged.
                    order++;
                    if (order > 3 || order < 1) order = 1;
                } else if (prefer == 2) {
                    order++;
                    if (order > 6 || order < 4) order = 4;
                }
                break;
            case 2:
                if (prefer == 1) {
                    order++;
                    if (order > 9 || order < 7) order = 7;
                } else if (prefer == 2) {
                    order++;
                    if (order > 12 || order < 10) order = 10;
                }
                break;
            case 3:
                if (prefer == 1) {
                    order++;
                    if (order > 15 || order < 13) order = 13;
                } else if (prefer == 2) {
                    order++;
                    if (order > 18 || order < 16) order = 16;
                }
                break;
        }
        new StringBuilder().append(today).append(" ").append(prefer).append(" ").append(order);
        return order;
    }

    /**
     * On Android O and later, only COMPLETEDAILY, DAILYREMINDER and REVIEW use "Reminders". Every
     * other type, and every type on older versions, uses "General".
     */
    public String getChannelId(String type) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            switch (type) {
                case "COMPLETEDAILY":
                case "DAILYREMINDER":
                case "REVIEW": return "Reminders";
            }
        }
        return "General";
    }

    /**
     * Registers or refreshes the two channel ids that getChannelId returns. It only runs on
     * Android O and later and needs the system NotificationManager.
     */
    public void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                ArrayList<String> channelList = new ArrayList<>();
                channelList.add("General");
                channelList.add("Reminders");
                List<NotificationChannel> channels = new ArrayList<>();

                Resources resources = context.getResources();
                String name = "Notifications";
                String description = "";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                // The name, description and importance variables carry over between iterations.
                // Each listed id overwrites all three before use, so adding an id without a case
                // would reuse the previous channel's values.
                for (String id : channelList) {
                    switch (id) {
                        case "Reminders":
                            name = resources.getString(R.string.notification_channel_reminders_name);
                            description = resources.getString(R.string.notification_channel_reminders_description);
                            importance = NotificationManager.IMPORTANCE_DEFAULT;
                            break;
                        case "General":
                            name = resources.getString(R.string.notification_channel_general_name);
                            description = resources.getString(R.string.notification_channel_general_description);
                            importance = NotificationManager.IMPORTANCE_HIGH;
                            break;
                    }

                    // An existing channel only gets its name and description refreshed. Its
                    // importance is left as it is in this code.
                    NotificationChannel notificationChannel = notificationManager.getNotificationChannel(id);
                    if (notificationChannel != null) {
                        notificationChannel.setName(name);
                        notificationChannel.setDescription(description);
                    } else {
                        notificationChannel = new NotificationChannel(id, name, importance);
                        notificationChannel.setDescription(description);
                    }
                    channels.add(notificationChannel);
                }
                if (!channels.isEmpty()) {
                    // Both channels go to the system in one call after the loop.
                    notificationManager.createNotificationChannels(channels);
                }
            }
        }
    }

    /**
     * Returns 0 when nothing is stored for the current message language or preferences are
     * unavailable.
     */
    public long getNotificationJsonTime(Context context) {
        SharedPreferences preferences = getPreferences(context);
        return preferences != null ? preferences.getLong(jsonTimeKeyPrefix + AppUtils.getMessageLanguageId(context), 0) : 0;
    }

    /**
     * The key must match the one built in saveNotificationState. value is ignored for
     * DAILYREMINDER, compared without case, and every missing entry reads as 0. type must be
     * non-null because equalsIgnoreCase is called on it.
     */
    public long getNotificationState(Context context, String type, int id, int value) {
        long stateValue = 0;
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            String addition = !type.equalsIgnoreCase("DAILYREMINDER") ? "_" + value : "";
            stateValue = preferences.getLong(notificationStateKeyPrefix + type + "_" + id + addition, 0);
        }
        return stateValue;
    }

    /**
     * Unset keys and a missing preferences file both read as 0, which nextExpressionId treats as
     * "no stored preference".
     */
    public int getDailyRemainder(Context context, String key) {
        int result = 0;
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            result = preferences.getInt(dailyRemainderKeyPrefix + key, 0);
        }
        return result;
    }

    public int getDiscountIndex(Context context) {
        int result = 0;
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            result = preferences.getInt(discountIndexKey, 0);
        }
        return result;
    }

    /**
     * The built-in product id is returned when nothing has been saved or preferences are
     * unavailable.
     */
    public String getHolidaySku(Context context) {
        String result = "com.fel.all.subscription.12month.50off";
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            result = preferences.getString(holidaySkuKey, result);
        }
        return result;
    }

    public void saveNotificationJsonTime(Context context, long time) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong(jsonTimeKeyPrefix + AppUtils.getMessageLanguageId(context), time);
                editor.apply();
            }
        }
    }

    /**
     * Builds the same key as getNotificationState, so a state saved here can be read back with the
     * same type, id and value. Storing 0 clears a state, as isNotificationPending does.
     */
    public void saveNotificationState(Context context, String type, int id, int value, long state) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            String addition = "";
            value = !type.equalsIgnoreCase("DAILYREMINDER") ? value : 0;
            SharedPreferences.Editor editor = preferences.edit();
            addition = !type.equalsIgnoreCase("DAILYREMINDER") ? "_" + value : "";
            if (editor != null) {
                editor.putLong(notificationStateKeyPrefix + type + "_" + id + addition, state);
                editor.apply();
            }
        }
    }

    /**
     * Stores an int under the daily-remainder prefix plus the caller's key. Writes use apply(), so
     * they are asynchronous to disk but visible to later reads from this preferences object.
     */
    public void saveDailyRemainder(Context context, String key, int value) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(dailyRemainderKeyPrefix + key, value);
                editor.apply();
            }
        }
    }

    /**
     * Stores the current time under the language-specific daily-goal key that
     * hasDailyGoalDayChanged reads back.
     */
    public void saveDailyGoalTime(Context context) {
        long timeNow = AppUtils.useDeviceTime(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getCurrentTime();
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putLong(dailyGoalTimeKeyPrefix+AppUtils.getLanguageId(context), timeNow);
                editor.apply();
            }
        }
    }

    /**
     * Overwrites the single stored discount index; there is one value for all languages.
     */
    public void saveDiscountIndex(Context context, int value) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt(discountIndexKey, value);
                editor.apply();
            }
        }
    }

    /**
     * Overwrites the stored product that getHolidaySku returns in place of its built-in default.
     */
    public void saveHolidaySku(Context context, String product) {
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(holidaySkuKey, product);
                editor.apply();
            }
        }
    }

    /**
     * True when the stored DAILYREMINDER fire time is more than 23 and less than 25 hours after
     * the last app open. For example, an open at 08:00 and a fire time the next day at 08:00 gives
     * 24 hours and true. A cleared state of 0 gives a negative difference and false. When it
     * returns true, it also sets the "daily_state" counter to 1.
     */
    public boolean isDailyReminderAvailable(Context context) {
        long lastOpenedApp = AppPreferences.getLastOpenedTime(context);
        long notificationTime = getNotificationState(context, "DAILYREMINDER", 0, 0);
        long difference = notificationTime - lastOpenedApp;
        boolean isAvailable = false;
        if (difference > TimeUnit.HOURS.toMillis(23) && difference < TimeUnit.HOURS.toMillis(25))
            isAvailable = true;
        new StringBuilder().append("DAILY_REMAINDER lastOpenedApp: ").append(lastOpenedApp).append(", notificationTime: ")
                .append(notificationTime).append(", difference: ").append(difference).append(", isAvailable: ").append(isAvailable);
        if (isAvailable) {
            saveDailyRemainder(context, "daily_state", 1);
        }
        return isAvailable;
    }

    /**
     * Sends one Firebase Analytics event named by action. It carries the message id, message name,
     * the chosen current time and the message language id as parameters.
     */
    public void logNotificationEvent(Context context, String action, String messageId, String messageName) {
        long timeNow = AppUtils.useDeviceTime(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getCurrentTime();
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle params = new Bundle();
        params.putString("message_id", messageId);
        params.putString("message_name", messageName);
        params.putLong("message_device_time", timeNow);
        params.putInt("message_language", AppUtils.getMessageLanguageId(context));
        instance.logEvent(action, params);
    }

    /**
     * Returns true only when the stored fire time is still in the future. A stored time at or
     * before now, including the default 0, is reset to 0 and reported as not pending. Calling this
     * therefore also clears expired entries.
     */
    public boolean isNotificationPending(Context context, String type, int id, int value) {
        long timeNow = AppUtils.useDeviceTime(context) ? Calendar.getInstance().getTimeInMillis() : AppUtils.getCurrentTime();
        long state = getNotificationState(context, type, id, value);
        boolean isPending = false;
        // a stored time that has passed is reset; a future one is still pending
        if (timeNow >= state) {
            saveNotificationState(context, type, id, value, 0);
        } else if (state > 0) {
            isPending = true;
        }
        return isPending;
    }

    /**
     * Compares the day id of the saved daily-goal time with the current day id. When nothing is
     * saved, 0 is passed to getDayId. The result is true whenever the two day ids differ,
     * whichever way they differ.
     */
    public boolean hasDailyGoalDayChanged(Context context) {
        long linspace = 0L;
        SharedPreferences preferences = getPreferences(context);
        if (preferences != null) {
            linspace = preferences.getLong(NotificationScheduler2.this.dailyGoalTimeKeyPrefix + AppUtils.getLanguageId(context), 0);
        }
        new StringBuilder().append(AppUtils.getDayId(linspace)).append(" ").append(AppUtils.getCurrentDayId());
        return AppUtils.getDayId(linspace) != AppUtils.getCurrentDayId();
    }

}
