/*
 * Shows a dialog announcing that placement is ready, with the difficulty from the PlacementTest
 * instance filled into its text. show inflates the layout, attaches the cancel and OK handlers,
 * and displays the dialog either directly or through DialogVisibilityHelper. Both the back key and
 * the OK button run the registered Callback, and OK also dismisses the dialog. getDismissCallback
 * returns a listener that rebuilds the dialog on a new Dialog.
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
import android.widget.TextView;

import app.util.ClickHelper;
import app.util.PlacementTest;
import com.norvotix.french6000.R;

public class PlacementReadyDialog
{
    /**
     * Must be an Activity; it is cast for the isFinishing checks and also passed to
     * PlacementTest.getInstance.
     */
    private final Context context;

    public PlacementReadyDialog(Context cnx)
    {
        dialog = new Dialog(cnx);
        context = cnx;
    }

    public void show(boolean showNow)
    {
        if (((Activity) context).isFinishing())
        {
            return;
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.placement_ready_dialog);

        // The back key cancels and runs the callback, but a tap outside the window is ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // Cancel uses the same callback as OK, so the caller cannot tell the two apart.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface d)
            {
                if (callbacks != null && callbacks.getCallback() != null)
                {
                    callbacks.getCallback().onAction();
                }
            }
        });

        LinearLayout okButtonLayout = dialog.findViewById(R.id.placementReadyButton);
        ClickHelper okHelp = new ClickHelper(okButtonLayout, true);
        okHelp.setClickListener(new ClickHelper.ClickListener() {
            public boolean onClick(View v) {
                if (callbacks != null && callbacks.getCallback() != null)
                {
                    callbacks.getCallback().onAction();
                }
                dismissNow();
                return false;
            }
        });

        // The difficulty is read on each show, so a rebuild through the dismiss listener shows the
        // current value.
        PlacementTest pt = PlacementTest.getInstance(context);
        int difficulty = pt.getDifficulty();

        TextView textView = dialog.findViewById(R.id.placementReadyText);
        // The difficulty goes in as a string argument; with difficulty 3 the format receives "3".
        textView.setText(context.getString(R.string.pl_f_f_t31, String.valueOf(difficulty)));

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

    /**
     * The listener closes the dialog if it is showing. If the Activity is still alive, it creates
     * a new Dialog and runs show(false), because the no-title request fails on a Dialog that
     * already has content.
     */
    public DismissListener getDismissCallback()
    {
        return new DismissListener()
        {
            @Override
            public void onDismiss()
            {
                if (dialog != null && dialog.isShowing())
                {
                    dismissNow();
                }

                if(!((Activity) context).isFinishing())
                {
                    dialog = new Dialog(context);
                    show(false);
                }
            }
        };
    }
    //endregion

    //region Action callback
    private CallbackHolder callbacks;

    /**
     * Creates the holder lazily, so until setCallback runs, callbacks is null and every handler
     * skips the call.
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

    private Dialog dialog;
}
