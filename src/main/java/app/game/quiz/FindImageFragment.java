/*
 * Runs a four-image choice round. onViewCreated either restores the choices, wrong words, answer
 * state and tapped positions from the saved Bundle, or builds them from the current item plus
 * three picked wrong words and shuffles them. setupViews then binds texts, images, tap listeners
 * and the hint button. A tap reaches handleChoice, which animates the image and updates
 * answerState; a match clears answerEnabled and calls startNewRound, which reports the answer and
 * ends the game after a pause. When text is hidden, playAnimationLoop plays the images' animations
 * one after another until onDestroyView marks the fragment destroyed and drops rootView.
 */
package app.game.quiz;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.norvotix.french6000.R;
import com.norvotix.widgets.imageView.ImageViewer;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.firebase.perf.metrics.Trace;

import java.util.ArrayList;
import java.util.Collections;

import app.animation.ViewAnimator;
import app.data.HiddenIndexBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.model6.RecordList;
import app.model6.WordRecord;
import com.google.firebase.perf.FirebasePerformance;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.PlacementTest;
import app.words.WrongWord;
import app.words.WrongWordList;

/**
 * Quiz round where the player picks, among four images, the one matching the title. The round's
 * items live in choiceItems, which holds the correct item and three wrong words in shuffled order.
 */
public class FindImageFragment extends WordListFragment {

    /**
     * Indices here are positions in the shuffled order, which is why the list itself is saved, not
     * rebuilt. setupViews and playAnimationLoop act only when it holds exactly 4 entries, so a
     * round with fewer than three wrong words leaves the images unbound.
     */
    public ArrayList<WordRecord> choiceItems;

    /**
     * Set in onViewCreated and cleared in onDestroyView, so it is null between those calls.
     */
    public Context context;
    /**
     * playAnimationLoop compares its view argument with this field; nulling it in onDestroyView
     * makes every pending loop step fail that check.
     */
    public View rootView;

    /**
     * Reset to false in onViewCreated, so a recreated view can run the animation loop again.
     */
    public boolean destroyed;
    /**
     * Bundle key shared by onSaveInstanceState, onViewCreated and nothing else.
     */
    public final String markedPositionKey = "markedPosition";
    /**
     * Indices into choiceItems that were already tapped. They are saved with the instance state, so
     * tapped images stay unclickable after recreation.
     */
    public ArrayList<Integer> markedPositions;
    /**
     * Starts at 1. A wrong tap sets it to 0, and the hint sets it to 2 unless it is already 0.
     * reportAnswer and computePauseDuration both receive it.
     */
    public int answerState = 1;
    /**
     * True when AppUtils.areLanguagesSimilar reports so; then the texts are invisible, images are
     * drawn from each item's score, and the animation loop runs.
     */
    public boolean textHidden = false;

    /**
     * Counts consecutive images without an animation drawable and is reset after an animated one
     * finishes. If none of the four has one, the count goes 1, 2, 3, 4 and the fifth call fails
     * the animationCount < 4 check, ending the loop.
     */
    public int animationCount = 0;

    public ArrayList<WrongWord> wrongWords;

