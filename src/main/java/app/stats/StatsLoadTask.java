/*
 * Loads learning-progress history from SQLite on a background thread and turns it into chart
 * points. doInBackground first fills dataPoints with {epoch millis, count} pairs from a query
 * picked by mode. It then moves startTime back to the earliest of those timestamps and builds
 * month, week or day GraphPoints chosen by kind, each point summing the counts inside its date
 * range. Every builder reads dataPoints and startTime, so the load must run first. onPostExecute
 * hands the list to the listener registered through setListener, on the UI thread.
 */
package app.stats;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.database.AlphabetDatabase;
import app.database.BaseDatabase;
import app.database.LanguageUserDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;

import app.util.AppUtils;
import app.util.ConfigFactory;

import app.chart.GraphPoint;

/**
 * No input parameters. The result is the list of chart points, or null when kind matches no case.
 */
public class StatsLoadTask extends AsyncTask<Void, Integer, ArrayList<GraphPoint>> {
    /**
     * Holding the Context weakly keeps a long-running task from holding it alive. Every database
     * call dereferences it again with get().
     */
    public WeakReference<Context> contextRef;
    /**
     * Each entry is {timestamp in millis, count}. It is empty until doInBackground runs.
     */
    public ArrayList<long[]> dataPoints;
    public ListenerHolder listener;
    /**
     * 0 or 1 selects media progress, with InfoN1 filtered to 1 for mode 0 and 2 otherwise. 2
     * selects words, and 3 selects phrases. Any other value leaves dataPoints empty.
     */
    public int mode;
    /**
     * 2 gives monthly, 4 weekly and 5 daily points. Any other value makes doInBackground return
     * null.
     */
    public int kind;

    /**
     * Starts at the network time and is replaced by the earliest data timestamp in doInBackground.
     */
    public long startTime;

