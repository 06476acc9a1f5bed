/*
 * Runs a sequence of rule-learning mini games inside one activity, showing one fragment per entry
 * of the levels list and recording each game's score, time and per-word answers.
 * loadLevelsAndStart builds the list, openGameAt picks a fragment from each entry's game id, and
 * advanceToNextGame moves currentGameIndex forward after a delay set through scheduleNextGame,
 * appending repeat games and a closing entry with id 109 when the end is reached. Opening id 109
 * can insert streak (30) and goal (31) pages and append an end page (35). Play time is measured
 * twice from network time: timeInGame/timeOnStart per game, and inAppDuration/segmentStartTime for
 * streak credit, with onPause closing both and onResume reopening them. The list, index, timers
 * and results are written to the instance-state bundle and read back in onCreate.
 */
package com.norvotix.activities.baseGames;

import app.dialog.SimpleDialog;
import app.lesson.games.MediaGameActivity;
import app.progress.StreakTask;
import app.rules.AlphabetRulesExceptionsGame;
import app.rules.AlphabetRulesListenFillWord;
import app.rules.ChooseWordFragment;
import app.rules.ListenFindFragment;
import app.rules.ListenWriteFragment;
import app.rules.RulesEndGameFragment;
import rules.RulesListenFragment;
import app.rules2.RulesVocabularyFragment;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.LocaleHelper;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import app.quiz.Answer;
import answers.WrongWordsHolder;

import endgame.EndGame20kFragment;
import endgame.EndGameGoalFragment;
import endgame.StreakEndGameFragment;

import gamedata.CloseAbcEvent;
import gamedata.UserDataHolder;
import app.game.WordResult;

import app.model.AlphabetLevelData;
import leveldata.LevelsDataHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.google.firebase.perf.FirebasePerformance;

public class RulesActivity extends MediaGameActivity {
    /**
     * Set once repeat games have been appended to levels, and passed to every fragment under
     * "RepeatingGamesState".
     */
    public boolean repeatingGamesState;
    /**
     * Fragment last committed by openGameAt; resumeCurrentGame re-attaches it and
     * onSaveInstanceState stores it by its tag.
     */
    public Fragment currentFragment;
    public String fragmentTag;
    /**
     * Ordered games of the session, indexed by currentGameIndex; entries are appended or inserted
     * during play, so its size is not fixed after loading.
     */
    public ArrayList<AlphabetLevelData> levels;
    /**
     * Pool for a second pass: when the last game is reached and it holds more than one entry, a
     * shuffled half is appended to levels and the pool is cleared.
     */
    public ArrayList<AlphabetLevelData> repeatLevels;
    /**
     * Recomputed as (levels.size() + 1) minus its previous value when repeat games are appended.
     */
    public int repeatOffset = 0;
    public int currentGameIndex = 0;
    public ArrayList<WordResult> userData;
    public ArrayList<Answer> wrongWords;
    public long timeInGame;
    public long timeOnStart;
    /**
     * Two counters carried across games through the getter and setter and kept across recreation.
     */
    public int[] answersInRow = new int[2];
    public int iterationsSize = 0;//count how many iteration game
    /**
     * Milliseconds of play gathered since the last reset, later credited to the streak when the
     * end game opens.
     */
    public long inAppDuration = 0;
    /**
     * Network time at which the current timing segment began; 0 means no segment is open.
     */
    public long segmentStartTime = 0;
    public ArrayList<String> topicIds = new ArrayList<>();
    public boolean tutorialAlphabet;
    /**
     * Set when a streak or goal page is added; once either flag is set the milestone block in
     * handleGameMilestones is skipped.
     */
    public boolean showStreak = false;
    public boolean showGoal = false;

    public Handler delayHandler;
    public Runnable delayedRunnable;
    /**
     * True from scheduling until the delayed open runs, so onResume can reschedule an open
     * cancelled by onPause.
     */
    public boolean shouldOpenNextGame;
    public int finalGameId = 0;