    @Override
    public final void startNewRound() {
        int correctId = currentItem.getCorrectId();
        reportAnswer(circleGameId, gameId, correctId, answerState);

        // The pause before the game ends is based on the duration of the hint animation started
        // here, with a 500 ms argument.
        long pauseDurationMs = activityRef.get().playHintAnimationById(appId, currentItem.getHintId(), false, 500L).getDuration();
        // Unlike the true/false round, no translation text is passed to the pause computation.
        endGame(AppUtils.computePauseDuration(context, pauseDurationMs, null, answerState));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {

        View root = inflater.inflate(R.layout.fragment_find_image, container, false);

        int currentIndex = AppUtils.getCurrentIndex(getActivity());

        // Mirrors the whole layout when the current language id is right-to-left.
        if (AppUtils.isRtlLanguageId(getActivity(), currentIndex)) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return root;
    }

    /**
     * Steps through image_0 to image_3 in a cycle: an animated image plays for three loop lengths,
     * then is replaced by its static score image before moving on; an unanimated one is skipped at
     * once.
     */
    public final void playAnimationLoop(final View view, final int index) {
        // Records the loop state in the crash report before the guard, so a failure inside the
        // loop carries the values that led to it.
        FirebaseCrashlytics.getInstance().setCustomKey("jrbekvre", currentItem.getMode() + " " + destroyed + " "+ choiceItems.size() + " " + index + " " + animationCount );
        if (!destroyed && view == rootView && choiceItems != null && choiceItems.size() == 4  && animationCount < 4 ) {
            final ImageViewer imageViewer = view.findViewById(getResources().getIdentifier("image_" + index, "id", packageName));
            if(imageViewer != null) {
                int delay = 0;
                if (imageViewer.getAnimationDrawable() != null) {
                    // Three full loops of the drawable; a zero loop duration leaves delay 0 and
                    // takes the skip branch.
                    delay = 3 * imageViewer.getAnimationDrawable().getLoopDuration();
                }
                if (delay > 0) {
                    imageViewer.getAnimationDrawable().start();
                    final int savedDelay = delay;
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            FirebaseCrashlytics.getInstance().setCustomKey("jrbekvre", "onAnimationEnd: " + index + " " + savedDelay);
                            // After the wait, the animation is replaced by the item's score image.
                            imageViewer.displayImage(appId, gameId, choiceItems.get(index).getScore());
                            animationCount = 0;
                            // Wraps around: with index 3 and four items, 3 + 1 >= 4 so the next
                            // step is index 0.
                            if (index + 1 >= choiceItems.size()) {
                                playAnimationLoop(view,0);
                            } else {
                                playAnimationLoop(view,index + 1);
                            }
                        }
                    }, delay);
                } else {
                    // No wait here, so the recursion continues at once; the counter is what stops
                    // it.
                    animationCount++;
                    if (index + 1 >= choiceItems.size()) {
                        playAnimationLoop(view,0);
                    } else {
                        playAnimationLoop(view,index + 1);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Set before clearing rootView so scheduled loop steps stop at the guard.
        destroyed = true;
        context = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release is consumed; the press returns false and keeps default
                    // handling.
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
        outState.putSerializable("listWrongWords", new WrongWordList(wrongWords));
        // The shuffled order is saved so positions in markedPositions still point at the same
        // items after recreation.
        outState.putSerializable("listGameData", new RecordList(choiceItems));
        outState.putInt("AnswerGame", answerState);
        outState.putIntegerArrayList(markedPositionKey, markedPositions);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Trace trace = FirebasePerformance.startTrace("FindImageFragment");
        super.onViewCreated(view, savedInstanceState);

        context = getActivity();
        rootView = view;
        destroyed = false;
        // Decided again on each view creation, not saved with the state.
        textHidden = AppUtils.areLanguagesSimilar(context);

        if (savedInstanceState != null) {
            WrongWordList listSerializable = (WrongWordList) savedInstanceState.getSerializable("listWrongWords");
            if (listSerializable != null) {
                wrongWords = listSerializable.getWords();
            }

            RecordList listGameDataSerializable = (RecordList) savedInstanceState.getSerializable("listGameData");
            if (listGameDataSerializable != null) {
                choiceItems = listGameDataSerializable.getRecords();
            }

            // A restored value replaces the initial 1, keeping a wrong answer made before
            // recreation.
            answerState = savedInstanceState.getInt("AnswerGame");

            // If the key is absent, markedPositions stays null and isPositionMarked or
            // markPosition creates it on first use.
            if (savedInstanceState.containsKey(markedPositionKey)) {
                markedPositions = savedInstanceState.getIntegerArrayList(markedPositionKey);
            }
        } else {
            // In mode 11 the three wrong ids come from the placement test, excluding the item's
            // exclude ids; other modes ask pickWrongWords for 3 words.
            if(gameType == 11) {
                wrongWords = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId).loadWords(PlacementTest.getInstance(context).pickIds(appId, 3, currentItem.getExcludeIds()));
            } else {
                wrongWords = new HiddenIndexBuilder(getContext(), appId, categoryId, levelId).pickWrongWords(gameId, topicId, subtopicId, gameType, flagSet, currentItem.getCorrectId(), currentItem.getExcludeIds(), currentItem.getChoiceCount(), 3);
            }

            choiceItems = new ArrayList<>();
            // The correct item is added first and only moves to a random slot through the shuffle
            // below.
            choiceItems.add(new WordRecord(currentItem.getCorrectId(), AppUtils.buildTranslationText(currentItem), AppUtils.formatFullName(currentItem), currentItem.getImage(), currentItem.getImageIndex(), true));
            // Fewer than three wrong words leaves the list with just the correct item.
            if (wrongWords != null && wrongWords.size() > 2) {
                for (int i = 0; i < 3; i++) {
                    int key = wrongWords.get(i).getId();
                    choiceItems.add(new WordRecord(key, AppUtils.getTranslation(context, appId, key), AppUtils.getFullName(context, appId, key), wrongWords.get(i).getImage(), wrongWords.get(i).getImageIndex(), true));
                }
            }
            // Shuffling happens only on a fresh start; a restored list keeps its saved order.
            Collections.shuffle(choiceItems);
            markedPositions = new ArrayList<>();
        }

        setupViews(view);

        FirebaseCrashlytics.getInstance().setCustomKey("onCtreate", "onCreate-GameFragment");
        trace.stop();
    }

    /**
     * Acts only while the tapped item reports isLearned; a wrong tap clears that flag, so a second
     * tap on the same image does nothing.
     */
    public final void handleChoice(final ImageViewer image, final int position) {
        FirebaseCrashlytics.getInstance().setCustomKey("grnje", "isClickable");
        if (image != null && choiceItems.get(position).isLearned()) {
            FirebaseCrashlytics.getInstance().setCustomKey("grnje", "getState");
            // The choice is checked by translation match, not by comparing keys directly.
            boolean isAnswerCorrect = isTranslationMatch(context, currentItem.getCorrectId(), choiceItems.get(position).getKey());

            if (isAnswerCorrect) {
                image.applyImageAnimated(202,3,-1,true);

                // setState never receives 0. A 0 state is passed as 1, and 1 or 2 are passed
                // unchanged.
                int state = answerState == 0 ? 1 : answerState;
                setState(state);

                // The argument differs by outcome: 1 after a correct choice, 0 after a wrong one.
                activityRef.get().stopHintAnimation(1);

                // Each image sits in a ViewSwitcher named view_switch_ plus its position; the next
                // view receives the revealed image.
                final ViewSwitcher switcher = rootView.findViewById(getResources().getIdentifier("view_switch_" + position, "id", context.getPackageName()));
                final ImageViewer imageViewer = (ImageViewer) switcher.getNextView();
                imageViewer.applyImageAnimated(202,1,!textHidden ? currentItem.getImageIndex() : -1,false);

                if(!textHidden) {
                    // The slide starts 350 ms later, giving the image animation time to begin
                    // first.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewAnimator.slide(switcher, ViewAnimator.AnimationDirection.LEFT_RIGHT, 350L);
                        }
                    }, 350L);
                }
            } else {
                // Any wrong choice fixes the reported state at 0 for the rest of the round.
                answerState = 0;
                if (choiceItems.get(position).isLearned()) {
                    image.applyImageAnimated(202,4,textHidden ? choiceItems.get(position).getScore() : - 1, true);
                    choiceItems.get(position).setLearned(false);
                }
                activityRef.get().stopHintAnimation(0);
            }

