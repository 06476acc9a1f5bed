/*
 * Runs a settings screen where the user picks one of four daily goals and a reminder time, with a
 * yes/no switch that enables or dims the time wheels. onViewCreated loads the stored time into
 * selectedTime, then builds the goal list, the hour wheel, the minute wheel and the switch, in
 * that order. Each wheel is a RecyclerView over a very long repeated list. A selection made by
 * letting a fling settle, or by tapping a row, moves the selected flag, snaps the wheel and
 * persists the time through saveTime. The lock fields make each wheel ignore the idle event that
 * its own programmatic snap produces.
 */
package app.menu2;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import app.goals.GoalItem;
import app.notifications.NotificationScheduler;
import app.store.GoalAdapter;
import app.store.TimeWheelAdapter;
import app.sync.Tracker;
import app.util.ClickHelper;

import com.norvotix.french6000.R;

import java.util.ArrayList;

public class GoalPickerFragment extends MoreMenuFragment4 {

    /**
     * Set when a settle or tap starts a programmatic snap. The next idle event comes from that
     * snap, so it only clears this flag instead of picking again. The minute flag works the same
     * way.
     */
    public boolean hourScrollLocked = false;
    public boolean minScrollLocked = false;

    /**
     * First visible adapter position recorded when the wheel last settled. The next settle
     * compares against it to tell whether the user scrolled down or up.
     */
    public int hourSnapPosition = 0;
    public int minSnapPosition = 0;

    /**
     * Adapter index, not the hour value, of the entry currently flagged as selected. Each wheel
     * sets it from the middle of its list when it is built.
     */
    public int selectedHourIndex = 0;
    public int selectedMinIndex = 0;

    /**
     * Two entries, hour then minute, loaded from userStatus in onViewCreated. It must be set
     * before the wheel builders run because they read it, and saveTime persists it after each
     * selection.
     */
    public int[] selectedTime;
    /**
     * Called from onDestroy when it is non-null.
     */
    public GoalPickerFragment.DismissListener dismissListener;

    // -------------------------
    // Model
    // -------------------------
    public final ArrayList<int[]> buildHourItems() {
        // Builds 24 two-slot arrays holding the hour and a selected flag, then appends those same
        // 24 array objects 10,000 times, giving 240,000 positions so the wheel can scroll a long
        // way in either direction. Because positions share arrays, a flag set at one position
        // shows at every position with that hour.
        ArrayList<int[]> finalList = new ArrayList<>();
        ArrayList<int[]> list = new ArrayList<>();

        for (int i = 0; i < 24; i++) {
            int[] item = new int[2];
            item[0] = i;
            if (i == selectedTime[0])
                item[1] = 1;
            list.add(item);
        }

        for (int i = 0; i < 10000; i++) {
            finalList.addAll(list);
        }

        // The scan starts at the midpoint: 240,000 / 2 = 120,000, and 120,000 % 24 = 0, so hour h
        // is first found at 120,000 + h. If selectedTime[0] lies outside 0 to 23, nothing is
        // flagged.
        for (int i = finalList.size() / 2; i < finalList.size(); i++) {
            if (finalList.get(i)[0] == selectedTime[0]) {
                finalList.get(i)[1] = 1;
                break;
            }
        }


        return finalList;
    }

    /**
     * Builds exactly four goal entries with ids 1 to 4. Each has its icon, a title and a
     * description filled with that goal's value from userStatus, and only the entry matching the
     * stored goal is marked selected.
     */
    public final ArrayList<GoalItem> buildGoalItems(Context context) {
        ArrayList<GoalItem> list = new ArrayList<>();
        list.add(new GoalItem(1, R.drawable.ic_goal_1, context.getResources().getString(R.string.dg_v_t1), context.getResources().getString(R.string.dg_v_d, String.valueOf(userStatus.getGoalValue(context, 1))), isSelectedGoal(1)));
        list.add(new GoalItem(2, R.drawable.ic_goal_2, context.getResources().getString(R.string.dg_v_t2), context.getResources().getString(R.string.dg_v_d, String.valueOf(userStatus.getGoalValue(context, 2))), isSelectedGoal(2)));
        list.add(new GoalItem(3, R.drawable.ic_goal_3, context.getResources().getString(R.string.dg_v_t3), context.getResources().getString(R.string.dg_v_d, String.valueOf(userStatus.getGoalValue(context, 3))), isSelectedGoal(3)));
        list.add(new GoalItem(4, R.drawable.ic_goal_4, context.getResources().getString(R.string.dg_v_t4), context.getResources().getString(R.string.dg_v_d, String.valueOf(userStatus.getGoalValue(context, 4))), isSelectedGoal(4)));
        return list;
    }

