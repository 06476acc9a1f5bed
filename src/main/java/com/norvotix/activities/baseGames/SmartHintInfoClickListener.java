/*
 * Shows an untitled info dialog with the smart-hint explanation when ToolbarSetupTask's smart hint
 * container is tapped.
 */
package com.norvotix.activities.baseGames;

import app.dialog.InfoDialog;

import android.view.View;

import com.norvotix.french6000.R;

import app.util.ClickHelper;

public class SmartHintInfoClickListener implements ClickHelper.ClickListener {
    public final ToolbarSetupTask toolbarTask;

    public SmartHintInfoClickListener(ToolbarSetupTask toolbarTask) {
        this.toolbarTask = toolbarTask;
    }

    @Override
    public boolean onClick(View view) {
        InfoDialog dialog = new InfoDialog();
        dialog.showInfo(toolbarTask.activity, null, toolbarTask.activity.getResources().getString(R.string.info_dialog_smart_hint_message));
        return false;
    }
}
