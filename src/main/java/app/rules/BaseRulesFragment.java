/*
 * Base for a rules-game screen hosted by RulesActivity. onViewCreated reads the level data from
 * the fragment arguments and fills the word fields, either from a database join on the first media
 * item or from the single word item. On a fresh start it also looks up the pronunciation.
 * Subclasses read those public fields and report taps through onCorrectAnswer and onWrongAnswer,
 * which keep the correct and wrong counts, the streak pair in answersInRow and the flowers and
 * bees the activity shows. openNextGame hands the results to the activity and moves on, and the
 * counters and any pending next game survive recreation through the saved instance state.
 */
package app.rules;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import base.BaseFragment;

import com.norvotix.activities.baseGames.RulesActivity;
import com.norvotix.french6000.R;

import app.quiz.Answer;

import app.database.AlphabetDatabase;

import app.progress.HintsManager;

import app.util.AppPreferences;
import app.util.AppUtils;

import gamedata.CloseAbcEvent;

import app.model.AlphabetLevelData;
import levels.LessonWord;

import java.util.ArrayList;

public abstract class BaseRulesFragment extends BaseFragment {

    public int levelId = 0;
    /**
     * The id of the game being played (101 to 121).
     */
    public int lessonId = 0;

    public int index = 0;
    public int indexSize = 1;
    /**
     * Cleared by openNextGame; ChooseWordFragment checks it before acting on a tap, so taps after
     * a finished game are ignored.
     */
    public boolean clickEnabled = true;

    /**
     * Id of the word last answered wrong, or -1 when there is none. onWrongAnswer counts such a
     * word once, and onCorrectAnswer gives it no score afterwards.
     */
    public int lastWrongWordId = -1;
    public ArrayList<Answer> answerOptions = new ArrayList<>();

    public String wordText;
    public int wordId;
    public int parentWordId;
    public String secondaryText;
    public String mediaInfo;
    public String pronunciation = "";
    public int position = 0;
    /**
     * Slot 1 is the current run of correct answers and slot 0 the longest run, which onWrongAnswer
     * raises to slot 1 before resetting it; on a fresh start the array comes from the activity.
     */
    public int answersInRow[] = new int[2];

    public int correctAnswers = 0;
    public int wrongAnswers = 0;
    /**
     * Starts at 1 and drops to 0 at the first wrong answer; openNextGame passes it to
     * advanceToNextGame.
     */
    public int answerGameEnd = 1;

    /**
     * Saved and restored so that onResume can repeat openNextGame with nextGameId and
     * soundDurationToEnd if the screen is recreated while this flag is set.
     */
    public boolean shouldOpenNextGame = false;
    public int nextGameId = 0;
    public long soundDurationToEnd = 0;

    public RulesActivity rulesActivity;

    public boolean useSmallLayout = false;

    public View noSoundContainer;

    public ArrayList<LessonWord> wordList;
    public ArrayList<LessonWord> mediaList = new ArrayList<>();
    public LessonWord wordItem;

    public final int startValue = 1;
    public final int endValue = 0;

    public BaseRulesFragment() {
    }

    public void openNextGameNow(int gameId) {
        openNextGame(gameId, 0);
    }

    public void openNextGame(int gameId, long soundDuration) {
        // Taps stay disabled from here on. shouldOpenNextGame is true only while the results go to
        // the activity, and it is lowered before advanceToNextGame runs.
        clickEnabled = false;
        shouldOpenNextGame = true;
        nextGameId = gameId;
        soundDurationToEnd = soundDuration;

        rulesActivity.setAnswersInRow(answersInRow);
        rulesActivity.recordGameResult(topicId, subtopicId, lessonId, levelId, correctAnswers, wrongAnswers);
        shouldOpenNextGame = false;
        rulesActivity.advanceToNextGame(answerGameEnd, soundDuration);
    }

    public void showAnswerResult(int result, boolean isChoice, long soundDuration){
        if(rulesActivity != null)
            rulesActivity.playRecordAnimation(result, isChoice, soundDuration);
    }

