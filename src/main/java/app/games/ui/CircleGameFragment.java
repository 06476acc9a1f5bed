/*
 * A base fragment for circle-style game screens that copies its game context from the hosting
 * wpActivity in onViewCreated, restores per-round state from the saved bundle or the arguments,
 * and hands a finished round back to that activity through endGame. It also runs a "turn on sound"
 * banner: volume is checked once when the view is created, then kept in sync by a content observer
 * and by VolumeEvent messages received over EventBus between onStart and onStop. A Handler-posted
 * runnable drives the move to the next game. onPause can cancel that runnable and onDestroyView
 * always does, and onDestroyView also drops the view, observer and activity references.
 */
package app.games.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import app.progress.HintsManager;
import app.tutorial.SceneHintController;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.VolumeEvent;
import app.util.VolumeObserver;
import app.model4.GameSettings;
import model.GameItem;
import base.BaseFragment;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class CircleGameFragment extends BaseFragment {
    /**
     * gameIndex is saved under "indexGame" and restored in onViewCreated; orientation stays -1
     * until the view is created.
     */
    public int gameIndex = 0, orientation = -1;
    public boolean tutorialOffset;
    /**
     * Weak link to the host activity. Most methods call get() on it without a null check, so they
     * rely on onViewCreated having run with arguments and onDestroyView not having cleared it yet.
     */
    public WeakReference<wpActivity> activityRef;
    public int categoryId, levelId, circleGameId;
    public ArrayList<GameItem> gameItems;
    /**
     * Defaults to 8 until onViewCreated copies the activity's game type; endGame skips the
     * progress increment when it is 11.
     */
    public int gameType = 8;
    public GameSettings progressStore;
    public Runnable endGameRunnable;
    public Handler handler;
    /**
     * True from endGame until its runnable runs. onResume uses it to restart a transition that was
     * cancelled, and it survives recreation through the saved state.
     */
    public Boolean shouldOpenNextGame = false;
    public int nextGameId;
    public int wrongIndex = 0;
    public int keyboardMode = 0;
    public SceneHintController tracker;
    public String packageName;
    /**
     * Both are filled in onViewCreated: tabletFlag from the R.integer.tablete resource,
     * statusBarHeight from getStatusBarHeight.
     */
    public int tabletFlag, statusBarHeight;
    public boolean handsFree = false;
    public View noSoundContainer;
    /**
     * Starts from the per-session preference and is cleared when the user closes the banner or
     * presses back; after that, showNoSound and the volume listener leave the banner hidden.
     */
    public boolean noSoundVisible;
    public VolumeObserver volumeObserver;
    public ImageView noSoundClose;
    /** Set when onResume ran while no next game was pending. */
    public boolean pendingResume;
    public boolean flagSet;

    public String title;

    /**
     * Spends one hint from the first counter if any remain: loadHints returns the counts, with
     * index 0 checked here, and saveHints is called with -1 for that counter. The activity
     * refreshes its hint display in the finally block, so this runs even if saving throws. With no
     * hints left it starts billing instead and returns false.
     */
    public boolean tryUnlockLeft(int cost) {
        int[] hintResult = new HintsManager().loadHints(getActivity());
        if (hintResult[0] > 0) {
            try {
                new HintsManager().saveHints(getActivity(), -1, 0);
            } finally {
                activityRef.get().updateHints(appId, cost, true, false);
            }
            return true;
        } else {
            activityRef.get().initBilling(appId);
            return false;
        }
    }

    /**
     * Same flow as tryUnlockLeft, but it checks index 1 of the loaded counts and passes -1 as the
     * second saveHints argument.
     */
    public boolean tryUnlockRight(int cost) {
        int[] hintResult = new HintsManager().loadHints(getActivity());
        if (hintResult[1] > 0) {
            try {
                new HintsManager().saveHints(getActivity(), 0, -1);
            } finally {
                activityRef.get().updateHints(appId, cost, true, false);
            }
            return true;
        } else {
            activityRef.get().initBilling(appId);
            return false;
        }
    }

    /**
     * Returns 0 on non-tablet layouts. On tablets it prefers the top of the visible window frame
     * and falls back to the platform status_bar_height dimension when that top is 0, as it can be
     * before layout.
     */
    public int getStatusBarHeight() {
        int tableteFlag = getResources().getInteger(R.integer.tablete);
        if (tableteFlag == 1) {
            if (getActivity() != null && getActivity().getWindow() != null) {
                Rect visible = new Rect();
                getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(visible);
                if (visible.top > 0) {
                    return visible.top;
                }
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0)
                    return getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * Loads the circle image for the index; if decoding runs out of memory, the item_transparency
     * drawable is returned instead. Returns null when detached.
     */
    public Drawable getCircleDrawable(int index) {
        if (getActivity() != null) {
            try {
                return ContextCompat.getDrawable(getActivity(), getCircleResId(index));
            } catch (OutOfMemoryError e) {
                return ContextCompat.getDrawable(getActivity(), getResources().getIdentifier("item_transparency", "drawable", getActivity().getPackageName()));
            }
        }

        return null;
    }

    /**
     * appId 2 looks up "circle_words_<index>" and any other appId "circle_phr_<index>"; for
     * example, index 3 with appId 2 resolves circle_words_3.
     */
    public int getCircleResId(int index) {
        if (getActivity() != null) {
            return appId == 2 ? AppUtils.getDrawableId(getActivity(), "circle_words_" + index) : AppUtils.getDrawableId(getActivity(), "circle_phr_" + index);
        }
        return 0;
    }

    /**
     * Returns the parent's window position shifted by how much smaller the child is than the
     * screen, subtracting screen size minus child size on each axis. A 1080x1920 screen, an
     * 800x600 child and a parent at (100, 200) give (100-280, 200-1320) = (-180, -1120). Returns
     * zeros when either view is null or the fragment is detached.
     */
    public int[] getViewOffset(View child, View parent) {
        if (child == null || parent == null)
            return new int[2];
        DisplayMetrics screenSize = new DisplayMetrics();
        if (getActivity() != null) {
            int[] childSize = new int[2];
            int index1 = 0;
            int index2 = 1;
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(screenSize);
            int offsetX = screenSize.widthPixels - child.getWidth();
            int offsetY = screenSize.heightPixels - child.getHeight();
            parent.getLocationInWindow(childSize);
            childSize[index1] -= offsetX;
            childSize[index2] -= offsetY;
            return childSize;
        }
        return new int[2];
    }

    /**
     * Index 0 picks the first background; every other index, including negatives, picks the
     * second.
     */
    public int getBackgroundResId(int index) {
        return index == 0 ? R.drawable.bg_circle_game_first : R.drawable.bg_circle_game_second;
    }

    /**
     * Review games (type 9) ignore the index and pick an icon by sub-mode: 3 for time, 7 for
     * forgotten and anything else for learned, with appId 2 selecting the words set. Other games
     * look up a per-index drawable for appId 2 or 3 and return -1 for any other appId. Returns 0
     * when detached.
     */
    public int getSubtitleResId(int index) {
        if (getActivity() == null)
            return 0;

        if (activityRef.get().getGameType() == 9) {
            if (activityRef.get().getSubMode() == 3)
                return appId == 2 ? R.drawable.ic_review_words_time : R.drawable.ic_review_phrases_time;
            else if (activityRef.get().getSubMode() == 7)
                return appId == 2 ? R.drawable.ic_review_words_forgotten : R.drawable.ic_review_phrases_forgotten;
            else
                return appId == 2 ? R.drawable.ic_review_words_learned : R.drawable.ic_review_phrases_learned;
        }

        if (appId == 2) {
            return AppUtils.getDrawableId(getActivity(), "d_words_sub_" + index);
        } else if (appId == 3) {
            return AppUtils.getDrawableId(getActivity(), "d_ph_sub_" + index);
        }
        return -1;
    }

    public void setLayoutBackground(LinearLayout layout, int resourceId) {
        if (getActivity() == null || layout == null)
            return;

        layout.setBackground(ContextCompat.getDrawable(getActivity(), resourceId));
    }

    public void updateGameState() {
        activityRef.get().handleBackOrExit(appId, gameId);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling first keeps a pending advance from reaching the activity after the view is
        // gone.
        if (endGameRunnable != null && handler != null)
            handler.removeCallbacks(endGameRunnable);
        if (noSoundContainer != null) {
            noSoundContainer.setVisibility(View.GONE);
        }
        // The observer is unregistered before it is nulled below, so it can no longer call into
        // the destroyed banner views.
        if (getActivity() != null && volumeObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        }
        endGameRunnable = null;
        handler = null;
        setState(-1);
        if (activityRef != null)
            activityRef.clear();
        activityRef = null;
        tracker = null;
        noSoundContainer = null;
        volumeObserver = null;
        if (noSoundClose != null) {
            noSoundClose.setOnClickListener(null);
            noSoundClose = null;
        }

    }

    /**
     * Type 1 events show the banner only when the music stream is at or below 10% of its maximum,
     * while type 2 events show it without checking volume. Both are skipped when detached.
     * EventBus delivers these on the main thread, so touching views here is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(VolumeEvent event) {
        if (event != null) {
            if (event.getType() == 1) {
                if (getActivity() != null) {
                    boolean isAudible = true;
                    AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    if (audio != null) {
                        // For example, volume 1 of 15 gives about 0.067 and counts as inaudible,
                        // while 2 of 15 gives about 0.133 and counts as audible.
                        float volume = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        isAudible = volume > 0.1f;
                    }

                    if (!isAudible) {
                        showNoSound();
                    }
                }
            }
        }

        if (event != null && event.getType() == 2) {
            if (getActivity() != null) {
                showNoSound();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // In hands-free mode, hints keep running and a pending next-game transition survives the
        // pause.
        if (!handsFree) {
            if (activityRef != null) {
                activityRef.get().stopHints();
            }
            if (handler != null && endGameRunnable != null)
                handler.removeCallbacks(endGameRunnable);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // If a round ended but its runnable was cancelled by onPause or lost to recreation, the
        // transition restarts with no delay; otherwise pendingResume records that the resume
        // happened.
        if (shouldOpenNextGame) {
            endGame(0);
        } else {
            pendingResume = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onViewCreated.
        outState.putInt("indexGame", gameIndex);
        outState.putBoolean("shouldOpenNextGame", shouldOpenNextGame);
        outState.putInt("wrongIndex", wrongIndex);
        outState.putBoolean("tutorialOffset", tutorialOffset);
        outState.putBoolean("HandsFree", handsFree);
    }

    public void enableHandsFree() {
        handsFree = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check avoids registering the same subscriber twice if onStart repeats without an
        // onStop in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Copies the game context from the host activity only when arguments exist; without them,
     * activityRef stays null. Saved state takes priority over arguments for gameIndex, and the
     * hands-free mode restored from it is pushed back to the activity.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null)
            return;

        if (getActivity() == null) {
            return;
        }
        tracker = new SceneHintController();
        packageName = getActivity().getPackageName();

        noSoundVisible = AppPreferences.consumeNoSoundPerSession(getActivity());
        Bundle bundle = getArguments();
        if (bundle != null) {
            activityRef = new WeakReference<>(((wpActivity) getActivity()));
            activityRef.get().setHandsFreeMode(handsFree);
            gameId = activityRef.get().getStoredGameId();
            // Falls back to the activity's game id when the argument is absent.
            circleGameId = bundle.getInt("CircleGameID", activityRef.get().getGameId());
            levelId = activityRef.get().getSubjectId();
            categoryId = activityRef.get().getLevelId();
            title = activityRef.get().getLanguageCode();
            this.flagSet = activityRef.get().isSecondaryMode();
            appId = activityRef.get().getAppId();
            topicId = activityRef.get().getTopicId();
            subtopicId = activityRef.get().getSubtopicId();
            gameType = activityRef.get().getGameType();
            gameItems = activityRef.get().getAllResults();
            statusBarHeight = getStatusBarHeight();
            orientation = getResources().getConfiguration().orientation;
            tabletFlag = getResources().getInteger(R.integer.tablete);
            // A progressStore assigned before the view is created is kept.
            if (progressStore == null)
                progressStore = AppPreferences.getSettingsForCurrentUser(getActivity());

            keyboardMode = progressStore.getKeyboardMode();

            if (savedInstanceState != null) {
                gameIndex = savedInstanceState.getInt("indexGame");
                shouldOpenNextGame = savedInstanceState.getBoolean("shouldOpenNextGame");
                wrongIndex = savedInstanceState.getInt("wrongIndex");
                tutorialOffset = savedInstanceState.getBoolean("tutorialOffset");
                handsFree = savedInstanceState.getBoolean("HandsFree");
                activityRef.get().setHandsFreeMode(handsFree);
            } else {
                Bundle args = getArguments();
                if (args != null) {
                    if (args.containsKey("indexGame")) {
                        gameIndex = args.getInt("indexGame");
                    }
                    if (args.containsKey("nextGameID")) {
                        nextGameId = args.getInt("nextGameID");
                    }
                }
            }
        }
        if (getActivity().getWindow() == null) {
            return;
        }

        // Show "Turn on sound" on game screens.
        // Hide on all screens where sound is not required.
        boolean soundNotRequired =
                gameId == 23 ||
                        gameId == 24 ||
                        gameId == 27 ||
                        gameId == 209 ||
                        gameId == 306 ||
                        gameId == 304 ||
                        (activityRef != null && activityRef.get().getLastProgress() != 0.0f);

        // The banner is set up only for games that need sound and whose last progress is 0.
        // Otherwise the session flag consumed above is stored again, so a later screen can still
        // show the banner.
        if (!soundNotRequired) {
            // The banner views live in the activity's decor view, not in this fragment's layout.
            noSoundContainer = getActivity().getWindow().getDecorView().findViewById(R.id.no_sound_container);
            noSoundClose = getActivity().getWindow().getDecorView().findViewById(R.id.noSoundClose);

            AppUtils.expandTouchArea(getActivity(), noSoundClose, 2);
            noSoundClose.setOnClickListener(v -> {
                noSoundVisible = false;
                noSoundContainer.setVisibility(View.GONE);
            });

            boolean isAudible = true;
            AudioManager audio = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                float volume = (float) audio.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                isAudible = volume > 0.1f;
            }

            if (!isAudible) {
                showNoSound();
            }

            // The listener hides the banner when sound comes back and shows it again when sound
            // goes off, but only while the user has not dismissed it.
            volumeObserver = new VolumeObserver(getActivity(), new Handler(), new VolumeObserver.VolumeListener() {
                @Override
                public void onVolumeChanged(boolean stateOn) {
                    if (noSoundVisible && noSoundContainer != null) {
                        if (stateOn) {
                            noSoundContainer.setVisibility(View.GONE);
                        } else {
                            showNoSound();
                        }
                    }
                }
            });

            // A back press dismisses the banner for the rest of this view's life.
            setOnBackListener(new OnBackListener() {
                @Override
                public void onBack() {
                    noSoundVisible = false;
                    if (noSoundContainer != null) {
                        noSoundContainer.setVisibility(View.GONE);
                    }
                }
            });


            if (getActivity() != null) {
                // Watches the Settings.System URI and its descendants; onDestroyView unregisters
                // the observer.
                getActivity().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);
            }
        } else {
            if (noSoundVisible) {
                AppPreferences.setShowNoSoundPerSession(getActivity(), true);
            }
        }
    }

    /**
     * Does nothing until onViewCreated has found the banner, or once it has been dismissed. In
     * hands-free mode, the top padding becomes the action bar top size when the pause/repeat loop
     * preference is on, and is reset to 0 otherwise.
     */
    public final void showNoSound() {
        if (noSoundContainer != null && noSoundVisible) {
            if (handsFree) {
                int top = 0;

                if (AppPreferences.isHandsFreePauseRepeatLoop(getActivity())) {
                    top = getResources().getDimensionPixelSize(R.dimen.action_bar_top_size);
                }

                noSoundContainer.setPadding(0, top, 0, 0);

            }
            noSoundContainer.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Progress is counted once per round: only when no transition is already pending, the type is
     * not 11 and mapTypeCategory returns 1. Any earlier runnable is replaced, so repeated calls
     * produce a single advance. When hasReviewModule is true, the given delay is replaced by 200
     * ms.
     */
    public void endGame(long delay) {
        if (!shouldOpenNextGame && gameType != 11) {
            if (AppUtils.mapTypeCategory(appId, gameId) == 1)
                activityRef.get().incrementProgress(appId, gameId, true);
        }
        shouldOpenNextGame = true;
        if (handler != null && endGameRunnable != null)
            handler.removeCallbacks(endGameRunnable);
        handler = new Handler();
        endGameRunnable = new Runnable() {
            // The runnable tells the activity whether a nonzero delay was requested, and it resets
            // shouldOpenNextGame only after the advance call.
            private long delayCopy = delay;

            @Override
            public void run() {
                activityRef.get().advanceToNext(gameId, gameIndex, null, null, delayCopy != 0);
                shouldOpenNextGame = false;
            }
        };
        handler.postDelayed(endGameRunnable, AppUtils.hasReviewModule() ? 200 : delay);
    }
}
