/*
 * Runs a timed, repeating on-screen tutorial hint over an activity. scheduleScene is the entry
 * point: it records the content container and the screen size, then after a delay picks a scene
 * from the request's game id and the stored per-scene tutorial counts. The chosen scene attaches a
 * full-screen HandView to the content container with an overlay inside it, then posts runnables
 * that draw a point, a move from source to target, a full overlay or a pulsing target; most of
 * them re-post themselves or chain to the next step. Every step overwrites the shared handler and
 * pendingTask fields, so clearScene can cancel only the most recently posted runnable before it
 * removes the views and, when an answer is given, bumps the count that skips that scene later.
 */
package app.tutorial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.util.AppPreferences;
import app.util.AppUtils;

import widget.HandView;

/**
 * One instance holds the state of a single running hint, so two hints started on the same instance
 * would overwrite each other's handler, views and scene.
 */
public class SceneHintController {
    /**
     * Scene ids are passed to AppPreferences as keys for the per-game tutorial counts and are also
     * stored in the scene field.
     */
    public static int SCENE_OVERLAY = 1;
    public static int SCENE_POINT = 2;
    public static int SCENE_HAND = 3;
    public static int SCENE_TARGET = 4;
    public static int SCENE_IDLE = 5;
    public final long SHORT_DELAY = 2000;
    public final long LONG_DELAY = 4000;
    public HandView handView;
    /**
     * Only the latest posted runnable is kept here, which is the one clearScene removes.
     */
    public Runnable pendingTask;
    public Handler handler;
    /**
     * clearScene reads this to decide which count to increment, so each show method sets it before
     * it posts.
     */
    public int scene = SCENE_POINT;
    /**
     * Filled by scheduleScene from the display metrics. It stays 0 if a show method runs before
     * scheduleScene has run.
     */
    public int screenWidth;
    public int screenHeight;
    /**
     * Created lazily by whichever scene runs first and nulled by clearScene, so the next scene
     * builds a fresh one.
     */
    public SceneOverlayView overlay;
    public ViewGroup container;
    public View targetView;

