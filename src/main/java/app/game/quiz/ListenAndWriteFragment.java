/*
 * Runs a listen-and-spell quiz for one word: the word's sound and image are played, a range of its
 * letters is shown as blanks, and the user fills them one letter at a time, either by tapping a
 * letter grid (keyboardMode 0) or by typing into an edit text (keyboardMode 1). Both input paths
 * end in checkLetter, which advances writeIndex, counts wrong tries, redraws the word through
 * updateWordHtml and calls finishWriting when the range is complete. buildLetterPool fills the
 * grid with at most 12 distinct letters, and buildRestLetters swaps in the overflow letters when
 * the next needed letter is not on the grid. writeIndex, startEnd, both letter lists, answerGame
 * and wrongTry are saved in onSaveInstanceState and read back in onViewCreated, which must run
 * before any input is checked.
 */
package app.game.quiz;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.norvotix.french6000.R;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import org.greenrobot.eventbus.EventBus;

import adapters.LetterAdapter;

import app.database.CoursesDatabase;

import events.GameEvent;

import app.model6.CharacterList;

import app.util.AppPreferences;
import util.AppUtils;
import app.util.ButtonsController;
import app.util.ClickHelper;

import app.data.HiddenIndexBuilder;

import java.util.ArrayList;
import java.util.Collections;

public class ListenAndWriteFragment extends WordListFragment {

    public View rootView;
    public ImageViewer imageView;
    public TextViewCustom writeTextView;
    public RecyclerView lettersList;
    public LetterAdapter lettersAdapter;
    public String wordText;
    public Animation animation;
    public Handler animationHandler;
    public Runnable animationRunnable;
    /**
     * Offset of the last written character, counted from startEnd[0]; -1 means nothing is written
     * yet, so the next expected character is always wordChars[startEnd[0] + writeIndex + 1].
     */
    public int writeIndex = -1;
    public HiddenIndexBuilder wordLayout;
    public char[] wordChars;
    /**
     * Elements 0 and 1 bound the blanked range as drawn, with the end exclusive; elements 2 and 3
     * are copied into startIndex and endIndex, which buildLetterPool scans inclusively.
     */
    public int[] startEnd;
    /**
     * shownLetters backs the letter grid; restLetters holds distinct letters from the range that
     * did not fit into the 12 grid slots.
     */
    public ArrayList<Character> shownLetters, restLetters;
    public ButtonsController buttonsPanel;
    public int startIndex, endIndex;
    /**
     * Score passed to reportAnswer and computePauseDuration: starts at 1, becomes 2 after the hint
     * button and 0 after too many wrong letters, and a 0 is never raised again.
     */
    public int answerGame = 1;
    public boolean upperCase;
    /**
     * Length of the typed text at the previous check, so checkTypedText only examines characters
     * appended since then.
     */
    public int textLength = 0;

    public SmartEditText editText;
    /**
     * typedText is the latest edit-text content captured by the watcher; newText is the part of it
     * not yet checked.
     */
    public CharSequence typedText, newText;

    public Handler delayHandler;
    public Runnable delayRunnable;
    /**
     * Wrong letters since the last right one; at two or more, each further wrong letter highlights
     * the expected letter on the grid.
     */
    public int wrongTry = 0;


