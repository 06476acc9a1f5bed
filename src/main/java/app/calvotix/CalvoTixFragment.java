/*
 * Runs the pairing board as two columns of slot views; the word ids in tops and bottoms line up
 * index for index with leftViews and rightViews. onViewCreated either restores every id list from
 * the saved Bundle or deals a fresh board with startBoard, and buildSlots then inflates one view
 * per slot. A tap goes through onSlotClick to checkPair, and a right pair goes to onPairMade.
 * onPairMade empties the two slots, lets WordPairPicker refill them from the pools, calls
 * ensurePairOnBoard and redraws after a short delay. The hint reaches the same onPairMade through
 * useHint and findPair, and finishGame runs once every word is in matched.
 */
package app.calvotix;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.calvotix.model.MatchItem;
import app.game.quiz.WordListFragment;
import app.model4.DragDropData;
import app.util.AppUtils;
import app.util.ClickHelper;
import model.MatchListParcel;

/**
 * Match the pairs (209 words, 304 phrases): the words of the lesson ("allListWords", one
 * DragDropData per word: the course-language text left, its translation right) are shown a few at a
 * time in two columns. The player taps a word and then its translation (or the other way round);
 * a right pair leaves the board and WordPairPicker fills the two free slots from the words still
 * waiting, so that at least one pair is always on the board. Each word is recorded once, when its
 * pair is made: 1 right at the first try, 0 when it was part of a wrong pair before, 2 when the
 * hint made the pair. The game ends when every pair is made.
 */
public class CalvoTixFragment extends WordListFragment {

    /** Slots per column. */
    public static final int SLOTS = 4;

    /**
     * Bundle keys under which onSaveInstanceState stores the board and the record lists;
     * onViewCreated reads them back.
     */
    public final String keyTops = "calvotix_tops";
    public final String keyBottoms = "calvotix_bottoms";
    public final String keyPoolTops = "calvotix_pool_tops";
    public final String keyPoolBottoms = "calvotix_pool_bottoms";
    public final String keyUsedTops = "calvotix_used_tops";
    public final String keyUsedBottoms = "calvotix_used_bottoms";
    public final String keyMistakes = "calvotix_mistakes";
    public final String keyHinted = "calvotix_hinted";
    public final String keyMatched = "calvotix_matched";
    public final String keyPairKeys = "calvotix_pair_keys";

    /**
     * Replaced by the parcel's list in onViewCreated; it stays empty when no "allListWords"
     * argument is given, and the game then ends at once.
     */
    public ArrayList<DragDropData> words = new ArrayList<>();
    /**
     * Created per view in onViewCreated; it holds the pair keys that are saved with the board.
     */
    public WordPairPicker picker;

    /** Word ids shown in the left (top) and right (bottom) slots; -1 is an empty slot. */
    public ArrayList<Integer> tops = new ArrayList<>();
    public ArrayList<Integer> bottoms = new ArrayList<>();
    /** Word ids still waiting for a slot. */
    public ArrayList<Integer> poolTops = new ArrayList<>();
    public ArrayList<Integer> poolBottoms = new ArrayList<>();
    /**
     * Every id that has been dealt onto the board on that side. startBoard seeds them,
     * ensurePairOnBoard appends each new deal, and both lists are also handed to buildRound.
     */
    public ArrayList<Integer> usedTops = new ArrayList<>();
    public ArrayList<Integer> usedBottoms = new ArrayList<>();
    /** Words that were part of a wrong pair, and words paired by the hint. */
    public ArrayList<Integer> mistakes = new ArrayList<>();
    public ArrayList<Integer> hinted = new ArrayList<>();
    /** Words already paired. */
    public ArrayList<Integer> matched = new ArrayList<>();

    /**
     * Filled by buildSlots; leftViews.get(i) shows tops.get(i), and the right side works the same
     * way.
     */
    public LinearLayout leftColumn, rightColumn;
    public ArrayList<View> leftViews = new ArrayList<>();
    public ArrayList<View> rightViews = new ArrayList<>();

