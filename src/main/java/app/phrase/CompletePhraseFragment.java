/*
 * Runs a matching exercise: the left part of each phrase shows in a top flow and the right part in
 * a bottom flow, with up to four of each on screen. The user joins a pair by tapping a top item
 * after a bottom one, or by dragging a bottom item onto a top one. setupViews fills both flows
 * once each has been laid out, taking phrase positions from topIndices and the shuffled
 * bottomIndices. A correct pair sends a clone of the bottom item beside its top piece, after which
 * PhraseRevealListener and PhraseFadeListener show the full phrase, call refillSlots and call
 * checkAllDone. Wrong pairs flash the wrong backgrounds and raise wrongIndex, which can move
 * dragMode to 0; reportAnswer and reportProgress read dragMode. Slot contents, queues and
 * unmatched phrases go into the saved state and are rebuilt from it.
 */
package app.phrase;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvotix.french6000.R;
import com.google.firebase.perf.metrics.Trace;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;

import androidx.core.view.ViewCompat;
import app.game.quiz.WordListFragment;
import app.model4.DragDropTwoPart;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ConfigFactory;
import parcel.PhraseListParcel;
import com.google.firebase.perf.FirebasePerformance;
import androidx.core.content.ContextCompat;

public class CompletePhraseFragment extends WordListFragment {
    /**
     * Positions in phrases still waiting for a top slot; the first layout pass and refillSlots
     * take them from the front.
     */
    public ArrayList<Integer> topIndices;
    /**
     * Like topIndices but for bottom slots, in the order from formatter.shuffleOrder, so the two
     * sides do not line up.
     */
    public ArrayList<Integer> bottomIndices;
    /**
     * Every phrase in the exercise; views find their phrase here by word id, which each item
     * carries as its tag.
     */
    public ArrayList<DragDropTwoPart> phrases;

    /**
     * Bundle keys; onSaveInstanceState writes each one and onViewCreated reads it back under the
     * same name.
     */
    public final String topIndicesKey = "complete_phrases_arg_1";
    public final String bottomIndicesKey = "complete_phrases_arg_2";
    public final String phrasesKey = "complete_phrases_arg_3";
    public final String topSlotsKey = "complete_phrases_arg_4";
    public final String bottomSlotsKey = "complete_phrases_arg_5";
    public final String hintCountKey = "complete_phrases_arg_6";
    public final String matchedKey = "complete_phrases_arg_7";
    public final String remainingKey = "complete_phrases_arg_8";

    public Context context;
    public LayoutInflater inflater;

    public int hintCount = 0;
    public int dragMode = 1; // 1 = normal, 0 = after a mistake, 2 = after a hint

    /**
     * Word id shown in each top slot, with -1 for hidden ones; captureTopIds refreshes it before
     * saving and the layout pass replays it on restore.
     */
    public ArrayList<Integer> topSlotIds;
    public ArrayList<Integer> bottomSlotIds;
    public FlowLayout topFlow;
    public FlowLayout bottomFlow;
    /**
     * Ids flashed as wrong by revealSlot or fadeOutItem; in normal mode, animateDragTo counts a
     * later correct answer for such an id as one more mistake.
     */
    public ArrayList<Integer> matchedIds;
    public PhraseSpanner formatter;

    /**
     * Most slots per flow; with fewer phrases each flow gets one slot per phrase.
     */
    public final int visibleLimit = 4;
    public int topItemWidth = 0;
    public int bottomItemWidth = 0;
    /**
     * Shared by both flows and taken from the top flow height so four rows fit with room to spare:
     * an 840 px flow gives 840 / 4.2 = 200 px.
     */
    public int itemHeight = 0;

    /**
     * -1 means no selection; otherwise the word id tag of the chosen item.
     */
    public int selectedTopId = -1;
    public int selectedBottomId = -1;
    /**
     * Final strings not yet matched; checkMatch removes one per accepted pair of different ids, so
     * a repeated phrase text is accepted only as often as it occurs.
     */
    public ArrayList<String> remainingPhrases;
    public RelativeLayout dragContainer;

