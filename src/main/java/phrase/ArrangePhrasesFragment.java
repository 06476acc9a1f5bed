/*
 * Runs one word-ordering round for currentItem. buildTiles splits the phrase into chunks, adds a
 * few words from other phrases through pickOtherWords, and shuffles texts and tags in step.
 * showTiles draws them, and each tap goes to onTileClick, which compares the tile text with the
 * word at answerIndex. The round lives in chunks, tiles, tileTags, used, answerIndex and
 * answerState, which onSaveInstanceState stores and onViewCreated restores instead of rebuilding,
 * so a recreated screen keeps the same order. completePhrase is the only place that reports and
 * ends the round, whether reached from the last word, the hint or an empty chunk list.
 */
package phrase;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nex3z.flowlayout.FlowLayout;
import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.ImageViewer;

import java.util.ArrayList;
import java.util.Collections;

import app.game.quiz.WordListFragment;
import app.phrase.PhraseGenerator;
import app.util.AppUtils;
import app.util.ClickHelper;
import model.WordInfo;

/**
 * Arrange the phrase (307): the picture and the translation of the phrase are shown, and its words
 * lie shuffled below, mixed with a few words of other phrases of the lesson. The player taps the
 * words in the phrase's order; each right word moves up into the phrase. A wrong word counts the
 * phrase as missed (0); the hint (a smart hint) completes it (2, unless missed before); without
 * either it is right at the first try (1). At the end the phrase is shown whole and played.
 */
public class ArrangePhrasesFragment extends WordListFragment {

    public final String keyChunks = "arrange_phrases_chunks";
    public final String keyTiles = "arrange_phrases_tiles";
    public final String keyTileTags = "arrange_phrases_tile_tags";
    public final String keyUsed = "arrange_phrases_used";
    public final String keyAnswerIndex = "arrange_phrases_index";
    public final String keyAnswerState = "arrange_phrases_state";

    /** The words of the phrase in order, as PhraseGenerator.splitPhrases gives them. */
    public ArrayList<String> chunks = new ArrayList<>();
    /** The tiles in display order: their texts and tags ("chunk_i" or "other_i"). */
    public ArrayList<String> tiles = new ArrayList<>();
    /**
     * Kept the same length as tiles: index i of both lists is one tile, and the tag rather than
     * the text identifies it, so two tiles with the same word stay distinct.
     */
    public ArrayList<String> tileTags = new ArrayList<>();
    /** Tags of the tiles already moved into the phrase. */
    public ArrayList<String> used = new ArrayList<>();
    /** Index of the next word of the phrase. */
    public int answerIndex = 0;
    /** 1 right at the first try, 0 after a wrong word, 2 after the hint. */
    public int answerState = 1;
    public boolean completed = false;

