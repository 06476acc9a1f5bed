/*
 * Builds the weekly streak strip and tracks daily in-app time. doInBackground takes an optional
 * flag. With true, it scans only the current week. Otherwise it scans from the week of the first
 * recorded day to the end of the current week, and also stores best and current streaks in
 * AppPreferences. A day counts as active when getDailyDurations finds a duration above zero for it
 * in inAppDuration. The DayItems for the current week go to the callback set through setCallback,
 * in onPostExecute. addDuration, getUnsyncedDurations, saveDurations and markSynced maintain the
 * same table's duration and sync columns around uploads through Tracker.
 */
package app.progress;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.norvotix.french6000.R;

import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.sync.Tracker;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ConfigFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import model.DayItem;

public class StreakTask extends AsyncTask<Boolean, Integer, ArrayList<DayItem>> {

    /**
     * Stays null with the no-argument constructor, yet doInBackground and getUnsyncedDurations
     * dereference it.
     */
    public WeakReference<Context> contextRef;
    public StreakTask() { }
    public StreakTask(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    @Override
    public ArrayList<DayItem> doInBackground(Boolean... params) {
        // The flag defaults to false when no parameter is passed.
        boolean smallIcons = false;
        if (params.length > 0) {
            smallIcons = params[0];
        }
        ArrayList<DayItem> streaks = new ArrayList<>();

        // firstDay is passed to Calendar.setFirstDayOfWeek, so it uses Calendar's day numbering,
        // where 1 is Sunday.
        int firstDay = new ConfigFactory().getFirstDayOfWeek(contextRef.get());

        Locale loc = AppUtils.getLocale(contextRef.get());

        Calendar calendar = Calendar.getInstance(loc);
        calendar.setTimeInMillis(AppUtils.getNetworkTime());
        // date is today's day of week. It marks today's item and splits upcoming days from missed
        // ones.
        int date = calendar.get(Calendar.DAY_OF_WEEK);

        long startRange = 0;
        long stopRange = 0;

        calendar.setFirstDayOfWeek(firstDay);
        // setFirstDayOfWeek does not move the time, so startMonday holds the current network time.
        // The current-streak pass uses it as "today".
        long startMonday = calendar.getTimeInMillis();

        calendar.set(Calendar.DAY_OF_WEEK, firstDay);


        if (smallIcons) {
            startRange = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, 6);
        } else {
            // In the full mode, the scan begins at the first weekday of the week holding the
            // earliest recorded day.
            calendar.setTimeInMillis(getFirstDay(contextRef.get(), AppUtils.getLanguageId2(contextRef.get())));
            calendar.set(Calendar.DAY_OF_WEEK, firstDay);
            startRange = calendar.getTimeInMillis();

            calendar.setTimeInMillis(AppUtils.getNetworkTime());
            calendar.set(Calendar.DAY_OF_WEEK, firstDay);
            calendar.add(Calendar.DAY_OF_MONTH, 6);
        }

        stopRange = calendar.getTimeInMillis();

        // Either branch left calendar six days past the current week's start. Stepping back puts
        // it on that start, so the loop can emit the week's days in order.
        calendar.add(Calendar.DAY_OF_MONTH, -6);


        ArrayList<long[]> data = getDailyDurations(contextRef.get(), startRange, stopRange);

        // maxEndStreak is the longest run of active days. bestsreakday is the day on which that
        // run first reached its length. With an activity pattern of 1,1,0,1,1,1, the max becomes 3
        // on the sixth day, which is stored.
        int maxEndStreak = 0;
        boolean streakEnd = true;
        int midStreak = 0;

        Calendar tempDate = Calendar.getInstance(loc);
        long bestsreakday = 0;
        for (long[] dayData : data) {
            tempDate.setTimeInMillis(dayData[0]);
            if (dayData[1]> 0) {
                midStreak += 1;
                if (midStreak > maxEndStreak) {
                    bestsreakday = dayData[0];
                }
                maxEndStreak = Math.max(maxEndStreak, midStreak);
            } else {

                maxEndStreak = Math.max(maxEndStreak, midStreak);
                midStreak = 0;
            }
            // Streak counting runs for every day, but only the day matching calendar's current
            // date produces an icon before calendar advances.
            if(tempDate.get(Calendar.YEAR) != calendar.get(Calendar.YEAR) ||
                    tempDate.get(Calendar.MONTH) != calendar.get(Calendar.MONTH) ||
                    tempDate.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH)) {
                continue;
            }

            String day = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, loc);