    /**
     * Pulses the target after the delay, then hands off to the point scene.
     */
    public final void schedulePulse(final Activity activity, final int gameID, final AdRequest adRequest, final long delay) {
        handler = new Handler();
        pendingTask = new Runnable() {
            @Override
            public void run() {
                ScaleAnimation animation = new ScaleAnimation(1f, 1.2f, 1f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setDuration(550);
                // Five repeats in reverse mode give six runs of 550 ms, or 3300 ms in all, which
                // is the delay passed to showScenePoint below, so the point appears as the pulse
                // ends.
                animation.setRepeatCount(5);
                animation.setRepeatMode(Animation.REVERSE);

                // Kept in the field so clearScene can cancel this animation.
                targetView = adRequest.getTargetView();
                targetView.startAnimation(animation);

                showScenePoint(activity, gameID, adRequest, 3300, false);
            }
        };
        handler.postDelayed(pendingTask, delay);
    }

    /**
     * Shows the full overlay and re-posts itself every 7000 ms until clearScene removes the
     * pending runnable.
     */
    public final void showSceneOverlay(final Activity activity, final AdRequest adRequest, final long delay) {
        scene = SCENE_OVERLAY;
        if (overlay == null) {
            overlay = new SceneOverlayView(activity);
            // The overlay is only attached if showHandView already ran. Otherwise it exists but
            // stays off screen.
            if (handView != null) {
                handView.addView(overlay);
            }
        }

        handler = new Handler();
        pendingTask = new Runnable() {
            @Override
            public void run() {
                if (overlay != null) {
                    overlay.showOverlay(adRequest.isDelayed(), screenWidth, screenHeight);
                    showSceneOverlay(activity, adRequest, 7000);
                }
            }
        };
        handler.postDelayed(pendingTask, delay);
    }

    /**
     * Needs container from scheduleScene; with a null activity or container it does nothing.
     */
    public final void showHandView(final Activity activity, final AdRequest adRequest) {
        if(activity != null && container != null) {
            //find existing view
            handView = container.findViewWithTag("hand_view_tag");
            //add new view
            if (handView == null) {
                handView = new HandView(activity);
                handView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                handView.setTag("hand_view_tag");
                // -1 for both width and height is MATCH_PARENT, so the hand view covers the whole
                // content area.
                container.addView(handView, -1, -1);
            }
            //Set Touch Listener to the hand to clear when touched anywhere on the screen
            if (adRequest.getGameId() == -1) {
                handView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        clearScene(activity, -1, -1);
                        //returning false so the touch event still propagates
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Draws the move from the centre of the source to the target and repeats every 2300 ms while
     * both views stay visible.
     */
    public final void showSceneTarget(final Activity activity, final AdRequest adRequest, final long delay) {
        scene = SCENE_HAND;

        if (overlay == null) {
            overlay = new SceneOverlayView(activity);
            if (handView != null) {
                handView.addView(overlay);
            }
        }

        handler = new Handler();
        pendingTask = new Runnable() {
            @Override
            public void run() {
                // When either view is hidden, the loop ends by clearing, with answer -1, so no
                // count is incremented.
                if (overlay != null && adRequest.getSourceView().getVisibility() == View.VISIBLE && adRequest.getTargetView().getVisibility() == View.VISIBLE) {
                    int p1[] = AppUtils.getAdjustedLocation(activity, adRequest.getSourceView());
                    int p2[] = AppUtils.getAdjustedLocation(activity, adRequest.getTargetView());

                    float p1offset = adRequest.getSourceView().getMeasuredWidth() / 2f;
                    float p1yoffset = adRequest.getSourceView().getMeasuredHeight() / 2f;

                    float p2offset = adRequest.getTargetView().getMeasuredWidth() / 2f;

                    float x1 = p1[0] + p1offset;
                    // Game 306 aims a further quarter width to the right: a target at x 100 that
                    // is 80 wide gives x2 = 100 + 40 + 20 = 160 instead of 140.
                    float x2 = p2[0] + p2offset + ((adRequest.getGameId() == 306) ? p2offset / 2 : 0);

                    float y1 = p1[1] + p1yoffset;
                    float y2 = p2[1] + adRequest.getTargetView().getMeasuredHeight() / 2f;

                    overlay.showMove(adRequest.getGameId(), adRequest.isDelayed(), x1, x2 ,
                            y1, y2);
                    showSceneTarget(activity, adRequest, 2300);
                } else {
                    resetScene(activity, adRequest.getGameId(), scene, -1);
                }
            }
        };
        handler.postDelayed(pendingTask, delay);
    }

    /**
     * Cancels the pending step, removes the hand view and overlay and stops the target animation.
     * An answer of 1 is the only value that counts the current scene as done.
     */
    public void clearScene(Context context, int gameID, int answer) {
        // Records the scene, game id and answer for crash reports.
        FirebaseCrashlytics.getInstance().setCustomKey("uhrtluhegui", "scene: " + scene + " gameID: " + gameID + " answer: " + answer);

        if (answer == 1) {
            // The count is keyed by the current scene field, so resetScene sets that field first.
            AppPreferences.incrementTutorialCount(context, scene, gameID);
        }

        if (handler != null && pendingTask != null) {
            handler.removeCallbacks(pendingTask);
        }
        handler = null;
        pendingTask = null;

        if (handView != null) {
            handView.removeAllViews();
        }
        // Nulling the overlay makes the next scene create and attach a new one.
        overlay = null;
        if (container != null && handView != null) {
            container.removeView(handView);
        }

        if (targetView != null && targetView.getAnimation() != null) {
            targetView.getAnimation().cancel();
        }
    }

    /**
     * Lets a caller choose which scene's count an answer of 1 increments.
     */
    public void resetScene(Context context, int gameID, int incomingScene, int isAnswer) {
        scene = incomingScene;
        clearScene(context, gameID, isAnswer);
    }

    /**
     * Points at the centre of the source view. Unless showWithNoHand is set, the whole scene
     * selection restarts 6000 ms later through scheduleScene.
     */
    public final void showScenePoint(final Activity activity, final int gameID, final AdRequest adRequest, final long delay, final boolean showWithNoHand) {
        scene = SCENE_POINT;

        handler = new Handler();
        pendingTask = new Runnable() {
            @Override
            public void run() {
                FirebaseCrashlytics.getInstance().setCustomKey("uhrtluhegui", "showSceneShowPoint");

                if (overlay == null) {
                    overlay = new SceneOverlayView(activity);
                    if (handView != null) {
                        handView.addView(overlay);
                    }
                }
                if (overlay != null && adRequest.getSourceView() != null) {
                    int p1[] = AppUtils.getAdjustedLocation(activity, adRequest.getSourceView());
                    float xOffset = p1[0] + adRequest.getSourceView().getMeasuredWidth() * 0.50f;
                    float yOffset = p1[1] + adRequest.getSourceView().getMeasuredHeight() * 0.50f;
                    FirebaseCrashlytics.getInstance().setCustomKey("fkevenvore", p1[0] + " " + xOffset + " " + adRequest.getSourceView().getMeasuredWidth() + " "+ p1[1] + " " + yOffset + " "+ adRequest.getSourceView().getMeasuredHeight());
                    float offsetYSmall = activity.getResources().getDimensionPixelSize(R.dimen.padding_small);
                    // The small vertical padding is applied only for games 209 and 304.
                    if (adRequest.getGameId() != 209 && adRequest.getGameId() != 304) {
                        offsetYSmall = 0;
                    }

                    // A source at the origin with no measured size gives 0 here, and the hint is
                    // then cleared instead of drawn.
                    if (xOffset > 0 && yOffset > 0) {
                        overlay.showPoint(adRequest.isDelayed(), xOffset, yOffset + offsetYSmall, screenHeight, showWithNoHand);

                        // The hint animation plays only in an AbstractActivity with no dialog
                        // showing. An animation id other than -1 takes precedence over a word
                        // sequence.
                        if(activity instanceof AbstractActivity && !((AbstractActivity)activity).isDialogShowing()) {
                            if (adRequest.getAnimationId() != -1) {
                                ((AbstractActivity) activity).playHintAnimationById(gameID, adRequest.getAnimationId(), false, 1);
                            } else if (adRequest.getWordSequence() != null) {
                                ((AbstractActivity) activity).startWordSequence(gameID, adRequest.getWordSequence(), false);
                            }
                        }

                        if (!showWithNoHand) {
                            scheduleScene(activity, adRequest, 6000);
                        }
                    } else {
                        clearScene(activity, -1, -1);
                    }
                }
            }
        };

        handler.postDelayed(pendingTask, delay);
    }

    /**
     * Returns false on every path. The scene choice happens later, in the posted runnable.
     */
    public boolean scheduleScene(final Activity activity, final AdRequest adRequest, final long delay) {
        if (activity != null && adRequest != null) {
            Window window = activity.getWindow();
            if (window != null) {
                ViewGroup rootView = (ViewGroup) window.getDecorView();
                // The content frame becomes the parent of the hand view added by showHandView.
                container = rootView.findViewById(android.R.id.content);
                DisplayMetrics metrics = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;

                // Records the game id, screen size and whether the view tree observer is alive for
                // crash reports.
                FirebaseCrashlytics.getInstance().setCustomKey("vrevrerv", "currentGameID: " + adRequest.getGameId() + " " + screenWidth + " " + screenHeight + " "+ rootView.getViewTreeObserver().isAlive());

                handler = new Handler();
                pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        switch (adRequest.getGameId()) {
                            case 209:
                            case 306:
                                // Games 209 and 306 show their hint only while the hand-scene
                                // count is still 0 or less.
                                if (AppPreferences.getTutorialCount(activity, SCENE_HAND, adRequest.getGameId()) <= 0) {
                                    if (adRequest.getSourceView() != null && adRequest.getSourceView().getVisibility() == View.VISIBLE
                                            && adRequest.getTargetView() != null && adRequest.getTargetView().getVisibility() == View.VISIBLE) {
                                        showHandView(activity, adRequest);
                                        // With both views visible the move scene runs, after 2000
                                        // ms for delayed requests. With only the source visible
                                        // the point scene runs at once.
                                        showSceneTarget(activity, adRequest, adRequest.isDelayed() ? SHORT_DELAY : 0);
                                        return;
                                    } else if (adRequest.getSourceView() != null && adRequest.getSourceView().getVisibility() == View.VISIBLE) {
                                        showHandView(activity, adRequest);
                                        showScenePoint(activity, adRequest.getContentId(), adRequest, 0, false);
                                        return;
                                    }
                                }
                                // If neither branch applies, nothing is shown.
                                return;
                            case 304:
                                // Game 304 follows the same rule as 209 and 306.
                                if (AppPreferences.getTutorialCount(activity, SCENE_HAND, adRequest.getGameId()) <= 0) {
                                    if (adRequest.getSourceView() != null && adRequest.getSourceView().getVisibility() == View.VISIBLE
                                            && adRequest.getTargetView() != null && adRequest.getTargetView().getVisibility() == View.VISIBLE) {
                                        showHandView(activity, adRequest);
                                        showSceneTarget(activity, adRequest, adRequest.isDelayed() ? SHORT_DELAY : 0);
                                        return;
                                    } else if (adRequest.getSourceView() != null && adRequest.getSourceView().getVisibility() == View.VISIBLE) {
                                        showHandView(activity, adRequest);
                                        showScenePoint(activity, adRequest.getContentId(), adRequest, 0, false);
                                        return;
                                    }
                                }
                                return;
                            case 201:
                            case 301:
                                // Games 201 and 301 show the overlay first and then the point
                                // scene once the overlay count is above 0. The point scene is
                                // keyed by SCENE_TARGET, which no method here increments through
                                // clearScene.
                                if (AppPreferences.getTutorialCount(activity, SCENE_OVERLAY, adRequest.getGameId()) <= 0) {
                                    showHandView(activity, adRequest);
                                    showSceneOverlay(activity, adRequest, adRequest.isDelayed() ? LONG_DELAY : 0);
                                } else if (AppPreferences.getTutorialCount(activity, SCENE_TARGET, adRequest.getGameId()) <= 0) {
                                    showHandView(activity, adRequest);
                                    showScenePoint(activity, adRequest.getContentId(), adRequest, adRequest.isDelayed() ? LONG_DELAY : 0, false);
                                }
                                return;
                            default:
                        }

                        // Any other game shows nothing for a delayed request once its point count
                        // is above 0.
                        if (adRequest.isDelayed() && AppPreferences.getTutorialCount(activity, SCENE_POINT, adRequest.getGameId()) > 0) {
                            return;
                        }

                        showHandView(activity, adRequest);
                        // A visible target is pulsed first, and the point follows 3300 ms later.
                        // Otherwise the point waits 3000 ms when delayed and is shown without the
                        // hand for game id -1.
                        if (adRequest.getTargetView() != null && adRequest.getTargetView().getVisibility() == View.VISIBLE) {
                            schedulePulse(activity, adRequest.getContentId(), adRequest, (adRequest.isDelayed()) ? SHORT_DELAY : 0);
                        } else {
                            showScenePoint(activity, adRequest.getContentId(), adRequest, adRequest.isDelayed() ? SHORT_DELAY + 1000 : 0, adRequest.getGameId() == -1);
                        }
                    }
                };
                handler.postDelayed(pendingTask, delay);
            }
        }
        return false;
    }
}
