/*
 * Runs one word-spelling round: onViewCreated loads the word into wordChars and either restores
 * listIndex, the letter lists and counters from the saved Bundle or builds them fresh, then
 * setupViews and checkLetter draw the first state. listIndex holds -1 for each still-hidden slot,
 * and findFirstHiddenIndex picks the slot the next input must match. Grid taps arrive through
 * ChipClickHandler and system-keyboard text through a debounced TextWatcher and processTypedText,
 * and both reach checkLetter, which reveals the slot, refills the grid through fillLetterGrid,
 * flips case through updateCase and calls finishWord when no slot is hidden.
 */
package app.game.quiz;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.database.CoursesDatabase;
import app.model6.CharacterList;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ButtonsController;
import app.util.ClickHelper;
import com.norvotix.french6000.R;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import org.greenrobot.eventbus.EventBus;
import com.google.firebase.perf.FirebasePerformance;
import events.GameEvent;
import adapters.LetterAdapter;
import app.data.HiddenIndexBuilder;

/**
 * Word-writing quiz with two input modes: keyboardMode 0 shows a grid of letter buttons, keyboardMode 1
 * reads a system-keyboard EditText. Progress lives in listIndex, with one entry per character of
 * wordChars.
 */
public class WriteWordFragment2 extends WordListFragment {
    // ---------------------- UI / State fields ----------------------
    public RecyclerView recyclerView;
    /**
     * Created in LayoutListener each time the grid is laid out; it stays null in system-keyboard
     * mode and after onDestroyView.
     */
    public LetterAdapter adapter;
    public SmartEditText editText;
    public TextViewCustom writeTextView;

    /**
     * The word from AppUtils.formatFullName, one entry per character including spaces; listIndex
     * is indexed in parallel with it.
     */
    public char[] wordChars;
    public String localWord;

    /**
     * Letters shown as chips, at most 12, in the rearranged order from fillLetterGrid;
     * ChipClickHandler reads the clicked letter from it.
     */
    public ArrayList<Character> listLetters;
    /**
     * Needed letters that did not fit among the 12 chips; while it is non-empty, checkLetter
     * rebuilds the grid once usedIndex reaches listLetters.size().
     */
    public ArrayList<Character> restLetters;

    /**
     * One entry per word character: -1 marks a still-hidden slot, and checkLetter stores the
     * slot's own index once that letter is revealed.
     */
    public ArrayList<Integer> listIndex;

    /**
     * checkLetter null-checks it because it is only created in letter-grid mode.
     */
    public ButtonsController keyboardHelper;

    public ImageViewer imageViewer;

    // typing / timer helpers
    public Handler typingHandler;
    public Runnable typingRunnable;
    /**
     * stopHintAnimation sets this to null, so the next startHintBlink creates a new handler while
     * reusing hintRunnable.
     */
    public Handler hintHandler;
    public Runnable hintRunnable;
    /**
     * The pulse started by hintRunnable, kept so stopHintAnimation can cancel it.
     */
    public Animation hintAnimation;

    // game state
    public int usedIndex = -1;
    /**
     * Starts at 1 and is passed to setState and reportAnswer. Using the hint sets it to 2 unless
     * it is already 0. It becomes 0 after a second wrong letter, after any wrong letter in a
     * one-character word, or after a hint in gameType 11.
     */
    public int answerGame = 1;
    /**
     * Case the grid currently shows; isLowerExpected and isUpperExpected compare it with the next
     * expected character.
     */
    public boolean uppercase;
    /**
     * Text length seen by the last processTypedText call; the next call only reads characters
     * after it.
     */
    public int lastLength = 0;
    /**
     * Consecutive wrong letters since the last correct one; from the second one on, the expected
     * chip is highlighted.
     */
    public int wrongTry = 0;
    public CharSequence lastSequence;
    /**
     * Latest EditText contents, captured in onTextChanged and read by typingRunnable when the
     * debounce delay ends.
     */
    public CharSequence typedText;

