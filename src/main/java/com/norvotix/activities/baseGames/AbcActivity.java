/*
 * Runs a sequence of alphabet exercise screens in one container, stepping through an ordered list
 * of game entries by index. loadGameList builds the list with the inherited task builders.
 * openGameAt maps each entry's game id to a fragment and shows it, and advanceToNextGame with
 * scheduleNextGame moves the index forward after a delay posted on a Handler. recordGameResult
 * merges each game's score into gameResults, while two clock pairs (per game, and per session for
 * the streak) are stopped and restarted by the lifecycle callbacks. Before the end screen,
 * checkStreakAndGoal can insert extra screens; index, list, timers and results survive recreation
 * through matching Bundle keys.
 */
package com.norvotix.activities.baseGames;

import app.dialog.SimpleDialog;

import alphabetgames.AbcLetterMatchFragment;
import alphabetgames.AbcLetterQuizFragment;
import alphabet.exercise.AbcListenChooseFragment;
import alphabet.exercise.AbcListenFindFragment;
import alphabet.exercise.AbcRevChooseLetterFragment;
import alphabet.exercise.AbcWriteFirstLetterFragment;
import alphabet.exercise.AlphabetEndGameFragment;
import alphabet.exercise.AlphabetFillBlankFragment;
import alphabet.exercise.AlphabetVowelConsonantFragment;
import alphabet.exercise.AlphabetWriteFirstLetterFragment;
import alphabet.exercise.LearnWriteLetterFragment;

import abc.learn.AbcVocabularyFragment;

import app.lesson.games.MediaGameActivity;

import app.progress.StreakTask;

import app.util.AppPreferences;
import util.AppUtils;
import app.util.LocaleHelper;

import endgame.EndGame20kFragment;
import endgame.EndGameGoalFragment;
import endgame.StreakEndGameFragment;

import abcdata.AbcGamesData;
import abcdata.LearnListHolder;

import gamedata.CloseAbcEvent;
import gamedata.GameResultList;
import app.game.WordResult;

import com.google.firebase.perf.FirebasePerformance;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * gameId, gameType, taskCount, flowers, bees, fragment, mediaIds, userId, gameConfig and unlocked
 * are not declared in this class; they are read and reset here as inherited state.
 */
public class AbcActivity extends MediaGameActivity {
    /**
     * Read from the "tutorialAlphabet" intent extra; when true the window keeps the screen on.
     */
    public boolean tutorialMode;
    /**
     * Created lazily by scheduleNextGame and set back to null once its runnable has opened a game,
     * so each scheduled switch gets a fresh Handler.
     */
    public Handler handler;
    public Runnable nextGameRunnable;
    /**
     * Stays true from scheduling until the runnable actually opens a game, so onResume can repost
     * a switch that onPause removed.
     */
    public boolean shouldOpenNextGame;
    public Fragment currentFragment;
    public String fragmentTag;
    /**
     * Ordered entries; currentGameIndex indexes into this list, and checkStreakAndGoal may grow it
     * while a session is running.
     */
    public ArrayList<AbcGamesData> gameList;
    /**
     * Holds at most one entry per combination of gameId, topic, subtopic and gameType, because
     * recordGameResult merges into a matching entry instead of adding a new one.
     */
    public ArrayList<WordResult> gameResults;
    public int currentGameIndex = 0;
    /**
     * timeInGame is the milliseconds banked for the current game and timeOnStart is when the
     * running stretch began; inAppDuration and inAppStartTime do the same for the session time
     * that feeds the streak.
     */
    public long timeInGame, timeOnStart, inAppDuration = 0, inAppStartTime = 0;
    public boolean showStreak = false, showGoal = false;
    public boolean paused2 = false;

    /**
     * The locale is applied in the constructor, before onCreate, and the activity is passed
     * wrapped in a WeakReference.
     */
    public AbcActivity() {
        LocaleHelper.applyLocale(new WeakReference<>(this));

        FirebaseCrashlytics.getInstance().setCustomKey("LocaleUtils", "LocaleUtils");
    }

    public ArrayList<WordResult> getGameResults() {
        return gameResults;
    }

