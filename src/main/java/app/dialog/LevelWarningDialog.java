/*
 * Shows a warning dialog with OK and choose buttons and a checkbox that turns further warnings
 * off. show inflates the layout, attaches the handlers and then displays the dialog. The cancel,
 * OK and choose paths each run the registered Callback, and the choose path also posts
 * NavigationEvent 10. The checkbox writes its inverted state to AppPreferences as soon as it
 * changes. getDismissCallback returns a listener that closes the dialog and rebuilds it on a new
 * Dialog.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.model4.NavigationEvent;
import app.util.AppPreferences;
import app.util.ClickHelper;
import com.norvotix.french6000.R;
import org.greenrobot.eventbus.EventBus;

public class LevelWarningDialog
{
    /**
     * Must be an Activity, because show and the dismiss listener cast it to check isFinishing.
     */
    private final Context context;

    public LevelWarningDialog(Context cnx)
    {
        dialog = new Dialog(cnx);
        context = cnx;
    }

    /**
     * Must run on a Dialog that has no content yet, because the no-title feature has to be
     * requested before setContentView.
     */
    public void show(boolean showNow)
    {
        if (((Activity) context).isFinishing())
        {
            return;
        }

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.level_warning_dialog);

        dialog.setCanceledOnTouchOutside(false);
        // The back key cancels the dialog and calls the callback, while a tap outside the window
        // is ignored.
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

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

        //region Ok Button
        LinearLayout okButtonLayout = dialog.findViewById(R.id.level_up_ok_button_container);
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
        //endregion
        //region Choose Button
        LinearLayout buttonLayout = dialog.findViewById(R.id.level_up_choose_level_button_container);
        ClickHelper exitHelper = new ClickHelper(buttonLayout, true);
        exitHelper.setClickListener(new ClickHelper.ClickListener() {
            public boolean onClick(View v) {
                if (callbacks != null && callbacks.getCallback() != null)
                {
                    callbacks.getCallback().onAction();
                }
                // Unlike the OK button, this path posts a navigation event before dismissing, and
                // the event number is always 10.
                EventBus.getDefault().post(new NavigationEvent(10));
                dismissNow();
                return false;
            }
        });
        //endregion

        CheckBox checkBox = dialog.findViewById(R.id.lang_warn_checkbox);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is stored inverted: a checked box saves false, and unchecking it
                // saves true again.
                AppPreferences.setLevelWarningShow(context, !isChecked);
            }
        });

        LinearLayout checkLayout = dialog.findViewById(R.id.lang_warn_check_layout);
        if (checkLayout != null)
        {
            // Tapping anywhere in the row toggles the checkbox, which fires the change listener
            // and so writes the preference as well.
            checkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkBox != null) {
                        checkBox.toggle();
                    }
                }
            });
        }

        // showNow selects DialogVisibilityHelper; otherwise dialog.show() is called directly.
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
     * The listener closes the dialog if it is showing. If the Activity is still alive, it replaces
     * the Dialog and runs show(false), because the old Dialog already has content and cannot
     * request the no-title feature again.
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
     * Creates the holder lazily, so callbacks stays null and the handlers skip the call until
     * setCallback has run.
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