    /**
     * Checks only newly typed characters: the first call checks the whole text, and later calls
     * take the tail after textLength, e.g. previous length 3 and text "abcd" gives newText "d".
     * When text shrinks, the tail is empty and textLength simply drops to the new length.
     */
    public final void checkTypedText(CharSequence text) {
        try {

            if (newText == null)
                newText = text.subSequence(0, text.length());
            else
                newText = text.subSequence(Math.min(textLength, text.length()), text.length());

            textLength = text.length();

            if (newText != null && newText.length() > 0) {
                char character;
                CharSequence tmp;
                for (int i = 0; i < newText.length(); i++) {
                    tmp = newText.subSequence(i, i + 1);
                    character = tmp.charAt(0);

                    // Spaces are skipped, and checking stops at the first wrong character, so
                    // further characters in the same batch are not scored.
                    if ((character != ' ') && !checkTypedChar(newText.subSequence(i, i + 1)))
                        break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Scores only the last character of the given text and stops the grid pulse; it returns false
     * when answers are disabled or when anything throws, for example on empty text, where
     * substring(-1) fails.
     */
    public final boolean checkTypedChar(CharSequence text) {

        boolean wasRight = false;

        if (!answerEnabled) return wasRight;

        try {
            text = text.toString();
            text = text.toString().substring(text.toString().length() -1);

            stopAnimation();

            //check for one letter
            wasRight = checkLetter(null, ((text.toString().toCharArray())[0]), true);

        } catch (Exception ignored) {
        }

        return wasRight;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Trace mTraceListenAndWriteFragment = FirebasePerformance.startTrace("ListenAndWriteFragment");

        // The default layout is replaced by the system-keyboard layout in mode 1; in any other
        // mode the soft keyboard is kept hidden instead.
        rootView = inflater.inflate(R.layout.fragment_listen_and_write, container, false);

        // Settings and keyboardMode are loaded only when no progress store is set yet, so a store
        // set before this call keeps its keyboardMode.
        if (progressStore == null) {
            progressStore = AppPreferences.getSettingsForCurrentUser(getActivity());
            keyboardMode = progressStore.getKeyboardMode();
        }

        // keyboard mode 1: system keyboard
        if (keyboardMode == 1) {
            rootView = inflater.inflate(R.layout.fragment_listen_write_word_sys_keyboard, container, false);
        } else {
            if (getActivity() != null)
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity())))
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        //stop Trace monitoring
        mTraceListenAndWriteFragment.stop();

        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        if (getContext() == null) return;

        wordLayout = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId);

        // writeTextView is looked up through the field set in onCreateView, while the later
        // lookups use the parameter view.
        writeTextView = this.rootView.findViewById(R.id.writeTexView);
        writeTextView.setTypeface(typeface);
        writeTextView.setText("");

        // wordChars is taken from the formatted full name before currentItem is checked for null,
        // and every index in this class refers to it.
        wordText = AppUtils.formatFullName(currentItem);
        wordChars = wordText.toCharArray();

        if (currentItem != null) {

            imageView = rootView.findViewById(R.id.imageView);

            // Items with image type 1 show their image after 500 ms; all others show it at once.
            long showImageDelay = (currentItem.getImageType() == 1) ? 500 : 0;
            imageView.displayImageWithDuration(appId, gameId, currentItem.getImageId(), showImageDelay);

            imageView.setTag("test_tag_" + currentItem.getWordId());
        }

        // Restoring skips the sound, the pool building and the pulse scheduling, and the grid is
        // rebuilt from the saved letter lists.
        if (savedInstanceState != null) {

            writeIndex = savedInstanceState.getInt("WriteIndex");
            CharacterList list = (CharacterList) savedInstanceState.getSerializable("listLetters");
            if (list != null) shownLetters = list.getCharacters();
            list = (CharacterList) savedInstanceState.getSerializable("restListLetters");
            if (list != null) restLetters = list.getCharacters();

            answerGame = savedInstanceState.getInt("AnswerGame");
            wrongTry = savedInstanceState.getInt("wrongTry", 0);
            startEnd = savedInstanceState.getIntArray("startEnd");

            if (startEnd != null) {
                startIndex = startEnd[2];
                endIndex = startEnd[3];
            }

        } else {

            // On a fresh start the range is computed first, because buildLetterPool reads
            // startIndex and endIndex; the sound plays after 1000 ms and the grid starts pulsing
            // after 7000 ms unless stopAnimation runs first.
            startEnd = wordLayout.findStartEnd(progressStore, currentItem, wordChars);

            if (startEnd != null) {
                startIndex = startEnd[2];
                endIndex = startEnd[3];
            }

            activityRef.get().playHintAnimationById(appId, currentItem.getSoundId(), false, 1000);

            buildLetterPool();
            scheduleAnimation(7000);
        }

        if (startEnd != null) {
            startIndex = startEnd[2];
            endIndex = startEnd[3];
        }

        // setupControls must follow the index setup because it picks the grid's letter case from
        // the letter after startIndex.
        setupControls(rootView);

        // A call with fromUser false skips matching and only draws the blanks, finishing at once
        // if no position remains after writeIndex.
        checkLetter(null, ' ', false);


        if (keyboardMode == 1) {

            editText = rootView.findViewById(R.id.editText);

            // Typed text is checked through this handler so that each new keystroke can cancel a
            // pending check and replace it.
            delayHandler = new Handler();
            delayRunnable = new Runnable() {
                @Override
                public void run() {
                    checkTypedText(typedText);
                }
            };

            if (writeTextView != null) {
                writeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new GameEvent(2, editText));
                    }
                });
            }

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {

                    if (!answerEnabled) return;
                    // A copy of the whole field content is kept; checkTypedText later cuts off the
                    // part it has already checked.
                    typedText = text.subSequence(0, text.length());

                    delayHandler.removeCallbacks(delayRunnable);

                    // A keystroke matching the next expected character is checked after 1 ms; any
                    // other waits 1000 ms, so quick further typing replaces it. If the lookup
                    // throws, the delay stays at 1 ms.
                    int delay = 1;

                    try {

                        // With startEnd[0] = 3 and writeIndex = 0, the expected character is
                        // wordChars[4].
                        char letter = wordChars[startEnd[0] + writeIndex + 1];

                        if (!isSameLetter(letter, text.charAt(text.length() - 1)))
                            delay = 1000;
                    } catch (Exception ignored) {
                    }

                    delayHandler.postDelayed(delayRunnable, delay);
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable arg0) {
                }
            });

            // On Done the keyboard is hidden and registerBackKey runs at once and again after 500
            // ms, so the fragment view requests focus once more for its back-key listener.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (getActivity() != null) {
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            }

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    registerBackKey();
                                }
                            }, 500);

                            registerBackKey();

                            handled = true;
                        }
                    }
                    return handled;
                }
            });
        }

    }

    /**
     * Sorts the grid letters with AppUtils.sortLetters and refills shownLetters in blocks of three
     * taken in the order 0–2, 6–8, 3–5, 9–11, dropping any letter past the twelfth. With sorted
     * letters a to l the result is a b c g h i d e f j k l, so with six letters per row the left
     * half reads a–f and the right half g–l.
     */
    public final void arrangeLetters() {

        if (getContext() == null || shownLetters == null || shownLetters.size() <= 0) return;

        ArrayList<Character> copyOfShownLetters = new ArrayList<>(shownLetters);
        shownLetters.clear();

        ArrayList<Character> sortedLetters = AppUtils.sortLetters(getContext(), copyOfShownLetters);

        for (int i = 0; i < 3; i++) {
            if (i < sortedLetters.size())
                shownLetters.add(sortedLetters.get(i));
        }

        for (int i = 6; i < 9; i++) {
            if (i < sortedLetters.size())
                shownLetters.add(sortedLetters.get(i));
        }

        for (int i = 3; i < 6; i++) {
            if (i < sortedLetters.size())
                shownLetters.add(sortedLetters.get(i));
        }

        for (int i = 9; i < 12; i++) {
            if (i < sortedLetters.size())
                shownLetters.add(sortedLetters.get(i));
        }
    }

    /**
     * In system-keyboard mode, posts the same GameEvent with code 2 and the edit text that tapping
     * the word posts, 100 ms after the call.
     */
    public final void postProgressEvent() {

        if (keyboardMode == 1) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new GameEvent(2, editText));
                }
            }, 100);
        }
    }

    @Override
    public void onDestroyView() {

        // Cancels a pending typed-text check so that it cannot run against a destroyed view.
        if (keyboardMode == 1 && delayHandler != null && delayRunnable != null) {
            delayHandler.removeCallbacks(delayRunnable);
            delayHandler = null;
            delayRunnable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {

        super.onResume();

        registerBackKey();
        postProgressEvent();
    }

    /**
     * The answerEnabled guard makes this run once per word even though checkLetter and the hint
     * button can each call it, sometimes twice in one checkLetter pass; the score is reported
     * before endGame gets a pause computed from the item's progress and answerGame.
     */
    public final void finishWriting() {

        if (!answerEnabled) return;

        answerEnabled = false;
        activityRef.get().stopHintAnimation(1);

        reportAnswer(circleGameId, gameId, currentItem.getWordId(), answerGame);
        endGame(AppUtils.computePauseDuration(getContext(), 0L, currentItem.getProgress(), answerGame));
    }

    /**
     * Makes the fragment view focusable and focused, then routes the back key's release to
     * updateGameState and consumes it; the listener only fires while this view holds focus.
     */
    public final void registerBackKey() {

        if (getActivity() == null || getView() == null) return;

        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    updateGameState();
                    return true;
                }
                return false;
            }
        });
    }

    public final void setupControls(View rootView) {

        if (getContext() == null) return;

        ImageView normalSpeakerBtn = rootView.findViewById(R.id.normal_sound_btn),
                slowSpeakerBtn = rootView.findViewById(R.id.slow_sound_btn),
                hintBtn = rootView.findViewById(R.id.hint_btn);

        // Both speaker buttons replay the word's sound, normal or slowed, only while answers are
        // enabled.
        new ClickHelper(normalSpeakerBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if (answerEnabled) {
                    activityRef.get().playHintAnimationById(appId, currentItem.getSoundId(), false, 0);
                }

                return false;
            }
        });


        new ClickHelper(slowSpeakerBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if (answerEnabled) {
                    activityRef.get().playHintAnimationById(appId, currentItem.getSoundId(), true, 0);
                }

                return false;
            }
        });

        new ClickHelper(hintBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {

                // The hint works only while answering and only when tryUnlockLeft(212) returns
                // true; it writes the full word, keeps a score of 0 but otherwise sets 2, and ends
                // the word.
                if (!answerEnabled || !tryUnlockLeft(212)) return false;

                stopAnimation();

                // writing the whole text
                writeTextView.setText(AppUtils.toSpanned(wordText));

                if (answerGame != 0) answerGame = 2;

                setState(answerGame);
                finishWriting();

                return false;
            }
        });

        if (keyboardMode == 0) {

            lettersList = rootView.findViewById(R.id.grid_list);

            RelativeLayout buttonsPanelSource = rootView.findViewById(R.id.newButtonsContainer);

            buttonsPanel = new ButtonsController(getContext(), buttonsPanelSource);

            //upperCase mode per the letter after the start index
            if (wordChars != null && wordChars.length > 0) {
                // The grid's case follows the letter after startIndex, wrapping to index 0 when
                // that is past the end; for "Paris" with startIndex 0, 'a' selects lowercase.
                int next = startIndex + 1 < wordChars.length ? startIndex + 1 : 0;
                setUppercaseMode(Character.isUpperCase(wordChars[next]));
            }

        }
    }

    /**
     * Stores the case flag and, in grid mode only, waits for the next layout pass of lettersList
     * so that its item width can be measured. It then builds a new adapter and layout manager from
     * the current shownLetters, so each call, including those from checkLetter after a case change
     * or a pool swap, rebuilds the whole grid.
     */
    public final void setUppercaseMode(final boolean isUppercase) {

        upperCase = isUppercase;
        new StringBuilder().append("isUppercase: ").append(isUppercase);

        if (keyboardMode != 0) return;

        lettersList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so that each call builds the grid only once.
                lettersList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (getContext() == null) return;

                int paddingItemSize = AppUtils.getItemWidth(getContext(), lettersList);
                lettersAdapter = new LetterAdapter(getContext(), shownLetters, paddingItemSize, isUppercase);
                lettersList.setAdapter(lettersAdapter);

                ChipsLayoutManager layoutManager = ChipsLayoutManager.newBuilder(getContext())
                        .setChildGravity(1)
                        .setScrollingEnabled(true)
                        .setMaxViewsInRow(6)
                        .setGravityResolver(new IChildGravityResolver() {
                            @Override
                            public int getItemGravity(int position) {
                                return 1;
                            }
                        })
                        .setOrientation(1)
                        .setRowStrategy(6)
                        .withLastRow(true)
                        .build();

                lettersList.setLayoutManager(layoutManager);

                lettersAdapter.setOnLetterClickListener(new LetterAdapter.LetterClickListener() {
                    @Override
                    public void onLetterClick(View view, int itemId, int position) {
                        new StringBuilder().append(itemId).append(" ").append(position);
                        if (!answerEnabled) return;

                        // itemId 0 only animates the tapped view and stops the pulse; itemId 1
                        // checks the letter at the tapped grid position.
                        if (itemId == 0) {
                            buttonsPanel.animateButton(view, itemId, 1);

                            stopAnimation();
                        }

                        if (itemId == 1) {

                            Character cChar = shownLetters.get(position);
                            checkLetter(view, cChar, true);
                        }
                    }
                });

                // One second after the grid is built, the expected letter is highlighted with
                // animation.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        highlightNextLetter(true);
                    }
                }, 1000);
            }
        });
    }

    /**
     * Creates the handler and runnable on first use; the runnable pulses lettersList between full
     * and 98% scale around its centre every 200 ms, without end, until stopAnimation runs.
     */
    public final void scheduleAnimation(long delay) {
        if (animationHandler == null) animationHandler = new Handler();
        if (animationRunnable == null) {
            animationRunnable = new Runnable() {
                @Override
                public void run() {
                    if (lettersList != null) {
                        animation = new ScaleAnimation(1.0f, .98f, 1.0f, .98f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
                        animation.setDuration(200);
                        animation.setRepeatMode(Animation.REVERSE);
                        animation.setRepeatCount(Animation.INFINITE);
                        animation.setInterpolator(new AccelerateDecelerateInterpolator());
                        lettersList.startAnimation(animation);
                    }
                }
            };
        }
        animationHandler.postDelayed(animationRunnable, delay);
    }

    /**
     * Cancels a running pulse and a pending start, then drops the handler, so a later
     * scheduleAnimation creates a new handler but reuses the runnable.
     */
    public final void stopAnimation() {
        if (animation != null) {
            animation.cancel();
            animation.reset();
        }

        if (animationHandler != null) {
            animationHandler.removeCallbacks(animationRunnable);
            animationHandler = null;
        }
    }

    /**
     * Looks at wordChars[writeIndex + startEnd[0] + letterOffset], moving past spaces and
     * non-letters by recursion, and returns true only if that letter is absent from shownLetters.
     * Past the end of the word it returns false. checkLetter passes 2 before advancing writeIndex,
     * which tests the position after the letter just matched.
     */
    public final boolean isNextLetterMissing(int letterOffset) {

        char letter;
        if (wordChars.length > writeIndex + startEnd[0] + letterOffset) {
            letter = wordChars[writeIndex + startEnd[0] + letterOffset];

            if ((letter != ' ' && wordLayout.isLetter(letter))) {

                new StringBuilder().append(letter).append(" ");

                for (int j = 0; j < shownLetters.size(); j++) {
                    if (isSameLetter(shownLetters.get(j), letter)) {
                        return false;
                    }
                }
            } else {
                return isNextLetterMissing(letterOffset + 1);
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Draws the word as HTML: characters inside [startEnd[0], startEnd[1]) up to writePos appear
     * as written, later ones as underscores, and only the blank right after writePos is orange.
     * For "le chat" with range 3 to 7 and writeIndex -1, writePos is the space at 2, so 'c'
     * becomes an orange blank followed by three plain ones.
     */
    public final void updateWordHtml() {

        String html = AppUtils.isRtlChar(wordChars[0]) ? "\u200F" : "";
        String timeColor = "#FF9800";
        String rtl = "\u200F";

        int writePos = startEnd[0] + writeIndex;

        for (int i = 0; i < wordChars.length; i++) {

            if (i >= startEnd[0] && i < startEnd[1] && wordChars[i] != ' ') {

                if ((i <= writePos)) {
                    html = html + ((wordChars[i] != ' ') ? String.valueOf(wordChars[i]) : "&nbsp;");
                } else {

                    char letter = ' ';
                    int previousLetterIndex = i - 1;

                    // Spaces inside the range go to the else branch as &nbsp;. A letter after a
                    // space is still colored when the space itself sits at writePos + 1.
                    if (previousLetterIndex >= 0 && wordChars[previousLetterIndex] == ' ')
                        letter = (previousLetterIndex == (writePos + 1) || previousLetterIndex == writePos) ? '-' : ' ';
                    else
                        letter = (previousLetterIndex == writePos) ? '-' : ' ';

                    if (letter == '-')
                        html = html + "<font color=" + timeColor + ">_</font>";
                    else
                        html = html + "_";
                }
            } else {
                html = html + ((wordChars[i] != ' ') ? String.valueOf(wordChars[i]) : "&nbsp;");
            }
        }

        // A trailing right-to-left mark is added when the device locale is right-to-left,
        // independent of the leading mark chosen from the first character.
        String endRtl = AppUtils.isRtlLocale() ? rtl : "";
        html += endRtl;

        new StringBuilder().append(AppUtils.isRtlChar(wordChars[0])).append(" ");

        writeTextView.setTextHtml(html);
    }

    /**
     * True only while the grid is lowercase and the character is uppercase, so checkLetter
     * switches case only when it differs; the index is range-checked here.
     */
    public final boolean isUpperCaseAt(int index) {
        return (!upperCase && index >= 0 && wordChars.length > 0 && index < wordChars.length && Character.isUpperCase(wordChars[index]));
    }

    /**
     * Mirror of isUpperCaseAt for an uppercase grid; it has no range check, so callers must pass a
     * valid index.
     */
    public final boolean isLowerCaseAt(int index) {
        return (upperCase && Character.isLowerCase(wordChars[index]));
    }

    /**
     * Scores one character against the next expected one and returns whether it matched. User
     * input first moves writeIndex past spaces and non-letters so that the expected index points
     * at a letter; after scoring, it does so again, so trailing punctuation is passed and the
     * end-of-word check below can finish the word.
     */
    public final boolean checkLetter(View selectedView, char wChar, boolean fromUser) {

        new StringBuilder().append("1: ").append(writeIndex).append(" ").append(startEnd[0]).append(" ").append(startEnd[1]).append(" ").append(wChar);

        if (fromUser) {
            int nextIndex = startEnd[0] + writeIndex + 1;

            if (nextIndex >= 0)
                for (int i = nextIndex; i < wordChars.length; i++) {

                    char letter = wordChars[i];
                    if ((letter == ' ' || !wordLayout.isLetter(letter))) {
                        writeIndex++;
                    } else {
                        break;
                    }
                }
        }

        int index = startEnd[0] + writeIndex + 1;
        boolean mainLetter = false;

        if (fromUser && (index < wordChars.length && isSameLetter(wordChars[index], wChar))) {

            mainLetter = true;

            // When overflow letters exist and the letter after this one is not on the grid, the
            // grid is replaced by up to 12 overflow letters and rebuilt in the matched letter's
            // case.
            if (restLetters != null && (!restLetters.isEmpty() && isNextLetterMissing(2))) {

                shownLetters = buildRestLetters();
                arrangeLetters();
                setUppercaseMode(Character.isUpperCase(wordChars[index]));
            }

            wrongTry = 0;

            writeIndex++;

            if (buttonsPanel != null)
                buttonsPanel.animateButton(selectedView, 1, 2);

            new StringBuilder().append("2: ").append(writeIndex).append(" ").append(startEnd[0]).append(" ").append(startEnd[1]).append(" ").append(wChar);

            setState(1);
            // The word is done when the last written position is the last index of the
            // end-exclusive range; with range 3 to 7 this happens once writeIndex reaches 3, which
            // writes index 6.
            if ((writeIndex + startEnd[0]) >= (startEnd[1] - 1)) {
                finishWriting();
            } else {
                // The case of the grid is taken from the next non-space character after the
                // written one.
                if (writeIndex + 1 < wordChars.length) {
                    for (int i = writeIndex + startEnd[0] + 1; i < wordChars.length; i++) {
                        if (wordChars[i] != ' ') {
                            if (isLowerCaseAt(i)) {
                                setUppercaseMode(false);
                            } else if (isUpperCaseAt(i)) {
                                setUppercaseMode(true);
                            }
                            break;
                        }
                    }
                }
            }
        } else {

            if (fromUser) {
                wrongTry++;
                // From the second consecutive wrong letter on, the expected letter is highlighted
                // without animation.
                if (wrongTry >= 2) highlightNextLetter(false);

                if (buttonsPanel != null)
                    buttonsPanel.animateButton(selectedView, 1, 3);

                if (keyboardMode == 1 && writeTextView != null)
                    flashWrongText(writeTextView);

                wrongIndex++;

                // Once wrongIndex exceeds 1, or at any wrong letter in a one-character word, the
                // score becomes 0.
                if (wrongIndex > 1 || wordChars.length == 1) {
                    answerGame = 0;
                }

                activityRef.get().stopHintAnimation(0);
            }
        }

        if (fromUser) {
            int nextIndex = startEnd[0] + writeIndex + 1;

            if (nextIndex >= 0)
                for (int i = nextIndex; i < wordChars.length; i++) {

                    char letter = wordChars[i];
                    if ((letter == ' ' || !wordLayout.isLetter(letter))) {
                        writeIndex++;
                    } else {
                        break;
                    }
                }
        }

        updateWordHtml();

        // Finishes when no character remains after writeIndex, which also ends words whose range
        // reaches the end of the text.
        if (startEnd[0] + writeIndex + 1 >= wordChars.length) {
            finishWriting();
        }

        return mainLetter;
    }

    /**
     * Finds the grid position of the next expected letter and shows the hint on the child view at
     * the same index; when animating, the hint gets the word id, otherwise -1. The pulse stops
     * after the first hint shown. Math.max keeps the index from going negative, and nothing
     * happens once the word is fully written.
     */
    public final void highlightNextLetter(boolean animate) {
        int index = Math.max(writeIndex + startEnd[0] + 1, 0);

        if (wordChars == null || wordChars.length <= index) return;

        char wordLetter = wordChars[index];

        for (int i = 0; i < shownLetters.size(); i++) {
            if (isSameLetter(shownLetters.get(i), wordLetter)) {
                if (lettersList != null && i < lettersList.getChildCount()) {
                    RecyclerView.ViewHolder viewHolder = lettersList.findContainingViewHolder(lettersList.getChildAt(i));
                    if (viewHolder != null) {
                        showHint(viewHolder.itemView, animate ? currentItem.getWordId() : -1, animate);
                        stopAnimation();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Moves up to 12 letters from the front of restLetters into a new list; removing at j and then
     * decrementing j always takes index 0. With 15 overflow letters, 12 move and 3 remain. Free
     * slots are filled with lowercase letters from the language's UpCase set that the list does
     * not hold yet, and the list is shuffled so grid positions change.
     */
    public final ArrayList<Character> buildRestLetters() {

        ArrayList<Character> list = new ArrayList<>();
        int n = 12;
        for (int j = 0; j < restLetters.size() && j < n; j++) {
            new StringBuilder().append(restLetters.get(j)).append(" ");
            list.add(restLetters.remove(j));
            j--;
            n--;
        }

        if (n > 0) {
            ArrayList<Character> upCaseList = loadUpperCaseLetters();

            if (upCaseList != null) {
                // Padding happens only when at least one overflow letter was moved.
                for (int j = 0; j < upCaseList.size() && list.size() > 0 && n > 0; j++) {
                    boolean found = false;

                    for (int i = 0; i < list.size(); i++) {
                        if (isSameLetter(list.get(i), upCaseList.get(j))) {
                            found = true;
                            break;
                        }
                    }

                    char letter = upCaseList.get(j);

                    if (!found) {
                        list.add((Character.isUpperCase(letter)) ? Character.toLowerCase(letter) : letter);
                        n--;
                    }
                }
            }
        }

        Collections.shuffle(list);

        return list;
    }

    /**
     * Scans the inclusive range startIndex..endIndex, keeping only letters: the first 12 distinct
     * letters, lowercased, go to the grid list, and once 12 are held, letters not yet in
     * restLetters go there. A list with fewer than 12 is padded from the shuffled UpCase letters,
     * then copied to shownLetters and arranged. It always returns true.
     */
    public final boolean buildLetterPool() {

        new StringBuilder().append("FindSingleWord: ").append(wordText).append(" ").append(startIndex).append(" ").append(endIndex);

        ArrayList<Character> upCaseList = loadUpperCaseLetters();
        ArrayList<Character> outPutList = new ArrayList<>();

        restLetters = new ArrayList<>();

        for (int i = startIndex; i <= endIndex; i++) {

            if (wordChars[i] != ' ' && wordLayout.isLetter(wordChars[i])) {

                char letter = wordChars[i];
                boolean found = false;

                if (outPutList.size() > 0) {
                    for (int j = 0; j < outPutList.size(); j++) {
                        if (isSameLetter(outPutList.get(j), letter)) {
                            found = true;
                            new StringBuilder().append("1: ").append(outPutList.get(j)).append(" ").append(letter);
                            break;
                        }
                    }
                }

                new StringBuilder().append("2: ").append(found).append(" ").append(outPutList.size()).append(" ").append(letter);

                if (outPutList.size() < 12) {
                    if (!found) {
                        outPutList.add((Character.isUpperCase(letter)) ? Character.toLowerCase(letter) : letter);
                    }
                } else {
                    boolean foundInRest = false;

                    for (int j = 0; j < restLetters.size(); j++) {

                        if (isSameLetter(restLetters.get(j), letter)) {
                            foundInRest = true;
                            break;
                        }
                    }

                    if (!foundInRest) {
                        restLetters.add((Character.isUpperCase(letter)) ? Character.toLowerCase(letter) : letter);
                    }
                }
            }
        }

        for (int j = 0; j < outPutList.size(); j++)
            new StringBuilder().append("listTempLetters 1: ").append(j).append(" ").append(outPutList.get(j)).append(" ").append(startEnd[0]);

        if (outPutList.size() < 12 && upCaseList != null) {
            // Padding needs at least one letter from the word, so a range without letters leaves
            // the grid empty.
            for (int j = 0; j < upCaseList.size() && outPutList.size() > 0 && outPutList.size() < 12; j++) {
                boolean found = false;

                for (int i = 0; i < outPutList.size(); i++) {
                    if (isSameLetter(outPutList.get(i), upCaseList.get(j))) {
                        found = true;
                        break;
                    }
                }

                char letter = upCaseList.get(j);

                if (!found) {
                    // Both branches lowercase the padding letter, so padded letters are always
                    // lowercase.
                    if (Character.isUpperCase(wordChars[0]))
                        letter = Character.toLowerCase(upCaseList.get(j));

                    if (Character.isUpperCase(letter))
                        letter = Character.toLowerCase(letter);

                    outPutList.add(letter);
                }
            }
        }

        this.shownLetters = new ArrayList<>(outPutList);

        arrangeLetters();

        return true;
    }

    /**
     * Reads the UpCase string for the row whose LanguageID equals levelId and returns its
     * characters in shuffled order, so padding differs between calls. It returns null when the
     * query yields no cursor or no row, and both pool builders then skip padding.
     */
    public final ArrayList<Character> loadUpperCaseLetters() {

        String sqlQuery = "Select UpCase from Languages where LanguageID = " + levelId;
        Cursor cursor = CoursesDatabase.getInstance(getContext()).query(sqlQuery);

        ArrayList<Character> characters = null;

        if (cursor != null) {
            if (cursor.getCount() > 0) {

                cursor.moveToFirst();

                characters = new ArrayList<>();

                for (int i = 0; i < cursor.getString(0).length(); i++) {
                    characters.add(cursor.getString(0).charAt(i));
                }

                Collections.shuffle(characters);
            }

            cursor.close();
        }

        return characters;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here are the ones onViewCreated reads back; letter lists go through
        // CharacterList to be stored as Serializable.
        outState.putInt("WriteIndex", writeIndex);
        outState.putSerializable("listLetters", new CharacterList(shownLetters));
        outState.putSerializable("restListLetters", new CharacterList(restLetters));
        outState.putInt("AnswerGame", answerGame);
        outState.putInt("wrongTry", wrongTry);
        outState.putIntArray("startEnd", startEnd);
    }
}