    /** The slot tapped first: row 1 (left) or 2 (right), -1 when none. */
    public int selectedRow = -1;
    /**
     * Both are reset to -1 together whenever a selection ends, so selectedSlot == -1 alone marks
     * no selection.
     */
    public int selectedSlot = -1;
    /**
     * Set only by finishGame; it blocks slot taps, the hint and a second finishGame.
     */
    public boolean finished = false;
    /**
     * Runs the delayed colour resets and redraws; onDestroyView clears it.
     */
    public Handler uiHandler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_calvotix_game, container, false);
        // The root uses right-to-left layout when the current course language is a right-to-left
        // one.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            // Back is handled on key up by updateGameState, and returning true marks the key as
            // consumed.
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(keyTops, tops);
        outState.putIntegerArrayList(keyBottoms, bottoms);
        outState.putIntegerArrayList(keyPoolTops, poolTops);
        outState.putIntegerArrayList(keyPoolBottoms, poolBottoms);
        outState.putIntegerArrayList(keyUsedTops, usedTops);
        outState.putIntegerArrayList(keyUsedBottoms, usedBottoms);
        outState.putIntegerArrayList(keyMistakes, mistakes);
        outState.putIntegerArrayList(keyHinted, hinted);
        outState.putIntegerArrayList(keyMatched, matched);
        // Pair keys are written only when the picker has some, so a restore may find none under
        // keyPairKeys.
        if (picker != null && picker.getPairKeys() != null) {
            outState.putStringArrayList(keyPairKeys, picker.getPairKeys());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) {
            return;
        }
        leftColumn = view.findViewById(R.id.calvotix_left_column);
        rightColumn = view.findViewById(R.id.calvotix_right_column);

        Bundle args = getArguments();
        if (args != null && args.containsKey("allListWords")) {
            MatchListParcel parcel = args.getParcelable("allListWords");
            if (parcel != null) {
                words = parcel.getItems();
            }
        }

        picker = new WordPairPicker(getContext());
        picker.topicId = topicId;
        picker.subtopicId = subtopicId;

        // keyTops marks that a saved board exists. The picker gets the words and pair keys back
        // before the lists are restored, and no new deal is made.
        if (savedInstanceState != null && savedInstanceState.containsKey(keyTops)) {
            picker.setWords(words);
            picker.setPairKeys(savedInstanceState.getStringArrayList(keyPairKeys));
            tops = savedInstanceState.getIntegerArrayList(keyTops);
            bottoms = savedInstanceState.getIntegerArrayList(keyBottoms);
            poolTops = savedInstanceState.getIntegerArrayList(keyPoolTops);
            poolBottoms = savedInstanceState.getIntegerArrayList(keyPoolBottoms);
            usedTops = savedInstanceState.getIntegerArrayList(keyUsedTops);
            usedBottoms = savedInstanceState.getIntegerArrayList(keyUsedBottoms);
            mistakes = savedInstanceState.getIntegerArrayList(keyMistakes);
            hinted = savedInstanceState.getIntegerArrayList(keyHinted);
            matched = savedInstanceState.getIntegerArrayList(keyMatched);
        } else {
            startBoard();
        }

        // Runs after either branch, so the slot views match the sizes of the restored or newly
        // dealt tops and bottoms.
        buildSlots(view);

        ImageView hintBtn = view.findViewById(R.id.hint_btn);
        if (hintBtn != null) {
            hintBtn.setImageDrawable(ContextCompat.getDrawable(getContext(), getBackgroundResId(0)));
            new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // The hint acts only while answers are enabled, the game is still running and
                    // tryUnlockLeft(gameId) returns true.
                    if (answerEnabled && !finished && tryUnlockLeft(gameId)) {
                        useHint();
                    }
                    return false;
                }
            });
        }

        // An empty lesson has nothing to pair.
        if (words.isEmpty()) {
            finishGame();
        } else if (shouldShowHints) {
            showPairHint();
        }
    }

    /**
     * The first board: the first two words are shown on both sides (so a pair is there from the
     * start), the rest come in each side's own random order.
     */
    public final void startBoard() {
        picker.init(words);
        poolTops = new ArrayList<>(picker.getInitialLeftIdsCopy());
        poolTops.addAll(picker.getShuffledLeftIds());
        poolBottoms = new ArrayList<>(picker.getInitialLeftIds());
        poolBottoms.addAll(picker.getShuffledRightIds());
        tops = new ArrayList<>();
        bottoms = new ArrayList<>();
        // Never more slots than words: a lesson of 3 words deals 3 slots per side, and one of 10
        // deals 4.
        int screen = Math.min(SLOTS, words.size());
        picker.refillOptions(words, tops, bottoms, poolTops, poolBottoms, screen);
        // The first deal counts as used on each side.
        usedTops = new ArrayList<>(tops);
        usedBottoms = new ArrayList<>(bottoms);
        ensurePairOnBoard();
    }

    public final void buildSlots(View view) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Clearing the columns and view lists first lets buildSlots run again after
        // ensurePairOnBoard changes the board size, without leaving stale views behind.
        leftColumn.removeAllViews();
        rightColumn.removeAllViews();
        leftViews.clear();
        rightViews.clear();
        for (int i = 0; i < tops.size(); i++) {
            leftViews.add(addSlot(inflater, leftColumn, 1, i));
        }
        for (int i = 0; i < bottoms.size(); i++) {
            rightViews.add(addSlot(inflater, rightColumn, 2, i));
        }
        refreshSlots();
    }

    public final View addSlot(LayoutInflater inflater, LinearLayout column, final int row, final int slot) {
        View item = inflater.inflate(R.layout.calvotix_slot_item, column, false);
        // The tag is the side's prefix from the picker followed by the slot index, such as that
        // prefix plus 2 for the third slot.
        item.setTag((row == 1 ? picker.getTopPrefix() : picker.getBottomPrefix()) + slot);
        // row and slot are fixed per view, but the word under a slot changes, so onSlotClick looks
        // it up in tops or bottoms at tap time.
        new ClickHelper(item, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                onSlotClick(row, slot);
                return false;
            }
        });
        column.addView(item);
        return item;
    }

    /** Shows every slot's text, hiding the empty ones. */
    public final void refreshSlots() {
        for (int i = 0; i < leftViews.size(); i++) {
            // A view past the end of its id list is shown as empty.
            showSlot(leftViews.get(i), i < tops.size() ? tops.get(i) : -1, 1);
        }
        for (int i = 0; i < rightViews.size(); i++) {
            showSlot(rightViews.get(i), i < bottoms.size() ? bottoms.get(i) : -1, 2);
        }
    }

    public final void showSlot(View item, int wordId, int row) {
        TextView text = item.findViewById(R.id.drag_item_text);
        View background = item.findViewById(R.id.drag_item_color_background);
        DragDropData word = wordId == -1 ? null : picker.findWord(words, wordId);
        if (word == null) {
            // INVISIBLE keeps the slot's space, so the other slots do not shift when a pair
            // leaves.
            item.setVisibility(View.INVISIBLE);
            text.setText("");
        } else {
            item.setVisibility(View.VISIBLE);
            // Alpha and background are reset on each show, which clears any selected, wrong or
            // right colour left on a reused slot.
            item.setAlpha(1f);
            text.setText(row == 1 ? word.getTitleLeft() : word.getTitleRight());
            setSlotBackground(background, R.drawable.rectangle_background_phrases);
        }
    }

    public final void setSlotBackground(View background, int drawable) {
        if (getContext() != null && background != null) {
            background.setBackground(ContextCompat.getDrawable(getContext(), drawable));
        }
    }

    public final View slotView(int row, int slot) {
        ArrayList<View> views = row == 1 ? leftViews : rightViews;
        // Out-of-range slots give null; onPairMade and useHint check for it.
        return slot >= 0 && slot < views.size() ? views.get(slot) : null;
    }

    public final int slotWord(int row, int slot) {
        ArrayList<Integer> ids = row == 1 ? tops : bottoms;
        // Returns -1 both for an empty slot and for a slot index outside the list.
        return slot >= 0 && slot < ids.size() ? ids.get(slot) : -1;
    }

    public final void onSlotClick(int row, int slot) {
        // Taps on empty slots are ignored, as are all taps after the game ends or while answers
        // are disabled.
        if (!answerEnabled || finished || slotWord(row, slot) == -1) {
            return;
        }
        // The state is set to -1 on every counted tap, before the outcome is known.
        setState(-1);
        View item = slotView(row, slot);
        // Worked cases: with nothing selected, tapping left slot 2 selects it. Tapping left slot 2
        // again clears the selection, while tapping left slot 0 moves the selection there. Only a
        // tap in the other column goes on to checkPair.
        if (selectedSlot == -1 || selectedRow == row) {
            // first tap, or a new choice in the same column
            if (selectedSlot != -1) {
                setSlotBackground(slotView(selectedRow, selectedSlot).findViewById(R.id.drag_item_color_background), R.drawable.rectangle_background_phrases);
            }
            if (selectedRow == row && selectedSlot == slot) {
                selectedRow = -1;
                selectedSlot = -1;
                return;
            }
            selectedRow = row;
            selectedSlot = slot;
            setSlotBackground(item.findViewById(R.id.drag_item_color_background), R.drawable.rectangle_background_phrases_item_selected);
            return;
        }
        // Whichever column was tapped first, the slots are sorted into left and right: a first tap
        // on right slot 1 and then left slot 3 gives topSlot 3 and bottomSlot 1.
        int topSlot = row == 1 ? slot : selectedSlot;
        int bottomSlot = row == 2 ? slot : selectedSlot;
        int firstWord = slotWord(selectedRow, selectedSlot);
        // The selection is cleared before checkPair, so the next tap starts a new pair whether or
        // not this one is right.
        selectedRow = -1;
        selectedSlot = -1;
        checkPair(topSlot, bottomSlot, firstWord);
    }

    public final void checkPair(int topSlot, int bottomSlot, int firstWord) {
        // The ids are read before the board changes, and the delayed reset below compares the
        // slots against them.
        int topId = tops.get(topSlot);
        int bottomId = bottoms.get(bottomSlot);
        if (picker.checkWordPair(words, topId, bottomId, true)) {
            activityRef.get().stopHintAnimation(1);
            setState(1);
            onPairMade(topSlot, bottomSlot, topId);
        } else {
            activityRef.get().stopHintAnimation(0);
            setState(0);
            // Only the word tapped first is recorded as a mistake, and only once; the word tapped
            // second is not recorded.
            if (!mistakes.contains(firstWord)) {
                mistakes.add(firstWord);
            }
            final View top = slotView(1, topSlot);
            final View bottom = slotView(2, bottomSlot);
            setSlotBackground(top.findViewById(R.id.drag_item_color_background), R.drawable.rectangle_background_phrases_wrong);
            setSlotBackground(bottom.findViewById(R.id.drag_item_color_background), R.drawable.rectangle_background_phrases_wrong);
            // After 400 ms each slot goes back to its normal colour only if it still holds the
            // same word, so a slot refilled in the meantime is not reset.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getContext() == null) return;
                    if (tops.get(topSlot) == topId) {
                        setSlotBackground(top.findViewById(R.id.drag_item_color_background), R.drawable.rectangle_background_phrases);
                    }
                    if (bottoms.get(bottomSlot) == bottomId) {
                        setSlotBackground(bottom.findViewById(R.id.drag_item_color_background), R.drawable.rectangle_background_phrases);
                    }
                }
            }, 400);
        }
    }

    /** 1 right at the first try, 2 made by the hint, 0 after a wrong pair. */
    public final int answerFor(int wordId) {
        if (mistakes.contains(wordId)) return 0;
        if (hinted.contains(wordId)) return 2;
        return 1;
    }

    public final void onPairMade(int topSlot, int bottomSlot, int wordId) {
        // matched grows by one per pair and is compared with words.size() below to end the game.
        matched.add(wordId);
        reportAnswer(circleGameId, gameId, wordId, answerFor(wordId));

        // Both slots are set to -1 first; when both pools are empty nothing refills them, and they
        // are hidden on the next refresh.
        tops.set(topSlot, -1);
        bottoms.set(bottomSlot, -1);
        if (!poolTops.isEmpty() || !poolBottoms.isEmpty()) {
            picker.buildRound(topSlot, bottomSlot, words, poolTops, poolBottoms, tops, bottoms, usedTops, usedBottoms);
        }
        ensurePairOnBoard();
        View top = slotView(1, topSlot);
        View bottom = slotView(2, bottomSlot);
        // The right colour is painted on the old views at once, and refreshSlots replaces it with
        // the new words 300 ms later.
        if (top != null) setSlotBackground(top.findViewById(R.id.drag_item_color_background), R.drawable.rectangle_background_phrases_true);
        if (bottom != null) setSlotBackground(bottom.findViewById(R.id.drag_item_color_background), R.drawable.rectangle_background_phrases_true);
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getContext() != null) refreshSlots();
            }
        }, 300);

        // With 5 words, the fifth pair brings matched to 5 and ends the game.
        if (matched.size() >= words.size()) {
            finishGame();
        }
    }

    /**
     * Keeps the game playable: when the board shows no pair while words are left, the words not
     * paired yet are dealt again with the same words on both sides.
     */
    public final void ensurePairOnBoard() {
        // Also returns when every word is matched, so the last pair does not start a new deal.
        if (hasPairOnBoard() || matched.size() >= words.size()) {
            return;
        }
        ArrayList<Integer> left = new ArrayList<>();
        // The remaining ids keep the order of words, and both pools get the same list.
        for (DragDropData word : words) {
            if (!matched.contains(word.getWordId())) {
                left.add(word.getWordId());
            }
        }
        poolTops = new ArrayList<>(left);
        poolBottoms = new ArrayList<>(left);
        tops.clear();
        bottoms.clear();
        // With 6 words left this deals 4 slots per side; with 2 left it deals 2.
        int screen = Math.min(SLOTS, left.size());
        picker.refillOptions(words, tops, bottoms, poolTops, poolBottoms, screen);
        // refillOptions takes the same words for both sides only when both pools have the same
        // order; the sides are then shuffled each on its own.
        usedTops.addAll(tops);
        usedBottoms.addAll(bottoms);
        // Views are rebuilt only once they exist and only when a column's slot count changed;
        // during startBoard there are no views yet, and onViewCreated builds them afterwards.
        if (leftColumn != null && !leftViews.isEmpty()
                && (leftViews.size() != tops.size() || rightViews.size() != bottoms.size())) {
            buildSlots(getView());
        }
    }

    public final boolean hasPairOnBoard() {
        for (int t : tops) {
            if (t == -1) continue;
            for (int b : bottoms) {
                // Passing false here matches what findPair passes when it only looks for a pair;
                // checkPair and useHint pass true when the pair is really made.
                if (b != -1 && picker.checkWordPair(words, t, b, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The hint makes one pair of the board (recorded as 2 unless the word was wrong before). */
    public final void useHint() {
        int[] pair = findPair();
        if (pair == null) {
            return;
        }
        // The hinted word is the one in the left slot, and that id is what onPairMade records and
        // reports.
        int wordId = tops.get(pair[0]);
        if (!hinted.contains(wordId)) {
            hinted.add(wordId);
        }
        // A half-made selection is dropped so its highlight does not stay on after the board
        // changes.
        if (selectedSlot != -1) {
            View selected = slotView(selectedRow, selectedSlot);
            if (selected != null) setSlotBackground(selected.findViewById(R.id.drag_item_color_background), R.drawable.rectangle_background_phrases);
            selectedRow = -1;
            selectedSlot = -1;
        }
        picker.checkWordPair(words, wordId, bottoms.get(pair[1]), true);
        activityRef.get().stopHintAnimation(1);
        setState(2);
        onPairMade(pair[0], pair[1], wordId);
    }

    /** Slots {left, right} of a pair on the board, chosen at random; null when there is none. */
    public final int[] findPair() {
        // The picker's choice is used only when both of its indices point at filled slots.
        // Otherwise the first pair found is returned, scanning the left slots from top to bottom
        // and, for each, the right slots.
        if (picker.pickMatchingPair(tops, bottoms) && picker.getLeftIndex() > -1 && picker.getRightIndex() > -1
                && tops.get(picker.getLeftIndex()) != -1 && bottoms.get(picker.getRightIndex()) != -1) {
            return new int[]{picker.getLeftIndex(), picker.getRightIndex()};
        }
        for (int i = 0; i < tops.size(); i++) {
            if (tops.get(i) == -1) continue;
            for (int j = 0; j < bottoms.size(); j++) {
                if (bottoms.get(j) != -1 && picker.checkWordPair(words, tops.get(i), bottoms.get(j), false)) {
                    return new int[]{i, j};
                }
            }
        }
        return null;
    }

    /** The tutorial hand shows a pair to a new player. */
    public final void showPairHint() {
        // Nothing is shown when the board holds no pair.
        int[] pair = findPair();
        if (pair != null) {
            showHint(slotView(1, pair[0]), slotView(2, pair[1]), true);
        }
    }

    public final void finishGame() {
        if (finished) return;
        finished = true;
        answerEnabled = false;
        // endGame gets 0 for an empty lesson and 1200 otherwise.
        endGame(words.isEmpty() ? 0 : 1200);
    }

    @Override
    public void onDestroyView() {
        // Drops the pending 400 ms and 300 ms callbacks so they do not touch the slot views after
        // the view is gone.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
