/*
 * Shows a loading dialog that can be closed with a close button or the back key, and both paths
 * report through an optional Handle. Each show call builds a new Dialog, so dismiss only affects
 * the most recent one. Callers that need a reaction subclass Handle and override onOkClick,
 * because the base method does nothing.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.util.ClickHelper;
import com.norvotix.french6000.R;

public class LoadingDialog
{
    /**
     * Does nothing if show never ran, or if the dialog is already gone.
     */
    public void dismiss()
    {
        if (dialog != null && dialog.isShowing())
        {
            dialog.dismiss();
        }
    }

    public void show(Context context)
    {
        // The context must be an Activity; a finishing Activity gets no dialog.
        if (((Activity) context).isFinishing())
        {
            return;
        }
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_loading_layout);
        dialog.setCancelable(true);

        // Without a window the method returns before any handler is attached, so the dialog is
        // never made visible.
        if (dialog.getWindow() == null)
        {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        ImageView exitButton = dialog.findViewById(R.id.closeBtn);

        // Back-key cancellation calls onOkClick, just as the close button does.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (handle != null) {
                    handle.onOkClick();
                }
            }
        });

        ClickHelper exitHelper = new ClickHelper(exitButton, true);
        exitHelper.setClickListener(new ClickHelper.ClickListener() {
            public boolean onClick(View v) {
                // The dialog is hidden before the handle runs, so onOkClick sees it already
                // closing.
                new DialogVisibilityHelper().setDialogVisible(false, dialog);
                if (handle != null) {
                    handle.onOkClick();
                }
                return false;
            }
        });

        new DialogVisibilityHelper().setDialogVisible(true, dialog);
    }

    private Dialog dialog;

    /**
     * Optional, and read at the moment of each click or cancel, so a handle set after show still
     * takes effect.
     */
    private Handle handle;

    public void setHandle(Handle handle)
    {
        this.handle = handle;
    }

    public static class Handle
    {
        public void onOkClick()
        {

        }
    }

}