    public PhraseGenerator generator;
    public FlowLayout optionsLayout;
    public TextView phraseText;
    /**
     * Runs the delayed reset of a wrongly tapped tile; onDestroyView clears it.
     */
    public Handler uiHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_arrange_phrases_game, container, false);
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable and focused to receive the back key at all.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of back is consumed and handed to updateGameState; every
                    // other key returns false and goes on to the default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        updateGameState();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The lists are saved as they are, so a restored round keeps its shuffled order and the
        // tiles already used.
        outState.putStringArrayList(keyChunks, chunks);
        outState.putStringArrayList(keyTiles, tiles);
        outState.putStringArrayList(keyTileTags, tileTags);
        outState.putStringArrayList(keyUsed, used);
        outState.putInt(keyAnswerIndex, answerIndex);
        outState.putInt(keyAnswerState, answerState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a context or an item there is nothing to build, and the generator and views
        // below stay null.
        if (getContext() == null || currentItem == null) {
            return;
        }
        generator = new PhraseGenerator(getContext());
        // Topic and subtopic are handed to the generator before any split or distractor call in
        // this class.
        generator.topicId = topicId;
        generator.subtopicId = subtopicId;

        ImageViewer image = view.findViewById(R.id.arrange_phrases_image);
        image.displayImage(appId, gameId, currentItem.getImageName());
        TextView translation = view.findViewById(R.id.arrange_phrases_translation);
        translation.setText(currentItem.getNativeWord());
        phraseText = view.findViewById(R.id.arrange_phrases_text);
        optionsLayout = view.findViewById(R.id.arrange_phrases_options);

        // A saved round is restored as it was; buildTiles runs only for a new one, so the shuffle
        // happens once per phrase.
        if (savedInstanceState != null && savedInstanceState.containsKey(keyChunks)) {
            chunks = savedInstanceState.getStringArrayList(keyChunks);
            tiles = savedInstanceState.getStringArrayList(keyTiles);
            tileTags = savedInstanceState.getStringArrayList(keyTileTags);
            used = savedInstanceState.getStringArrayList(keyUsed);
            answerIndex = savedInstanceState.getInt(keyAnswerIndex);
            answerState = savedInstanceState.getInt(keyAnswerState);
        } else {
            buildTiles();
        }

        ImageView hintBtn = view.findViewById(R.id.hint_btn);
        new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // tryUnlockRight is checked last, so it is reached only while an answer can still
                // be given.
                if (answerEnabled && !completed && tryUnlockRight(gameId)) {
                    // A phrase already missed stays 0; otherwise the hint makes it 2. Example: one
                    // wrong tap and then the hint reports 0, the hint alone reports 2.
                    answerState = answerState != 0 ? 2 : answerState;
                    activityRef.get().stopHintAnimation(1);
                    setState(2);
                    completePhrase();
                }
                return false;
            }
        });

        showTiles();
        showBuiltPhrase();
        // If splitting left no non-blank word, the round completes at once with the whole phrase.
        if (chunks.isEmpty()) {
            completePhrase();
        }
    }

    /** The phrase's words in order, and the shuffled tiles: those words plus a few others. */
    public final void buildTiles() {
        chunks = new ArrayList<>();
        for (String chunk : generator.splitPhrases(currentItem)) {
            // Blank pieces are dropped and the rest trimmed, so each chunk_i tag points at a real
            // word.
            if (!chunk.trim().isEmpty()) {
                chunks.add(chunk.trim());
            }
        }
        tiles = new ArrayList<>();
        tileTags = new ArrayList<>();
        for (int i = 0; i < chunks.size(); i++) {
            tiles.add(chunks.get(i));
            tileTags.add("chunk_" + i);
        }
        // Half the word count, clamped to 1..3 other words: 1 or 2 words ask for 1, 5 words ask
        // for 2, 8 words ask for 3.
        ArrayList<String> others = pickOtherWords(Math.min(3, Math.max(1, chunks.size() / 2)));
        for (int i = 0; i < others.size(); i++) {
            tiles.add(others.get(i));
            tileTags.add("other_" + i);
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < tiles.size(); i++) order.add(i);
        // One shuffled index list reorders texts and tags together, keeping each tag on its own
        // text.
        Collections.shuffle(order);
        ArrayList<String> shuffledTiles = new ArrayList<>();
        ArrayList<String> shuffledTags = new ArrayList<>();
        for (int i : order) {
            shuffledTiles.add(tiles.get(i));
            shuffledTags.add(tileTags.get(i));
        }
        tiles = shuffledTiles;
        tileTags = shuffledTags;
        used = new ArrayList<>();
        answerIndex = 0;
    }

    /**
     * Up to count words of other phrases of the lesson (the same subtopic first, as
     * PhraseSource.getDistractorIds widens it), none of them a word of this phrase.
     */
    public final ArrayList<String> pickOtherWords(int count) {
        ArrayList<String> result = new ArrayList<>();
        // Two distractor ids are asked for first; a null answer falls back to one, and a second
        // null or no wordSelector leaves no other words.
        ArrayList<Integer> ids = generator.getDistractorIds(currentItem.getId(), 2);
        if (ids == null) ids = generator.getDistractorIds(currentItem.getId(), 1);
        if (ids == null || wordSelector == null) return result;
        ArrayList<String> candidates = new ArrayList<>();
        for (int id : ids) {
            WordInfo other = wordSelector.loadPresentation(appId, id);
            if (other == null || other.getPhrase() == null) continue;
            // Every word of each other phrase becomes a candidate, after decodeEach; phrases that
            // fail to load or have no phrase text are skipped.
            candidates.addAll(generator.decodeEach(generator.splitPhrases(other)));
        }
        Collections.shuffle(candidates);
        for (String word : candidates) {
            String w = word.trim();
            if (w.isEmpty() || AppUtils.isWithoutLetters(w)) continue;
            // Words that containsNormalized matches against this phrase or against a word already
            // chosen are skipped, keeping words of the phrase and duplicates out of the extra
            // tiles.
            if (generator.containsNormalized(w, chunks) || generator.containsNormalized(w, result)) continue;
            result.add(w);
            if (result.size() >= count) break;
        }
        return result;
    }

    public final void showTiles() {
        optionsLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < tiles.size(); i++) {
            final View tile = inflater.inflate(R.layout.drag_item_layout, optionsLayout, false);
            final String tag = tileTags.get(i);
            final String text = tiles.get(i);
            ((TextView) tile.findViewById(R.id.drag_item_text)).setText(text);
            tile.setTag(tag);
            setTileBackground(tile, R.drawable.rectangle_background_phrases);
            // Used tiles are INVISIBLE rather than GONE, so they keep their place and the
            // remaining tiles do not shift.
            tile.setVisibility(used.contains(tag) ? View.INVISIBLE : View.VISIBLE);
            new ClickHelper(tile, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    onTileClick(tile, tag, text);
                    return false;
                }
            });
            optionsLayout.addView(tile);
        }
        if (shouldShowHints && !completed) {
            highlightNext();
        }
    }

    public final void setTileBackground(View tile, int drawable) {
        View background = tile.findViewById(R.id.drag_item_color_background);
        if (background != null && getContext() != null) {
            background.setBackground(ContextCompat.getDrawable(getContext(), drawable));
        }
    }

    /** The tutorial hand points at the tile of the next word. */
    public final void highlightNext() {
        View next = findTileFor(answerIndex);
        if (next != null) showHint(next, true);
    }

    /** A tile not used yet whose text is the word at index (repeated words match any copy). */
    public final View findTileFor(int index) {
        if (index >= chunks.size()) return null;
        View exact = optionsLayout.findViewWithTag("chunk_" + index);
        // The tile built for this word is preferred; if it was already spent on an equal word, any
        // unused tile with the same text, ignoring case, is used. Example: chunks a, b, a with
        // chunk_2 tapped first leaves chunk_0 for index 2.
        if (exact != null && !used.contains("chunk_" + index)) return exact;
        for (int i = 0; i < tiles.size(); i++) {
            if (!used.contains(tileTags.get(i)) && tiles.get(i).equalsIgnoreCase(chunks.get(index))) {
                return optionsLayout.findViewWithTag(tileTags.get(i));
            }
        }
        return null;
    }

    public final void onTileClick(final View tile, String tag, String text) {
        // Taps are ignored when answers are blocked, the round is over, the tile is already used
        // or every word is placed.
        if (!answerEnabled || completed || used.contains(tag) || answerIndex >= chunks.size()) {
            return;
        }
        setState(-1);
        // The text, not the tag, decides, so any copy of a repeated word is accepted at the
        // current position.
        if (text.equalsIgnoreCase(chunks.get(answerIndex))) {
            used.add(tag);
            answerIndex++;
            tile.setVisibility(View.INVISIBLE);
            activityRef.get().stopHintAnimation(1);
            showBuiltPhrase();
            if (answerIndex >= chunks.size()) {
                // The last word shows state 0 if a wrong tap came earlier and 1 otherwise;
                // completePhrase then reports answerState itself.
                setState(answerState == 0 ? 0 : 1);
                completePhrase();
            }
        } else {
            // One wrong tap fixes the phrase as missed; later right taps do not raise it again.
            answerState = 0;
            setState(0);
            activityRef.get().stopHintAnimation(0);
            setTileBackground(tile, R.drawable.rectangle_background_phrases_wrong);
            // The wrong background is undone after 400 ms, only while the fragment is still
            // attached.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) setTileBackground(tile, R.drawable.rectangle_background_phrases);
                }
            }, 400);
        }
    }

    /** The words placed so far, in order. */
    public final void showBuiltPhrase() {
        if (phraseText == null) return;
        // Once complete, the stored phrase text is shown instead of the chunks joined by single
        // spaces, so the text appears exactly as stored.
        if (completed) {
            phraseText.setText(currentItem.getPhrase());
            return;
        }
        StringBuilder built = new StringBuilder();
        for (int i = 0; i < answerIndex && i < chunks.size(); i++) {
            if (i > 0) built.append(' ');
            built.append(chunks.get(i));
        }
        phraseText.setText(built.toString());
    }

    /** Shows the whole phrase, records the answer, plays the phrase and moves on. */
    public final void completePhrase() {
        // The guard makes a second call, say from the hint after the last tap, do nothing, so the
        // answer is reported once.
        if (completed) return;
        completed = true;
        answerEnabled = false;
        answerIndex = chunks.size();
        showBuiltPhrase();
        if (getContext() != null) {
            phraseText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rectangle_background_phrases_true));
        }
        reportAnswer(circleGameId, gameId, currentItem.getWordId(), answerState);
        // The pause before the next item is derived from the played sound's duration and the
        // answer state.
        long duration = activityRef.get().playHintAnimationById(appId, currentItem.getSoundId(), false, 500L).getDuration();
        endGame(AppUtils.computePauseDuration(getContext(), duration, null, answerState));
    }

    public final ArrayList<String> getChunks() {
        // Returns a copy, so callers cannot change the round's words.
        return new ArrayList<>(chunks);
    }

    @Override
    public void onDestroyView() {
        // Drops a pending tile reset so it cannot run after the view is gone.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
