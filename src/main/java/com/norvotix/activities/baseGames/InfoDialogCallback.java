/*
 * Both instruction dialog callbacks are empty, so closing the dialog or choosing play needs no
 * response here.
 */
package com.norvotix.activities.baseGames;

import app.challenge.InstructionDialog;

public class InfoDialogCallback implements InstructionDialog.InstructionListener {
    public final InfoButtonClickListener infoButton;

    public InfoDialogCallback(InfoButtonClickListener infoButton) {
        this.infoButton = infoButton;
    }

    @Override
    public void onPlay() {

    }

    @Override
    public void onClose() {

    }
}