    public boolean rightToLeft;
    public String textPrefix = "";
    /**
     * Set only when the saved state holds topIndicesKey; setupViews then skips building and
     * shuffling and the flows are rebuilt from the saved slot ids.
     */
    public boolean restored = false;
    public int topItemLayout;
    public int bottomItemLayout;
    public int topBackground;
    public int bottomBackground;
    public int topClickBackground;
    public int bottomClickBackground;
    public int topWrongBackground;
    public int bottomWrongBackground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_complete_phrases, container, false);
        context = getActivity();
        this.inflater = inflater;

        // Right-to-left mode follows the second language id, and every layout and drawable chosen
        // below depends on it.
        rightToLeft = AppUtils.isRtlLanguageId(context, AppUtils.getLanguageId2(context));
        // U+200E, the left-to-right mark, is put before each label so the text starts in
        // left-to-right direction while the screen is mirrored.
        if (rightToLeft) textPrefix = "\u200E";

        if(rightToLeft){
            topItemLayout = R.layout.item_drag_top_phrases_rtl;
        } else {
            topItemLayout = R.layout.item_drag_top_phrases;
        }

        if(rightToLeft){
            topBackground = R.drawable.rectangle_background_top_complete_phrases_rtl;
        } else {
            topBackground = R.drawable.rectangle_background_top_complete_phrases;
        }

        if(rightToLeft){
            bottomItemLayout = R.layout.item_drag_bottom_phrases_rtl;
        } else {
            bottomItemLayout = R.layout.item_drag_bottom_phrases;
        }

        if(rightToLeft){
            bottomBackground = R.drawable.rectangle_background_bottom_complete_phrases_rtl;
        } else {
            bottomBackground = R.drawable.rectangle_background_bottom_complete_phrases;
        }

        if(rightToLeft){
            topClickBackground = R.drawable.rectangle_background_click_top_complete_phrases_rtl;
        } else {
            topClickBackground = R.drawable.rectangle_background_click_top_complete_phrases;
        }

        if(rightToLeft){
            bottomClickBackground = R.drawable.rectangle_background_click_bottom_complete_phrases_rtl;
        } else {
            bottomClickBackground = R.drawable.rectangle_background_click_bottom_complete_phrases;
        }

        if(rightToLeft){
            topWrongBackground = R.drawable.rectangle_background_wrong_complete_top_rtl;
        } else {
            topWrongBackground = R.drawable.rectangle_background_wrong_complete_top;
        }

        if(rightToLeft){
            bottomWrongBackground = R.drawable.rectangle_background_wrong_complete_bottom_rtl;
        } else {
            bottomWrongBackground = R.drawable.rectangle_background_wrong_complete_bottom;
        }

        if(rightToLeft){
            // Mirrors the whole screen so the flows fill from the right.
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // The root view must be focusable and focused to get key events at all.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    // Only the release of Back is handled; returning true consumes it, so the
                    // event is not passed on.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        updateGameState();
                        return true;
                    }
                }

                return false;
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntegerArrayList(topIndicesKey, topIndices);
        outState.putIntegerArrayList(bottomIndicesKey, bottomIndices);
        outState.putParcelable(phrasesKey, new PhraseListParcel(phrases));

        // Save top flow ids
        captureTopIds();
        // captureTopIds and captureBottomIds run first so the saved lists match the current slot
        // contents; with an empty flow the previous list is saved as it was.
        outState.putIntegerArrayList(topSlotsKey, topSlotIds);

        // Save bottom flow ids
        captureBottomIds();
        outState.putIntegerArrayList(bottomSlotsKey, bottomSlotIds);

        outState.putInt(hintCountKey, hintCount);
        outState.putIntegerArrayList(matchedKey, matchedIds);
        outState.putStringArrayList(remainingKey, remainingPhrases);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The performance trace covers both the restore and setupViews.
        Trace t = FirebasePerformance.startTrace("CompletePhraseFragment");
        super.onViewCreated(view, savedInstanceState);

        // Starts empty, so a new exercise has no missed ids, and is replaced when the saved state
        // holds matchedKey.
        matchedIds = new ArrayList<>();

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(topIndicesKey)) {
                // Only topIndicesKey marks the state as restored; each other key is read on its
                // own.
                restored = true;
                topIndices = savedInstanceState.getIntegerArrayList(topIndicesKey);
            }

            if (savedInstanceState.containsKey(bottomIndicesKey)) {
                bottomIndices = savedInstanceState.getIntegerArrayList(bottomIndicesKey);
            }

            if (savedInstanceState.containsKey(phrasesKey)) {
                PhraseListParcel parcel = savedInstanceState.getParcelable(phrasesKey);
                if (parcel != null) phrases = parcel.getItems();
            }

            if (savedInstanceState.containsKey(topSlotsKey)) {
                topSlotIds = savedInstanceState.getIntegerArrayList(topSlotsKey);
            }

            if (savedInstanceState.containsKey(bottomSlotsKey)) {
                bottomSlotIds = savedInstanceState.getIntegerArrayList(bottomSlotsKey);
            }

            if (savedInstanceState.containsKey(hintCountKey)) {
                hintCount = savedInstanceState.getInt(hintCountKey);
            }

            if (savedInstanceState.containsKey(matchedKey)) {
                matchedIds = savedInstanceState.getIntegerArrayList(matchedKey);
            }

            if (savedInstanceState.containsKey(remainingKey)) {
                remainingPhrases = savedInstanceState.getStringArrayList(remainingKey);
            }
        } else if(getArguments() != null) {
            // A first launch reads the phrase list from the dataList argument.
            PhraseListParcel parcel = getArguments().getParcelable("dataList");
            if (parcel != null) phrases = parcel.getItems();
        }

        setupViews(view);

        t.stop();
    }

    // ------------------------------------------------------------------
    // Setup
    // ------------------------------------------------------------------

    public final void setupViews(View root) {
        // Created first because shuffling below, all label styling and checkMatch go through it.
        formatter = new PhraseSpanner(getActivity(), levelId, categoryId);

        // A restored state already has its queues, remaining phrases and slot ids, so only a fresh
        // start builds them.
        if (!restored) {
            remainingPhrases = new ArrayList<>();

            if (!phrases.isEmpty()) {
                topIndices = new ArrayList<>();
                bottomIndices = new ArrayList<>();

                // Both queues start as 0..n-1; with three phrases each is [0, 1, 2], and every
                // final string is still open.
                for (int i = 0; i < phrases.size(); i++) {
                    topIndices.add(i);
                    bottomIndices.add(i);
                    remainingPhrases.add(phrases.get(i).getFinalString());
                }

                // bottomIndices takes the shuffled order position by position, and any positions
                // past the end of the order keep their start values; an order [2, 0, 1] turns
                // bottomIndices into [2, 0, 1] while topIndices stays [0, 1, 2].
                ArrayList<Integer> order = formatter.shuffleOrder(topIndices.size());
                int len = order.size();

                for (int i = 0; i < bottomIndices.size(); i++) {
                    if (len > i) bottomIndices.set(i, order.get(i));
                }
            }
        }

        dragContainer = root.findViewById(R.id.dragContainer);

        ImageView hintBtn = root.findViewById(R.id.hint_btn);
        new ClickHelper(hintBtn, true).setOnClickAction(v -> {
            // Nothing happens unless tryUnlockLeft(306) allows it.
            if (!tryUnlockLeft(306)) return false;

            // A hint marks the next answer as hinted, unless a mistake has already set dragMode to
            // 0, which keeps priority.
            dragMode = dragMode != 0 ? 2 : dragMode;

            setState(2);
            // syncSelection sets selectedBottomId to the bottom item of the first visible pair
            // with equal ids; the old value is kept so it can be put back when no such pair
            // exists.
            int previousBottom = selectedBottomId;
            selectedBottomId = -1;
            syncSelection();

            if (selectedBottomId != -1) {
                View slot = findSlotView(selectedBottomId, true);
                if (slot != null) slot.callOnClick();
            } else {
                selectedBottomId = previousBottom;
            }

            // The button stays disabled for 256 ms so quick repeat taps cannot run this block
            // again before autoMatchFirst shows the hint.
            hintBtn.setEnabled(false);
            new Handler().postDelayed(() -> {
                hintBtn.setEnabled(true);
                autoMatchFirst();
            }, 256L);
            return false;
        });

        topFlow = root.findViewById(R.id.flowContainerTop);
        // Slot sizes come from the measured flow, so items are added only after the first layout
        // pass; the listener removes itself so this runs once.
        topFlow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                topFlow.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                topItemWidth = topFlow.getMeasuredWidth();
                itemHeight = (int) (topFlow.getMeasuredHeight() / 4.2f);

                if (phrases != null) {
                    // On restore each saved id is re-added in its old position; a saved -1 gives
                    // findPhrase's placeholder, which addTopItem adds invisible so later slots
                    // keep their places.
                    if (restored) {
                        for (int i = 0; i < topSlotIds.size(); i++) {
                            DragDropTwoPart phrase = findPhrase(topSlotIds.get(i));
                            if (phrase != null) addTopItem(phrase);
                        }
                    } else {
                        // Fills up to visibleLimit slots from the front of topIndices: with six
                        // phrases, positions topIndices[0..3] are shown and two stay queued.
                        int count = Math.min(visibleLimit, phrases.size());
                        ArrayList<Integer> used = new ArrayList<>();

                        for (int i = 0; i < count; i++) {
                            addTopItem(phrases.get(topIndices.get(i)));
                            used.add(topIndices.get(i));
                        }

                        if (used.size() > 0) {
                            // Because the loop variable is an Integer, remove drops by value, not
                            // by position, so the shown positions leave topIndices whatever order
                            // they are in.
                            for (Integer i : used) topIndices.remove(i);
                            used.clear();
                        }
                    }
                }
            }
        });

        bottomFlow = root.findViewById(R.id.flowContainerBottom);
        bottomFlow.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                bottomFlow.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // 2 = landscape orientation
                if (context.getResources().getBoolean(R.bool.portrait_only) && orientation == 2) {
                    // A portrait-only build shown in landscape gives each bottom item the whole
                    // flow width; otherwise two share a row, so 720 px gives 360 px each.
                    bottomItemWidth = bottomFlow.getMeasuredWidth();
                } else {
                    bottomItemWidth = bottomFlow.getMeasuredWidth() / 2;
                }

                if (phrases != null) {
                    if (restored) {
                        for (int i = 0; i < bottomSlotIds.size(); i++) {
                            DragDropTwoPart phrase = findPhrase(bottomSlotIds.get(i));
                            if (phrase != null) addBottomItem(phrase);
                        }
                    } else {
                        int count = Math.min(visibleLimit, phrases.size());
                        ArrayList<Integer> used = new ArrayList<>();

                        for (int i = 0; i < count; i++) {
                            addBottomItem(phrases.get(bottomIndices.get(i)));
                            used.add(bottomIndices.get(i));
                        }

                        if (used.size() > 0) {
                            // As above, remove works by value; for bottomIndices [2, 0, 1] with
                            // three phrases, all three values are removed and the queue is left
                            // empty.
                            for (Integer i : used) bottomIndices.remove(i);
                            used.clear();
                        }
                    }
                }

                // The first hint comes one second after the bottom flow fills; autoMatchFirst does
                // nothing if either flow is still empty then.
                new Handler().postDelayed(() -> autoMatchFirst(), 1000);
            }
        });
    }

    // ------------------------------------------------------------------
    // Item builders
    // ------------------------------------------------------------------

    public final void addTopItem(DragDropTwoPart phrase) {
        View item = inflater.inflate(topItemLayout, null);
        // The word id tag is the item's identity: selection, lookup, overlap search and saving all
        // read it, and refillSlots rewrites it when the slot is reused.
        item.setTag(phrase.getWordId());

        TextView label = item.findViewById(R.id.item_drag_text);
        label.setText(formatter.styleText(false, textPrefix + phrase.getTitleLeft()), TextView.BufferType.SPANNABLE);
        label.setTag("top_" + phrase.getWordId());

        item.setLayoutParams(new ViewGroup.LayoutParams(topItemWidth, itemHeight));

        // Placeholder phrases with id -1 get no click handler and stay invisible, so they only
        // hold a position in the flow.
        if (phrase.getWordId() != -1) {
            item.setOnClickListener(v -> {
                // setSelectedTop toggles, so tapping the selected item again clears selectedTopId
                // and the check below is skipped.
                setSelectedTop((int) v.getTag());

                if (selectedTopId != -1 && selectedBottomId != -1) {
                    // The clone shows the right part of the tapped top item's phrase, which
                    // differs from the selected bottom text when checkMatch accepted two different
                    // ids whose texts join into a valid phrase.
                    if (checkMatch()) {
                        int matchedId = (int) v.getTag();
                        View bottomView = findSlotView(selectedBottomId, false);

                        // Clone the bottom item for the drag animation
                        View dragItem = inflater.inflate(bottomItemLayout, null);
                        dragItem.setTag(matchedId);

                        TextView dragText = dragItem.findViewById(R.id.item_drag_text);
                        dragText.setText(formatter.styleText(true, lookupBottomText(matchedId)), TextView.BufferType.SPANNABLE);

                        LinearLayout dragBg = dragItem.findViewById(R.id.complete_phrase_top_layout_2);
                        dragBg.setBackground(ContextCompat.getDrawable(context, bottomClickBackground));

                        dragItem.setLayoutParams(new LinearLayout.LayoutParams(bottomItemWidth, itemHeight));

                        // The clone starts exactly over the selected bottom item, in dragContainer
                        // coordinates.
                        int[] startPos = getRelativeLocation(bottomView);
                        dragItem.setX(startPos[0]);
                        dragItem.setY(startPos[1]);

                        dragContainer.addView(dragItem);

                        if (bottomView != null) {
                            View bottomBg = bottomView.findViewById(R.id.complete_phrase_top_layout_2);
                            // Only the inner background layout is hidden, so the bottom item keeps
                            // its place in the flow while the clone moves; PhraseFadeListener
                            // shows it again.
                            bottomBg.setVisibility(View.INVISIBLE);

                            // The target is the top item's position moved right by
                            // bottomItemWidth, so the clone lands beside the left part.
                            int[] topPos = computeTopSlotLocation(matchedId);
                            animateDragTo(bottomBg, dragItem, topPos[0], topPos[1]);
                        }

                        setState(1);

                    } else {
                        // clearSelection flashes both selected items with the wrong background and
                        // counts the mistakes before it resets both ids.
                        clearSelection();
                        setState(0);
                    }
                }
            });
        } else {
            item.setVisibility(View.INVISIBLE);
        }

        topFlow.addView(item);
    }

    public final void addBottomItem(DragDropTwoPart phrase) {
        View item = inflater.inflate(bottomItemLayout, null);
        item.setTag(phrase.getWordId());

        TextView label = item.findViewById(R.id.item_drag_text);
        label.setTag("bottom_" + phrase.getWordId());
        label.setText(formatter.styleText(true, textPrefix + phrase.getTitleRight()), TextView.BufferType.SPANNABLE);

        // Every bottom item has the same size, worked out in the bottom flow's layout listener.
        item.setLayoutParams(new ViewGroup.LayoutParams(bottomItemWidth, itemHeight));

        if (phrase.getWordId() != -1) {
            // Bottom items respond only to touch; the touch listener handles taps as well as
            // drags.
            attachDragListener(item);
        } else {
            item.setVisibility(View.INVISIBLE);
        }

        bottomFlow.addView(item);
    }

    // ------------------------------------------------------------------
    // Selection
    // ------------------------------------------------------------------

    public final void setSelectedTop(int id) {
        // With no top items there is nothing to repaint, and the selection is left as it was.
        if (topFlow == null || topFlow.getChildCount() <= 0) return;

        // Tapping the selected id again deselects it: id becomes -1, which no real item carries,
        // so every item gets the plain background.
        if (id == selectedTopId) {
            selectedTopId = -1;
            id = -1;
        } else {
            selectedTopId = id;
        }

        for (int i = 0; i < topFlow.getChildCount(); i++) {
            View child = topFlow.getChildAt(i);
            // Every child carries an int tag set by addTopItem or refillSlots, so the cast holds.
            int tag = (int) child.getTag();
            LinearLayout bg = child.findViewById(R.id.complete_phrase_top_layout_2);

            if (id == tag) {
                bg.setBackground(ContextCompat.getDrawable(context, topClickBackground));
            } else {
                bg.setBackground(ContextCompat.getDrawable(context, topBackground));
            }
        }
    }

    /**
     * Works like setSelectedTop, but on the bottom flow with the bottom backgrounds.
     */
    public final void setSelectedBottom(int id) {
        if (bottomFlow == null || bottomFlow.getChildCount() <= 0) return;

        if (id == selectedBottomId) {
            selectedBottomId = -1;
            id = -1;
        } else {
            selectedBottomId = id;
        }

        for (int i = 0; i < bottomFlow.getChildCount(); i++) {
            View child = bottomFlow.getChildAt(i);
            int tag = (int) child.getTag();
            LinearLayout bg = child.findViewById(R.id.complete_phrase_top_layout_2);

            if (id == tag) {
                bg.setBackground(ContextCompat.getDrawable(context, bottomClickBackground));
            } else {
                bg.setBackground(ContextCompat.getDrawable(context, bottomBackground));
            }
        }
    }

    public final void clearSelection() {
        // revealSlot does nothing for a null layout, so a side with no matching item is skipped.
        View topSlot = findSlotLayout(selectedTopId, true);
        revealSlot(topSlot, true);

        View bottomSlot = findSlotLayout(selectedBottomId, false);
        revealSlot(bottomSlot, false);

        selectedTopId = -1;
        selectedBottomId = -1;
    }

    /**
     * Picks the first visible top item, in flow order, whose id also shows in the bottom flow and
     * selects only that bottom item, clearing the top selection; with no such pair both ids stay
     * as they were.
     */
    public final void syncSelection() {
        if (topFlow == null || topFlow.getChildCount() <= 0) return;
        if (bottomFlow == null || bottomFlow.getChildCount() <= 0) return;

        outer:
        for (int i = 0; i < topFlow.getChildCount(); i++) {
            View topItem = topFlow.getChildAt(i);
            if (topItem.getVisibility() != View.VISIBLE) continue;
            int topId = (int) topItem.getTag();

            for (int j = 0; j < bottomFlow.getChildCount(); j++) {
                View bottomItem = bottomFlow.getChildAt(j);
                if (bottomItem.getVisibility() != View.VISIBLE) continue;
                int bottomId = (int) bottomItem.getTag();

                if (topId == bottomId) {
                    selectedTopId = -1;
                    selectedBottomId = bottomId;
                    break outer;
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Match logic
    // ------------------------------------------------------------------

    public final boolean checkMatch() {
        // Equal ids are accepted at once, without changing remainingPhrases.
        if (selectedTopId == selectedBottomId) return true;

        try {
            // Parts from two different phrases still count when their texts join into a phrase
            // that has not been matched yet.
            String combined = findPhrase(selectedTopId).getTitleLeft() + findPhrase(selectedBottomId).getTitleRight();
            // Compares with the plain join and with a join of the parts with spaces removed: left
            // "a b" and right "c" give "a bc" and "abc".
            String combinedNoSpaces = findPhrase(selectedTopId).getTitleLeft().replace(" ", "") + findPhrase(selectedBottomId).getTitleRight().replace(" ", "");

            for (DragDropTwoPart phrase : phrases) {
                // The stripWords result is trimmed and then compared ignoring case.
                String clean = formatter.stripWords(phrase.getFinalString()).trim();

                if (remainingPhrases.contains(phrase.getFinalString())) {
                    if (clean.equalsIgnoreCase(combined) || clean.equalsIgnoreCase(combinedNoSpaces)) {
                        // Removing the first hit keeps each phrase text from being accepted more
                        // times than it occurs.
                        remainingPhrases.remove(phrase.getFinalString());
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    // ------------------------------------------------------------------
    // Animations
    // ------------------------------------------------------------------

    public final void animateDragTo(View topFlags, View dragItem, float toX, float toY) {
        // In right-to-left mode the clone's right edge lines up with toX: a 300 px clone with toX
        // 340 ends at x 40, and a clone not yet measured goes to 0.
        int moveToX = (int) toX;
        if (rightToLeft) {
            moveToX = dragItem.getWidth() > 0 ? (moveToX - dragItem.getWidth()) : 0;
        }

        int matchedId = (int) dragItem.getTag();
        // The selected ids are handed to PhraseRevealListener before they are cleared, so
        // refillSlots later knows which two slots to reuse.
        int savedTopId = selectedTopId;
        int savedBottomId = selectedBottomId;

        selectedTopId = -1;
        selectedBottomId = -1;

        // In normal mode, a correct answer for an id already flashed as wrong counts as another
        // mistake.
        if (dragMode == 1 && isMatched(matchedId)) {
            wrongIndex++;
            // After the second mistake, or the first one when there is a single phrase, dragMode
            // becomes 0.
            if (wrongIndex > 1 || phrases.size() == 1) {
                dragMode = 0;
            }
        }

        // reportAnswer gets the mode of this answer; the reset to 1 afterwards makes the next
        // answer normal unless something changes it.
        reportAnswer(gameId, topicId, matchedId, dragMode);
        dragMode = 1;
        activityRef.get().incrementProgress(levelId, 306, true);

        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator moveX = ObjectAnimator.ofFloat(dragItem, "translationX", dragItem.getX(), moveToX);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(dragItem, "translationY", dragItem.getY(), toY);

        // Both axes move together over 250 ms; PhraseRevealListener gets the unadjusted toX and
        // turns it back into the top slot's left edge.
        animSet.playTogether(moveX, moveY);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.setDuration(250L);

        animSet.addListener(new PhraseRevealListener(this, dragItem, savedTopId, savedBottomId, toX, toY, topFlags));
        animSet.start();
    }

    /**
     * Slides a clone to (toX, toY) over 250 ms, then shows topSlot again and removes the clone
     * from dragContainer; if cancelled, the clone is removed but topSlot stays hidden.
     */
    public final void animateMoveAndRemove(View topSlot, View dragItem, float toX, float toY) {
        if (dragItem.getAnimation() != null) {
            dragItem.getAnimation().cancel();
            dragItem.clearAnimation();
        }

        AnimatorSet animSet = new AnimatorSet();
        ObjectAnimator moveX = ObjectAnimator.ofFloat(dragItem, "translationX", dragItem.getX(), toX);
        ObjectAnimator moveY = ObjectAnimator.ofFloat(dragItem, "translationY", dragItem.getY(), toY);

        animSet.playTogether(moveX, moveY);
        animSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animSet.setDuration(250L);

        animSet.addListener(new Animator.AnimatorListener() {
            public void onAnimationEnd(Animator animator) {
                if (topSlot != null) topSlot.setVisibility(View.VISIBLE);
                if (dragContainer != null && dragItem != null) dragContainer.removeView(dragItem);
            }

            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationCancel(Animator animator) {
                if (dragContainer != null && dragItem != null) dragContainer.removeView(dragItem);
            }

            public void onAnimationStart(Animator animator) {
            }
        });

        animSet.start();
    }

    /**
     * Handles a wrong drop: counts a mistake as revealSlot does, flashes the clone with the wrong
     * background, then deselects the bottom item and slides the clone back to (x, y), where
     * targetSlot is shown again. A null targetSlot skips all of this, mistake count included.
     */
    public final void fadeOutItem(View item, View targetSlot, int x, int y) {
        if (targetSlot == null) return;

        wrongIndex++;
        if (wrongIndex > 1 || phrases.size() == 1) {
            dragMode = 0;
        }

        activityRef.get().stopHintAnimation(0);

        if (item.getTag() != null) {
            // The clone still carries the bottom item's word id, so that id is recorded as missed.
            addMatched((int) item.getTag());
        }

        View slotLayout = item.findViewById(R.id.complete_phrase_top_layout_2);
        int restoreBg = bottomBackground;
        int errorBg = bottomWrongBackground;

        slotLayout.setBackground(ContextCompat.getDrawable(context, errorBg));
        ObjectAnimator flash = ObjectAnimator.ofFloat(slotLayout, "alpha", 0.0f, 2.0f);

        flash.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
            }

            public void onAnimationEnd(Animator animator) {
                setSelectedBottom(-1);
                slotLayout.setBackground(ContextCompat.getDrawable(context, restoreBg));
                animateMoveAndRemove(targetSlot, item, x, y);
            }

            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationRepeat(Animator animator) {
            }
        });

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(slotLayout, "alpha", 1.0f);
        AnimatorSet set = new AnimatorSet();

        set.playSequentially(flash, fadeIn);
        set.setInterpolator(new LinearInterpolator());
        // AnimatorSet.setDuration applies to each child, so the flash and the settle to alpha 1
        // take 350 ms each.
        set.setDuration(350L);
        set.start();
    }

    /**
     * Flashes one item's background layout as wrong and counts a mistake; used for both selected
     * items on a wrong tap and for the top item on a wrong drop.
     */
    public final void revealSlot(View view, boolean isTop) {
        if (view == null) return;

        wrongIndex++;
        if (wrongIndex > 1 || phrases.size() == 1) {
            dragMode = 0;
        }

        activityRef.get().stopHintAnimation(0);

        if (view.getTag() != null) {
            addMatched((int) view.getTag());
        }

        // A drag hides the bottom layout, so it is made visible before the flash.
        view.setVisibility(View.VISIBLE);

        int restoreBg = isTop ? topBackground : bottomBackground;
        int errorBg = isTop ? topWrongBackground : bottomWrongBackground;

        view.setBackground(ContextCompat.getDrawable(context, errorBg));
        ObjectAnimator flash = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 2.0f);

        flash.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
            }

            public void onAnimationEnd(Animator animator) {
                view.setBackground(ContextCompat.getDrawable(context, restoreBg));
            }

            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationRepeat(Animator animator) {
            }
        });

        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 1.0f);
        AnimatorSet animSet = new AnimatorSet();

        animSet.playSequentially(flash, fadeIn);
        animSet.setInterpolator(new LinearInterpolator());
        // Each of the two steps takes 500 ms; the normal background comes back when the flash
        // ends, before the settle to alpha 1.
        animSet.setDuration(500L);
        animSet.start();
    }

    /**
     * Looks for the first visible top item that has a visible bottom item with the same id and
     * passes the pair to showHint; nothing is hinted if either flow is empty.
     */
    public final void autoMatchFirst() {
        if (topFlow == null || topFlow.getChildCount() <= 0) return;
        if (bottomFlow == null || bottomFlow.getChildCount() <= 0) return;

        View topItem = null;
        View bottomItem = null;

        outer:
        for (int i = 0; i < topFlow.getChildCount(); i++) {
            topItem = topFlow.getChildAt(i);
            if (topItem.getVisibility() != View.VISIBLE) continue;

            int topId = (int) topItem.getTag();

            for (int j = 0; j < bottomFlow.getChildCount(); j++) {
                bottomItem = bottomFlow.getChildAt(j);
                if (bottomItem.getVisibility() != View.VISIBLE) continue;

                int bottomId = (int) bottomItem.getTag();
                // The labelled break leaves both variables on the found pair.
                if (topId == bottomId) break outer;

                // A visible bottom item that does not match clears both, so a pair that does not
                // match is not hinted.
                bottomItem = null;
                topItem = null;
            }

            if (bottomItem != null && topItem != null) break;
        }

        if (bottomItem != null && topItem != null) {
            showHint(bottomItem, topItem, true);
        }
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    public final void placeItem(View targetSlot, View dragItem) {
        // On a wrong drop the selected top item flashes and the top selection is cleared; the
        // bottom selection stays so getBottomSlotLocation can find where the clone returns.
        View topSlot = findSlotLayout(selectedTopId, true);
        revealSlot(topSlot, true);
        selectedTopId = -1;

        int[] pos = getBottomSlotLocation(selectedBottomId);
        fadeOutItem(dragItem, targetSlot, pos[0], pos[1]);
    }

    public final void reportProgress() {
        // endGame gets game value 5, plus value 3 when dragMode is 2 at this point.
        long[] values = new ConfigFactory().getGameValues(context);
        endGame(values[5] + (dragMode == 2 ? values[3] : 0L));
    }

    /**
     * Area in pixels shared by the two views on screen: x ranges 0..100 and 60..200 with the same
     * 50 px rows give 40 * 50 = 2000; views apart give 0 because each side is clamped at 0.
     */
    public final int overlapArea(View a, View b) {
        Rect rectA = new Rect();
        int[] pos = new int[2];

        a.getDrawingRect(rectA);
        a.getLocationOnScreen(pos);
        rectA.offset(pos[0], pos[1]);

        Rect rectB = new Rect();
        int[] posB = new int[2];

        b.getDrawingRect(rectB);
        b.getLocationOnScreen(posB);
        rectB.offset(posB[0], posB[1]);

        int w = Math.max(0, Math.min(rectA.right, rectB.right) - Math.max(rectA.left, rectB.left));
        int h = Math.max(0, Math.min(rectA.bottom, rectB.bottom) - Math.max(rectA.top, rectB.top));

        return w * h;
    }

    /**
     * Returns the id of the visible top item whose outer layout overlaps the drag view the most,
     * keeping the earlier item on ties, or -1 when none overlaps.
     */
    public final int findOverlappingTopSlot(View dragItem) {
        if (topFlow == null || topFlow.getChildCount() <= 0) return -1;

        int bestId = -1;
        int bestArea = 0;

        for (int i = 0; i < topFlow.getChildCount(); i++) {
            View slot = topFlow.getChildAt(i);
            if (slot.getVisibility() != View.VISIBLE) continue;

            View roView = slot.findViewById(R.id.complete_phrase_top_layout_1);
            int area = overlapArea(dragItem, roView);

            if (area > 0 && area > bestArea) {
                bestArea = area;
                bestId = (int) slot.getTag();
            }
        }

        return bestId;
    }

    /**
     * Each id is kept once; the list is created first if it is null.
     */
    public final void addMatched(Integer id) {
        if (matchedIds == null) {
            matchedIds = new ArrayList<>();
        }

        if (!matchedIds.contains(id)) {
            matchedIds.add(id);
        }
    }

    public final boolean isMatched(Integer id) {
        if (matchedIds == null) return false;

        return matchedIds.contains(id);
    }

    /**
     * Reuses the two slot views of a matched pair for the next queued phrases instead of adding
     * views, so flow positions never shift. Each side takes the front of its queue, retags the
     * slot and resets its background and text; an empty queue hides the slot and removes its
     * listener, and checkAllDone then counts that slot as finished.
     */
    public final void refillSlots(int topId, int bottomId) {
        View topSlot = findSlotView(topId, true);
        View bottomSlot = findSlotView(bottomId, false);

        if (topSlot != null) {
            if (topIndices != null && topIndices.size() > 0) {
                topSlot.setTag(phrases.get(topIndices.get(0)).getWordId());

                LinearLayout bg = topSlot.findViewById(R.id.complete_phrase_top_layout_2);
                bg.setBackground(ContextCompat.getDrawable(context, topBackground));

                TextView text = topSlot.findViewById(R.id.item_drag_text);
                text.setText(formatter.styleText(false, textPrefix + phrases.get(topIndices.get(0)).getTitleLeft()), TextView.BufferType.SPANNABLE);

                // remove(Object) drops the first occurrence of that value, which is the front
                // entry just used.
                topIndices.remove(topIndices.get(0));
            } else {
                topSlot.setOnClickListener(null);
                topSlot.setVisibility(View.INVISIBLE);
            }
        }

        if (bottomSlot != null) {
            if (bottomIndices != null && bottomIndices.size() > 0) {
                bottomSlot.setTag(phrases.get(bottomIndices.get(0)).getWordId());

                LinearLayout bg = bottomSlot.findViewById(R.id.complete_phrase_top_layout_2);
                bg.setBackground(ContextCompat.getDrawable(context, bottomBackground));

                TextView text = bottomSlot.findViewById(R.id.item_drag_text);
                text.setText(formatter.styleText(true, textPrefix + phrases.get(bottomIndices.get(0)).getTitleRight()), TextView.BufferType.SPANNABLE);

                bottomIndices.remove(bottomIndices.get(0));
            } else {
                bottomSlot.setOnTouchListener(null);
                bottomSlot.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Done when no child in either flow is visible; empty or missing flows count as done.
     */
    public final void checkAllDone() {
        boolean allDone = true;

        if (topFlow != null && topFlow.getChildCount() > 0) {
            for (int i = 0; i < topFlow.getChildCount(); i++) {
                if (topFlow.getChildAt(i).getVisibility() == View.VISIBLE) {
                    allDone = false;
                }
            }
        }

        if (bottomFlow != null && bottomFlow.getChildCount() > 0) {
            for (int i = 0; i < bottomFlow.getChildCount(); i++) {
                if (bottomFlow.getChildAt(i).getVisibility() == View.VISIBLE) {
                    allDone = false;
                }
            }
        }

        if (allDone) {
            reportProgress();
        }
    }

    /**
     * Hidden slots are stored as -1, so a restore re-adds invisible placeholders in the same
     * positions.
     */
    public final void captureTopIds() {
        if (topFlow != null && topFlow.getChildCount() > 0) {
            topSlotIds = new ArrayList<>();

            for (int i = 0; i < topFlow.getChildCount(); i++) {
                View child = topFlow.getChildAt(i);
                int tag = child.getVisibility() == View.VISIBLE ? (int) child.getTag() : -1;
                topSlotIds.add(tag);
            }
        }
    }

    public final void captureBottomIds() {
        if (bottomFlow != null && bottomFlow.getChildCount() > 0) {
            bottomSlotIds = new ArrayList<>();

            for (int i = 0; i < bottomFlow.getChildCount(); i++) {
                View child = bottomFlow.getChildAt(i);
                int tag = child.getVisibility() == View.VISIBLE ? (int) child.getTag() : -1;
                bottomSlotIds.add(tag);
            }
        }
    }

    /**
     * Returns the first child of the chosen flow whose tag equals id, or null; visibility is not
     * checked.
     */
    public final View findSlotView(int id, boolean isTop) {
        ViewGroup container = isTop ? topFlow : bottomFlow;

        if (container != null && container.getChildCount() > 0) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if ((int) child.getTag() == id) return child;
            }
        }

        return null;
    }

    public final View findSlotLayout(int id, boolean isTop) {
        View slot = findSlotView(id, isTop);

        return slot != null
                ? slot.findViewById(R.id.complete_phrase_top_layout_2)
                : null;
    }

    /**
     * Position of the bottom item with this id in dragContainer coordinates, or (0, 0) when no
     * child has it.
     */
    public final int[] getBottomSlotLocation(int bottomId) {
        int[] pos = new int[2];

        if (bottomFlow != null && bottomFlow.getChildCount() > 0) {
            for (int i = 0; i < bottomFlow.getChildCount(); i++) {
                View child = bottomFlow.getChildAt(i);
                if ((int) child.getTag() == bottomId) {
                    pos = getRelativeLocation(child);
                    break;
                }
            }
        }

        return pos;
    }

    /**
     * The top item's position moved right by bottomItemWidth: a top item at (40, 120) with
     * bottomItemWidth 300 gives (340, 120); (0, 0) if the id is not shown.
     */
    public final int[] computeTopSlotLocation(int targetId) {
        int[] pos = new int[2];

        if (topFlow != null && topFlow.getChildCount() > 0) {
            for (int i = 0; i < topFlow.getChildCount(); i++) {
                View child = topFlow.getChildAt(i);
                if ((int) child.getTag() == targetId) {
                    pos = getRelativeLocation(child);
                    pos[0] += bottomItemWidth;
                    break;
                }
            }
        }

        return pos;
    }

    /**
     * All clones are added to dragContainer, so every clone coordinate is measured from it.
     */
    public final int[] getRelativeLocation(View view) {
        return getRelativePosition(dragContainer, view);
    }

    /**
     * Final string of the first phrase whose id equals either argument, or an empty string; it
     * fills the full-phrase view after a match.
     */
    public final String findPhraseText(int topId, int bottomId) {
        for (DragDropTwoPart phrase : phrases) {
            if (phrase.getWordId() == topId || phrase.getWordId() == bottomId) {
                return phrase.getFinalString();
            }
        }

        return "";
    }

    public final DragDropTwoPart findPhrase(int id) {
        // -1 gets a new placeholder phrase so a restore can add invisible slots; an unknown id
        // gives null.
        if (id == -1) return new DragDropTwoPart(-1, "", "", "", false);

        if (phrases != null && phrases.size() > 0) {
            for (int i = 0; i < phrases.size(); i++) {
                if (phrases.get(i).getWordId() == id) return phrases.get(i);
            }
        }

        return null;
    }

    /**
     * Right part of the phrase with this id, or an empty string if none has it.
     */
    public final String lookupBottomText(int id) {
        if (phrases != null && phrases.size() > 0) {
            for (int i = 0; i < phrases.size(); i++) {
                if (phrases.get(i).getWordId() == id) return phrases.get(i).getTitleRight();
            }
        }

        return "";
    }

    // ------------------------------------------------------------------
    // Drag listener
    // ------------------------------------------------------------------

    public final void attachDragListener(View view) {
        // Each bottom item gets its own listener, so the clone, hidden layout, start point and
        // finger offset belong to one gesture on that item.
        view.setOnTouchListener(new View.OnTouchListener() {
            public View slotView;
            public View dragView;
            public int[] startLocation;
            public float offsetX = 0.0f;
            public float offsetY = 0.0f;
            public final int threshold = 15;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        int bottomId = (int) v.getTag();
                        // This toggles: pressing the bottom item that is already selected clears
                        // selectedBottomId, which sends a later tap or drop down the no-pair
                        // branch.
                        setSelectedBottom(bottomId);

                        dragView = inflater.inflate(bottomItemLayout, null);
                        dragView.setTag(bottomId);

                        TextView dragText = dragView.findViewById(R.id.item_drag_text);
                        dragText.setText(formatter.styleText(true, textPrefix + lookupBottomText(bottomId)), TextView.BufferType.SPANNABLE);

                        LinearLayout dragBg = dragView.findViewById(R.id.complete_phrase_top_layout_2);
                        dragBg.setBackground(ContextCompat.getDrawable(context, bottomClickBackground));

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(bottomItemWidth, itemHeight);
                        dragView.setLayoutParams(params);

                        startLocation = getRelativeLocation(v);
                        dragView.setX(startLocation[0]);
                        dragView.setY(startLocation[1]);

                        dragContainer.addView(dragView);

                        if (dragView != null) {
                            // The offset keeps the grab point under the finger: start x 120 with
                            // raw x 300 gives -180, so a finger at 350 puts the clone at 170.
                            offsetX = (float) startLocation[0] - event.getRawX();
                            offsetY = (float) startLocation[1] - event.getRawY();
                        }

                        slotView = v.findViewById(R.id.complete_phrase_top_layout_2);
                        // The item stays in the flow with its background hidden, so the clone
                        // seems to be the item itself.
                        slotView.setVisibility(View.INVISIBLE);

                        setState(-1);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Hides the layout again if something showed it during the drag.
                        if (slotView != null && slotView.getVisibility() != View.INVISIBLE) {
                            slotView.setVisibility(View.INVISIBLE);
                        }

                        if (dragView != null) {
                            float newX = event.getRawX() + offsetX;
                            float newY = event.getRawY() + offsetY;

                            // A zero duration moves the clone at once to follow the finger.
                            ViewCompat.animate(dragView)
                                    .x(newX)
                                    .y(newY)
                                    .setDuration(0L)
                                    .start();
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        // Moving less than 15 px on both axes counts as a tap: 14 px right and 10
                        // px down is a tap, while 15 px either way is a drag.
                        boolean movedEnough = Math.abs(dragView.getX() - (float) startLocation[0]) >= 15.0f
                                || Math.abs(dragView.getY() - (float) startLocation[1]) >= 15.0f;

                        if (!movedEnough) {
                            // A tap with no top item chosen shows the item again, removes the
                            // clone and shows the hint again.
                            if (selectedTopId == -1 || selectedBottomId == -1) {
                                if (slotView != null) slotView.setVisibility(View.VISIBLE);
                                autoMatchFirst();
                                dragContainer.removeView(dragView);
                            } else {
                                // A tap after a top item was chosen answers the pair the same way
                                // a top tap would.
                                if (checkMatch()) {
                                    int[] topPos = computeTopSlotLocation(selectedTopId);
                                    dragView.setTag(selectedTopId);
                                    animateDragTo(slotView, dragView, topPos[0], topPos[1]);
                                    setState(1);
                                } else {
                                    dragContainer.removeView(dragView);
                                    clearSelection();
                                    autoMatchFirst();
                                }
                            }
                        } else {
                            // On a drop, the top target is the visible top item the clone overlaps
                            // most, which replaces any earlier top selection.
                            selectedTopId = findOverlappingTopSlot(dragView);

                            if (selectedTopId == -1 || selectedBottomId == -1) {
                                // A drop on no top item, or with the bottom selection cleared by
                                // the toggle, slides the clone back, and the item shows again.
                                animateMoveAndRemove(slotView, dragView, startLocation[0], startLocation[1]);
                            } else if (checkMatch()) {
                                int[] topPos = computeTopSlotLocation(selectedTopId);
                                dragView.setTag(selectedTopId);

                                animateDragTo(slotView, dragView, topPos[0], topPos[1]);
                                setState(1);
                            } else {
                                // A wrong drop flashes the top item, sends the clone back and then
                                // shows the hint again.
                                placeItem(slotView, dragView);
                                autoMatchFirst();
                            }
                        }

                        break;
                }

                // Every event is consumed so the item receives the whole gesture.
                return true;
            }
        });
    }

}
