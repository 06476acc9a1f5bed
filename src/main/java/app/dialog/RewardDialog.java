/*
 * Shows a reward notification with a single OK button that hides it through
 * DialogVisibilityHelper. No callback is attached, so closing the dialog tells the caller nothing.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.util.ClickHelper;
import com.norvotix.french6000.R;

public class RewardDialog
{
    private Dialog dialog;

    public RewardDialog(Context cnx)
    {
        dialog = new Dialog(cnx);
        context = cnx;
    }

    /**
     * The no-title request must come before setContentView, so show can run only once on the
     * Dialog built in the constructor.
     */
    public void show()
    {
        // The context must be an Activity, because it is cast here; a finishing Activity gets no
        // dialog.
        if (((Activity) context).isFinishing())
        {
            return;
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notification_reward);
        dialog.setCanceledOnTouchOutside(false);
        // The back key can still close the dialog, but a tap outside the window cannot.
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout okButtonLayout = dialog.findViewById(R.id.ok_btn);
        ClickHelper okHelp = new ClickHelper(okButtonLayout, true);
        okHelp.setClickListener(new ClickHelper.ClickListener() {
            public boolean onClick(View v) {
                new DialogVisibilityHelper().setDialogVisible(false, dialog);
                return false;
            }
        });

        // The dialog is always shown through DialogVisibilityHelper; unlike the other dialogs,
        // this one has no direct show path.
        new DialogVisibilityHelper().setDialogVisible(true, dialog);
    }

    private Context context;
}
