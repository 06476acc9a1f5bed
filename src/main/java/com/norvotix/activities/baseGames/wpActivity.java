package com.norvotix.activities.baseGames;

import app.dialog.DelayedProgressDialog;
import app.dialog.LockedResourcesDialog;
import app.dialog.SimpleDialog;

import app.progress.SubscriptionManager;
import data.GameDataLoadTask;
import app.progress.ProgressTask;
import app.progress.QuestionLoadTask;
import app.progress.StreakTask;

import app.db.course.FavoritesRepository;

import app.games.ui.ChooseGamesCircleFragment;
import app.games.ui.CircleGameFragment;
import app.games.ui.GameCallback;

import app.challenge.ChallengeEndGameFragment;
import app.challenge.ChallengeGameFragment;

import endgame.EndGame20kFragment;
import endgame.EndGameFavoriteFragment;
import endgame.EndGameFlowersFragment;
import endgame.EndGameGoalFragment;
import endgame.EndGameInviteFragment;
import endgame.EndGameLevelsFragment;
import endgame.EndGameRateFragment;
import endgame.StreakEndGameFragment;
import endgame.SubtopicEndGameFragment;

import app.game.quiz.ChooseArticleFragment;
import app.game.quiz.FindImageFragment;
import app.game.quiz.ListenAndWriteFragment;
import app.game.quiz.TrueOrFalseArticleFragment;
import app.game.quiz.WriteWordFragment;
import app.game.quiz.WriteWordFragment2;

import app.calvotix.EndGameFragment;
import app.calvotix.FavoriteEndGameFragment;
import app.calvotix.ListenAndChooseFragment;
import app.calvotix.CalvoTixFragment;
import app.calvotix.VocabularyFragment;
import app.calvotix.WordChooseFragment;

import phrase.ArrangePhrasesFragment;
import app.phrase.CompletePhraseFragment;
import app.phrase.FindMistakePhrasesFragment;
import app.phrase.ListenAndWritePhrasesFragment;
import phrase.ListenPhrasesFragment;
import app.phrase.MakePhrasesFragment;
import app.phrase.TranslateListenFragment;

import app.placement.PlacementResultFragment;

import app.model4.GameDataBundle;

import app.util.AppPreferences;
import util.AppUtils;
import app.util.LocaleHelper;
import app.util.PlacementTest;
import app.util.ScreenTracker;

import download.DownloadWaitFragment;

import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.french6000.R;
import com.norvotix.utils.MediaPlayerService;
import com.norvotix.widgets.SmartEditText;
import com.google.firebase.perf.metrics.Trace;

import dashboard.DashboardListParcel;
import model.DashboardTopic;
import model.ItemModel;
import model.ItemRow;

import model.AnswerItem;
import events.GameEvent;
import model.GameItem;
import model.GameResultSessionList;
import model.GameRound;
import model.GameRoundListParcel;
import model.MatchListParcel;
import model.WordItem;
import model.WordListHolder;
import model.WordListParcel;

import parcel.PhraseListParcel;

import parser.IdListParser;

import com.google.firebase.perf.FirebasePerformance;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is also the GameCallback its game fragments report to, so answers, progress, round
 * advance and game selection all come back through the public methods below.
 */
public class wpActivity extends AbstractActivity implements GameCallback {

    /**
     * Builds the word list and the rounds. It takes the topic and subtopic when it is constructed,
     * so reloadWordList replaces it after seekToUnfinishedWord has changed those ids.
     */
    public QuestionLoadTask wordLoader;
    /**
     * The sum of the second and third values from computeStats, set only when gameType is 8; the
     * end screen receives it as currentSubtopicProgress.
     */
    public float subtopicProgress;
    /**
     * Created by connectMediaBrowser only when a vocabulary round opens with reviewType 111, and
     * disconnected in onDestroy.
     */
    public MediaBrowserCompat mediaBrowser;
    /**
     * At most one load is kept running: each phrase or match load and onDestroy cancel the
     * previous task before replacing it.
     */
    public GameDataLoadTask loadTask;
    public SmartEditText editText;
    /**
     * The fragment most recently committed. Its tag, "game_" plus gameId, is the key
     * onSaveInstanceState stores it under and onCreate reads it back with.
     */
    public Fragment currentFragment;
    public ProgressTask progressHelper;
    /**
     * topicIndex, subtopicIndex and subtopicRowIndex locate the current subtopic item in
     * dashboardList as topic, row and item in that row; seekToUnfinishedWord starts its scan from
     * this position and moves it.
     */
    public int topicIndex;
    public int subtopicIndex;
    public int subtopicRowIndex;
    /**
     * Filled only from the intent when gameType is 8, or from saved state. While it is null,
     * resetAndReload keeps the result lists and reloadWordList skips the move to the next
     * subtopic.
     */
    public ArrayList<DashboardTopic> dashboardList;
    public SimpleDialog pauseDialog;
    /**
     * Rounds in play order. The indexGame passed to fragments is a position in this list, and
     * loadGames replaces the whole list every time it runs.
     */
    public ArrayList<GameRound> games = new ArrayList<>();
    /**
     * One entry per word and game type answered since the last end screen; opening id 24 hands it
     * to a ProgressTask and empties it.
     */
    public ArrayList<GameItem> sessionResults = new ArrayList<>();
    /**
     * Grows across sessions with the same de-duplication; when the user leaves mid-run,
     * clearSessionResults removes the entries that match the session's.
     */
    public ArrayList<GameItem> allResults = new ArrayList<>();
    /**
     * Saved with the instance state so that onResume can show the pause dialog again after the
     * activity is recreated.
     */
    public boolean dialogPauseOpened = false;
    /**
     * Set when adjustEndGameType turns an end screen into id 27, which stops the next end screen
     * from doing the same; the id 24 branch clears it again.
     */
    public boolean levelFrOpened = false;
    /**
     * Time counted between resumeTime and the next pauseTimer call, in the units
     * AppUtils.getNetworkTime returns; a resumeTime of 0 means the timer is stopped.
     */
    public long inAppDuration = 0L;
    public long resumeTime = 0L;
    /**
     * Once either flag is true, adjustEndGameType turns the next id 24 into id 30 (streak) or id
     * 31 (goal) and clears that flag.
     */
    public boolean streakShown = false;
    public boolean goalShown = false;
    /**
     * sessionFavCount is the pending-favourite count already reported; adjustEndGameType recounts
     * into favCount and opens id 34 only when the new count is higher.
     */
    public int sessionFavCount = 0;
    public int favCount = 0;
    public int lastReviewIndex = 0;
    /**
     * Number of questions answered in the run; incrementProgress divides it by countTotalQuestions
     * to move the progress bar, and the chooser and end screens reset it to 0.
     */
    public int currentWpIndex = 0;

    /**
     * The locale is applied in the constructor, so it is in place before any lifecycle callback
     * builds views or reads resources.
     */
    public wpActivity() {
        LocaleHelper.applyLocale(new WeakReference<>(this));
        FirebaseCrashlytics.getInstance().setCustomKey("LocaleUtils", "LocaleUtils");
    }

    /**
     * With no accessChecker the result is false. gameType 8 and 9 check only reviewAppId; any
     * other type needs both app ids 2 and 3 to pass. A false result sends every game except the
     * chooser to the download wait screen, unless reviewType is 111.
     */
    private boolean canPlayOffline() {
        boolean canPlay = false;

        if (accessChecker != null) {
            if (gameType == 8 || gameType == 9) {
                canPlay = accessChecker.countCompletedInLanguage(reviewAppId, userId);
            } else {
                if (accessChecker.countCompletedInLanguage(2, userId) && accessChecker.countCompletedInLanguage(3, userId)) {
                    canPlay = true;
                }
            }
        }

        return canPlay;
    }

    /**
     * The getters give fields other names: getAppId returns reviewAppId, getGameId returns
     * circleGameId while getStoredGameId returns gameId, getSubjectId returns userId, getLevelId
     * returns userLanguage, getSubMode returns reviewType, isSecondaryMode returns unlocked and
     * getLanguageCode returns gameTable.
     */
    public int getAppId() {
        return reviewAppId;
    }

    public int getGameId() {
        return circleGameId;
    }

    public int getStoredGameId() {
        return gameId;
    }

    public int getGameType() {
        return gameType;
    }

    public ArrayList<GameItem> getAllResults() {
        return allResults;
    }

    public long getInAppDuration() {
        return inAppDuration;
    }

    public int getSubjectId() {
        return userId;
    }

    public int getLevelId() {
        return userLanguage;
    }

    public int getSubMode() {
        return reviewType;
    }

    public boolean isSecondaryMode() {
        return unlocked;
    }

    public int getSubtopicId() {
        return subtopicId;
    }

    public int getTopicId() {
        return topicId;
    }

    public String getLanguageCode() {
        return gameTable;
    }

    /**
     * True only when gameType is 9 and reviewType is 3 or 6; these runs open the chooser as
     * gameType 8 does, and loadGames treats them the same way.
     */
    public boolean isReviewGame() {
        return gameType == 9 && (reviewType == 3 || reviewType == 6);
    }

    /**
     * Decides whether back asks for confirmation: true when the game id is not an excluded type
     * and at least one bee or flower was collected in this run.
     */
    public boolean hasLocalRewards(int gameId) {
        return AppUtils.isNotExcludedType(gameId) && (getBees() > 0 || getFlowers() > 0);
    }

    /**
     * Every call gets a new empty Bundle, so arguments from an earlier screen are never carried
     * over.
     */
    public void openGame(int appId, int gameId, int indexGame, int nextAnimation, boolean animating) {
        openNewFragment(appId, gameId, indexGame, nextAnimation, animating, new Bundle());
    }

    @Override
    public void reset() {
        stopHints();
    }

