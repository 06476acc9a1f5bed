/*
 * Builds a circular menu for choosing a game within a subtopic, and lets the player open a game
 * from it. onViewCreated reads the arguments, loads the game list, turns each game's progress into
 * a percentage CircleItem, and fills and starts circleMenu. Its listeners then drive the rest: a
 * selection updates the label through updateSelectedText, a click passes a game id to
 * activityRef's onCircleGameSelected and logs the screen, and the next-game button asks
 * findNextGameId where to go. The items list and selectedText are shared by these paths, and
 * selectedText is saved across recreation.
 */
package app.games.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.animation.EffectAnimator;
import app.animation.SlideEffect;
import app.circle.CircleItem;
import app.dashboard3.BaseSignInActivity;
import androidx.core.content.ContextCompat;
import app.game.quiz.WordListFragment;
import model.GameItem;
import app.model4.LessonItem;
import com.google.firebase.perf.FirebasePerformance;
import app.progress.ProgressTask;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ScreenTracker;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.circleMenu.CircleMenuView;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

public class ChooseGamesCircleFragment extends WordListFragment
{
    //region Data Parts

    public CircleMenuView circleMenu;
    /**
     * Taken from the "SubtopicTitleGame" argument; it fills the subtopic header and becomes the
     * label when the centre (-2) is selected.
     */
    public String subtitle;
    public TextViewCustom gameText;
    /**
     * Current label text; reset to empty on each view creation, then restored from the saved state
     * when one exists.
     */
    public String selectedText;
    /**
     * Rebuilt in onViewCreated, after a clear so a recreated view never doubles the entries.
     * findNextGameId and updateSelectedText read it, so its order is the circle's order.
     */
    public final ArrayList<CircleItem> items = new ArrayList<>();
    /**
     * Defaults to 1 when the argument is absent; only 1 allows the animated entry of the menu.
     */
    public int direction;
    public ScreenTracker analytics;
    /**
     * Set true when updateSelectedText changes the label and set back to false 300 ms later.
     */
    public boolean suppressSelection = false;

    //endregion

