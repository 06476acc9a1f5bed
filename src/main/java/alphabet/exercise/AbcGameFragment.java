/*
 * Abstract base for the alphabet letter games. onViewCreated copies the game description from the
 * fragment arguments into public fields, restores the answer counters after recreation and
 * schedules a progress update, while subclasses report taps through markCorrectLetter and
 * markWrongLetter and close the game with endGame or finishGame. Both markers share lastWrongId,
 * so repeated taps on one item are counted once, and both pass results to the activity's bees,
 * flowers and hints. endGame records the result and then advances; its pending flag and arguments
 * are saved with the instance state so that onResume can run it again. The muted-volume banner
 * from the activity window is also wired up here.
 */
package alphabet.exercise;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.norvotix.activities.baseGames.AbcActivity;
import com.norvotix.french6000.R;

import abcdata.AbcGamesData;
import app.model.MediaItem;
import app.obteno.MediaQueries;
import app.progress.HintsManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import androidx.core.content.ContextCompat;
import org.greenrobot.eventbus.EventBus;
import gamedata.CloseAbcEvent;
import games.BaseGameFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public abstract class AbcGameFragment extends BaseGameFragment {
    public char upperLetter, lowerLetter;
    public boolean clickEnabled = true;
    public boolean soundEnabled;
    public int correctAnswers = 0, wrongAnswers = 0;
    /**
     * lastWrongId holds the id of the item last tapped wrongly, or -1 after a counted correct tap;
     * gameIdToEnd and soundDurationToEnd keep the endGame arguments for a rerun from onResume.
     */
    public int lastWrongId, gameIdToEnd;
    /**
     * True only while endGame is between storing its arguments and advancing; if a restored state
     * still holds it, onResume calls endGame again.
     */
    public boolean shouldOpenNextGame = false;
    public long soundDurationToEnd = 0;

    public MediaQueries sessionStats;
    public int colorIndex;
    public int gameMode = 1;
    public View noSoundView;

    // stays 1 until a wrong answer is given in this game
    public int answerGameEnd = 1;

    public int index = 0;
    public int indexSize = 1;
    public String letterName;

    public AbcActivity abcActivity;
    public AbcGamesData gameData;
    public ArrayList<MediaItem> items = new ArrayList<>();

    /**
     * Disables clicks, records the counters for this section, subsection, game and mode, then asks
     * the activity to advance with answerGameEnd (1 for a game without wrong answers, 0 otherwise)
     * and the sound duration. The arguments are stored before recording, so a rerun uses the same
     * values.
     */
    public void endGame(int gameID, long soundDuration) {
        FirebaseCrashlytics.getInstance().setCustomKey("gamaCorrect", "EndGame " + gameID + " " + soundDuration);
        clickEnabled = false;
        shouldOpenNextGame = true;
        gameIdToEnd = gameID;
        soundDurationToEnd = soundDuration;

        abcActivity.recordGameResult(sectionId, subsectionId, gameId, gameMode, correctAnswers, wrongAnswers);

        shouldOpenNextGame = false;

        abcActivity.advanceToNextGame(answerGameEnd, soundDuration);
    }

    /**
     * Counts a wrong tap once per item in a row: tapping wrong item 5 twice raises wrongAnswers by
     * 1, and a later wrong tap on item 7 raises it again. Any counted wrong answer sets
     * answerGameEnd to 0 for the rest of the game.
     */
    public void markWrongLetter(int rcId) {
        abcActivity.stopHintAnimation(0);

        if (lastWrongId != rcId) {
            wrongAnswers++;
            answerGameEnd = 0;

            // Index 1 of the result goes to the checked bees and index 0 to the flowers, and the
            // flowers only in game mode 1. The last argument is 0 here, where markCorrectLetter
            // passes its own gameId argument.
            int[] answerResults = AppUtils.resolveKeyState(getActivity(), sectionId, subsectionId, gameId, 0);
            abcActivity.addBeesChecked(answerResults[1]);
            if (gameMode == 1)
                abcActivity.addFlowers(answerResults[0]);
            abcActivity.updateHints(1, gameId, true, false);

            lastWrongId = rcId;
        }
    }

    /**
     * Acts only when the current letter has a non-empty background image. In that case it fades
     * the image in over 350 ms and schedules the fade-out after timeToHide milliseconds.
     */
    public void flashImage(final ImageView imageView, long timeToHide) {
        if (imageView != null && gameData.getLetter().getBackgroundImage() != null && !gameData.getLetter().getBackgroundImage().isEmpty()) {
            imageView.setVisibility(View.VISIBLE);
            imageView.animate().setDuration(350).alpha(1.0f).start();
            // The image stays VISIBLE after the fade-out, and only its alpha drops to 0. With
            // timeToHide 1200, the fade-out starts at 1200 ms and ends at 1550 ms.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.animate().setDuration(350).alpha(0.0f).start();
                }
            }, timeToHide);
        }
    }

    /**
     * Returns true when the first value from loadHints is above zero, and then calls saveHints
     * with -1. Otherwise it starts billing with 1 and returns false.
     */
    public boolean ensureSpeechData() {
        HintsManager hintsManager = new HintsManager();
        if (hintsManager.loadHints(getActivity())[0] > 0) {
            hintsManager.saveHints(getActivity(), -1, 0);
            return true;
        }
        abcActivity.initBilling(1);
        return false;
    }

    public final void setupNoSoundView() {
        if (getActivity() == null || getActivity().getWindow() == null)
            return;

        // The banner is found in the activity window, not in this fragment's view, so it outlives
        // the fragment's view.
        noSoundView = getActivity().getWindow().getDecorView().findViewById(R.id.no_sound_container);
        // This cast requires the banner's parent to be a RelativeLayout; any other parent throws
        // ClassCastException.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) noSoundView.getLayoutParams();

        layoutParams.topMargin = 0;
        noSoundView.setLayoutParams(layoutParams);

        ImageView go_sound_close = getActivity().getWindow().getDecorView().findViewById(R.id.noSoundClose);
        AppUtils.expandTouchArea(getActivity(), go_sound_close, 2);

        go_sound_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noSoundView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Replaces the view's background with a TransitionDrawable that fades from layer1 to layer2 in
     * 700 ms. With reverse, it fades back once that first fade ends, so the whole effect takes
     * 1400 ms.
     */
    public void crossfadeBackground(final View view, int layer1, int layer2, final boolean reverse) {
        if (getActivity() == null) return;
        final Drawable layer1Drawable, layer2Drawable;
        layer1Drawable = ContextCompat.getDrawable(getActivity(), layer1);
        layer2Drawable = ContextCompat.getDrawable(getActivity(), layer2);
        final Drawable[] layers = new Drawable[2];
        layers[0] = layer1Drawable;
        layers[1] = layer2Drawable;
        final TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
        view.setBackground(transitionDrawable);
        transitionDrawable.startTransition(700);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (reverse) {
                    transitionDrawable.reverseTransition(700);
                }
            }
        }, 700);
    }

    public void showNoSoundIfMuted() {
        if (getActivity() != null) {
            AudioManager manager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            boolean volumeIconVisible = true;
            if (manager != null) {
                // The banner is shown at or below a tenth of the music stream's maximum. For
                // example, volume 1 of 15 gives 0.067, which shows it, while 2 of 15 gives 0.133,
                // which does not. A missing AudioManager keeps the flag true, so nothing is shown.
                volumeIconVisible = ((float) manager.getStreamVolume(AudioManager.STREAM_MUSIC) / manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) > 0.1f;
            }
            // This method only ever shows the banner. The close button and onDestroyView are what
            // hide it.
            if (noSoundView != null && !volumeIconVisible) {
                noSoundView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner belongs to the activity window, so it must be hidden by hand when this
        // fragment's view goes away.
        if (noSoundView != null) {
            noSoundView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A pending end has priority, and in that case the back-key listener is not installed.
        if (shouldOpenNextGame) {
            FirebaseCrashlytics.getInstance().setCustomKey("gamaCorrect", "shouldOpenNextGame " + gameIdToEnd);

            endGame(gameIdToEnd, soundDurationToEnd);
        } else {
            if (getView() != null) {
                // The view must hold focus to receive key events for the listener below.
                getView().setFocusableInTouchMode(true);
                getView().requestFocus();

                getView().setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        // Only the key release of Back is consumed and posts the close event. The
                        // key press returns false and falls through.
                        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                            EventBus.getDefault().post(new CloseAbcEvent(1));

                            return true;
                        } else
                            return false;
                    }
                });
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // These keys must match the ones read back in onViewCreated.
        savedInstanceState.putInt("index", index);
        savedInstanceState.putInt("indexSize", indexSize);
        savedInstanceState.putBoolean("clickState", clickEnabled);
        savedInstanceState.putInt("CorrectAnswers", correctAnswers);
        savedInstanceState.putInt("WrongAnswers", wrongAnswers);
        savedInstanceState.putInt("AnswerGameEnd", answerGameEnd);
        savedInstanceState.putInt("lastWrongLetterId", lastWrongId);
        savedInstanceState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        savedInstanceState.putInt("gameIDtoEnd", gameIdToEnd);
        savedInstanceState.putLong("soundDurationToEnd", soundDurationToEnd);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        abcActivity = (AbcActivity) getActivity();
        sessionStats = new MediaQueries();

        // Set from the animations preference as stored.
        soundEnabled = AppPreferences.isAppAnimationsEnabled(getContext());


        // Without an activity or arguments, gameData stays null and the saved-state restore, the
        // progress update and the banner setup are all skipped.
        if (abcActivity == null || getArguments() == null) {
            return;
        }

        gameData = (AbcGamesData) getArguments().getSerializable("AbcGamesData");

        if (gameData != null) {
            gameId = gameData.getGameId();
            sectionId = gameData.getSectionId();
            subsectionId = gameData.getSubsectionId();
            gameMode = gameData.getGameMode();
            letterName = gameData.getLetterName();
            items = gameData.getItems();

            // The color index and both letter cases come from the letter; without a letter they
            // keep their defaults.
            if (gameData.getLetter() != null) {
                colorIndex = gameData.getLetter().getId();
                upperLetter = gameData.getLetter().getUpperCase();
                lowerLetter = gameData.getLetter().getLowerCase();
            }
        }

        // Restored values override those defaults. answerGameEnd falls back to 1 and
        // soundDurationToEnd falls back to 0 when their keys are missing.
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt("index");
            indexSize = savedInstanceState.getInt("indexSize");
            clickEnabled = savedInstanceState.getBoolean("clickState");
            correctAnswers = savedInstanceState.getInt("CorrectAnswers");
            wrongAnswers = savedInstanceState.getInt("WrongAnswers");
            answerGameEnd = savedInstanceState.getInt("AnswerGameEnd", 1);
            lastWrongId = savedInstanceState.getInt("lastWrongLetterId");
            shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");
            gameIdToEnd = savedInstanceState.getInt("gameIDtoEnd");
            soundDurationToEnd = savedInstanceState.getLong("soundDurationToEnd", 0);
        }

        // After 500 ms, updateProgress receives true on a fresh creation and false after a
        // restore.
        Handler handlerProgress = new Handler();
        handlerProgress.postDelayed(new Runnable() {
            @Override
            public void run() {
                abcActivity.updateProgress(savedInstanceState == null);
            }
        }, 500);

        setupNoSoundView();
    }

    /**
     * The gameId parameter shadows the field: submitAnswer and the last resolveKeyState argument
     * get the parameter, while this.gameId is the fragment's own game.
     */
    public void markCorrectLetter(int rcId, int gameId) {
        abcActivity.stopHintAnimation(1);

        submitAnswer(gameId);

        // A correct tap on the same id as the last counted wrong tap is not counted.
        if (lastWrongId != rcId) {
            int[] answerResults = AppUtils.resolveKeyState(getActivity(), sectionId, subsectionId, this.gameId, gameId);
            abcActivity.addBeesChecked(answerResults[1]);
            if (gameMode == 1) abcActivity.addFlowers(answerResults[0]);
            abcActivity.updateHints(1, this.gameId, true, false);

            correctAnswers++;
            // Resetting to -1 lets the next wrong tap on any real id be counted again.
            lastWrongId = -1;
        }
    }

    /**
     * Ends without waiting for a sound, passing a duration of 0.
     */
    public void finishGame(int gameID) {
        endGame(gameID, 0L);
    }
}