    /**
     * True between onPause and onResume.
     */
    public boolean paused3 = false;
    public int currentType = 0;

    public RulesActivity() {
        // Locale is applied at construction, before onCreate and any resource lookup.
        LocaleHelper.applyLocale(new WeakReference<>(this));
        FirebaseCrashlytics.getInstance().setCustomKey("LocaleUtils", "LocaleUtils");
    }

    public int[] getAnswersInRow() {
        return answersInRow;
    }

    public void setAnswersInRow(int[] answersin) {
        this.answersInRow = answersin;
    }

    public ArrayList<WordResult> getUserData() {
        return userData;
    }

    public long getInAppDuration() {
        return inAppDuration;
    }

    public ArrayList<Answer> getWrongWords() {
        return wrongWords;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    /**
     * The kind of page the rules vocabulary game shows: 119 the letter, 101 an example word, 120
     * the exceptions.
     */
    public void setCurrentType(int type) {
        currentType = type;
    }

    /**
     * Builds one WordResult from elapsed time, flowers, bees and a completion share, then adds it
     * into userData, merging with an earlier entry of the same game, topic, subtopic and type.
     */
    public void recordGameResult(int topicID, int subtopicID, int gameID, int gameType, int true_answers, int wrong_answers) {

        long netTime = AppUtils.getNetworkTime();
        long localTime = netTime - timeOnStart;
        // Elapsed play is the time banked in the field plus the time since timeOnStart.
        long elapsedTime = timeInGame + localTime;
        int bees = getBees();
        int flowers = getFlowers();

        float percent;
        // Game 101 never counts toward completion or time.
        if (gameID == 101) {
            percent = 0;
            elapsedTime = 0;
        } else {
            // Any wrong answer gives a share of 0; game 121 without errors gives a flat 0.1 if it
            // had correct answers; other games split the whole among iterationsSize, or 0.9 of it
            // with a special task. For example, 5 iterations and no special task give 0.2 per
            // game.
            if (wrong_answers == 0) {
                if (gameID == 121) {
                    if (true_answers > 0) {
                        percent = 0.1f;
                    } else {
                        percent = 0f;
                    }
                } else {
                    if (hasSpecialTask) {
                        percent = 0.9f / iterationsSize;
                    } else {
                        percent = 1f / iterationsSize;
                    }
                }
            } else {
                percent = 0;
            }
        }

        // This local shadows the field, so this.timeInGame is not changed here; the value is first
        // divided into seconds only to test the cap.
        long timeInGame = elapsedTime / 1000;

        // A game of a minute or more is stored as 30000 ms; for example 75000 ms elapsed becomes
        // 30000, while 42000 ms stays 42000.
        if (timeInGame >= 60) {
            timeInGame = 30000;
        } else {
            timeInGame = elapsedTime;
        }

        new StringBuilder().append(this.timeInGame).append(" ").append(timeOnStart).append(" ").append(timeInGame).append(" ").append(wrong_answers).append(" ").append(percent).append(" ").append(iterationsSize);

        if (userData != null && !userData.isEmpty()) {
            int matchIndex = -1;
            // The loop does not stop at the first match, so the last matching entry is the one
            // merged into.
            for (int i = 0; i < userData.size(); i++) {
                if (userData.get(i).getGameId() == gameID && userData.get(i).getTopicId() == topicID && userData.get(i).getSubtopicId() == subtopicID && userData.get(i).getGameType() == gameType) {
                    matchIndex = i;
                }
            }
            if (matchIndex != -1) {
                // WordResult is rebuilt with each count summed with the new values rather than
                // modified in place.
                userData.set(matchIndex, new WordResult(topicID, subtopicID, gameID, gameType,
                        userData.get(matchIndex).getFlowers() + flowers,
                        userData.get(matchIndex).getBees() + bees,
                        userData.get(matchIndex).getPercent() + percent,
                        userData.get(matchIndex).getTrueAnswers() + true_answers,
                        userData.get(matchIndex).getWrongAnswers() + wrong_answers,
                        userData.get(matchIndex).getTimeInGame() + timeInGame));
            } else {
                userData.add(new WordResult(topicID, subtopicID, gameID, gameType,
                        flowers,
                        bees,
                        percent,
                        true_answers,
                        wrong_answers,
                        timeInGame));
            }
        } else {
            if (userData == null) {
                userData = new ArrayList<>();
            }
            userData.add(new WordResult(topicID, subtopicID, gameID, gameType,
                    flowers,
                    bees,
                    percent,
                    true_answers,
                    wrong_answers,
                    timeInGame));
        }

        new StringBuilder().append("GameID: ").append(gameID).append(" TopicID ").append(topicID).append(" SubtopicID ").append(subtopicID).append(" GameType ").append(gameType).append(" flowers ").append(flowers).append(" bees ").append(bees).append(" percent ").append(percent).append(" TRUE_ANSWERS ").append(true_answers).append(" WRONG_ANSWERS ").append(wrong_answers).append(" TIME_IN_GAME ").append(timeInGame);
    }

    /**
     * Closes the open segment and adds its length; because segmentStartTime is then 0, a second
     * call before the next segment opens adds nothing. For example, a segment opened at 10000 and
     * closed at 25000 adds 15000 ms.
     */
    public final void accumulateInAppTime() {
        if (segmentStartTime > 0) {
            inAppDuration += AppUtils.getNetworkTime() - segmentStartTime;
            segmentStartTime = 0;
        }
    }

    /**
     * Only the end game id 109 triggers anything; openGameAt calls this before reading the entry
     * again, so inserted pages change what is opened.
     */
    public final void handleGameMilestones(int id) {
        if (id == 109 && !showStreak && !showGoal) {
            // Time played so far must be in inAppDuration before it is added to the recorded
            // streak time.
            accumulateInAppTime();

            StreakTask streakTask = new StreakTask();
            // Time already recorded toward the streak for the latest day; 0 means nothing is
            // recorded yet.
            long time = streakTask.getDuration(RulesActivity.this, userId, AppUtils.getLatestTime());
            if (time == 0 && AppPreferences.isStreakTimeChanged(RulesActivity.this)) {
                showStreak = true;
                // Inserting at size - 1 puts the page where the end game sat and pushes the end
                // game one place later; openGameAt then reads this page at the same index, so it
                // opens before the end game.
                levels.add(levels.size() - 1, new AlphabetLevelData(30));
            }

            long netTime = time + getInAppDuration();

            // Goal minutes converted to milliseconds, so a 10 minute goal is 600000 ms compared
            // with recorded plus in-app time.
            long goal = gameConfig.getGoalMinutes(RulesActivity.this) * 1000L * 60L;
            if (!showGoal && AppPreferences.isGoalTimeChanged(RulesActivity.this) && netTime >= goal) {
                showGoal = true;
                // If both pages are added, the order becomes streak page, goal page, then the end
                // game.
                levels.add(levels.size() - 1, new AlphabetLevelData(31));
            }
            if (getInAppDuration() > 0) {
                // The in-app time is credited to the streak and the timer restarted so the same
                // milliseconds are not credited twice.
                streakTask.addDuration(RulesActivity.this, userId, getInAppDuration());
                resetInAppTimer();
            }
        }

        if (id == 109) {
            if (AppUtils.shouldShowEndGame20k(RulesActivity.this, getFlowers(), unlocked)) {
                // The end page is appended after everything, so it follows the end game.
                levels.add(new AlphabetLevelData(35));
            }
        }
    }

    public void exitGame() {
        currentGameIndex = 0;
        finish();
    }

    /**
     * Three cases: no list yet builds one and starts from index 0, a list without a fragment
     * reopens the current game, and a kept fragment is reattached as is.
     */
    public final void resumeCurrentGame() {
        if (this.levels == null) {
            levels = new ArrayList<>();
            repeatLevels = new ArrayList<>();
            repeatOffset = 0;
            currentGameIndex = 0;
            loadLevelsAndStart();
        } else {
            if (currentFragment == null) {
                openGameAt(currentGameIndex);
            } else {
                getSupportFragmentManager().beginTransaction().replace(R.id.mainContentFragments, currentFragment).commit();
            }
        }
    }

    /**
     * Type 2 builds lesson items; any other type builds items from the topic ids passed in the
     * intent.
     */
    public final void loadLevelsAndStart() {
        levels = this.gameType == 2 ? buildLessonItems() : buildItemsFromIds(this.topicIds);
        if (this.levels != null && !this.levels.isEmpty()) {
            // With no preset fragment, gameId is set to the first entry's id first, so openGameAt
            // does not mark the first game as following an intro page.
            if (fragment == null) {
                gameId = this.levels.get(0).getGameId();
                openGameAt(currentGameIndex);
            } else {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.mainContentFragments, this.fragment)
                        .commit();
            }
            // For type 2 the last entry is left out of the count, and one more with a special
            // task; for example, 7 entries with a special task give 5.
            if (this.gameType == 2) {
                iterationsSize = this.levels.size() - 1;
                if (hasSpecialTask) {
                    iterationsSize = this.levels.size() - 2;
                }
            } else {
                iterationsSize = this.levels.size();
            }

        }
    }