    public StatsLoadTask(Context contextRef, int mode, int kind) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        utcDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        this.contextRef = new WeakReference<>(contextRef);
        this.mode = mode;
        this.kind = kind;
        startTime = AppUtils.getNetworkTime();
        // Only utcDateFormat is pinned to UTC. dateFormat keeps the device's default zone.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * mode and kind stay at their default of 0 here. A task built this way queries media progress
     * and returns a null result unless both fields are set before execute.
     */
    public StatsLoadTask(Context contextRef) {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        utcDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        this.contextRef = new WeakReference<>(contextRef);
        startTime = AppUtils.getNetworkTime();
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public SimpleDateFormat dateFormat;
    public SimpleDateFormat utcDateFormat;

    @Override
    public ArrayList<GraphPoint> doInBackground(Void... voids) {
        // İlk önce gerekli verileri yükle
        dataPoints = loadDataPoints();
        // This must follow the load because it scans dataPoints. With no points it stays at the
        // current network time.
        startTime = findEarliestTime();

        // Sonra istenen analizi yap
        ArrayList<GraphPoint> result = null;
        switch (kind) {
            case 2: // Aylık
                result = buildMonthStats();
                break;
            case 4: // Haftalık
                result = buildWeekStats();
                break;
            case 5: // Günlük
                result = buildDayStats();
                break;
        }

        return result;
    }

    public final ArrayList<long[]> loadDataPoints() {
        ArrayList<long[]> points = new ArrayList<>();

        switch (mode) {
            case 0:
            case 1:
                points.addAll(queryMediaProgress());
                break;
            case 2:
            case 3:
                points.addAll(queryWordProgress());
                break;
        }

        return points;
    }

    /**
     * Reads every ID from the Presentations table. Mode 2 uses the words database and WordID, and
     * every other mode uses the phrases database and PhraseID. A null or empty cursor gives an
     * empty list.
     */
    public final ArrayList<Integer> loadPresentedIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        BaseDatabase db = mode == 2 ? WordsDatabase.getInstance(contextRef.get()) : PhrasesDatabase.getInstance(contextRef.get());

        Cursor c = db.rawQuery("Select " + (mode == 2 ? "WordID" : "PhraseID") + " from Presentations");
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    ids.add(c.getInt(0));

                    c.moveToNext();
                }

            }

            c.close();
        }
        return ids;
    }

    /**
     * @return - son 10 günün sıfır değerli grafik noktalarını döndürür
     */
    public ArrayList<GraphPoint> buildRecentDays() {
        // Son 10 gün
        ArrayList<GraphPoint> objs = new ArrayList<>();
        // The window runs from ten days before the network time, formatted in the default zone, to
        // today by the device clock. 10 * 24 * 60 * 60 * 1000 = 864,000,000 ms, which fits in an
        // int.
        List<Date[]> days = AppUtils.getDayRanges(
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(AppUtils.getNetworkTime() - 10 * 24 * 60 * 60 * 1000),
                AppUtils.formatDate(new Date()));

        // Hafta ve yıl bilgilerinden sadece günü çıkarıyoruz
        for (int i = 0; i < days.size(); i++) {
            Calendar cal = AppUtils.getDefaultCalendar();
            cal.setTime(days.get(i)[0]);
            // The label is the day of the month only, without month or year.
            String dateStr = String.valueOf(cal.get(Calendar.DATE));
            objs.add(new GraphPoint(0, 0, days.get(i)[0], dateStr));
        }

        // Each guard keeps its index non-negative, so a list shorter than ten reaches only the
        // guards that fit. With 7 points, only the offsets 7 down to 1 are touched.
        if (objs.size() - 10 >= 0) {
            objs.get(objs.size() - 10).setValue(0);
            objs.get(objs.size() - 10).setProgress(0);
        }
        if (objs.size() - 9 >= 0) {
            objs.get(objs.size() - 9).setValue(0);
            objs.get(objs.size() - 9).setProgress(0);
        }
        if (objs.size() - 8 >= 0) {
            objs.get(objs.size() - 8).setValue(0);
            objs.get(objs.size() - 8).setProgress(0);
        }
        if (objs.size() - 7 >= 0) {
            objs.get(objs.size() - 7).setValue(0);
            objs.get(objs.size() - 7).setProgress(0);
        }
        if (objs.size() - 6 >= 0) {
            objs.get(objs.size() - 6).setValue(0);
            objs.get(objs.size() - 6).setProgress(0);
        }
        if (objs.size() - 5 >= 0) {
            objs.get(objs.size() - 5).setValue(0);
            objs.get(objs.size() - 5).setProgress(0);
        }
        if (objs.size() - 4 >= 0) {
            objs.get(objs.size() - 4).setValue(0);
            objs.get(objs.size() - 4).setProgress(0);
        }
        if (objs.size() - 3 >= 0) {
            objs.get(objs.size() - 3).setValue(0);
            objs.get(objs.size() - 3).setProgress(0);

        }

        if (objs.size() - 2 >= 0) {
            objs.get(objs.size() - 2).setValue(0);
            objs.get(objs.size() - 2).setProgress(0);

        }

        if (objs.size() - 1 >= 0) {
            objs.get(objs.size() - 1).setValue(0);
            objs.get(objs.size() - 1).setProgress(0);

        }


        return objs;
    }

    /**
     * @return - başlangıç zamanını döndürür
     */

    public final long findEarliestTime() {
        // Seeding with the current time means a data timestamp replaces it only if it is earlier.
        // An empty list returns the current time.
        long earliest = AppUtils.getNetworkTime();
        for (long[] point : dataPoints) {
            if (point[0] < earliest) {
                earliest = point[0];
            }
        }
        return earliest;
    }

    /**
     * @param start - başlangıç zamanı
     * @param end   - sonuç zamanı (+1 gün yapılarak veriyi günlere bölecek)
     * @return - listeyi gezerek istenen tarihe ait tüm ilerlemeleri döndürür
     */
    public final int sumProgressBetween(long start, long end) {
        // The interval is half-open, from start inclusive to end exclusive, so a point on a
        // boundary counts in one bucket only. The compound += narrows each long count to int. For
        // example, {t, 3} and {t + 1h, 2} summed over [t, t + 1 day) give 5.
        int sum = 0;
        for (long[] point : dataPoints) {
            if (point[0] >= start && point[0] < end) {
                sum += point[1];
            }
        }
        return sum;
    }

    /**
     * @param mListener - interface
     */
    public void setListener(OnResultListener mListener) {
        // This goes through getListener, which creates the holder on first use, so it can be
        // called before any listener exists.
        this.getListener().setListener(mListener);
    }

    public ListenerHolder getListener() {
        if (listener != null) {
            return listener;
        } else {
            listener = new ListenerHolder();
            return listener;
        }
    }


    public final ArrayList<long[]> queryMediaProgress() {
        ArrayList<long[]> dates = new ArrayList<>();
        int langId = AppUtils.getLanguageId2(contextRef.get());

        BaseDatabase db = LanguageUserDatabase.getUserInstance(contextRef.get());
        AlphabetDatabase dbAcedemyMedia = AlphabetDatabase.getInstance(contextRef.get());

        // The first query gathers child MediaIDs whose parent is a type-5 media entry in the
        // current language. It joins them as "a, b, c" for the IN clause of the next query.
        Cursor c = dbAcedemyMedia.rawQuery("Select MediaID from Media where ParentMediaID in (Select MediaID from Media where languageID = " + langId + " and TypeID = 5 and InfoN1 = " + (mode == 0 ? 1 : 2) + ")");
        StringBuilder items = new StringBuilder();
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    items.append(c.getString(0));
                    // The separator is skipped after the last row, so the list has no trailing
                    // comma.
                    if (!c.isLast())
                        items.append(", ");
                    c.moveToNext();
                }
            }

            c.close();
        }
        SimpleDateFormat dateSimpleFormater = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        // Grouping by SubtopicID gives one row per subtopic, with its summed Progress and a
        // DataTime. Rows come in ascending time order.
        c = db.rawQuery("SELECT SubtopicID, SUM(Progress), DataTime from progressAbc where languageID = " + langId + " and DataTime > 0 and TopicID in (" + items.toString() + ") group by SubtopicID order by DataTime ASC");

        if (c != null) {
            if (c.getCount() > 0) {
                Calendar cal = AppUtils.getDefaultCalendar();
                long[] dataPoint;

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // Only subtopics whose summed progress is at least 1 become points.
                    if (c.getFloat(1) >= 1) {
                        dataPoint = new long[2];

                        try {
                            // The format-then-parse round trip only has to succeed. The raw
                            // DataTime is what gets stored. If it throws, the point keeps
                            // timestamp 0 and is still added.
                            Date formateDate = dateSimpleFormater.parse(dateSimpleFormater.format(new Date(c.getLong(2))));
                            if (formateDate != null) {
                                cal.setTime(formateDate);
                                dataPoint[0] = c.getLong(2);
                            }
                        } catch (Exception e) {
                            // don't set data
                        }

                        // Each qualifying subtopic counts as exactly 1, so a bucket's sum is the
                        // number of subtopics dated inside it.
                        dataPoint[1] += 1;

                        dates.add(dataPoint);

                    }

                    c.moveToNext();
                }
            }

            c.close();
        }

        return dates;
    }

    /**
     * Counts learned words or phrases per local calendar day. Rows are ordered by learnedDay, and
     * each is truncated to midnight. Rows on the same day add to the current point, and a new day
     * pushes the current point and starts a fresh one. Only IDs returned by loadPresentedIds
     * count. Rows dated D, D, E give [D, 2] and [E, 1].
     */
    public final ArrayList<long[]> queryWordProgress() {
        int langId = AppUtils.getLanguageId2(contextRef.get());
        ArrayList<Integer> presentedIds = loadPresentedIds();

        BaseDatabase db = LanguageUserDatabase.getUserInstance(contextRef.get());

        ArrayList<long[]> dates = new ArrayList<>();

        Cursor c = db.rawQuery("Select p_WP_ID, learnedDay from " + (mode == 2 ? "progressWords" : "progressPhrases") + " where languageID = " + langId + " and activityState != 0 and activityCycle > 0 and learnedDay > 0 group by p_WP_ID order by learnedDay ASC");

        if (c != null) {
            if (c.getCount() > 0) {
                long[] dataPoint = new long[2];
                Calendar cal = AppUtils.getDefaultCalendar();

                c.moveToFirst();
                while (!c.isAfterLast()) {
                    if (presentedIds.contains(c.getInt(0))) {
                        try {
                            cal.setTimeInMillis(c.getLong(1));
                            cal.set(Calendar.HOUR_OF_DAY, 00);
                            cal.set(Calendar.MINUTE, 00);
                            cal.set(Calendar.SECOND, 00);
                            cal.set(Calendar.MILLISECOND, 00);
                            // A timestamp of 0 marks the point as unstarted, so the first matching
                            // row sets its day.
                            if (dataPoint[0] == 0) {
                                dataPoint[0] = cal.getTimeInMillis();

                            }

                            if (dataPoint[0] == cal.getTimeInMillis()) {
                                dataPoint[1] += 1;
                            } else {
                                dates.add(dataPoint);

                                dataPoint = new long[2];
                                dataPoint[0] = cal.getTimeInMillis();
                                dataPoint[1] = 1;


                            }


                            // When the last row of the cursor matches, its point is appended here.
                            // The check after the loop must then skip it.
                            if (dataPoint[0] == cal.getTimeInMillis()) {
                                if (c.isLast()) {
                                    dates.add(dataPoint);
                                }
                            }


                            new StringBuilder().append("okjnerkvjrnesa").append(mode);
                            StringBuilder stringBuilder = new StringBuilder();
                            new StringBuilder().append(stringBuilder.append(c.getLong(1)).append(" ").append(cal.getTimeInMillis()).append(" ").append(dateFormat.format(new Date(cal.getTimeInMillis()))));

                        } catch (Exception ignored) {
                        }
                    }
                    c.moveToNext();
                }
                // != compares references. A point already appended at the last row is not added
                // twice, while a point left open because the last rows did not match is still
                // added. If no row matched, dataPoint[0] stays 0 and nothing is added.
                if (dataPoint[0] != 0 && (dates.isEmpty() || dates.get(dates.size() - 1) != dataPoint)) {
                    dates.add(dataPoint);
                }
            }

            c.close();
        }

        return dates;
    }


    /**
     * @return - tarih aralıklarını günlere bölerek grafik noktalarını oluşturur.
     */
    public final ArrayList<GraphPoint> buildDayStats() {
        // Covers every day from the earliest data day to today. Each point sums counts in [day
        // start, day start + 86,400,000 ms) and is labeled with its day of the month.
        ArrayList<GraphPoint> objs = new ArrayList<>();

        Calendar start = new GregorianCalendar();

        start.setTimeInMillis(startTime);

        // The start day is formatted in the default zone, the same zone used for the word-progress
        // midnights.
        String startM = dateFormat.format(start.getTime());

        List<Date[]> days = AppUtils.getDayRanges(startM, AppUtils.formatDate(new Date()));
        Calendar cal;

        new StringBuilder().append(startTime).append(" ").append(startM);
        cal = AppUtils.getDefaultCalendar();
        for (int i = 0; i < days.size(); i++) {


            cal.setTime(days.get(i)[0]);
            String dateStr = String.valueOf(cal.get(Calendar.DATE));


            int val = sumProgressBetween(days.get(i)[0].getTime(), days.get(i)[0].getTime() + 24 * 60 * 60 * 1000);

            new StringBuilder().append("prejmiopjer").append(mode);
            new StringBuilder().append(dateFormat.format(days.get(i)[0].getTime())).append(" ").append(dateStr).append(" ").append(days.get(i)[0].getTime()).append(" ").append(val);
            objs.add(new GraphPoint(val, 0, days.get(i)[0], dateStr));
        }


        return objs;
    }

    /**
     * @return - tarih aralıklarını aylara bölerek grafik noktalarını oluşturur.
     */
    public final ArrayList<GraphPoint> buildMonthStats() {
        ArrayList<GraphPoint> objs = new ArrayList<>();
        Calendar start = new GregorianCalendar();
        start.setTimeInMillis(startTime);

        // Stepping back one month puts an extra month before the earliest data. Earliest data in
        // March gives ranges starting in February.
        start.add(Calendar.MONTH, -1);

        SimpleDateFormat sedf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());
        String startM = sedf.format(start.getTime());
        String endM = sedf.format(new Date().getTime());
        new StringBuilder().append(startM).append(" ").append(endM);

        Calendar cal;

        List<Date[]> months = AppUtils.getMonthRanges(startM, endM);
        // An empty range list gives an empty result, not null.
        if (!months.isEmpty()) {
            cal = AppUtils.getDefaultCalendar();
            for (int i = 0; i < months.size(); i++) {
                cal.setTime(months.get(i)[0]);

                // Calendar.MONTH is zero-based, so the labels run from 1 to 12.
                String dateStr = String.valueOf(cal.get(Calendar.MONTH) + 1); //Jan-->0

                // Each range's first and second dates are the bounds, with the end exclusive as in
                // sumProgressBetween.
                int val = sumProgressBetween(months.get(i)[0].getTime(), months.get(i)[1].getTime());
                new StringBuilder().append("kjerbnvklkrejnt").append(mode);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(AppUtils.formatDate(cal.getTimeInMillis(), "yyyy-MM-dd-HH:mm")).append(" ").append(dateStr).append(" ").append(val);
                objs.add(new GraphPoint(val, 0, months.get(i)[0], dateStr));

            }
        }

        return objs;
    }

    /**
     * @return - tarih aralıklarını haftalara bölerek grafik noktalarını oluşturur.
     */
    public final ArrayList<GraphPoint> buildWeekStats() {
        ArrayList<GraphPoint> objs = new ArrayList<>();
        Calendar start = AppUtils.getDefaultCalendar();
        start.setTimeInMillis(startTime);

        // The start moves to the first day of the earliest month at 00:00:00. Milliseconds are not
        // cleared.
        start.set(Calendar.DATE, 1);
        start.set(Calendar.HOUR_OF_DAY, 00);
        start.set(Calendar.MINUTE, 00);
        start.set(Calendar.SECOND, 00);

        SimpleDateFormat sedf = new SimpleDateFormat("yyyy-MM", Locale.getDefault());

        List<Date[]> weeks = AppUtils.getWeekRanges(contextRef.get(), start);

        ConfigFactory app = new ConfigFactory();
        int firstDayOfWeek = app.getFirstDayOfWeek(contextRef.get());
        if (!weeks.isEmpty()) {
            Calendar cal = AppUtils.getDefaultCalendar();
            // Using the app's configured first day of the week makes WEEK_OF_MONTH below number
            // weeks the same way the app's week ranges are laid out.
            cal.setFirstDayOfWeek(firstDayOfWeek);

            for (int i = 0; i < weeks.size(); i++) {
                cal.setTime(weeks.get(i)[0]);

                // The label is the week's position within its month, so labels restart at each
                // month.
                String dateStr = String.valueOf(cal.get(Calendar.WEEK_OF_MONTH));

                int val = sumProgressBetween(weeks.get(i)[0].getTime(), weeks.get(i)[1].getTime());
                objs.add(new GraphPoint(val, 0, weeks.get(i)[0], dateStr));
                new StringBuilder().append("gjrhewngukghrkgfj").append(mode);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(AppUtils.formatDate(cal.getTimeInMillis(), "yyyy-MM-dd-HH:mm")).append(" ").append(dateStr).append(" ").append(val);
            }


        }

        return objs;
    }


    /**
     * This runs on the UI thread after doInBackground. Checking the field before calling
     * getListener means no holder is created just to find it empty.
     */
    @Override
    public void onPostExecute(ArrayList<GraphPoint> objs) {
        super.onPostExecute(objs);
        if (listener != null && this.getListener().getListener() != null) {
            this.getListener().getListener().onResultsReady(objs);
        }
    }


    public interface OnResultListener {
        void onResultsReady(ArrayList<GraphPoint> objs);
    }


    /**
     * Wraps the callback. Its private accessors are reachable from StatsLoadTask because Java lets
     * an enclosing class use a nested class's private members.
     */
    public static class ListenerHolder {
        public OnResultListener listener;

        public ListenerHolder() {
        }

        private OnResultListener getListener() {
            return listener;
        }

        private OnResultListener setListener(OnResultListener mListener) {
            this.listener = mListener;
            return mListener;
        }
    }

}
