/*
 * Runs a listen-and-write exercise: the word plays and the learner fills in its hidden letters by
 * tapping keys on an on-screen letter keyboard. setupViews picks the word, hides about half of its
 * non-space letters in allLetters and builds hintLetters, the hidden letters followed by padding
 * letters from the database; fillKeyboard deals up to two rows of hintLetters at a time into
 * keyboardLetters, shuffled. checkLetter compares each tap with the letter at currentIndex,
 * reveals it, moves currentIndex to the next hidden letter, and deals the next batch from
 * fromIndex after as many correct letters as the batch has keys. updateWordText redraws the word
 * after each change, and the progress fields are saved to and restored from the instance state.
 */
package app.rules;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;

import app.model.AnswerOption;
import app.model.WordListHolder;

import com.google.firebase.perf.FirebasePerformance;

import app.adapters.LetterAdapter;
import app.database.AlphabetDatabase;
import app.util.AppUtils;
import app.util.ClickHelper;

import java.util.ArrayList;
import java.util.Collections;

public class ListenWriteFragment extends BaseRulesFragment {

    public View rootView;
    public Context activityContext;
    /**
     * Empty on a fresh start, in which case setupViews takes the word from wordItem; when set (as
     * after restore) the translation, image and parent id are looked up in wordList by wordId.
     */
    public String targetWord = "";

    /**
     * Replaced from resources in onViewCreated; two rows of it form one keyboard batch, e.g. 5
     * gives ten keys.
     */
    public int maxPerRow = 5;
    /**
     * Starts at 1 and drops to 0 on any wrong tap; the completed word is reported through
     * onCorrectAnswer only while it is still 1.
     */
    public int answerCorrectFlag = 1;

    public TextViewCustom writeText;
    public RecyclerView gridList;
    public LetterAdapter letterAdapter;

    /**
     * The current batch of keys in display order, so an adapter position is an index here.
     */
    public ArrayList<AnswerOption> keyboardLetters = new ArrayList<>();
    /**
     * One entry per character of targetWord, spaces included; isActive true means the letter is
     * shown.
     */
    public ArrayList<AnswerOption> allLetters = new ArrayList<>();

    /**
     * Index in allLetters of the letter to type next: -1 until setup picks the first hidden
     * letter, and allLetters.size() once every letter is shown.
     */
    public int currentIndex = -1;
    /**
     * Counts correct letters typed since the current batch was dealt.
     */
    public int keyboardIndex = 0;
    /**
     * Position in hintLetters where the next batch starts; fillKeyboard raises it by one per key
     * dealt.
     */
    public int fromIndex = 0;
    /**
     * Hidden letters in word order followed by padding letters; the keyboard batches are cut from
     * this string.
     */
    public String hintLetters = "";
    /**
     * The word's translation, picture and rule, kept with the word being written.
     */
    public String translatedWord;
    public String imgPath;
    public int wordParentId;