    /**
     * Setting favoriteType to 12 moves loadGames off its favoriteType 11 branch. The result lists
     * are cleared only when a dashboard list exists, and the reload opens with direction 0, the
     * reverse slide.
     */
    public void resetAndReload() {
        bees = 0;
        flowers = 0;
        favoriteType = 12;

        if (dashboardList != null) {
            if (sessionResults != null) sessionResults.clear();
            if (allResults != null) allResults.clear();
        }

        loadGames(gameId, 0);
    }

    public void setDialogPauseOpened(boolean dialogPauseOpened) {
        this.dialogPauseOpened = dialogPauseOpened;
    }

    /**
     * gameType 8 gets the icon version with an extra question line; every other type gets the
     * review exit version. The flag is set before any button can be pressed, so a pause in between
     * still restores the dialog in onResume.
     */
    public void showPauseDialog(final int gameId) {
        pauseDialog = new SimpleDialog(this);

        if (gameType == 8) {
            pauseDialog.showWithIcon(getResources().getString(R.string.dialog_pause_game_title),
                    getResources().getString(R.string.dialog_pause_game_message),
                    getResources().getString(R.string.dialog_pause_game_question),
                    getResources().getString(R.string.button_yes),
                    getResources().getString(R.string.button_no),
                    false, R.drawable.exit_button_image);
        } else {
            pauseDialog.showWithImage(getResources().getString(R.string.dialog_review_exit_title),
                    getResources().getString(R.string.dialog_review_exit_message),
                    getResources().getString(R.string.button_yes),
                    getResources().getString(R.string.button_no),
                    false, R.drawable.exit_button_image);
        }

        setDialogPauseOpened(true);

        pauseDialog.setCallback(new SimpleDialog.DialogCallback() {

            @Override
            public boolean onPositive() {
                // Yes clears the flag and leaves through handleExit, which discards this session's
                // answers from allResults.
                setDialogPauseOpened(false);
                exitGameFor(wpActivity.this, reviewAppId, gameId);

                return false;
            }

            @Override
            public boolean onNegative() {
                setDialogPauseOpened(false);

                // No brings the keyboard back after 400 ms. It passes null, so showSoftKeyboard
                // reuses the last edit text it stored.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboardFor(wpActivity.this, null);
                    }
                }, 400L);

                return false;
            }
        });
    }

    /**
     * Only the bee count, element 1 of the resolved action, is added here; flowers and the result
     * lists are left alone, unlike recordAnswer.
     */
    @Override
    public void onResult(int appId, int gameId, int wordId, String text, int rAnswer) {
        int[] results = AppUtils.resolveKeyAction(this, appId, circleGameId, gameId, wordId, text, rAnswer);
        addBees(results[1]);
        updateHints(appId, gameId, true, false);
    }

    /**
     * Both lists are de-duplicated by id first. For gameType 8 nothing is subtracted. With
     * checkInList1 true, the result is list1 without any id found in list2; with false it is the
     * de-duplicated list2. Example: correct ids [1,2,2,3] and wrong ids [2,4] give [1,3] for true
     * and [2,4] for false, so a word answered both ways counts only as wrong.
     */
    public final ArrayList<AnswerItem> subtractWordLists(ArrayList<AnswerItem> list1, ArrayList<AnswerItem> list2, boolean checkInList1) {
        ArrayList<AnswerItem> result = new ArrayList<>();

        ArrayList<AnswerItem> listA = new ArrayList<>(removeDuplicates(list1));
        ArrayList<AnswerItem> listB = new ArrayList<>(removeDuplicates(list2));

        if (gameType == 8) {
            return checkInList1 ? listA : listB;
        }

        if (!checkInList1) {
            return listB;
        }

        for (int i = 0; i < listA.size(); i++) {
            boolean foundInList2 = false;

            for (int j = 0; j < listB.size(); j++) {
                if (listA.get(i).getId() == listB.get(j).getId()) {
                    foundInList2 = true;
                    break;
                }
            }

            if (!foundInList2) {
                result.add(listA.get(i));
            }
        }

        return result;
    }

    /**
     * Removes duplicates based on the ID of AnswerItem.
     *
     * @param itemWords The input list of AnswerItem objects.
     * @return A list without duplicate ID entries.
     */
    public final ArrayList<AnswerItem> removeDuplicates(ArrayList<AnswerItem> itemWords) {
        // Keeps the first item for each id and keeps the input order; for example ids [5,7,5] give
        // [5,7]. Comparison is by id only, so a later item with other text but the same id is
        // dropped.
        ArrayList<AnswerItem> uniqueItems = new ArrayList<>();

        for (int i = 0; i < itemWords.size(); i++) {

            if (!uniqueItems.isEmpty()) {
                boolean isDuplicate = false;

                for (int j = 0; j < uniqueItems.size(); j++) {
                    if (itemWords.get(i).getId() == uniqueItems.get(j).getId()) {
                        isDuplicate = true;
                        break;
                    }
                }

                if (!isDuplicate) uniqueItems.add(itemWords.get(i));
            } else {
                uniqueItems.add(itemWords.get(i));
            }
        }
        return uniqueItems;
    }

    /**
     * Zeroes the total and starts counting again from now; it is used after the total has been
     * added to the streak store, so the same time is not added twice.
     */
    public void resetInAppTimer() {
        inAppDuration = 0;
        resumeTime = AppUtils.getNetworkTime();
    }

    /**
     * Adds the time since resumeTime and then sets resumeTime to 0, so a second call before
     * onResume adds nothing. Example: resumed at 1000 and paused at 4000 adds 3000.
     */
    public final void pauseTimer() {
        if (resumeTime > 0) {
            inAppDuration += (AppUtils.getNetworkTime() - resumeTime);
            resumeTime = 0;
        }
    }

    /**
     * A null or empty word list gives false, so loadGames does not fall back to the vocabulary
     * game when there are no words at all.
     */
    public final boolean allWordsDone() {
        if (wordIds == null || wordIds.isEmpty()) return false;

        for (WordItem xItem : wordIds) {
            new StringBuilder().append(xItem.isDone()).append(" ");
            if (!xItem.isDone()) return false;
        }

        return true;
    }

    /**
     * True once the session holds a correct entry for the word; recordAnswer uses it so vocabulary
     * rewards are paid only once per word.
     */
    public final boolean isWordCompleted(int wordId) {
        for (GameItem item : sessionResults) {
            new StringBuilder().append(item.getText()).append(" ").append(item.isCorrect());

            if (item.getWordId() == wordId && item.isCorrect()) return true;
        }
        return false;
    }

    /**
     * Returns false only when the word is already in the session and rAnswer is 1 or 2; for any
     * other rAnswer it is always true.
     */
    public final boolean isNotYetAnswered(int wordId, int rAnswer) {
        for (GameItem item : sessionResults) {
            if (item.getWordId() == wordId && (rAnswer == 1 || rAnswer == 2)) return false;
        }
        return true;
    }

    /**
     * Removes from allResults every entry that matches a session entry on app id, game type and
     * word id, then empties the session. The loop runs backwards, so removing index i never shifts
     * an entry the loop has not reached yet.
     */
    public final void clearSessionResults() {
        if (sessionResults != null && !sessionResults.isEmpty() && allResults != null && !allResults.isEmpty()) {
            for (int i = allResults.size() - 1; i >= 0; i--) {
                GameItem item1 = allResults.get(i);

                for (GameItem item2 : sessionResults) {
                    if (item1.getAppId() == item2.getAppId() && item1.getGameType() == item2.getGameType() && item1.getWordId() == item2.getWordId()) {
                        allResults.remove(i);
                        break;
                    }
                }
            }
        }

        if (sessionResults != null && !sessionResults.isEmpty()) sessionResults.clear();
    }

    /**
     * Only entries from the current topic and subtopic count, except when gameType is 9, where all
     * do. Answer 1 or 2 counts as correct and 0 as wrong; any other value is in neither list. Each
     * kept entry gets its translation and transliteration looked up for the user's language.
     */
    public final ArrayList<AnswerItem> collectAnswers(boolean isCorrect) {
        ArrayList<AnswerItem> list = new ArrayList<>();

        if (sessionResults != null && !sessionResults.isEmpty()) {
            for (GameItem item : sessionResults) {
                if (gameType == 9 || (topicId == item.getTopicId() && subtopicId == item.getSubtopicId())) {
                    if (isCorrect) {
                        if (item.getAnswer() == 1 || item.getAnswer() == 2) {
                            list.add(new AnswerItem(
                                    item.getWordId(),
                                    item.getText(),
                                    AppUtils.getTranslationForLanguage(this, item.getCircleId(), userLanguage, item.getWordId()),
                                    AppUtils.getTransliteration(this, userId, item.getCircleId(), item.getWordId())
                            ));
                        }
                    } else {
                        if (item.getAnswer() == 0) {
                            list.add(new AnswerItem(
                                    item.getWordId(),
                                    item.getText(),
                                    AppUtils.getTranslationForLanguage(this, item.getCircleId(), userLanguage, item.getWordId()),
                                    AppUtils.getTransliteration(this, userId, item.getCircleId(), item.getWordId())
                            ));
                        }
                    }
                }
            }
        }

        return list;
    }

    /**
     * Example of the fallback: with reviewAppId 3, no rounds built for 302 and every word done,
     * the method calls itself with 301; that id is excluded from the fallback, so it runs at most
     * once more.
     */
    public void loadGames(final int nextGameID, int nextAnimation) {
        games = new ArrayList<>();

        // build the list of rounds for the current game
        if (gameType == 8 || isReviewGame()) {
            // 216 and 312 build rounds over the whole word list; any other id builds only rounds
            // for that game type within the circle.
            if (nextGameID == 216 || nextGameID == 312) {
                games = wordLoader.buildWordGames(this, reviewAppId, wordIds);
            } else {
                games = wordLoader.buildGamesForType(reviewAppId, wordIds, circleGameId, nextGameID);
                new StringBuilder().append(wordIds == null || wordIds.isEmpty()).append(" ");
            }
        } else if (gameType == 9) {
            // A non-empty review list sets circleGameId to its first round's id; an empty one goes
            // to the chooser and stops, so nothing else runs on an empty list.
            if (!(games = wordLoader.buildReviewGames(reviewAppId, wordIds, reviewType)).isEmpty()) {
                circleGameId = games.get(0).getGameId();
            } else {
                openGame(reviewAppId, 23, -1, 1, true);
                return;
            }
        } else if (favoriteType == 11) {
            // Favourite runs always play the vocabulary game for the app: 201 when reviewAppId is
            // 2 and 301 otherwise.
            circleGameId = reviewAppId == 2 ? 201 : 301;
            games = wordLoader.buildGamesForType(reviewAppId, wordIds, circleGameId, nextGameID);
        } else {
            games = wordLoader.buildGames(wordIds, circleGameId, getBackgroundColors());
        }

        if (games != null && !games.isEmpty()) {
            loadGameAt(0, true);
        } else if (allWordsDone() && nextGameID != 23 && nextGameID != (reviewAppId != 2 ? 301 : 201)) {
            loadGames(reviewAppId != 2 ? 301 : 201, nextAnimation);
        } else {
            openGame(reviewAppId, nextGameID, -1, nextAnimation, true);
        }
    }

    /**
     * Index -1 with reviewType 111 opens the end screen with app id -1. A valid index opens that
     * round. Any other index, including -1, opens the end screen with app id -1 for gameType 10
     * and reviewAppId otherwise. Every path uses direction 1.
     */
    public final void loadGameAt(int index, boolean animating) {
        new StringBuilder().append(index).append(" ").append(animating).append(" ").append(games.size());

        if (index == -1 && reviewType == 111) {
            openGame(-1, 24, -1, 1, true);
        } else if (games != null && games.size() > 0 && index >= 0 && index < games.size()) {
            openGame(games.get(index).getAppId(), games.get(index).getGameId(), index, 1, animating);
        } else {
            if (gameType == 10) {
                openGame(-1, 24, -1, 1, true);
            } else {
                openGame(reviewAppId, 24, -1, 1, true);
            }
        }
    }

    /**
     * appId picks the language and gameId the screen. The steps run in order: animation, course
     * and month resource checks, round arguments, the offline check, end-screen redirection, then
     * the screen itself. An early return skips everything after it.
     */
    public void openNewFragment(int appId, int gameId,//appId = language / gameId = type of games
                                int indexGame, int nextAnimation, boolean animating, Bundle argument) {
        // A finishing activity gets no transaction, so no fragment is committed into a window that
        // is going away.
        if (isFinishing()) return;

        new StringBuilder().append(appId).append(" ").append(circleGameId).append(" openNewFragment: ").append(gameId);
        new StringBuilder().append(gameType).append(" ").append(gameId).append(" ").append(indexGame).append(" ")
                .append(nextAnimation).append(" ").append(streakShown).append(" ").append(goalShown);
        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction fragmentTransaction = fm.beginTransaction();

        // Direction 1 is the forward slide, entering from the right and leaving to the left,
        // mirrored for right-to-left layouts; the chooser, id 23, gets no animation then. Any
        // other direction plays the reverse slide, and animating false plays none.
        if (animating) {
            if (nextAnimation == 1) {
                if (gameId != 23) {
                    fragmentTransaction.setCustomAnimations(
                            AppUtils.isRtl(wpActivity.this)
                                    ? R.animator.slide_in_from_left : R.animator.slide_in_from_right,
                            AppUtils.isRtl(wpActivity.this)
                                    ? R.animator.slide_out_to_right : R.animator.slide_out_to_left
                    );
                }
            } else {
                fragmentTransaction.setCustomAnimations(
                        !AppUtils.isRtl(wpActivity.this)
                                ? R.animator.slide_in_from_left : R.animator.slide_in_from_right,
                        AppUtils.isRtl(wpActivity.this)
                                ? R.animator.slide_out_to_left : R.animator.slide_out_to_right
                );
            }
        }

        // For gameType 10, course words in state 1 or 3 show the wait screen, and state 2 shows
        // the locked dialog and opens nothing. The no-sound flag is cleared before either path.
        if (gameType == 10) {
            int course = AppUtils.getLanguageId2(this);
            ArrayList items = AppUtils.getCourseWords(wordIds);

            int status = AppUtils.getMaxState(this, course, items);
            new StringBuilder().append(status).append(" ");

            if (status == 1 || status == 3) {
                if (AppPreferences.isShowNoSoundPerSession(this)) {
                    AppPreferences.setShowNoSoundPerSession(this, false);
                }

                updateToolbar(appId, 100, getResources().getString(R.string.downloading_wait_message_1), true);

                // The wait screen receives the app id, the target game id, the direction, a mode
                // value and the course id; onLessonDownloaded takes the same game id and direction
                // and reruns loadGames.
                argument.putInt("resource_arg_1", appId);
                argument.putInt("resource_arg_2", gameId);
                argument.putInt("resource_arg_3", nextAnimation);
                argument.putInt("resource_arg_4", 1);
                argument.putInt("resource_arg_5", course);

                DownloadWaitFragment downloadWaitFragment = new DownloadWaitFragment();
                downloadWaitFragment.setProgressRanges(items);
                showFragment(appId, fragmentTransaction, downloadWaitFragment, argument, gameId, false);
                return;
            } else if (status == 2) {
                if (AppPreferences.isShowNoSoundPerSession(this)) {
                    AppPreferences.setShowNoSoundPerSession(this, false);
                }

                showExitConfirm();
                return;
            }
        }

        // The month-based check for reviewType 111 diverts only on states 1 and 3; any other state
        // falls through to the normal path.
        if (reviewType == 111) {
            int month = AppUtils.getMonthId(this);
            ArrayList items = AppUtils.getCourseWords(wordIds);

            int status = AppUtils.getStateFor(this, appId, month, items);

            if (status == 1 || status == 3) {
                updateToolbar(appId, 100, getResources().getString(R.string.downloading_wait_message_1), true);

                argument.putInt("resource_arg_1", appId);
                argument.putInt("resource_arg_2", gameId);
                argument.putInt("resource_arg_3", nextAnimation);
                argument.putInt("resource_arg_4", 3);
                argument.putInt("resource_arg_5", month);

                DownloadWaitFragment downloadWaitFragment = new DownloadWaitFragment();
                downloadWaitFragment.setProgressRanges(items);
                showFragment(appId, fragmentTransaction, downloadWaitFragment, argument, gameId, false);
                return;
            }
        }

        // nextGameID is the following round's id, or 0 on the last round. Example: rounds
        // [201,202] give 202 at index 0 and 0 at index 1. The toolbar's last flag is true only
        // when the id differs from the stored gameId.
        if (indexGame > -1) {
            if (indexGame + 1 < games.size()) {
                argument.putInt("nextGameID", games.get(indexGame + 1).getGameId());
            } else {
                argument.putInt("nextGameID", 0);
            }

            argument.putInt("indexGame", indexGame);

            argument.putString("TitleGame", games.get(indexGame).getTitle());
            argument.putInt("CircleGameID", games.get(indexGame).getCircleId());

            argument.putParcelable("ListWords", new WordListParcel(games.get(indexGame).getWords()));

            updateToolbar(appId, gameId, games.get(indexGame).getTitle(), gameId != this.gameId);
        } else {
            // Without a round index the screen gets the whole word list and the current circle id.
            argument.putInt("indexGame", 0);
            argument.putInt("CircleGameID", circleGameId);
            argument.putParcelable("ListWords", new WordListParcel(wordIds));
        }

        // This wait screen gets only three arguments, with no mode or course id, and no progress
        // ranges.
        if (gameId != 23 && !canPlayOffline() && reviewType != 111) {
            updateToolbar(appId, 100, getResources().getString(R.string.downloading_wait_message_1), true);

            argument.putInt("resource_arg_1", appId);
            argument.putInt("resource_arg_2", gameId);
            argument.putInt("resource_arg_3", nextAnimation);

            DownloadWaitFragment downloadWaitFragment = new DownloadWaitFragment();
            showFragment(appId, fragmentTransaction, downloadWaitFragment, argument, gameId, false);
            return;
        }

        // Runs when there is no review module. The streak and goal flags are worked out at most
        // once per end screen: the timer is stopped, the stored duration plus in-app time is
        // compared with the goal, and the in-app time is then added to the store and the timer
        // restarted so it is not counted again.
        if (!AppUtils.hasReviewModule()) {
            if (gameId == 24 && !streakShown && !goalShown) {
                pauseTimer();
                StreakTask streakTask = new StreakTask();
                long streakTime = streakTask.getDuration(this, userId, AppUtils.getLatestTime());

                if (streakTime == 0 && AppPreferences.isStreakTimeChanged(this)) {
                    streakShown = true;
                }

                streakTime += getInAppDuration();
                // The goal mode value is treated as minutes and turned into milliseconds: 5 gives
                // 300000. A stored 200000 plus 120000 in-app gives 320000, which meets the goal if
                // the goal preference has changed.
                long goalTime = gameConfig.resolveGameMode(this) * 1000L * 60L;

                if (!goalShown && AppPreferences.isGoalTimeChanged(this) && streakTime >= goalTime) {
                    goalShown = true;
                }

                if (getInAppDuration() > 0) {
                    streakTask.addDuration(this, userId, getInAppDuration());
                    resetInAppTimer();
                }
            }

            argument.putInt("gameType", gameType);
            argument.putBoolean("showStreak", streakShown);
            argument.putBoolean("showGoal", goalShown);

            // adjustEndGameType changes only id 24, so the redirect screens below can replace the
            // normal end screen.
            if (gameType != 13) {
                gameId = adjustEndGameType(appId, gameId);
            }
        }

        // copy used by the asynchronous load callbacks below
        final int nextGameId = gameId;

        // The chooser resets the question counter and the reward counts; titles and direction are
        // passed only when the intent has extras.
        if (gameId == 23) {
            currentWpIndex = 0;
            resetLocalCounts();
            updateToolbar(appId, gameId, getResources().getString(R.string.choose_game_title), true);

            if (getIntent() != null && getIntent().getExtras() != null) {
                argument.putInt("AppID", appId);
                argument.putString("TopicTitleGame", topicTitle);
                argument.putString("SubtopicTitleGame", subtopicTitle);

                argument.putInt("direction", nextAnimation);
                argument.putParcelable("ListWords", new WordListParcel(wordIds));
            }
            showFragment(appId, fragmentTransaction, new ChooseGamesCircleFragment(), argument, gameId, true);
            return;
        } else if (gameId == 24) {
            lastReviewIndex = 0;
            currentWpIndex = 0;

            // A review run that ends its vocabulary circle goes back to the chooser through
            // loadGames instead of showing an end screen.
            if (isReviewGame() && (circleGameId == 201 || circleGameId == 301)) {
                openFragment(23, 1);
                return;
            }

            // Event type 3 reaches onMessageEvent, which hides the keyboard before the end screen
            // appears.
            EventBus.getDefault().post(new GameEvent(3));
            new StringBuilder().append(gameType).append(" ").append(circleGameId).append(" ").append(gameId);
            String title = gameType == 9 && !handsFreeMode
                    ? getResources().getString(R.string.end_game_title_review) : getResources().getString(R.string.end_game_title);
            updateToolbar(appId, 24, title, true);
            levelFrOpened = false;

            if (gameType == 10 && favoriteType == 11) {
                currentFragment = new FavoriteEndGameFragment();
            } else if (gameType == 13) {
                currentFragment = new ChallengeEndGameFragment();
            } else {
                currentFragment = new EndGameFragment();
            }

            if (gameType != 13) {
                final ArrayList<AnswerItem> correct = collectAnswers(true);
                final ArrayList<AnswerItem> wrong = collectAnswers(false);
                // Correct words are the correct answers minus any id also answered wrong; wrong
                // words are all wrong answers de-duplicated, and the two counts are these lists'
                // sizes.
                final ArrayList<AnswerItem> accurateAnswers = subtractWordLists(correct, wrong, true);
                final ArrayList<AnswerItem> accurateWrongQuestions = subtractWordLists(correct, wrong, false);

                argument.putInt("CircleGameID", circleGameId);
                argument.putSerializable("listCorrectWords", new WordListHolder(accurateAnswers));
                argument.putSerializable("listWrongWords", new WordListHolder(accurateWrongQuestions));
                argument.putInt("correctAnswers", accurateAnswers.size());
                argument.putInt("wrongAnswers", accurateWrongQuestions.size());
                argument.putInt("localFlowers", getFlowers());
                argument.putInt("localBees", getBees());
                argument.putSerializable("gameResultSessionList", new GameResultSessionList(new ArrayList<>(sessionResults)));
                argument.putFloat("currentSubtopicProgress", subtopicProgress);

                argument.putParcelable("ListWords", new WordListParcel(wordIds));
                // gameId is stored before the commit because the fragment's tag is built from
                // this.gameId.
                this.gameId = gameId;
                new StringBuilder().append("localFlowers: ").append(getFlowers()).append(" ").append(getBees());

                // The ProgressTask gets its own copy, so clearing the session right after does not
                // empty its input. It is skipped for reviewType 8 or when the review module
                // exists, but the session is cleared either way.
                if (sessionResults != null && !sessionResults.isEmpty()) {
                    if (reviewType != 8 && !AppUtils.hasReviewModule()) {
                        new ProgressTask(this, userId, new ArrayList<GameItem>(sessionResults), gameType, favoriteParent, favoriteTable).execute();
                    }

                    sessionResults.clear();
                    resetLocalCounts();
                }
            }

            currentFragment.setArguments(argument);
            // This commit does not go through showFragment, so it updates no hints and leaves
            // circleGameId unchanged.
            fragmentTransaction.replace(R.id.mainContentFragments, currentFragment, "game_" + this.gameId).commitAllowingStateLoss();
            return;
        } else if (gameId == 29) {
            updateToolbar(appId, gameId, getResources().getString(R.string.end_game_title), true);
            argument.putInt("SubtopicID", subtopicId);
            showFragment(appId, fragmentTransaction, new SubtopicEndGameFragment(), argument, gameId, true);
            return;
        } else if (gameId == 30) {
            argument.putInt("AppID", appId);
            updateToolbar(appId, gameId, getResources().getString(R.string.str_ga_ti), true);
            showFragment(appId, fragmentTransaction, new StreakEndGameFragment(), argument, gameId, true);
            return;
        } else if (gameId == 31) {
            updateToolbar(appId, gameId, getResources().getString(R.string.dg_ga_ti), true);
            showFragment(appId, fragmentTransaction, new EndGameGoalFragment(), argument, gameId, true);
            return;
        } else if (gameId == 27) {
            updateToolbar(appId, gameId, "", true);
            argument.putInt("AppID", appId);
            argument.putInt("CircleGameID", circleGameId);
            showFragment(appId, fragmentTransaction, new EndGameLevelsFragment(), argument, gameId, true);
            return;
        }

        // Each game id maps to its fragment; 216 and 312 open no fragment here but rebuild the
        // rounds through loadGames, which then opens the first round. Ids not listed open nothing.
        switch (gameId) {
            case 201:
            case 301: {
                CircleGameFragment wordFragment = new VocabularyFragment();

                // In hands-free mode the vocabulary fragment gets hands-free play and the activity
                // connects to the media service.
                if (reviewType == 111) {
                    connectMediaBrowser();
                    wordFragment.enableHandsFree();
                }

                showFragment(appId, fragmentTransaction, wordFragment, argument, gameId, true);
                break;
            }

            case 28:
                updateToolbar(appId, gameId, getResources().getString(R.string.end_game_title), true);
                showFragment(appId, fragmentTransaction, new EndGameFlowersFragment(), argument, gameId, true);
                break;

            case 202:
                showFragment(appId, fragmentTransaction, new WriteWordFragment(), argument, gameId, true);
                break;

            case 208:
            case 302:
                showFragment(appId, fragmentTransaction, new ListenAndChooseFragment(), argument, gameId, true);
                break;

            case 212:
                showFragment(appId, fragmentTransaction, new ChooseArticleFragment(), argument, gameId, true);
                break;

            case 213:
                showFragment(appId, fragmentTransaction, new FindImageFragment(), argument, gameId, true);
                break;

            case 214:
            case 303:
                showFragment(appId, fragmentTransaction, new WordChooseFragment(), argument, gameId, true);
                break;

            case 216:
                loadGames(216, 1);
                break;

            case 217:
                showFragment(appId, fragmentTransaction, new ListenAndWriteFragment(), argument, gameId, true);
                break;

            case 218:
                showFragment(appId, fragmentTransaction, new WriteWordFragment2(), argument, gameId, true);
                break;

            case 219:
                showFragment(appId, fragmentTransaction, new TrueOrFalseArticleFragment(), argument, gameId, true);
                break;

            case 305:
                showFragment(appId, fragmentTransaction, new TranslateListenFragment(), argument, gameId, true);
                break;

            case 306: {
                // Any earlier load is cancelled first. With 100 or more words, a progress dialog
                // is set to appear after 500 ms and the phrases load in the background, the
                // callback showing the fragment with the same transaction; with fewer, for example
                // 40, the phrases are read at once.
                AsyncTask task = loadTask;
                if (task != null) task.cancel(true);

                loadTask = new GameDataLoadTask(this, appId, gameType, userId, userLanguage,
                        topicId, subtopicId, gameConfig, wordIds);

                if (wordIds.size() >= 100) {
                    DelayedProgressDialog progressDialog = new DelayedProgressDialog();
                    progressDialog.showDelayed(this, 500L);

                    loadTask = new GameDataLoadTask(this, appId, gameType, userId, userLanguage,
                            topicId, subtopicId, gameConfig, wordIds);

                    loadTask.setCallback(new GameDataLoadTask.Callback() {
                        @Override
                        public void onDataLoaded(GameDataBundle bundle) {
                            progressDialog.dismiss();
                            argument.putParcelable("dataList", new PhraseListParcel(bundle.getPhraseItems()));

                            showFragmentFor(wpActivity.this, appId, fragmentTransaction, new CompletePhraseFragment(), argument, nextGameId, true);
                        }
                    });

                    loadTask.execute(gameId);
                } else {
                    argument.putParcelable("dataList", new PhraseListParcel(loadTask.getGames()));
                    showFragment(appId, fragmentTransaction, new CompletePhraseFragment(), argument, gameId, true);
                }
                break;
            }

            case 307:
                showFragment(appId, fragmentTransaction, new ArrangePhrasesFragment(), argument, gameId, true);
                break;

            case 308:
                showFragment(appId, fragmentTransaction, new MakePhrasesFragment(), argument, gameId, true);
                break;

            case 309:
                showFragment(appId, fragmentTransaction, new FindMistakePhrasesFragment(), argument, gameId, true);
                break;

            case 310:
                showFragment(appId, fragmentTransaction, new ListenPhrasesFragment(), argument, gameId, true);
                break;

            case 311:
                showFragment(appId, fragmentTransaction, new ListenAndWritePhrasesFragment(), argument, gameId, true);
                break;

            case 312:
                loadGames(312, 1);
                break;

            case 209:
            case 304: {
                // Same pattern as the phrase game, but the match items go to the fragment under
                // allListWords; a list of 100 words or more loads in the background.
                AsyncTask task = loadTask;
                if (task != null) task.cancel(true);

                loadTask = new GameDataLoadTask(this, appId, gameType, userId, userLanguage,
                        topicId, subtopicId, gameConfig, wordIds);

                if (wordIds.size() >= 100) {
                    DelayedProgressDialog progressDialog = new DelayedProgressDialog();
                    progressDialog.showDelayed(this, 500L);

                    loadTask = new GameDataLoadTask(this, appId, gameType, userId, userLanguage,
                            topicId, subtopicId, gameConfig, wordIds);

                    loadTask.setCallback(new GameDataLoadTask.Callback() {
                        @Override
                        public void onDataLoaded(GameDataBundle bundle) {
                            progressDialog.dismiss();
                            argument.putParcelable("allListWords", new MatchListParcel(bundle.getMatchItems()));
                            showFragmentFor(wpActivity.this, appId, fragmentTransaction, new CalvoTixFragment(), argument, nextGameId, true);
                        }
                    });

                    loadTask.execute(gameId);
                } else {
                    argument.putParcelable("allListWords", new MatchListParcel(loadTask.getMatchItems()));
                    showFragment(appId, fragmentTransaction, new CalvoTixFragment(), argument, gameId, true);
                }
                break;
            }

            case 34:
                updateToolbar(appId, gameId, getResources().getString(R.string.e_g_fa_sh), true);
                // The fragment gets the count reported before, and sessionFavCount then takes the
                // new count so the same favourites do not open this screen again.
                argument.putInt("curSesFavCount", sessionFavCount);

                showFragment(appId, fragmentTransaction, new EndGameFavoriteFragment(), argument, gameId, true);
                sessionFavCount = favCount;
                break;

            case 32:
                updateToolbar(appId, gameId, getResources().getString(R.string.str_in_ti), true);
                showFragment(appId, fragmentTransaction, new EndGameInviteFragment(), argument, gameId, true);
                break;

            case 33:
                updateToolbar(appId, gameId, getResources().getString(R.string.e_g_r_ti), true);
                showFragment(appId, fragmentTransaction, new EndGameRateFragment(), argument, gameId, true);
                break;

            case 35:
                argument.putInt("AppID", appId);
                updateToolbar(appId, gameId, getResources().getString(R.string.eg_20k_t), true);
                showFragment(appId, fragmentTransaction, new EndGame20kFragment(), argument, gameId, true);
                break;

            case 36:
                updateToolbar(appId, gameId, getResources().getString(R.string.w_c_g_t), true);
                showFragment(appId, fragmentTransaction, new ChallengeGameFragment(), argument, gameId, true);
                break;
        }
    }

    /**
     * Only id 24 is redirected. Each check needs the id to still be 24, so the first match wins,
     * in this order: levels (27), goal (31), streak (30), invite (32), favourites (34), flowers
     * (28). If goal and streak are both set, the goal screen shows and the streak screen waits for
     * the next end screen.
     */
    public final int adjustEndGameType(int appId, int gameId) {
        if (gameType != 13 && !unlocked) {
            // The levels screen needs the "ch" setting at 0, a vocabulary circle, the
            // end-game-level preference and no levels screen shown yet. The first such session
            // only raises the session counter from 0; later sessions redirect when the remaining
            // count is above 0.
            if (AppPreferences.getSettingInt(this, 0, "ch") == 0 && gameId == 24
                    && !levelFrOpened && (circleGameId == 201 || circleGameId == 301)
                    && AppPreferences.isEndGameLevel(this)) {
                if (AppPreferences.getSessionCount(this, "vocabulary_end_game_premium") > 0) {
                    if (AppUtils.getRemainingCount(this, appId, userId, gameTable) > 0) {
                        gameId = 27;
                        levelFrOpened = true;
                    }
                } else {
                    AppPreferences.incrementSessionCount(this, "vocabulary_end_game_premium");
                }
            }
        }

        if (gameId == 24 && goalShown) {
            gameId = 31;
            goalShown = false;
        }

        if (gameId == 24 && streakShown) {
            gameId = 30;
            streakShown = false;
        }

        if (gameId == 24 && AppPreferences.isEndGameInvite(this)
                && AppPreferences.isEndGameInviteSession(this) && AppUtils.getSdkVersionValue(this) != 0
                && AppUtils.isSubscribed(this)) {
            gameId = 32;
        }

        new StringBuilder().append(circleGameId).append(" ").append(gameId).append(" ").append(AppPreferences.isOfferShown(this));

        // For a vocabulary circle, with the offer shown and a subscription to this course, pending
        // favourites among the current words are counted. Example: 2 reported before and 5 now
        // gives 34.
        if (gameId == 24 && (circleGameId == 201 || circleGameId == 301)
                && AppPreferences.isOfferShown(this) && AppUtils.isSubscribed(this)) {
            if (SubscriptionManager.getInstance(this).isSubscribedTo(AppUtils.getLanguageId2(this))) {
                favCount = 0;
                final FavoritesRepository repository = new FavoritesRepository(this);

                for (WordItem wordItem : wordIds) {
                    if (repository.isItemPending(this, appId, wordItem.getWordId())) favCount++;
                }

                new StringBuilder().append(sessionFavCount).append(" ").append(favCount);

                if (favCount - sessionFavCount > 0) gameId = 34;
            }
        }

        // Only gameType 8 with flowers earned redirects to 28, and only when updateStorageLimit
        // returns true.
        if (gameId == 24 && flowers > 0 && gameType == 8) {
            if (AppUtils.updateStorageLimit(this, unlocked, getFlowers())) {
                gameId = 28;
            }
        }

        return gameId;
    }

    /**
     * gameType 11 finishes at once, setting result 888 only when topicId is 666. Back from the
     * chooser leads to the premium path or raises the ad counter and finishes. Elsewhere,
     * collected rewards bring up the pause dialog, at most one at a time; with none, the activity
     * leaves directly.
     */
    public void handleBackOrExit(int appId, int gameId) {
        new StringBuilder().append(appId).append(" ").append(gameId);

        if (gameType == 11) {
            if (topicId == 666) {
                setResult(888);
            }

            finish();
            return;
        }

        if (gameId == 23) {
            if (isPremiumEligible()) {
                showPremiumAdOrFinish();
            } else {
                AppPreferences.incrementShowAdCount(this);
                finish();
            }
        } else {
            if (hasLocalRewards(gameId)) {
                if (!dialogPauseOpened) showPauseDialog(gameId);
            } else {
                handleExit(appId, gameId);
            }
        }
    }

    /**
     * The session's answers are discarded first, whichever branch follows. A gameType not handled
     * below only loses those answers and stays on screen.
     */
    public final void handleExit(int appId, int gameId) {
        clearSessionResults();

        // In hands-free mode the vocabulary fragment is paused and the activity stays open.
        if (reviewType == 111) {
            if (currentFragment != null && currentFragment instanceof VocabularyFragment) {
                ((VocabularyFragment) currentFragment).pauseForExit();
            }
        } else if (gameType == 8) {
            // For gameType 8 the activity finishes only from a vocabulary game whose subtopic has
            // no progress or no unfinished words; otherwise the current fragment is removed and
            // the chooser opens with the reverse slide. Example: leaving 201 with progress 0.3 and
            // 4 unfinished words returns to the chooser, and leaving 202 always does.
            float[] progressResult = progressHelper.new ProgressUpdater().computeStats(appId, getTopicId(), getSubtopicId(), gameTable);

            boolean noProgress = progressResult[0] <= 0f;
            boolean shouldExit = gameId == 201 || gameId == 301;

            if (!shouldExit || (!noProgress && countUnfinishedWords() != 0)) {
                if (currentFragment != null) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .remove(currentFragment)
                            .commit();
                }

                openFragment(23, -1);
            } else {
                finish();
            }
        } else if (gameType == 10) {
            finish();
        } else if (gameType == 9) {
            if (isReviewGame()) {
                openFragment(23, -1);
            } else {
                finish();
            }
        }
    }

    /**
     * The first action finishes with result 888; the second only closes the dialog.
     */
    public void showExitConfirm() {
        LockedResourcesDialog lockedResourcesDialog = new LockedResourcesDialog(this);
        lockedResourcesDialog.show(true);
        lockedResourcesDialog.setListener(new LockedResourcesDialog.LockedDialogListener() {
            @Override
            public boolean onFirstAction() {
                setResult(888);
                finish();
                return false;
            }

            @Override
            public boolean onSecondAction() {
                return false;
            }
        });
    }

    /**
     * A null or empty list gives 0, which handleExit and initGameState read as all words done.
     */
    public final int countUnfinishedWords() {
        int pending = 0;

        if (wordIds != null && !wordIds.isEmpty()) {
            for (WordItem xItem : wordIds) {
                if (!xItem.isDone()) pending++;
            }
        }

        return pending;
    }

    /**
     * Rounds in category 3 count the words still unfinished, except that for gameType 9 ids 209,
     * 306 and 304 count every word; other rounds count their own words. Example: a category-3
     * round over 10 words with 4 done plus a 5-word round gives 6 + 5 = 11.
     */
    public final int countTotalQuestions() {
        int total = 0;

        for (GameRound round : games) {
            int size;

            if (AppUtils.mapTypeCategory(getAppId(), round.getGameId()) == 3) {
                if (getGameType() != 9 || round.getGameId() != 209 && round.getGameId() != 306 && round.getGameId() != 304) {
                    for (WordItem wordItem : wordIds) {
                        if (!wordItem.isDone()) total++;
                    }
                    continue;
                }
                size = wordIds.size();
            } else {
                size = round.getWords().size();
            }

            total += size;
        }

        return total;
    }

    /**
     * Placement questions come from PlacementTest: it supplies the app id, the game id and the
     * words to query. The fragment gets only the word list, always with the forward slide, and an
     * id not in the switch opens nothing.
     */
    public void openGameByType() {
        reviewAppId = PlacementTest.getInstance(this).getChoiceCount();
        final int nextGameID = PlacementTest.getInstance(this).getCurrentId();

        wordIds = wordLoader.queryByIds(reviewAppId, PlacementTest.getInstance(this).pickWord(reviewAppId));
        Bundle argument = new Bundle();
        argument.putParcelable("ListWords", new WordListParcel(wordIds));

        updateToolbar(reviewAppId, nextGameID, AppUtils.getNameById(this, reviewAppId, nextGameID), true);
        FragmentTransaction fragmentTransaction;
        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(AppUtils.isRtl(wpActivity.this) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, AppUtils.isRtl(wpActivity.this) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);

        switch (nextGameID) {
            case 201:
            case 301:
                showFragment(reviewAppId, fragmentTransaction, new VocabularyFragment(), argument, nextGameID, true);
                break;
            case 202:
                showFragment(reviewAppId, fragmentTransaction, new WriteWordFragment(), argument, nextGameID, true);
                break;
            case 208:
            case 302:
                showFragment(reviewAppId, fragmentTransaction, new ListenAndChooseFragment(), argument, nextGameID, true);
                break;
            case 209:
            case 304:
                showFragment(reviewAppId, fragmentTransaction, new CalvoTixFragment(), argument, nextGameID, true);
                break;
            case 212:
                showFragment(reviewAppId, fragmentTransaction, new ChooseArticleFragment(), argument, nextGameID, true);
                break;
            case 213:
                showFragment(reviewAppId, fragmentTransaction, new FindImageFragment(), argument, nextGameID, true);
                break;
            case 214:
            case 303:
                showFragment(reviewAppId, fragmentTransaction, new WordChooseFragment(), argument, nextGameID, true);
                break;
            case 305:
                showFragment(reviewAppId, fragmentTransaction, new TranslateListenFragment(), argument, nextGameID, true);
                break;
            case 306:
                showFragment(reviewAppId, fragmentTransaction, new CompletePhraseFragment(), argument, nextGameID, true);
                break;
            case 307:
                showFragment(reviewAppId, fragmentTransaction, new ArrangePhrasesFragment(), argument, nextGameID, true);
                break;
            case 308:
                showFragment(reviewAppId, fragmentTransaction, new MakePhrasesFragment(), argument, nextGameID, true);
                break;
            case 309:
                showFragment(reviewAppId, fragmentTransaction, new FindMistakePhrasesFragment(), argument, nextGameID, true);
                break;
            case 310:
                showFragment(reviewAppId, fragmentTransaction, new ListenPhrasesFragment(), argument, nextGameID, true);
                break;
            case 311:
                showFragment(reviewAppId, fragmentTransaction, new ListenAndWritePhrasesFragment(), argument, nextGameID, true);
                break;
        }
    }

    /**
     * Opens a screen by rebuilding the rounds through loadGames, so an id with rounds starts at
     * its first round, not at the id itself.
     */
    public void openFragment(final int gameId, int nextAnimation) {
        new StringBuilder().append(circleGameId).append(" openFragment: ").append(gameId).append("");
        loadGames(gameId, nextAnimation);
    }

    /**
     * The dashboard position moves before the new loader is built, because the loader reads topic
     * and subtopic when it is constructed; initGameState then picks the first screen for the new
     * words.
     */
    public void reloadWordList() {
        if (dashboardList != null) {
            seekToUnfinishedWord(reviewAppId);
            if (sessionResults != null) sessionResults.clear();
            resetLocalCounts();

            if (gameType == 8) {
                if (progressHelper != null) {
                    float[] results = progressHelper.new ProgressUpdater().computeStats(reviewAppId, topicId, subtopicId, gameTable);
                    subtopicProgress = results[1] + results[2];
                }
            }
        }

        wordLoader = new QuestionLoadTask(this, gameType, userId, userLanguage, gameTable, topicId, subtopicId, gameConfig);
        wordIds = wordLoader.queryAll(reviewAppId);
        initGameState();
    }

    /**
     * Scans forward from the stored position. In the current topic only items after the one whose
     * id is subtopicId qualify, and in later topics every item does. Items with id -146 are
     * skipped. The first item with mastered plus pending below 1 becomes current: 0.6 + 0.2 = 0.8
     * is chosen, 0.7 + 0.3 = 1.0 is passed over.
     */
    public final void seekToUnfinishedWord(int appId) {
        boolean found = false;

        if (dashboardList != null && !dashboardList.isEmpty()) {
            for (int topicIndex = this.topicIndex; topicIndex < dashboardList.size(); topicIndex++) {
                DashboardTopic dashboardTopic = dashboardList.get(topicIndex);

                if (dashboardTopic.getRows() != null) {
                    boolean pastCurrentSubtopic = false;

                    for (int subtopicIndex = topicIndex == this.topicIndex ? this.subtopicIndex : 0; subtopicIndex < dashboardTopic.getRows().size(); subtopicIndex++) {
                        ItemRow itemRow = dashboardTopic.getRows().get(subtopicIndex);

                        for (int itemRowIndex = topicIndex == this.topicIndex && subtopicIndex == this.subtopicIndex ? subtopicRowIndex : 0; itemRowIndex < itemRow.getItems().size(); itemRowIndex++) {
                            ItemModel itemModel = itemRow.getItems().get(itemRowIndex);

                            if (itemModel.getId() == -146) continue;

                            // In the current topic only items after the one matching subtopicId
                            // qualify; pastCurrentSubtopic turns true when that item is passed.
                            if (topicIndex == this.topicIndex) {
                                if (itemModel.getId() == subtopicId) {
                                    pastCurrentSubtopic = true;
                                } else if (pastCurrentSubtopic) {
                                    float progress = itemModel.getProgress().getMastered() + itemModel.getProgress().getPending();

                                    new StringBuilder().append("1. ").append(dashboardTopic.getTitle()).append(" ").append(itemModel.getTitle())
                                            .append(" ").append(progress).append(" ").append(itemModel.getProgress().getPending());
                                    if (progress < 1.0f) {
                                        topicId = dashboardTopic.getId();
                                        subtopicId = itemModel.getId();

                                        topicTitle = dashboardTopic.getTitle();
                                        subtopicTitle = itemModel.getTitle();

                                        this.topicIndex = topicIndex;
                                        this.subtopicIndex = subtopicIndex;
                                        this.subtopicRowIndex = itemRowIndex;

                                        found = true;

                                        // This break ends only the item loop; the found checks
                                        // below end the row and topic loops.
                                        break;
                                    }
                                }
                            } else {
                                float progress = itemModel.getProgress().getMastered() + itemModel.getProgress().getPending();

                                new StringBuilder().append("2. ").append(dashboardTopic.getTitle()).append(" ").append(itemModel.getTitle())
                                        .append(" ").append(progress).append(" ").append(itemModel.getProgress().getPending());
                                if (progress < 1.0f) {
                                    topicId = dashboardTopic.getId();
                                    subtopicId = itemModel.getId();

                                    topicTitle = dashboardTopic.getTitle();
                                    subtopicTitle = itemModel.getTitle();

                                    this.topicIndex = topicIndex;
                                    this.subtopicIndex = subtopicIndex;
                                    this.subtopicRowIndex = itemRowIndex;

                                    found = true;
                                    pastCurrentSubtopic = true;

                                    break;
                                }
                            }
                        }

                        if (found) {
                            break;
                        }
                    }
                }
                if (found) {
                    break;
                }
            }

            // With nothing unfinished, the first item of the first row of the first topic becomes
            // current.
            if (!found) {
                this.topicIndex = 0;
                this.subtopicIndex = 0;
                this.subtopicRowIndex = 0;

                topicId = dashboardList.get(topicIndex).getId();
                subtopicId = dashboardList.get(topicIndex).getRows().get(subtopicIndex).getItems().get(subtopicRowIndex).getId();

                topicTitle = dashboardList.get(topicIndex).getTitle();
                subtopicTitle = dashboardList.get(topicIndex).getRows().get(subtopicIndex).getItems().get(subtopicRowIndex).getTitle();
            }

            ScreenTracker tracker = new ScreenTracker();
            tracker.setScreenName(this, appId == 2 ? "Vocabulary Game - Words" : "Vocabulary Game - Phrases");
        }
    }

    /**
     * Whatever its name, the result is the id list stored for favoriteTable, parsed into ints and
     * passed to buildGames.
     */
    public final int[] getBackgroundColors() {
        return IdListParser.parse(AppPreferences.getFavoriteGames(this, favoriteTable));
    }

    /**
     * Any earlier connection is dropped first, so only one browser is connected. Once connected, a
     * media controller built from the session token is set on the activity, and exceptions while
     * doing so are caught and ignored.
     */
    public final void connectMediaBrowser() {
        if (mediaBrowser != null) mediaBrowser.disconnect();
        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MediaPlayerService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        try {
                            MediaControllerCompat mediaController =
                                    new MediaControllerCompat(wpActivity.this, getMediaBrowser(wpActivity.this).getSessionToken());

                            MediaControllerCompat.setMediaController(wpActivity.this, mediaController);
                        } catch (RuntimeException e) {
                        }
                    }

                    @Override
                    public void onConnectionSuspended() {
                    }

                    @Override
                    public void onConnectionFailed() {
                    }
                }, null);

        mediaBrowser.connect();
    }

    public static MediaBrowserCompat getMediaBrowser(wpActivity wpActivity) {
        return wpActivity.mediaBrowser;
    }

    /**
     * The static helpers let the anonymous callbacks above reach the activity's instance methods.
     */
    public static void showFragmentFor(wpActivity wpActivity, int mListId, FragmentTransaction fragTransaction,
                                       Fragment wordFragment, Bundle argument, int nextGameID, Boolean updateHints) {
        wpActivity.showFragment(mListId, fragTransaction, wordFragment, argument, nextGameID, updateHints);
    }

    public static void exitGameFor(wpActivity wpActivity, int mListId, int nextGameID) {
        wpActivity.handleExit(mListId, nextGameID);
    }

    public static void showKeyboardFor(wpActivity wpActivity, SmartEditText editText) {
        wpActivity.showSoftKeyboard(editText);
    }

    /**
     * Nothing happens if the activity is finishing, the fragment is already added or the
     * transaction is null. For gameType 9 and 10 the shown id also becomes circleGameId. Event
     * type 3, which hides the keyboard, is posted only for ids that are not flagged codes, the
     * ones showSoftKeyboard serves. Hints use circleGameId when it is 216 or 312, so those games
     * keep one hint id across their rounds.
     */
    public final void showFragment(int mListId, FragmentTransaction fragTransaction,
                                   Fragment wordFragment, Bundle argument, int nextGameID, Boolean updateHints) {
        if (!isFinishing() && !wordFragment.isAdded() && fragTransaction != null) {
            currentFragment = wordFragment;
            wordFragment.setArguments(argument);
            gameId = nextGameID;
            if (gameType == 9 || gameType == 10) {
                circleGameId = nextGameID;
            }
            fragTransaction.replace(R.id.mainContentFragments, currentFragment, "game_" + gameId).commitAllowingStateLoss();

            if (!AppUtils.isFlaggedCode(nextGameID)) {
                EventBus.getDefault().post(new GameEvent(3));
            }

            if (updateHints) {
                updateHints(mListId, circleGameId == 216 || circleGameId == 312
                        ? circleGameId : gameId, false, false);
            }
        }
    }

    /**
     * Acts only for flagged game ids. A non-null argument replaces the stored edit text, and null
     * reuses the last one; the keyboard opens only if that view takes focus.
     */
    public final void showSoftKeyboard(SmartEditText editText) {
        new StringBuilder().append("showSoftKeyboard ").append(editText == null).append(" ").append(gameId);

        if (AppUtils.isFlaggedCode(gameId)) {
            if (editText != null) this.editText = editText;

            if (this.editText != null && this.editText.requestFocus()) {
                InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imgr != null) imgr.showSoftInput(this.editText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Hides the keyboard only in input mode 1, using the content view's window token.
     */
    public final void hideKeyboard() {
        if (gameConfig.getInputMode() == 1) {
            View decorView = findViewById(android.R.id.content);
            if (decorView != null) {
                InputMethodManager imgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imgr != null) imgr.hideSoftInputFromWindow(decorView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }

    /**
     * Flowers are element 0 of the resolved action and bees element 1; gameType 10 earns no
     * flowers. Placement answers are also passed to PlacementTest.
     */
    public void recordAnswer(int appId, int indexGame, int circleId, int gameId, int wordId, String text, int rAnswer) {
        int[] result = AppUtils.resolveKeyAction(this, appId, circleId, gameId, wordId, text, rAnswer);
        int flowers = gameType != 10 ? result[0] : 0;
        int bees = result[1];

        if (gameType == 11) {
            PlacementTest.getInstance(this).recordAnswer(appId, wordId, rAnswer);
        }

        new StringBuilder().append(flowers).append(" ").append(bees).append(" indexGame:").append(indexGame).append(" rAnswer: ")
                .append(rAnswer).append(" ").append(circleId).append(" ").append(gameId).append(" ").append(wordId);

        if (sessionResults == null) sessionResults = new ArrayList<>();
        if (allResults == null) allResults = new ArrayList<>();

        // In the vocabulary games, an answer with indexGame -2 for a word not yet correct in this
        // session pays out and is recorded with the last flag true; any other answer is recorded
        // with false and no reward, unless isNotYetAnswered rules it out.
        if (gameId == 201 || gameId == 301) {
            if (indexGame == -2 && !isWordCompleted(wordId)) {
                addFlowers(flowers);
                addBeesChecked(bees);
                updateHints(appId, gameId, true, false);
                recordResult(new GameItem(appId, topicId, subtopicId, circleId, gameId, wordId, text, rAnswer, true));
            } else {
                if (isNotYetAnswered(wordId, rAnswer)) {
                    recordResult(new GameItem(appId, topicId, subtopicId, circleId, gameId, wordId, text, rAnswer, false));
                }
            }
        } else {
            recordResult(new GameItem(appId, topicId, subtopicId, circleId, gameId, wordId, text, rAnswer, true));
            addFlowers(flowers);
            addBeesChecked(bees);
            updateHints(appId, gameId, true, false);
        }
    }

    /**
     * The first entry for a word is kept and later ones are ignored, so a correction does not
     * replace it. Example: word 7 answered wrong and then right stays wrong, and collectAnswers
     * lists it as wrong. For circles 216 and 312 the session check ignores game type, so a word
     * counts once across all their rounds.
     */
    public final void recordResult(GameItem item) {
        boolean found = false;

        if (allResults.isEmpty()) {
            allResults.add(item);
        } else {
            for (int i = 0; i < allResults.size(); i++) {
                if (allResults.get(i).getAppId() == item.getAppId() && allResults.get(i).getGameType() == item.getGameType() && allResults.get(i).getWordId() == item.getWordId()) {
                    found = true;
                }
            }

            if (!found) allResults.add(item);
        }

        if (!sessionResults.isEmpty()) {
            boolean foundInSession = false;

            for (int i = 0; i < sessionResults.size(); i++) {
                if (circleGameId == 216 || circleGameId == 312) {
                    if (sessionResults.get(i).getAppId() == item.getAppId() && sessionResults.get(i).getWordId() == item.getWordId()) {
                        foundInSession = true;
                    }
                } else if (sessionResults.get(i).getAppId() == item.getAppId() && sessionResults.get(i).getGameType() == item.getGameType() && sessionResults.get(i).getWordId() == item.getWordId()) {
                    foundInSession = true;
                }
            }

            new StringBuilder().append(foundInSession).append(" ").append(item.getText());
            if (!foundInSession) sessionResults.add(item);
        } else {
            item.getText();
            sessionResults.add(item);
        }
    }

    /**
     * countUpdate is the index of the finished round. With 3 rounds, 1 leads to index 2 and 2
     * leads to -1, the end screen. Placement runs ask PlacementTest for the next question, and
     * when it has none the test is disabled for the course and the result is shown. The return
     * value is always false.
     */
    public boolean advanceToNext(int reviewID, int countUpdate, ArrayList<Integer> listGamesRound, ArrayList<Integer> listSubGames, boolean update) {
        if (gameType == 11) {
            if (PlacementTest.getInstance(this).advance()) {
                openGameByType();
            } else {
                AppPreferences.disablePlacementTestForCourse(this, AppUtils.getLanguageId2(this));
                showPlacementResult();
            }
        } else {
            loadGameAt(countUpdate >= games.size() - 1 ? -1 : countUpdate + 1, update);
        }

        return false;
    }

    /**
     * Coming from topic 666, the toolbar is hidden and the result screen is told it follows the
     * splash.
     */
    public final void showPlacementResult() {
        if (topicId == 666 && toolbarContainer != null) {
            toolbarContainer.setVisibility(View.GONE);
        }

        Bundle args = new Bundle();
        args.putBoolean("splash", topicId == 666);

        Fragment fragment = new PlacementResultFragment();
        fragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.mainContentFragments, fragment, "placement_result_fragment_tag")
                .commit();
    }

    /**
     * The wait screen's download is done: the game it stood for opens.
     */
    public void onLessonDownloaded(int gameId, int nextAnimation) {
        loadGames(gameId, nextAnimation);
    }

    /**
     * The placement test's resources are there: its first question opens.
     */
    public void onPlacementDownloaded() {
        openGameByType();
    }

    /**
     * The selected game becomes the circle before the rounds are built, so loadGames and
     * showFragment see the new id.
     */
    public void onCircleGameSelected(int gameId, int nextAnimation) {
        lastReviewIndex = 0;
        circleGameId = gameId;
        new StringBuilder().append("onCircleGameSelected: ").append(circleGameId);
        loadGames(gameId, nextAnimation);
    }

    /**
     * Status 5 becomes 4 when mode or display mode is 1 and 3 otherwise; status 3 becomes 0 under
     * those same conditions; any other status is returned unchanged.
     */
    @Override
    public Integer getChoice(int defChoice) {
        int status = AppUtils.getDescriptorStatus(this, defChoice, userId);

        if (status == 5) {
            status = gameConfig.getMode() == 1 || gameConfig.getDisplayMode(this) == 1 ? 4 : 3;
        } else {
            if (status == 3 && (gameConfig.getMode() == 1 || gameConfig.getDisplayMode(this) == 1)) {
                status = 0;
            }
        }

        return status;
    }

    /**
     * Progress is index divided by size as a float: 3 of 12 gives 0.25. A size of 0 gives
     * infinity, or NaN when index is also 0.
     */
    public void updateGameProgress(int appId, int gameId, int size, int index, boolean animating) {
        float progress = (float) index / size;
        new StringBuilder().append("size: ").append(size).append(" index: ").append(index).append(" progress: ").append(progress);
        updateProgressBar(appId, animating, progress);
    }

    /**
     * The total is counted again on every call, so words finished since the last call lower the
     * denominator.
     */
    public void incrementProgress(int appId, int gameId, boolean animating) {
        currentWpIndex++;
        updateGameProgress(appId, gameId, countTotalQuestions(), currentWpIndex, animating);
    }

    /**
     * The load is cancelled and the bus dropped before the fragment is removed, so no callback or
     * event reaches a screen that is being torn down. The media browser is disconnected after
     * super.onDestroy.
     */
    @Override
    public void onDestroy() {
        AsyncTask task = loadTask;
        if (task != null) {
            task.cancel(true);
        }

        EventBus.getDefault().unregister(this);

        if (currentFragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(currentFragment)
                    .commitAllowingStateLoss();
        }

        super.onDestroy();

        if (mediaBrowser != null) {
            mediaBrowser.disconnect();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The check is needed because EventBus throws when the same subscriber is registered
        // twice, and onStart runs again after every stop.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Type 2 shows the keyboard for the event's text field, 3 hides it, 1 is back with the event's
     * index as game id, and 5 finishes; other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(GameEvent event) {
        if (event != null) {
            new StringBuilder().append(event.getType()).append("");

            switch (event.getType()) {
                case 2:
                    showSoftKeyboard(event.getText());
                    break;
                case 3:
                    hideKeyboard();
                    break;
                case 1:
                    handleBackOrExit(reviewAppId, event.getIndex());
                    break;
                case 5:
                    finish();
                    break;
            }
        }
    }

    /**
     * The loader and progress helper are built right after super.onCreate. A saved state restores
     * the lists, positions and flags and puts the saved fragment back in the container under the
     * same tag. A fresh start opens the placement flow for gameType 11 and otherwise calls
     * initGameState. The performance trace covers the whole method.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Trace myTrace = FirebasePerformance.startTrace("wpActivity");
        super.onCreate(savedInstanceState);

        wordLoader = new QuestionLoadTask(this, gameType, userId, userLanguage, gameTable, topicId, subtopicId, gameConfig);
        progressHelper = new ProgressTask(this, userId);

        if (gameType == 8) {
            float[] results = progressHelper.new ProgressUpdater().computeStats(reviewAppId, topicId, subtopicId, gameTable);
            subtopicProgress = results[1] + results[2];
        }

        if (savedInstanceState != null) {
            GameRoundListParcel serAllGames = savedInstanceState.getParcelable("listGames");
            if (serAllGames != null) games = serAllGames.getRounds();
            GameResultSessionList serListResultsSession = (GameResultSessionList) savedInstanceState.getSerializable("gameResultSessionList");
            if (serListResultsSession != null) sessionResults = serListResultsSession.getItems();
            GameResultSessionList serListResultsAll = (GameResultSessionList) savedInstanceState.getSerializable("gameResultAllList");
            if (serListResultsAll != null) allResults = serListResultsAll.getItems();

            topicIndex = savedInstanceState.getInt("topicPosition");
            subtopicIndex = savedInstanceState.getInt("subtopicPosition");
            subtopicRowIndex = savedInstanceState.getInt("subtopicRowPosition");

            DashboardListParcel serListDashboard = savedInstanceState.getParcelable("wpDashboardListData");
            if (serListDashboard != null) dashboardList = serListDashboard.getItems();

            levelFrOpened = savedInstanceState.getBoolean("levFrOpened", false);
            gameId = savedInstanceState.getInt("GameID");
            dialogPauseOpened = savedInstanceState.getBoolean("dialogPauseOpened");
            inAppDuration = savedInstanceState.getLong("inAppDuration", 0L);
            final FragmentManager fm = getSupportFragmentManager();
            currentFragment = fm.getFragment(savedInstanceState, "game_" + gameId);
            streakShown = savedInstanceState.getBoolean("showStreak", false);
            goalShown = savedInstanceState.getBoolean("showGoal", goalShown);
            sessionFavCount = savedInstanceState.getInt("curSesFavCount", 0);
            lastReviewIndex = savedInstanceState.getInt("lastReviewIndex", 0);
            currentWpIndex = savedInstanceState.getInt("currentWpIndex", 0);

            WordListParcel serAllWords = savedInstanceState.getParcelable("listWordsID");
            if (serAllWords != null) wordIds = serAllWords.getWords();
            if (currentFragment != null) fm.beginTransaction().replace(R.id.mainContentFragments, currentFragment, "game_" + gameId).commit();
        } else {
            // With access rights the placement starts on the wait screen, with mode value 2, the
            // month id and no progress ranges; without them the first question opens at once.
            if (gameType == 11) {
                if (AppUtils.hasAnyAccessRight(this)) {
                    updateToolbar(2, 100, getResources().getString(R.string.downloading_wait_message_1), true);

                    Bundle argument = new Bundle();
                    argument.putInt("resource_arg_1", 2);
                    argument.putInt("resource_arg_2", 201);
                    argument.putInt("resource_arg_3", 1);
                    argument.putInt("resource_arg_4", 2);
                    argument.putInt("resource_arg_5", AppUtils.getMonthId(this));

                    DownloadWaitFragment downloadWaitFragment = new DownloadWaitFragment();
                    downloadWaitFragment.setProgressRanges(null);
                    showFragment(0, (getSupportFragmentManager()).beginTransaction(), downloadWaitFragment, argument, 0, false);
                } else {
                    openGameByType();
                }
            } else {
                if (gameType == 10) {
                    // Favourite runs count the pending favourites already present, so only new
                    // ones later lead adjustEndGameType to id 34.
                    if (wordIds != null && !wordIds.isEmpty()) {
                        final FavoritesRepository repository = new FavoritesRepository(this);

                        for (WordItem wordItem : wordIds) {
                            if (repository.isItemPending(this, reviewAppId, wordItem.getWordId())) sessionFavCount++;
                        }
                    }
                }

                if (getIntent().getExtras() != null) {
                    if (gameType == 8) {
                        topicIndex = getIntent().getExtras().getInt("topicPosition");
                        subtopicIndex = getIntent().getExtras().getInt("subtopicPosition");
                        subtopicRowIndex = getIntent().getExtras().getInt("subtopicRowPosition");

                        DashboardListParcel listDashboard = getIntent().getExtras().getParcelable("wpDashboardListData");
                        if (listDashboard != null) dashboardList = listDashboard.getItems();
                    }
                }

                initGameState();
                if (dialogPauseOpened) showPauseDialog(gameId);
            }
        }
        myTrace.stop();
    }

    /**
     * gameType 8 loads words if it has none, then opens the chooser when the subtopic has progress
     * and unfinished words; otherwise it starts the app's vocabulary game. Review runs open the
     * chooser, gameType 13 opens the challenge screen, and the other types load rounds for gameId,
     * favourite runs first choosing 201 or 301 from the first word's type.
     */
    public final void initGameState() {
        if ((wordIds == null || wordIds.isEmpty()) && gameType == 8) {
            wordIds = wordLoader.queryAll(reviewAppId);
        }

        setVocabulary(false);
        setVocabularyPaused(false);
        new StringBuilder().append(gameType).append(" ").append(favoriteType).append(" ").append(reviewAppId).append(" ").append(reviewType);

        if (gameType == 8) {
            float[] result = progressHelper.new ProgressUpdater().computeStats(reviewAppId, getTopicId(), getSubtopicId(), gameTable);
            new StringBuilder().append(result[0]).append(" ").append(result[1]).append(" ").append(result[2]).append(" ")
                    .append(getTopicId()).append(" ").append(getSubtopicId());

            if (!(result[0] <= 0f) && countUnfinishedWords() != 0) {
                gameId = 23;
                updateToolbar(reviewAppId, 23, getResources().getString(R.string.choose_game_title), false);
                openGame(reviewAppId, gameId, -1, 1, true);
            } else {
                gameId = reviewAppId != 2 ? 301 : 201;
                circleGameId = gameId;
                loadGames(circleGameId, 0);
            }
        } else if (gameType == 9) {
            if (isReviewGame()) {
                gameId = 23;
                updateToolbar(reviewAppId, 23, getResources().getString(R.string.choose_game_title), false);
                openGame(reviewAppId, gameId, -1, 1, true);
            } else {
                loadGames(gameId, 0);
            }
        } else if (gameType == 13) {
            openGame(reviewAppId, 36, -1, 1, true);
        } else {
            if (favoriteType == 11) {
                // This reads the first word, so favourite runs need a non-empty word list here.
                gameId = wordIds.get(0).getType() == 2 ? 201 : 301;
                circleGameId = gameId;
            }

            loadGames(gameId, 0);
        }
    }

    /**
     * Keys match those read in onCreate. The fragment is stored only when it is still registered
     * under its tag, because putFragment needs a fragment the manager holds.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("listGames", new GameRoundListParcel(games));
        savedInstanceState.putSerializable("gameResultSessionList", new GameResultSessionList(sessionResults));
        savedInstanceState.putSerializable("gameResultAllList", new GameResultSessionList(allResults));
        savedInstanceState.putBoolean("dialogPauseOpened", dialogPauseOpened);
        savedInstanceState.putInt("GameID", gameId);
        savedInstanceState.putInt("topicPosition", topicIndex);
        savedInstanceState.putInt("subtopicPosition", subtopicIndex);
        savedInstanceState.putInt("subtopicRowPosition", subtopicRowIndex);
        savedInstanceState.putParcelable("wpDashboardListData", new DashboardListParcel(dashboardList));
        savedInstanceState.putBoolean("levFrOpened", levelFrOpened);
        savedInstanceState.putLong("inAppDuration", inAppDuration);
        savedInstanceState.putBoolean("showStreak", streakShown);
        savedInstanceState.putBoolean("showGoal", goalShown);
        savedInstanceState.putInt("curSesFavCount", sessionFavCount);
        savedInstanceState.putParcelable("listWordsID", new WordListParcel(wordIds));
        savedInstanceState.putInt("lastReviewIndex", lastReviewIndex);
        savedInstanceState.putInt("currentWpIndex", currentWpIndex);

        final FragmentManager fm = getSupportFragmentManager();
        if (currentFragment != null && currentFragment.getTag() != null && fm.findFragmentByTag(currentFragment.getTag()) != null) {
            fm.putFragment(savedInstanceState, currentFragment.getTag(), currentFragment);
        }
    }

    /**
     * The timer stops with the activity, so time spent in the background is never counted.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        pauseTimer();
    }

    /**
     * The pause dialog comes back if it was open: recreated when the object still exists, and
     * built again after the activity was recreated. The timer then restarts from now.
     */
    @Override
    public void onResume() {
        super.onResume();
        paused = false;

        if (dialogPauseOpened && pauseDialog != null) {
            pauseDialog.recreateDialog();
        } else if (dialogPauseOpened) {
            showPauseDialog(gameId);
        }

        resumeTime = AppUtils.getNetworkTime();
    }
}