    /**
     * Game ids 3, 4 and 5 are never recorded. The duration is the banked time plus the running
     * stretch. A game with no wrong answers outside group 1 adds 1/taskCount to percent, so with
     * taskCount 4 each clean game adds 0.25 and four of them sum to 1.0. Group 1 always records
     * zero duration and zero percent.
     */
    public void recordGameResult(int appId, int groupId, int gameId, int gameType, int correct, int wrong) {
        if (gameId == 3 || gameId == 4 || gameId == 5) return;

        long duration = timeInGame + (AppUtils.getNetworkTime() - timeOnStart);
        int coins = getFlowers(), bees_ = getBees();
        float percent = (groupId != 1 && wrong == 0) ? (1.0f / taskCount) : 0;
        if (groupId == 1) { duration = 0; percent = 0; }
        // a stay of a minute or more is counted as 30 seconds
        if (duration / 1000 >= 60) duration = 30 * 1000L;

        new StringBuilder().append(timeInGame).append(" ").append(timeOnStart).append(" ").append(duration).append(" ").append(wrong).append(" ").append(percent).append(" ").append(taskCount);
        // The same "dataGame" key is written again at the end of this method, so a crash report
        // keeps only the later value.
        FirebaseCrashlytics.getInstance().setCustomKey("dataGame", timeInGame + " " + timeOnStart + " " + duration + " " + wrong + " " + percent + " " + taskCount);
        // The first result of a session creates the list; a list that exists but is empty also
        // takes this branch.
        if (gameResults == null || gameResults.isEmpty()) {
            if (gameResults == null) gameResults = new ArrayList<>();
            gameResults.add(new WordResult(appId, groupId, gameId, gameType, coins, bees_, percent, correct, wrong, duration));
        } else {
            // The scan has no break, so idx ends on the last matching entry.
            int idx = -1;
            for (int i = 0; i < gameResults.size(); i++) {
                if (gameResults.get(i).getGameId() == gameId && gameResults.get(i).getTopicId() == appId && gameResults.get(i).getSubtopicId() == groupId && gameResults.get(i).getGameType() == gameType)
                    idx = i;
            }
            if (idx != -1) {
                // A repeat of the same game replaces its entry with one whose counters, percent
                // and time are the sums of the old and new values.
                gameResults.set(idx, new WordResult(appId, groupId, gameId, gameType,
                        gameResults.get(idx).getFlowers() + coins,
                        gameResults.get(idx).getBees() + bees_,
                        gameResults.get(idx).getPercent() + percent,
                        gameResults.get(idx).getTrueAnswers() + correct,
                        gameResults.get(idx).getWrongAnswers() + wrong,
                        gameResults.get(idx).getTimeInGame() + duration));
            } else {
                gameResults.add(new WordResult(appId, groupId, gameId, gameType, coins, bees_, percent, correct, wrong, duration));
            }
        }
        new StringBuilder().append("GameID: ").append(gameId).append(" TopicID ").append(appId).append(" SubtopicID ").append(groupId).append(" GameType ").append(gameType).append(" flowers ").append(coins).append(" bees ").append(bees_).append(" percent ").append(percent).append(" TRUE_ANSWERS ").append(correct).append(" WRONG_ANSWERS ").append(wrong).append(" TIME_IN_GAME ").append(duration).append(" ");
        FirebaseCrashlytics.getInstance().setCustomKey("dataGame", "GameID: " + gameId + " TopicID " + appId + " SubtopicID " + groupId + " GameType " + gameType + " flowers " + coins + " bees " + bees_ + " percent " + percent + " TRUE_ANSWERS " + correct + " WRONG_ANSWERS " + wrong + " TIME_IN_GAME " + duration);
    }

    /**
     * Folds the running session stretch into inAppDuration and zeroes the start time, so a second
     * call before onResume adds nothing.
     */
    public final void accumulateInAppTime() {
        if (inAppStartTime > 0) {
            inAppDuration += (AppUtils.getNetworkTime() - inAppStartTime);
            inAppStartTime = 0;
        }
    }