    public final void checkLetter(LinearLayout layout, int position) {
        // Taps on inactive keys and taps after the word is complete are ignored; the comparison is
        // case-insensitive on the first character of each text.
        if (keyboardLetters.get(position).isActive() && currentIndex < allLetters.size()) {
            char pressedLetter = keyboardLetters.get(position).getText().toLowerCase().charAt(0);
            char expectedLetter = allLetters.get(currentIndex).getText().toLowerCase().charAt(0);

            if (pressedLetter == expectedLetter) {
                allLetters.get(currentIndex).setActive(true);
                showFeedback(layout, null, 2);
                // Move to the next letter that is still hidden
                if (currentIndex + 1 < allLetters.size()) {
                    currentIndex++;
                    for (int i = currentIndex; i < allLetters.size(); i++) {
                        if (!allLetters.get(i).isActive()) {
                            currentIndex = i;
                            break;
                        }
                        if (i == allLetters.size() - 1) currentIndex = -1;
                    }
                } else currentIndex = -1;
                // Maps the done state -1 to size, so the end check below passes and updateWordText
                // draws no current blank.
                if (currentIndex == -1) currentIndex = allLetters.size();

                updateWordText();
                updateProgress(1);

                // The next game opens whether or not the word was typed without mistakes.
                if (currentIndex >= allLetters.size()) {
                    if (answerCorrectFlag == 1) onCorrectAnswer(wordId, answerCorrectFlag);
                    openNextGameNow(107);
                } else {
                    keyboardIndex++;
                    // When the batch is used up, taps stay blocked while the next keys are dealt
                    // from fromIndex; setupLetterAdapter re-enables them when it runs 700 ms
                    // later.
                    if (keyboardIndex >= keyboardLetters.size()) {
                        clickEnabled = false;
                        fillKeyboard(fromIndex);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setupLetterAdapter();
                            }
                        }, 700);
                    }
                }
            } else {
                // A wrong tap leaves currentIndex where it is, so the same letter must still be
                // typed.
                answerCorrectFlag = 0;
                onWrongAnswer(wordId);
                transitionBackground(layout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, true);
            }
        }
    }

    /**
     * Runs only while a letter is pending. It picks the first keyboard key whose character equals
     * an allLetters entry from currentIndex on, compared case-sensitively, taking child j to be
     * item j.
     */
    public final void highlightNextLetter() {
        if (gridList == null) return;

        RecyclerView.ViewHolder holder = null;
        if (currentIndex >= 0 && currentIndex < allLetters.size()) {
            for (int i = currentIndex; i < allLetters.size(); i++) {
                for (int j = 0; j < keyboardLetters.size(); j++) {
                    if (allLetters.get(i).getText().charAt(0) == keyboardLetters.get(j).getText().charAt(0)) {
                        View child = gridList.getChildAt(j);
                        holder = gridList.getChildViewHolder(child);
                        break;
                    }
                }
                if (holder != null) break;
            }
        }

        // The found key is highlighted only when some pending letter is on the current keyboard.
        if (holder != null) highlightView(holder.itemView, true);
    }

    public void setupViews() {

        writeText = rootView.findViewById(R.id.write_txt);

        ImageView smartHintBtn = rootView.findViewById(R.id.smart_hint_btn);
        ImageView soundBtn = rootView.findViewById(R.id.sound_btn);
        ImageView soundSlowBtn = rootView.findViewById(R.id.sound_slow_btn);

        // Builds the word only when allLetters is empty, as on a fresh start; a restored state
        // skips straight to drawing with the saved lists.
        if (allLetters == null || allLetters.size() == 0) {
            allLetters = new ArrayList<>();
            if (targetWord != null && !targetWord.isEmpty()) {
                for (int i = 0; i < wordList.size(); i++) {
                    // With several matching entries the last one's details are kept.
                    if (wordList.get(i).getId() == wordId) {
                        translatedWord = wordList.get(i).getTranslation();
                        imgPath = wordList.get(i).getImagePath();
                        wordParentId = wordList.get(i).getParentId();
                    }
                }
            } else {
                wordId = wordItem.getId();
                targetWord = wordItem.getWord();
                translatedWord = wordItem.getTranslation();
                imgPath = wordItem.getImagePath();
                wordParentId = wordItem.getParentId();
            }

            // Collects positions of non-space characters as candidates for hiding.
            ArrayList<Integer> wrongIndices = new ArrayList<>();
            for (int i = 0; i < targetWord.length(); i++) {
                if (targetWord.charAt(i) != ' ') {
                    wrongIndices.add(i);
                }
            }

            // Hide about half of the non-space letters
            if (wrongIndices.size() > 1) {
                Collections.shuffle(wrongIndices);
                float halfRaw = (float) wrongIndices.size() / 2;
                int half = Math.round(halfRaw);

                wrongIndices = new ArrayList<>(wrongIndices.subList(0, half));
            }

            for (int i = 0; i < targetWord.length(); i++) {
                boolean isActive = true;

                if (wrongIndices.contains(i)) {
                    isActive = false;
                    // The loop runs in ascending order, so the first hidden position becomes the
                    // starting letter unless currentIndex was already set.
                    if (currentIndex == -1) currentIndex = i;
                }

                // A one-character word always has that character hidden.
                if (targetWord.length() == 1) isActive = false;
                allLetters.add(new AnswerOption(wordId, Character.toString(targetWord.charAt(i)), isActive));
                // Hidden letters collect in word order, e.g. "chat" with h and t hidden gives
                // "ht".
                if (!isActive) hintLetters = hintLetters + targetWord.charAt(i);
            }

            // Pad the keyboard with first letters of other words that are not in this word
            if (hintLetters.length() < maxPerRow * 2) {
                ArrayList<String> extraLetters = new ArrayList<>();
                String query = "Select InfoS2 from Media where TypeID = 11 And LanguageID = "
                        + AppUtils.getLanguageId2(activityContext)
                        + " And MediaID IN(Select InfoN2 from Media where TypeID = 7 And ParentMediaID in (Select MediaID from Media where LanguageID = "
                        + AppUtils.getLanguageId2(activityContext)
                        + " and TypeID = 5 and InfoN1 = 2)) order by random()";

                Cursor c = AlphabetDatabase.getInstance(activityContext).rawQuery(query);
                if (c != null) {
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        while (!c.isAfterLast()) {
                            // Each row's first character after trimming is compared
                            // case-sensitively with every letter of the word, shown or hidden;
                            // matching rows are dropped, and the rest are kept untrimmed.
                            char letter = c.getString(0).trim().charAt(0);
                            if (!containsLetter(letter)) extraLetters.add(c.getString(0));
                            c.moveToNext();
                        }
                    }
                    c.close();
                }

                int indexString = hintLetters.length();
                // Runs once per missing key and adds the first character of the next padding
                // string while any remain, e.g. "ht" with maxPerRow 5 takes up to eight more
                // letters, fewer if the padding runs out.
                while (indexString < maxPerRow * 2) {
                    if (!extraLetters.isEmpty() && extraLetters.get(0).length() > 0) {
                        hintLetters = hintLetters + extraLetters.get(0).charAt(0);
                        extraLetters.remove(0);
                    }
                    indexString++;
                }
            }

            // Plays the word and deals the first batch from position 0.
            showAnswerResult(wordId, false, 0);
            fillKeyboard(0);
        }

        // Drawing and adapter setup run on both the fresh and the restored path.
        updateWordText();

        gridList = rootView.findViewById(R.id.grid_list);
        setupLetterAdapter();

        ChipsLayoutManager cm = ChipsLayoutManager
                .newBuilder(activityContext)
                .setChildGravity(1)
                .setScrollingEnabled(true)
                .setMaxViewsInRow(maxPerRow)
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

        gridList.setLayoutManager(cm);
        gridList.suppressLayout(true);

        new ClickHelper(smartHintBtn, true).setCallback(new ClickHelper.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                if (clickEnabled) {
                    if (!consumeRightHint()) return false;

                    if (currentIndex >= 0 && currentIndex < allLetters.size()) {
                        // Reveal every remaining letter of the word
                        for (int i = currentIndex; i < allLetters.size(); i++) {
                            for (int j = 0; j < keyboardLetters.size(); j++) {
                                if (allLetters.get(i).getText().charAt(0) == keyboardLetters.get(j).getText().charAt(0)) {
                                    View child = gridList.getChildAt(j);
                                    Object holder = gridList.getChildViewHolder(child);
                                    LinearLayout layout = ((RecyclerView.ViewHolder) holder).itemView.findViewById(R.id.letter_container);
                                    showFeedback(layout, null, 2);
                                    break;
                                }
                            }
                            allLetters.get(i).setActive(true);
                            // currentIndex ends at allLetters.size(), the done state, before the
                            // word is reported with 2 and the next game opens.
                            currentIndex++;
                        }

                        onCorrectAnswer(wordId, 2);
                        updateWordText();
                        openNextGameNow(107);
                    }
                }
                return false;
            }
        });

        new ClickHelper(soundBtn, true).setCallback(new ClickHelper.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                updateNoSoundVisibility();
                // Replays the word at normal speed; the slow button below passes true instead.
                showAnswerResult(wordId, false, 0);
                return false;
            }
        });

        new ClickHelper(soundSlowBtn, true).setCallback(new ClickHelper.ClickCallback() {

            @Override
            public boolean onClick(View view) {
                updateNoSoundVisibility();
                showAnswerResult(wordId, true, 0);
                return false;
            }
        });
    }

    // Loads the next batch of up to two rows of letters onto the keyboard
    public final void fillKeyboard(int from) {
        // Resets the batch count and the keys before dealing.
        keyboardIndex = 0;
        keyboardLetters.clear();

        int notCollected = hintLetters.length();
        int maxItems = maxPerRow * 2;
        // Example: with hintLetters of length 13 and maxPerRow 5, the first batch takes positions
        // 0 to 9 and leaves fromIndex at 10; the next call from 10 takes the last three. A start
        // at or past the end deals no keys.
        int to = (from == 0 && notCollected < maxItems) ? hintLetters.length() : Math.min(maxItems + from, hintLetters.length());

        for (int i = from; i < to; i++) {
            keyboardLetters.add(new AnswerOption(wordId, String.valueOf(hintLetters.charAt(i)), true));
            // fromIndex moves with each key, so it stays equal to where the next call must start
            // as long as callers pass 0 first and fromIndex afterwards.
            fromIndex++;
        }

        Collections.shuffle(keyboardLetters);
    }

    public final void setupLetterAdapter() {
        if (gridList == null) gridList = rootView.findViewById(R.id.grid_list);
        // Builds a new adapter on every call, so a freshly dealt batch is shown in its new
        // shuffled order.
        letterAdapter = new LetterAdapter(activityContext, keyboardLetters, true);
        gridList.setAdapter(letterAdapter);

        // Taps are re-enabled here, ending the block set while a new batch was dealt.
        clickEnabled = true;
        letterAdapter.setClickListener(new LetterAdapter.LetterClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                if (!clickEnabled) return;
                // Takes the grid child at the adapter position, so child index and item index are
                // assumed to match.
                View child = gridList.getChildAt(position);
                Object holder = gridList.getChildViewHolder(child);
                LinearLayout layout = ((RecyclerView.ViewHolder) holder).itemView.findViewById(R.id.letter_container);
                checkLetter(layout, position);
            }
        });

        Handler handler = new Handler();
        // The next key is highlighted after 1000 ms, once the new adapter's children have been
        // laid out.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightNextLetter();
            }
        }, 1000);
    }

    // Builds the HTML for the word, with a blank for each hidden letter and the current one in orange
    public final void updateWordText() {
        String word = "";
        // Spaces pass through unchanged; a blank after the first position gets a leading space so
        // that neighbouring blanks stay apart, e.g. a word whose first two letters are hidden
        // starts "_" then " _".
        for (int i = 0; i < allLetters.size(); i++) {
            if (allLetters.get(i).getText().charAt(0) == ' ') {
                word += " ";
            } else {
                if (currentIndex == i) {
                    if (i > 0) word += "<font color=#FF9800><b> _</b></font>";
                    else word += "<font color=#FF9800><b>_</b></font>";
                } else {
                    if (!allLetters.get(i).isActive()) {
                        if (i > 0) word += "<b> _</b>";
                        else word += "<b>_</b>";
                    } else {
                        // The spacing of a shown letter depends on the last character written so
                        // far.
                        if (i > 0) {
                            char lastChar = word.charAt(word.length() - 1);
                            if (lastChar == 62)
                                word += " " + allLetters.get(i).getText();
                            else word += allLetters.get(i).getText();
                        } else word += allLetters.get(i).getText();
                    }
                }
            }
        }

        // The built markup is converted to styled text before display.
        writeText.setText(AppUtils.toSpanned(word));
    }

    public final boolean containsLetter(char letter) {
        // Case-sensitive match against every letter of the word, shown or hidden, spaces included.
        for (int i = 0; i < allLetters.size(); i++) {
            if (allLetters.get(i).getText().charAt(0) == letter) return true;
        }
        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("RulesListenWrite");
        super.onViewCreated(view, savedInstanceState);

        activityContext = getActivity();
        rootView = view;
        // Read before setupViews, since the batch size and padding count depend on it.
        maxPerRow = getResources().getInteger(R.integer.max_items_per_row);

        // Restores each piece of progress; a missing hint string falls back to empty, while the
        // other values fall back to Bundle defaults.
        if (savedInstanceState != null) {
            WordListHolder keyboardHolder = (WordListHolder) savedInstanceState.getSerializable("lettersListKeyboard");
            if (keyboardHolder != null) keyboardLetters = keyboardHolder.getList();

            WordListHolder allHolder = (WordListHolder) savedInstanceState.getSerializable("lettersListAll");
            if (allHolder != null) allLetters = allHolder.getList();

            targetWord = savedInstanceState.getString("Word_ListenW");
            currentIndex = savedInstanceState.getInt("index_ListenW");

            fromIndex = savedInstanceState.getInt("FromIndex");
            keyboardIndex = savedInstanceState.getInt("KeyboardIndex");
            hintLetters = savedInstanceState.getString("HintLetters", "");

            answerCorrectFlag = savedInstanceState.getInt("localAnswer");
        }

        setupViews();
        trace.stop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_rules_listen_write, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every value is stored under the key that onViewCreated reads back.
        outState.putSerializable("lettersListKeyboard", new WordListHolder(keyboardLetters));
        outState.putSerializable("lettersListAll", new WordListHolder(allLetters));
        outState.putString("Word_ListenW", targetWord);
        outState.putInt("index_ListenW", currentIndex);

        outState.putInt("FromIndex", fromIndex);
        outState.putInt("KeyboardIndex", keyboardIndex);
        outState.putString("HintLetters", hintLetters);

        outState.putInt("localAnswer", answerCorrectFlag);
    }
}
