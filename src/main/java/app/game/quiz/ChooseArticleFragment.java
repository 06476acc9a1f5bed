/*
 * Runs one quiz round in which the learner picks the correct prefix for a pictured word from a
 * shuffled row of word chips, either by tapping a chip or by dragging it onto the target area.
 * setupQuestion builds the chips from HiddenIndexBuilder's strings plus the correct prefix, and
 * gives each unsolved chip its own touch listener. That listener drags a floating copy and, on
 * release, treats the gesture as a tap, a drop over dragContainer, or a miss. A correct answer
 * animates the copy into prefixText, then calls showHint, which reports the result and ends the
 * game. The hint button follows the same showHint path, and the round state survives recreation
 * through the saved-instance bundle.
 */
package app.game.quiz;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Rect;
import android.os.Bundle;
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
import com.norvotix.widgets.imageView.ImageViewer;
import com.google.firebase.perf.metrics.Trace;
import com.nex3z.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import androidx.core.view.ViewCompat;
import app.util.AppUtils;
import app.util.ClickHelper;
import androidx.core.content.ContextCompat;
import app.data.HiddenIndexBuilder;
import com.google.firebase.perf.FirebasePerformance;

public class ChooseArticleFragment extends WordListFragment {

    public final String argKey1 = "make_phrases_arg_1";
    public final String argKey2 = "make_phrases_arg_2";
    /**
     * Bundle keys for the round state that onSaveInstanceState writes and onViewCreated reads
     * back.
     */
    public final String keyStage = "make_phrases_arg_3";
    public final String keyPlacedIndices = "make_phrases_arg_4";
    public final String keySolvedIndices = "make_phrases_arg_5";
    public final String keyHintUsed = "make_phrases_arg_6";

    public final boolean enabled = true;

    /**
     * Score level for this round: it starts at 1, becomes 0 after any wrong answer, and becomes 2
     * when the hint is used unless it is already 0. reportAnswer and computePauseDuration both
     * receive it.
     */
    public int stage = 1;
    /**
     * Counts correct answers and only ever goes up. Its value before each increment becomes the id
     * passed to shrinkAndRemove, and a value above 0 makes prefixText visible.
     */
    public int remaining = 0;
    /**
     * Once true, every chip touch is swallowed and the hint button does nothing.
     */
    public Boolean hintUsed = false;
    public RelativeLayout mainLayout;
    public LinearLayout dragContainer;

    public TextView prefixText;

    /**
     * Set by showHint so the hint button cannot start a second report and end sequence while one
     * is already running.
     */
    public boolean hintPending = false;

