/*
 * Shows the chosen vocabulary items one per page in a ViewPager2, plays each item's sound through
 * the hosting activity (reached via activityRef), records a result for each page the user settles
 * on, and can advance by itself in a hands-free mode. onViewCreated builds wordList from
 * selectedItems or from saved state, wires the buttons and calls setupPager. From then on, page
 * changes play sounds and post delayed result records, schedulePlayback's timer calls goNext, and
 * goNext on the last page calls finishOrAdvance, which either loops or ends the game. UiEvent
 * messages arriving on EventBus between onStart and onStop pause play, reveal known words or
 * resize views. Several Handler/Runnable pairs hold the pending waits, and cancelTimers,
 * pausePlayback and onDestroyView remove them.
 */
package app.calvotix;

import app.game.quiz.WordListFragment;
import app.dialog.SimpleDialog;
import app.events.DownloadEvent;
import app.handsfree.LoopWarningFragment;
import app.model4.GameSettings;
import app.progress.UserSettings;
import app.tutorial.SceneHintController;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.LanguageTable;
import app.util.ProgressTracker;
import app.wordgame.WordPagerAdapter;
import events.GameEvent;
import model.UiEvent;
import model.WordInfo;
import model.WordItem;
import model.WordListParcel;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

public class VocabularyFragment extends WordListFragment
{
    /**
     * Timer for the automatic move to the next word; schedulePlayback creates it lazily, and
     * onPause, finishOrAdvance, resumeAfterSound and onDestroyView null it so the next
     * schedulePlayback rebuilds it.
     */
    private Handler durationHandler;
    private Runnable durationRunnable;
    /**
     * Delays recordAnswer for a selected page; each new selection cancels the pending record and
     * replaces it, so only the page the user stays on gets recorded.
     */
    private Handler gameResultHandler;
    private Runnable gameResultRunnable;
    /**
     * currentPage indexes both wordList and the pager; lastPageIndex is the last page whose sound
     * onPageSelected started, so reselecting it does not replay; handsFreeRepeatCount is the
     * number of passes left, counted down by finishOrAdvance, 1000 in loop mode and forced to 1 by
     * event type 13.
     */
    private int currentPage = 0, lastPageIndex, handsFreeRepeatCount;
    /**
     * Filled from AppUtils.isNativeLanguageRtl, so it is true for a right-to-left native language;
     * it flips layout direction and the sign of every slide animation.
     */
    private boolean isTablet;
    /**
     * lastPlayTime is when schedulePlayback last posted, and the advance runnable ignores runs
     * within 500 ms of it; soundDelay is added to the computed waits; durationMs is the hands-free
     * pause, the pref in seconds times 1000 and at least 1000, so 0.4 gives 1000 and 2.5 gives
     * 2500.
     */
    private long lastPlayTime = 0, soundDelay, durationMs;
    /**
     * Set once the round ends, so the delayed showOptionsView posted by onPageSelected stays
     * silent.
     */
    private boolean dontShowTutorial = false;
    /**
     * The pages in pager order, handed to WordPagerAdapter and saved as a WordListParcel; event
     * type 8 appends revealed items to it.
     */
    private ArrayList<WordItem> wordList = new ArrayList<>();
    /**
     * Source of the sound and word durations used to size every wait; nulled in onDestroyView.
     */
    private ProgressTracker pageTimer;
    private ViewPager2 viewPager;
    private LinearLayout hideContainer;
    private LinearLayout hiddenWordsButton;
    /**
     * True once the user opens the hidden words, after which the slide-in animations no longer
     * bring the hidden-words button back.
     */
    private boolean hiddenWordsVisible = false;
    private ImageView normalSoundButton;
    private ImageView slowSoundButton;
    private ImageView hintButton;
    private ImageView playButton;
    private LinearLayout previousContainer;
    private TextView hiddenCountText;
    /**
     * Copy of clickedOnPause taken when the exit dialog opens; onNegative resumes play only if it
     * was false.
     */
    private boolean pauseExitValue = false;
    /**
     * Debounce for the play button: a tap clears it and a 1000 ms post sets it again, so taps in
     * between are ignored.
     */
    private boolean playClickEnabled = true;
    /**
     * Cleared by a user drag, by event type 5 and in onDestroyView, and set again by
     * showOptionsView; the first drag while it is set calls applyStatus once.
     */
    private boolean autoScrollEnabled = true;
    /**
     * normalDelay and slowSpeedDelay are the speed arguments given to startSingleAnimation and
     * getSoundDuration for the first and second pass; when they are equal no second pass runs.
     * defaultHighlight and handsFreeDelay are the UiEvent types posted for those two passes.
     * highlightItem is -1 before the first start, 0 to replay the first pass and 1 once the first
     * pass is highlighted.
     */
    private int normalDelay, slowSpeedDelay, handsFreeDelay, defaultHighlight, highlightItem = -1;
    /**
     * clickedOnPause is set by pausePlayback and cleared by startPlayback, and is saved so a
     * recreated fragment does not start by itself; showExitDialog makes a recreated fragment
     * reopen the dialog; pendingHighlight marks a pager move caused by revealing a word, which the
     * next idle scroll state completes by removing that word.
     */
    private boolean clickedOnPause = false, showExitDialog = false, pendingHighlight = false;
    /**
     * Runs the second pass of the current word after the first pass plus durationMs.
     */
    private Handler wordHandler;
    private Runnable wordRunnable;
    /**
     * Delivers the first automatic advance of a fresh hands-free start, after fullDuration.
     */
    private Handler autoPlayHandler;
    private Runnable autoPlayRunnable;
    /**
     * Drives the 400 ms hands-free poll that startHandsFreeCheck reposts.
     */
    private Handler handsFreeCheckHandler;
    private Runnable handsFreeCheckRunnable;
    private final int indexFirst = 0;
    private final int indexSecond = 1;

    public VocabularyFragment()
    {
    }

    /**
     * Inflates the layout and reads the direction flag, soundDelay and pageTimer here, because
     * onViewCreated and the pager callbacks use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_vocabular, container, false);
        isTablet = AppUtils.isNativeLanguageRtl(getActivity());
        soundDelay = AppUtils.getDelayMillis(getActivity());
        pageTimer = new ProgressTracker(getActivity());

        // For right-to-left languages the sound row and the navigation buttons are mirrored, and
        // the hidden-words button gets a left-rounded background because animateHiddenWords slides
        // it in from the left edge in that case.
        if (getContext() != null && isTablet)
        {
            View questionContainer = root.findViewById(R.id.soundsHintContainer);
            if (questionContainer != null)
                questionContainer.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

            View nextButton = root.findViewById(R.id.next_btn);
            View previousButton = root.findViewById(R.id.previous_btn);
            if (nextButton != null && previousButton!= null)
            {
                nextButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                previousButton.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
            View bottomLeft = root.findViewById(R.id.hiddenWordsBtn);
            if (bottomLeft != null)
                bottomLeft.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.semirectangle_left_background));
        }

        return root;
    }

    /**
     * Stops every timer and the hands-free poll before the views go away, so no posted runnable
     * touches the pager or a null pageTimer afterwards.
     */
    @Override
    public void onDestroyView()
    {
        autoScrollEnabled = false;
        setState(-1);
        cancelTimers();
        // cancelTimers leaves the poll alone; removing it here ends the chain, because the
        // runnable only reposts itself when it runs.
        if (handsFreeCheckHandler != null && handsFreeCheckRunnable != null)
            handsFreeCheckHandler.removeCallbacks(handsFreeCheckRunnable);
        // Handlers are nulled after removal so that any later schedulePlayback builds fresh ones
        // instead of reusing these.
        if (autoPlayHandler != null && autoPlayRunnable != null)
        {
            autoPlayHandler.removeCallbacks(autoPlayRunnable);
            autoPlayHandler = null;
            autoPlayRunnable = null;
        }
        if (durationHandler != null && durationRunnable != null)
        {
            durationHandler.removeCallbacks(durationRunnable);
            durationRunnable = null;
            durationHandler = null;
        }

        if (wordHandler != null && wordRunnable != null)
        {
            wordHandler.removeCallbacks(wordRunnable);
            wordHandler = null;
            wordRunnable = null;
        }

        // updateTitle posts a media notification only in hands-free mode, so only then is there
        // one to clear.
        if (handsFree)
            AppUtils.clearNotifications(activityRef.get());

        pageTimer = null;
        super.onDestroyView();
    }