    /**
     * Crossfades the view's background from imageOne to imageTwo over 700 ms. With reverse set, a
     * second 700 ms crossfade back to imageOne starts once the first ends. Nothing happens when
     * the fragment has no activity.
     */
    public void transitionBackground(View view, int imageOne, int imageTwo, final boolean reverse) {
        if (getActivity() != null) {
            Drawable one = androidx.core.content.ContextCompat.getDrawable(getActivity(), imageOne);
            final Drawable two = androidx.core.content.ContextCompat.getDrawable(getActivity(), imageTwo);

            final Drawable[] arrayDrawable = new Drawable[]{one, two};

            final TransitionDrawable trans = new TransitionDrawable(arrayDrawable);
            view.setBackground(trans);
            trans.startTransition(700);

            // A Handler built without a looper argument uses the calling thread's looper, so this
            // method must be called on a looper thread such as the main thread.
            Handler handle = new Handler();
            handle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (reverse) {
                        Drawable[] secondArrayDrawable = new Drawable[]{two, one};
                        TransitionDrawable secondTrans = new TransitionDrawable(secondArrayDrawable);
                        view.setBackground(secondTrans);
                        secondTrans.startTransition(700);
                    }
                }
            }, 700);
        }
    }

    /**
     * hintUsed goes to spendHint and to resolveKeyState. The score, the streak and the word record
     * change only when this word was not answered wrong before: with lastWrongWordId 5, a correct
     * tap on word 5 changes none of them.
     */
    public void onCorrectAnswer(int wordID, int hintUsed) {
        rulesActivity.stopHintAnimation(1);
        spendHint(hintUsed);
        if (lastWrongWordId != wordID) {
            // The returned array holds the flowers in slot 0 and the checked bees in slot 1, as
            // the next two calls use them.
            int[] response = AppUtils.resolveKeyState(getActivity(), topicId, subtopicId, lessonId, hintUsed);
            rulesActivity.addBeesChecked(response[1]);
            rulesActivity.addFlowers(response[0]);
            rulesActivity.updateHints(1, lessonId, true, false);
            correctAnswers++;
            answersInRow[1]++;
            lastWrongWordId = -1;
            if (rulesActivity != null) {
                rulesActivity.recordWrongWord(topicId, subtopicId, levelId, parentWordId, wordID, true);
            }
        }
    }

    /**
     * A repeated wrong tap on the same word only stops the hint animation. The first wrong tap
     * counts the error, keeps the longest run, ends the perfect game and resets the current run.
     */
    public void onWrongAnswer(int wordID) {
        rulesActivity.stopHintAnimation(0);
        if (lastWrongWordId != wordID) {
            wrongAnswers++;
            lastWrongWordId = wordID;
            // Example: with answersInRow {2, 4}, slot 0 becomes 4 here and slot 1 is set to 0
            // below.
            if (answersInRow[0] < answersInRow[1])
                answersInRow[0] = answersInRow[1];
            answerGameEnd = 0;
            int[] responce = AppUtils.resolveKeyState(getActivity(), topicId, subtopicId, lessonId, 0);
            rulesActivity.addBeesChecked(responce[1]);
            rulesActivity.addFlowers(responce[0]);
            rulesActivity.updateHints(1, lessonId, true, false);
            answersInRow[1] = 0;
            if (rulesActivity != null) {
                rulesActivity.recordWrongWord(topicId, subtopicId, levelId, parentWordId, wordID, false);
            }
        }
    }

    /**
     * Slot 0 of the loaded hints is the left count. With one or more left, it calls saveHints with
     * -1 for slot 0 and 0 for slot 1 and returns true. Otherwise it opens billing through
     * initBilling(1) and returns false, so callers must grant nothing on false.
     */
    public boolean consumeLeftHint() {
        HintsManager hm = new HintsManager();
        int[] hints = hm.loadHints(getActivity());
        if (hints[0] > 0) {
            new HintsManager().saveHints(getActivity(), -1, 0);
            return true;
        } else {
            rulesActivity.initBilling(1);
            return false;
        }
    }

    /**
     * The tutorial pointer at the right answer (base.BaseFragment.showHint); it ends with the
     * answer given (spendHint, updateProgress, selectButton: 1 right, 2 with a hint).
     */
    public void highlight(View answerView, boolean delayed) {
        showHint(answerView, delayed);
    }

    public void highlightView(View answerView, boolean delayed) {
        showHint(answerView, delayed);
    }

    /**
     * Like highlight, but it also passes the table container on to showHint along with the answer
     * layout.
     */
    public void highlightLayout(LinearLayout answerView, RelativeLayout table, boolean delayed) {
        showHint(answerView, table, delayed);
    }

    /**
     * spendHint, updateProgress and selectButton each forward the value to the inherited setState,
     * so they differ only in name.
     */
    public void spendHint(int answer) {
        setState(answer);
    }

    public void updateProgress(int answer) {
        setState(answer);
    }

    public void selectButton(int answer) {
        setState(answer);
    }

    /**
     * State 1: the chip was the right answer (right colour, no more taps). State 2: the key typed
     * the right letter.
     */
    public void showFeedback(LinearLayout chip, TextView text, int state) {
        if (chip == null) {
            return;
        }
        // Any state other than 1 gets the plain button background and fades to 0.4. The chip
        // becomes untappable in either case, and a null text view is skipped.
        chip.setBackgroundResource(state == 1 ? R.drawable.rectangle_background_true : R.drawable.alphabet_rectangle_buttons_bg);
        chip.setClickable(false);
        chip.animate().alpha(state == 1 ? 1.0f : 0.4f).setDuration(200).start();
        if (text != null) {
            text.setAlpha(state == 1 ? 1.0f : 0.4f);
        }
    }

    /**
     * The chip filled the word's gap.
     */
    public void fillWord(LinearLayout chip, TextView text, int state) {
        showFeedback(chip, text, state);
    }

    /**
     * Mirror of consumeLeftHint for slot 1: saveHints gets 0 for slot 0 and -1 for slot 1.
     */
    public boolean consumeRightHint() {
        HintsManager hm = new HintsManager();
        int[] hints = hm.loadHints(getActivity());
        if (hints[1] > 0) {
            new HintsManager().saveHints(getActivity(), 0, -1);
            return true;
        } else {
            rulesActivity.initBilling(1);
            return false;
        }
    }


    public final void setupNoSoundView() {
        if (getActivity() == null || getActivity().getWindow() == null) return;

        // The banner lives in the activity window, not in this fragment's view. It is found
        // through the decor view, and onDestroyView hides it again.
        noSoundContainer = getActivity().getWindow().getDecorView().findViewById(R.id.no_sound_container);

        // The cast needs the banner's parent to be a RelativeLayout; the top margin is reset to 0
        // on each call.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noSoundContainer.getLayoutParams();
        layoutParams.topMargin = 0;
        noSoundContainer.setLayoutParams(layoutParams);

        ImageView closeButton = (ImageView) getActivity().getWindow().getDecorView().findViewById(R.id.noSoundClose);
        AppUtils.expandTouchArea(getActivity(), closeButton, 2);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noSoundContainer.setVisibility(View.GONE);
            }
        });
    }

    public void updateNoSoundVisibility() {
        if (getActivity() == null)
            return;

        // Get the AudioManager
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        boolean soundEnabled = true;

        // Calculate the ratio volume level from 0.0 to 1.0
        if (audioManager != null) {
            // The cast applies to the current volume, so this is float division: 3 of 15 gives
            // 0.2, and 1 of 15 gives about 0.067.
            float volumeLevel = (float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // Unless the volume level is above the threshold, the sound counts as off
            if (!(volumeLevel > 0.1f)) {
                // Also reached when the maximum volume is 0: the ratio is then NaN, and NaN > 0.1f
                // is false.
                soundEnabled = false;
            }
        }


        // This method only shows the banner; a higher volume does not hide it, which is left to
        // the close button and onDestroyView.
        if (noSoundContainer != null && !soundEnabled) {
            noSoundContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (noSoundContainer != null)
            noSoundContainer.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A next game that was pending when the state was saved is opened again with the stored id
        // and duration.
        if (shouldOpenNextGame) {
            new StringBuilder().append("shouldOpenNextGame ").append(nextGameId);
            openNextGame(nextGameId, soundDurationToEnd);
        } else {
            if (getView() != null) {
                // The view must be focusable and focused for the listener below to receive key
                // events.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();
                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only the release of the back key is consumed. It posts CloseAbcEvent(1)
                        // on the default EventBus and returns true, so the default back handling
                        // does not run; the press and every other key pass through.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new CloseAbcEvent(1));
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Each key written here is read back in onViewCreated; a renamed key would quietly restore
        // 0, false or null.
        outState.putInt("index", index);
        outState.putInt("indexSize", indexSize);
        outState.putBoolean("click_state", clickEnabled);
        outState.putIntArray("AnswersInRow", answersInRow);
        outState.putInt("CorrectAnswers", correctAnswers);
        outState.putInt("WrongAnswers", wrongAnswers);
        outState.putInt("AnswerGameEnd", answerGameEnd);
        outState.putInt("lastWrongWordID", lastWrongWordId);

        outState.putString("pronunce", pronunciation);
        outState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        outState.putInt("gameIDtoEnd", nextGameId);
        outState.putLong("soundDurationToEnd", soundDurationToEnd);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() == null) {
            return;
        }
        // The cast throws ClassCastException when the host activity is not a RulesActivity.
        rulesActivity = (RulesActivity) getActivity();

        if (rulesActivity == null) {
            return;
        }

        if (getArguments() == null) {
            return;
        }

        // Holds the app-animations preference.
        useSmallLayout = AppPreferences.isAppAnimationsEnabled(getContext());

        answerOptions = rulesActivity.getWrongWords();

        // Without this argument the word fields keep their defaults: null text and 0 ids.
        AlphabetLevelData alphabetLearnLevelsData = (AlphabetLevelData) getArguments().getSerializable("alphabetLearnLevelsData");

        if (alphabetLearnLevelsData != null) {
            lessonId = alphabetLearnLevelsData.getLessonId();
            topicId = alphabetLearnLevelsData.getTopicId();
            subtopicId = alphabetLearnLevelsData.getSubtopicId();
            position = getArguments().getInt("position");

            levelId = alphabetLearnLevelsData.getLevelId();
            wordList = alphabetLearnLevelsData.getWordList();
            wordItem = alphabetLearnLevelsData.getWordItem();


            mediaList = alphabetLearnLevelsData.getMediaList();
            if (mediaList != null && !mediaList.isEmpty()) {
                new StringBuilder().append("!= null: ").append(mediaList.get(0).getWordText());

                // Joins the first media item's row (a) with its parent row (b). Column 0 is the
                // item id, columns 1 and 2 its two info strings, column 3 the parent id and column
                // 4 the parent's first info string. Below they go to wordId, wordText,
                // secondaryText, parentWordId and mediaInfo.
                String multiQuery = "Select a.MediaID, a.InfoS1, a.InfoS2,  b.MediaID, b.InfoS1 from " +
                        "((select MediaID, ParentMediaID, InfoS1, InfoS2 from Media where MediaID = " + mediaList.get(0).getWordId() + ") as a " +
                        "Join Media as b on b.MediaID = a.ParentMediaID)";

                AlphabetDatabase db = AlphabetDatabase.getInstance(getActivity());
                Cursor cursor = db.rawQuery(multiQuery);
                if (cursor != null) {
                    int dataCount = cursor.getCount();
                    if (dataCount > 0) {
                        // Only the first row is used; with no rows the fields stay unset.
                        cursor.moveToFirst();
                        wordText = cursor.getString(1);
                        secondaryText = cursor.getString(2);
                        wordId = cursor.getInt(0);
                        mediaInfo = cursor.getString(4);
                        parentWordId = cursor.getInt(3);
                    }
                    cursor.close();
                }
            } else if (wordItem != null) {
                wordText = wordItem.getWordText();
                secondaryText = wordItem.getSecondaryText();
                wordId = wordItem.getWordId();
                mediaInfo = wordItem.getMediaInfo();
                parentWordId = wordItem.getParentWordId();
            }

            new StringBuilder().append(wordText).append(" ").append(secondaryText).append(" ").append(mediaInfo);

        }

        // On recreation the saved counters and pronunciation are restored and the database lookup
        // is skipped.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("index");
            indexSize = savedInstanceState.getInt("indexSize");
            clickEnabled = savedInstanceState.getBoolean("click_state");
            answersInRow = savedInstanceState.getIntArray("AnswersInRow");
            correctAnswers = savedInstanceState.getInt("CorrectAnswers");
            wrongAnswers = savedInstanceState.getInt("WrongAnswers");
            answerGameEnd = savedInstanceState.getInt("AnswerGameEnd", 1);
            lastWrongWordId = savedInstanceState.getInt("lastWrongWordID");
            pronunciation = savedInstanceState.getString("pronunce");
            shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");
            nextGameId = savedInstanceState.getInt("gameIDtoEnd");
            soundDurationToEnd = savedInstanceState.getLong("soundDurationToEnd", 0);

        } else {
            if (rulesActivity == null) {
                rulesActivity = (RulesActivity) getActivity();
            }
            if (rulesActivity != null) {
                // On a fresh start the streak array comes from the activity, which carries the
                // runs over from earlier games.
                answersInRow = rulesActivity.getAnswersInRow();
            }
            AlphabetDatabase db = AlphabetDatabase.getInstance(getActivity());
            // Selects the first info string of the parent of the word's parent; pronunciation
            // stays empty when no such row exists.
            Cursor cursor = db.rawQuery("SELECT InfoS1 FROM Media where MediaID in (select ParentMediaID from media where MediaID in(Select ParentMediaID from Media where MediaID = " + wordId + "))");
            if (cursor != null) {
                int dataCount = cursor.getCount();
                if (dataCount > 0) {
                    cursor.moveToFirst();
                    pronunciation = cursor.getString(0);
                }
                cursor.close();
            }

        }
        // Lesson 101 gets no progress update. Any other lesson updates it after 500 ms, passing
        // true on a fresh start and false on recreation.
        if (lessonId != 101) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rulesActivity.updateProgress(savedInstanceState == null);
                }
            }, 500);
        }

        setupNoSoundView();
    }
}
