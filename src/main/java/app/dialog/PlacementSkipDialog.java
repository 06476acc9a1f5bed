/*
 * Shows a yes/no dialog about skipping placement. show inflates the layout, attaches the handlers
 * and displays the dialog. Yes and the back key both run the registered Callback, while No only
 * closes the dialog, so a callback fires only for yes or cancel.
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
import android.widget.LinearLayout;

import app.util.ClickHelper;
import com.norvotix.french6000.R;

public class PlacementSkipDialog
{
    public PlacementSkipDialog(Context cnx)
    {
        dialog = new Dialog(cnx);
        context = cnx;
    }

    /**
     * Must run once per instance: the no-title request is accepted only before setContentView, and
     * no dismiss listener here rebuilds the Dialog.
     */
    public void show(boolean showNow)
    {
        // The context must be an Activity, because it is cast here and would otherwise throw
        // ClassCastException.
        if (((Activity) context).isFinishing())
        {
            return;
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_placement_skip_layout);

        dialog.setCanceledOnTouchOutside(false);
        // The back key cancels the dialog and reaches the cancel listener, but touches outside the
        // window are ignored.
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Cancelling is reported exactly like Yes, through the same onAction.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (callbacks != null && callbacks.getCallback() != null)
                {
                    callbacks.getCallback().onAction();
                }
            }
        });

        LinearLayout yesButtonLayout = dialog.findViewById(R.id.yesButton);
        ClickHelper yesHelp = new ClickHelper(yesButtonLayout, true);
        yesHelp.setClickListener(new ClickHelper.ClickListener() {
            public boolean onClick(View v) {
                if (callbacks != null && callbacks.getCallback() != null)
                {
                    callbacks.getCallback().onAction();
                }
                dismissNow();
                return false;
            }
        });


        LinearLayout noButtonLayout = dialog.findViewById(R.id.noButton);
        ClickHelper noHelper = new ClickHelper(noButtonLayout, true);
        noHelper.setClickListener(new ClickHelper.ClickListener() {
            // No only closes the dialog; the callback is not run.
            public boolean onClick(View v) {
                dismissNow();
                return false;
            }
        });

        if (showNow)
        {
            DialogVisibilityHelper dh = new DialogVisibilityHelper();
            dh.setDialogVisible(true, dialog);
        }
        else
        {
            dialog.show();
        }
    }

    //region Dismiss dialog code
    public final void dismissNow()
    {
        dismissDialog();
    }

    private void dismissDialog()
    {
        dialog.dismiss();
    }
    //endregion

    //region Action callback
    private CallbackHolder callbacks;

    /**
     * Creates the holder on first use, so callbacks stays null until setCallback has run.
     */
    private CallbackHolder getCallbacks()
    {
        if (callbacks != null)
        {
            return callbacks;
        }
        callbacks = new CallbackHolder();
        return callbacks;
    }

    public void setCallback(Callback callback)
    {
        getCallbacks().setCallback(callback);
    }

    public interface Callback
    {
        void onAction();
    }

    static class CallbackHolder
    {
        private Callback callback;

        Callback getCallback()
        {
            return callback;
        }

        void setCallback(Callback callback)
        {
            this.callback = callback;
        }
    }
    //endregion

    private final Context context;
    private Dialog dialog;
}