    /** Post the keyboard event when in system keyboard mode */
    public final void postKeyboardEvent() {
        // Only the system-keyboard layout has an editText to send with the event.
        if (keyboardMode == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new GameEvent(2, editText));
                }
            }, 100);
        }
    }

    /** Handle typed text input (for system keyboard mode). */
    public final void processTypedText(CharSequence newText) {
        // An exception while checking a character drops the rest of the segment, because
        // lastLength already covers it.
        try {
            // compute the newly typed segment
            if (lastSequence == null) {
                // On the first call the whole text counts as newly typed.
                lastSequence = newText.subSequence(0, newText.length());
            } else {
                // If the text is now shorter than lastLength (after a deletion), lastLength is
                // lowered to the new length so that later additions are read from there.
                if (lastLength > newText.length()) lastLength = newText.length();
                // Example: lastLength 3 and new text "chat" give the segment "t"; after deleting
                // back to "ch", lastLength drops to 2 and the segment is empty.
                lastSequence = newText.subSequence(lastLength, newText.length());
            }

            // update last known length
            lastLength = newText.length();

            if (lastSequence == null || lastSequence.length() <= 0) {
                return;
            }

            // process each typed character individually
            for (int i = 0; i < lastSequence.length(); i++) {
                char typedChar = lastSequence.subSequence(i, i + 1).charAt(0);
                // Spaces are never checked against the word, so typing one costs no wrong try.
                if (typedChar == ' ') continue;

                CharSequence charSeq = lastSequence.subSequence(i, i + 1);
                // Characters are checked in order, so pasting several letters can advance several
                // slots or count several wrong tries.
                boolean correct = checkLastChar(charSeq);

                // An accepted letter restores the normal text color of the word view.
                if (correct && writeTextView != null) {
                    writeTextView.setTextColor(getResources().getColor(R.color.text_type_0_color));
                }
            }
        } catch (Exception e) {
            // swallow exceptions to avoid crashing on unexpected indices
        }
    }

    /** Check if last typed character is accepted. Returns true if accepted/processed. */
    public final boolean checkLastChar(CharSequence characterSequence) {
        char lastChar;

        // answerEnabled is cleared once the word is finished or the hint was used, so later input
        // is ignored.
        if (!answerEnabled) return false;

        try {
            // Extract last char from the CharSequence
            String lastAddedLetter = characterSequence.toString();
            // Only the final character counts; an empty sequence makes substring throw, which the
            // catch turns into false.
            lastAddedLetter = lastAddedLetter.substring(lastAddedLetter.length() - 1);
            lastChar = lastAddedLetter.charAt(0);

            // hide hint animation when typing input arrives
            stopHintAnimation();
            // checkLetter's verdict is returned, so processTypedText recolors the text only for
            // accepted letters.
            return checkLetter(null, lastChar, true);
        } catch (Exception ignore) {

        }
        return false;
    }

    /** Highlight the next expected letter. */
    public final void highlightNextLetter(final TextViewCustom view, boolean highlight) {
        // No highlighting in gameType 11.
        if (gameType == 11) return;

        // The target is the first hidden slot; -1 (word complete) or an index past the word skips
        // highlighting.
        int index = findFirstHiddenIndex();

        if (index < 0 || index >= wordChars.length) return;

        char targetChar = Character.toLowerCase(wordChars[findFirstHiddenIndex()]);

        for (int i = 0; i < listLetters.size(); i++) {
            // Compared in lower case, so the chip matches whatever case the word uses.
            char current = Character.toLowerCase(listLetters.get(i));
            if (current == targetChar) {
                // Child i is taken as the chip at list position i, and only chips currently
                // attached as children can be highlighted.
                if (recyclerView != null && i < recyclerView.getChildCount()) {
                    View child = recyclerView.getChildAt(i);
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(child);
                    if (holder != null) {
                        // showHint gets the chip's view plus the caller's view, which is null from
                        // checkLetter and title_image from HighlightRunnable; the blink stops and
                        // the loop ends after the first chip shown.
                        showHint(holder.itemView, view, highlight);
                        stopHintAnimation();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Reads the UpCase string for the current levelId from the Languages table and returns its
     * characters in random order, or null when no row comes back; fillLetterGrid uses them as
     * filler chips.
     */
    public final ArrayList<Character> loadShuffledLetters() {
        String query = "Select UpCase from Languages where LanguageID = " + levelId;

        ArrayList<Character> letters = new ArrayList<>();

        Cursor cursor = CoursesDatabase.getInstance(getActivity()).query(query);

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Each character of the column value becomes one entry, so duplicates in the string
            // stay duplicates here until fillLetterGrid filters them.
            for (int i = 0; i < cursor.getString(0).length(); i++) {
                letters.add(cursor.getString(0).charAt(i));
            }
            Collections.shuffle(letters); // this is where they are actually shuffled
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            // Null tells fillLetterGrid there are no filler letters, leaving only the word's own
            // letters on the grid.
            return null;
        }
        return letters;
    }

    /**
     * Returns the first slot still marked -1, which is the only slot checkLetter can fill, so
     * letters go in left to right; -1 means every slot is revealed.
     */
    public final int findFirstHiddenIndex() {
        for (int i = 0; i < listIndex.size(); i++) {
            if (listIndex.get(i) == -1) {
                return i;
            }
        }
        return -1;
    }

    /** Initialize views, listeners and view states. Called from onViewCreated. */
    public final void setupViews(View frView) {
        if (getContext() == null) return;

        // Only for non-system keyboard mode create grid and buttons controller
        if (keyboardMode == 0) {
            // In system-keyboard mode recyclerView and keyboardHelper stay null, which the later
            // null checks rely on.
            recyclerView = frView.findViewById(R.id.grid_list);
            RelativeLayout keyboardView = frView.findViewById(R.id.newButtonsContainer);
            keyboardHelper = new ButtonsController(getContext(), keyboardView);
        }

        TextViewCustom titleImage = frView.findViewById(R.id.title_image);
        titleImage.setTypeface(typeface);
        // The title shows the item's translation, or nothing when AppUtils.areLanguagesSimilar is
        // true.
        String hintText = AppUtils.areLanguagesSimilar(getContext()) ? "" : AppUtils.buildTranslationText(currentItem);
        titleImage.setText(hintText);

        ImageView rightBtnImg = frView.findViewById(R.id.hint_btn);
        ClickHelper hintHelper = new ClickHelper(rightBtnImg, true);
        hintHelper.setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (answerEnabled) {
                    // In gameType 11 the hint is always allowed, skips tryUnlockLeft and scores
                    // the word as 0.
                    if (gameType == 11) {
                        stopHintAnimation();
                        // show full word
                        writeTextView.setText(AppUtils.toSpanned(localWord));

                        answerGame = 0;
                        answerEnabled = false;
                        setState(answerGame);
                        finishWord();
                    } else if (tryUnlockLeft(213)) {
                        stopHintAnimation();
                        // show full word
                        writeTextView.setText(AppUtils.toSpanned(localWord));


                        // A word already scored 0 by wrong letters stays 0; otherwise the hint
                        // scores it 2.
                        if (answerGame != 0)
                            answerGame = 2;
                        answerEnabled = false;
                        // setState gets the final score before finishWord reports it.
                        setState(answerGame);
                        finishWord();
                    }
                }
                return false;
            }
        });

        // Determine uppercase based on first hidden char or first char
        int index = findFirstHiddenIndex();
        // Uses the first hidden character, or the first character when all are revealed; an empty
        // word skips updateCase, so no grid layout listener is registered.
        if (wordChars != null && (index != -1 ? wordChars.length > index : wordChars.length > 0)) {
            char checkChar = index == -1 ? wordChars[0] : wordChars[index];
            updateCase(frView, Character.isUpperCase(checkChar));
        }
    }

    /**
     * Stores the case and, in letter-grid mode, registers a new LayoutListener that rebuilds the
     * adapter in that case on the next layout pass; in system-keyboard mode only the field
     * changes.
     */
    public final void updateCase(View frView, boolean uppercase) {
        // Records the case as a Crashlytics custom key, attached to later crash reports.
        FirebaseCrashlytics.getInstance().setCustomKey("fnovjnlkdfl", "isUppercase: " + uppercase);

        this.uppercase = uppercase;
        if (keyboardMode == 0) {
            if (recyclerView != null) {
                ViewTreeObserver vto = recyclerView.getViewTreeObserver();
                // register single-use layout listener
                vto.addOnGlobalLayoutListener(new LayoutListener(this, uppercase, frView));
            }
        }
    }


    /**
     * Load letters from DB, pick needed letters and shuffle.
     *
     * @return always true
     */
    public final boolean fillLetterGrid(int fromIndex) {
        // Without a context the grid is left unchanged, and true is still returned.
        if (getContext() == null) return true;

        // load the language's letters in random order
        ArrayList<Character> intLetters = loadShuffledLetters();

        FirebaseCrashlytics.getInstance()
                .setCustomKey("WriteWord",
                        "localWord " + localWord + " " + (intLetters != null ? intLetters.size() : 0));
        ArrayList<Character> letters = new ArrayList<>();

        // restLetters is rebuilt on every call, dropping any overflow from a previous fill.
        restLetters = new ArrayList<>();

        // collect letters needed from target word (letters still missing)
        for (int i = fromIndex; i < wordChars.length; i++) {

            // Only hidden slots from fromIndex on contribute letters; revealed ones are skipped.
            if (listIndex.get(i) != -1) continue;

            char character = wordChars[i];
            boolean found = false;
            if (!letters.isEmpty()) {
                for (int j = 0; j < letters.size(); j++) {
                    char current = letters.get(j);
                    // isSameLetter decides duplicates, so a letter repeated in the word gets one
                    // chip.
                    if (isSameLetter(current, character)) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                // The first 12 distinct needed letters become chips, lower-cased; later ones go to
                // restLetters, which is not checked against itself for duplicates.
                if (letters.size() < 12)
                    letters.add(Character.isUpperCase(character) ? Character.toLowerCase(character) : character);
                else {
                    restLetters.add(Character.isUpperCase(character) ? Character.toLowerCase(character) : character);
                }
            }
        }
        FirebaseCrashlytics.getInstance().setCustomKey("WriteWord", "lettersSize " + letters.size());

        // fill remaining random letters up to 12 total
        if (letters.size() < 12 && intLetters != null) {
            for (int i = 0; i < intLetters.size(); i++) {
                boolean found = false;
                // Filler letters are added only while at least one word letter was collected and
                // fewer than 12 chips exist. Example: the word "chat" collects c, h, a, t, then
                // the first eight shuffled language letters not among them fill the grid to 12.
                if (letters.size() > 0 && letters.size() < 12) {
                    for (int j = 0; j < letters.size(); j++) {

                        if (isSameLetter(letters.get(j), intLetters.get(i))) {
                            found = true;
                            break;
                        }
                    }
                    Character cha = intLetters.get(i);
                    if (!found)
                        letters.add(Character.isUpperCase(cha) ? Character.toLowerCase(cha) : cha);
                    // Each filler letter examined, added or not, is written to the same
                    // Crashlytics key, so only the last one is kept.
                    FirebaseCrashlytics.getInstance().setCustomKey("WriteWord", "2.letter: " + cha);
                }
            }
        }

        // sort letters
        ArrayList<Character> list = AppUtils.sortLetters(getContext(), letters);

        listLetters = new ArrayList<>();

        // fixed rearrangement of the letter groups
        for (int i = 0; i < 3; i++)
            if (i < list.size())
                listLetters.add(list.get(i));
        // Example: a sorted list a to l becomes a b c g h i d e f j k l; positions missing from a
        // shorter list are simply left out.
        for (int i = 6; i < 9; i++)
            if (i < list.size())
                listLetters.add(list.get(i));
        for (int i = 3; i < 6; i++)
            if (i < list.size())
                listLetters.add(list.get(i));
        for (int i = 9; i < 12; i++)
            if (i < list.size())
                listLetters.add(list.get(i));

        return true;
    }

    public final boolean isLowerExpected(int index) {
        // True when the grid shows upper case but the character at index is lower case, so the
        // grid must switch to lower case.
        return uppercase && Character.isLowerCase(wordChars[index]);
    }

    public final boolean isUpperExpected(int index) {
        // The opposite case: the grid is in lower case while the expected character is upper case.
        return !uppercase && Character.isUpperCase(wordChars[index]);
    }

    public final void stopHintAnimation() {
        if (hintAnimation != null) {
            // cancel stops the running pulse and reset returns the animation to its initial state.
            hintAnimation.cancel();
            hintAnimation.reset();
        }

        if (hintHandler != null) {
            // Removing the pending runnable keeps a blink that has not started yet from starting.
            hintHandler.removeCallbacks(hintRunnable);
            hintHandler = null;
        }
    }

    /** Update the word display with current revealed letters. */
    public final void updateWordDisplay() {
        FirebaseCrashlytics.getInstance().setCustomKey("fnovjnlkdfl", "showResult");


        // Builds HTML: the first hidden slot is an orange underscore, other hidden slots are plain
        // underscores, and spaces become &nbsp; so HTML does not collapse them.
        String result = "";

        // used marks that the first hidden slot was already drawn. Example: "le chat" with only l,
        // e and the space revealed gives le&nbsp;, then the highlighted underscore and three plain
        // underscores.
        boolean used = false;
        for (int i = 0; i < listIndex.size(); i++) {
            if (listIndex.get(i) == -1) {
                if (!used) {
                    used = true;
                    result += "<font color=#FF9800>_</font>";
                } else {
                    result += "_";
                }
            } else {
                char ch = wordChars[i];
                result += ch == ' ' ? "&nbsp;" : String.valueOf(ch);
            }
        }

        writeTextView.setTextHtml(result);
    }

    public final void finishWord() {
        // answerGame is reported as it stands here; the hint handler and checkLetter set it before
        // calling this.
        this.reportAnswer(circleGameId, gameId, currentItem.getId(), answerGame);

        activityRef.get().stopHintAnimation(1);

        // The pause passed to endGame comes from AppUtils.computePauseDuration, using the duration
        // returned for the item's sound id and the score.
        long time = activityRef.get().playHintAnimationById(appId, currentItem.getSoundId(), false, 500).getDuration();

        endGame(AppUtils.computePauseDuration(getContext(), time, null, answerGame));

    }

    /** Start blinking hint (delayed). */
    public final void startHintBlink(long delayMillis) {
        // Handler and runnable are created lazily, and the runnable is reused across calls.
        if (hintHandler == null) hintHandler = new Handler();
        if (hintRunnable == null) {
            hintRunnable = new Runnable() {
                @Override
                public void run() {
                    // Returns early if the view was destroyed during the delay, since
                    // onDestroyView nulls recyclerView.
                    if (recyclerView == null) return;
                    // Shrinks the whole grid to 98 percent around its center and back, 200 ms each
                    // way, until stopHintAnimation cancels it.
                    hintAnimation = new ScaleAnimation(
                            1.0f, 0.98f,
                            1.0f, 0.98f,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    hintAnimation.setDuration(200);
                    hintAnimation.setRepeatCount(Animation.INFINITE);
                    hintAnimation.setRepeatMode(Animation.REVERSE);
                    hintAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    recyclerView.startAnimation(hintAnimation);
                }
            };
        }
        // Posted on the handler's thread; a tap or typed letter that calls stopHintAnimation first
        // removes it.
        hintHandler.postDelayed(hintRunnable, delayMillis);
    }

    /**
     * Check letter correctness and update UI & internal state.
     *
     * @param placeHolder the view that triggered the check
     * @param letter      typed letter
     * @param checkLetter whether we actually check the letter (call with false to refresh UI only)
     * @return true if letter accepted; false otherwise
     */
    public final boolean checkLetter(View placeHolder, char letter, boolean checkLetter) {
        // With checkLetter false only the display is refreshed, which onViewCreated uses for the
        // first draw.
        int index = findFirstHiddenIndex();

        boolean retVal = false;
        if (checkLetter) {
            // Only the first hidden slot can be filled, so letters are entered strictly left to
            // right.
            if (isSameLetter(wordChars[index], letter)) {
                // correct letter
                setState(1);
                if (keyboardHelper != null)
                    keyboardHelper.animateButton(placeHolder, 1, 2);

                // A correct letter clears wrongTry, ending the streak that triggers highlighting.
                wrongTry = 0;
                // usedIndex starts at -1 and rises by one per correct letter; with 12 chips it
                // equals listLetters.size() on the 13th correct letter, which triggers a refill
                // when restLetters is non-empty.
                usedIndex++;
                listIndex.set(index, index);

                // No hidden slot left means the word is complete; answerEnabled is cleared first
                // so no further input is checked.
                int nextIndex = findFirstHiddenIndex();
                if (nextIndex == -1) {
                    answerEnabled = false;
                    // word complete
                    finishWord();
                } else {
                    // if we've used all letters exactly and still have restLetters, refill
                    if (usedIndex == listLetters.size() && restLetters.size() > 0) {
                        // Refills the grid from the slot just filled, whose letter is already
                        // revealed and so skipped, then redraws it in that letter's case.
                        if (fillLetterGrid(index)) {
                            // changing case dynamically for upcoming expected case
                            updateCase(placeHolder, Character.isUpperCase(wordChars[index]));
                        }
                    }

                    // adjust expected case if necessary
                    if (isLowerExpected(nextIndex)) {
                        // The grid switches to the case of the next expected character, so a word
                        // can mix lower-case and upper-case letters.
                        updateCase(placeHolder, false);
                    } else if (isUpperExpected(nextIndex)) {
                        updateCase(placeHolder, true);
                    }
                }
                retVal = true;
            } else {
                // wrong letter
                wrongTry++;
                // From the second consecutive wrong letter on, the expected chip is highlighted
                // without a title view.
                if (wrongTry >= 2)
                    highlightNextLetter(null, false);
                if (keyboardHelper != null) {
                    keyboardHelper.animateButton(placeHolder, 1, 3);
                }

                // In system-keyboard mode there are no buttons, so the word text flashes instead.
                if (keyboardMode == 1 && writeTextView != null) {
                    flashWrongText(writeTextView);
                }

                // Unlike wrongTry, wrongIndex is not reset by a correct letter, so it counts every
                // wrong letter of the word.
                wrongIndex++;
                if (wrongIndex > 1 || wordChars.length == 1)
                    answerGame = 0;

                activityRef.get().stopHintAnimation(0);
                // remain on same index
            }
        }

        // update visual word state (colors, placeholders)
        updateWordDisplay();
        return retVal;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings and keyboardMode are read only once and then reused.
        if (progressStore == null) {
            progressStore = AppPreferences.getSettingsForCurrentUser(getActivity());
            keyboardMode = progressStore.getKeyboardMode();
        }

        View view = null;

        // keyboardMode 1 inflates the system-keyboard layout; any other value uses the letter-grid
        // layout and keeps the soft keyboard hidden.
        if (keyboardMode == 1) {
            view = inflater.inflate(R.layout.fragment_write_word_sys_keyboard, container, false);
        } else {
            if (getActivity() != null)
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            view = inflater.inflate(R.layout.fragment_write_word, container, false);
        }

        // Layout direction follows the current language, so right-to-left languages mirror the
        // screen.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the pending typingRunnable keeps processTypedText from running after the views
        // are gone.
        if (typingHandler != null && typingRunnable != null) {
            typingHandler.removeCallbacks(typingRunnable);
            typingHandler = null;
            typingRunnable = null;
        }

        // stop animation and clear handlers
        stopHintAnimation();

        // clear image viewer to free resources
        imageViewer = null;

        // clear helpers that may hold references to views
        keyboardHelper = null;
        adapter = null;
        // With recyclerView null, a pending LayoutListener or hintRunnable returns without
        // touching the destroyed grid.
        recyclerView = null;
        writeTextView = null;

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        View frView = getView();

        if (frView != null) {
            // make view focusable to capture back key
            frView.setFocusableInTouchMode(true);
            frView.requestFocus();
            // handle back key (close fullscreen image or exit screen)
            frView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_UP of the back key is handled and consumed; the matching
                    // ACTION_DOWN returns false.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (imageViewer != null && imageViewer.isFullScreenOpened())
                            imageViewer.closeFullScreen();
                        else
                            updateGameState();
                        return true;
                    }
                    return false;
                }
            });
        }

        // Sends the keyboard event again on every resume in system-keyboard mode.
        postKeyboardEvent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // CharacterList wraps each list so it can be stored as a Serializable; the keys must match
        // those read in onViewCreated.
        outState.putSerializable("listLetters", new CharacterList(listLetters));

        outState.putSerializable("restListLetters", new CharacterList(restLetters));

        outState.putIntegerArrayList("listIndex", listIndex);
        outState.putInt("usedIndex", usedIndex);
        outState.putInt("AnswerGame", answerGame);

        outState.putInt("wrongTry", wrongTry);
    }

    @Override
    public void onViewCreated(View frView, Bundle savedInstanceState) {
        // The performance trace is stopped on both exits of this method.
        Trace myTrace = FirebasePerformance.startTrace("WriteWordFragment");
        super.onViewCreated(frView, savedInstanceState);
        // Ensure we have context
        if (getContext() == null) {
            myTrace.stop();
            return;
        }
        // load views
        writeTextView = frView.findViewById(R.id.writeTexView);
        writeTextView.setTypeface(typeface);
        // build local word
        localWord = AppUtils.formatFullName(currentItem);
        // wordChars is rebuilt from currentItem on every creation; only progress is restored from
        // the Bundle.
        wordChars = localWord.toCharArray();

        if (currentItem != null) {
            imageViewer = frView.findViewById(R.id.imageView);
            imageViewer.displayImageWithDuration(appId, gameId, currentItem.getImageId(), (currentItem.getImageType() == 1) ? 500 : 0);
        }

        // Restore saved instance state if available
        if (savedInstanceState != null) {
            // A restored fragment keeps its previous chips and progress and skips fillLetterGrid
            // and the hint blink.
            CharacterList tempList = (CharacterList) savedInstanceState.getSerializable("listLetters");
            if (tempList != null)
                listLetters = tempList.getCharacters();

            tempList = (CharacterList) savedInstanceState.getSerializable("restListLetters");
            if (tempList != null)
                restLetters = tempList.getCharacters();


            usedIndex = savedInstanceState.getInt("usedIndex");
            listIndex = savedInstanceState.getIntegerArrayList("listIndex");
            answerGame = savedInstanceState.getInt("AnswerGame");

            wrongIndex = savedInstanceState.getInt("wrongIndex");

            wrongTry = savedInstanceState.getInt("wrongTry", 0);
        } else {
            // listIndex must exist before fillLetterGrid(0), which reads it to pick the
            // still-hidden letters.
            listIndex = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId).build(progressStore, currentItem);
            fillLetterGrid(0);
            // The grid starts pulsing after 7 seconds unless a tap or typed letter stops it first.
            startHintBlink(7000);
        }

        // setupViews needs listIndex and listLetters, since it finds the first hidden slot and
        // registers the grid layout listener; the following checkLetter call only draws the word.
        setupViews(frView);
        // initial case detection (don't check letter -> false)

        checkLetter(frView, ' ', false);

        if (keyboardMode == 1) {
            editText = frView.findViewById(R.id.editText);
            // typingRunnable is the debounced step of the TextWatcher below and reads typedText
            // when it fires.
            typingHandler = new Handler();
            typingRunnable = new Runnable() {
                @Override
                public void run() {
                    processTypedText(typedText);
                }
            };

            if (writeTextView != null) {
                // Tapping the word text sends the same keyboard event as postKeyboardEvent,
                // without the delay.
                writeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventBus.getDefault().post(new GameEvent(2, editText));
                    }
                });
            }

            FirebaseCrashlytics.getInstance().setCustomKey("frefrer", "showSoftKeyboard");

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (answerEnabled) {
                        // Only the newest text is processed, because each change cancels the
                        // pending run before posting again.
                        typedText = s.subSequence(0, s.length());
                        if (typingHandler != null && typingRunnable != null) {
                            typingHandler.removeCallbacks(typingRunnable);

                            // A letter matching the expected one is processed after 1 ms, a
                            // mismatch after 1000 ms; if the wrong letter is deleted and replaced
                            // before then, only the replacement reaches processTypedText. An
                            // exception here, such as on empty text, keeps the 1 ms delay.
                            int timeToDelete = 1;
                            try {
                                int indeks = findFirstHiddenIndex();
                                char lastChar = s.charAt(s.length() - 1);
                                if (!isSameLetter(wordChars[indeks], lastChar))
                                    timeToDelete = 1000;
                            }catch (Exception ex){

                            }



                            typingHandler.postDelayed(typingRunnable, timeToDelete);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        myTrace.stop();
    }
}
