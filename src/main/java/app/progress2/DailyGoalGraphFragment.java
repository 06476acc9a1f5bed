/*
 * Draws a seven-day bar graph of daily practice minutes against the user's daily goal, for the
 * current week or an earlier one. It shows the weekly average, compares it with last week's
 * average, and animates a goal line over the bars. onViewCreated loads the goal settings and draws
 * the current week; the previous, next and show-current controls redraw through updateGraph, which
 * moves weekOffset. Each redraw builds one long[] per day (start-of-day time, milliseconds
 * practised), turns them into GoalDay bars, fills the labels, then calls updateLevelView and
 * animateGoalLine. The goal button opens a settings menu, and closing it reloads the goal and
 * redraws the same week.
 */
package app.progress2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.graphGoal.GoalGraphView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.menu.MoreSettingsFragment;
import app.model4.GameSettings;
import app.model4.NavigationEvent;
import app.goal.GoalDay;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;
import app.progress.StreakTask;
import com.google.firebase.perf.FirebasePerformance;

public class DailyGoalGraphFragment extends Fragment {

    /**
     * Fade duration in milliseconds for the show-current control, the next button and the
     * comparison container.
     */
    private static final long DURATION = 200;

    public Context context;
    /**
     * Loaded in onViewCreated and reloaded when the settings menu closes; updateGraph and
     * animateGoalLine read the daily goal in minutes from it, so they must not run before it is
     * set.
     */
    public GameSettings goalPrefs;
    /**
     * Number of weeks back from the current week: 0 is this week, -1 last week. updateGraph keeps
     * it at zero or below, so the graph never moves into future weeks.
     */
    public int weekOffset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.performance_daily_goal_graph_layout, container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {

        // Times the whole view setup as a Firebase Performance trace; it is stopped at the end of
        // the method whether or not the fragment was attached.
        Trace myTrace = FirebasePerformance.startTrace("DailyGoalGraphFragment");
        super.onViewCreated(rootView, savedInstanceState);
        // context is null when the fragment is not attached, and then no setup or drawing happens
        // at all; every other method here depends on this field being set.
        context = getActivity();
        if (context != null){
            int lId = AppUtils.getLanguageId2(context);
            goalPrefs = AppPreferences.getSettings(context, lId);

            LinearLayout lockedContainer = rootView.findViewById(R.id.lockedContainer);
            if (lockedContainer != null){
                // Non-subscribers see the locked overlay.
                lockedContainer.setVisibility(AppUtils.isSubscribed(context) ? View.GONE : View.VISIBLE);
            }

            // Draws the current week once at start-up; the shift of 0 also resets weekOffset.
            updateGraph(rootView, 0);

            TextView showCurrentTxt = rootView.findViewById(R.id.showCurrentTxt);
            (new ClickHelper(showCurrentTxt, true)).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    updateGraph(rootView, 0);
                    return false;
                }
            });

            LinearLayout previousBtn = rootView.findViewById(R.id.previousBtn);
            (new ClickHelper(previousBtn, true)).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Moves one week back, e.g. weekOffset 0 becomes -1 and the graph shows the
                    // seven days ending the day before this week's first day.
                    updateGraph(rootView, -1);
                    return false;
                }
            });

            LinearLayout nextBtn = rootView.findViewById(R.id.nextBtn);
            (new ClickHelper(nextBtn, true)).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Moves one week forward; from the current week the offset is clamped back to
                    // 0.
                    updateGraph(rootView, 1);
                    return false;
                }
            });

            ImageView openGoalBtn = rootView.findViewById(R.id.openGoalBtn);
            (new ClickHelper(openGoalBtn, true)).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    openCourseList(rootView);
                    return false;
                }
            });
        }

        myTrace.stop();
    }

    /**
     * Chooses the week from dayShift, builds that week's daily records and rebuilds the graph,
     * axis labels, goal text and average text. Precondition: context and goalPrefs are set.
     */
    public final void updateGraph(View rootView, int dayShift) {

        //0 returns to the current week, -2 redraws the shown week without shifting it
        if (dayShift==0){
            weekOffset = 0;
        } else if (dayShift!=-2){
            weekOffset+=dayShift;
            // Clamps forward moves, e.g. offset -1 plus 1 gives 0, and 0 plus 1 gives 1, which is
            // capped back to 0.
            weekOffset = Math.min(weekOffset, 0);
        }

        Locale currentLocal = AppUtils.getLocale(context);
        //first day in week for seateld locale
        int firstDayLocale = new ConfigFactory().getFirstDayOfWeek(context);
        //calendar will be used for date calculations
        Calendar calendar = Calendar.getInstance(currentLocal);
        //set first time
        calendar.setTimeInMillis(AppUtils.getNetworkTime());
        //set first day which gonna be used in locale
        calendar.setFirstDayOfWeek(firstDayLocale);
        //by default calendar will set to firstDayLocale;
        calendar.set(Calendar.DAY_OF_WEEK, firstDayLocale);
        String weekStartInfo = "1: " + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocal) + " " + calendar.getTimeInMillis();

        if (weekOffset<0){
            // Goes back seven days per week of offset, e.g. offset -2 moves the week start back 14
            // days. The time of day from the network time is kept.
            calendar.add(Calendar.DAY_OF_MONTH, 7 * weekOffset);
        }

        String shiftedStartInfo = "2: " + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocal) + " " + calendar.getTimeInMillis();

        //First day of week, will be first day in week based on locale
        long startTime = calendar.getTimeInMillis();

        //set end date of week
        calendar.add(Calendar.DAY_OF_MONTH, 6);
        String weekEndInfo = "3: " + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocal) + " " + calendar.getTimeInMillis();

        //last day of week
        long endTime = calendar.getTimeInMillis();

        //set start date of week
        calendar.add(Calendar.DAY_OF_MONTH, -6);
        String restoredStartInfo = "4: " + calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocal) + " " + calendar.getTimeInMillis();

        // The goal comes back in minutes and is converted to milliseconds so it can be compared
        // with the day durations, e.g. 10 becomes 600000.
        long goalTime = goalPrefs.resolveGameMode(context);
        goalTime*=(60*1000);

        ArrayList<GoalDay> arrGoalDays = new ArrayList<>();
        ArrayList<long[]> arrData = getWeekRecords(startTime, endTime);
        // The graph's top is the larger of the goal and the busiest day, so bars and goal line
        // both fit, e.g. goal 10 min and best day 25 min gives 25 min.
        long maxGraphValue = Math.max(goalTime, getMaxDuration(arrData));
        // The cast applies to the millisecond value before the divisions, giving whole minutes.
        int maxGraphValueMi = (int) maxGraphValue / 1000 / 60;
        // Uses the same day records as the bars, so the average matches what is drawn.
        int averageDuration = getAverageDailyMinutes(arrData);
        String weekDay;
        boolean isRecord;
        boolean isCurrentDay;

        // Separate calendar holding "now", used only to find which bar is today.
        Calendar currDate = Calendar.getInstance(currentLocal);
        currDate.setTimeInMillis(AppUtils.getNetworkTime());

        // Stays 0 unless one of the days is today, which happens only when the current week is
        // drawn.
        int todayTime = 0;

        for(long[] data : arrData){

            // calendar was moved back to the week's first day above and moves one day per entry,
            // so it is compared with today's date by year, month and day.
            isCurrentDay = currDate.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
                           currDate.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
                           currDate.get(Calendar.DATE) == calendar.get(Calendar.DATE);

            if (isCurrentDay){
                todayTime = (int) (data[1] / 1000 / 60);
            }

            weekDay = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, currentLocal);
            // Bar height as a fraction of the graph's top, e.g. 5 min on a 10 min scale gives 0.5.
            float proportionalValue = data[1] / (float) maxGraphValue;

            // A day reaches the goal when its duration is at least the goal, equal included.
            isRecord = data[1] >= goalTime;

            arrGoalDays.add(new GoalDay(proportionalValue, weekDay, (int) (data[1] / 1000 / 60), isRecord, isCurrentDay));

            String pattern = "dd.MM.yyyy";
            String dateInString = new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(data[0]));

            String l = weekOffset + " " + dateInString + " " + weekDay + " " + proportionalValue + " " + maxGraphValue + " " + data[1] + " " + isCurrentDay + " " + calendar.getTimeInMillis() + " " + averageDuration + " (" + AppUtils.getDayNumber(data[0]) + " " + data[0] + ") " + startTime + " " + endTime;

            // Keeps calendar in step with the next day entry so its weekday label and today check
            // stay aligned.
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        GoalGraphView graphView = rootView.findViewById(R.id.graphView);
        graphView.setGoalDays(arrGoalDays);

        TextView maxTopTxt = rootView.findViewById(R.id.maxTopTxt);
        TextView minBotTxt = rootView.findViewById(R.id.minBotTxt);
        LinearLayout nextBtn = rootView.findViewById(R.id.nextBtn);
        TextViewCustom timeTxt = rootView.findViewById(R.id.timeTxt);
        TextView showCurrentTxt = rootView.findViewById(R.id.showCurrentTxt);
        TextViewCustom currentGoalTxt = rootView.findViewById(R.id.currentGoalTxt);
        TextView averageCountTxt = rootView.findViewById(R.id.averageCountTxt);

        // Adds 10% headroom to the top axis label using integer truncation, e.g. 40 min gives 4
        // and the label shows 44.
        int reservedPlace = (int) (10 * maxGraphValueMi / 100f);
        maxTopTxt.setText(context.getResources().getString(R.string.dg_pr_mi, String.valueOf(maxGraphValueMi + reservedPlace)));
        minBotTxt.setText(context.getResources().getString(R.string.dg_pr_mi, "0"));
        currentGoalTxt.setTextHtml(context.getResources().getString(R.string.dg_pr_dg, String.valueOf(goalTime / 1000 / 60)));
        averageCountTxt.setText(context.getResources().getString(R.string.dg_pr_aw_s, String.valueOf(averageDuration)));

        // Fades the show-current control in before the branch below sets its final state for this
        // week.
        showCurrentTxt.animate().alpha(1f).setDuration(DURATION).start();

        // Passes this week's average so the comparison with last week can be shown.
        updateLevelView(rootView, averageDuration, weekOffset);

        // The current week shows today's minutes and hides both the way back to the current week
        // and the forward button.
        if (weekOffset==0){
            timeTxt.setTextHtml(context.getResources().getString(R.string.dg_pr_ti, String.valueOf(todayTime)));
            showCurrentTxt.setVisibility(View.GONE);
            showCurrentTxt.animate().alpha(0f).setDuration(DURATION).start();
            nextBtn.setVisibility(View.INVISIBLE);
            nextBtn.animate().alpha(0f).setDuration(DURATION).start();

        } else {
            String pattern = "dd.MM.yyyy";
            // Past weeks show a date range taken from the first and last day entries, which needs
            // a non-empty record list.
            timeTxt.setText(new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(arrData.get(0)[0])) + " - " + new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(arrData.get(arrData.size() - 1)[0])));

            showCurrentTxt.setVisibility(View.VISIBLE);
            showCurrentTxt.animate().alpha(1f).setDuration(DURATION).start();
            nextBtn.setVisibility(View.VISIBLE);
            nextBtn.animate().alpha(1f).setDuration(DURATION).start();
        }

        // Scales the goal line against the top without the 10% headroom.
        animateGoalLine(rootView, maxGraphValueMi);
    }

    /**
     * Sums all durations, converts to whole minutes and always divides by 7, whatever the list
     * size, with integer truncation, e.g. 70 min gives 10 and 13 min gives 1.
     */
    public final int getAverageDailyMinutes(ArrayList<long[]> arrData) {
        long summ = 0;
        for(long[] arr : arrData){
            summ+=arr[1];
        }

        return (int) (summ / 1000 / 60) / 7;
    }

    /**
     * Returns one long[] per day as {day time in ms, practised ms}.
     */
    public final ArrayList<long[]> getWeekRecords(long startTime, long endTime) {

        ArrayList<long[]> arrData = new ArrayList<>();

        if (AppUtils.isSubscribed(context)){
            // Subscribers get stored daily durations for the requested range.
            arrData = new StreakTask().getDailyDurations(context, startTime, endTime);

        } else {
            // Non-subscribers get seven entries for the current week built from a fresh calendar,
            // with durations left at the array default of 0, so every bar, average and maximum
            // comes out zero.
            Locale currentLocal = AppUtils.getLocale(context);
            //first day in week for seateld locale
            int firstDayLocale = new ConfigFactory().getFirstDayOfWeek(context);
            //calendar will be used for date calculations
            Calendar calendar = Calendar.getInstance(currentLocal);
            //set first time
            calendar.setTimeInMillis(AppUtils.getNetworkTime());
            //set first day which gonna be used in locale
            calendar.setFirstDayOfWeek(firstDayLocale);
            //by default calendar will set to firstDayLocale;
            calendar.set(Calendar.DAY_OF_WEEK, firstDayLocale);

            for(int i=0; i<7; i++){

                long[] timeDateInfo = new long[2];
                timeDateInfo[0] = calendar.getTimeInMillis();

                arrData.add(timeDateInfo);

                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        return arrData;
    }

    /**
     * Largest duration in the list, or 0 for an empty list or when every day is zero.
     */
    public final long getMaxDuration(ArrayList<long[]> arrData) {
        long maxDur = 0;

        for(long[] data : arrData){
            if (maxDur < data[1]){
                maxDur = data[1];
            }
        }

        return maxDur;
    }

    /**
     * Opens the settings menu over the course content, redraws the graph when it closes, and posts
     * a navigation event shortly after opening. context must be a MainActivity for the cast below.
     */
    public final void openCourseList(View GetView){
        MoreSettingsFragment menu = new MoreSettingsFragment();

        Bundle bundle = new Bundle();
        bundle.putLong("session", AppUtils.getNetworkTime());
        bundle.putInt("openFrom", 3);
        bundle.putInt("MenuID", 9);
        bundle.putInt("action", -1);
        menu.setArguments(bundle);

        FragmentTransaction ft = ((MainActivity)context).getSupportFragmentManager().beginTransaction();
        // Slide directions are mirrored when the native language is right-to-left.
        ft.setCustomAnimations(AppUtils.isNativeLanguageRtl(context) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, AppUtils.isNativeLanguageRtl(context) ? R.animator.slide_out_to_right:R.animator.slide_out_to_left);
        ft.add(R.id.CoursesContentContainer, menu).commit();
        // Registered after commit; it only reacts when the menu reports it has closed.
        menu.setListener(new MoreSettingsFragment.MenuListener() {
            @Override
            public void onClosed() {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reloads the settings because the goal may have changed in the menu, then
                        // redraws with -2 so the same week stays on screen.
                        goalPrefs = AppPreferences.getSettings(context, AppUtils.getLanguageId2(context));
                        updateGraph(GetView, -2);
                    }
                }, 500);
            }
        });

        Handler handler = new Handler();
        // Posted on the main thread's looper 200 ms after the transaction is committed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(new NavigationEvent(6));
            }
        }, 200);

    }

    /**
     * Shows how this week's average compares with last week's, as an arrow icon and a percentage,
     * but only for the current week with a non-zero average. If either week's average is zero, the
     * container is hidden.
     */
    public final void updateLevelView(View GetView, int average, int weekOffset){
        LinearLayout percentContainer = GetView.findViewById(R.id.percentContainer);
        if (weekOffset==0 && average>0){
            Locale currentLocal = AppUtils.getLocale(context);
            //first day in week for seateld locale
            int firstDayLocale = new ConfigFactory().getFirstDayOfWeek(context);
            //calendar will be used for date calculations
            Calendar calendar = Calendar.getInstance(currentLocal);
            //set first time
            calendar.setTimeInMillis(AppUtils.getNetworkTime());
            //set first day which gonna be used in locale
            calendar.setFirstDayOfWeek(firstDayLocale);
            //by default calendar will set to firstDayLocale;
            calendar.set(Calendar.DAY_OF_WEEK, firstDayLocale);
            // The comparison window is the previous week, from seven days before this week's first
            // day up to the day before it, e.g. week starting Monday 8th gives Monday 1st through
            // Sunday 7th.
            calendar.add(Calendar.DAY_OF_MONTH, -7);

            long startTime = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, 6);
            long endTime = calendar.getTimeInMillis();

            // Uses the same record source as the graph, so for non-subscribers this is always zero
            // and the container stays hidden.
            ArrayList<long[]> arrData = getWeekRecords(startTime, endTime);
            int averageDuration = getAverageDailyMinutes(arrData);

            if (averageDuration>0){
                percentContainer.setVisibility(View.VISIBLE);
                percentContainer.animate().alpha(1f).setDuration(DURATION).start();
                ImageView levelImg = GetView.findViewById(R.id.levelImg);
                TextViewCustom percentTxt = GetView.findViewById(R.id.percentTxt);
                TextView textB = GetView.findViewById(R.id.textB);

                // Difference of the two averages divided by the larger one, truncated, e.g. this
                // week 12 and last week 8 give 4 / 12 * 100 = 33.
                int percentage = (int) ((Math.max(average, averageDuration) - Math.min(average, averageDuration)) / (float) Math.max(average, averageDuration) * 100);

                // Equal averages get their own text with no percentage, and the second line is
                // hidden.
                if (averageDuration==average){
                    percentTxt.setTextHtml(context.getResources().getString(R.string.dg_pr_lv_pe));
                    textB.setVisibility(View.GONE);
                } else {
                    // The string is chosen by whether this week's average is above last week's;
                    // the percentage is passed with a % sign added.
                    percentTxt.setTextHtml(context.getResources().getString((average>averageDuration)?R.string.dg_pr_lv_pm:R.string.dg_pr_lv_pl, (percentage) + "%"));
                    textB.setVisibility(View.VISIBLE);
                }

                //drawable resource ids for a rising, falling or unchanged average
                int logoSrc = averageDuration<average?R.drawable.ic_goal_average_up:(averageDuration>average?R.drawable.ic_goal_average_down:R.drawable.ic_goal_average_same);
                levelImg.setImageResource(logoSrc);

                String l = averageDuration + " " + average + " " + percentage;
            } else {
                percentContainer.setVisibility(View.INVISIBLE);
                percentContainer.animate().alpha(0f).setDuration(DURATION).start();
            }
        } else {
            percentContainer.setVisibility(View.INVISIBLE);
            percentContainer.animate().alpha(0f).setDuration(DURATION).start();
        }
    }

    /**
     * Animates the goal line container from its current height to where the goal sits on the
     * scale, moving the goal label with it. maxTopValue is the graph's top in minutes.
     */
    public final void animateGoalLine(View GetView, int maxTopValue){
        if (context != null){
            // Goal in minutes, the same unit as maxTopValue.
            int goalSet = goalPrefs.resolveGameMode(context);
            float graphHeight = (float) context.getResources().getDimensionPixelSize(R.dimen.graph_goal_height);

            RelativeLayout lineContainer = GetView.findViewById(R.id.lineContainer);
            TextView goalTxt = GetView.findViewById(R.id.goalTxt);

            // Starting from the measured height makes each redraw slide the line from its previous
            // position rather than from zero.
            int oldValue = lineContainer.getMeasuredHeight();

            // The line sits on a fixed 15% base plus 80% of the height scaled by goal over top,
            // e.g. a 200 px graph, goal 10 and top 20 give 30 + 160 * 0.5 = 110 px.
            ValueAnimator va = ValueAnimator.ofInt(oldValue, (int) (0.15 * graphHeight + 0.8f * graphHeight * (goalSet / (float) maxTopValue)));
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // get the value the interpolator is at
                    int value = (int) animation.getAnimatedValue();

                    ConstraintLayout.LayoutParams goalParams = (ConstraintLayout.LayoutParams) lineContainer.getLayoutParams();
                    goalParams.height = value;
                    lineContainer.setLayoutParams(goalParams);

                    ConstraintLayout.LayoutParams titleParams = (ConstraintLayout.LayoutParams) goalTxt.getLayoutParams();
                    // The label follows the line height but is capped so it never rises above the
                    // top of the graph.
                    titleParams.bottomMargin = Math.min(value, (int) (graphHeight - goalTxt.getMeasuredHeight()));
                    goalTxt.setLayoutParams(titleParams);
                }
            });

            // 300 ms with ease-in and ease-out, a bit longer than the 200 ms fades.
            va.setInterpolator(new AccelerateDecelerateInterpolator());
            va.setDuration(300);
            va.start();
        }
    }
}
