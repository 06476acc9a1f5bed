/*
 * Posted by updateToolbar to rebuild the toolbar for a game id. It clears the container and
 * inflates one layout: the start-game toolbar when hints are disabled or the game is 23 or 100,
 * otherwise a variant chosen by game id. It then wires the title, back, menu and info buttons,
 * adds the slide-in listener and redraws the progress bar. The click listeners read the game id,
 * app id and animation flag from this task.
 */
package com.norvotix.activities.baseGames;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.norvotix.french6000.R;

import app.util.ClickHelper;

public class ToolbarSetupTask implements Runnable {
    public final AbstractActivity activity;
    public final int gameId;
    public final String title;
    public final int appId;
    public final boolean animated;

    public ToolbarSetupTask(AbstractActivity activity, int gameId, String title, int appId, boolean animated) {
        this.activity = activity;
        this.gameId = gameId;
        this.title = title;
        this.appId = appId;
        this.animated = animated;
    }

    @Override
    public void run() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Any previous toolbar is removed before a new layout is inflated into the container.
            activity.toolbarContainer.removeAllViewsInLayout();

            if (!activity.isHintsEnabled() || gameId == 23 || gameId == 100) {
                // With attachToRoot set to true, inflate returns the container itself, so
                // toolbarView refers to the container and later lookups search all of it.
                activity.toolbarView = (LinearLayout) inflater.inflate(R.layout.toolbar_for_start_games_fragments, activity.toolbarContainer, true);
                activity.toolbarView.invalidate();
                // Non-game toolbars reset lastProgress so that the final progress update shows an
                // empty bar.
                activity.lastProgress = 0F;
            } else {
                new StringBuilder().append("show toolbar: ").append(gameId).append(" ").append(title);

                switch (gameId) {
                    // Game 34 gets no toolbar content.
                    case 34:
                        activity.toolbarContainer.removeAllViewsInLayout();
                        break;
                    case 24:
                    case 28:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                        // Game type 13 uses the challenge toolbar with its info button hidden;
                        // other types use the end-game toolbar.
                        activity.toolbarView = (LinearLayout) inflater.inflate((activity.gameType == 13 ? R.layout.toolbar_for_challenge : R.layout.toolbar_for_end_game_wp), activity.toolbarContainer, true);
                        activity.toolbarView.invalidate();
                        activity.lastProgress = 0F;

                        if (activity.gameType == 13) {
                            View infoButton = activity.toolbarView.findViewById(R.id.infoBtn);
                            if (infoButton != null)
                                infoButton.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 109:
                    case 117:
                        activity.toolbarView = (LinearLayout) inflater.inflate(R.layout.toolbar_for_end_game_abc, activity.toolbarContainer, true);
                        activity.toolbarView.invalidate();
                        activity.lastProgress = 0F;
                        break;
                    case 36:
                        activity.toolbarView = (LinearLayout) inflater.inflate(R.layout.toolbar_for_challenge, activity.toolbarContainer, true);
                        activity.toolbarView.invalidate();
                        activity.lastProgress = 0F;
                        break;
                    // Game 27 gets the end-game levels toolbar with a skip button, and its hint
                    // counters are filled without animation.
                    case 27:
                        activity.toolbarView = (LinearLayout) inflater.inflate(R.layout.toolbar_for_end_game_levels, activity.toolbarContainer, true);
                        activity.toolbarView.invalidate();

                        if (activity.toolbarView != null) {
                            RelativeLayout skipBtn = activity.toolbarView.findViewById(R.id.skipBtn);
                            new ClickHelper(skipBtn, true).setClickListener(new SkipClickListener(this));
                        }
                        activity.updateHints(appId, gameId, false, false);
                        break;
                    default:
                        activity.toolbarView = (LinearLayout) inflater.inflate(R.layout.toolbar_for_games_fragments, activity.toolbarContainer, true);
                        activity.toolbarView.invalidate();

                        // Type 11 hides the action bar inside the game toolbar and shows no hint
                        // counters.
                        if (activity.gameType == 11) {
                            LinearLayout bottomBar = activity.toolbarView.findViewById(R.id.included_action_bar);
                            if (bottomBar != null)
                                bottomBar.setVisibility(View.GONE);
                        } else {
                            // Counters are filled without animation before tapping the easy or
                            // smart containers is set to show their explanations.
                            activity.updateHints(appId, gameId, false, false);

                            ConstraintLayout hintContainerOne = activity.toolbarView.findViewById(R.id.easyHintContainer);
                            ConstraintLayout hintContainerTwo = activity.toolbarView.findViewById(R.id.smartHintContainer);

                            if (hintContainerOne != null) {
                                new ClickHelper(hintContainerOne, true).setClickListener(new EasyHintInfoClickListener(this));
                            }

                            if (hintContainerTwo != null) {
                                new ClickHelper(hintContainerTwo, true).setClickListener(new SmartHintInfoClickListener(this));
                            }
                        }
                        break;
                }
            }
        }

        // Skipped when no toolbar has been inflated yet.
        if (activity.toolbarView != null && activity.toolbarContainer != null) {
            activity.titleText = activity.toolbarView.findViewById(R.id.title_txt);
            if (activity.titleText != null) {
                // When the task comes from updateToolbar, lastTitle already equals title, so the
                // text is set without animation.
                activity.setTitle(title, title != null && activity.lastTitle != null && !activity.lastTitle.equalsIgnoreCase(title));
            }

            activity.toolbarContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ToolbarLayoutListener(this));

            RelativeLayout back = activity.toolbarView.findViewById(R.id.back_btn);
            if (back != null) {
                new ClickHelper(back, true).setClickListener(new BackClickListener(this));
            }

            RelativeLayout notifications = activity.toolbarView.findViewById(R.id.notifications_btn);
            if (notifications != null) {
                // In hands-free mode or type 11, the menu button is invisible but keeps its space.
                // Otherwise it opens the in-game menu, and game 110 also sets it visible.
                if (activity.handsFreeMode || activity.gameType == 11) {
                    notifications.setVisibility(View.INVISIBLE);
                } else {

                    if (gameId == 110) {
                        notifications.setVisibility(View.VISIBLE);
                    }

                    new ClickHelper(notifications, true).setClickListener(new NotificationsClickListener(this));
                }
            }

            View infoButton = activity.toolbarView.findViewById(R.id.infoBtn);
            if (infoButton != null) {
                new ClickHelper(infoButton, true).setClickListener(new InfoButtonClickListener(this));
            }
        }

        // The app id goes in as updateProgressBar's gameType, so app id 1 gets the alphabet
        // progress drawable.
        activity.updateProgressBar(appId, false, activity.lastProgress);
    }
}
