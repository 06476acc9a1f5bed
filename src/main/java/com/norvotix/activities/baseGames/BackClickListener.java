/*
 * Handles the toolbar back button. Game type 13 leaves the activity. For app id 1, games 30, 31
 * and 35 leave and the rest post CloseAbcEvent(1). Any other app hides the keyboard when keyboard
 * mode is 1 and posts GameEvent(appId, gameId, 1) for the game to handle. The handler returns
 * false in every branch.
 */
package com.norvotix.activities.baseGames;

import android.view.View;

import gamedata.CloseAbcEvent;

import org.greenrobot.eventbus.EventBus;

import events.GameEvent;

import app.model4.GameSettings;

import util.AppUtils;
import app.util.ClickHelper;

public class BackClickListener implements ClickHelper.ClickListener {
    public final ToolbarSetupTask toolbarTask;

    public BackClickListener(ToolbarSetupTask toolbarTask) {
        this.toolbarTask = toolbarTask;
    }

    @Override
    public boolean onClick(View view) {
        if (toolbarTask.activity.gameType == 13) {
            toolbarTask.activity.exitActivity();
        } else {
            if (toolbarTask.appId == 1) {
                if (toolbarTask.gameId == 30 || toolbarTask.gameId == 31 || toolbarTask.gameId == 35) {
                    toolbarTask.activity.exitActivity();
                } else {
                    EventBus.getDefault().post(new CloseAbcEvent(1));
                }
            } else {
                GameSettings gameConfig = toolbarTask.activity.gameConfig;
                if (gameConfig != null && gameConfig.getKeyboardMode() == 1) {
                    AppUtils.hideKeyboard(toolbarTask.activity);
                }

                // Uses the activity's current gameId rather than the id the toolbar was built for.
                EventBus.getDefault().post(new GameEvent(toolbarTask.appId, toolbarTask.activity.gameId, 1));
            }
        }
        return false;
    }
}
