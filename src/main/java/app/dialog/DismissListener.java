package app.dialog;

/**
 * Closes (or, for a retry, reopens) the popup a dialog stands for; the main screen keeps one for
 * its current popup.
 */
public interface DismissListener {
    void onDismiss();
}
