/*
 * Runs a listen-and-fill exercise for one word. It finds the word's highlighted part through
 * LessonRepository, turns it into shuffled answer options, and shows the word with that part
 * replaced by orange underscores. Tapping the option whose id equals wordId, or using a hint,
 * swaps in the word with the highlighted positions in bold and calls openNextGameNow(106); a wrong
 * option is styled as wrong and stays tappable. When no word yields options or highlighted text,
 * the exercise is skipped with the same call. wordItems and formItem are saved, while both HTML
 * strings are rebuilt on every view creation.
 */
package app.rules;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.WordAdapter;
import com.beloo.widget.chipslayoutmanager.gravity.IChildGravityResolver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.model.AnswerOption;
import app.model.HighlightedText;
import app.model.WordListHolder;
import com.google.firebase.perf.FirebasePerformance;
import app.obteno.LessonRepository;
import app.util.AppUtils;
import app.util.ClickHelper;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

public class AlphabetRulesListenFillWord extends BaseRulesFragment {

    public Context context;
    public View rootView;
    public TextViewCustom writeText;
    /**
     * The word as HTML with the highlighted positions in bold; shown after a correct answer.
     */
    public String boldWordHtml = "";
    /**
     * The word as HTML with formItem's characters replaced by orange underscores; shown until
     * answered.
     */
    public String blankedHtml = "";
    /**
     * Text of the correct option, taken before the options are shuffled.
     */
    public String formItem = "";
    public ArrayList<AnswerOption> wordItems = new ArrayList<>();