    /**
     * Called when a game ends; moves to the next entry after a pause, extends the list with repeat
     * games or an end game at the end, and exits after the end game.
     */
    public void advanceToNextGame(int wrongAnsware, long indexTime) {
        if (this.levels != null && this.levels.size() > 0) {
            if (currentGameIndex == this.levels.size() - 1) {
                // Only a pool of two or more is used; 5 pooled games shuffle and append the first
                // 2, since the half is rounded down.
                if (repeatLevels != null && !repeatLevels.isEmpty() && repeatLevels.size() > 1) {
                    Collections.shuffle(repeatLevels);
                    levels.addAll(new ArrayList<AlphabetLevelData>(repeatLevels.subList(0, repeatLevels.size() / 2)));
                    repeatingGamesState = true;
                    repeatOffset = (levels.size() + 1) - repeatOffset;
                    repeatLevels.clear();
                }
            }
            // After any appending above, the current index may no longer be last, so a normal
            // advance can follow directly.
            if (currentGameIndex < this.levels.size() - 1) {
                long pauseDuration = computeGameDuration(this.levels.get(currentGameIndex).getGameId(), wrongAnsware, indexTime);

                // Game 101 moves on at once instead of waiting the computed pause.
                if (this.levels.get(currentGameIndex).getGameId() == 101)
                    pauseDuration = 0;

                currentGameIndex += 1;
                scheduleNextGame(pauseDuration);
            } else if (currentGameIndex == this.levels.size() - 1) {
                finalGameId = 109;
                // Leaving the end game closes the activity; leaving any other last game first
                // appends an end game and opens it after 2 seconds.
                if (this.levels.get(currentGameIndex).getGameId() == finalGameId) {
                    exitGame();
                } else {
                    // append the first level again and turn it into the end game
                    levels.add(levels.get(0));
                    levels.get(levels.size() - 1).setGameId(finalGameId);
                    currentGameIndex += 1;
                    scheduleNextGame(2000);
                }
                new StringBuilder().append("iteration: ").append(finalGameId);
            }
        }
    }

