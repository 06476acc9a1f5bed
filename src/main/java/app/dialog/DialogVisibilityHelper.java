/*
 * Shows or hides a dialog after setting its window animation to the open/close style, doing
 * nothing for a null dialog and ignoring a BadTokenException raised when the window token is no
 * longer valid.
 */
package app.dialog;

import android.app.Dialog;
import android.view.WindowManager;

import com.norvotix.french6000.R;

public class DialogVisibilityHelper {
    public void setDialogVisible(boolean show, Dialog dialog) {
        try {
            if (dialog != null && dialog.getWindow() != null) {
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationOpenClose;
            }
            if (dialog != null) {
                if (show) {
                    dialog.show();
                } else {
                    dialog.dismiss();
                }
            }
        } catch (WindowManager.BadTokenException ignored) {

        }
    }
}