    // before the end game (117) the streak (30) and goal (31) screens are inserted ahead of the last entry
    public final void checkStreakAndGoal(int targetGameId) {
        // This block only runs while neither flag is set. Setting either flag keeps later visits
        // to the end screen from inserting the screens again.
        if (targetGameId == 117 && !showStreak && !showGoal) {
            accumulateInAppTime();
            StreakTask task = new StreakTask();
            long streakTime = task.getDuration(this, userId, AppUtils.getLatestTime());
            // The streak screen is queued only when StreakTask reports zero recorded time and the
            // streak preference reports a change.
            if (streakTime == 0 && AppPreferences.isStreakTimeChanged(this)) {
                showStreak = true;
                gameList.add(gameList.size() - 1, new AbcGamesData(30));
            }
            long totalTime = streakTime + getInAppDuration();
            // The goal is converted from minutes to milliseconds; for example, 10 minutes gives
            // 600000 ms, and the session time counts together with the stored streak time.
            long threshold = gameConfig.getGoalMinutes(this) * 1000L * 60;
            if (!showGoal && AppPreferences.isGoalTimeChanged(this) && totalTime >= threshold) {
                showGoal = true;
                // Because both inserts go at size minus 1, a list ending [..., 117] becomes [...,
                // 30, 31, 117] when both screens are added.
                gameList.add(gameList.size() - 1, new AbcGamesData(31));
            }
            // Session time is handed to StreakTask and the timer restarted, so the same minutes
            // are not added again on a later call.
            if (getInAppDuration() > 0) {
                task.addDuration(this, userId, getInAppDuration());
                resetInAppTimer();
            }
        }
        // The weekly reminder is appended after the end screen. The check on the last entry's id
        // keeps it from being appended twice, and this check does not depend on the streak and
        // goal flags.
        if (targetGameId == 117 && gameList.get(gameList.size() - 1).getGameId() != 35
                && AppUtils.shouldShowWeeklyReminder(this, getFlowers(), unlocked))
            gameList.add(new AbcGamesData(35));
    }

    public void exitGame() {
        // The index is reset before finish so that a later showCurrentGame on this instance would
        // start from the first entry.
        currentGameIndex = 0;
        finish();
    }