            // The match is tested again here to choose between ending the round and keeping it
            // open.
            if(isTranslationMatch(context, currentItem.getCorrectId(), choiceItems.get(position).getKey())) {
                // answerEnabled true means taps are accepted. Clearing it before startNewRound
                // blocks any further choice.
                answerEnabled = false;
                startNewRound();
            } else {
                answerState = 0;
            }
        }
    }

    /**
     * Looks for the first choice matching the correct id and passes that image and the title to
     * showHint; break stops after the first match.
     */
    public final void showCorrectChoice(View view, final TextViewCustom title) {
        View correct;
        for (int i = 0; i < choiceItems.size(); i++) {
            if (isTranslationMatch(context, currentItem.getCorrectId(), choiceItems.get(i).getKey())) {
                correct = view.findViewById(getResources().getIdentifier("image_" + i, "id", context.getPackageName()));
                showHint(correct, title, true);
                break;
            }
        }
    }

    /**
     * Called after the state is built or restored, and draws marked and wrongly tapped items in
     * their saved look.
     */
    public final void setupViews(final View root) {
        final ImageViewer firstImage;

        if (choiceItems != null && choiceItems.size() == 4) {
            ImageView hintButton = root.findViewById(R.id.hint_btn);

            for (int i = 0; i < choiceItems.size(); i++) {
                TextView text = root.findViewById(getResources().getIdentifier("text_" + i, "id", context.getPackageName()));
                // With jump step 1 and an image present, the text shows the pronunciation followed
                // by the translation in light grey parentheses, for example "P   (T) ".
                if (progressStore.getJumpStep() == 1 && currentItem.getImage() != null) {
                    text.setText(AppUtils.toSpanned(choiceItems.get(i).getPronunciation() + "<font color=#D0D0D0>" + "   (" + choiceItems.get(i).getTranslation() + ") " + "</font>"));
                } else {
                    text.setText(choiceItems.get(i).getTranslation());
                }
                text.setVisibility(textHidden ? View.INVISIBLE : View.VISIBLE) ;

                ImageViewer image = root.findViewById(getResources().getIdentifier("image_" + i, "id", context.getPackageName()));

                // An item already tapped wrongly, such as after recreation, is redrawn with the
                // same wrong-answer animation that handleChoice applies.
                if(!choiceItems.get(i).isLearned()) {
                    image.displayImageAnimated(appId,gameId,textHidden ? choiceItems.get(i).getScore() : -1, true);
                    image.applyImageAnimated(202,4,textHidden ? choiceItems.get(i).getScore() : - 1, true);
                } else {
                    image.displayImageAnimated(appId,gameId,textHidden ? choiceItems.get(i).getScore() : -1, true);
                }
                if (choiceItems.get(i).getKey() == currentItem.getCorrectId()) {
                    // The correct image gets a fixed tag so it can be found by its tag.
                    image.setTag("test_correct_choose");
                }

                // Copied into an effectively final local for the listener.
                int position = i;

                // Tapped positions get no listener, so after recreation they stay unclickable.
                if (!isPositionMarked(i)) {
                    new ClickHelper(image, true).setListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View v) {
                            FirebaseCrashlytics.getInstance().setCustomKey("grnje", "clicked " + position);
                            // Rechecked at tap time because the round may have ended or the
                            // position been tapped since the listener was attached.
                            if (answerEnabled && !isPositionMarked(position)) {
                                FirebaseCrashlytics.getInstance().setCustomKey("grnje", "isClickable");
                                handleChoice(image, position);
                                // Marked after handleChoice, and the touch listener is removed so
                                // the image takes no more taps.
                                markPosition(position);
                                image.setOnTouchListener(null);
                            }
                            return false;
                        }
                    });
                }

                // The hint is bound to the correct image's index. In mode 11 the hint counts as a
                // wrong answer. In other modes it needs tryUnlockRight(202) and sets the state to 2
                // unless it is already 0.
                if(currentItem.getCorrectId() == choiceItems.get(i).getKey()) {
                    // The hint is bound once, on the loop pass that holds the correct item, so it
                    // always acts on the correct image.
                    int index = i;
                    new ClickHelper(hintButton, true).setListener(new ClickHelper.ClickListener() {
                        @Override
                        public boolean onClick(View v) {
                            // if input is enabled
                            if (answerEnabled) {
                                if(gameType == 11) {
                                    answerState = 0;
                                    answerEnabled = false;
                                    // Because answerState is 0, handleChoice calls setState(1) on
                                    // this correct image, while startNewRound still reports 0.
                                    handleChoice(image, index);
                                } else if (tryUnlockRight(202)) {
                                    answerState = answerState != 0 ? 2 : answerState;
                                    answerEnabled = false;
                                    handleChoice(image, index);
                                }
                            }
                            return false;
                        }
                    });
                }
            }

            TextViewCustom titleView = root.findViewById(R.id.title_image);
            titleView.setText(AppUtils.buildTranslationText(currentItem));
            // Only for full-screen builds in landscape: once image_1 is laid out, the images
            // container height is set to its image size; the listener removes itself so this runs
            // once.
            if (getResources().getBoolean(R.bool.full_screen_app)) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    firstImage = root.findViewById(getResources().getIdentifier("image_1", "id", context.getPackageName()));
                    //get size from image_1 to set height
                    firstImage.getViewTreeObserver().addOnGlobalLayoutListener(
                            new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    firstImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    LinearLayout layout = root.findViewById(R.id.imagesContainer);
                                    layout.getLayoutParams().height = firstImage.getImageSize();
                                }
                            });
                }
            }
        }

        // Mode 11 shows no guide to the correct image.
        if (gameType != 11) {
            showCorrectChoice(root, root.findViewById(R.id.title_image));
        }

        if(textHidden) {
            // The animation loop starts at image_0 only when text is hidden.
            playAnimationLoop(root, 0);
        }
    }

    /**
     * Creates the list on first use when it is null and reports false, since nothing can be marked
     * yet.
     */
    public final boolean isPositionMarked(int position) {
        if (markedPositions == null) {
            markedPositions = new ArrayList<>();
            return false;
        } else {
            return markedPositions.contains(position);
        }
    }

    /**
     * Does not check for duplicates; the tap listener checks isPositionMarked before calling it.
     */
    public final void markPosition(int position) {
        if (markedPositions == null) {
            markedPositions = new ArrayList<>();
        }
        markedPositions.add(position);
    }
}
