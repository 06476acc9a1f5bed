/*
 * Runs a spelling exercise in which the learner writes a shown word one character at a time. Input
 * comes either from tapping letters in an on-screen grid (keyboardMode 0) or from typing into a
 * system-keyboard edit field (keyboardMode 1). Every input goes through handleKeyPress, which
 * compares it with answerChars at currentIndex, advances on a match, counts misses to lower
 * answerMode and show hints, and redraws the partial word. The grid holds the word's distinct
 * letters padded with shuffled letters from the course database, and a one-shot layout listener
 * attaches it to the RecyclerView. currentIndex, answerMode, wrongTry and the letter list survive
 * recreation through the saved-instance Bundle.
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

import adapters.LetterAdapter;
import app.database.CoursesDatabase;
import app.model6.CharacterList;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ButtonsController;
import app.util.ClickHelper;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.norvotix.french6000.R;
import com.norvotix.widgets.SmartEditText;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.Trace;

import events.GameEvent;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class WriteWordFragment extends WordListFragment {
    /**
     * Replaced by a new adapter each time ChipsLayoutListener runs.
     */
    private LetterAdapter letterAdapter;
    /**
     * Created only when keyboardMode is 0, so handleKeyPress null-checks it.
     */
    private ButtonsController buttonsHelper;
    private RecyclerView gridList;
    /**
     * Lowercased grid letters in display order as built by buildLetterGrid; saved and restored
     * across recreation.
     */
    private ArrayList<Character> letters;
    private char[] answerChars;
    /**
     * Position in answerChars of the next expected character; it reaches answerChars.length once
     * the word is complete.
     */
    private int currentIndex = 0;
    private Animation blinkAnimation;
    private Handler animHandler;
    private TextViewCustom writeTextView;
    /**
     * answerMode starts at 1, drops to 0 after repeated misses, and becomes 2 on a hint reveal
     * unless it is already 0; it is passed to reportAnswer and computePauseDuration. lastLength is
     * the edit-text length seen by the previous processInput call.
     */
    private int answerMode = 1, lastLength = 0;
    private Runnable animRunnable, editCheckRunnable;
    /**
     * Case the grid currently shows; compared with the next expected character to decide when to
     * switch case.
     */
    private boolean isUpperCase;
    /**
     * lastInput is the newly typed tail of the edit text; pendingText is the latest full text
     * waiting for the debounced check.
     */
    private CharSequence lastInput, pendingText;
    private ImageViewer imageViewer;
    private Handler editHandler;
    private SmartEditText editText;
    /**
     * Consecutive misses since the last correct character; at two it starts hinting the expected
     * letter.
     */
    int wrongTry = 0;

    /**
     * Acts only in system-keyboard mode: after 100 ms it posts the same GameEvent(2, editText)
     * that a tap on the word display posts.
     */
    private void sendDelayedEvent() {
        if (keyboardMode == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    GameEvent event = new GameEvent(2, editText);
                    EventBus.getDefault().post(event);
                }
            }, 100);
        }
    }

    /**
     * Checks only the characters added since the previous call. Example: lastLength 3 and input
     * "abcd" give lastInput "d". After a deletion down to "ab", lastLength becomes min(3, 2) = 2
     * and the slice is empty, so nothing is checked. Spaces are skipped, and the loop stops at the
     * first character that fails, so later characters in a batch go unchecked. Any exception is
     * swallowed.
     */
    private void processInput(CharSequence input) {
        try {
            if (lastInput == null) {
                // On the first call the whole input counts as new.
                lastInput = input.subSequence(0, input.length());
            } else {
                // Clamping keeps the slice start within the text after a deletion, avoiding an
                // out-of-range subSequence.
                lastLength = Math.min(lastLength, input.length());
                lastInput = input.subSequence(lastLength, input.length());
            }
            // Stored so the next call slices from here.
            lastLength = input.length();
            if (lastInput != null && lastInput.length() > 0) {
                for (int index = 0; index < lastInput.length(); index++) {
                    char ch = lastInput.subSequence(index, index + 1).charAt(0);
                    if (ch != ' ')
                        if (!checkTypedChar(lastInput.subSequence(index, index + 1)))
                            break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private boolean checkTypedChar(CharSequence charSequence) {
        // Returning false here also stops processInput's loop once the word is finished or
        // revealed.
        if (!answerEnabled) return false;

        try {
            String inputText = charSequence.toString();
            // Only the final character is judged; processInput passes one-character slices.
            String lastChar = inputText.substring(inputText.length() - 1);
            boolean isInputMatch = false;
            // Any typed character stops the idle grid pulse.
            cancelAnimations();
            // No view is passed, so the button animation in handleKeyPress receives null.
            isInputMatch = handleKeyPress(null, lastChar.charAt(0), true);

            return isInputMatch;

        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Finds the first grid letter equal, ignoring case, to the next expected character and hints
     * its cell through showHint. Because getChildAt(i) reads attached child views, a match counts
     * only when its position is below the current child count; otherwise the search goes on to
     * later matches.
     */
    private void highlightNextLetter(TextViewCustom titleView, boolean isTitle) {
        // Nothing to hint once the word is complete.
        if (currentIndex < 0 || currentIndex >= answerChars.length) {
            return;
        }

        char nextChar = answerChars[currentIndex];
        nextChar = Character.toLowerCase(nextChar);
        for (int i = 0; i < letters.size(); i++) {
            char letterInGrid = letters.get(i);
            letterInGrid = Character.toLowerCase(letterInGrid);
            if (letterInGrid == nextChar) {

                if (gridList != null && i < gridList.getChildCount()) {
                    RecyclerView.ViewHolder viewHolder = gridList.getChildViewHolder(gridList.getChildAt(i));
                    if (viewHolder != null) {
                        View charView = viewHolder.itemView;
                        showHint(charView, titleView, isTitle);
                        // Stops the pulse once a hint is shown; the return ends the search at the
                        // first usable match.
                        cancelAnimations();
                        return;
                    }
                }
            }
        }
    }

    /**
     * With updateView false it only redraws the word, which is how onViewCreated paints restored
     * progress. It returns true only for a match, which lets processInput stop at the first miss.
     */
    private boolean handleKeyPress(final View correctCharacter, char pressedCharacter, boolean updateView) {
        boolean isCorrectKeyPressed = false;

        if (updateView) {
            if (isSameLetter(answerChars[currentIndex], pressedCharacter)) {
                isCorrectKeyPressed = true;
                // The correct branch sets state 1 and animates the pressed view with code 2; the
                // miss branch below uses code 3.
                setState(1);
                if (buttonsHelper != null) {
                    buttonsHelper.animateButton(correctCharacter, 1, 2);
                }
                // A correct character clears the consecutive-miss count, so hints need two new
                // misses in a row.
                wrongTry = 0;
                currentIndex++;
                // The word is finished once every character is written, matching the grid and
                // display bounds.
                if (currentIndex >= answerChars.length) {
                    // Disabled before finishWord so checkTypedChar, the grid listener and the hint
                    // button reject further input.
                    answerEnabled = false;
                    finishWord();
                } else {
                    // When the index reaches the grid size, the grid is rebuilt and its case is
                    // taken from the next expected character.
                    if (currentIndex == letters.size()) {
                        boolean success = buildLetterGrid(currentIndex);
                        if (success) {
                            updateLetterCase(correctCharacter, Character.isUpperCase(answerChars[currentIndex]));
                        }
                    }
                    // Switches the grid's case when the next character's case differs from the
                    // shown case, e.g. an uppercase grid followed by an expected 'a' switches to
                    // lowercase.
                    if (shouldShowLower(currentIndex)) {
                        updateLetterCase(correctCharacter, false);
                    } else if (shouldShowUpper(currentIndex)) {
                        updateLetterCase(correctCharacter, true);
                    }
                }
            } else {
                wrongTry = wrongTry + 1;
                // From the second consecutive miss on, every further miss hints the expected
                // letter.
                if (wrongTry >= 2) {
                    highlightNextLetter(null, false);
                }
                if (buttonsHelper != null) {
                    buttonsHelper.animateButton(correctCharacter, 1, 3);
                }
                // Only system-keyboard mode flashes the word display; in grid mode the animated
                // button gives the feedback.
                if (keyboardMode == 1 && writeTextView != null) {
                    flashWrongText(writeTextView);
                }
                // wrongIndex counts misses for the whole word and is not reset by correct input.
                // The second miss overall, or the first on a one-character word, sets answerMode
                // to 0, and nothing here raises it again.
                wrongIndex++;
                if (wrongIndex > 1 || answerChars.length == 1) {
                    answerMode = 0;
                }
                // Every miss stops the activity's hint animation.
                activityRef.get().stopHintAnimation(0);
            }
        }
        updateWordDisplay();
        return isCorrectKeyPressed;
    }

    private boolean shouldShowLower(int index) {
        return isUpperCase && Character.isLowerCase(answerChars[index]);
    }

    private boolean shouldShowUpper(int index) {
        return !isUpperCase && Character.isUpperCase(answerChars[index]);
    }

    /**
     * Nulling animHandler makes the next startBlinking create a fresh Handler, while animRunnable
     * is kept and reused.
     */
    private void cancelAnimations() {
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation.reset();
        }
        if (animHandler != null) {
            animHandler.removeCallbacks(animRunnable);
            animHandler = null;
        }
    }

    /**
     * Builds HTML from the characters written so far, an orange underscore for the next one while
     * any remain, then the suffix. For "chat" with two characters written the text starts "ch"
     * plus the underscore; after the last character it has no underscore.
     */
    private void updateWordDisplay() {
        String word = "";
        for (int i = 0; i < currentIndex; i++) {
            word = word + answerChars[i];
        }
        if (currentIndex < answerChars.length) {
            word += "<font color=#FF9800>_</font>";
        }
        // &nbsp; keeps the space before the suffix from being collapsed in HTML.
        word = word + "&nbsp;" + currentItem.getSuffix();
        writeTextView.setTextHtml(word);
    }

    /**
     * Reports answerMode for the word, then plays its sound. The sound's duration, adjusted by
     * computePauseDuration for answerMode, becomes the delay before endGame.
     */
    private void finishWord() {
        reportAnswer(circleGameId, gameId, currentItem.getWordId(), answerMode);
        activityRef.get().stopHintAnimation(1);
        long delay = activityRef.get().playHintAnimationById(appId, currentItem.getSoundId(), false, 500).getDuration();
        delay = AppUtils.computePauseDuration(getContext(), delay, null, answerMode);
        endGame(delay);
    }

    /**
     * Schedules a pulse of the whole grid after the given delay: scale 1.0 to 0.98 about the
     * centre, 200 ms each way, repeating until cancelAnimations. The single reused runnable is the
     * one cancelAnimations removes from the handler.
     */
    private void startBlinking(long delayBeforeStart) {
        if (animHandler == null) {
            animHandler = new Handler();
        }
        if (animRunnable == null) {
            animRunnable = new Runnable() {
                @Override
                public void run() {
                    // In system-keyboard mode gridList is null, so nothing animates.
                    if (gridList != null) {
                        blinkAnimation = new ScaleAnimation(1.0f, 0.98f, 1.0f, 0.98f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        blinkAnimation.setDuration(200);
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                        gridList.startAnimation(blinkAnimation);
                    }
                }
            };
        }
        animHandler.postDelayed(animRunnable, delayBeforeStart);
    }

    /**
     * gridList and buttonsHelper exist only for the on-screen keyboard (keyboardMode 0).
     */
    private void setupViews(View gameView) {
        // A detached fragment has no context for the views below.
        if (getContext() == null) {
            return;
        }

        if (keyboardMode == 0) {
            gridList = gameView.findViewById(R.id.grid_list);
            RelativeLayout buttonsContainer = gameView.findViewById(R.id.newButtonsContainer);
            buttonsHelper = new ButtonsController(getContext(), buttonsContainer);
        }

        TextViewCustom titleTextView = gameView.findViewById(R.id.title_image);
        titleTextView.setTypeface(typeface);
        // The translation line stays blank when areLanguagesSimilar returns true.
        String translatedWord = AppUtils.areLanguagesSimilar(getContext()) ? "" : AppUtils.buildTranslationText(currentItem);
        titleTextView.setText(translatedWord);

        ImageView hintButton = gameView.findViewById(R.id.hint_btn);
        // Game type 11 gets no hint button.
        if (gameType == 11) {
            hintButton.setVisibility(View.GONE);
        } else {
            new ClickHelper(hintButton, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View child) {
                    // Needs answers still enabled and tryUnlockLeft(213) to succeed; it then shows
                    // the full word with its suffix, keeps answerMode 0 if already 0 or else sets
                    // 2, and finishes the word as if written.
                    if (answerEnabled && tryUnlockLeft(213)) {
                        cancelAnimations();
                        writeTextView.setText(currentItem.getWord() + currentItem.getSuffix());
                        if (answerMode != 0) answerMode = 2;
                        answerEnabled = false;
                        setState(answerMode);
                        finishWord();
                    }
                    return false;
                }
            });
        }

        // An index of -1 is read as 0 so the initial grid case comes from a valid character.
        final int effectiveIndex = (currentIndex == -1 ? 0 : currentIndex);
        updateLetterCase(gameView, Character.isUpperCase(answerChars[effectiveIndex]));
    }

    /**
     * Reads the UpCase string of the Languages row whose LanguageID is levelId and returns its
     * characters shuffled, or null when there is no row. The cursor is closed on both paths.
     */
    private ArrayList<Character> loadUpperCaseLetters() {
        String query = "Select UpCase from Languages where LanguageID = " + levelId;
        ArrayList<Character> upperCaseLetters = new ArrayList<>();
        Cursor cursor = CoursesDatabase.getInstance(getActivity()).query(query);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getString(0).length(); i++) {
                upperCaseLetters.add(Character.valueOf(cursor.getString(0).charAt(i)));
            }
            // Shuffling makes the padding letters in buildLetterGrid vary between rounds.
            Collections.shuffle(upperCaseLetters);
            cursor.close();
            return upperCaseLetters;
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * First collects the word's distinct letters, lowercased, in word order, up to 12. Then it
     * pads with database letters not yet present until there are 12, sorts by char value and
     * reorders them into letters.
     */
    private boolean buildLetterGrid(int i) {
        boolean isSameLetterFound = false;
        ArrayList<Character> localWord = loadUpperCaseLetters();
        StringBuilder sb = new StringBuilder();
        sb.append("localWord  ");
        sb.append(localWord == null ? 0 : localWord.size());
        ArrayList<Character> tempList = new ArrayList<>();
        for (int index = 0; index < answerChars.length; index++) {
            char letter = answerChars[index];
            isSameLetterFound = false;
            if (tempList.size() > 0) {
                for (int j = 0; j < tempList.size(); j++) {
                    char tempLetter = tempList.get(j);
                    if (isSameLetter(tempLetter, letter)) {
                        isSameLetterFound = true;
                        break;
                    }
                }
            }
            // The grid holds at most 12 letters even for longer words.
            if (!isSameLetterFound && tempList.size() < 12) {

                if (Character.isUpperCase(letter))
                    letter = Character.toLowerCase(letter);
                tempList.add(Character.valueOf(letter));
            }
        }
        sb = new StringBuilder();
        sb.append("lettersSize ");
        sb.append(tempList.size());
        if (tempList.size() < 12 && localWord != null) {
            // The tempList.size() > 0 condition means a word that gave no letters gets no padding.
            for (int index = 0; index < localWord.size() && tempList.size() > 0 && tempList.size() < 12; index++) {
                isSameLetterFound = false;
                int j = 0;
                while (true) {
                    if (j >= tempList.size()) {
                        break;
                    }
                    if (isSameLetter(tempList.get(j), localWord.get(index))) {
                        isSameLetterFound = true;
                        break;
                    }
                    j++;
                }
                char letter = localWord.get(index);
                if (!isSameLetterFound) {
                    // Padding is lowercased to match the letters taken from the word.
                    tempList.add(
                            (Character) (Character.isUpperCase(letter) ? Character.toLowerCase(letter) : letter)
                    );
                }
                sb = new StringBuilder();
                sb.append("2.letter: ");
                sb.append(letter);
            }
        }
        // Character.compareTo orders by UTF-16 value, so for example é (U+00E9) sorts after z.
        Collections.sort(tempList, new Comparator<Character>() {
            @Override
            public int compare(Character obj1, Character obj2) {
                return obj1.compareTo(obj2);
            }
        });
        // Reorder example: sorted a to l become a b c g h i d e f j k l. With six chips per row,
        // the first row shows a b c g h i and the second d e f j k l, so each three-column block
        // reads in sorted order down its two rows.
        letters = new ArrayList<>();

        // Сначала первый ряд
        for (int index = 0; index < 3; index++) {
            if (index < tempList.size()) {
                letters.add(tempList.get(index));
            }
        }

        for (int index = 6; index < 9; index++) {
            if (index < tempList.size()) {
                letters.add(tempList.get(index));
            }
        }

        // Затем второй ряд
        for (int index = 3; index < 6; index++) {
            if (index < tempList.size()) {
                letters.add(tempList.get(index));
            }
        }

        for (int index = 9; index < 12; index++) {
            if (index < tempList.size()) {
                letters.add(tempList.get(index));
            }
        }
        return true;
    }

    /**
     * Records the case; in grid mode it registers a listener that rebuilds the adapter and layout
     * manager with that case on the next layout pass. The given view becomes the listener's
     * rootView.
     */
    private void updateLetterCase(View gameView, boolean isUpperCaseArg) {
        StringBuilder sb = new StringBuilder();
        sb.append("isUppercase: ");
        sb.append(isUpperCaseArg);
        isUpperCase = isUpperCaseArg;
        if (keyboardMode == 0) {
            ViewTreeObserver viewTreeObserver = gridList.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new ChipsLayoutListener(isUpperCaseArg, gameView));
        }
    }

    /**
     * One-shot global layout listener that attaches a new adapter and chips layout to gridList
     * once the grid has been laid out.
     */
    private class ChipsLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private final boolean upperCase;
        private final View rootView;

        private ChipsLayoutListener(boolean upperCase, View rootView) {
            this.upperCase = upperCase;
            this.rootView = rootView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {

            // Removed first so each registration runs once, even though the adapter change below
            // triggers more layout passes.
            gridList.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            if (getContext() != null) {
                // Measured here because gridList's size is known only after layout.
                int buttonWidth = AppUtils.getItemWidth(getContext(), gridList);

                letterAdapter = new LetterAdapter(getContext(), letters, buttonWidth, upperCase);
                gridList.setAdapter(letterAdapter);

                // At most six chips per row; every item gets gravity 1 from ChipSpanSizeProvider.
                ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getContext())
                        .setChildGravity(1)
                        .setScrollingEnabled(true)
                        .setMaxViewsInRow(6)
                        .setGravityResolver(new ChipSpanSizeProvider())
                        .setOrientation(1)
                        .setRowStrategy(6)
                        .withLastRow(true)
                        .build();

                gridList.setLayoutManager(chipsLayoutManager);
                letterAdapter.setLetterClickListener(new LetterClickListener());


                // One second after the rebuild, hints the next letter with the title view as
                // target.
                new Handler().postDelayed(new TitleHighlightRunnable(), 1000);
            }
        }

        /**
         * The keyboardMode here is the adapter's argument, shadowing the fragment field: 0 only
         * animates the cell and stops the pulse, and 1 checks letters.get(index) through
         * handleKeyPress.
         */
        private class LetterClickListener implements LetterAdapter.LetterClickListener {

            @Override
            public void onLetterClick(View clickedCell, int keyboardMode, int index) {
                if (answerEnabled) {
                    if (keyboardMode == 0) {
                        buttonsHelper.animateButton(clickedCell, keyboardMode, 1);
                        cancelAnimations();
                    }
                    if (keyboardMode == 1) {
                        handleKeyPress(clickedCell, letters.get(index), true);
                    }
                }
            }


        }

        /**
         * Looks up the title view in rootView and hints the next expected letter against it with
         * isTitle true.
         */
        private class TitleHighlightRunnable implements Runnable {

            @Override
            public void run() {
                TextViewCustom titleTextView = rootView.findViewById(R.id.title_image);
                highlightNextLetter(titleTextView, true);
            }
        }

        /**
         * Returns gravity 1 for every position.
         */
        private class ChipSpanSizeProvider implements IChildGravityResolver {

            @Override
            public int getItemGravity(int position) {
                return 1;
            }
        }
    }

    /**
     * Settings are loaded only when progressStore is null, and keyboardMode comes from them. Grid
     * mode keeps the soft keyboard hidden because input comes from the grid, and the layout
     * follows RTL when the current language needs it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View gameView;
        if (progressStore == null) {
            progressStore = AppPreferences.getSettingsForCurrentUser(getActivity());
            keyboardMode = progressStore.getKeyboardMode();
        }
        if (keyboardMode == 1) {
            gameView = inflater.inflate(R.layout.fragment_write_word_sys_keyboard, container, false);
        } else {
            if (getActivity() != null)
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            gameView = inflater.inflate(R.layout.fragment_write_word, container, false);
        }

        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            gameView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return gameView;
    }

    /**
     * Focus is requested so the root view receives key events. Back, on key-up, first closes a
     * full-screen image and otherwise calls updateGameState; either way the event is consumed.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (imageViewer != null && imageViewer.isFullScreenOpened()) {
                            imageViewer.closeFullScreen();
                        } else {
                            updateGameState();
                        }

                        return true;
                    }
                    return false;
                }
            });
        }
        sendDelayedEvent();

    }

    @Override
    public void onDestroyView() {
        // Removing the pending check keeps processInput from running after the view is gone.
        if (keyboardMode == 1) {
            if (editHandler != null && editCheckRunnable != null) {
                editHandler.removeCallbacks(editCheckRunnable);
                editHandler = null;
                editCheckRunnable = null;
            }
        }
        super.onDestroyView();
    }


    /**
     * Stores the grid letters, wrapped in CharacterList for serialization, plus the progress
     * values that onViewCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("listLetters", new CharacterList(letters));
        outState.putInt("index", currentIndex);
        outState.putInt("AnswerGame", answerMode);
        outState.putInt("wrongTry", wrongTry);
    }

    /**
     * Order matters: answerChars is set before setupViews and handleKeyPress index into it, and
     * letters is built or restored before setupViews calls updateLetterCase, whose listener reads
     * it. The pulse starts after 7 seconds, and only on a fresh start.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace myTrace = FirebasePerformance.startTrace("WriteArticleFragment");
        super.onViewCreated(view, savedInstanceState);
        if (getContext() != null) {
            writeTextView = view.findViewById(R.id.writeTexView);
            writeTextView.setTypeface(typeface);
            answerChars = currentItem.getWord().toCharArray();
            if (savedInstanceState != null) {
                CharacterList localCharList = (CharacterList) savedInstanceState.getSerializable("listLetters");
                if (localCharList != null) {
                    letters = localCharList.getCharacters();
                }
                currentIndex = savedInstanceState.getInt("index");
                answerMode = savedInstanceState.getInt("AnswerGame");
                wrongIndex = savedInstanceState.getInt("wrongIndex");
                wrongTry = savedInstanceState.getInt("wrongTry", 0);
            } else {
                buildLetterGrid(0);
                startBlinking(7000);
            }
            setupViews(view);

            // With updateView false this only paints the current progress, including restored
            // progress.
            handleKeyPress(view, ' ', false);
            imageViewer = view.findViewById(R.id.imageView);
            // Images of type 1 are shown after 500 ms, others at once.
            imageViewer.displayImageWithDuration(appId, gameId, currentItem.getImageId(), currentItem.getImageType() == 1 ? 500L : 0L);
            if (keyboardMode == 1) {

                editText = view.findViewById(R.id.editText);

                // Edit-text changes are checked through this handler with a delay instead of
                // inside the watcher.
                editHandler = new Handler();
                editCheckRunnable = new Runnable() {
                    @Override
                    public void run() {
                        processInput(pendingText);
                    }
                };

                if (writeTextView != null) {
                    writeTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            GameEvent event = new GameEvent(2, editText);
                            EventBus.getDefault().post(event);
                        }
                    });
                }

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence inputText, int start, int before, int count) {
                        // Each change cancels the pending check and reschedules it with the latest
                        // text. Example: expecting 'c', typing 'c' is checked after 1 ms, while
                        // 'x' waits 1000 ms. If the text is empty or the word is complete, the
                        // lookup throws and the delay stays 1 ms.
                        if (answerEnabled) {
                            pendingText = inputText.subSequence(0, inputText.length());
                            editHandler.removeCallbacks(editCheckRunnable);
                            // A wrong letter is checked after a longer pause
                            long delay = 1;
                            try {
                                delay = isSameLetter(answerChars[currentIndex], inputText.charAt(inputText.length() - 1)) ? 1 : 1000;
                            } catch (Exception ignored) {
                            }
                            editHandler.postDelayed(editCheckRunnable, delay);
                        }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            }
        }
        // Runs even when there is no context, so the trace always stops.
        myTrace.stop();
    }
}