    /**
     * Handles UiEvent types posted by other screens and by this fragment; it is called only while
     * registered, that is between onStart and onStop.
     */
    @Subscribe
    public void onMessageEvent(UiEvent event)
    {
        switch (event.getType())
        {
            // Type 1 stores the paused flag on the activity; unpausing tries showOptionsView,
            // which itself returns early while play runs or the activity stays paused.
            case 1:
                new StringBuilder().append(event.isActive()).append(" ");
                activityRef.get().setVocabularyPaused(event.isActive());
                if (event.isActive())
                    setState(-1);
                else
                    showOptionsView();
                break;
            // Type 3 applies only when the sound row was built; an active event switches to the
            // active mic icon and dims the two sound buttons, and an inactive one restores them.
            case 3:

                if (hintButton != null)
                {
                    updateHintButtons(event.isActive() ? 0 : 1);

                    if (event.isActive())
                        setState(-1);
                    else
                        showOptionsView();
                }
                break;
            // Type 2 replays the current sound, with isActive chosen as the slow-button flag,
            // exactly as the two sound buttons do.
            case 2:
                resumeAfterSound(event.isActive());
                break;
            // Type 5 turns auto-scroll off and forwards target and state to applyStatus.
            case 5:

                autoScrollEnabled = false;
                applyStatus(event.getTarget(), event.getState());
                break;
            // Type 7 marks the item with the event's id revealed, then, unless the hidden words
            // are open, moves off that page: forward when a next page exists, back when only a
            // previous one does, else slides the hidden-words button in. pendingHighlight makes
            // the next idle scroll state remove the word.
            case 7:

                if (viewPager != null && viewPager.getAdapter() != null && viewPager.getAdapter() instanceof WordPagerAdapter)
                {
                    for (int i = 0; i < wordItems.size(); i++)
                    {
                        if (wordItems.get(i).getId() == event.getItemId())
                        {
                            wordItems.get(i).setRevealed(true);
                            break;
                        }
                    }
                    refreshWordList();
                    if (!hiddenWordsVisible)
                    {
                        if (viewPager.getCurrentItem() + 1 < viewPager.getAdapter().getItemCount())
                        {
                            pendingHighlight = true;

                            // While play runs the move is left to the advance timer; otherwise it
                            // happens after 500 ms with user input off, which the idle branch of
                            // onPageScrolled turns back on.
                            if (!activityRef.get().isVocabularyPlaying())
                            {
                                currentPage = viewPager.getCurrentItem() + 1;

                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        viewPager.setUserInputEnabled(false);
                                        viewPager.setCurrentItem(currentPage, true);
                                    }
                                }, 500);

                            }

                        } else if (viewPager.getCurrentItem() - 1 >= 0 && viewPager.getAdapter().getItemCount() > 1)
                        {
                            pendingHighlight = true;

                            if (!activityRef.get().isVocabularyPlaying())
                            {
                                currentPage = Math.max(0, viewPager.getCurrentItem() - 1);

                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        viewPager.setUserInputEnabled(false);
                                        viewPager.setCurrentItem(currentPage, true);
                                    }
                                }, 500);
                            }
                        } else
                        {
                            animateHiddenWords(true, true);
                        }
                    }
                }

                break;
            // Type 8 follows a tap on the hidden-words button: every revealed item whose id
            // differs from page 0's is appended, the adapter is refreshed and the pager steps one
            // page forward. With 5 pages, the user on page 4 and 3 revealed, it ends with 8 pages
            // and moves to page 5.
            case 8:
                for (int i = 0; i < wordItems.size(); i++)
                {
                    if (wordItems.get(i).isRevealed() && wordItems.get(i).getId() != wordList.get(0).getId())
                        wordList.add(wordItems.get(i));
                }
                refreshWordList();
                if (viewPager.getAdapter() != null)
                {
                    // Keeps currentPage inside the adapter's range and falls back to page 0.
                    currentPage = currentPage < viewPager.getAdapter().getItemCount() ? currentPage : 0;
                    viewPager.getAdapter().notifyDataSetChanged();
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                }
                break;
            // Type 10 gives the hide container an exact height when the event carries a positive
            // one; otherwise its top is aligned with the pager's.
            case 10:
                if (hideContainer != null)
                {
                    RelativeLayout.LayoutParams mParam = (RelativeLayout.LayoutParams) hideContainer.getLayoutParams();
                    if (event.getHeight() > 0)
                        mParam.height = event.getHeight();
                    else
                        mParam.addRule(RelativeLayout.ALIGN_TOP, R.id.pager);
                    hideContainer.setLayoutParams(mParam);
                }
                break;
            // Type 13 sets the pass count to 1, so finishOrAdvance ends the game at the end of the
            // current pass instead of looping.
            case 13:
                handsFreeRepeatCount = 1;
                break;
        }
    }

    /**
     * Every key written here is read back in onViewCreated; the list is saved as well because type
     * 8 can grow it past selectedItems.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("pageIndex", currentPage);
        outState.putInt("lastPageIndex", lastPageIndex);
        outState.putBoolean("dontShowTutorial", dontShowTutorial);
        outState.putParcelable("listVocabularyWp", new WordListParcel(wordList));
        outState.putBoolean("hiddenWordsIsVisible", hiddenWordsVisible);
        outState.putBoolean("hands_free_activated", handsFree);
        outState.putInt("current_high_light_item", highlightItem);
        outState.putBoolean("click_on_pause", clickedOnPause);
        outState.putBoolean("show_exit_dialog", showExitDialog);
        outState.putBoolean("pause_exit_value", pauseExitValue);
        outState.putInt("hands_free_repeat_count", handsFreeRepeatCount);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The check avoids registering this subscriber a second time with EventBus.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds the screen inside a performance trace that ends at the bottom of the method whichever
     * branch runs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Trace page = com.google.firebase.perf.FirebasePerformance.startTrace("VocabularyFragmentBase");
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null)
        {
            // A restored instance keeps its hands-free state; a fresh one reads the repeat count
            // for this level from preferences, and loop mode replaces it with 1000 passes.
            if (savedInstanceState != null)
            {
                handsFree = savedInstanceState.getBoolean("hands_free_activated");
                highlightItem = savedInstanceState.getInt("current_high_light_item");
                clickedOnPause = savedInstanceState.getBoolean("click_on_pause");
                showExitDialog = savedInstanceState.getBoolean("show_exit_dialog");
                pauseExitValue = savedInstanceState.getBoolean("pause_exit_value");
                handsFreeRepeatCount = savedInstanceState.getInt("hands_free_repeat_count");
            } else
            {
                handsFreeRepeatCount = AppPreferences.getHandsFreeRepeatCount(getActivity(), levelId);
                if( AppPreferences.isHandsFreePauseRepeatLoop(getActivity()) )
                    handsFreeRepeatCount = 1000;
            }

            // Pronunciation 2 or 3 puts the language value in the first pass, and 3 also makes
            // both passes equal, which turns the second pass off. Any other value reverses the
            // order and the two highlight event types. Outside hands-free both values are equal,
            // so each word plays once.
            if (handsFree)
            {
                int pronunciation = AppPreferences.getHandsFreePronunciation(getContext(), new UserSettings(getContext()).getLanguage(), appId);
                if (pronunciation == 2 || pronunciation == 3)
                {
                    normalDelay = new UserSettings(getContext()).getLanguage();
                    defaultHighlight = 11;
                    slowSpeedDelay = pronunciation != 3 ? AppUtils.getCurrentIndex(getContext()) : normalDelay;
                    handsFreeDelay = pronunciation == 3 ? 11 : 12;
                } else
                {
                    slowSpeedDelay = new UserSettings(getContext()).getLanguage();
                    defaultHighlight = 12;
                    normalDelay = AppUtils.getCurrentIndex(getContext());
                    handsFreeDelay = 11;
                }
            } else
                slowSpeedDelay = normalDelay = new UserSettings(getContext()).getLanguage();
            // Default 3000 ms wait before the first automatic advance; it is replaced when a
            // second pass has to finish first.
            int fullDuration = 3000;
            durationMs = Math.max(Math.round(AppPreferences.getHandsFreePause(getContext(), new UserSettings(getContext()).getLanguage(), appId) * 1000.0f), 1000);

            GameSettings gs = AppPreferences.getSettingsForCurrentUser(getContext());

            viewPager = view.findViewById(R.id.pager);

            // Without selected items nothing can be shown, so the activity finishes, first either
            // setting a result code or, when gs has another type, clearing the stored tab state
            // and posting a DownloadEvent.
            if (selectedItems != null && !selectedItems.isEmpty())
            {
                if (savedInstanceState == null)
                    wordList.addAll(selectedItems);
                else
                {
                    WordListParcel wordParcel = savedInstanceState.getParcelable("listVocabularyWp");
                    if (wordParcel != null)
                        wordList = wordParcel.getItems();
                }

                wordHandler = new Handler();
                // Second pass over the current item when the two sound speeds differ.
                wordRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // When the two speeds are equal the runnable does nothing, so callers can
                        // post it without checking.
                        if (normalDelay != slowSpeedDelay)
                        {
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    EventBus.getDefault().post(new UiEvent(handsFreeDelay, wordList.get(currentPage).getId()));
                                }
                            }, 500);

                            // The next advance waits at least 3000 ms after the second pass
                            // starts: durationMs 2000 gives 3000, and 4500 gives 4500.
                            long delay = Math.max(3000, durationMs);

                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    schedulePlayback(-1);
                                }
                            }, delay);
                            // The bounds check protects against a list that shrank while the
                            // runnable was pending.
                            if (activityRef.get() != null && wordList != null && wordList.size() > currentPage)
                            {
                                activityRef.get().startSingleAnimation(wordList.get(currentPage).getType(), slowSpeedDelay, wordList.get(currentPage).getAudioId(), false, soundDelay);
                                updateTitle(false);
                            }
                        }
                    }
                };

                // Restored instances resume from the saved page; a fresh one plays page 0 at once
                // and records its result, since the page callback's recording is driven by page
                // selection.
                if (savedInstanceState != null)
                {
                    currentPage = savedInstanceState.getInt("pageIndex");
                    lastPageIndex = savedInstanceState.getInt("lastPageIndex");
                    dontShowTutorial = savedInstanceState.getBoolean("dontShowTutorial");
                    hiddenWordsVisible = savedInstanceState.getBoolean("hiddenWordsIsVisible", hiddenWordsVisible);
                } else
                {
                    currentPage = 0;

                    int type = wordList.get(0).getType();
                    activityRef.get().startSingleAnimation(type, normalDelay, wordList.get(0).getAudioId(), false, soundDelay);
                    updateTitle(false);
                    int periodId = type == 2 ? 201 : 301;

                    activityRef.get().recordAnswer(type, currentPage, periodId, periodId, wordList.get(0).getId(), util.AppUtils.getTranslationForLanguage(getContext(), type, levelId, wordList.get(0).getId()), 1);

                    // With two passes the second starts after the first sound plus the pause: a
                    // 1200 ms sound and durationMs 2000 give 3200. fullDuration then adds a 1800
                    // ms second sound and twice a 300 ms soundDelay, giving 5600.
                    if (handsFree && normalDelay != slowSpeedDelay)
                    {
                        long totalDelay = Math.round(pageTimer.getSoundDuration(wordList.get(0).getAudioId(), levelId, normalDelay) + durationMs);

                        fullDuration = Math.round(pageTimer.getSoundDuration(wordList.get(0).getAudioId(), levelId, slowSpeedDelay) + totalDelay + soundDelay * 2);
                        wordHandler.postDelayed(wordRunnable, totalDelay);
                    }
                }

                final LinearLayout nextContainer = view.findViewById(R.id.next_container);
                playButton = view.findViewById(R.id.play_btn);
                playButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_play_button));

                hideContainer = view.findViewById(R.id.hideContainer);

                hiddenWordsButton = view.findViewById(R.id.hiddenWordsBtn);
                hiddenCountText = view.findViewById(R.id.hiddenCountTxt);

                // For gameType 10 the hidden-words button is slid away and the play button shown
                // from the start.
                if (gameType == 10)
                    animateHiddenWords(false, true);

                if (hiddenWordsButton != null && playButton != null)
                {
                    // A restored screen on the last page, with known words and the hidden words
                    // not yet opened, shows the hidden-words button in place of play; levelId 2
                    // picks the words text over the phrases text.
                    if (currentPage == wordList.size() - 1 && hasCompletedItem() && !hiddenWordsVisible)
                    {
                        hiddenWordsButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.INVISIBLE);
                        hiddenCountText.setText(getResources().getString((levelId == 2) ? R.string.hidden_words_count : R.string.hidden_phrases_count, String.valueOf(getCurrentPosition())));
                    } else
                    {
                        hiddenWordsButton.setVisibility(View.INVISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                    }

                    // The tap opens the hidden words: the flag stops further slide-ins, and event
                    // type 8, received by this same fragment, appends the revealed items.
                    new ClickHelper(hiddenWordsButton, true).setClickListener(new ClickHelper.ClickListener()
                    {
                        @Override
                        public boolean onClick(View v)
                        {
                            hiddenWordsVisible = true;
                            animateHiddenWords(false, true);
                            EventBus.getDefault().post(new UiEvent(8));

                            return false;
                        }
                    });
                }

                previousContainer = view.findViewById(R.id.previous_container);
                // There is no previous page on the first page, so the button is hidden there.
                previousContainer.setVisibility(currentPage <= 0 ? View.INVISIBLE : View.VISIBLE);
                previousContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        goPrevious();
                    }
                });
                nextContainer.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        goNext(false);
                    }
                });

                int intOrientation = getResources().getConfiguration().orientation;
                int tableValue = getResources().getInteger(R.integer.tablete);

                // The sound and mic buttons are looked up only in portrait or when the tablete
                // integer is 1; otherwise their fields stay null and every later use checks for
                // null.
                if (intOrientation == Configuration.ORIENTATION_PORTRAIT || tableValue == 1)
                {
                    normalSoundButton = view.findViewById(R.id.normal_sound_btn);
                    if (normalSoundButton != null)
                    {
                        normalSoundButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_normal));
                        slowSoundButton = view.findViewById(R.id.slow_sound_btn);
                        slowSoundButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_sound_slow));
                        hintButton = view.findViewById(R.id.hint_btn);

                        hintButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_mic));

                        // Hands-free has no manual sound controls; the three buttons are removed
                        // from the layout.
                        if (handsFree)
                        {
                            normalSoundButton.setVisibility(View.GONE);
                            slowSoundButton.setVisibility(View.GONE);
                            hintButton.setVisibility(View.GONE);

                        } else
                        {
                            new ClickHelper(normalSoundButton, true).setClickListener(new ClickHelper.ClickListener()
                            {
                                @Override
                                public boolean onClick(View v)
                                {
                                    resumeAfterSound(false);
                                    return false;
                                }
                            });
                            new ClickHelper(slowSoundButton, true).setClickListener(new ClickHelper.ClickListener()
                            {
                                @Override
                                public boolean onClick(View v)
                                {
                                    resumeAfterSound(true);
                                    return false;
                                }
                            });

                            // The mic works only when LanguageTable marks the language supported;
                            // a tap stops the state and posts event type 4 with the current word's
                            // id, otherwise the mic is hidden.
                            if (new LanguageTable().getLanguage(AppUtils.getLanguageId2(getContext())).getSupported())
                                new ClickHelper(hintButton, true).setClickListener(new ClickHelper.ClickListener()
                                {
                                    @Override
                                    public boolean onClick(View v)
                                    {
                                        setState(-1);
                                        EventBus.getDefault().post(new UiEvent(4, wordList.get(currentPage).getId()));
                                        return false;
                                    }
                                });
                            else
                                hintButton.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // The icon follows the activity's playing flag, which survives recreation of this
                // fragment.
                if (activityRef.get().isVocabularyPlaying())
                    playButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_pause_button));
                else
                    playButton.setBackground(androidx.core.content.ContextCompat.getDrawable(getContext(), R.drawable.ic_play_button));

                // Toggles play. Hands-free pauses or resumes through pausePlayback and
                // startPlayback and restarts the poll; otherwise it flips the activity's flag, and
                // pausing cancels the pending advance and second pass while starting schedules an
                // advance after the short wait.
                playButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        new StringBuilder().append("1. ").append(playClickEnabled).append("");
                        if (playClickEnabled)
                        {
                            playClickEnabled = false;

                            if (handsFree)
                            {
                                if (activityRef.get().isVocabularyPlaying())
                                {
                                    pausePlayback();
                                    cancelTimers();
                                } else
                                {
                                    startPlayback();
                                    startHandsFreeCheck();
                                }
                            } else
                            {
                                if (activityRef.get().isVocabularyPlaying())
                                {
                                    activityRef.get().setVocabulary(false);
                                    applyButtonState(playButton, -1);
                                    if (durationHandler != null && durationRunnable != null)
                                        durationHandler.removeCallbacks(durationRunnable);
                                    if (wordHandler != null && wordRunnable != null)
                                        wordHandler.removeCallbacks(wordRunnable);

                                    showOptionsView();
                                } else
                                {
                                    activityRef.get().setVocabulary(true);
                                    applyButtonState(playButton, 1);
                                    schedulePlayback(-1);

                                    setState(-1);
                                }
                            }
                            // Reopens the button to taps one second after the tap that was
                            // accepted.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    new StringBuilder().append("2. ").append(playClickEnabled).append("");
                                    playClickEnabled = true;
                                }
                            }, 1000);
                        }
                    }
                });

                // The touch listener lets a leftward drag on the last page end the round;
                // setupPager then sets the adapter and page callbacks.
                viewPager.setOnTouchListener(new SwipeListener());
                setupPager();
            } else if (getActivity() != null)
            {
                if (gs.getType() == 1)
                    getActivity().setResult(88);
                else
                {
                    AppPreferences.clearDashTabApp(getContext(), levelId);
                    EventBus.getDefault().post(new DownloadEvent(levelId, 101));
                }
                getActivity().finish();
            }

            // Hands-free starts by itself unless the user had paused before recreation. On a first
            // start the first pass is highlighted after 500 ms, play and the poll begin, and the
            // first advance comes after fullDuration; a restored instance resumes through
            // startPlayback.
            if (handsFree && !clickedOnPause)
            {
                if (highlightItem == -1)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            highlightItem = 1;
                            EventBus.getDefault().post(new UiEvent(defaultHighlight, wordList.get(currentPage).getId()));
                        }
                    }, 500);

                    applyButtonState(playButton, 1);
                    activityRef.get().setVocabulary(true);
                    startHandsFreeCheck();
                    autoPlayHandler = new Handler();
                    autoPlayRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            schedulePlayback(-1);
                            setState(-1);
                        }
                    };
                    autoPlayHandler.postDelayed(autoPlayRunnable, fullDuration);
                } else
                {
                    startPlayback();
                    startHandsFreeCheck();
                }
            }

            // Reopens the exit dialog that was open before recreation.
            if (handsFree && showExitDialog)
                showExitDialog();

            // In endless-loop mode a LoopWarningFragment is added on top as a warning.
            if (handsFree && getActivity() != null && AppPreferences.isHandsFreePauseRepeatLoop(getActivity()))
                getActivity().getSupportFragmentManager().beginTransaction().add(R.id.popup_menu_container2, new LoopWarningFragment(), "LoopWarning").commit();
        }

        page.stop();
    }

    /**
     * Resumes hands-free play from the pass named by highlightItem; the button icon and the
     * activity flag are set first so the poll sees play running.
     */
    public void startPlayback()
    {
        if (getContext() == null)
            return;
        clickedOnPause = false;
        applyButtonState(playButton, 1);
        activityRef.get().setVocabulary(true);
        switch (highlightItem)
        {
            // Case 0 replays the first pass from the start, highlights it after 500 ms and moves
            // the second pass to the first sound plus durationMs, as in onPageSelected.
            case 0:
                activityRef.get().startSingleAnimation(wordList.get(currentPage).getType(), normalDelay, wordList.get(currentPage).getAudioId(), false, soundDelay);
                updateTitle(false);

                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        highlightItem = 1;
                        EventBus.getDefault().post(new UiEvent(defaultHighlight, wordList.get(currentPage).getId()));
                    }
                }, 500);
                wordHandler.removeCallbacks(wordRunnable);
                wordHandler.postDelayed(wordRunnable, Math.round(pageTimer.getSoundDuration(wordList.get(currentPage).getAudioId(), levelId, normalDelay) + durationMs));
                break;
            // Case 1 means the first pass is done: with one speed only the advance is scheduled;
            // otherwise the second pass starts after 500 ms and the advance waits for the slow
            // sound, with audio id 0 on the last page. Case -1 changes nothing beyond the flag and
            // icon.
            case 1:
                if (normalDelay == slowSpeedDelay)
                    schedulePlayback(-1);
                else
                {
                    wordHandler.postDelayed(wordRunnable, 500);
                    int audioId = currentPage + 1 < wordList.size() ? wordList.get(currentPage).getAudioId() : 0;
                    schedulePlayback(pageTimer.getSoundDuration(audioId, levelId, slowSpeedDelay));
                }
                break;
        }
        pendingHighlight = false;
    }

    /**
     * true slides the hidden-words button in and the play button out, false the reverse; nothing
     * happens until some item is completed.
     */
    private void animateHiddenWords(boolean hide, boolean playAnimation)
    {
        if (getContext() == null || !hasCompletedItem())
            return;
        if (hiddenWordsButton != null)
        {
            if( isTablet )
            {
                if (hide)
                {

                    // A slide-in needs the hidden words still closed, an animation requested and
                    // the button more than half off-screen, so one already shown is not restarted:
                    // with width 200, x -150 slides in, x -50 does not. The button is first placed
                    // fully off-screen, then moved to 0 over 300 ms.
                    if (!hiddenWordsVisible && playAnimation && hiddenWordsButton.getX() < -(hiddenWordsButton.getMeasuredWidth() / 2.0f))
                    {
                        hiddenWordsButton.setVisibility(View.VISIBLE);
                        hiddenWordsButton.animate().x(-hiddenWordsButton.getMeasuredWidth()).setDuration(0).start();
                        hiddenWordsButton.animate().x(0).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                    }
                } else
                {
                    hiddenWordsButton.animate().x(-hiddenWordsButton.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                }
            }else
            {
                if (hide)
                {
                    new StringBuilder().append(hiddenWordsButton.getMeasuredWidth()).append(" ").append(hiddenWordsButton.getX()).append(" ");
                    // Mirror of the right-to-left case, from the right edge: with width 200, x 150
                    // slides in and x 50 stays.
                    if (!hiddenWordsVisible && playAnimation && hiddenWordsButton.getX() > hiddenWordsButton.getMeasuredWidth() / 2.0f)
                    {
                        hiddenWordsButton.setVisibility(View.VISIBLE);
                        hiddenWordsButton.animate().x(hiddenWordsButton.getMeasuredWidth()).setDuration(0).start();
                        hiddenWordsButton.animate().x(0).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                    }
                } else
                {
                    hiddenWordsButton.animate().x(hiddenWordsButton.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                }
            }

            if (hiddenCountText != null)
                hiddenCountText.setText(getResources().getString(R.string.hidden_words_count, String.valueOf(getCurrentPosition())));
        }
        // The play button moves the other way, off by its own width, to the left for right-to-left
        // and to the right otherwise; once the hidden words are open it stays.
        if (playButton != null)
        {
            if (hide)
            {
                if (!hiddenWordsVisible)
                {
                    if( isTablet )
                        playButton.animate().x(-playButton.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                    else
                        playButton.animate().x(playButton.getMeasuredWidth()).setInterpolator(new AccelerateInterpolator()).setDuration(300).start();
                }
            } else
            {
                playButton.setVisibility(View.VISIBLE);
                playButton.animate().x(0).setDuration(300).setInterpolator(new AccelerateInterpolator()).start();
            }
        }
    }

    /**
     * Creates the adapter over wordList and the page callback that drives sound, results and the
     * end of the round, then restores the saved page.
     */
    private void setupPager()
    {
        if (getActivity() != null)
        {
            final WordPagerAdapter adapter = new WordPagerAdapter(getActivity(), wordList, gameType, handsFree);
            viewPager.setAdapter(adapter);
            viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
            {
                // repeatScrollLoop counts consecutive scroll callbacks that report the last page
                // at rest; pageSelected latches so the round ends once; needPlay records that a
                // user drag, not a fake drag, started the page change.
                private int repeatScrollLoop;
                private boolean pageSelected;
                private boolean needPlay = false;

                @Override
                public void onPageScrollStateChanged(int state)
                {
                    if (state == ViewPager2.SCROLL_STATE_DRAGGING)
                    {
                        if (autoScrollEnabled)
                        {
                            autoScrollEnabled = false;
                            applyStatus(SceneHintController.SCENE_OVERLAY, 1);
                        }
                    }
                    // On idle the idle branch of the fragment's onPageScrolled runs, and the
                    // previous button follows the page.
                    if (state == ViewPager2.SCROLL_STATE_IDLE)
                    {
                        resetScroll();
                        previousContainer.setVisibility(currentPage > 0 ? View.VISIBLE : View.INVISIBLE);
                    }
                    if(handsFree)
                    {
                        // In hands-free a real drag cancels the pending advance and marks the
                        // first pass to replay, so onPageSelected can schedule anew; fake drags
                        // leave play untouched.
                        if (state == ViewPager2.SCROLL_STATE_DRAGGING)
                        {
                            if (viewPager.isFakeDragging())
                                needPlay = false;
                            else
                            {
                                highlightItem = 0;
                                needPlay = true;
                                if (durationHandler != null && durationRunnable != null)
                                    durationHandler.removeCallbacks(durationRunnable);
                            }
                        }
                    }
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
                {
                    // The first callback at rest on the last page only counts; the next
                    // consecutive one ends the round by sliding the pager off to the left. Any
                    // callback off the last page or mid-scroll resets the count, so arriving on
                    // the last page alone does not end it.
                    if (position == adapter.getItemCount() - 1 && positionOffset == 0.0f && !pageSelected)
                    {
                        if (repeatScrollLoop != 0)
                        {
                            pageSelected = true;
                            dontShowTutorial = true;
                            viewPager.animate().x(-1000.0f).setDuration(500).setInterpolator(new LinearInterpolator()).start();

                            setState(-1);
                            finishOrAdvance(false);
                        }
                        repeatScrollLoop++;
                    } else
                    {
                        repeatScrollLoop = 0;
                    }
                    // Forwards every scroll to the fragment's handler as a drag, so the
                    // hidden-words button can follow the finger.
                    VocabularyFragment.this.onPageScrolled(ViewPager2.SCROLL_STATE_DRAGGING, position, positionOffsetPixels);
                }

                @Override
                public void onPageSelected(final int position)
                {
                    if (getContext() == null)
                        return;
                    // currentPage still holds the page being left, so event type 6 carries the
                    // previous word's id.
                    if (currentPage < wordList.size())
                        EventBus.getDefault().post(new UiEvent(6, wordList.get(currentPage).getId()));
                    // A page reached by a real hands-free drag restarts the advance timer with the
                    // full wait.
                    if (handsFree && needPlay)
                        schedulePlayback(0);
                    currentPage = Math.max(0, position);

                    int wordType = wordList.get(currentPage).getType();
                    int activityLevelType = wordType;
                    activityRef.get().updateGameProgress(wordType, activityLevelType == 2 ? 201 : 301, wordList.size(), currentPage + 1, true);
                    updateTitle(!AppPreferences.isHandsFreePlayState(getActivity()));

                    // A page reached by revealing a word gets its sound from the idle branch
                    // instead, and lastPageIndex keeps a reselected page from replaying.
                    if (!pendingHighlight && currentPage != lastPageIndex)
                    {
                        activityRef.get().startSingleAnimation(wordType, normalDelay, wordList.get(currentPage).getAudioId(), false, soundDelay);
                        lastPageIndex = currentPage;

                        if( handsFree )
                        {
                            // The first-pass highlight is sent only if this page is still the
                            // latest one 500 ms later, so fast swipes do not highlight a page
                            // already left.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(position == lastPageIndex)
                                    {
                                        highlightItem = 1;
                                        EventBus.getDefault().post(new UiEvent(defaultHighlight, wordList.get(currentPage).getId()));
                                    }
                                }
                            }, 500);

                            if( normalDelay != slowSpeedDelay )
                            {
                                wordHandler.removeCallbacks(wordRunnable);
                                wordHandler.postDelayed(wordRunnable, Math.round(pageTimer.getSoundDuration(wordList.get(currentPage).getAudioId(), levelId, normalDelay) + durationMs));
                            }
                        }
                    }

                    // The first selection creates the handler; later ones cancel the pending
                    // record and build a new runnable for this position. Hands-free records after
                    // 1 ms; otherwise a page left within 400 ms is never recorded.
                    if (gameResultHandler != null && gameResultRunnable != null)
                    {
                        gameResultHandler.removeCallbacks(gameResultRunnable);
                        gameResultRunnable = null;
                    } else
                        gameResultHandler = new Handler();
                    if (gameResultRunnable == null)
                    {
                        gameResultRunnable = new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                int wordTypeLevel = wordList.get(position).getType();
                                int levelPeriod = wordTypeLevel == 2 ? 201 : 301;
                                activityRef.get().recordAnswer(wordTypeLevel, currentPage, levelPeriod, levelPeriod, wordList.get(position).getId(), util.AppUtils.getTranslationForLanguage(getContext(), wordTypeLevel, levelId, wordList.get(position).getId()), 1);
                                new StringBuilder().append("addGameResult ").append(position);
                            }
                        };
                    }
                    gameResultHandler.postDelayed(gameResultRunnable, handsFree ? 1 : 400);

                    // Shows the options view 500 ms after selection unless the round has already
                    // ended.
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (!dontShowTutorial)
                                showOptionsView();
                        }
                    }, 500);
                    new StringBuilder().append("pageSelected ").append(position);

                    // On phones in landscape the next button moves to the top on the last page.
                    if (hasCompletedItem())
                        setNextButtonGravity(position == adapter.getItemCount() - 1);
                }
            });
            // Restores the saved page without animation, falling back to page 0 if the list is now
            // shorter; page 0 needs no move.
            if (currentPage > 0 && viewPager.getAdapter() != null)
                viewPager.setCurrentItem(currentPage < viewPager.getAdapter().getItemCount() ? currentPage : 0, false);

            activityRef.get().updateGameProgress(wordList.get(currentPage).getType(), wordList.get(currentPage).getType() == 2 ? 201 : 301, wordList.size(), currentPage + 1, false);
        }

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                showOptionsView();
            }
        }, 500);
    }

    /**
     * Moves the hidden-words button with drags and completes the pending reveal once scrolling
     * stops; nothing happens until some item is completed.
     */
    private void onPageScrolled(int state, int position, int positionOffsetPixels)
    {
        if (getContext() == null || !hasCompletedItem())
            return;
        switch (state)
        {
            case ViewPager2.SCROLL_STATE_DRAGGING:
                if (!hiddenWordsVisible && hiddenWordsButton != null && viewPager != null && viewPager.getAdapter() != null && gameType != 10)
                {
                    // Dragging from the second-to-last page toward the last pulls the button in
                    // from the right edge: a pager width of 1080 with an offset of 300 puts it at
                    // x 780.
                    float curTranslationX = viewPager.getMeasuredWidth() - positionOffsetPixels;
                    if (position == viewPager.getAdapter().getItemCount() - 2 && curTranslationX > 0)
                    {
                        hiddenWordsButton.setVisibility(View.VISIBLE);
                        hiddenWordsButton.animate().x(curTranslationX).setDuration(0).start();
                        if (hiddenCountText != null && hiddenCountText.getText().toString().isEmpty())
                            hiddenCountText.setText(getResources().getString(R.string.hidden_words_count, String.valueOf(getCurrentPosition())));
                    }
                }
                break;
            case ViewPager2.SCROLL_STATE_IDLE:
                // Turns user input back on after the programmatic move made by event type 7.
                viewPager.setUserInputEnabled(true);
                if (viewPager.getAdapter() != null && gameType != 10)
                {
                    // Resting on the last page slides only the play button out, since the button
                    // slide-in needs an animation request; resting one page before the end slides
                    // the hidden-words button away and the play button back.
                    if (currentPage == viewPager.getAdapter().getItemCount() - 1)
                        animateHiddenWords(true, false);
                    else if (currentPage == viewPager.getAdapter().getItemCount() - 2)
                        animateHiddenWords(false, false);
                }

                // Completes a reveal move: the known word leaves the pager. After a forward move
                // from page 2 to 3 the pager jumps back to 2 and item 2 is removed, so the next
                // word takes its place; after a backward move the last item is removed.
                if (pendingHighlight)
                {
                    pendingHighlight = false;

                    if (viewPager.getAdapter() != null)
                    {
                        boolean hasItems = ((WordPagerAdapter) viewPager.getAdapter()).isItemChecked(viewPager.getCurrentItem() - 1);
                        // The word just marked known: the previous page when its word is known;
                        // otherwise the last one. It leaves the pager.
                        int currentPosition = (hasItems ? viewPager.getCurrentItem() : viewPager.getAdapter().getItemCount()) - 1;

                        new StringBuilder().append(hasItems).append(" ").append(currentPosition).append(" ").append(wordList.size()).append(" ").append(viewPager.getAdapter().getItemCount());
                        if (currentPosition < viewPager.getAdapter().getItemCount() && hasItems)
                            viewPager.setCurrentItem(currentPosition, false);
                        ((WordPagerAdapter) viewPager.getAdapter()).removeItem(wordList.get(currentPosition));
                        activityRef.get().updateGameProgress(levelId, levelId == 2 ? 201 : 301, wordList.size(), viewPager.getCurrentItem() + 1, true);

                        if (viewPager.getCurrentItem() == viewPager.getAdapter().getItemCount() - 1 && gameType != 10)
                            animateHiddenWords(true, true);
                        // If the removal leaves currentPosition outside wordList, the sound comes
                        // from page 0 when two items remain, else from the last item; a list of 4
                        // and position 4 gives index 3.
                        int index = currentPosition < wordList.size() ? currentPosition : (wordList.size() == 2 ? 0 : wordList.size() - 1);

                        activityRef.get().playHintAnimationById(wordList.get(index).getType(), wordList.get(index).getAudioId(), false, soundDelay);
                        lastPageIndex = currentPage;
                    }
                }
                break;
        }
    }

    /**
     * Replays the current sound at normal or slow speed; if an advance has been scheduled at some
     * point, it is dropped and rebuilt with the replay's length added to its delay.
     */
    private void resumeAfterSound(boolean playbackEnabled)
    {
        if (activityRef == null || currentPage >= wordList.size())
            return;

        long duration = activityRef.get().playHintAnimationById(wordList.get(currentPage).getType(), wordList.get(currentPage).getAudioId(), playbackEnabled, 0).getDuration();

        if( durationHandler != null && durationRunnable != null )
        {
            durationHandler.removeCallbacks(durationRunnable);
            durationHandler = null;
            durationRunnable = null;
            schedulePlayback(duration);
        }
    }

    /**
     * 0 turns the mic to its active icon and makes both sound buttons 60% transparent and
     * unclickable; any other value restores all three.
     */
    private void updateHintButtons(int enabled)
    {
        if (hintButton != null)
        {
            if (enabled == 0)
            {
                hintButton.setImageResource(R.drawable.ic_mic_active);
            } else
            {
                hintButton.setImageResource(R.drawable.ic_mic);
            }
        }
        if (normalSoundButton != null)
        {
            if (enabled == 0)
            {
                normalSoundButton.setAlpha(0.6f);
                normalSoundButton.setClickable(false);
            } else
            {
                normalSoundButton.setAlpha(1f);
                normalSoundButton.setClickable(true);
            }
        }

        if (slowSoundButton != null)
        {
            if (enabled == 0)
            {
                slowSoundButton.setAlpha(0.6f);
                slowSoundButton.setClickable(false);
            } else
            {
                slowSoundButton.setAlpha(1f);
                slowSoundButton.setClickable(true);
            }
        }
    }

    /**
     * Shows the options hint for the current word, found in the window content by the tag built
     * from its id; it does nothing at jump step 1, while play runs or while paused.
     */
    private void showOptionsView()
    {
        if (currentPage >= wordList.size() || progressStore.getJumpStep() == 1)
            return;
        if (activityRef == null || (activityRef != null && activityRef.get().isVocabularyPlaying()) || getActivity() == null || getActivity().getWindow() == null)
            return;
        ViewGroup container = getActivity().getWindow().getDecorView().findViewById(android.R.id.content);
        if (container == null)
            return;

        View optionsView = container.findViewWithTag("options_view_" + wordList.get(currentPage).getId());

        if (optionsView != null && !activityRef.get().isVocabularyPaused())
        {
            autoScrollEnabled = true;
            showHint(optionsView, true);
        }
    }

    /**
     * Asks whether to leave hands-free play.
     */
    private void showExitDialog()
    {
        SimpleDialog exitAlertDialog = new SimpleDialog(getActivity());
        exitAlertDialog.showQuestion(getResources().getString(R.string.h_f_d_e_t1), getResources().getString(R.string.h_f_d_e_t2), null, getResources().getString(R.string.h_f_d_e_t3), getResources().getString(R.string.h_f_d_e_t4), false);

        exitAlertDialog.setCallback(new SimpleDialog.DialogCallback()
        {
            @Override
            public boolean onPositive()
            {
                // The count only goes down when a pass finishes, so a default above the remaining
                // count means at least one pass is done and the game is ended with a result: a
                // default of 3 and 2 left ends it, while 3 left just closes the screen.
                int repeatCountDefault = AppPreferences.getHandsFreeRepeatCount(getActivity(), levelId);

                if( AppPreferences.isHandsFreePauseRepeatLoop(getActivity()) )
                    repeatCountDefault = 1000;
                if ( repeatCountDefault > handsFreeRepeatCount)
                    endGame(0);
                else if (getActivity() != null)
                    getActivity().finish();
                return false;
            }

            @Override
            public boolean onNegative()
            {
                // Cancel resumes only if play was running when the dialog opened.
                if (!pauseExitValue)
                    startPlayback();
                showExitDialog = false;
                return false;
            }
        });
    }

    /**
     * Runs the idle branch of onPageScrolled; the position arguments are not used there.
     */
    private void resetScroll()
    {
        onPageScrolled(ViewPager2.SCROLL_STATE_IDLE, 0, 0);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Outside hands-free the advance must not fire in the background; onResume schedules a new
        // one if play is still on. Hands-free keeps counting.
        if( !handsFree )
        {
            if( durationHandler != null && durationRunnable != null )
            {
                durationHandler.removeCallbacks(durationRunnable);
                durationRunnable = null;
                durationHandler = null;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // schedulePlayback(0) uses the full computed wait.
        if( !handsFree && activityRef.get().isVocabularyPlaying() )
            schedulePlayback(0);
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event)
                {
                    // Back is consumed on key release and turned into a GameEvent for this level,
                    // so the activity decides how to leave.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        if (keyCode == KeyEvent.KEYCODE_BACK)
                        {
                            EventBus.getDefault().post(new GameEvent(levelId, levelId == 2 ? 201 : 301, 1));
                            return true;
                        }
                    return false;
                }
            });
        }
    }

    /**
     * Removes pending callbacks but keeps the handler objects, so later posts reuse them; the
     * hands-free poll is left running.
     */
    private void cancelTimers()
    {
        if (gameResultHandler != null && gameResultRunnable != null)
            gameResultHandler.removeCallbacks(gameResultRunnable);
        if (durationHandler != null && durationRunnable != null)
            durationHandler.removeCallbacks(durationRunnable);
        if (autoPlayHandler != null && autoPlayRunnable != null)
            autoPlayHandler.removeCallbacks(autoPlayRunnable);
        if (wordHandler != null && wordRunnable != null)
            wordHandler.removeCallbacks(wordRunnable);
    }

    private void setNextButtonGravity(boolean toTop)
    {
        if (getContext() == null)
            return;
        int intOrientation = getResources().getConfiguration().orientation;
        int tableValue = getResources().getInteger(R.integer.tablete);
        // Only phones in landscape, where tablete is 0, have this container to realign.
        if (getView() == null || intOrientation != Configuration.ORIENTATION_LANDSCAPE || tableValue != 0)
            return;
        LinearLayout nextContainer = (LinearLayout) getView().findViewById(R.id.nextButtonContainer);
        if (nextContainer == null)
            return;
        nextContainer.setGravity(toTop ? Gravity.TOP : Gravity.CENTER);
    }

    /**
     * Each run syncs play with the play-state preference, then handles at most one previous or
     * next request and clears that flag so it runs once, with previous taking priority. Each call
     * posts the shared runnable once more, and the runnable posts itself again at the end of every
     * run.
     */
    private void startHandsFreeCheck()
    {
        if (handsFreeCheckHandler == null)
            handsFreeCheckHandler = new Handler();
        if (handsFreeCheckRunnable == null)
        {
            // Polls the hands-free play, previous and next requests.
            handsFreeCheckRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    boolean playbackEnabled = AppPreferences.isHandsFreePlayState(getActivity());
                    boolean currentState = activityRef.get().isVocabularyPlaying();
                    if (playbackEnabled && !currentState)
                        startPlayback();
                    if (!playbackEnabled && currentState)
                        pausePlayback();
                    if (AppPreferences.isHandsFreePlayPrev(getActivity()))
                    {
                        goPrevious();
                        AppPreferences.clearHandsFreePlayPrev(getActivity());
                    } else if (AppPreferences.isHandsFreePlayNext(getActivity()))
                    {
                        goNext(true);
                        AppPreferences.clearHandsFreePlayNext(getActivity());
                    }
                    startHandsFreeCheck();
                }
            };
        }
        handsFreeCheckHandler.postDelayed(handsFreeCheckRunnable, 400);
    }

    /**
     * Saves whether play was already paused before pausing, so cancelling the dialog restores that
     * state; showExitDialog is saved so a recreated fragment reopens the dialog.
     */
    public void pauseForExit()
    {
        pauseExitValue = clickedOnPause;
        showExitDialog();
        pausePlayback();
        showExitDialog = true;
    }

    /**
     * Cancels the first-run, advance and second-pass timers but not the result record or the poll;
     * the notification switches to its paused look.
     */
    public void pausePlayback()
    {
        clickedOnPause = true;

        activityRef.get().setVocabulary(false);
        if (autoPlayHandler != null && autoPlayRunnable != null)
            autoPlayHandler.removeCallbacks(autoPlayRunnable);
        if (durationHandler != null && durationRunnable != null)
            durationHandler.removeCallbacks(durationRunnable);
        if (wordHandler != null && wordRunnable != null)
            wordHandler.removeCallbacks(wordRunnable);

        applyButtonState(playButton, -1);
        updateTitle(true);
    }

    /**
     * Only hands-free keeps the media notification with the word's two sides and the previous and
     * next arrows up to date.
     */
    private void updateTitle(boolean isPaused)
    {
        if (handsFree)
        {
            // The title is read from wordList, which holds every page shown in the pager.
            WordInfo wordInfo = wordSelector.loadPresentation(wordList.get(currentPage).getType(), wordList.get(currentPage).getId());
            String sideOne = AppUtils.buildTranslationText(wordInfo);
            // The second side is the transliteration at jump step 1 when the word has one, else
            // the formatted full name.
            String sideTwo = progressStore.getJumpStep() == 1 && wordInfo.getTransliteration() != null ? wordInfo.getTransliteration() : AppUtils.formatFullName(wordInfo);
            boolean previousEnabled = currentPage > 0;

            boolean nextEnabled = currentPage < wordList.size() - 1;
            {
                AppUtils.showMediaNotification(activityRef.get(), sideOne, sideTwo, previousEnabled, isPaused, nextEnabled);
            }
        }
    }

    /**
     * hasTimer is true when the advance timer or the poll calls and false for the next button; on
     * the last page the round ends instead and hasTimer decides whether the closing pause counts
     * the last word's sound.
     */
    public void goNext(boolean hasTimer)
    {
        if (viewPager != null && viewPager.getAdapter() != null && currentPage < viewPager.getAdapter().getItemCount() - 1)
        {
            boolean isPlaying = AppPreferences.isHandsFreePlayState(getActivity());
            if (handsFree && isPlaying)
            {
                cancelTimers();
            }
            currentPage++;
            viewPager.setCurrentItem(currentPage, true);
            // Hands-free marks the first pass for replay; while playing, startPlayback plays the
            // new page and the poll restarts, otherwise only the notification changes.
            if (handsFree)
            {
                highlightItem = 0;
                if (isPlaying)
                {
                    startPlayback();
                    startHandsFreeCheck();
                } else
                    updateTitle(true);
            }
        } else
        {
            dontShowTutorial = true;
            setState(-1);
            finishOrAdvance(hasTimer);
        }
    }

    /**
     * Mirror of goNext, except that on the first page nothing happens.
     */
    public void goPrevious()
    {
        if (viewPager != null && viewPager.getAdapter() != null && currentPage > 0)
        {
            boolean isPlaying = AppPreferences.isHandsFreePlayState(getActivity());
            if (handsFree && isPlaying)
                cancelTimers();
            currentPage--;
            viewPager.setCurrentItem(currentPage, true);
            if (handsFree)
            {
                highlightItem = 0;
                if (isPlaying)
                {
                    startPlayback();
                    startHandsFreeCheck();
                } else
                    updateTitle(true);
            }
        }
    }

    /**
     * Cancels and drops the advance timer, then either starts another pass or ends the game.
     */
    private void finishOrAdvance(boolean hasAudio)
    {
        if (durationHandler != null && durationRunnable != null)
            durationHandler.removeCallbacks(durationRunnable);
        durationHandler = null;
        durationRunnable = null;
        // With passes left, one is used and the pager jumps back to page 0 with lastPageIndex -1,
        // so page 0 counts as new; a count of 3 gives two extra passes before the game ends.
        if (handsFree && handsFreeRepeatCount > 1)
        {
            handsFreeRepeatCount--;
            currentPage = 0;
            lastPageIndex = -1;
            highlightItem = 0;
            lastPlayTime = 0;
            activityRef.get().updateGameProgress(levelId, levelId == 2 ? 201 : 301, wordList.size(), currentPage + 1, false);
            viewPager.setCurrentItem(0, false);
            schedulePlayback(0);
        } else
        {
            // The closing pause is based on the last word's length when hasAudio is true and on 0
            // otherwise; an empty list uses audio id 0.
            long delay = pageTimer.getWordDuration(wordList.isEmpty() ? 0 : wordList.get(wordList.size() - 1).getAudioId(), levelId);
            endGame(AppUtils.computePauseDuration(getContext(), hasAudio ? delay : 0, null, -1));
        }
    }

    /**
     * Schedules the single durationRunnable that moves to the next word. Because one runnable
     * instance is reused, a single removeCallbacks cancels every pending advance. A delay of -1
     * means wait only soundDelay, but no less than the 500 ms the run's guard needs; any other
     * value, including 0, uses the full computed wait.
     */
    private void schedulePlayback(long delay)
    {
        if (getContext() == null)
            return;
        if (durationHandler == null)
            durationHandler = new Handler();

        // The runnable ignores runs within 500 ms of the latest schedule, which drops duplicate
        // posts. While play runs it first schedules the next advance with the full wait, then
        // moves on unless the activity is paused.
        if (durationRunnable == null)
        {
            durationRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    new StringBuilder().append(AppUtils.getNetworkTime() - lastPlayTime).append(" ");
                    if ((AppUtils.getNetworkTime() - lastPlayTime) < 500)
                        return;
                    if (activityRef.get().isVocabularyPlaying() )
                    {
                        if( viewPager != null && viewPager.getAdapter() != null && currentPage < viewPager.getAdapter().getItemCount() )
                            schedulePlayback(0);
                        if (!activityRef.get().isVocabularyPaused())
                            goNext(true);
                    }
                }
            };
        }
        long totalDuration = Math.max(soundDelay, 500);

        // Hands-free waits for both passes: a normal sound of 1200, pause 2000, slow sound 1800
        // and soundDelay 300 give 1200+2000+1800+600 = 5600 ms; with equal speeds the slow part is
        // 0, giving 3800. On the last page audio id 0 is used.
        if (handsFree)
        {
            int wordLevelId = currentPage + 1 < wordList.size() ? wordList.get(currentPage).getAudioId() : 0;
            long normalSpeedDelay = pageTimer.getSoundDuration(wordLevelId, levelId, normalDelay);
            long slowSpeedDelay = pageTimer.getSoundDuration(wordLevelId, levelId, this.slowSpeedDelay);
            if (normalDelay == this.slowSpeedDelay)
                slowSpeedDelay = 0;
            if (delay != -1)
                totalDuration = Math.round(normalSpeedDelay + durationMs + slowSpeedDelay + soundDelay * 2);
        } else
        {
            // Otherwise the wait is the pause computed from the word's length plus the delay
            // argument plus soundDelay.
            int wordLevelId = currentPage + 1 < wordList.size() ? wordList.get(currentPage).getAudioId() : 0;
            long fullDelay = pageTimer.getWordDuration(wordLevelId, levelId);
            if (delay != -1)
                totalDuration = AppUtils.computePauseDuration(getContext(), fullDelay, null, -1) + delay + soundDelay;
        }

        new StringBuilder().append("durationPlayng ").append(totalDuration).append(" ").append(delay);
        lastPlayTime = AppUtils.getNetworkTime();
        durationHandler.postDelayed(durationRunnable, totalDuration);
    }

    // Dragging the last page away ends the round; otherwise the pager springs back.
    public class SwipeListener implements View.OnTouchListener
    {
        /**
         * touchOffset is the gap between the view and the finger at touch-down; startX is the
         * on-screen rest position taken at the first touch; lastX is the leftmost point reached;
         * movingBack stays true unless the last move went left.
         */
        private float touchOffset = 0.0f;
        private float startX = 0.0f;
        private float lastX = 0.0f;
        private boolean movingBack = false;

        public SwipeListener()
        {
        }

        @Override
        public boolean onTouch(View view, MotionEvent event)
        {
            int action = event.getAction();
            if (startX == 0.0f)
            {
                int[] location = new int[2];
                view.getLocationOnScreen(location);
                startX = location[0];
            }
            // Touches off the last page return false at once, so the pager swipes normally.
            if (viewPager.getCurrentItem() != wordList.size() - 1)
                return false;
            float newX = event.getRawX() + touchOffset;
            if (action == MotionEvent.ACTION_DOWN)
            {
                lastX = view.getX();
                touchOffset = view.getX() - event.getRawX();
                movingBack = true;
            } else if (action == MotionEvent.ACTION_MOVE)
            {
                // Only leftward motion is followed, so the pager tracks the finger left and any
                // move back to the right arms the spring-back.
                if (newX < lastX)
                {
                    lastX = newX;
                    movingBack = false;
                    viewPager.animate().x(newX).setDuration(0).start();
                } else
                {
                    movingBack = true;
                }
            }
            // Releasing after leftward motion throws the pager off-screen, to +2500 for
            // right-to-left and -2500 otherwise, and ends the round with the last sound counted.
            if (action == MotionEvent.ACTION_UP && !movingBack)
            {
                viewPager.animate().x(isTablet ? 2500.0f : -2500.0f).setDuration(500).setInterpolator(new LinearInterpolator()).start();
                finishOrAdvance(true);
                return true;
            }
            // Every other event animates back to startX over 500 ms and returns false, so the
            // pager still handles the touch.
            viewPager.animate().x(startX).setDuration(500).start();
            return false;
        }
    }
}