    /**
     * Chip tags in the order they are shown, appended after the shuffle in setupQuestion.
     */
    public ArrayList<Integer> placedIndices;
    /**
     * Tags of chips already answered correctly. When the question is rebuilt, these chips lose
     * their background and get no touch listener.
     */
    public ArrayList<Integer> solvedIndices;
    public FlowLayout bottomFlow;
    public LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.fragment_choose_article_layout, container, false);
        // The inflater is kept because chips and their floating drag copies are inflated later,
        // outside onCreateView.
        this.inflater = inflater;
        placedIndices = new ArrayList<Integer>();
        solvedIndices = new ArrayList<Integer>();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view must be focusable in touch mode and hold focus, or the key listener
            // below would not receive the back key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release is handled. Back then runs updateGameState and is
                    // consumed, while every other key event is passed on.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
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

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt(keyStage, stage);
        bundle.putIntegerArrayList(keyPlacedIndices, placedIndices);
        bundle.putIntegerArrayList(keySolvedIndices, solvedIndices);
        bundle.putBoolean(keyHintUsed, hintUsed);
        bundle.putBoolean("isClickable", answerEnabled);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The trace is stopped before the layout listener fires, so the deferred setupQuestion
        // call falls outside the measured span.
        Trace myTrace = FirebasePerformance.startTrace("ChooseArticleFragment");

        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(keyStage)) {
                stage = savedInstanceState.getInt(keyStage);
            }
            if (savedInstanceState.containsKey(keyPlacedIndices)) {
                placedIndices = savedInstanceState.getIntegerArrayList(keyPlacedIndices);
            }
            if (savedInstanceState.containsKey(keySolvedIndices)) {
                solvedIndices = savedInstanceState.getIntegerArrayList(keySolvedIndices);
            }
            if (savedInstanceState.containsKey(keyHintUsed)) {
                hintUsed = savedInstanceState.getBoolean(keyHintUsed);
            }

            // After a restore, remaining is rebuilt from the solved list, or forced to 1 once the
            // hint has been used, so the revealed prefix is shown again.
            remaining = hintUsed ? 1 : solvedIndices.size();
            // getBoolean returns false when the key is absent, which leaves answers disabled.
            answerEnabled = savedInstanceState.getBoolean("isClickable");
        }

        // Building the question waits for the first layout pass. The listener removes itself
        // first, so the chips it adds, which cause further layout passes, do not build the
        // question again.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The fragment may be detached by the time layout happens; building views then is
                // skipped.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }

                setupQuestion(view);

                // After a restore with at least one correct answer, or with the hint used, the
                // revealed prefix is shown again.
                if (remaining > 0 && prefixText != null) {
                    prefixText.setVisibility(View.VISIBLE);
                }

            }
        });

        myTrace.stop();
    }

    public final void setupQuestion(View view) {

        if (getContext() == null) {
            return;
        }

        ImageView hintButton = view.findViewById(R.id.make_phrases_hint_button);

        ClickHelper helper = new ClickHelper(hintButton, true);
        helper.setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // The hint acts only while answers are accepted and no hint is used or pending.
                // tryUnlockRight(310) then decides whether it may proceed.
                if (answerEnabled && !hintUsed && !hintPending) {
                    boolean hintAllowed = tryUnlockRight(310);

                    if (hintAllowed) {
                        prefixText.setVisibility(View.VISIBLE);
                        hintUsed = true;
                        // Example: a fresh round moves from stage 1 to 2, but after a wrong answer
                        // stage 0 stays 0, so a hint never raises the score level.
                        stage = (stage == 0 ? stage : 2);
                        activityRef.get().stopHintAnimation(1);
                        setState(2);
                        showHint();
                    }
                }
                // Returning false leaves the click result to ClickHelper's default handling.
                return false;
            }
        });

        //load image
        ImageViewer imageViewer = view.findViewById(R.id.make_phrases_image);
        imageViewer.displayImage(appId, gameId, currentItem.getImageId());

        //set word
        TextView wordText = view.findViewById(R.id.wordTxt);
        wordText.setText(currentItem.getWord());

        mainLayout = view.findViewById(R.id.make_phrases_main_layout);
        dragContainer = view.findViewById(R.id.main_drag_container);
        prefixText = view.findViewById(R.id.prefixTxt);
        // Spaces are stripped here, in the appended chip and in isCorrectDrop alike, so the shown
        // prefix and the compared text use the same form.
        prefixText.setText(currentItem.getPrefix().replace(" ", ""));

        LinearLayout flowContainer = view.findViewById(R.id.make_phrase_flow_container);
        bottomFlow = view.findViewById(R.id.make_phrases_bottom_layout);

        HiddenIndexBuilder hiddenIndexBuilder = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId);
        // The correct prefix is appended after HiddenIndexBuilder's strings, so it always has the
        // last index. For example, five strings give tags 0 to 4 and the answer tag 5.
        ArrayList<String> words = hiddenIndexBuilder.build(currentItem.getPrefix(), 5);

        words.add(currentItem.getPrefix().replace(" ", ""));

        // words holds at least the appended prefix, so this branch always runs.
        if (!words.isEmpty()) {
            ArrayList<View> views = new ArrayList<View>();
            // One text size is computed for all words and applied both to prefixText and to every
            // chip, so the target and the chips match.
            int textSize = AppUtils.fitTextSize(getContext(), flowContainer, bottomFlow, words);

            prefixText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);

            //create views
            for (int i = 0; i < words.size(); i++) {
                View sentenceItemView = inflater.inflate(R.layout.drag_item_layout, null);
                TextView wordItemText = sentenceItemView.findViewById(R.id.drag_item_text);
                wordItemText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
                wordItemText.setText(words.get(i));
                // The tag is the chip's index in words, not its shown position; solvedIndices and
                // highlightPendingItem both rely on that index.
                sentenceItemView.setTag(i);
                views.add(sentenceItemView);

                if (solvedIndices.contains(i)) {
                    View background = sentenceItemView.findViewById(R.id.drag_item_color_background);
                    background.setVisibility(View.INVISIBLE);
                } else {
                    setupDragListener(sentenceItemView);
                }
            }

            if (!views.isEmpty()) {
                // The shuffle changes only the display order. Each chip keeps its tag, and
                // placedIndices records the tags in shown order.
                Collections.shuffle(views, new Random());
                for (View v : views) {
                    placedIndices.add((Integer) v.getTag());
                    bottomFlow.addView(v);
                }
                views.clear();
            }
        }

        highlightPendingItem();
    }

    public final void highlightPendingItem() {
        if (bottomFlow == null) return;
        // The Integer tag is matched with equals, so the item tagged with the last index, the
        // correct prefix, is highlighted.
        View item = bottomFlow.findViewWithTag(bottomFlow.getChildCount() - 1);
        if (item != null) {
            showHint(item, true);
        }
    }

    //drag listener for an answer item
    public final void setupDragListener(View view) {
        // Each chip gets its own listener instance, so the drag state fields below belong to one
        // chip and are not shared.
        view.setOnTouchListener(new View.OnTouchListener() {

            int[] startPosition;
            View dragItem;
            View originalBackground;
            float mX = 0;
            float mY = 0;
            // A release within 25 px of the start on both axes counts as a tap. For example,
            // moving 10 px across and 30 px down is not a tap, so the drop is tested against
            // dragContainer instead.
            final int threshold = 25;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning true swallows the gesture while answers are blocked.
                if (hintUsed || !answerEnabled) {
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (getActivity() != null) {
                            // A floating copy with the selected background is placed at the chip's
                            // position relative to mainLayout and added there, so it can move
                            // freely over the other views.
                            dragItem = inflater.inflate(R.layout.drag_item_layout, null);
                            View background = dragItem.findViewById(R.id.drag_item_color_background);
                            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_item_selected));
                            TextView itemText = dragItem.findViewById(R.id.drag_item_text);
                            itemText.setText(((TextView) view.findViewById(R.id.drag_item_text)).getText().toString());

                            startPosition = getPositionForView(view, false);
                            dragItem.setX(startPosition[0]);
                            dragItem.setY(startPosition[1]);
                            mainLayout.addView(dragItem);

                            if (dragItem != null) {
                                // The offset keeps the grab point under the finger. For example,
                                // with the chip at x 100 and the finger at raw x 340, mX is -240;
                                // when the finger moves to 400, newX becomes 160.
                                mX = startPosition[0] - event.getRawX();
                                mY = startPosition[1] - event.getRawY();
                            }

                            originalBackground = view.findViewById(R.id.drag_item_color_background);
                            // The real chip's background is hidden while the copy moves, so only
                            // one chip is visible.
                            originalBackground.setVisibility(View.INVISIBLE);

                            setState(-1);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (originalBackground != null && originalBackground.getVisibility() != View.INVISIBLE) {
                            originalBackground.setVisibility(View.INVISIBLE);
                        }
                        if (dragItem != null) {
                            float newX = event.getRawX() + mX;
                            float newY = event.getRawY() + mY;
                            // A zero-duration animation applies the new translation immediately on
                            // each move event.
                            ViewCompat.animate(dragItem).translationX(newX).translationY(newY).setDuration(0L).start();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        int id = (int) view.getTag();

                        new StringBuilder().append(dragItem.getX()).append(" ").append(startPosition[0]).append(" ").append(threshold);

                        // Tap branch: tapping a chip counts as choosing it, without dragging it to
                        // the target.
                        if (Math.abs(dragItem.getX() - startPosition[0]) < threshold && Math.abs(dragItem.getY() - startPosition[1]) < threshold) {
                            //return
                            if (isCorrectDrop(view)) {
                                // id takes the current value of remaining; solvedIndices stores
                                // the touched item's tag.
                                if (remaining != id) {
                                    id = remaining;
                                }
                                // getPositionForView with true returns the centre of prefixText.
                                // Subtracting half the chip's size gives the top-left corner that
                                // centres the copy on it; for example, centre 300 and width 120
                                // give finalX 240.
                                int[] position = getPositionForView(prefixText, true);
                                float finalX = position[0] - view.getWidth() / 2f;
                                float finalY = position[1] - view.getHeight() / 2f;

                                //correct return
                                remaining++;
                                solvedIndices.add((Integer) view.getTag());
                                originalBackground.setVisibility(View.INVISIBLE);
                                // Removing the listener stops a solved chip from being answered
                                // again.
                                view.setOnTouchListener(null);
                                shrinkAndRemove(originalBackground, dragItem, finalX, finalY, id);
                                setState(1);
                                activityRef.get().stopHintAnimation(1);
                                // Turning answerEnabled off blocks every other chip and the hint
                                // button until the round ends.
                                answerEnabled = false;
                            } else {
                                // Wrong tap: the copy is removed at once, and the real chip
                                // reappears and flashes. Stage 0 sticks for the rest of the round.
                                stage = 0;
                                //wrong return
                                activityRef.get().stopHintAnimation(0);
                                mainLayout.removeView(dragItem);
                                originalBackground.setVisibility(View.VISIBLE);
                                flashWrongAnswer(originalBackground);
                                highlightPendingItem();
                            }
                        } else if (overlaps(dragContainer, dragItem)) {
                            //correct
                            if (isCorrectDrop(view)) {
                                if (remaining != id) {
                                    id = remaining;
                                }
                                int[] position = getPositionForView(prefixText, true);
                                float finalX = position[0] - view.getWidth() / 2f;
                                float finalY = position[1] - view.getHeight() / 2f;

                                // correct stuff
                                remaining++;
                                solvedIndices.add((Integer) view.getTag());

                                view.setOnTouchListener(null);
                                shrinkAndRemove(originalBackground, dragItem, finalX, finalY, id);
                                setState(1);
                                activityRef.get().stopHintAnimation(1);
                                answerEnabled = false;
                            } else {
                                // Wrong drop: the copy flashes in the wrong colour and slides back
                                // only after the flash ends, as flashAndReturn orders it.
                                stage = 0;
                                //wrong
                                flashAndReturn(dragItem.findViewById(R.id.drag_item_color_background), originalBackground, dragItem, startPosition[0], startPosition[1]);
                                highlightPendingItem();
                                activityRef.get().stopHintAnimation(0);
                            }
                        } else {
                            //return
                            slideBackAndRemove(originalBackground, dragItem, startPosition[0], startPosition[1]);
                            highlightPendingItem();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        if (dragItem != null) {
                            // A cancelled gesture is treated like a miss, so the chip returns to
                            // its place.
                            slideBackAndRemove(originalBackground, dragItem, startPosition[0], startPosition[1]);
                        }
                        break;
                    default:
                        break;
                }
                // Every event is consumed, so the chip never passes touches on to its parent.
                return true;
            }
        });
    }

    //check before processing the drop
    public final boolean isCorrectDrop(View view) {
        // The chip text and the space-stripped prefix are both trimmed and compared ignoring case;
        // for example, a prefix of "de la" matches a chip reading "DELA". If the text view is
        // missing, the fallback string is compared instead, and any exception counts as a wrong
        // answer.
        String answer = currentItem.getPrefix().replace(" ", "");
        String userValue = "2";
        try {
            TextView textView = view.findViewById(R.id.drag_item_text);
            userValue = (textView != null ? textView.getText().toString() : "2");
            return answer.trim().equalsIgnoreCase(userValue.trim());
        } catch (Exception ex) {
            return false;
        }

    }

    //if we dropped inside
    public final boolean overlaps(View view1, View view2) {
        Rect r1 = new Rect();
        int[] coordinates1 = new int[2];
        view1.getDrawingRect(r1);
        view1.getLocationOnScreen(coordinates1);
        // getDrawingRect is local to the view, so both rectangles are offset by their on-screen
        // location before being compared.
        r1.offset(coordinates1[0], coordinates1[1]);

        Rect r2 = new Rect();
        int[] coordinates2 = new int[2];
        view2.getDrawingRect(r2);
        view2.getLocationOnScreen(coordinates2);
        r2.offset(coordinates2[0], coordinates2[1]);

        // Rect.intersect needs a real overlap, so rectangles that only share an edge return false.
        return r1.intersect(r2);
    }

    //animated item return
    public final void slideBackAndRemove(View originalView, View dragView, float finalX, float finalY) {
        if (getActivity() != null) {
            View background = dragView.findViewById(R.id.drag_item_color_background);

            // The copy gets the normal background back before it returns, so it no longer looks
            // selected.
            background.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases));

            AnimatorSet mainAnimator = new AnimatorSet();
            mainAnimator.playTogether(
                    ObjectAnimator.ofFloat(dragView, "translationX", dragView.getX(), finalX),
                    ObjectAnimator.ofFloat(dragView, "translationY", dragView.getY(), finalY)
            );
            mainAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            // The copy animates from its current position back to the chip's start position over
            // 250 ms. Only when the animation ends does the real chip reappear and the copy leave
            // mainLayout.
            mainAnimator.setDuration(250);
            mainAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    originalView.setVisibility(View.VISIBLE);
                    mainLayout.removeView(dragView);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            mainAnimator.start();
        }
    }

    public final void flashWrongAnswer(View target) {

        ObjectAnimator blinkOn = ObjectAnimator.ofFloat(target, "alpha", 0.35f);
        ObjectAnimator blinkOff = ObjectAnimator.ofFloat(target, "alpha", 1f);

        AnimatorSet set = new AnimatorSet();
        // Alpha goes to 1 and then to 0.35. The set duration applies to each step, so the flash
        // lasts about 250 ms.
        set.playSequentially(blinkOff, blinkOn);
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(125);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (getActivity() != null) {
                    // The wrong-answer drawable shows only while the flash runs; onAnimationEnd
                    // puts back the normal drawable and full alpha.
                    target.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_wrong));
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (getActivity() != null) {
                    target.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases));
                    target.setAlpha(1f);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        set.start();
    }

    public final void flashAndReturn(View bg, View originalView, View dragView, float finalX, float finalY) {

        ObjectAnimator blinkOn = ObjectAnimator.ofFloat(bg, "alpha", 0.35f);
        ObjectAnimator blinkOff = ObjectAnimator.ofFloat(bg, "alpha", 1f);

        AnimatorSet set = new AnimatorSet();
        set.playSequentially(blinkOff, blinkOn);
        set.setInterpolator(new LinearInterpolator());
        // Same flash as flashWrongAnswer, but on the copy's background with 100 ms steps.
        set.setDuration(100);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (getActivity() != null) {
                    bg.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases_wrong));
                }
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (getActivity() != null) {
                    bg.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rectangle_background_phrases));
                }
                bg.setAlpha(1f);

                // The return slide starts only after the flash, so the wrong colour is seen where
                // the chip was dropped.
                slideBackAndRemove(originalView, dragView, finalX, finalY);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        set.start();
    }

    public final void shrinkAndRemove(View original, View dragView, float finalX, float finalY, int id) {
        AnimatorSet mainAnimator = new AnimatorSet();
        // The copy moves to the target, shrinks to 70 percent and fades out, all together over 250
        // ms.
        mainAnimator.playTogether(
                ObjectAnimator.ofFloat(dragView, "translationX", dragView.getX(), finalX),
                ObjectAnimator.ofFloat(dragView, "translationY", dragView.getY(), finalY),
                ObjectAnimator.ofFloat(dragView, "scaleX", 0.7f),
                ObjectAnimator.ofFloat(dragView, "scaleY", 0.7f),
                ObjectAnimator.ofFloat(dragView, "alpha", 0f)
        );
        mainAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        mainAnimator.setDuration(250);
        mainAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                original.setVisibility(View.INVISIBLE);

                // Example: on the first correct answer remaining was 0, so id is 0 and remaining
                // is now 1; both tests pass, so the prefix is revealed and the round ends through
                // showHint.
                if (id > -1 && remaining > 0) {
                    prefixText.setVisibility(View.VISIBLE);
                    showHint();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        mainAnimator.start();
    }

    public final int[] getPositionForView(View itemView, boolean isAbsolute) {
        // Coordinates come from getRelativePosition against mainLayout, the same parent the
        // floating copy is added to, so positions and translations share one frame.
        int[] position = getRelativePosition(mainLayout, itemView);
        if (isAbsolute) {
            // Integer halves of the width and height turn the top-left corner into the view's
            // centre.
            position[0] += itemView.getWidth() / 2;
            position[1] += itemView.getHeight() / 2;
        }
        return position;
    }

    public final void showHint() {
        // Answers are disabled and hintPending is set before reporting, so neither a chip touch
        // nor the hint button can start a second report.
        answerEnabled = false;
        hintPending = true;

        // The answer is reported with the current stage before the game ends: 1 for a clean
        // answer, 0 after any mistake, and 2 after using the hint.
        reportAnswer(circleGameId, gameId, currentItem.getItemId(), stage);

        long hintDuration = activityRef.get().playHintAnimationById(appId, currentItem.getAnimationId(), false, 500L).getDuration();
        // The pause before endGame is derived from the hint animation's duration together with the
        // stage.
        endGame(AppUtils.computePauseDuration(getContext(), hintDuration, null, stage));
    }
}
