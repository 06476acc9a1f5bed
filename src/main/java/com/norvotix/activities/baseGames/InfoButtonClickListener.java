/*
 * Toolbar info button. It shows the instruction dialog in mode 2 with a callback that takes no
 * action, and only for game type 13. For every other game type a tap has no effect.
 */
package com.norvotix.activities.baseGames;

import android.view.View;

import app.challenge.InstructionDialog;

import app.util.ClickHelper;

public class InfoButtonClickListener implements ClickHelper.ClickListener {
    public final ToolbarSetupTask toolbarTask;

    public InfoButtonClickListener(ToolbarSetupTask toolbarTask) {
        this.toolbarTask = toolbarTask;
    }

    @Override
    public boolean onClick(View view) {
        if (toolbarTask.activity.gameType == 13) {
            InstructionDialog instructionDialog = new InstructionDialog();
            instructionDialog.showWithMode(toolbarTask.activity.getSupportFragmentManager(), 2);
            instructionDialog.setInstructionListener(new InfoDialogCallback(this));
        }
        return false;
    }
}
