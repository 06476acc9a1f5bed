/*
 * Runs a phrase-building exercise: WordChunkBuilder splits the current item's phrase into chunks,
 * the chunks appear as shuffled touchable tiles in a flow layout, and the player drags or taps
 * them in order onto the answer text. Each touch goes through makeDraggable, which floats a copy
 * of the tile, checks it against the chunk at answerIndex with checkAnswer, and then either
 * animates it into the text with animateDropIntoSlot or sends it back with a flash. answerIndex,
 * usedIndices, shuffledOrder and hintStage hold the progress; onSaveInstanceState saves them and
 * onViewCreated reads them back before setupViews rebuilds the tiles. Placing the last chunk, or
 * using the hint button, shows the full phrase and calls onPhraseComplete, which reports hintStage
 * and ends the game.
 */
package app.phrase;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.TypedValue;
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

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.google.firebase.perf.metrics.Trace;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import androidx.core.view.ViewCompat;
import app.game.quiz.WordListFragment;
import app.util.AppUtils;
import app.util.ClickHelper;
import androidx.core.content.ContextCompat;
import com.google.firebase.perf.FirebasePerformance;

/**
 * Make phrases game: the player drags the word chunks, in the right order,
 * into the answer text until the whole phrase is built.
 */
public class MakePhrasesFragment extends WordListFragment {

    /**
     * Bundle keys for the saved state; keyPosition holds hintStage, not a position, and
     * answerIndex is not stored because onViewCreated recomputes it.
     */
    public final String keyPhrases = "make_phrases_arg_1";
    public final String keyNoSpaces = "make_phrases_arg_2";
    public final String keyPosition = "make_phrases_arg_3";
    public final String keyShuffledOrder = "make_phrases_arg_4";
    public final String keyUsedIndices = "make_phrases_arg_5";
    public final String keyAnswerLocked = "make_phrases_arg_6";
    public final String keyDragWords = "make_phrases_arg_7";

    /**
     * Score level reported in onPhraseComplete: it starts at 1, drops to 0 on any wrong tap or
     * wrong drop, and the hint raises it to 2 only if it is not already 0.
     */
    public int hintStage = 1;

    /**
     * Answer chunks in order, joined into the answer text; noSpaces chooses an empty separator
     * instead of a space when joining them.
     */
    public String[] phrases;
    public Boolean noSpaces = false;

    public RelativeLayout phraseLayout;
    public LinearLayout dragContainer;
    public TextView phraseText;
    public FlowLayout flowContainer;

    /**
     * Position in phrases of the next chunk expected; it equals the number of chunks placed, or
     * phrases.length once the answer is locked.
     */
    public int answerIndex = 0;
    /**
     * Tags of the tiles in the order they appear in flowContainer, so a restore can rebuild the
     * same shuffle; usedIndices holds the placed positions, and on rebuild a tile whose tag is in
     * it is drawn hidden and without a touch listener.
     */
    public ArrayList<Integer> shuffledOrder;
    public ArrayList<Integer> usedIndices;
    public ArrayList<String> dragWords;
    public LayoutInflater inflater;
    /**
     * Set by the hint button; while true every touch on a tile is consumed and ignored. submitted
     * blocks the hint after onPhraseComplete, and restored tells setupViews to keep the saved
     * chunks instead of building new ones.
     */
    public Boolean answerLocked = false;
    public boolean firstRun = true;
    public boolean submitted = false;
    public boolean restored = false;