    /**
     * Game 121 waits a fixed 1.5 seconds; all others get a pause from AppUtils based on the answer
     * time and wrong count.
     */
    public final long computeGameDuration(int gameId, int wrongAnsware, long indexTime) {
        if (gameId == 121) return 1500L;
        return AppUtils.computePauseDuration(
                this,
                indexTime,
                null,
                wrongAnsware);
    }


    /**
     * The runnable reads currentGameIndex when it runs, not when scheduled, so the index must be
     * advanced before this call.
     */
    public final void scheduleNextGame(long pauseDuration) {
        shouldOpenNextGame = true;

        if (delayHandler == null) {
            delayHandler = new Handler();
        }

        // A runnable still pending is reused rather than replaced; it drops itself and the handler
        // once it has opened a game.
        if (delayedRunnable == null) {
            delayedRunnable = new Runnable() {
                @Override
                public void run() {
                    if (levels != null && levels.size() > 0) {
                        shouldOpenNextGame = false;
                        openGameAt(currentGameIndex);

                        delayedRunnable = null;
                        delayHandler = null;
                    }
                }
            };
        }

        delayHandler.postDelayed(delayedRunnable, pauseDuration);
    }

    public void showPauseDialog() {
        // Premium-eligible users take the other path; otherwise the dialog is shown only once some
        // result has been recorded.
        if (isPremiumEligible()) {
            showPremiumAdOrFinish();
        } else {
            if (userData != null && !userData.isEmpty()) {
                long netTime = AppUtils.getNetworkTime();
                long localTime = netTime - timeOnStart;
                // Elapsed time is banked and timeOnStart restarted before onPause is called
                // directly, which cancels the pending open and closes the in-app segment.
                timeInGame = timeInGame + localTime;
                timeOnStart = netTime;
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
                        finish();
                        return false;
                    }

                    @Override
                    public boolean onNegative() {
                        // Declining the dialog calls onResume to restart the timers and reschedule
                        // any cancelled game open.
                        onResume();
                        return false;
                    }
                });
            } else {
                finish();
            }
        }

    }

    /**
     * Starts a new segment at the current time so play after the reset is still counted.
     */
    public void resetInAppTimer() {
        inAppDuration = 0L;
        segmentStartTime = AppUtils.getNetworkTime();
    }

    /**
     * Clears per-session lists, counters and timers, then restarts; levels is left null so
     * resumeCurrentGame builds a fresh list from index 0.
     */
    public void resetState() {
        repeatingGamesState = false;
        currentFragment = null;
        fragmentTag = null;
        currentGameIndex = 0;
        levels = null;
        repeatLevels = null;
        userData = null;
        wrongWords = null;
        timeInGame = 0;
        timeOnStart = 0;
        repeatOffset = 0;
        iterationsSize = 0;
        answersInRow = new int[2];
        flowers = 0;
        bees = 0;
        hasSpecialTask = false;

        delayHandler = null;
        delayedRunnable = null;
        shouldOpenNextGame = false;

        // Clearing the preset fragment makes loadLevelsAndStart open the first game through
        // openGameAt.
        fragment = null;

        resumeCurrentGame();

    }

    /**
     * Progress counts the repeat games still pending as half the pool, matching how many
     * advanceToNextGame appends. For example, index 2 with 8 games and 4 pooled gives 3 / 10 =
     * 0.3.
     */
    public void updateProgress(boolean animated) {
        if (levels == null || levels.isEmpty()) return;

        int repSize = repeatLevels != null && !repeatLevels.isEmpty() ? repeatLevels.size() / 2 : 0;
        float size = levels.size() + repSize;
        float progress = (currentGameIndex + 1f) / size;

        new StringBuilder().append("repSize: ").append(repSize).append(", currentSize: ").append(levels.size()).append(", size: ").append(size).append(", index: ").append(currentGameIndex).append(", progress: ").append(progress);

        updateProgressBar(1, animated, progress);
    }


    /**
     * Keeps one Answer per combination of the five ids, counting wrong and correct tries and
     * storing the latest correctness.
     */
    public void recordWrongWord(int appID, int topicID, int subtopicID, int gameID, int wordOrGramID, boolean isCorrect) {
        int isCorrectInt = isCorrect ? 1 : 0;
        int wrongAnsware = !isCorrect ? 1 : 0;
        if (wrongWords == null) {
            wrongWords = new ArrayList<>();
        }
        if (!wrongWords.isEmpty()) {
            int isWrongWord = -1;
            for (int i = 0; i < wrongWords.size(); i++) {
                // The key fields are compared in the order the Answer constructor receives them,
                // and the last match wins because the loop does not break.
                if (wrongWords.get(i).getTopicId() == appID && wrongWords.get(i).getSubtopicId() == topicID && wrongWords.get(i).getGameType() == subtopicID && wrongWords.get(i).getFormulaId() == gameID && wrongWords.get(i).getWordId() == wordOrGramID) {
                    isWrongWord = i;
                }
            }
            if (isWrongWord != -1) {
                // An incorrect answer adds one to the wrong count and a correct one adds one to
                // the correct count.
                wrongWords.set(isWrongWord, new Answer(appID, topicID, subtopicID, gameID,
                        wordOrGramID,
                        wrongWords.get(isWrongWord).getWrongCount() + wrongAnsware,
                        wrongWords.get(isWrongWord).getCorrectCount() + (isCorrect ? 1 : 0),
                        isCorrect));
            } else {
                wrongWords.add(new Answer(appID, topicID, subtopicID, gameID,
                        wordOrGramID,
                        wrongAnsware, isCorrectInt, isCorrect));
            }
        } else {
            wrongWords.add(new Answer(appID, topicID, subtopicID, gameID,
                    wordOrGramID,
                    wrongAnsware, isCorrectInt, isCorrect));
        }
    }


    /**
     * Opens the game at the index: runs milestones, updates the toolbar, builds the fragment
     * arguments, restarts game timing and commits the fragment chosen by the game id.
     */
    public void openGameAt(int index) {
        new StringBuilder().append(index).append(" ").append(this.gameId);

        if (this.levels == null || this.levels.size() <= 0) {
            return;
        }

        // This may insert streak or goal pages at the index, so the entry is read again
        // afterwards.
        handleGameMilestones(this.levels.get(index).getGameId());

        Bundle bundle = new Bundle();
        boolean isIntroGame = false;
        int newGameID = this.levels.get(index).getGameId();
        // isIntroGame marks the first game after a 101 page, judged from the previous gameId
        // before it is replaced.
        if (this.gameId == 101 && newGameID != 101) {
            isIntroGame = true;
        }
        this.gameId = this.levels.get(index).getGameId();

        // Game 101 leaves the toolbar as it is; the end game in type 4 uses the review title.
        if (this.gameId != 101) {
            if (this.gameId == 109 && this.gameType == 4) {
                updateToolbar(1, this.gameId, getResources().getString(R.string.end_game_title_review), isIntroGame);
            } else {
                updateToolbar(1, this.gameId, AppUtils.getTranslatedTitle(this, 1, this.gameId), isIntroGame);
            }
        }

        try {
            bundle.putSerializable("alphabetLearnLevelsData", levels.get(index));
            bundle.putInt("position", index);
            bundle.putBoolean("RepeatingGamesState", repeatingGamesState);
            bundle.putInt("iterations_size", iterationsSize);
            bundle.putBoolean("firstRule", firstRule);
            bundle.putBoolean("tutorialAlphabet", tutorialAlphabet);
            bundle.putInt("NotifWordID", -1);
            bundle.putInt("NotifRuleID", -1);

            // Each game starts with no banked time and a fresh start mark, which recordGameResult
            // later subtracts from.
            timeInGame = 0;

            timeOnStart = AppUtils.getNetworkTime();

            // An id with no case commits nothing and leaves currentFragment pointing at the
            // previous fragment.
            switch (gameId) {
                case 101:
                    currentFragment = new RulesVocabularyFragment();
                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                    break;
                case 102:
                    currentFragment = new ChooseWordFragment();
                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                    break;

                case 105:
                    currentFragment = new ListenFindFragment();
                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                    break;

                case 106:
                    currentFragment = new AlphabetRulesListenFillWord();
                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                    break;

                case 107:
                    currentFragment = new ListenWriteFragment();
                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                    break;

                case 108:
                    currentFragment = new RulesListenFragment();
                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                    break;

                case 109: {
                    // Closes the in-app segment before the end page uses that time.
                    accumulateInAppTime();
                    currentFragment = new RulesEndGameFragment();
                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                }
                break;

                case 121: {
                    currentFragment = new AlphabetRulesExceptionsGame();
                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                }
                break;

                case 30: { // Streak
                    // The streak, end-of-20k and goal pages get AppID 1 and gameType 2 in addition
                    // to the common arguments.
                    bundle.putInt("AppID", 1);
                    bundle.putInt("gameType", 2);
                    currentFragment = new StreakEndGameFragment();

                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                }
                break;

                case 35: {// endgame 20k
                    bundle.putInt("AppID", 1);
                    bundle.putInt("gameType", 2);
                    currentFragment = new EndGame20kFragment();

                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                }
                break;

                case 31: { // Goal
                    bundle.putInt("AppID", 1);
                    bundle.putInt("gameType", 2);
                    currentFragment = new EndGameGoalFragment();

                    currentFragment.setArguments(bundle);
                    commitFragment(currentFragment, index);
                }
                break;

                default:
                    break;
            }

        } catch (RuntimeException exception) {
            Log.e("exception", "" + exception);
        }
    }

    public void showProgress(boolean animated, float size) {
        updateProgressBar(1, animated, size);
    }

    /**
     * The fragment is tagged with its index as text, which is the tag onSaveInstanceState later
     * uses to store it.
     */
    public void commitFragment(Fragment fragment, int index) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction fragmentTran = fm.beginTransaction();
            // The first game appears without animation; later games slide in the reading
            // direction, reversed for right-to-left layouts.
            if (index > 0) {
                fragmentTran.setCustomAnimations(AppUtils.isRtl(this) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, AppUtils.isRtl(this) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);
            }
            fragmentTran.replace(R.id.mainContentFragments, fragment, Integer.toString(index));
            fragmentTran.commit();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("RulesActivity");
        super.onCreate(savedInstanceState);
        AppUtils.setOrientationForDevice(this);

        // Topic ids are taken only from a non-empty array; otherwise the empty default list stays.
        if (getIntent() != null && getIntent().getExtras() != null) {
            tutorialAlphabet = getIntent().getExtras().getBoolean("tutorialAlphabet", false);

            String[] topicIDStr = getIntent().getExtras().getStringArray("TopicsID");
            if (topicIDStr != null && topicIDStr.length > 0) {
                topicIds = new ArrayList<>(Arrays.asList(topicIDStr));
            }
        }

        // The tutorial keeps the screen on while the activity is shown.
        if (tutorialAlphabet) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // On recreation the state saved by onSaveInstanceState is read back instead of building a
        // new list; a pending game open is rescheduled later by onResume.
        if (savedInstanceState != null) {
            LevelsDataHolder levelsHolder = (LevelsDataHolder) savedInstanceState.getSerializable("alphabet_data_levels");
            if (levelsHolder != null) {
                levels = levelsHolder.getList();
            }
            LevelsDataHolder repeatLevelsHolder = (LevelsDataHolder) savedInstanceState.getSerializable("alphabet_data_levels_false");
            if (repeatLevelsHolder != null) {
                repeatLevels = repeatLevelsHolder.getList();
            }
            currentGameIndex = savedInstanceState.getInt("currentGameIndex");
            fragmentTag = savedInstanceState.getString("fragmentTAG");
            repeatingGamesState = savedInstanceState.getBoolean("RepeatingGamesState");
            timeInGame = savedInstanceState.getLong("TimeInGame");
            timeOnStart = savedInstanceState.getLong("TimeOnStart");
            iterationsSize = savedInstanceState.getInt("iterations_size");
            UserDataHolder userDataHolder = (UserDataHolder) savedInstanceState.getSerializable("UserDataDB");
            if (userDataHolder != null) {
                userData = userDataHolder.getList();
            }
            WrongWordsHolder wrongWordsHolder = (WrongWordsHolder) savedInstanceState.getSerializable("UserWrongWords");
            if (wrongWordsHolder != null) {
                wrongWords = wrongWordsHolder.getList();
            }

            shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");

            answersInRow = savedInstanceState.getIntArray("AnswersInRow");
            inAppDuration = savedInstanceState.getLong("inAppDuration", 0L);
            showStreak = savedInstanceState.getBoolean("showStreak", false);
            showGoal = savedInstanceState.getBoolean("showGoal", false);

            FragmentManager fm = getSupportFragmentManager();
            // The fragment is found under the tag saved with the state and reattached to the
            // content container.
            currentFragment = fm.getFragment(savedInstanceState, fragmentTag);
            if (currentFragment != null) {
                fm.beginTransaction().replace(R.id.mainContentFragments, currentFragment, fragmentTag).commit();
            }
        } else {
            resumeCurrentGame();
        }
        trace.stop();
    }

    /**
     * Delivered on the main thread while registered between onStart and onStop; code 1 shows the
     * same pause dialog as the back button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CloseAbcEvent closeAbcEvent) {
        if (closeAbcEvent != null) {
            new StringBuilder().append(closeAbcEvent.getCode()).append("");
            if (closeAbcEvent.getCode() == 1) {
                showPauseDialog();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending game open but leaves shouldOpenNextGame set, so onResume can
        // schedule it again.
        if (delayHandler != null && delayedRunnable != null) {
            delayHandler.removeCallbacks(delayedRunnable);
        }

        paused3 = true;
        long netTime = AppUtils.getNetworkTime();
        long local = netTime - timeOnStart;
        // Banks the time since timeOnStart and closes the in-app segment so time spent paused is
        // not counted.
        timeInGame = timeInGame + local;
        accumulateInAppTime();

        new StringBuilder().append("onPause").append(timeInGame);
    }

    @Override
    public void onResume() {
        paused3 = false;
        timeOnStart = AppUtils.getNetworkTime();
        new StringBuilder().append("onResume").append(timeOnStart);

        // A game open cancelled by onPause is scheduled again after half a second.
        if (shouldOpenNextGame) {
            scheduleNextGame(500);
        }

        // Opens a new in-app segment for accumulateInAppTime to close later.
        segmentStartTime = AppUtils.getNetworkTime();

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("alphabet_data_levels", new LevelsDataHolder(levels));
        outState.putSerializable("alphabet_data_levels_false", new LevelsDataHolder(repeatLevels));
        outState.putInt("currentGameIndex", currentGameIndex);

        FragmentManager fm = getSupportFragmentManager();
        // The fragment is saved only if it has a tag and is still found under it, since
        // putFragment needs a fragment attached to this manager.
        if (currentFragment != null && currentFragment.getTag() != null
                && fm.findFragmentByTag(currentFragment.getTag()) != null) {
            outState.putString("fragmentTAG", currentFragment.getTag());
            fm.putFragment(outState, currentFragment.getTag(), currentFragment);
        }
        outState.putBoolean("RepeatingGamesState", repeatingGamesState);
        outState.putLong("TimeInGame", timeInGame);
        outState.putLong("TimeOnStart", timeOnStart);
        outState.putInt("iterations_size", iterationsSize);
        outState.putSerializable("UserDataDB", new UserDataHolder(userData));

        outState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        outState.putIntArray("AnswersInRow", answersInRow);

        outState.putSerializable("UserWrongWords", new WrongWordsHolder(wrongWords));
        outState.putLong("inAppDuration", inAppDuration);
        outState.putBoolean("showStreak", showStreak);
        outState.putBoolean("showGoal", showGoal);
    }


    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            // The check avoids registering twice; onStop always unregisters.
            EventBus.getDefault().register(this);
        }
        new StringBuilder().append("onStart").append(timeOnStart);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onBackPressed() {

        // Back goes through the pause dialog rather than closing the activity at once.
        showPauseDialog();
    }
}
