/*
 * Fills a RecyclerView with performance rows (progress circle, daily-goal graph, weekly streak,
 * daily challenge and active-word batteries), each row's own view type picking its layout, holder
 * and bind method. Context is held weakly, and the bind paths check contextRef or fragmentManager
 * before use, because background threads, layout listeners, click handlers and a delayed Handler
 * all run after binding. The subscription flag decides whether rows show computed data or a locked
 * overlay with placeholder values. release() removes the graph fragment and nulls the shared
 * fields, so the checks in later callbacks make them return early.
 */
package performance;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.challenge.ChallengeProgressManager;
import app.challenge.ShareDialog;
import app.model4.NavigationEvent;
import app.performance.DailyChallengeProgress;
import model.DayItem;
import app.performance.PerformanceRow;
import app.performance.ProgressData;
import app.progress.LevelProgressStore;
import app.progress.ProgressTask;
import app.progress.StreakTask;
import app.progress2.DailyGoalGraphFragment;
import app.tabs.TabLayoutSetup;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;
import app.util.ZendeskHelper;
import app.viewholder.DailyGoalHolder;
import app.viewholder.MapHolder;
import app.viewholder.ProgressHolder;
import app.viewholder.ResultHolder;
import app.viewholder.StatsHolder;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;
import com.norvotix.utils.SpeedyLinearLayoutManager;
import com.norvotix.widgets.circleProgress.CircleProgressView;
import com.norvotix.widgets.textview.TextViewCustom;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * View types map as 1 progress, 2 daily-goal graph, 3 streak, 4 daily challenge and 5 active
 * words; any other value falls through to the map layout, which has no bind step.
 */