    public WordChunkBuilder phrasesHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_make_phrases_game, container, false);
        // The inflater is kept because tiles and their floating copies are inflated later, in
        // setupViews and on each touch.
        this.inflater = inflater;
        shuffledOrder = new ArrayList<Integer>();
        usedIndices = new ArrayList<Integer>();
        phrasesHandler = new WordChunkBuilder(getActivity());

        // The whole screen is mirrored right-to-left when AppUtils.isRtlLanguageId holds for the
        // current index.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity()))) {
            root.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_RTL);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view has to be focusable and focused to receive key events; a back-key
            // release then goes to updateGameState and is consumed, so the default back handling
            // does not run for it.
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
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(keyPhrases, phrases);
        outState.putBoolean(keyNoSpaces, noSpaces);
        outState.putInt(keyPosition, hintStage);
        outState.putIntegerArrayList(keyShuffledOrder, shuffledOrder);
        outState.putIntegerArrayList(keyUsedIndices, usedIndices);
        outState.putBoolean(keyAnswerLocked, answerLocked);
        outState.putStringArrayList(keyDragWords, dragWords);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("MakePhrasesFragment");
        super.onViewCreated(view, savedInstanceState);

        // Any saved state marks the fragment as restored, so setupViews reuses the saved chunks;
        // firstRun turns false only when the phrases were saved, and it decides whether the tiles
        // get a new shuffle.
        if (savedInstanceState != null) {
            restored = true;
            if (savedInstanceState.containsKey(keyPhrases)) { firstRun = false; phrases = savedInstanceState.getStringArray(keyPhrases); }
            if (savedInstanceState.containsKey(keyNoSpaces)) noSpaces = savedInstanceState.getBoolean(keyNoSpaces);
            if (savedInstanceState.containsKey(keyPosition)) hintStage = savedInstanceState.getInt(keyPosition);
            if (savedInstanceState.containsKey(keyShuffledOrder)) shuffledOrder = savedInstanceState.getIntegerArrayList(keyShuffledOrder);
            if (savedInstanceState.containsKey(keyUsedIndices)) usedIndices = savedInstanceState.getIntegerArrayList(keyUsedIndices);
            if (savedInstanceState.containsKey(keyAnswerLocked)) answerLocked = savedInstanceState.getBoolean(keyAnswerLocked);
            if (savedInstanceState.containsKey(keyDragWords)) dragWords = savedInstanceState.getStringArrayList(keyDragWords);
            // With the answer locked the whole phrase counts as placed; otherwise one chunk was
            // placed per used index, e.g. usedIndices [0, 1] gives answerIndex 2.
            answerIndex = answerLocked ? phrases.length : usedIndices.size();
        }

        // Building waits for the first global layout, when view sizes are known, and the listener
        // removes itself at once so setupViews runs a single time for this view.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    setupViews(view, firstRun);
                    // restore the part of the phrase that was already built
                    if (phrases != null && phrases.length > 0 && answerIndex > 0) {
                        String sep = noSpaces ? "" : " ";
                        String prefix = "";
                        for (int i = 0; i < answerIndex; i++) prefix += sep + phrases[i];
                        if (phraseText != null) phraseText.setText(answerIndex >= phrases.length ? getLessonTitle() : prefix);
                    }
                }
            }
        });
        trace.stop();
    }

    /**
     * Position of v relative to phraseLayout from getRelativePosition, moved to v's centre when
     * fromCenter is set; e.g. a 200x50 view at (100, 40) gives (200, 65).
     */
    public final int[] getLocationCenter(View v, boolean fromCenter) {
        int loc[] = getRelativePosition(phraseLayout, v);
        if (fromCenter) { loc[0] += v.getWidth() / 2; loc[1] += v.getHeight() / 2; }
        return loc;
    }

    /**
     * Wires the hint button, fills the view fields and creates one tile per display chunk. With
     * shuffle true the tiles are made in order, tagged 0, 1, 2, and then shuffled; with shuffle
     * false they are made in the saved order, so shuffledOrder [2, 0, 1] rebuilds tiles 2, 0, 1 in
     * that sequence. In both cases shuffledOrder is then refilled from the tags in display order.
     */
    public final void setupViews(View view, boolean shuffle) {
        ImageView hintBtn = view.findViewById(R.id.hint_btn);
        new ClickHelper(hintBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // hint: reveal the whole phrase and finish the word
                if (answerEnabled && !answerLocked && !submitted && tryUnlockRight(310)) {
                    // The hint works only while answering is enabled, nothing is locked or
                    // submitted, and tryUnlockRight grants it; the answer is then locked so the
                    // tiles stop responding, and the game finishes as if the last chunk had been
                    // placed.
                    phraseText.setText(getLessonTitle());
                    answerLocked = true;
                    hintStage = hintStage != 0 ? 2 : hintStage;
                    ((wpActivity) activityRef.get()).stopHintAnimation(1);
                    setState(2);
                    onPhraseComplete();
                }
                return false;
            }
        });

        ImageViewer imageSpeak = view.findViewById(R.id.make_phrases_image);
        imageSpeak.displayImage(appId, gameId, currentItem.getImageName());
        imageSpeak.setTag("correct_" + currentItem.getWordId());

        phraseLayout = view.findViewById(R.id.make_phrases_main_layout);
        dragContainer = view.findViewById(R.id.main_drag_container);
        phraseText = view.findViewById(R.id.make_phrases_text);
        LinearLayout forExistingSize = view.findViewById(R.id.make_phrase_flow_container);
        flowContainer = view.findViewById(R.id.make_phrases_bottom_layout);

        // Only a fresh start builds the chunks: dragWords are the texts shown on the tiles,
        // phrases are the answer chunks joined into the text, and noSpaces comes from
        // isSingleWord.
        if (!restored) {
            dragWords = phrasesHandler.buildDisplayChunks(currentItem);
            phrases = phrasesHandler.getChunksArray();
            noSpaces = phrasesHandler.isSingleWord();
        }

        if (dragWords != null && dragWords.size() > 0) {
            int index = -1;
            ArrayList<View> orderList = new ArrayList<View>();
            // fitTextSize computes a single pixel text size from the two containers and all chunk
            // texts, so every tile uses the same size.
            int tSize = AppUtils.fitTextSize(getActivity(), forExistingSize, flowContainer, dragWords);
            for (int i = 0; i < dragWords.size(); i++) {
                View dragItem = inflater.inflate(R.layout.drag_item_layout, null);
                TextView dragText = dragItem.findViewById(R.id.drag_item_text);
                index = shuffle ? i : shuffledOrder.get(i);
                dragText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tSize);
                dragText.setText(dragWords.get(index));
                // The tag is the chunk's index in dragWords; highlightCurrent finds the tile to
                // highlight by matching this tag to answerIndex.
                dragItem.setTag(index);
                orderList.add(dragItem);
                // A tile already placed keeps its slot in the flow, but with an invisible
                // background and no touch listener.
                if (usedIndices.contains(index)) {
                    dragItem.findViewById(R.id.drag_item_color_background).setVisibility(View.INVISIBLE);
                } else {
                    makeDraggable(dragItem);
                }
            }
            if (!orderList.isEmpty()) {
                if (shuffle) Collections.shuffle(orderList, new Random());
                shuffledOrder.clear();
                for (View v : orderList) {
                    shuffledOrder.add((int) v.getTag());
                    flowContainer.addView(v);
                }
                orderList.clear();
            }
        }
        // Highlights the tile whose tag matches the next expected position.
        highlightCurrent(true);
    }

    /**
     * Attaches the drag and tap handling for one tile. ACTION_DOWN floats a copy of the tile over
     * phraseLayout and hides the original, ACTION_MOVE moves the copy with the finger, ACTION_UP
     * decides between a tap and a drop and then accepts or rejects the chunk, and ACTION_CANCEL
     * returns the copy. The gesture state lives in the anonymous listener, one set per tile.
     */
    public final void makeDraggable(View v) {
        v.setOnTouchListener(new View.OnTouchListener() {
            // A release less than 25 pixels from the start on both axes counts as a tap, e.g. a
            // move of (10, 20) is a tap and a move of (30, 0) is a drag.
            private final int threshold = 25;
            private View dragView;
            private int[] oldPos;
            private float deltaX = 0, deltaY = 0;
            private View sourceView;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true while locked consumes the touch without acting on it.
                if (answerLocked) return true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        if (getActivity() != null) {
                            dragView = inflater.inflate(R.layout.drag_item_layout, null);
                            dragView.findViewById(R.id.drag_item_color_background)
                                    .setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_item_selected));
                            TextView tv = dragView.findViewById(R.id.drag_item_text);
                            TextView main = view.findViewById(R.id.drag_item_text);
                            tv.setText(main.getText().toString());
                            // The copy starts at the tile's top-left corner in phraseLayout
                            // coordinates.
                            oldPos = getLocationCenter(view, false);
                            dragView.setX(oldPos[0]);
                            dragView.setY(oldPos[1]);
                            phraseLayout.addView(dragView);
                            if (dragView != null) {
                                // The offset keeps the grip point: with the tile at (50, 300) and
                                // the finger at (70, 320) it is (-20, -20), so a finger at (170,
                                // 420) puts the copy at (150, 400).
                                deltaX = oldPos[0] - event.getRawX();
                                deltaY = oldPos[1] - event.getRawY();
                            }
                            sourceView = view.findViewById(R.id.drag_item_color_background);
                            sourceView.setVisibility(View.INVISIBLE);
                            setState(-1);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        // The original tile's background is hidden again on each move in case it
                        // became visible.
                        if (sourceView != null && sourceView.getVisibility() != View.INVISIBLE)
                            sourceView.setVisibility(View.INVISIBLE);
                        if (dragView != null) {
                            float xPos = event.getRawX() + deltaX;
                            float yPos = event.getRawY() + deltaY;
                            // A zero-duration animation moves the copy straight to the finger,
                            // with no easing.
                            ViewCompat.animate(dragView).x(xPos).y(yPos).setDuration(0L).start();
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        int newIndex = (int) view.getTag();
                        // barely moved: treat as a tap on the chunk
                        if (Math.abs(dragView.getX() - oldPos[0]) < threshold &&
                                Math.abs(dragView.getY() - oldPos[1]) < threshold) {
                            // A tap is accepted when the tile's tag equals answerIndex or
                            // checkAnswer finds that its text matches the expected chunk; a
                            // rejected tap drops hintStage to 0, removes the copy at once and
                            // flashes the original tile.
                            if (answerIndex != newIndex && !checkAnswer(view)) {
                                hintStage = 0;
                                ((wpActivity) activityRef.get()).stopHintAnimation(0);
                                phraseLayout.removeView(dragView);
                                sourceView.setVisibility(View.VISIBLE);
                                animateWrongAnswer(sourceView);
                                highlightCurrent(true);
                            } else {
                                // A tile that was accepted by its text rather than its tag is
                                // recorded as answerIndex, so usedIndices and the appended chunk
                                // follow the answer order, e.g. a second tile whose text also
                                // matches the expected chunk.
                                if (answerIndex != newIndex) {
                                    newIndex = answerIndex;
                                }
                                int position[] = getLocationCenter(phraseText, true);
                                // The target centres the copy on the answer text: a text centre of
                                // (200, 65) and an 80x30 tile give (160, 50).
                                float targetX = position[0] - view.getWidth() / 2.0F;
                                float targetY = position[1] - view.getHeight() / 2.0F;
                                answerIndex++;
                                usedIndices.add(newIndex);
                                sourceView.setVisibility(View.INVISIBLE);
                                // Removing the listener stops a placed tile from being used again.
                                view.setOnTouchListener(null);
                                animateDropIntoSlot(sourceView, dragView, targetX, targetY, newIndex);
                                setState(1);
                                ((wpActivity) activityRef.get()).stopHintAnimation(1);
                            }
                        } else {
                            // A real drag counts only when the copy ends over dragContainer;
                            // otherwise the copy glides back with no penalty.
                            if (viewsOverlap(dragContainer, dragView)) {
                                // A wrong drop also sets hintStage to 0, but the copy flashes the
                                // wrong background before gliding back instead of being removed.
                                if (answerIndex != newIndex && !checkAnswer(view)) {
                                    hintStage = 0;
                                    View myDragview = dragView.findViewById(R.id.drag_item_color_background);
                                    animateCorrectThen(myDragview, sourceView, dragView, oldPos[0], oldPos[1]);
                                    highlightCurrent(true);
                                    ((wpActivity) activityRef.get()).stopHintAnimation(0);
                                } else {
                                    // An accepted drop follows the same steps as an accepted tap.
                                    if (answerIndex != newIndex) {
                                        newIndex = answerIndex;
                                    }
                                    int position[] = getLocationCenter(phraseText, true);
                                    float targetX = position[0] - view.getWidth() / 2.0F;
                                    float targetY = position[1] - view.getHeight() / 2.0F;
                                    answerIndex++;
                                    usedIndices.add(newIndex);
                                    view.setOnTouchListener(null);
                                    animateDropIntoSlot(sourceView, dragView, targetX, targetY, newIndex);
                                    setState(1);
                                    ((wpActivity) activityRef.get()).stopHintAnimation(1);
                                }
                            } else {
                                animateDragBack(sourceView, dragView, oldPos[0], oldPos[1]);
                                highlightCurrent(true);
                            }
                        }
                        break;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // A cancelled gesture returns the copy like a miss, without changing the
                        // score.
                        if (dragView != null && sourceView != null) {
                            animateDragBack(sourceView, dragView, oldPos[0], oldPos[1]);
                            highlightCurrent(true);
                        }
                        break;
                    }
                }
                // Returning true keeps the tile receiving the rest of each gesture.
                return true;
            }
        });
    }

    /**
     * Flashes the floating copy: alpha goes to 1 and then to 0.35, 100 ms each because the set's
     * duration applies to each child, with the wrong background during the run; at the end the
     * normal background and full alpha come back and animateDragBack returns the copy.
     */
    public final void animateCorrectThen(final View myDragview, final View sourceView, final View dragView, final float x, final float y) {
        ObjectAnimator grow = ObjectAnimator.ofFloat(myDragview, "alpha", 0.35F);
        ObjectAnimator shrink = ObjectAnimator.ofFloat(myDragview, "alpha", 1F);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(shrink, grow);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setDuration(100);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { if (getActivity() != null) myDragview.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_wrong)); }
            @Override public void onAnimationEnd(Animator animation) {
                if (getActivity() != null) myDragview.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases));
                myDragview.setAlpha(1);
                animateDragBack(sourceView, dragView, x, y);
            }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
        animatorSet.start();
    }

    /**
     * Plays the same flash on the original tile after a wrong tap, at 125 ms per step and without
     * any move.
     */
    public final void animateWrongAnswer(final View mv) {
        ObjectAnimator grow = ObjectAnimator.ofFloat(mv, "alpha", 0.35F);
        ObjectAnimator shrink = ObjectAnimator.ofFloat(mv, "alpha", 1F);
        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(shrink, grow);
        animatorSet.setInterpolator(new LinearInterpolator());
        animatorSet.setDuration(125);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { if (getActivity() != null) { mv.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_wrong)); } }
            @Override public void onAnimationEnd(Animator animation) { if (getActivity() != null) { mv.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases)); mv.setAlpha(1); } }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
        animatorSet.start();
    }

    /**
     * Glides the copy back to (x, y) over 250 ms with the normal background, then shows the
     * original tile again and removes the copy from phraseLayout.
     */
    public final void animateDragBack(final View tv, final View dragView, final float x, final float y) {
        dragView.findViewById(R.id.drag_item_color_background)
                .setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases));

        ObjectAnimator xAnim = ObjectAnimator.ofFloat(dragView, "translationX", dragView.getX(), x);
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(dragView, "translationY", dragView.getY(), y);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(xAnim, yAnim);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(250);
        set.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationEnd(Animator animation) { tv.setVisibility(View.VISIBLE); phraseLayout.removeView(dragView); }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
        set.start();
    }

    /**
     * Shrinks the copy to 70%, fades it out and moves it onto the answer text in 250 ms. The text
     * changes only when the animation ends: the last chunk, index phrases.length - 1, shows the
     * whole phrase and completes the game, while any other index appends the separator and
     * phrases[newIndex], e.g. " Je" becomes " Je suis".
     */
    public final void animateDropIntoSlot(final View tv, final View dragView, final float x, final float y, final int newIndex) {
        ObjectAnimator xAnim = ObjectAnimator.ofFloat(dragView, "translationX", dragView.getX(), x);
        ObjectAnimator yAnim = ObjectAnimator.ofFloat(dragView, "translationY", dragView.getY(), y);
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(dragView, "scaleX", 0.7F);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(dragView, "scaleY", 0.7F);
        ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(dragView, "alpha", 0);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(xAnim, yAnim, scaleXAnim, scaleYAnim, alphaAnim);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.setDuration(250);
        set.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationEnd(Animator animation) {
                tv.setVisibility(View.INVISIBLE);
                if (newIndex > -1) {
                    if (newIndex == phrases.length - 1) {
                        phraseText.setText(getLessonTitle());
                        onPhraseComplete();
                    } else {
                        String sep = noSpaces ? "" : " ";
                        String prefix = phraseText.getText().toString();
                        prefix += sep + phrases[newIndex];
                        phraseText.setText(prefix);
                    }
                }
            }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
        set.start();
    }

    /**
     * Passes the tile whose tag equals answerIndex to showHint; nothing is shown if no tile
     * carries that tag.
     */
    public final void highlightCurrent(boolean show) {
        if (flowContainer != null) {
            View highlightElement = flowContainer.findViewWithTag(answerIndex);
            if (highlightElement != null) showHint(highlightElement, show);
        }
    }

    /**
     * Compares the tile's text with the expected chunk phrases[answerIndex] through matchesAnswer,
     * which also receives noSpaces; a tile without a text view fails the check.
     */
    public final boolean checkAnswer(View view) {
        TextView text = view.findViewById(R.id.drag_item_text);
        if (text != null) {
            String val = text.getText().toString();
            return phrasesHandler.matchesAnswer(val, phrases[answerIndex], noSpaces);
        }
        return false;
    }

    /**
     * Turns each view's drawing rectangle into screen coordinates and tests whether the two
     * intersect; intersect changes only the local rect1.
     */
    public final boolean viewsOverlap(View v1, View v2) {
        Rect rect1 = new Rect();
        int[] location1 = new int[2];
        v1.getDrawingRect(rect1);
        v1.getLocationOnScreen(location1);
        rect1.offset(location1[0], location1[1]);
        Rect rect2 = new Rect();
        int[] location2 = new int[2];
        v2.getDrawingRect(rect2);
        v2.getLocationOnScreen(location2);
        rect2.offset(location2[0], location2[1]);
        return rect1.intersect(rect2);
    }

    public final String getLessonTitle() {
        // the whole phrase in the course language, with its punctuation (the chunks have none)
        if (currentItem == null) return "";
        return currentItem.getPhrase();
    }

    /**
     * Marks the game submitted so the hint stops working, reports the result with hintStage, then
     * plays the item's sound and uses its duration and hintStage to set the pause passed to
     * endGame.
     */
    public final void onPhraseComplete() {
        submitted = true;
        reportAnswer(circleGameId, gameId, currentItem.getWordId(), hintStage);
        long duration = activityRef.get().playHintAnimationById(appId, currentItem.getSoundId(), false, 500L).getDuration();
        endGame(AppUtils.computePauseDuration(getContext(), duration, null, hintStage));
    }
}