    /**
     * On the first call it only builds the list, since loadGameList opens the first game itself.
     * Later calls either reattach the kept fragment or open the current index.
     */
    public final void showCurrentGame() {
        if (gameList == null) {
            gameList = new ArrayList<>();
            currentGameIndex = 0;
            loadGameList();
            return;
        }
        if (currentFragment == null) {
            openGameAt(currentGameIndex);
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainContentFragments, currentFragment).commit();
        }
    }

    public final void loadGameList() {
        // A gameType of 1 selects the single-media builder; every other value selects the
        // multi-media builder.
        gameList = gameType == 1 ? buildSingleMediaTasks() : buildMultiMediaTasks();

        // A null or empty list leaves the container blank and timers untouched.
        if (gameList != null && !gameList.isEmpty()) {
            timeInGame = 0;
            if (currentFragment == null) {
                // gameId is primed with the first entry so openGameAt's comparison against the
                // previous id has a value to compare.
                gameId = gameList.get(0).getGameId();
                openGameAt(currentGameIndex);
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.mainContentFragments, currentFragment).commit();
            }
        }
    }

    /**
     * The delay is computed from the id of the entry being moved to. When the finished game was
     * the last entry, the activity finishes instead.
     */
    public void advanceToNextGame(int score, long duration) {
        if (currentGameIndex + 1 < gameList.size()) {
            currentGameIndex++;
            long delay = computeNextDelay(gameList.get(currentGameIndex).getGameId(), score, duration);
            scheduleNextGame(delay);
        } else {
            exitGame();
        }
    }

    /**
     * The runnable reads currentGameIndex when it runs, not when it is posted, so the index must
     * be set before calling this.
     */
    public final void scheduleNextGame(long delay) {
        FirebaseCrashlytics.getInstance().setCustomKey("gamaCorrect", "openNextIteration");
        shouldOpenNextGame = true;
        if (handler == null) handler = new Handler();
        if (nextGameRunnable == null) {
            nextGameRunnable = new Runnable() {
                @Override
                public void run() {
                    FirebaseCrashlytics.getInstance().setCustomKey("shouldOpenNextGame", "run");
                    // With no games the runnable does nothing and leaves shouldOpenNextGame true.
                    if (gameList != null && gameList.size() > 0) {
                        shouldOpenNextGame = false;
                        openGameAt(currentGameIndex);
                        nextGameRunnable = null;
                        handler = null;
                    }
                }
            };
        }
        // When the review module is present, any requested delay, including 0, becomes 200 ms.
        long effectiveDelay = AppUtils.hasReviewModule() ? 200L : delay;
        handler.postDelayed(nextGameRunnable, effectiveDelay);
    }

    /**
     * There are three outcomes: premium-eligible users go to showPremiumAdOrFinish; a session with
     * recorded results gets a confirmation dialog; otherwise the activity finishes without asking.
     */
    public void onPauseRequested() {
        if (isPremiumEligible()) {
            showPremiumAdOrFinish();
        } else if (gameResults != null && !gameResults.isEmpty()) {
            // The stretch is banked and timeOnStart moved to now before calling onPause, so
            // onPause's own addition is close to zero instead of counting the same stretch twice.
            timeInGame += (AppUtils.getNetworkTime() - timeOnStart);
            timeOnStart = AppUtils.getNetworkTime();
            // Calling onPause here removes any pending switch and stops the session clock while
            // the dialog is open; choosing no calls onResume, which restarts both clocks and
            // reposts a pending switch.
            onPause();
            SimpleDialog dialog = new SimpleDialog(this);
            dialog.showQuestion(getResources().getString(R.string.dialog_pause_game_title),
                    getResources().getString(R.string.dialog_pause_game_message),
                    getResources().getString(R.string.dialog_pause_game_question),
                    getResources().getString(R.string.button_yes),
                    getResources().getString(R.string.button_no), false);
            dialog.setCallback(new SimpleDialog.DialogCallback() {
                @Override
                public boolean onPositive() {
                    AbcActivity.this.finish();
                    return false;
                }
                @Override
                public boolean onNegative() {
                    AbcActivity.this.onResume();
                    return false;
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Clears the banked session time and starts a new stretch from the current network time.
     */
    public void resetInAppTimer() {
        inAppDuration = 0;
        inAppStartTime = AppUtils.getNetworkTime();
    }

    /**
     * Everything, including the inherited counters, is cleared before showCurrentGame, so the null
     * gameList makes it rebuild the list and open index 0.
     */
    public void resetState() {
        currentFragment = null;
        fragmentTag = null;
        currentGameIndex = 0;
        gameList = null;
        gameResults = null;
        timeInGame = 0;
        timeOnStart = 0;
        taskCount = 0;
        flowers = 0;
        bees = 0;
        hasSpecialTask = false;
        handler = null;
        nextGameRunnable = null;
        shouldOpenNextGame = false;
        fragment = null;
        showCurrentGame();
    }

    public void updateProgress(boolean animate) {
        if (gameList == null || gameList.isEmpty()) return;

        // The progress counts the current entry as done; for example, index 2 of 8 entries gives
        // 3/8 = 0.375.
        float progress = (currentGameIndex + 1.0f) / this.gameList.size();
        updateProgressBar(1, animate, progress);
    }

    /**
     * Jumps to the first entry with id 127 when gameType is 1 or id 111 when gameType is 3, with a
     * zero delay (200 ms with the review module). With no match, nothing happens.
     */
    public void openReviewGame() {
        for (int i = 0; i < gameList.size(); i++) {
            if (gameType == 1 && gameList.get(i).getGameId() == 127 ||
                    gameType == 3 && gameList.get(i).getGameId() == 111) {
                currentGameIndex = i;
                scheduleNextGame(0);
                break;
            }
        }
    }

    public void openGameAt(int position) {
        new StringBuilder().append(position).append(" ").append(gameId);
        FirebaseCrashlytics.getInstance().setCustomKey("rudsfldsds", position + " " + gameId);
        if (gameList == null || gameList.size() <= 0) return;
        // checkStreakAndGoal may insert before the last entry, so the id is read again below. With
        // [110, 111, 117] and position 2, inserting 30 gives [110, 111, 30, 117], so this call
        // opens the streak screen and 117 comes next.
        if (!AppUtils.hasReviewModule()) checkStreakAndGoal(this.gameList.get(position).getGameId());
        int nextId = this.gameList.get(position).getGameId();
        // Because && binds tighter than ||, this is true when leaving a 110 entry for a different
        // id, or whenever the end screen 117 is reached.
        boolean isNewTaskId = gameId == 110 && nextId != 110 || nextId == 117;
        gameId = this.gameList.get(position).getGameId();
        // Entries with id 110 keep whatever toolbar the previous game set.
        if (gameId != 110) {
            // The end screen in gameType 3 uses its own review title; every other id gets a
            // translated title looked up by id.
            String title = gameId == 117 && gameType == 3 ? getResources().getString(R.string.end_game_title_review) : AppUtils.getTranslatedTitle(this, 1, gameId);
            updateToolbar(1, gameId, title, isNewTaskId);
        }
        try {
            // Every screen receives its whole entry under "AbcGamesData".
            Bundle args = new Bundle();
            args.putSerializable("AbcGamesData", this.gameList.get(position));
            // The per-game clock restarts whenever a game is opened, so recordGameResult measures
            // only the game now on screen.
            timeInGame = 0;
            timeOnStart = AppUtils.getNetworkTime();
            switch (gameId) {
                // Ids 2 to 5 share one fragment class; recordGameResult skips results for 3, 4 and
                // 5.
                case 2:
                case 3:
                case 4:
                case 5:
                    currentFragment = new LearnWriteLetterFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                // The streak, goal and weekly reminder screens (30, 31 and 35) are each passed
                // AppID 1 and gameType 1.
                case 30:
                    args.putInt("AppID", 1);
                    args.putInt("gameType", 1);
                    currentFragment = new StreakEndGameFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                case 31:
                    args.putInt("AppID", 1);
                    args.putInt("gameType", 1);
                    currentFragment = new EndGameGoalFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                case 35:
                    args.putInt("AppID", 1);
                    args.putInt("gameType", 1);
                    currentFragment = new EndGame20kFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                case 110:
                    currentFragment = new AbcVocabularyFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                case 111:
                    currentFragment = new AbcRevChooseLetterFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                // Ids 112 to 115 store their screen in fragment rather than currentFragment; 112,
                // 114 and 115 also pass their own id as "Group".
                case 112:
                    args.putInt("Group", 112);
                    fragment = new AlphabetVowelConsonantFragment();
                    fragment.setArguments(args);
                    showFragment(fragment, position);
                    break;
                case 113:
                    fragment = new AbcLetterMatchFragment();
                    fragment.setArguments(args);
                    showFragment(fragment, position);
                    break;
                case 114:
                    args.putInt("Group", 114);
                    fragment = new AbcListenFindFragment();
                    fragment.setArguments(args);
                    showFragment(fragment, position);
                    break;
                case 115:
                    args.putInt("Group", 115);
                    fragment = new AbcWriteFirstLetterFragment();
                    fragment.setArguments(args);
                    showFragment(fragment, position);
                    break;
                case 116:
                    currentFragment = new AlphabetWriteFirstLetterFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                case 117:
                    currentFragment = new AlphabetEndGameFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                case 127:
                    currentFragment = new AbcListenChooseFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                case 128:
                    currentFragment = new AbcLetterQuizFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
                case 129:
                    currentFragment = new AlphabetFillBlankFragment();
                    currentFragment.setArguments(args);
                    showFragment(currentFragment, position);
                    break;
            }
        } catch (RuntimeException e) {
            Log.e("exception", "" + e);
            FirebaseCrashlytics.getInstance().setCustomKey("exception", "" + e);
        }
    }

    /**
     * The position is used as the fragment tag, and that tag is what onSaveInstanceState stores
     * under "fragmentTAG".
     */
    public void showFragment(Fragment f, int position) {
        try {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The first game appears without a slide. Later games slide in, with the direction
            // mirrored when isNativeLanguageRtl is true.
            if (position > 0) {
                int enter = AppUtils.isNativeLanguageRtl(this)
                        ? R.animator.slide_in_from_left
                        : R.animator.slide_in_from_right;
                int exit = AppUtils.isNativeLanguageRtl(this)
                        ? R.animator.slide_out_to_right
                        : R.animator.slide_out_to_left;
                ft.setCustomAnimations(enter, exit);
            }
            ft.replace(R.id.mainContentFragments, f, Integer.toString(position));
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The performance trace covers the whole of onCreate, including the first game list build.
        Trace trace = FirebasePerformance.startTrace("AbcActivity");
        super.onCreate(savedInstanceState);
        AppUtils.setOrientationForDevice(this);
        if (getIntent() != null && getIntent().getExtras() != null) {
            tutorialMode = getIntent().getExtras().getBoolean("tutorialAlphabet", false);
            mediaIds = getIntent().getExtras().getStringArray("SubtopicsID");
        }
        if (tutorialMode) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The restored keys mirror onSaveInstanceState. On restore, showCurrentGame is not called;
        // only the saved fragment, if found under its tag, is attached again.
        if (savedInstanceState != null) {
            LearnListHolder data = (LearnListHolder) savedInstanceState.getSerializable("alphabet_data_levels");
            if (data != null) gameList = data.getGames();
            currentGameIndex = savedInstanceState.getInt("currentGameIndex");
            fragmentTag = savedInstanceState.getString("fragmentTAG");
            timeInGame = savedInstanceState.getLong("TimeInGame");
            timeOnStart = savedInstanceState.getLong("TimeOnStart");
            taskCount = savedInstanceState.getInt("iterations_size");
            GameResultList results = (GameResultList) savedInstanceState.getSerializable("gameResultData");
            if (results != null) gameResults = results.getResults();
            shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");
            inAppDuration = savedInstanceState.getLong("inAppDuration", 0);
            showStreak = savedInstanceState.getBoolean("showStreak", false);
            showGoal = savedInstanceState.getBoolean("showGoal", false);
            FragmentManager fragmentManager = getSupportFragmentManager();
            // When no fragment was saved, fragmentTag is null and the container stays empty unless
            // a pending switch is reposted by onResume.
            currentFragment = fragmentManager.getFragment(savedInstanceState, fragmentTag);
            if (currentFragment != null)
                fragmentManager.beginTransaction().replace(R.id.mainContentFragments, currentFragment, fragmentTag).commit();
        } else showCurrentGame();
        trace.stop();
    }

    /**
     * Events arrive on the main thread; only action 1 leads to the pause flow, and every other
     * action is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseAbcEvent event) {
        if (event != null) {
            new StringBuilder().append(event.getAction()).append("");
            FirebaseCrashlytics.getInstance().setCustomKey("gtrgr", "" + event.getAction());
            if (event.getAction() == 1) onPauseRequested();
        }
    }

    @Override
    public void onPause() {
        // The pending switch is removed, but shouldOpenNextGame stays true so that onResume
        // reposts it.
        if (handler != null && nextGameRunnable != null) handler.removeCallbacks(nextGameRunnable);
        paused2 = true;
        // Both clocks are banked here and restarted in onResume, so time spent paused is not
        // counted.
        timeInGame += (AppUtils.getNetworkTime() - timeOnStart);
        accumulateInAppTime();
        super.onPause();
        new StringBuilder().append("onPause").append(timeInGame);
        FirebaseCrashlytics.getInstance().setCustomKey("newGame", "onPause" + timeInGame);
    }

    @Override
    public void onResume() {
        paused2 = false;
        timeOnStart = AppUtils.getNetworkTime();
        new StringBuilder().append("onResume").append(timeOnStart);
        FirebaseCrashlytics.getInstance().setCustomKey("newGame", "onResume" + timeOnStart);
        // A switch interrupted by a pause is reposted with a 500 ms delay, which the review module
        // reduces to 200 ms.
        if (shouldOpenNextGame) {
            FirebaseCrashlytics.getInstance().setCustomKey("shouldOpenNextGame", "onResume start EndGame");
            scheduleNextGame(500);
        }
        inAppStartTime = AppUtils.getNetworkTime();
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("alphabet_data_levels", new LearnListHolder(gameList));
        outState.putInt("currentGameIndex", currentGameIndex);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is saved only when it has a tag and the manager still finds it under that
        // tag.
        if (currentFragment != null && currentFragment.getTag() != null && fragmentManager.findFragmentByTag(currentFragment.getTag()) != null) {
            outState.putString("fragmentTAG", currentFragment.getTag());
            fragmentManager.putFragment(outState, currentFragment.getTag(), currentFragment);
        }
        outState.putLong("TimeInGame", timeInGame);
        outState.putLong("TimeOnStart", timeOnStart);
        outState.putInt("iterations_size", taskCount);
        // The results list is wrapped even when null, so restore may give back a null list.
        outState.putSerializable("gameResultData", new GameResultList(gameResults));
        outState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        outState.putLong("inAppDuration", inAppDuration);
        outState.putBoolean("showStreak", showStreak);
        outState.putBoolean("showGoal", showGoal);
    }

    @Override
    public void onStart() {
        // The registration check avoids registering twice; onStop unregisters, so events are only
        // received between onStart and onStop.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        new StringBuilder().append("onStart").append(timeOnStart);
        FirebaseCrashlytics.getInstance().setCustomKey("newGame", "onStart" + timeOnStart);
        super.onStart();
    }

    @Override
    public void onStop() {
        FirebaseCrashlytics.getInstance().setCustomKey("newGame", "onStop ");
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public long getInAppDuration() {
        return inAppDuration;
    }

    /**
     * Ids 112, 113 and 114 always wait 1500 ms; other ids get a pause computed from the finished
     * game's duration and score.
     */
    public final long computeNextDelay(int nextTaskId, int score, long duration) {
        if (nextTaskId == 112 || nextTaskId == 114 || nextTaskId == 113) return 1500;
        return AppUtils.computePauseDuration(this, duration, null, score);
    }

    public void setGameId(int id) {
        gameId = id;
    }
}
