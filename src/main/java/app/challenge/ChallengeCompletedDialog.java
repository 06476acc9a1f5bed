/*
 * Shows a dialog saying the challenge is already completed, with the remaining time filled into
 * its text, and forwards the Share, Later and cancel actions to one optional listener. The
 * listener sits in a holder created on first use. Every click and cancel callback checks both the
 * holder and the listener for null, so the dialog can be shown without a listener. show(true)
 * displays through DialogVisibilityHelper. The callback from createDismissCallback closes the
 * current window, builds a fresh Dialog and calls show(false), which calls Dialog.show directly.
 */
package app.challenge;

import app.dialog.DialogVisibilityHelper;
import app.dialog.DismissListener;
import app.util.ClickHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class ChallengeCompletedDialog
{
    public Context context;
    public Dialog dialog;
    public ListenerHolder listenerHolder;

    public ChallengeCompletedDialog(Context context)
    {
        this.context = context;
        dialog = new Dialog(context);
    }

    public interface ChallengeDialogListener
    {
        void onShare();

        void onLater();
    }

    public static class ListenerHolder
    {
        public ChallengeDialogListener listener;
    }

    public void setListener(ChallengeDialogListener listener)
    {
        getListenerHolder().listener = listener;
    }

    public ListenerHolder getListenerHolder()
    {
        // Creates the holder on first access. The callbacks in show read the field directly and
        // skip the listener while it is still null.
        return listenerHolder != null ? listenerHolder : (listenerHolder = new ListenerHolder());
    }

    public void show(boolean dismissFirst)
    {
        // Context must be an Activity, because the cast throws ClassCastException otherwise.
        // Nothing is built or shown while the activity is finishing.
        if (context != null && !((Activity) context).isFinishing())
        {
            // Must come before setContentView, because Android rejects window feature requests
            // once content is added. That is why a second display needs a new Dialog.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.challenge_dialog_already_completed_layout);
            dialog.setCancelable(true);

            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The transparent background lets the layout's own shape show; the window fills
                // the screen width and wraps its content in height.
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                String[] timeParts = new ChallengeProgressManager().getRemainingTimeParts();

                View btnShare = dialog.findViewById(R.id.shareBtn);
                View btnLater = dialog.findViewById(R.id.laterBtn);
                TextViewCustom remainingText = dialog.findViewById(R.id.remainingTxt);
                // Expects getRemainingTimeParts to return at least two parts; they fill the first
                // and second placeholders of the string, which is rendered as HTML.
                remainingText.setTextHtml(context.getResources().getString(R.string.w_c_d_d_a_m_2, timeParts[0], timeParts[1]));

                new ClickHelper(btnShare, true).setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View view)
                    {
                        // Hides the dialog before the listener is told, so the listener runs with
                        // the dialog already hidden.
                        new DialogVisibilityHelper().setDialogVisible(false, dialog);

                        if (listenerHolder != null && listenerHolder.listener != null)
                        {
                            listenerHolder.listener.onShare();
                        }

                        return false;
                    }
                });

                new ClickHelper(btnLater, true).setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View view)
                    {
                        new DialogVisibilityHelper().setDialogVisible(false, dialog);

                        if (listenerHolder != null && listenerHolder.listener != null)
                        {
                            listenerHolder.listener.onLater();
                        }
                        return false;
                    }
                });

                // setCancelable(true) allows the dialog to be cancelled, and a cancel is reported
                // as onLater, the same callback the Later button sends.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (listenerHolder != null && listenerHolder.listener != null)
                        {
                            listenerHolder.listener.onLater();
                        }
                    }
                });

                // true goes through DialogVisibilityHelper, as showDialog does; false shows the
                // dialog directly, as the dismiss callback does.
                if (dismissFirst)
                {
                    new DialogVisibilityHelper().setDialogVisible(true, dialog);
                }
                else
                {
                    dialog.show();
                }
            }
        }
    }

    public void showDialog()
    {
        show(true);
    }

    public DismissListener createDismissCallback()
    {
        return new DismissListener()
        {
            @Override
            public void onDismiss()
            {
                // Closes the old window before the field is pointed at a new Dialog.
                if (dialog != null && dialog.isShowing())
                {
                    dialog.dismiss();
                }

                // Rebuilds and shows again only while the activity is alive; context is cast to
                // Activity here with no null check, so it must be set.
                if (!((Activity) context).isFinishing())
                {
                    dialog = new Dialog(context);
                    show(false);
                }
            }
        };
    }
}
