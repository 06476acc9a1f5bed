/*
 * Plays a phrase's audio and has the user rebuild the phrase one character at a time, by tapping
 * letter tiles in a grid when keyboardMode is 0 or by typing into an edit field when it is 1.
 * listIndex holds one entry per phrase position, with -1 marking a blank; findNextBlank picks the
 * first blank, and both input paths compare the input case-insensitively with the phrase character
 * there. refreshWriteText renders progress as font-tagged markup, records the filled position and
 * then ends the round, refills the tiles or changes their case. Mistakes bump wrongIndex and can
 * drop answerGame to 0, and the hint button reveals everything. Progress fields go into the
 * saved-state Bundle and are read back in onViewCreated.
 */
package app.phrase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.SmartEditText;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;

import adapters.LettersAdapter;
import app.game.quiz.WordListFragment;
import events.GameEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class ListenAndWritePhrasesFragment extends WordListFragment {
    /**
     * Phrase position most recently answered correctly, or -1 before any answer; refreshWriteText
     * shows every position up to it from the phrase text itself.
     */
    public int writeIndex = -1;
    /**
     * Incremented on every refreshWriteText call; when it reaches listLetters.size() and extra
     * letters remain, the next batch of hidden letters is collected.
     */
    public int usedIndex = -1;
    public Context context;

    public boolean clickable = true;
    public TextView writeTextView;
    public SmartEditText editText;
    public Animation blinkAnimation;
    public CharSequence lastSequence;
    /**
     * Result passed to reportAnswer: starts at 1, becomes 0 after too many mistakes, and becomes 2
     * when the hint button reveals the phrase unless it is already 0.
     */
    public int answerGame = 1;
    public HiddenLetterBuilder wordListHelper;
    public ArrayList<String> listLetters;
    public ArrayList<String> restListLetters;
    /**
     * One entry per phrase position: -1 while the position is blank, otherwise the position's own
     * index once it is filled.
     */
    public ArrayList<Integer> listIndex;
    public RecyclerView gridList;
    public LettersAdapter.LetterClickListener letterClickListener;
    public LettersAdapter.LetterStateProvider letterStateProvider;
    public LettersAdapter lettersAdapter;
    /**
     * Length of the edit field's text at the previous onTextTyped call, used to slice off only the
     * newly typed characters.
     */
    public int lastLength = 0;
    public Handler clickHandler;
    public Runnable clickRunnable;
    public Handler blinkHandler;
    public Runnable blinkRunnable;
    /**
     * Consecutive wrong tile taps; a correct tap resets it, and from the second miss on each wrong
     * tap shows a hint.
     */
    public int wrongTry = 0;
    public CharSequence currentSequence;
    public boolean restored = false;
    /**
     * Text form of a color resource, inserted into the font tag of every blank after the first
     * one.
     */
    public String wrongColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        // The tile layout is inflated first; in keyboard mode 1 it is replaced by the
        // system-keyboard layout below.
        v = inflater.inflate(R.layout.fragment_listen_and_write_phrases, container, false);

        // Settings and keyboardMode are read only when progressStore has not been set already, so
        // a value set earlier is kept.
        if (progressStore == null) {
            progressStore = AppPreferences.getSettingsForCurrentUser(getActivity());
            keyboardMode = progressStore.getKeyboardMode();
        }

        if (keyboardMode == 1)
            v = inflater.inflate(R.layout.fragment_listen_and_write_phrases_sys_keyboard, container, false);
        else if (getActivity() != null)
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        wrongColor = getActivity().getResources().getString(R.color.text_type_0_color);

        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        // Cancels a pending typed-text check so onTextTyped cannot run after the view is gone.
        if (keyboardMode == 1 && clickHandler != null && clickRunnable != null) {
            clickHandler.removeCallbacks(clickRunnable);
            clickHandler = null;
            clickRunnable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus and the Back key listener are taken again on each resume, and in keyboard mode the
        // edit-field event is posted again.
        enableKeyListener();
        postPlaySound();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isClickable", clickable);
        outState.putInt("WriteIndex", writeIndex);
        outState.putStringArrayList("listLetters", listLetters);
        outState.putStringArrayList("restListLetters", restListLetters);
        outState.putIntegerArrayList("listIndex", listIndex);
        outState.putInt("usedIndex", usedIndex);
        outState.putInt("AnswerGame", answerGame);
        outState.putInt("wrongTry", wrongTry);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Performance trace covering view setup; it is stopped at the end of onViewCreated.
        Trace t = com.google.firebase.perf.FirebasePerformance.startTrace("ListenAndWritePhrasesFragment");
        super.onViewCreated(view, savedInstanceState);
        context = getActivity();

        wordListHelper = new HiddenLetterBuilder(getActivity());
        writeTextView = view.findViewById(R.id.writeTexView);

        writeTextView.setTypeface(typeface);
        if (savedInstanceState != null) {
            restored = true;
            clickable = savedInstanceState.getBoolean("isClickable");
            writeIndex = savedInstanceState.getInt("WriteIndex");
            listLetters = savedInstanceState.getStringArrayList("listLetters");
            restListLetters = savedInstanceState.getStringArrayList("restListLetters");
            // The refreshWriteText call further down increments usedIndex again, so one is taken
            // off here when input is still open. Example: saved 3 with clickable true gives 2, and
            // the re-render brings it back to 3.
            usedIndex = savedInstanceState.getInt("usedIndex") - (clickable ? 1 : 0);
            listIndex = savedInstanceState.getIntegerArrayList("listIndex");
            answerGame = savedInstanceState.getInt("AnswerGame");
            wrongTry = savedInstanceState.getInt("wrongTry", 0);
        } else {
            // A fresh round builds the blank map from the item and starts the phrase audio with
            // the same call the normal-speed sound button uses.
            listIndex = wordListHelper.buildHintIndices(currentItem);
            activityRef.get().playHintAnimationById(appId, currentItem.getAudio(), false, 1000);

            // Hidden letters are collected from position 0; the tiles show the first batch, and
            // the rest stays in restListLetters for later refills.
            wordListHelper.collectHiddenLetters(currentItem, listIndex, 0);
            listLetters = wordListHelper.getHiddenLetters();
            restListLetters = wordListHelper.getExtraLetters();
            // The tile grid starts pulsing after 7 seconds unless an input or hint calls
            // stopAnimations first.
            startBlinking(7000);
        }

        // initButtons must come first so the tiles exist; with writeIndex at -1 refreshWriteText
        // only renders the blanks.
        initButtons(view);
        refreshWriteText();

        if (keyboardMode == 1) {
            clickHandler = new Handler();
            // Feeds the latest edit-field text to onTextTyped once the debounce delay set in
            // onTextChanged runs out.
            clickRunnable = new Runnable() {
                public void run() {
                    onTextTyped(lastSequence);
                }
            };

            editText = view.findViewById(R.id.editText);

            if (writeTextView != null) {
                writeTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the progress text posts the same event that postPlaySound posts,
                        // carrying the edit field.
                        org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(2, editText));
                    }
                });
            }

            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("frefrer", "showSoftKeyboard");
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {
                    // Each change cancels the pending check and schedules a new one. It waits 1 ms
                    // when matchesLastLetter accepts the text for the next blank and 1000 ms
                    // otherwise, so a keystroke within that second replaces the rejected text
                    // before it is checked.
                    if (!clickable) return;
                    int delay = 1;
                    try {
                        // Keeps a copy of the text, since the runnable reads lastSequence later
                        // and not the live CharSequence.
                        lastSequence = s.subSequence(0, s.length());
                        clickHandler.removeCallbacks(clickRunnable);

                        if (!wordListHelper.matchesLastLetter(currentItem, s, findNextBlank())) {
                            delay = 1000;
                        }
                    } catch (Exception e) {

                    }
                    // Also runs after an exception above, using whichever delay was set before it.
                    clickHandler.postDelayed(clickRunnable, delay);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Done hides the keyboard, then takes back focus for the Back key at once and
                    // again 500 ms later.
                    if (actionId == EditorInfo.IME_ACTION_DONE && getActivity() != null) {
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enableKeyListener();
                            }
                        }, 500);

                        enableKeyListener();
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        // Tags the text view with the item id.
        writeTextView.setTag("test_tag_" + currentItem.getId());
        t.stop();
    }

    /**
     * Builds the pulse runnable once and posts it after the given delay. stopAnimations nulls
     * blinkHandler, so a later call makes a new handler. In keyboard mode gridList is null and the
     * runnable does nothing.
     */
    public final void startBlinking(long delay) {
        if (blinkHandler == null) blinkHandler = new Handler();

        if (blinkRunnable == null) {
            blinkRunnable = new Runnable() {
                public void run() {
                    if (gridList != null) {
                        // Shrinks the grid to 98% and back, 200 ms each way, repeating until
                        // stopAnimations cancels it.
                        blinkAnimation = new ScaleAnimation(
                                1.0f, 0.98f, // Start and end values for the X axis scaling
                                1.0f, 0.98f, // Start and end values for the Y axis scaling
                                Animation.RELATIVE_TO_SELF, 0.5f, // Pivot point of X scaling
                                Animation.RELATIVE_TO_SELF, 0.5f); // Pivot point of Y scaling
                        blinkAnimation.setDuration(200); // Duration in milliseconds
                        blinkAnimation.setRepeatCount(Animation.INFINITE);
                        blinkAnimation.setRepeatMode(Animation.REVERSE);
                        blinkAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

                        gridList.startAnimation(blinkAnimation);
                    }
                }
            };
        }

        if (blinkHandler != null) blinkHandler.postDelayed(blinkRunnable, delay);
    }

    /**
     * Builds the progress markup, then, if a position was just answered, marks it filled and
     * decides what comes next. Example: phrase "Oui", listIndex [0,-1,-1], writeIndex -1 gives
     * "O", an orange "_" and a wrongColor "_". After "u" is accepted, writeIndex 1 gives "Ou" plus
     * an orange "_", listIndex[1] becomes 1 and the next blank is 2.
     */
    public final void refreshWriteText() {
        if (getActivity() == null || getActivity().isFinishing()) return;
        if (!clickable) return;
        String writeText = "";
        boolean mark = false;

        for (int i = 0; i < listIndex.size(); i++) {
            // Positions up to writeIndex come from the phrase even if listIndex still reads -1
            // there, because that entry is set only after the markup is built.
            if (i <= writeIndex) {
                writeText = writeText + currentItem.getText().charAt(i);
            } else {
                if (listIndex.get(i) == -1) {
                    // Only the first blank, the one the next input fills, is orange; later blanks
                    // use wrongColor.
                    if (!mark) {
                        writeText = writeText + "<font color=#FF9800>" + "_" + "</font>";
                        mark = true;
                    } else {
                        writeText = writeText + "<font color='" + wrongColor + "'>" + "_" + "</font>";
                    }
                } else {
                    Character nextC = currentItem.getText().charAt(i);

                    if (Character.isSpaceChar(nextC)) {
                        // The string is markup with font tags and is turned into text by
                        // AppUtils.toSpanned, so spaces are written as &nbsp;.
                        writeText = writeText + "&nbsp;";
                    } else {
                        writeText = writeText + nextC;
                    }
                }
            }
        }
        // Counts this call toward the current tile batch, including the first render and
        // re-renders.
        usedIndex++;

        writeTextView.setText(AppUtils.toSpanned(writeText));

        if (writeIndex != -1) {
            listIndex.set(writeIndex, writeIndex);
            int nextIndex = findNextBlank();

            // No blank left: input locks, the tiles redraw in their locked state and the round
            // ends.
            if (nextIndex == -1) {
                clickable = false;

                if (lettersAdapter != null)
                    lettersAdapter.refresh();

                restartGame();
            } else {
                // The tiles of this batch are used up, so the next hidden letters are collected
                // from writeIndex. When collectHiddenLetters returns true the grid gets new tiles;
                // otherwise only the lists are updated.
                if (usedIndex == listLetters.size() && restListLetters.size() > 0) {
                    if (wordListHelper.collectHiddenLetters(currentItem, listIndex, writeIndex)) {
                        listLetters = wordListHelper.getHiddenLetters();
                        restListLetters = wordListHelper.getExtraLetters();

                        updateLetters(wordListHelper.buildHintLetters(currentItem, listIndex));
                    } else {
                        listLetters = wordListHelper.getHiddenLetters();
                        restListLetters = wordListHelper.getExtraLetters();
                    }
                } else {
                    // Otherwise the tiles follow the case of the next character without
                    // listLetters being changed. Example: after "O" in "Oui" the next letter "u"
                    // is lowercase, so the adapter gets lowercased tiles. A character that is not
                    // a lowercase letter counts like uppercase, and in keyboard mode there is no
                    // grid to update.
                    ArrayList<String> tmp = new ArrayList<>();

                    if ((Character.isUpperCase(currentItem.getText().charAt(writeIndex)) || !Character.isLowerCase(currentItem.getText().charAt(writeIndex))) && Character.isLowerCase(currentItem.getText().charAt(nextIndex))) {
                        for (int j = 0; j < listLetters.size(); j++) {
                            tmp.add(j, String.valueOf(Character.toLowerCase(listLetters.get(j).charAt(0))));
                        }

                        if (gridList != null && gridList.getAdapter() != null) {
                            ArrayList<String> inUpDownList = wordListHelper.pickSpreadWords(tmp);

                            updateLetters(inUpDownList);
                        }
                    } else {
                        if (Character.isLowerCase(currentItem.getText().charAt(writeIndex)) && Character.isUpperCase(currentItem.getText().charAt(nextIndex))) {
                            for (int i = 0; i < listLetters.size(); i++) {
                                tmp.add(i, String.valueOf(Character.toUpperCase(listLetters.get(i).charAt(0))));
                            }

                            if (gridList != null && gridList.getAdapter() != null) {
                                ArrayList<String> inUpDownList = wordListHelper.pickSpreadWords(tmp);

                                updateLetters(inUpDownList);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Null or empty lists are ignored, so the tiles on screen stay as they are.
     */
    public final void updateLetters(ArrayList<String> inUpDownList) {
        if (lettersAdapter != null && inUpDownList != null && !inUpDownList.isEmpty()) {
            lettersAdapter.setItems(inUpDownList);
        }
    }

    /**
     * Scans blanks left to right and tiles in order, and takes the first visible tile whose letter
     * matches a blank, ignoring case. It then hands that tile's view to the inherited showHint,
     * passing the item id only when animating, and stops the pulse. Nothing happens when no
     * visible tile matches; the j < getChildCount() check keeps tiles that are not laid out out of
     * the search.
     */
    public final void showHint(boolean needAnimate) {
        if (listIndex == null || listIndex.isEmpty()) return;
        String phrase = currentItem.getText();
        RecyclerView.ViewHolder childViewHolder = null;

        for (int i = 0; i < listIndex.size(); i++) {
            for (int j = 0; j < listLetters.size(); j++) {
                if (i < phrase.length() && listIndex.get(i) == -1 && listLetters.get(j).toLowerCase().charAt(0) == phrase.toLowerCase().charAt(i)
                        && gridList != null && j < gridList.getChildCount()) {
                    childViewHolder = gridList.getChildViewHolder(gridList.getChildAt(j));
                    break;
                }
            }

            if (childViewHolder != null)
                break;
        }

        if (childViewHolder != null) {
            showHint(childViewHolder.itemView, needAnimate ? currentItem.getId() : -1, needAnimate);
            stopAnimations();
        }
    }

    /**
     * Takes only what was added since the last call. Example: lastLength 2 and text "abc" check
     * only "c". A text of length 1 is taken whole, and after a deletion the slice starts at the
     * end and is empty. Characters are checked in order and checking stops at the first rejected
     * one. Spaces are skipped, and any exception is swallowed.
     */
    public final void onTextTyped(CharSequence s) {
        try {
            //s - is common sequence we should use substring that is last typed sequence
            if (currentSequence == null) {
                currentSequence = s.subSequence(0, s.length());
            } else {
                if (s.length() == 1) {
                    currentSequence = s;
                } else {
                    currentSequence = s.subSequence(Math.min(lastLength, s.length()), s.length());
                }
            }
            lastLength = s.length();

            if (currentSequence != null && currentSequence.length() > 0) {
                for (int i = 0; i < currentSequence.length(); i++) {
                    CharSequence currentChar = currentSequence.subSequence(i, i + 1);

                    if (currentChar.charAt(0) != ' ') {
                        if (!checkTypedSequence(currentChar)) break;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * A match fills the next blank and re-renders; a miss counts a mistake. answerGame drops to 0
     * once wrongIndex passes 1, or on the first miss when the phrase is a single character.
     * Returns false for a miss, or when input is locked or empty.
     */
    public final boolean checkTypedSequence(CharSequence currentChar) {
        boolean result = false;

        if (clickable && currentChar != null && currentChar.length() > 0) {
            stopAnimations();

            int nextIndex = findNextBlank();

            if (wordListHelper.matchesLastLetter(currentItem, currentChar, nextIndex)) {
                writeIndex = nextIndex;
                setState(1);
                refreshWriteText();
                result = true;
            } else {
                if (++wrongIndex > 1 || currentItem.getText().length() == 1) {
                    answerGame = 0;
                    activityRef.get().stopHintAnimation(0);
                }

                if (keyboardMode == 1 && writeTextView != null) {
                    showWrongAnswer();
                }
            }
        }

        return result;
    }

    public final void showWrongAnswer() {
        // toString drops the markup spans, so the whole text, orange blank included, turns the
        // wrong color until refreshWriteText redraws it 1000 ms later.
        SpannableString spannableString = new SpannableString(writeTextView.getText().toString());
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.wrong_write_text_color));
        spannableString.setSpan(foregroundColorSpan, 0, spannableString.length(), 0);
        writeTextView.setText(spannableString);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshWriteText();
            }
        }, 1000);
    }

    public final void initButtons(View view) {
        // The grid exists only in tile mode; in keyboard mode gridList stays null and the
        // grid-dependent code skips it.
        if (keyboardMode == 0) gridList = view.findViewById(R.id.grid_list);

        ImageView normalSound = view.findViewById(R.id.normal_sound);
        ImageView slowSound = view.findViewById(R.id.slow_sound);
        ImageView btnHint = view.findViewById(R.id.hint_btn);
        // The hint button stays disabled for the first second and is re-enabled only if the
        // activity is still running.
        btnHint.setEnabled(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    btnHint.setEnabled(true);
                }
            }
        }, 1000);

        new ClickHelper(normalSound, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if (clickable)
                    ((wpActivity) activityRef.get()).playHintAnimationById(appId, currentItem.getAudio(), false, 0);
                return false;
            }
        });

        new ClickHelper(slowSound, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                if (clickable)
                    ((wpActivity) activityRef.get()).playHintAnimationById(appId, currentItem.getAudio(), true, 0);
                return false;
            }
        });

        new ClickHelper(btnHint, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // Reveals the full phrase and ends the round; answerGame becomes 2 unless mistakes
                // already set it to 0.
                if (clickable && tryUnlockRight(213)) {
                    stopAnimations();
                    writeTextView.setText(AppUtils.toSpanned(currentItem.getText()));
                    answerGame = 0 != answerGame ? 2 : answerGame;
                    clickable = false;

                    if (lettersAdapter != null)
                        lettersAdapter.refresh();

                    setState(answerGame);
                    restartGame();
                }

                return false;
            }
        });

        initGridLayout(view);
    }

    /**
     * Stops the hint animation, reports the result, then ends the game after a pause worked out
     * from the phrase text and the result.
     */
    public final void restartGame() {
        activityRef.get().stopHintAnimation(1);
        reportAnswer(circleGameId, gameId, currentItem.getId(), answerGame);
        endGame(AppUtils.computePauseDuration(context, 0, currentItem.getText(), answerGame));
    }

    public final void initGridLayout(View view) {
        if (keyboardMode == 0) {
            // Setup waits for the first layout so the grid width can be measured; the listener
            // removes itself so the tiles are built only once.
            gridList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Remove the layout listener to avoid multiple callbacks
                    gridList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int container_width = AppUtils.getItemWidth(context, gridList);
                    // A restored fragment reuses the saved tile letters; a fresh one builds them
                    // from the blank map.
                    lettersAdapter = new LettersAdapter(context, restored ? listLetters : wordListHelper.buildHintLetters(currentItem, listIndex), view.findViewById(R.id.newButtonsContainer), container_width);

                    if (restored) {
                        // The tiles' case follows the next blank's character, or position 0 when
                        // no blank remains.
                        int idx = findNextBlank();
                        idx = idx > -1 ? idx : 0;
                        char nextLetter = currentItem.getText().charAt(idx);

                        lettersAdapter.setCaseMode(Character.isUpperCase(nextLetter) ? 1 : 0);
                    }

                    if (!clickable) {
                        lettersAdapter.refresh();
                    }

                    if (letterStateProvider == null) {
                        letterStateProvider = new LettersAdapter.LetterStateProvider() {
                            // Returns 2 for the letter of the next blank, 3 for other letters, 1 once input is locked
                            @Override
                            public int getState(int position) {
                                if (clickable) {
                                    // Each state query compares against the next blank. The
                                    // letter comparison ignores case.
                                    int nextBlank = findNextBlank();

                                    if (nextBlank > -1 && position > -1 && Character.toLowerCase(currentItem.getText().charAt(nextBlank)) == Character.toLowerCase(listLetters.get(position).charAt(0))) {
                                        return 2;
                                    } else {
                                        return 3;
                                    }
                                } else {
                                    return 1;
                                }
                            }
                        };
                    }

                    lettersAdapter.setStateProvider(letterStateProvider);

                    // Set up the chips layout manager
                    ChipsLayoutManager layoutManager = ChipsLayoutManager.newBuilder(context)
                            .setChildGravity(1)
                            .setScrollingEnabled(true)
                            .setMaxViewsInRow(6)
                            .setGravityResolver(new com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver() {
                                @Override
                                public int getItemGravity(int positionInRow) {
                                    return 1;
                                }

                            })
                            .setOrientation(1)
                            .setRowStrategy(6)
                            .withLastRow(true)
                            .build();
                    gridList.setLayoutManager(layoutManager);
                    gridList.setAdapter(lettersAdapter);

                    if (letterClickListener == null) {
                        letterClickListener = new LettersAdapter.LetterClickListener() {
                            @Override
                            public void onLetterClick(View view, int position) {
                                if (clickable) {
                                    stopAnimations();
                                    // A tap is compared, ignoring case, with the next blank's
                                    // character. A match fills it, re-renders and resets wrongTry.
                                    // A miss adds to wrongTry and wrongIndex and stops the hint
                                    // animation. From the second straight miss on it shows a hint
                                    // without animation, and answerGame drops to 0 once wrongIndex
                                    // passes 1.
                                    writeIndex = findNextBlank();

                                    if (writeIndex > -1 && position > -1 && Character.toLowerCase(currentItem.getText().charAt(writeIndex)) == Character.toLowerCase(listLetters.get(position).charAt(0))) {
                                        setState(1);
                                        refreshWriteText();
                                        wrongTry = 0;
                                    } else {
                                        wrongTry++;

                                        if (wrongTry >= 2) {
                                            showHint(false);
                                        }

                                        wrongIndex++;

                                        if (wrongIndex > 1 || currentItem.getText().length() == 1) {
                                            answerGame = 0;
                                        }

                                        ((wpActivity) activityRef.get()).stopHintAnimation(0);
                                    }
                                }
                            }
                        };
                    }

                    lettersAdapter.setClickListener(letterClickListener);

                    // One second after the tiles appear, an animated hint points at a matching
                    // tile.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showHint(true);
                        }
                    }, 1000);
                }
            });
        }
    }

    /**
     * Cancels the running pulse and any pending start; nulling blinkHandler makes startBlinking
     * create a fresh one.
     */
    public final void stopAnimations() {
        if (blinkAnimation != null) {
            blinkAnimation.cancel();
            blinkAnimation.reset();
        }

        if (blinkHandler != null) {
            blinkHandler.removeCallbacks(blinkRunnable);
            blinkHandler = null;
        }
    }

    public final void enableKeyListener() {
        if (getActivity() != null && getView() != null) {
            // The view must be focusable and focused for key events to reach the listener.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        // Back is handled on key release by updateGameState and consumed; every
                        // other key passes through.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            updateGameState();
                            return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * In keyboard mode only, posts the edit-field event 100 ms after resume.
     */
    public final void postPlaySound() {
        if (keyboardMode == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    org.greenrobot.eventbus.EventBus.getDefault().post(new GameEvent(2, editText));
                }
            }, 100);
        }
    }

    /**
     * Returns the first blank position, or -1 when every position is filled or listIndex is empty.
     */
    public final int findNextBlank() {
        for (int i = 0; i < listIndex.size(); i++) {
            if (listIndex.get(i) == -1) {
                return i;
            }
        }

        return -1;
    }
}