            // drawable resource ids for the day icon
            int resId;
            // With a Sunday start, weekdays from today onward are upcoming and earlier ones are
            // missed. With another start, Sunday (1) closes the week. For example, if today is
            // Wednesday (4), Monday is missed while Thursday and Sunday are upcoming. If today is
            // Sunday, only Sunday is upcoming.
            if (dayData[1] > 0) {
                resId = R.drawable.ic_streak_day_active;
            } else if (firstDay == 1) {
                if (calendar.get(Calendar.DAY_OF_WEEK) >= date) {
                    resId = R.drawable.ic_streak_day_upcoming;
                } else {
                    resId = R.drawable.ic_streak_day_missed;
                }
            } else {
                if ((date != 1 || calendar.get(Calendar.DAY_OF_WEEK) <= 1)
                        && (calendar.get(Calendar.DAY_OF_WEEK) == 1 || calendar.get(Calendar.DAY_OF_WEEK) >= date)) {
                    resId = R.drawable.ic_streak_day_upcoming;
                } else {
                    resId = R.drawable.ic_streak_day_missed;
                }
            }
            // The last argument is true only for today's weekday.
            streaks.add(new DayItem(resId, day, calendar.get(Calendar.DAY_OF_WEEK) == date));
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // Current streak: the pass walks backwards, skipping days after today. From today it
        // counts consecutive active days, and an inactive today does not end the run. For example,
        // active Monday and Tuesday with Wednesday as an inactive today give 2.
        if (!smallIcons) {
            Calendar currentTempDate = AppUtils.getDefaultCalendar();
            currentTempDate.setTimeInMillis(startMonday);
            streakEnd = false;
            int count = 0;
            for (int i = data.size() - 1; i >= 0; i--) {
                calendar.setTimeInMillis(data.get(i)[0]);
                if (calendar.get(Calendar.YEAR) == currentTempDate.get(Calendar.YEAR)
                        && calendar.get(Calendar.MONTH) == currentTempDate.get(Calendar.MONTH)
                        && calendar.get(Calendar.DAY_OF_MONTH) == currentTempDate.get(Calendar.DAY_OF_MONTH)) {
                    streakEnd = true;
                }
                if (streakEnd) {
                    if (data.get(i)[1] > 0) {
                        count++;
                    } else if (calendar.get(Calendar.YEAR) != currentTempDate.get(Calendar.YEAR)
                            || calendar.get(Calendar.MONTH) != currentTempDate.get(Calendar.MONTH)
                            || calendar.get(Calendar.DAY_OF_MONTH) != currentTempDate.get(Calendar.DAY_OF_MONTH)) {
                        break;
                    }
                }
            }
            // The best streak is the larger of the current run and the longest run found in the
            // range.
            int bestBest = 0;
            if (count > maxEndStreak) {
                bestBest = count;
            } else {
                bestBest = maxEndStreak;
            }

            AppPreferences.setBestStreakBest(contextRef.get(), bestBest);
            AppPreferences.setBestStreakDay(contextRef.get(), bestsreakday);
            AppPreferences.setBestStreakCurrent(contextRef.get(), count);

        }
        return streaks;
    }


    /**
     * Returns the largest duration stored for that course and day. It returns 0 when the cursor is
     * null or empty.
     */
    public long getDuration(Context context, int courseID, long date) {

        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        Cursor cursor = db.rawQuery("Select Max(duration) from inAppDuration where courseID = " + courseID + " and day = " + AppUtils.getDayNumber(date) + " Limit 1");
        long duration = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                duration = cursor.getLong(0);
            }
            cursor.close();
        }
        return duration;

    }

    /**
     * Returns one {dayStartMillis, duration} pair per day, from the start of startRange's day
     * while before stopRange. The do-while guarantees at least one entry. Each query row is
     * matched to an entry by day number, and days with no row keep 0.
     */
    public ArrayList<long[]> getDailyDurations(Context context, long startRange, long stopRange) {
        ArrayList<long[]> durations = new ArrayList<>();

        int languageID = AppUtils.getLanguageId2(context);

        int startDay = AppUtils.getDayNumber(startRange);
        long stopDay = AppUtils.getDayNumber(stopRange);

        Calendar calendar = AppUtils.getDefaultCalendar();
        calendar.setTimeInMillis(AppUtils.getStartOfDay(startRange));

        do {
            durations.add(new long[]{calendar.getTimeInMillis(), 0});
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } while (calendar.getTimeInMillis() < stopRange);

        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        String sql = "Select day, Max(duration) from inAppDuration where courseID = " + languageID + " and day >= " + startDay + " and day <= " + stopDay + " group by day order by day ASC";
        Cursor cursor = db.rawQuery(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    for (int i = 0; i < durations.size(); i++) {
                        if (AppUtils.getDayNumber(durations.get(i)[0]) == cursor.getInt(0)) {
                            durations.set(i, new long[]{durations.get(i)[0], cursor.getLong(1)});
                            break;
                        }
                    }
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        
        return durations;
    }

    /**
     * Returns the time of the smallest recorded day for the course. It falls back to the current
     * network time when no positive day value exists.
     */
    public long getFirstDay(Context context, int courseID) {

        long startRange = AppUtils.getNetworkTime();

        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        Cursor cursor = db.rawQuery("Select Min(day) from inAppDuration where courseID = " + courseID);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                if (cursor.getLong(0) > 0) {
                    startRange = AppUtils.getDateOffsetMillis(cursor.getInt(0));
                }
            }
            cursor.close();
        }

        return startRange;
    }

    /**
     * Created lazily by getHolder and read in onPostExecute.
     */
    public CallbackHolder holder;

    public CallbackHolder getHolder() {
        if (holder != null) return holder;
        holder = new CallbackHolder();
        return holder;
    }

    /**
     * Returns per-day maxima of rows with sync = 0, each as {courseID, day, duration}, which is
     * the layout saveDurations reads. Each duration is capped at 72000000.
     */
    public ArrayList<long[]> getUnsyncedDurations(int courseID) {
        ArrayList<long[]> durations = new ArrayList<>();

        BaseDatabase db = LanguageUserDatabase.getUserInstance(contextRef.get());
        String sql = "Select day, Max(duration) from inAppDuration where courseID = " + courseID + " and sync = 0 group by day order by day ASC";
        Cursor cursor = db.rawQuery(sql);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    long duration = cursor.getLong(1);
                    duration = Math.min(72000000, duration);
                    durations.add(new long[]{courseID, cursor.getLong(0), duration});
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }


        return durations;
    }

    /**
     * Caps the increment at 3600000, adds it to today's stored value and marks the row unsynced.
     * It updates by course and day, inserts when no row matched, and then triggers an upload. For
     * example, a stored 1000 plus 500 writes 1500.
     */
    public void addDuration(Context context, int courseID, long duration) {
        if (duration > 3600000) duration = 3600000;
        long today = AppUtils.getNetworkTime();
        long day = AppUtils.getDayNumber(today);

        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);

        ContentValues values = new ContentValues();
        // Read-modify-write: today's value is read before the update. Two overlapping calls can
        // therefore each add to the same old value.
        values.put("duration", getDuration(context, courseID, today) + duration);
        values.put("sync", 0);

        int updated = db.updateRows(
                "inAppDuration",
                values,
                "courseID=? and day =? ",
                new String[]{String.valueOf(courseID), String.valueOf(day)}
        );

        if (updated == 0) {
            values.put("courseID", courseID);
            values.put("day", day);
            db.insertRow("inAppDuration", null, values);
        }

        Tracker tracker = new Tracker();
        tracker.uploadCourseDurations(context, courseID);
    }

    /**
     * Overwrites, rather than adds, the given durations with sync = 1 and inserts missing days.
     * values is cleared each pass, so keys added for one insert do not leak into the next update.
     */
    public void saveDurations(Context context, ArrayList<long[]> durations) {
        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        ContentValues values = new ContentValues();
        for (long[] item : durations) {
            values.clear();
            values.put("duration", item[2]);
            values.put("sync", 1);
            int updated = db.updateRows(
                "inAppDuration",
                values,
                "courseID=? AND day=?",
                new String[]{String.valueOf(item[0]), String.valueOf(item[1])}
            );

            if (updated == 0) {
                values.put("courseID", item[0]);
                values.put("day", item[1]);
                db.insertRow("inAppDuration", null, values);
            }
        }
    }


    /**
     * Marks a single course-and-day row as synced without touching its duration.
     */
    public void markSynced(Context context, int courseID, int days) {

        BaseDatabase db = LanguageUserDatabase.getUserInstance(context);
        ContentValues values = new ContentValues();
        values.put("sync", 1);
        db.updateRows(
                "inAppDuration",
                values,
                "courseID=? AND day=?",
                new String[]{String.valueOf(courseID), String.valueOf(days)}
        );
    }

    /**
     * Runs on the main thread. The callback is invoked only if setCallback was called before the
     * task finished.
     */
    @Override
    public void onPostExecute(ArrayList<DayItem> days) {
        super.onPostExecute(days);
        if (holder != null && holder.callback != null) {
            holder.callback.onResult(days);
        }
    }

    public interface StreakCallback {
        void onResult(ArrayList<DayItem> days);
    }

    public static class CallbackHolder {
        public StreakCallback callback;
    }

    public void setCallback(StreakCallback cb) {
        getHolder().callback = cb;
    }
}
