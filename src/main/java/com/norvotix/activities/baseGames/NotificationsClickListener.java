/*
 * Opens the in-game menu for the toolbar's app id with the animated flag set.
 */
package com.norvotix.activities.baseGames;

import android.view.View;

import app.util.ClickHelper;

public class NotificationsClickListener implements ClickHelper.ClickListener {
    public final ToolbarSetupTask toolbarTask;

    public NotificationsClickListener(ToolbarSetupTask toolbarTask) {
        this.toolbarTask = toolbarTask;
    }

    @Override
    public boolean onClick(View view) {
        toolbarTask.activity.openMenuInGame(toolbarTask.appId, true);
        return false;
    }
}
