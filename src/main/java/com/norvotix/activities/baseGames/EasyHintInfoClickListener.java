/*
 * Shows an untitled info dialog with the easy-hint explanation when ToolbarSetupTask's easy hint
 * container is tapped.
 */
package com.norvotix.activities.baseGames;

import app.dialog.InfoDialog;

import android.view.View;

import com.norvotix.french6000.R;

import app.util.ClickHelper;

public class EasyHintInfoClickListener implements ClickHelper.ClickListener {
    public final ToolbarSetupTask toolbarTask;

    public EasyHintInfoClickListener(ToolbarSetupTask toolbarTask) {
        this.toolbarTask = toolbarTask;
    }

    @Override
    public boolean onClick(View view) {
        InfoDialog dialog = new InfoDialog();
        dialog.showInfo(toolbarTask.activity, null, toolbarTask.activity.getResources().getString(R.string.info_dialog_easy_hint_message));
        return false;
    }
}