public class PerformanceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Weak so the adapter does not hold the activity alive; release() also sets the field itself
     * to null, which is why callers test both the reference and its referent. Several paths cast
     * the referent to MainActivity or Activity, so the context passed in must be that activity.
     */
    public WeakReference<Context> contextRef;
    /**
     * Each row supplies its view type and, for type 1 only, the ProgressData bound into the
     * circle.
     */
    public ArrayList<PerformanceRow> items;

    public LayoutInflater inflater;
    /**
     * Opens help articles from the info buttons of the active-word and progress rows.
     */
    public ZendeskHelper helpLauncher;
    public FragmentManager fragmentManager;
    /**
     * Graph fragment placed inside the daily-goal row; attachMapFragment makes a new one only when
     * this is null or detached, so rebinding does not stack fragments.
     */
    public DailyGoalGraphFragment mapFragment;
    /**
     * Read once at construction and passed to every per-course stat lookup and availability check.
     */
    public final int courseId;
    /**
     * The two fields form the pending countdown refresh; updateChallengeState cancels and clears
     * them, when both are set, before it may schedule a new pair, so only one refresh stays
     * queued.
     */
    public Runnable refreshRunnable;
    public Handler hasProgress;
    /**
     * Kept so the listener from an earlier bind can be removed from the pager before a new one is
     * added.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * The inflater, help launcher and course id all come from this context, so it should be the
     * hosting MainActivity.
     */
    public PerformanceAdapter(Context context,
                              FragmentManager manager,
                              ArrayList<PerformanceRow> items) {

        this.contextRef = new WeakReference<>(context);
        this.fragmentManager = manager;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.helpLauncher = new ZendeskHelper(context);
        this.courseId = AppUtils.getLanguageId2(context);
    }

    /**
     * Returns true as soon as one item has a value above zero; a null or empty list gives false.
     * For values [0, 0, 3] the third item returns true. bindProgressItem uses a false result to
     * decide that stats must be computed in the background.
     */
    public final boolean hasAnyProgress(ArrayList<CircleProgressView.CircleProgressItem> list) {
        if (list != null && !list.isEmpty()) {
            for (CircleProgressView.CircleProgressItem item : list) {
                if (item.getValue() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The type is stored on the row, so reordering items reorders the row kinds without changes
     * here.
     */
    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    /**
     * Removes the graph fragment with commitAllowingStateLoss so teardown also works after the
     * activity saved its state, and any exception from the transaction is swallowed so the fields
     * below still get cleared.
     */
    public void release() {
        if (fragmentManager != null) {
            if (mapFragment != null) {
                try {
                    fragmentManager.beginTransaction().remove(mapFragment).commitAllowingStateLoss();
                } catch (Exception ignored) {
                }
            }
        }

        mapFragment = null;

        // The reference is cleared and nulled only while its referent is alive; if it was already
        // collected the empty reference stays, and the get() checks elsewhere still see null.
        if (contextRef.get() != null) {
            contextRef.clear();
            contextRef = null;
        }

        // After these fields are null, inflating and binding cannot run, so this belongs at the
        // end of the list's life.
        fragmentManager = null;
        items = null;
        inflater = null;
        helpLauncher = null;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        new StringBuilder().append(AppUtils.getScreenOrientation(contextRef.get())).append(" ");

        switch (viewType) {
            case 1: {
                View view = inflater.inflate(R.layout.performance_progress, parent, false);
                holder = new ProgressHolder(view);
                break;
            }
            case 2: {
                View view = inflater.inflate(R.layout.performance_daily_goal_layout, parent, false);
                holder = new DailyGoalHolder(view);
                break;
            }
            case 3: {
                View view = inflater.inflate(R.layout.performance_streak, parent, false);
                holder = new ResultHolder(view);
                break;
            }
            case 4: {
                View view = inflater.inflate(R.layout.performance_daily_challenge, parent, false);
                holder = new StatsHolder(view);
                break;
            }
            case 5: {
                View view = inflater.inflate(R.layout.performance_active_words, parent, false);
                holder = new StatsHolder(view);
                break;
            }
            default: {
                View view = inflater.inflate(R.layout.performance_map, parent, false);
                holder = new MapHolder(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 1:
                bindProgressItem(holder, items.get(position).getData());
                break;
            case 2:
                attachMapFragment(holder);
                break;
            case 3:
                bindStreak(holder);
                break;
            case 4:
                bindChallengeStats(holder);
                break;
            case 5:
                bindActiveWords(holder);
                break;
        }
    }

    /**
     * Fills the daily-challenge card: three counters from the stats array, one bar per entry of
     * the tries list, and the play button. Bars are sized after layout relative to the sum of all
     * tries.
     */
    public final void bindChallengeStats(RecyclerView.ViewHolder holder) {
        if (contextRef == null || contextRef.get() == null) return;

        ChallengeProgressManager challengeProgressManager = new ChallengeProgressManager();

        TextViewCustom playedTxt = holder.itemView.findViewById(R.id.playedTxt);
        TextViewCustom openedTxt = holder.itemView.findViewById(R.id.openedTxt);
        TextViewCustom takenTxt = holder.itemView.findViewById(R.id.takenTxt);

        View playChallengeBtn = holder.itemView.findViewById(R.id.playChallengeBtn);
        LinearLayout statsLayout = holder.itemView.findViewById(R.id.statsLayout);
        View infoChallengeBtn = holder.itemView.findViewById(R.id.infoChallengeBtn);

        // Runs first so the rocket icon, state text and button label match the current delay. It
        // also restarts the countdown refresh for this view.
        updateChallengeState(holder.itemView);

        // stats[0], stats[1] and stats[2] fill the three string placeholders in that order, so the
        // array needs at least three entries.
        int[] stats = challengeProgressManager.getStats(contextRef.get());
        ArrayList<Integer> triesList = challengeProgressManager.getTries(contextRef.get());

        Resources res = contextRef.get().getResources();
        playedTxt.setTextHtml(res.getString(R.string.p_dc_l_1, String.valueOf(stats[0])));
        openedTxt.setTextHtml(res.getString(R.string.p_dc_l_2, String.valueOf(stats[1])));
        takenTxt.setTextHtml(res.getString(R.string.p_dc_l_3, String.valueOf(stats[2])));

        // Clears the bars left from an earlier bind of a recycled holder, so they do not pile up.
        statsLayout.removeAllViewsInLayout();

        int totalTries = 0;
        for (int i = 0; i < triesList.size(); i++) {
            // Inflated without a parent, so the layout params are given in addView instead: full
            // width, height wrapping the content.
            View childItem = inflater.inflate(R.layout.performance_chalenge_stats_item_layout, null);
            statsLayout.addView(childItem, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            totalTries += triesList.get(i);
        }

        final int finalTotal = totalTries;

        // Bar widths depend on the measured container width, so they are set after layout
        statsLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the sizing runs once per bind and not on every later layout
                // pass.
                statsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                for (int i = 0; i < statsLayout.getChildCount(); i++) {
                    // Child i matches triesList entry i because the children were added in list
                    // order in the loop above.
                    int count = triesList.get(i);
                    StringBuilder values = new StringBuilder();
                    values.append(i + 1).append(" ").append(count);

                    View child = statsLayout.getChildAt(i);
                    if (child == null) continue;

                    View progressContainer = child.findViewById(R.id.progressContainer);
                    View progress = child.findViewById(R.id.progress);
                    TextView trie = child.findViewById(R.id.trieTxt);
                    TextView countTxtIn = child.findViewById(R.id.countInnerTxt);
                    TextView countTxt = child.findViewById(R.id.countTxt);

                    trie.setText(String.valueOf(i + 1));
                    countTxt.setText(String.valueOf(count));
                    countTxtIn.setText(String.valueOf(count));

                    int containerW = progressContainer.getMeasuredWidth();
                    // Width is the container width times this entry's share of all tries. With a
                    // 600px container and tries [2, 6, 4] (total 12), the second bar gets 600 ×
                    // 6/12 = 300px. If every entry is zero, 0/0f is NaN and the int cast gives 0,
                    // so all bars get zero width.
                    int width = (int) (containerW * (count / (float) finalTotal));

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progress.getLayoutParams();
                    params.width = width;
                    progress.setLayoutParams(params);

                    // At 30dp or wider the count is drawn inside the bar; narrower bars show it
                    // beside the bar instead.
                    if (width >= AppUtils.dpToPx(30.0F)) {
                        countTxtIn.setVisibility(View.VISIBLE);
                        countTxt.setVisibility(View.GONE);
                    } else {
                        countTxtIn.setVisibility(View.GONE);
                        countTxt.setVisibility(View.VISIBLE);
                    }


                    new StringBuilder().append(containerW).append("");
                }
            }
        });

        new ClickHelper(infoChallengeBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                return false;
            }
        });

        // The delay is read again at click time, so a card bound before the challenge unlocked
        // still acts on the current state. Zero posts navigation event 34 on the EventBus;
        // otherwise the share dialog opens through the activity's support fragment manager.
        new ClickHelper(playChallengeBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (contextRef != null && contextRef.get() != null) {
                    if (challengeProgressManager.getNextChallengeDelay(contextRef.get()) == 0) {
                        EventBus.getDefault().post(new NavigationEvent(34));
                    } else {
                        ShareDialog sharePopup = new ShareDialog();
                        sharePopup.showShare(((MainActivity) contextRef.get()).getSupportFragmentManager());
                    }
                }
                return false;
            }
        });
    }

    /**
     * The cancel step runs before the null checks, so even a bind that returns early stops the
     * countdown scheduled by the previous call. If the layout lacks the state text, button or
     * rocket icon, nothing is updated or scheduled.
     */
    public final void updateChallengeState(View holder) {
        if (hasProgress != null && refreshRunnable != null) {
            hasProgress.removeCallbacks(refreshRunnable);
            hasProgress = null;
            refreshRunnable = null;
        }

        if (contextRef == null || contextRef.get() == null || holder == null) return;

        TextViewCustom stateTxt = holder.findViewById(R.id.stateTxt);
        TextView playChallengeButton = holder.findViewById(R.id.playChallengeBtn);
        ImageView rocketIcon = holder.findViewById(R.id.rocketIcon);

        if (stateTxt == null || playChallengeButton == null || rocketIcon == null) return;

        ChallengeProgressManager challengeProgressManager = new ChallengeProgressManager();

        // A delay of zero means a challenge can be played now; that case picks the ready icon and
        // the play texts. Any other value picks the waiting texts and starts the countdown.
        long delay = challengeProgressManager.getNextChallengeDelay(contextRef.get());
        rocketIcon.setImageResource(delay == 0 ? R.drawable.ic_challenge_rocket_ready : R.drawable.ic_challenge_rocket_waiting);

        if (delay == 0) {
            stateTxt.setText(contextRef.get().getResources().getString(R.string.p_dc_s_m));
            playChallengeButton.setText(contextRef.get().getResources().getString(R.string.p_dc_s_p));
        } else {
            String[] remainingTime = challengeProgressManager.getRemainingTimeParts();

            // The first message and the formatted remaining-time message are joined with CRLF; the
            // first two entries of getRemainingTimeParts fill the placeholders of the second
            // string.
            stateTxt.setTextHtml(contextRef.get().getResources().getString(R.string.p_dc_e_m_1) + "\r\n" + contextRef.get().getResources().getString(R.string.p_dc_e_m_2, remainingTime[0], remainingTime[1]));
            playChallengeButton.setText(contextRef.get().getResources().getString(R.string.w_c_d_d_a_b_1));
        }

        if (delay != 0) {
            Calendar startTime = AppUtils.getUtcCalendar();
            startTime.setTimeInMillis(AppUtils.getNetworkTime());

            Calendar nextChallengeTime = AppUtils.getDefaultCalendar();
            // The target is the start of the next day: getTodayStart plus 86,400,000 ms.
            // Subtracting network time gives the milliseconds until the next challenge.
            nextChallengeTime.setTimeInMillis(AppUtils.getTodayStart() + 24 * 60 * 60 * 1000);

            long remainingMillis = nextChallengeTime.getTimeInMillis() - startTime.getTimeInMillis();

            // Splits the remainder into hours, leftover minutes, and a leftover that
            // remainingSeconds keeps in milliseconds (0 to 59,999). For 5,430,000 ms: hours = 1,
            // minutes = 90 - 60 = 30, and remainingSeconds = 5,430,000 - 5,400,000 = 30,000.
            long remainingHours = remainingMillis / 3600000L;
            long remainingMinutes = (remainingMillis / 60000L) - (remainingHours * 60L);
            long remainingSeconds = remainingMillis - (remainingHours * 3600000L + remainingMinutes * 60000L);

            StringBuilder values = new StringBuilder();
            values.append(remainingHours).append(":").append(remainingMinutes).append(":").append(remainingSeconds);

            // Refresh the countdown at most once a minute
            hasProgress = new Handler();
            // Each run calls updateChallengeState again. That call clears this pair and schedules
            // the next one while the delay is still non-zero, so the refresh chain stops once the
            // challenge unlocks.
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    updateChallengeState(holder);
                }
            };

            // The wait is the sub-minute leftover plus 100 ms, capped at 60,000. In the example
            // above it is 30,100 ms, so the next update lands just past the minute boundary and
            // the shown minutes change right away.
            hasProgress.postDelayed(refreshRunnable, Math.min(remainingSeconds + 100, 60000));
        }
    }

    /**
     * Battery values are read on a worker thread and applied on the UI thread. The info button is
     * wired right away on the calling thread, independent of that work.
     */
    public final void bindActiveWords(RecyclerView.ViewHolder holder) {
        StatsHolder statsHolder = (StatsHolder) holder;

        Thread thread = new Thread() {
            @Override
            public void run() {
                // Copies the field into a local first, so a release() that nulls contextRef
                // between the check and the use cannot turn into a null dereference.
                WeakReference<Context> ref = contextRef;
                final Context context = ref == null ? null : ref.get();
                if (context == null) return;

                float knowledgeWords = 0;
                float knowledgePhrases = 0;

                // Unsubscribed users never read stored stats; the model is built from 0 and 0 and
                // the locked overlay covers the row.
                if (AppUtils.isSubscribed(context)) {
                    knowledgeWords = AppPreferences.getBatteryStat(context, courseId, 2);
                    knowledgePhrases = AppPreferences.getBatteryStat(context, courseId, 3);
                }

                DailyChallengeProgress model = new DailyChallengeProgress(knowledgeWords, knowledgePhrases);

                ((MainActivity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contextRef == null || contextRef.get() == null ||
                                ((MainActivity) contextRef.get()).isFinishing()) {
                            return;
                        }

                        boolean subscribed = AppUtils.isSubscribed(contextRef.get());

                        // The locked overlay is set before the early return below, so it stays
                        // correct even when both batteries are hidden.
                        statsHolder.getLockedContainer().setVisibility(subscribed ? View.GONE : View.VISIBLE);

                        // A progress of -1 from the model hides that battery. When both are -1 the
                        // whole active container is hidden and nothing else is bound.
                        if (model.getWordsProgress() == -1 && model.getPhrasesProgress() == -1) {
                            statsHolder.getActiveContainer().setVisibility(View.GONE);
                            return;
                        }

                        statsHolder.getActiveContainer().setVisibility(View.VISIBLE);

                        if (model.getWordsProgress() == -1) {
                            statsHolder.getContainerBatteryWords().setVisibility(View.GONE);
                            statsHolder.getMakeItWords().setVisibility(View.GONE);
                        } else {
                            statsHolder.getBatteryWords().setProgress(model.getWordsProgress());

                            // Below 1 the button under the battery is shown and posts navigation
                            // event 13 with argument 1 (2 for the phrases battery below). At 1 or
                            // more it is made INVISIBLE, not GONE, so it keeps its space and the
                            // two columns stay aligned.
                            if (model.getWordsProgress() < 1) {
                                statsHolder.getMakeItWords().setVisibility(View.VISIBLE);
                                new ClickHelper(statsHolder.getMakeItWords(), true).setClickListener(new ClickHelper.ClickListener() {
                                    @Override
                                    public boolean onClick(View v) {
                                        EventBus.getDefault().post(new NavigationEvent(13, 1));
                                        return false;
                                    }
                                });
                            } else {
                                statsHolder.getMakeItWords().setVisibility(View.INVISIBLE);
                            }
                        }

                        if (model.getPhrasesProgress() == -1) {
                            statsHolder.getContainerBatteryPhrases().setVisibility(View.GONE);
                            statsHolder.getMakeItPhrases().setVisibility(View.GONE);
                        } else {
                            statsHolder.getBatteryPhrases().setProgress(model.getPhrasesProgress());

                            if (model.getPhrasesProgress() < 1) {
                                statsHolder.getMakeItPhrases().setVisibility(View.VISIBLE);
                                new ClickHelper(statsHolder.getMakeItPhrases(), true).setClickListener(new ClickHelper.ClickListener() {
                                    @Override
                                    public boolean onClick(View v) {
                                        EventBus.getDefault().post(new NavigationEvent(13, 2));
                                        return false;
                                    }
                                });
                            } else {
                                statsHolder.getMakeItPhrases().setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                });
            }
        };
        thread.start();

        if (statsHolder.getInfoBatteryBtn() != null) {
            new ClickHelper(statsHolder.getInfoBatteryBtn(), true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    if (contextRef == null || contextRef.get() == null) return false;

                    helpLauncher.showArticle(contextRef.get(), 360033235174L);
                    return false;
                }
            });
        }
    }

    /**
     * Unsubscribed users, and rows whose items already carry a value, get the circle filled at
     * once from a copy of the items. Subscribed rows with all-zero items are filled on a worker
     * thread first. The stat tabs and the info button are wired in every case.
     */
    public final void bindProgressItem(RecyclerView.ViewHolder holder, ProgressData model) {
        if (contextRef == null || contextRef.get() == null) return;

        ProgressHolder progressHolder = (ProgressHolder) holder;

        final boolean subscribed = AppUtils.isSubscribed(contextRef.get());

        progressHolder.getLockedContainer().setVisibility(subscribed ? View.GONE : View.VISIBLE);

        if (subscribed) {
            if (!hasAnyProgress(model.getItems())) {
                // Items without progress are filled in the background before being shown
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        WeakReference<Context> ref = contextRef;
                        if (ref == null || ref.get() == null) return;

                        try {
                            boolean checkWords = AppUtils.isLanguageAvailable(contextRef.get(), courseId);
                            boolean checkPhrases = AppUtils.hasMediaForLanguage(contextRef.get(), courseId);

                            // Slots are filled in order: words media stats if words are available,
                            // phrases media stats if media exist, then learned-day stats for kinds
                            // 2 and 3. With words available and no media: slot 0 holds kind 1, the
                            // phrases block is skipped, and kinds 2 and 3 land in slots 1 and 2.
                            // This order matches the tab list in setupStatsTabs, so circle index
                            // and tab position agree.
                            int startIndex = 0;

                            LevelProgressStore levelProgressStore = new LevelProgressStore();
                            if (model.getItems().size() > startIndex && checkWords) {
                                ProgressTask task = new ProgressTask(contextRef.get(), courseId);
                                int[] results = task.getMediaStats(1);
                                model.getItems().get(startIndex).setProgress(levelProgressStore.getProgressPercent(contextRef.get(), courseId, 1));
                                model.getItems().get(startIndex).setFirstValue(results[0]);
                                model.getItems().get(startIndex).setSecondValue(results[1]);
                            }

                            // The index moves past slot 0 only when the words slot was used, so
                            // the phrases block never overwrites the words data.
                            startIndex = checkWords ? 1 : 0;
                            if (model.getItems().size() > startIndex && checkPhrases) {
                                ProgressTask task = new ProgressTask(contextRef.get(), courseId);
                                int[] results = task.getMediaStats(2);
                                model.getItems().get(startIndex).setProgress(levelProgressStore.getProgressPercent(contextRef.get(), courseId, 2));
                                model.getItems().get(startIndex).setFirstValue(results[0]);
                                model.getItems().get(startIndex).setSecondValue(results[1]);
                            }

                            // The nested ternary counts how many of the two optional slots were
                            // used: both gives 2, neither gives 0, one gives 1. The next block
                            // adds one more.
                            startIndex = checkWords && checkPhrases ? 2 : !checkWords && !checkPhrases ? 0 : 1;
                            if (model.getItems().size() > startIndex) {
                                ProgressTask task = new ProgressTask(contextRef.get(), courseId);
                                int[] results = task.getLearnedDayStats(2);
                                model.getItems().get(startIndex).setProgress(levelProgressStore.getAverageProgress(contextRef.get(), courseId, 2)[0]);
                                model.getItems().get(startIndex).setFirstValue(results[0]);
                                model.getItems().get(startIndex).setSecondValue(results[1]);
                            }

                            startIndex = checkWords && checkPhrases ? 3 : !checkWords && !checkPhrases ? 1 : 2;
                            if (model.getItems().size() > startIndex) {
                                ProgressTask task = new ProgressTask(contextRef.get(), courseId);
                                int[] results = task.getLearnedDayStats(3);
                                model.getItems().get(startIndex).setProgress(levelProgressStore.getAverageProgress(contextRef.get(), courseId, 3)[0]);
                                model.getItems().get(startIndex).setFirstValue(results[0]);
                                model.getItems().get(startIndex).setSecondValue(results[1]);
                            }

                            ((Activity) contextRef.get()).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A fresh copy of the list is passed, so the view does not
                                    // share the row's list. If any step above throws, the catch
                                    // ends the work and this call is never reached.
                                    progressHolder.getCircleProgress().setItems(new ArrayList<>(model.getItems()));
                                }
                            });
                        } catch (Exception e) {
                        }
                    }
                };
                thread.start();
            } else {
                progressHolder.getCircleProgress().setItems(new ArrayList<>(model.getItems()));
            }
        } else {
            progressHolder.getCircleProgress().setItems(new ArrayList<>(model.getItems()));
        }

        // Rebuilt on every bind, so the tab set follows the current language and media
        // availability.
        setupStatsTabs(progressHolder);

        if (progressHolder.getInfoProgressBtn() != null) {
            new ClickHelper(progressHolder.getInfoProgressBtn(), true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    if (contextRef == null || contextRef.get() == null) return false;

                    helpLauncher.showArticle(contextRef.get(), 360037769654L);
                    return false;
                }
            });
        }
    }

    /**
     * Builds a seven-day strip. Unsubscribed users get a local placeholder week with zero streaks;
     * subscribed users get days and streak counts from StreakTask behind a loading animation. It
     * returns early if the layout has no strip or no locked container.
     */
    public final void bindStreak(RecyclerView.ViewHolder holder) {
        ResultHolder resultHolder = (ResultHolder) holder;

        if (contextRef == null || contextRef.get() == null || resultHolder.recyclerView == null) return;
        if (resultHolder.lockedContainer == null) return;

        final boolean subscribed = AppUtils.isSubscribed(contextRef.get());

        resultHolder.lockedContainer.setVisibility(subscribed ? View.GONE : View.VISIBLE);

        SpeedyLinearLayoutManager layoutManager = new SpeedyLinearLayoutManager(contextRef.get(), SpeedyLinearLayoutManager.HORIZONTAL, false);
        resultHolder.recyclerView.setLayoutManager(layoutManager);

        ConfigFactory configFactory = new ConfigFactory();
        int firstDayOfWeek = configFactory.getFirstDayOfWeek(contextRef.get());
        Locale locale = AppUtils.getLocale(contextRef.get());

        // Today's weekday is read from network time before the calendar moves. Then the calendar
        // moves to the configured first day of the week containing that date, and the loop walks
        // forward from there.
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTimeInMillis(AppUtils.getNetworkTime());
        int currentDayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        calendar.setFirstDayOfWeek(firstDayOfWeek);
        calendar.set(Calendar.DAY_OF_WEEK, firstDayOfWeek);

        if (!AppUtils.isSubscribed(contextRef.get())) {
            final ArrayList<DayItem> days = new ArrayList<>();

            // Each pass records the day's short name, its icon and whether it is today, then moves
            // the calendar one day ahead, giving exactly seven entries.
            for (int i = 0; i < 7; i++) {
                String dayName = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
                StringBuilder values = new StringBuilder();
                values.append(calendar.get(Calendar.DATE)).append(" ").append(dayName).append(" ")
                        .append(calendar.get(Calendar.DAY_OF_WEEK)).append(" ").append(currentDayOfWeek);

                int icon;
                // Sunday gets the upcoming icon when the week does not start on Sunday and today
                // is not Sunday. For the other days, with Monday (2) as first day and Wednesday
                // (4) as today, today's offset is 2; Monday (0) and Tuesday (1) get the missed
                // icon, and Wednesday on get upcoming.
                if (firstDayOfWeek != Calendar.SUNDAY && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && currentDayOfWeek != calendar.get(Calendar.DAY_OF_WEEK)) {
                    icon = R.drawable.ic_streak_day_upcoming;
                } else {
                    // Days earlier in the week than today get the past icon. Today and later
                    // days get the other one.
                    icon = (calendar.get(Calendar.DAY_OF_WEEK) - firstDayOfWeek + 7) % 7 < (currentDayOfWeek - firstDayOfWeek + 7) % 7 ? R.drawable.ic_streak_day_missed : R.drawable.ic_streak_day_upcoming;
                }

                days.add(new DayItem(icon, dayName, calendar.get(Calendar.DAY_OF_WEEK) == currentDayOfWeek));
                calendar.add(Calendar.DATE, 1);
            }

            // The adapter is set only after layout, because each cell's width is the measured
            // strip width divided by 7 (a 700px strip gives 100px cells). suppressLayout(true)
            // then blocks further layout and scroll calls, so the week stays fixed.
            resultHolder.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    resultHolder.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    resultHolder.progressAnimation.setVisibility(View.GONE);

                    int calendarItemWidth = resultHolder.recyclerView.getMeasuredWidth() / 7;
                    CalendarAdapter calendarAdapter = new CalendarAdapter(contextRef.get(), days, calendarItemWidth, true);
                    resultHolder.recyclerView.setAdapter(calendarAdapter);
                    resultHolder.recyclerView.suppressLayout(true);
                }
            });

            // Placeholder counts are 0, using the same resources the subscribed path uses for
            // counts other than 1.
            resultHolder.bestResultText.setTextHtml(contextRef.get().getResources().getString(R.string.dg_pr_st_bp, String.valueOf(0)));
            resultHolder.currentText.setTextHtml(contextRef.get().getResources().getString(R.string.dg_pr_st_cp, String.valueOf(0)));

            resultHolder.bestResultText.setVisibility(View.VISIBLE);
            resultHolder.currentText.setVisibility(View.VISIBLE);
        } else {
            // The animation fades in over 350 ms while the texts are INVISIBLE, so their space is
            // kept and the card does not jump when the result arrives.
            resultHolder.progressAnimation.setAnimation("pizza_loading.json");
            resultHolder.progressAnimation.playAnimation();
            resultHolder.progressAnimation.setVisibility(View.VISIBLE);
            resultHolder.progressAnimation.animate().alpha(1f).setDuration(350).start();

            resultHolder.bestResultText.setVisibility(View.INVISIBLE);
            resultHolder.currentText.setVisibility(View.INVISIBLE);

            StreakTask task = new StreakTask(contextRef.get());
            task.setCallback(new StreakTask.StreakCallback() {
                @Override
                public void onResult(ArrayList<DayItem> items) {
                    // The callback may arrive after release(), so the context is checked before
                    // the animation is touched.
                    if (contextRef == null || contextRef.get() == null) return;

                    resultHolder.recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            resultHolder.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            resultHolder.progressAnimation.cancelAnimation();
                            // The animation fades out over 350 ms and is set to GONE only when the
                            // fade ends. This happens even when items is null, in which case no
                            // adapter is installed.
                            resultHolder.progressAnimation.animate().alpha(0f).setDuration(350).withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    resultHolder.progressAnimation.setVisibility(View.GONE);
                                }
                            }).start();

                            if (contextRef == null || contextRef.get() == null || items == null) return;

                            int calendarItemWidth = resultHolder.recyclerView.getMeasuredWidth() / 7;
                            CalendarAdapter calendarAdapter = new CalendarAdapter(contextRef.get(), items, calendarItemWidth, true);
                            resultHolder.recyclerView.setAdapter(calendarAdapter);
                            resultHolder.recyclerView.suppressLayout(true);
                        }
                    });

                    resultHolder.bestResultText.setVisibility(View.VISIBLE);
                    resultHolder.currentText.setVisibility(View.VISIBLE);

                    int bestStreak = AppPreferences.getBestStreak(contextRef.get());
                    int currentStreak = AppPreferences.getCurrentStreak(contextRef.get());

                    // A count of exactly 1 picks one string resource and any other count the
                    // other, for best and current streaks alike. A best streak of 5, for example,
                    // uses dg_pr_st_bp.
                    resultHolder.bestResultText.setTextHtml(contextRef.get().getResources()
                            .getString(bestStreak == 1 ? R.string.dg_pr_st_bs : R.string.dg_pr_st_bp, String.valueOf(bestStreak)));
                    resultHolder.currentText.setTextHtml(contextRef.get().getResources()
                            .getString(currentStreak == 1 ? R.string.dg_pr_st_cs : R.string.dg_pr_st_cp, String.valueOf(currentStreak)));
                }
            });
            task.execute(new Boolean[]{false});
        }
    }

    /**
     * Skipping when a live fragment already exists keeps a single graph no matter how often the
     * row rebinds. The new fragment is added into the holder's frame by that frame's view id.
     */
    public final void attachMapFragment(RecyclerView.ViewHolder holder) {
        if (mapFragment == null || mapFragment.isDetached()) {
            try {
                DailyGoalHolder dailyGoalHolder = (DailyGoalHolder) holder;
                // The transaction is skipped when fragmentManager.isStateSaved() is true or the manager was
                // cleared by release().
                if (fragmentManager != null && !fragmentManager.isStateSaved()) {
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    mapFragment = new DailyGoalGraphFragment();
                    transaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left);
                    transaction.add(dailyGoalHolder.getDailyGoalFrame().getId(), mapFragment).commitAllowingStateLoss();
                }
            } catch (IllegalArgumentException e) {
                new StringBuilder().append("x: ").append(e.getMessage());
            } catch (Exception e) {
                new StringBuilder().append("y: ").append(e.getMessage());
            }
        }
    }

    /**
     * Builds the stat tabs: kind 0 only when the language is available, kind 1 only when media
     * exist, kinds 2 and 3 always, so the pager has 2, 3 or 4 pages. Selecting a page also
     * highlights the matching circle segment.
     */
    public final void setupStatsTabs(ProgressHolder holder) {
        if (contextRef == null || contextRef.get() == null || holder.getGraphViewPager() == null) return;

        final ArrayList<Integer> models = new ArrayList<>();

        if (AppUtils.isLanguageAvailable(contextRef.get(), courseId)) {
            models.add(0);
        }
        if (AppUtils.hasMediaForLanguage(contextRef.get(), courseId)) {
            models.add(1);
        }
        models.add(2);
        models.add(3);

        StatsTabAdapter adapter = new StatsTabAdapter(fragmentManager, models);
        holder.getGraphViewPager().setAdapter(adapter);

        // The int passed to TabLayoutSetup equals models.size() - 2, the number of optional tabs
        // kept. Titles follow the page order; in the three-page case the first title depends on
        // which optional kind survived.
        if (models.size() == 2) {
            new TabLayoutSetup(contextRef.get(), holder.getTabContainer(), holder.getGraphViewPager(), 0,
                    contextRef.get().getResources().getString(R.string.stats_tab_app_words_title),
                    contextRef.get().getResources().getString(R.string.stats_tab_app_phrases_title));
        } else if (models.size() == 4) {
            new TabLayoutSetup(contextRef.get(), holder.getTabContainer(), holder.getGraphViewPager(), 2,
                    contextRef.get().getResources().getString(R.string.stats_tab_app_alphabet_title),
                    contextRef.get().getResources().getString(R.string.stats_tab_app_rules_title),
                    contextRef.get().getResources().getString(R.string.stats_tab_app_words_title),
                    contextRef.get().getResources().getString(R.string.stats_tab_app_phrases_title));
        } else {
            new TabLayoutSetup(contextRef.get(), holder.getTabContainer(), holder.getGraphViewPager(), 1,
                    contextRef.get().getResources().getString(models.get(0) == 0 ? R.string.stats_tab_app_alphabet_title : R.string.stats_tab_app_rules_title),
                    contextRef.get().getResources().getString(R.string.stats_tab_app_words_title),
                    contextRef.get().getResources().getString(R.string.stats_tab_app_phrases_title));
        }

        // The listener from the previous bind is removed first, so page changes do not fire once
        // per bind.
        if (pageChangeListener != null) {
            holder.getGraphViewPager().removeOnPageChangeListener(pageChangeListener);
        }
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                new StringBuilder().append("position: ").append(position);
                // The page position is used directly as the circle index; this lines up because
                // bindProgressItem fills circle slots in the same order.
                holder.getCircleProgress().setCurrentSelected(position);
                holder.getGraphViewPager().animateToTab(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        holder.getGraphViewPager().addOnPageChangeListener(pageChangeListener);
        View childView = holder.getGraphViewPager().getChildAt(0);
        // Only when the pager has not been measured yet: after the first page lays out, the pager
        // height is set to that page's height plus padding_normal, so it fits its content.
        if (childView != null && holder.getGraphViewPager().getMeasuredHeight() == 0) {
            childView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    childView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (contextRef == null) return;

                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.getGraphViewPager().getLayoutParams();
                    params.height = childView.getMeasuredHeight() + contextRef.get().getResources().getDimensionPixelSize(R.dimen.padding_normal);
                    holder.getGraphViewPager().setLayoutParams(params);

                    StringBuilder values = new StringBuilder();
                    values.append(" childView.getMeasuredHeight() ").append(childView.getMeasuredHeight());
                }
            });
        }
    }
}