    /**
     * Only the options and formItem are saved; blankedHtml and boldWordHtml are built again from
     * wordText in onViewCreated.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("specWord", new WordListHolder(wordItems));
        outState.putString("formItem", formItem);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Trace trace = FirebasePerformance.startTrace("RulesListenFillWord");

        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;

        HighlightedText highlightedText = null;
        if (savedInstanceState != null) {

            WordListHolder listHolder = (WordListHolder) savedInstanceState.getSerializable("specWord");
            if (listHolder != null)
                wordItems = listHolder.getItems();

            formItem = savedInstanceState.getString("formItem");

        } else {

            // Records the current word id and text as a custom key so a crash report shows which
            // word was being loaded.
            FirebaseCrashlytics.getInstance().setCustomKey("jreing", "onViewCreated: " + wordId + " " + wordText);

            // Cleared so that a null after the first lookup means the current word gave no
            // options, and the wordList fallback below runs.
            wordItems = null;

            highlightedText = new LessonRepository().findHighlightedText(mediaInfo, secondaryText);
            if (highlightedText != null) {
                wordItems = AppUtils.createAnswerOptions(context, highlightedText, wordText, wordId);
            }

            if (wordItems == null) {

                // Tries each word in wordList in order and stops at the first that yields options.
                // The base fields wordId, wordText, secondaryText, mediaInfo and parentWordId are
                // overwritten on each try, so afterwards they describe that word, or the last word
                // tried when none worked.
                for (int i = 0; i < wordList.size(); i++) {

                    wordId = wordList.get(i).getWordId();
                    wordText = wordList.get(i).getWordText();
                    secondaryText = wordList.get(i).getSecondaryText();
                    mediaInfo = wordList.get(i).getMediaInfo();
                    parentWordId = wordList.get(i).getParentWordId();

                    highlightedText = new LessonRepository().findHighlightedText(mediaInfo, secondaryText);
                    if (highlightedText != null) {
                        wordItems = AppUtils.createAnswerOptions(context, highlightedText, wordText, wordId);
                    }

                    if (wordItems != null)
                        break;
                }
            }

            if (wordItems != null) {

                // The code treats position 0 of the list from createAnswerOptions as the correct
                // text. It is read before the shuffle, and answers are later checked by id, not by
                // position.
                formItem = wordItems.get(0).getText();

                FirebaseCrashlytics.getInstance().setCustomKey("jreing", "formItem: " + formItem);

                Collections.shuffle(wordItems);

                showAnswerResult(wordId, false, 0);
            }
        }


        // Blanks the first occurrence of formItem in wordText with one underscore per character,
        // adding a leading space only when the blank starts the word. Example: "ai" in "lait"
        // gives startIndex 1 and endIndex 2, so the result is l, two orange underscores, then t.
        // An empty formItem gives startIndex 0 and endIndex -1, so nothing is blanked.
        int startIndex = wordText.indexOf(formItem);
        int endIndex = startIndex + formItem.length() - 1;

        for (int i = 0; i < wordText.length(); i++) {
            if (i >= startIndex && i <= endIndex) {
                if (blankedHtml.isEmpty())
                    blankedHtml += " ";
                blankedHtml += "<font color=#FF9800>_ </font>";
            } else {
                blankedHtml += wordText.charAt(i);
            }
        }

        // On a restored fragment highlightedText is still null here, so it is looked up again from
        // mediaInfo and secondaryText.
        if (highlightedText == null)
            highlightedText = new LessonRepository().findHighlightedText(mediaInfo, secondaryText);

        // Without highlighted text there are no positions to bold, so the exercise is skipped; the
        // trace is stopped before the early return.
        if (highlightedText == null) {
            openNextGameNow(106);
            trace.stop();
            return;
        }

        // formPos[0] and formPos[1] are inclusive bounds, and each character inside them gets its
        // own bold tag. Example: {1, 2} on "lait" gives l, then a and i each bolded separately,
        // then t.
        int[] formPos = highlightedText.getPositions();

        FirebaseCrashlytics.getInstance().setCustomKey("sdsdsd", "formPos[0]:" + formPos[0] + " formPos[1]:" + formPos[1] + " Word:" + wordText + " ");


        for (int i = 0; i < wordText.length(); i++) {
            if (i >= formPos[0] && i <= formPos[1]) {
                boldWordHtml += "<b>" + wordText.charAt(i) + "</b>";
            } else {
                boldWordHtml += wordText.charAt(i);
            }
        }

        if (boldWordHtml.isEmpty())
            boldWordHtml = wordText;

        // wordItems can still be null on a fresh start when every lookup failed, or on a restore
        // whose saved holder was missing.
        if (wordItems == null) {
            openNextGameNow(106);
        } else {
            initViews();
        }

        trace.stop();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.alphabet_rules_listen_fill_word, container, false);
    }

    public void initViews() {

        writeText = rootView.findViewById(R.id.write_txt);
        // Shows the blanked word until a correct answer or the hint swaps in boldWordHtml.
        writeText.setText(AppUtils.toSpanned(blankedHtml));

        ImageView easyHintBtn = rootView.findViewById(R.id.easy_hint_btn);
        ImageView soundBtn = rootView.findViewById(R.id.sound_btn);
        ImageView soundSlowBtn = rootView.findViewById(R.id.sound_slow_btn);

        RecyclerView gridList = rootView.findViewById(R.id.grid_list);
        WordAdapter adapter = new WordAdapter(context, wordItems);
        gridList.setAdapter(adapter);

        gridList.setLayoutManager(ChipsLayoutManager
                .newBuilder(context)
                .setChildGravity(1)
                .setScrollingEnabled(true)
                .setGravityResolver(new IChildGravityResolver() {
                    @Override
                    public int getItemGravity(int position) {
                        return 1;
                    }
                })
                .setOrientation(1)
                .setRowStrategy(6)
                .withLastRow(true)
                .build());

        gridList.setScaleX(0.9f);
        gridList.setScaleY(0.9f);

        // After one second, the chip holding the correct option is highlighted.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                highlightChips(gridList);
            }
        }, 1000);

        adapter.setClickListener(new WordAdapter.WordClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (clickEnabled) {

                    // The view holder is looked up by its adapter position.
                    RecyclerView.ViewHolder viewHolder = gridList.findViewHolderForAdapterPosition(position);
                    LinearLayout adapterLayout = viewHolder.itemView.findViewById(R.id.word_btn);
                    TextViewCustom adapterText = viewHolder.itemView.findViewById(R.id.word_txt);

                    checkWordAnswer(adapterLayout, adapterText, position);
                }
            }
        });


        new ClickHelper(easyHintBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (clickEnabled) {

                    // Spends a hint only if consumeLeftHint() returns true, then finds the correct
                    // option by id.
                    if (consumeLeftHint()) {

                        for (int i = 0; i < wordItems.size(); i++) {

                            if (wordItems.get(i).getId() == wordId) {

                                // getChildAt(i) matches option i only while the chips are laid out
                                // in adapter order from the first one. If that child index is not
                                // present, the chip is not filled, but openNextGameNow(106) still
                                // runs.
                                if (i < gridList.getChildCount()) {

                                    RecyclerView.ViewHolder viewHolder = gridList.getChildViewHolder(gridList.getChildAt(i));
                                    LinearLayout adapterLayout = viewHolder.itemView.findViewById(R.id.word_btn);
                                    TextViewCustom adapterText = viewHolder.itemView.findViewById(R.id.word_txt);

                                    adapterLayout.setClickable(false);

                                    writeText.setText(AppUtils.toSpanned(boldWordHtml));

                                    wordItems.get(i).setEnabled(false);
                                    // The second argument is 2 for a hint answer and 1 for a
                                    // tapped one in checkWordAnswer.
                                    onCorrectAnswer(wordId, 2);
                                    fillWord(adapterLayout, adapterText,1);

                                }

                                openNextGameNow(106);

                            }
                        }
                    }
                }
                return false;
            }
        });


        new ClickHelper(soundBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Both sound buttons call updateNoSoundVisibility first; the slow one differs only
                // in passing true.
                updateNoSoundVisibility();
                showAnswerResult(wordId, false, 0);
                return false;
            }
        });

        new ClickHelper(soundSlowBtn, true).setListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                updateNoSoundVisibility();
                showAnswerResult(wordId, true, 0);
                return false;
            }
        });
    }

    /**
     * position is an adapter position into the shuffled wordItems. A disabled option, already
     * answered correctly, ignores further taps. A wrong option keeps its enabled flag, so it can
     * be tapped again, and each such tap calls onWrongAnswer.
     */
    public final void checkWordAnswer(LinearLayout adapterLayout, TextViewCustom adapterText, int position) {
        if (wordItems.get(position).isEnabled()) {

            if (wordItems.get(position).getId() == wordId) {

                wordItems.get(position).setEnabled(false);

                writeText.setText(AppUtils.toSpanned(boldWordHtml));

                onCorrectAnswer(wordId, 1);
                fillWord(adapterLayout, adapterText, 1);

                openNextGameNow(106);

            } else {
                AppUtils.styleView(context, adapterLayout, R.drawable.alphabet_rectangle_buttons_bg, R.drawable.rectangle_background_wrong, 500);

                onWrongAnswer(wordId);
            }

        }
    }

    /**
     * Highlights the first on-screen chip whose option id equals wordId, using the same
     * child-index lookup as the hint, and does nothing when that child is not laid out.
     */
    public final void highlightChips(RecyclerView gridList) {
        if (gridList != null) {

            for (int i = 0; i < wordItems.size(); i++) {

                if (wordItems.get(i).getId() == wordId) {

                    if (i < gridList.getChildCount()) {
                        RecyclerView.ViewHolder viewHolder = gridList.getChildViewHolder(gridList.getChildAt(i));
                        if (viewHolder != null) {
                            View v = viewHolder.itemView;
                            highlight(v, true);
                            return;
                        }
                    }
                }
            }
        }
    }
}
