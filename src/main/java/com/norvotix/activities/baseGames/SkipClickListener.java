/*
 * The skip button in game 27's toolbar posts GameEvent(gameId, 4) using the activity's current
 * game id.
 */
package com.norvotix.activities.baseGames;

import android.view.View;

import org.greenrobot.eventbus.EventBus;

import events.GameEvent;

import app.util.ClickHelper;

public class SkipClickListener implements ClickHelper.ClickListener {
    public final ToolbarSetupTask toolbarTask;

    public SkipClickListener(ToolbarSetupTask toolbarTask) {
        this.toolbarTask = toolbarTask;
    }

    @Override
    public boolean onClick(View view) {
        EventBus.getDefault().post(new GameEvent(toolbarTask.activity.gameId, 4));
        return false;
    }
}