    public final boolean isSelectedGoal(int goalId) {
        int storedGoal = userStatus.getGoal();
        return goalId == storedGoal;
    }

    public final ArrayList<int[]> buildMinuteItems() {
        // Uses the same scheme as buildHourItems for 60 minutes: 600,000 positions made of 60
        // shared arrays.
        ArrayList<int[]> finalList = new ArrayList<>();
        ArrayList<int[]> list = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            int[] item = new int[2];
            item[0] = i;
            if (i == selectedTime[1])
                item[1] = 1;
            list.add(item);
        }

        for (int i = 0; i < 10000; i++) {
            finalList.addAll(list);
        }

        // 600,000 / 2 = 300,000 and 300,000 % 60 = 0, so minute m at 300,000 + m is the first
        // match from the midpoint.
        for (int i = finalList.size() / 2; i < finalList.size(); i++) {
            if (finalList.get(i)[0] == selectedTime[1]) {
                finalList.get(i)[1] = 1;
                break;
            }
        }

        return finalList;
    }

    // -------------------------
    // Hour Picker Setup
    // -------------------------
    public final void setupHourPicker(View view) {

        // Both listeners below capture hourItems, the adapter and smoothScroller, so taps and
        // settles all act on the same list and flags.
        RecyclerView recyclerHour = view.findViewById(R.id.recycleHour);
        recyclerHour.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList<int[]> hourItems = buildHourItems();

        TimeWheelAdapter adapter =
                new TimeWheelAdapter(getContext(), recyclerHour, hourItems);
        recyclerHour.setAdapter(adapter);

        // SNAP_TO_START stops the smooth scroll with the target row aligned to the top edge.
        // snapToPosition targets the row above the choice, so the chosen hour ends up one row
        // below the top.
        RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };

        recyclerHour.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                new StringBuilder().append(newState).append("");
                // hourSnapPosition is -1 only if an earlier findFirstVisibleItemPosition returned
                // RecyclerView.NO_POSITION. In that case the start of the drag supplies the
                // reference position.
                if (hourSnapPosition == -1 && newState == RecyclerView.SCROLL_STATE_DRAGGING && recyclerHour.getLayoutManager() != null) {
                    hourSnapPosition = ((LinearLayoutManager) recyclerHour.getLayoutManager()).findFirstVisibleItemPosition();
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerHour.getLayoutManager() != null) {
                    // On a settle after a user scroll, picks the first fully visible row, or the
                    // last fully visible row when the first visible position has not moved up
                    // since the previous settle. Example: the reference is 120,010 and the first
                    // visible position is now 120,014, so the last fully visible row is taken.
                    if (!hourScrollLocked) {
                        int position = ((LinearLayoutManager) recyclerHour.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                        int lastPosition = ((LinearLayoutManager) recyclerHour.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                        int firstVisiblePosition = ((LinearLayoutManager) recyclerHour.getLayoutManager()).findFirstVisibleItemPosition();
                        position = firstVisiblePosition >= hourSnapPosition ? lastPosition : position;
                        new StringBuilder().append("position: ").append(position).append(":").append(lastPosition)
                                .append(", position: ").append(position).append(", item: ").append(hourItems.get(position)[0])
                                .append(", ").append(hourSnapPosition).append(" ").append(firstVisiblePosition);
                        // Becomes the reference for the next settle.
                        hourSnapPosition = firstVisiblePosition;

                        selectedTime[0] = hourItems.get(position)[0];
                        // Clears the old flag before setting the new one. When both positions hold
                        // the same hour they share one array, so the flag still ends up set.
                        if (selectedHourIndex >= 0)
                            hourItems.get(selectedHourIndex)[1] = 0;
                        hourItems.get(position)[1] = 1;
                        snapToPosition(recyclerHour, smoothScroller, adapter, selectedHourIndex, position);
                        selectedHourIndex = position;
                        hourScrollLocked = true;
                    } else hourScrollLocked = false;
                }
            }
        });

        // Taps count only while the reminder state is 1. Locking first means the idle event that
        // ends the snap does not reselect.
        adapter.setOnItemSelectedListener(position -> {
            if (userStatus.getReminderState() != 1) return;
            hourScrollLocked = true;

            selectedTime[0] = hourItems.get(position)[0];
            if (selectedHourIndex >= 0)
                hourItems.get(selectedHourIndex)[1] = 0;
            hourItems.get(position)[1] = 1;
            snapToPosition(recyclerHour, smoothScroller, adapter, selectedHourIndex, position);
            selectedHourIndex = position;

        });

        // Sets the initial placement. It finds the flagged entry from the midpoint, remembers its
        // index and jumps without animation to the row above it, which is where snapToPosition
        // would land.
        if (recyclerHour.getLayoutManager() != null) {


            for (int i = hourItems.size() / 2; i < hourItems.size(); i++) {
                if (hourItems.get(i)[1] == 1) {
                    selectedHourIndex = i;
                    recyclerHour.getLayoutManager().scrollToPosition(selectedHourIndex - 1);
                    break;
                }
            }
        }
    }

    /**
     * Rebinds the old and new rows so the adapter redraws the flag, then smooth-scrolls to the row
     * above newPosition; at position 0 there is no row above, so it targets 0 itself. Example:
     * newPosition 120,007 targets 120,006. Every call, from either wheel, ends by persisting
     * selectedTime.
     */
    public final void snapToPosition(RecyclerView recyclerView, RecyclerView.SmoothScroller smoothScroller, TimeWheelAdapter adapter, int oldPosition, int newPosition) {
        if (recyclerView.getLayoutManager() == null) return;
        if (oldPosition >= 0) adapter.notifyItemChanged(oldPosition);
        adapter.notifyItemChanged(newPosition);

        int snapPos = newPosition - 1;
        smoothScroller.setTargetPosition(snapPos >= 0 ? snapPos : newPosition);
        recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);

        saveTime(selectedTime);
    }

    // -------------------------
    // Minute Picker Setup
    // -------------------------
    public final void setupMinutePicker(View view) {

        // Without a context nothing here runs and selectedMinIndex stays 0. The steps match
        // setupHourPicker but use minSnapPosition, selectedMinIndex and selectedTime[1].
        if (getContext() != null) {
            RecyclerView recyclerMin = view.findViewById(R.id.recycleMin);
            recyclerMin.setLayoutManager(new LinearLayoutManager(getContext()));

            ArrayList<int[]> minuteItems = buildMinuteItems();

            TimeWheelAdapter adapter =
                    new TimeWheelAdapter(getContext(), recyclerMin, minuteItems);
            recyclerMin.setAdapter(adapter);

            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {
                @Override
                public int getVerticalSnapPreference() {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };

            recyclerMin.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (minSnapPosition == -1 && newState == RecyclerView.SCROLL_STATE_DRAGGING && recyclerMin.getLayoutManager() != null) {
                        minSnapPosition = ((LinearLayoutManager) recyclerMin.getLayoutManager()).findFirstVisibleItemPosition();
                    }

                    if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerMin.getLayoutManager() != null) {
                        if (!minScrollLocked) {
                            int position = ((LinearLayoutManager) recyclerMin.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                            int lastPosition = ((LinearLayoutManager) recyclerMin.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                            int firstVisiblePosition = ((LinearLayoutManager) recyclerMin.getLayoutManager()).findFirstVisibleItemPosition();
                            // Applies the same direction test as the hour wheel: if the first
                            // visible position is at or past the last settle's, the last fully
                            // visible row is chosen.
                            position = firstVisiblePosition >= minSnapPosition ? lastPosition : position;
                            new StringBuilder().append("position: ").append(position).append(":").append(lastPosition)
                                    .append(", position: ").append(position).append(", item: ").append(minuteItems.get(position)[0])
                                    .append(", ").append(minSnapPosition).append(" ").append(firstVisiblePosition);

                            minSnapPosition = firstVisiblePosition;
                            selectedTime[1] = minuteItems.get(position)[0];
                            if (selectedMinIndex >= 0)
                                minuteItems.get(selectedMinIndex)[1] = 0;
                            minuteItems.get(position)[1] = 1;
                            snapToPosition(recyclerView, smoothScroller, adapter, selectedMinIndex, position);
                            selectedMinIndex = position;
                            minScrollLocked = true;
                        } else minScrollLocked = false;
                    }
                }
            });

            // As with hours, taps are ignored unless the reminder state is 1, and the lock keeps
            // the snap's own idle event from reselecting.
            adapter.setOnItemSelectedListener(position -> {
                if (userStatus.getReminderState() != 1) return;
                minScrollLocked = true;
                selectedTime[1] = minuteItems.get(position)[0];
                if (selectedMinIndex >= 0)
                    minuteItems.get(selectedMinIndex)[1] = 0;
                minuteItems.get(position)[1] = 1;
                snapToPosition(recyclerMin, smoothScroller, adapter, selectedMinIndex, position);
                selectedMinIndex = position;
            });

            if (recyclerMin.getLayoutManager() != null) {


                for (int i = minuteItems.size() / 2; i < minuteItems.size(); i++) {
                    if (minuteItems.get(i)[1] == 1) {
                        selectedMinIndex = i;
                        recyclerMin.getLayoutManager().scrollToPosition(selectedMinIndex - 1);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Shows the four goals. A click stores the goal, reports it under the key "go", and then walks
     * the list so the clicked goal becomes selected and any other selected goal is cleared.
     */
    public final void setupGoalPicker(View view) {
        if (getContext() != null) {
            ArrayList<GoalItem> goals = buildGoalItems(getContext());

            RecyclerView recyclerView =
                    view.findViewById(R.id.recycle_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            GoalAdapter adapter = new GoalAdapter(getContext(), goals);
            recyclerView.setAdapter(adapter);

            adapter.setOnGoalClickListener((goal, position) -> {
                if (getContext() != null) {
                    userStatus.setGoal(getContext(), goal.getId());
                    new Tracker().trackSetting(getContext(), "go", userStatus.getGoal());
                    // Only the clicked row and any previously selected row are rebound, and
                    // setupMoreMenu(9) runs once for each of them.
                    for (int i = 0; i < goals.size(); i++) {
                        if (goals.get(i).getId() == goal.getId()) {
                            goals.get(i).setSelected(true);
                            adapter.notifyItemChanged(i);
                            setupMoreMenu(9);
                        } else if (goals.get(i).isSelected()) {
                            goals.get(i).setSelected(false);
                            adapter.notifyItemChanged(i);
                            setupMoreMenu(9);
                        }
                    }
                }
            });
        }
    }

    // -------------------------
    // Time Toggle
    // -------------------------
    public final void setupTimeToggle(View rootView) {

        LinearLayout containerTime = rootView.findViewById(R.id.containerTime);
        CheckBox checkBoxYes = rootView.findViewById(R.id.checkBoxYes);
        CheckBox checkBoxNo = rootView.findViewById(R.id.checkBoxNo);

        LinearLayout buttonYes = rootView.findViewById(R.id.buttonYes);
        LinearLayout buttonNo = rootView.findViewById(R.id.buttonNo);

        // Init state
        checkBoxYes.setChecked(userStatus.getReminderState() == 1);
        // State 1 checks yes and shows the time area at full opacity. State 0 checks no, dims the
        // area to half and suppresses both wheels. Any other value checks neither box and dims the
        // area, but leaves the wheels unsuppressed.
        checkBoxNo.setChecked(userStatus.getReminderState() == 0);
        containerTime.setAlpha(userStatus.getReminderState() == 1 ? 1f : 0.5f);
        ((RecyclerView) rootView.findViewById(R.id.recycleHour)).suppressLayout(userStatus.getReminderState() == 0);
        ((RecyclerView) rootView.findViewById(R.id.recycleMin)).suppressLayout(userStatus.getReminderState() == 0);

        // Each button stores its state, reports it under "rs" and applies setPickersEnabled with
        // the value read back from userStatus. Both listeners return false.
        ClickHelper yesClick = new ClickHelper(buttonYes, true);
        yesClick.setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if (getContext() != null) {
                    checkBoxYes.setChecked(true);
                    checkBoxNo.setChecked(false);
                    userStatus.setReminderState(getContext(), 1);
                    new Tracker().trackSetting(getContext(), "rs", userStatus.getReminderState());
                    setPickersEnabled(rootView, userStatus.getReminderState());
                }

                return false;
            }
        });

        ClickHelper noClick = new ClickHelper(buttonNo, true);
        noClick.setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if (getContext() != null) {
                    checkBoxYes.setChecked(false);
                    checkBoxNo.setChecked(true);
                    userStatus.setReminderState(getContext(), 0);
                    new Tracker().trackSetting(getContext(), "rs", userStatus.getReminderState());
                    setPickersEnabled(rootView, userStatus.getReminderState());
                }

                return false;
            }
        });
    }

    /**
     * Persists the time and reports it under "t". Nothing is written while the fragment has no
     * context.
     */
    public final void saveTime(int[] time) {
        if (getContext() != null) {
            userStatus.setReminderTime(getContext(), time);
            new Tracker().trackSetting(getContext(), "t", time);
        }
    }


    /**
     * Fades the time area over 300 ms, to full opacity for state 1 and to half for anything else.
     * The wheels are suppressed, which blocks their layout and scroll calls, only when rs is 0.
     */
    public final void setPickersEnabled(View root, int rs) {

        LinearLayout containerTime = root.findViewById(R.id.containerTime);
        RecyclerView recyclerHour = root.findViewById(R.id.recycleHour);
        RecyclerView recyclerMin = root.findViewById(R.id.recycleMin);

        containerTime.animate()
                .alpha(rs == 1 ? 1f : 0.5f)
                .setDuration(300)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        recyclerHour.suppressLayout(rs == 0);
        recyclerMin.suppressLayout(rs == 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Resets the reminder streak whenever the fragment is destroyed with a context, then calls
        // the dismiss listener.
        if (getContext() != null) {
            new NotificationScheduler().resetReminderStreak(getContext());
        }
        if (dismissListener != null) {
            dismissListener.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable in touch mode and focused to receive key events. The
            // back key is handled on release, routed to dispatchAction(9) and consumed, so the
            // default back handling does not run.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        dispatchAction(9);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_menu_pick_goal_layout, container, false);
        return view;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters here: selectedTime must be loaded before the hour and minute setups, which
        // read it while building their lists. Nothing is set up without a context.
        if (getContext() != null) {

            setupMoreMenu(9);

            // Uses the inherited rootView rather than the view passed in. When openFrom is 2, the
            // list container gets the app background colour.
            if (openFrom == 2) {
                LinearLayout container = rootView.findViewById(R.id.recyclerContainer);
                if (container != null) {
                    container.setBackgroundColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.app_background));
                }
            }

            selectedTime = userStatus.getReminderTime();

            new StringBuilder().append(selectedTime[0]).append(" : ").append(selectedTime[1]);
            setupGoalPicker(view);
            setupHourPicker(view);
            setupMinutePicker(view);
            setupTimeToggle(view);
        }
    }

    public interface DismissListener {
        void dismiss();
    }

    public void setDismissListener(GoalPickerFragment.DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }
}
