/*
 * Shows a dialog whose switch is bound to the hands-free repeat-loop preference. Each toggle is
 * saved immediately. When the dialog is dismissed, the preference read by
 * isHandsFreePauseRepeatLoop is checked. If it is off, the fragment tagged "LoopWarning" is
 * removed and UiEvent(13) and VolumeEvent(2) are posted on the default EventBus. If it is on,
 * dismissing has no further effect. The context must be an AppCompatActivity, because it is cast
 * to Activity and to AppCompatActivity.
 */
package app.handsfree;

import app.dialog.DialogVisibilityHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.french6000.R;

import app.util.AppPreferences;
import app.util.ClickHelper;
import app.util.VolumeEvent;
import model.UiEvent;
import org.greenrobot.eventbus.EventBus;

public class LoopWarningDialog
{
    public Context context;
    public Dialog dialog;

    public LoopWarningDialog(Context context)
    {
        dialog = new Dialog(context);
        this.context = context;
    }

    public void showDialog(boolean fromOption)
    {
        // Dialog setup is skipped when the activity is finishing. requestWindowFeature must
        // precede setContentView.
        if (!((Activity) context).isFinishing())
        {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.hands_free_loop_additional_setting_lauout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            LinearLayout cancelBtn = dialog.findViewById(R.id.cancelBtn);
            new ClickHelper(cancelBtn, true).setClickListener(new ClickHelper.ClickListener()
            {
                @Override
                public boolean onClick(View v)
                {
                    new DialogVisibilityHelper().setDialogVisible(false, dialog);

                    return false;
                }
            });

            SwitchCompat wordsSwitch = dialog.findViewById(R.id.switchWords);
            // The starting state is set before the change listener is attached, so this setChecked
            // triggers no write.
            wordsSwitch.setChecked(AppPreferences.isHandsFreePauseRepeatLoop(context));

            wordsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // Saved at toggle time, not when the dialog closes.
                    AppPreferences.setHandsFreeRepeatLoop(context, isChecked);
                }
            });

            if (fromOption)
                new DialogVisibilityHelper().setDialogVisible(true, dialog);
            else
                dialog.show();
        }

        // This listener is attached even when the finishing check skipped setup and nothing was
        // shown. Dismissal can come from the cancel button or the back key (the dialog is
        // cancelable), but not from touches outside it.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (!AppPreferences.isHandsFreePauseRepeatLoop(context))
                {
                    FragmentManager fragmentManager = ((AppCompatActivity) context).getSupportFragmentManager();
                    // If no fragment has this tag, removal is skipped but both events are still
                    // posted. The removal commit runs asynchronously.
                    Fragment fragment = fragmentManager.findFragmentByTag("LoopWarning");
                    if (fragment != null)
                        fragmentManager.beginTransaction().remove(fragment).commit();

                    EventBus.getDefault().post(new UiEvent(13));
                    EventBus.getDefault().post(new VolumeEvent(2));
                }
            }
        });
    }

    public static Dialog getDialog(LoopWarningDialog warningDialog)
    {
        return warningDialog.dialog;
    }

    public static Context getContext(LoopWarningDialog warningDialog)
    {
        return warningDialog.context;
    }
}