    //region Base Fragment Methods

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The delayed start runnable checks circleMenu for null, so clearing it here makes a start
        // that fires after destruction do nothing.
        circleMenu = null;
        gameText = null;
        analytics = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getView() == null)
        {
            return;
        }

        // The view must be focusable and focused to receive key events; otherwise the back-key
        // listener below never runs.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // The back key is handled only on release and is consumed so the default back
                // handling does not run as well. Any other key or action returns false and passes
                // through.
                if (event.getAction() == KeyEvent.ACTION_UP)
                {
                    if (keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        updateGameState();
                        return true;
                    }
                }

                return false;
            }
        });

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_start_games, container, false);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Read back under the same key in onViewCreated to restore the label after recreation.
        outState.putString("selectedText", selectedText);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState)
    {
        // Started before super and stopped at the end of this method, so the trace times the whole
        // menu setup.
        Trace trace = FirebasePerformance.startTrace("ChooseGamesCircleFragment");

        super.onViewCreated(view, savedInstanceState);

        // The slide-in runs only on first creation, not when the view is restored.
        if (shouldShowHints && savedInstanceState == null)
        {
            EffectAnimator.Builder builder = new EffectAnimator.Builder(view);
            builder.addEffect(new SlideEffect().setDuration(400));
            builder.build().start();
        }

        analytics = new ScreenTracker();

        final TextView subtopicText = view.findViewById(R.id.subtopicTxt);
        final LinearLayout nextGameBtn = view.findViewById(R.id.nextGameBtn);
        gameText = view.findViewById(R.id.gameTxt);

        if (getArguments() != null)
        {
            subtitle = getArguments().getString("SubtopicTitleGame");
            direction = getArguments().getInt("direction", 1);
        }

        // Cleared before any saved value is read, so a fresh screen starts with an empty label.
        selectedText = "";

        subtopicText.setText(subtitle);

        int languageId = AppUtils.getCurrentIndex(getContext());
        ArrayList<LessonItem> gameItems = AppUtils.getGameList(getActivity(), languageId, appId, 23, 0, keyboardMode, remainingCount);

        ProgressTask progressTask = new ProgressTask(getActivity(), AppUtils.getLanguageId2(getContext()));

        // In the loop, the drawable index strips an app offset: 100 for appId 1, 200 for appId 2,
        // and 300 otherwise. For example, id 205 in appId 2 gives index 5. The 0–1 progress is
        // scaled to a percentage.
        items.clear();

        for (int i = 0; i < gameItems.size(); i++)
        {
            float p = computeProgress(progressTask, gameItems.get(i).getId());

            items.add(new CircleItem(gameItems.get(i).getId(), gameItems.get(i).getName(), p * 100, getCircleDrawable(gameItems.get(i).getId() - (((appId == 1) ? 100 : (appId == 2) ? 200 : 300)))));
        }

        // For gameType 9 the three stats are all zero; otherwise they come from computeStats. The
        // array must hold at least three values.
        float[] values = ((gameType == 9) ? new float[3] : progressTask.new ProgressUpdater().computeStats(appId, topicId, subtopicId, title));

        circleMenu = view.findViewById(R.id.circleMenu);
        // Kept hidden until startMenu runs, so a prepared but unstarted menu is never shown.
        circleMenu.setVisibility(View.INVISIBLE);
        circleMenu.setListItems(items);
        // values[2] forms the base of both outer rings. For example, {10, 20, 30} gives inactive
        // 40, active 50 and know 30.
        circleMenu.setInactiveProgress(values[2] + values[0]);
        circleMenu.setActiveProgress(values[2] + values[1]);
        circleMenu.setKnowProgress(values[2]);

        circleMenu.setCenterImage(getSubtitleResId(subtopicId));

        circleMenu.setCircleType(1);
        circleMenu.setHintDuration(7000);

        applyCircleColors();

        // The animated entry happens only on first creation, with direction 1 and hints on. The
        // menu is shown and started after 400 ms, the same length as the slide-in. Every other
        // case shows and starts it at once.
        if (savedInstanceState == null && direction == 1 && shouldShowHints)
        {
            circleMenu.prepareMenu();
            circleMenu.setAnimatingIn(true);
            //delay the actual choose of the item
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // The fragment may have been destroyed during the delay, which clears
                    // circleMenu.
                    if (circleMenu != null)
                    {
                        circleMenu.setAutoSelection(true);
                        circleMenu.setVisibility(View.VISIBLE);
                        circleMenu.startMenu();
                    }
                }
            }, 400);

        }
        else
        {
            circleMenu.setAnimatingIn(false);
            circleMenu.setVisibility(View.VISIBLE);
            circleMenu.prepareMenu();
            circleMenu.startMenu();
        }

        // A restored label replaces the empty one set above.
        if (savedInstanceState != null)
        {
            selectedText = savedInstanceState.getString("selectedText");
        }

        gameText.setText(selectedText);

        circleMenu.setOnSelectedListener(new CircleMenuView.OnSelectedListener()
        {
            @Override
            public boolean onSelected(int position)
            {
                // -1 is ignored; every other position, including -2 and -3, updates the label.
                if (position != -1)
                {
                    updateSelectedText(position);
                }

                return false;
            }

            @Override
            public boolean onClicked(int position)
            {
                if (getContext() != null)
                {
                    ((wpActivity)getContext()).resetInAppTimer();
                }

                // -2 is the centre of the circle and maps to game 201 when appId is 2, otherwise
                // to 301.
                if (position == -2)
                {
                    activityRef.get().onCircleGameSelected((appId == 2) ? 201 : 301, 1);

                    if (analytics != null)
                    {
                        analytics.logGameScreen(getActivity(), appId, (appId == 2) ? 201 : 301);
                    }
                }
                else
                {
                    activityRef.get().onCircleGameSelected(position, 1);

                    if (analytics != null)
                    {
                        analytics.logGameScreen(getActivity(), appId, position);
                    }
                }

                // Content selection is logged only when the host is a BaseSignInActivity and the
                // first topic title is non-empty.
                if (getContext() instanceof BaseSignInActivity)
                {
                    String[] translations = utils.AppUtils.getBaseTopicTitles(getContext(), appId, topicId, subtopicId);

                    if (translations[0] != null && !translations[0].isEmpty())
                    {
                        ((BaseSignInActivity)getContext()).logSelectContent(appId, translations[0], translations[1], AppUtils.getNameById(getContext(), appId, position));
                    }
                }

                return false;
            }
        });

        ScreenTracker tracker = new ScreenTracker();

        String screenName = "Choose Game - ";

        // The screen name ends in "Words" for appId 2 and "Phrases" for any other app.
        if (appId == 2)
        {
            screenName = screenName + "Words";
        }
        else
        {
            screenName = screenName + "Phrases";
        }

        tracker.setScreenName(getActivity(), screenName);

        ClickHelper helper = new ClickHelper(nextGameBtn, true);
        helper.setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                int gameId = findNextGameId();

                // Ids 23 and 22 reload the word list instead of opening a game. 23 is also what
                // findNextGameId returns when it finds nothing.
                if (gameId == 23 || gameId == 22)
                {
                    activityRef.get().reloadWordList();
                }
                else
                {
                    activityRef.get().onCircleGameSelected(gameId, 1);

                    if (analytics != null)
                    {
                        analytics.logGameScreen(getActivity(), appId, gameId);
                    }
                }

                return false;
            }
        });

        trace.stop();
    }

    //endregion

    //region Custom methods

    public final int findNextGameId()
    {
        // 23 is the result when no remaining game qualifies.
        int gameId = 23;

        // With no remaining count, the search is skipped and the word list is reloaded.
        if (remainingCount == 0)
        {
            return gameId;
        }

        if (!items.isEmpty())
        {
            // The scan starts at the first item for left-to-right languages and at the last item
            // for right-to-left ones.
            int lastIndex = 0;

            if (AppUtils.isNativeLanguageRtl(getContext()))
            {
                lastIndex = items.size() - 1;
            }

            // When a game was last played and shows progress above 0, the scan starts at its
            // neighbour instead. A matching item with zero progress leaves the start unchanged.
            if (circleGameId != 0)
            {
                for (int i = 0; i < items.size(); i++)
                {
                    if (items.get(i).getId() == circleGameId)
                    {
                        if (items.get(i).getProgress() > 0)
                        {
                            if (AppUtils.isNativeLanguageRtl(getContext()))
                            {
                                // Going right to left, an index of 0 or 1 jumps to the last item.
                                // Going left to right, the last item wraps to 0.
                                if (i > 1)
                                {
                                    lastIndex = i - 1;
                                }
                                else
                                {
                                    lastIndex = items.size() - 1;
                                }
                            }
                            else
                            {
                                if (i != (items.size() - 1))
                                {
                                    lastIndex = i + 1;
                                }
                                else
                                {
                                    lastIndex = 0;
                                }
                            }

                            break;
                        }
                    }
                }
            }

            if (AppUtils.isNativeLanguageRtl(getContext()))
            {
                for (int i = lastIndex; i >= 0; i--)
                {
                    CircleItem item = items.get(i);

                    if (item.getProgress() < 100)
                    {
                        // Only unfinished items count, meaning progress below 100. gameType 8
                        // accepts any of them; gameType 9 skips 201 and 301. Any other gameType
                        // accepts none. The scan stops at the list end and does not wrap. For
                        // example, left to right with ids 201, 202, 203, progress 100, 50, 0, and
                        // circleGameId 202: the scan starts at index 2 and returns 203.
                        if ((gameType == 8 || (gameType == 9 && item.getId() != 201 && item.getId() != 301)))
                        {
                            gameId = item.getId();
                            break;
                        }
                    }
                }
            }
            else
            {
                for (int i = lastIndex; i < items.size(); i++)
                {
                    CircleItem item = items.get(i);

                    if (item.getProgress() < 100)
                    {
                        if ((gameType == 8 || (gameType == 9 && item.getId() != 201 && item.getId() != 301)))
                        {
                            gameId = item.getId();
                            break;
                        }
                    }
                }
            }
        }

        // When gameType 9 finds nothing, it goes to 208 for appId 2 and to 302 otherwise, instead
        // of reloading.
        if (gameType == 9 && gameId == 23)
        {
            if (appId == 2)
            {
                gameId = 208;
            }
            else
            {
                gameId = 302;
            }
        }

        return gameId;
    }

    public final float computeProgress(ProgressTask task, int gameId)
    {
        float p;

        // For gameType 9, progress is 1 if any stored result has this game id and 0 otherwise, so
        // the caller shows 0 or 100.
        if (gameType == 9)
        {
            ArrayList<GameItem> gameItems = activityRef.get().getAllResults();

            if (!gameItems.isEmpty())
            {
                for (GameItem item : gameItems)
                {
                    if (item.getGameId() == gameId)
                    {
                        return 1;
                    }
                }
            }

            return 0;
        }
        else
        {
            p = task.new ProgressUpdater().computeGamesRatio(appId, topicId, subtopicId, gameId, title);
        }

        return p;
    }

    public final void updateSelectedText(int gameId)
    {
        if (gameId == -3)
        {
            selectedText = "";
            AppUtils.changeTextAnimated(gameText, selectedText, 100);
            suppressSelection = true;
        }
        else if (gameId == -2)
        {
            selectedText = subtitle;
            // The centre label is animated only when it differs from the current text, ignoring
            // case.
            if (!gameText.getText().toString().equalsIgnoreCase(selectedText))
            {
                AppUtils.changeTextAnimated(gameText, selectedText, 100);
            }
            suppressSelection = true;
        }
        else
        {
            // An id with no matching item leaves the label unchanged, but the reset below still
            // runs.
            for (int i = 0; i < items.size(); i++)
            {
                if (items.get(i).getId() == gameId)
                {
                    selectedText = items.get(i).getName();
                    AppUtils.changeTextAnimated(gameText, selectedText, 100);
                    suppressSelection = true;
                    break;
                }
            }
        }

        // Every call, matched or not, clears suppressSelection after 300 ms.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                suppressSelection = false;
            }
        }, 300);
    }

    public final void applyCircleColors()
    {
        // Without an attached activity no colours can be resolved, so the menu keeps its current
        // colours.
        if (getActivity() == null)
        {
            return;
        }

        FragmentActivity activity = getActivity();

        circleMenu.setKnowColor(ContextCompat.getColor(activity, R.color.know_progress_color));
        circleMenu.setMarginColor(ContextCompat.getColor(activity, R.color.words_circle_margin_color));
        circleMenu.setProgressBackgroundColor(ContextCompat.getColor(activity, R.color.words_circle_progress_bg_color));
        circleMenu.setProgressColor(ContextCompat.getColor(activity, R.color.words_circle_progress_color));
        circleMenu.setBackgroundColor(ContextCompat.getColor(activity, R.color.words_circle_background_color));
        circleMenu.setUnfinishedColor(ContextCompat.getColor(activity, R.color.words_circle_unfinished_color));
        circleMenu.setFinishedColor(ContextCompat.getColor(activity, R.color.words_circle_finished_color));
        circleMenu.setClickedColor(ContextCompat.getColor(activity, R.color.words_circle_clicked_color));
        circleMenu.setLinesColor(ContextCompat.getColor(activity, R.color.words_circle_lines_color));
        // gameType 9 uses the active colour for the wave centre instead of the usual centre
        // colour.
        circleMenu.setWaveCenterColor(ContextCompat.getColor(activity, (gameType == 9) ? R.color.words_active : R.color.words_circle_wave_color_center));
        circleMenu.setInactiveColor(ContextCompat.getColor(activity, R.color.words_subtopic_inactive));
        circleMenu.setActiveColor(ContextCompat.getColor(activity, R.color.words_active));
    }

    //endregion
}
