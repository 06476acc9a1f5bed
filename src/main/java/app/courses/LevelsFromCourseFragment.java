/*
 * Lists the level groups of one course, given by language id and course type, read from the words
 * or phrases database and shown through LevelsAdapter. onViewCreated reads both ids from the
 * arguments, queries the distinct group ids, then each group's levels, keeping only levels up to
 * the lower of the app and user parameter ids. While started, the fragment is registered on
 * EventBus. An ActionEvent of the course type re-reads the subscription state after a delay, and a
 * CourseEvent rebinds each visible group's inner level list.
 */
package app.courses;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import app.database.BaseDatabase;
import app.database.PhrasesDatabase;
import app.database.WordsDatabase;
import app.levels.group.LevelsAdapter;
import app.events.ActionEvent;
import app.events.CourseEvent;
import model.LevelInfo;
import app.progress.SubscriptionManager;
import app.util.AppUtils;
import app.util.ScreenTracker;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LevelsFromCourseFragment extends Fragment {

    public LevelsAdapter levelsAdapter;
    public Integer languageId;
    public Integer courseType;
    public boolean hasProgress;

    /**
     * Both values are auto-unboxed by putInt, so a null argument throws here; onViewCreated reads
     * them back under the same keys.
     */
    public static LevelsFromCourseFragment newInstance(Integer languageId, Integer courseType) {
        LevelsFromCourseFragment fragment = new LevelsFromCourseFragment();
        Bundle args = new Bundle();
        args.putInt("level_from_course_arg_1", languageId);
        args.putInt("level_from_course_arg_2", courseType);
        fragment.setArguments(args);
        return fragment;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        if (event != null) {
            // Only acts once the adapter exists, which needs at least one group to have been built
            // in onViewCreated.
            if (event.getType() == ActionEvent.CourseEventType.intValue() && levelsAdapter != null) {
                // Created on the main thread (ThreadMode.MAIN), so the runnable runs on the main
                // looper 3500 ms later.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached during the delay, in which case
                        // getActivity() returns null and there is no context for
                        // SubscriptionManager.
                        if (getActivity() == null || getActivity().isFinishing()) {
                            return;
                        }

                        if (levelsAdapter != null) {
                            hasProgress = SubscriptionManager.getInstance(getActivity()).isSubscribedTo(languageId);
                            levelsAdapter.setHasProgress(hasProgress);
                            levelsAdapter.notifyDataSetChanged();
                        }
                    }
                }, 3500);
            }
        }
    }

    /**
     * When a level download ends (CourseEvent with a key, status 1 done or 2 failed), the level rows
     * are bound again so the state icon follows the level's new state; the host shows the progress
     * on the row's tagged bar. The groups keep their level lists, whose rows keep that bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CourseEvent event) {
        if (event != null && event.getKey() != null && event.getStatus() != 3 && getView() != null) {
            RecyclerView groups = getView().findViewById(R.id.levels_from_course_list_recycle_view);
            for (int i = 0; i < groups.getChildCount(); i++) {
                // Each child of the outer list is cast to LevelsAdapter.GroupViewHolder, so every
                // row that adapter produces must be a group holder; only laid-out children are
                // refreshed.
                RecyclerView levels = ((LevelsAdapter.GroupViewHolder) groups.getChildViewHolder(groups.getChildAt(i))).levels;
                if (levels.getAdapter() != null) levels.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when an already registered subscriber registers again, so the check
        // keeps repeated onStart calls from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted between onStop and the next onStart are not delivered to this fragment.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.levels_from_course_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView levelsList = view.findViewById(R.id.levels_from_course_list_recycle_view);
        levelsList.setLayoutManager(new LinearLayoutManager(getActivity()));

        ArrayList<LevelInfo> levelGroups = new ArrayList<>();

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Without these keys languageId and courseType stay null, and the switch below throws
            // on unboxing courseType.
            if (arguments.containsKey("level_from_course_arg_1")) {
                languageId = arguments.getInt("level_from_course_arg_1");
            }
            if (arguments.containsKey("level_from_course_arg_2")) {
                courseType = arguments.getInt("level_from_course_arg_2");
            }
        }

        hasProgress = SubscriptionManager.getInstance(getActivity()).isSubscribedTo(languageId);

        BaseDatabase base = null;

        // Type 2 reads the words database and 3 the phrases database; any other type leaves base
        // null, so no adapter is set and the list stays empty.
        switch (courseType) {
            case 2:
                base = WordsDatabase.getInstance(getActivity());
                break;
            case 3:
                base = PhrasesDatabase.getInstance(getActivity());
                break;
        }

        if (base != null) {
            int currentIndex = AppUtils.getCurrentIndex(getActivity());

            int appParamId = AppUtils.getDescriptorParam(getActivity(), courseType, languageId);
            int userParamId = AppUtils.getParamId(getActivity(), courseType, currentIndex);

            // The lower id caps which levels appear: with an app id of 40 and a user id of 25,
            // only levels numbered 25 or less are listed.
            int paramIdToUse = Math.min(appParamId, userParamId);

            String query = "Select Distinct GroupID from Category where LanguageID = " + languageId;

            Cursor cursor = base.rawQuery(query);

            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        // One LevelInfo per distinct group id, all labelled with the same tab name
                        // for this course type and index.
                        LevelInfo levelInfo = new LevelInfo(cursor.getInt(0), AppUtils.getTabName(getActivity(), courseType, currentIndex));

                        String newQuery = "Select LevelID, NewLevel from Category where GroupID = " + levelInfo.getGroupId() + " and LanguageID = " + languageId;

                        Cursor newCursor = base.rawQuery(newQuery);

                        if (newCursor != null) {
                            if (newCursor.getCount() > 0) {
                                newCursor.moveToFirst();
                                while (!newCursor.isAfterLast()) {
                                    int newLevelId = newCursor.getInt(0);

                                    // Levels above the cap are skipped, but their group is still
                                    // added below, so a group can end up with no levels.
                                    if (newLevelId <= paramIdToUse) {
                                        LevelInfo.LevelItem item = new LevelInfo.LevelItem(newLevelId, AppUtils.getLevelTranslation(getActivity(), courseType, currentIndex, newLevelId));
                                        // The NewLevel column marks a level as new only when it
                                        // holds exactly 1.
                                        item.setNew(newCursor.getInt(1) == 1);

                                        levelInfo.addLevel(item);
                                    }
                                    newCursor.moveToNext();
                                }
                            }
                            newCursor.close();
                        }

                        levelGroups.add(levelInfo);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            // In the first group only the last three levels keep the "new" flag.

            if (levelGroups.size() > 0) {
                // The clearing also needs more than three levels and a cap above 3: with ten
                // levels, indices 0 to 6 lose the flag and 7, 8 and 9 keep it.
                if (levelGroups.get(0).getLevels() != null && levelGroups.get(0).getLevels().size() > 3 && paramIdToUse > 3) {
                    for (int i = 0; i < levelGroups.get(0).getLevels().size() - 3; i++) {
                        levelGroups.get(0).getLevels().get(i).setNew(false);
                    }
                }

                // The adapter is only created when at least one group was read, so otherwise
                // levelsAdapter stays null and the ActionEvent handler skips its refresh.
                levelsAdapter = new LevelsAdapter(getActivity(), languageId, levelGroups, courseType, hasProgress);
                levelsList.setAdapter(levelsAdapter);
            }
        }

        new ScreenTracker().setScreenName(getActivity(), "Level - Courses");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
