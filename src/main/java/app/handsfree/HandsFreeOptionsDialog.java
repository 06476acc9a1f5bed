/*
 * Builds and shows a title-less, full-width dialog with two rows. One row adds a
 * HandsFreeSettingsFragment2 built with the stored mode and hides the dialog; the other row only
 * hides it. The dialog is created from the context in the constructor, but showDialog casts that
 * context to Activity and replaceFragment casts it to AppCompatActivity, so it must be an
 * AppCompatActivity. The static helpers give outside callers the mode, the Dialog and the
 * fragment-adding step.
 */
package app.handsfree;

import app.dialog.DialogVisibilityHelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.french6000.R;

import app.util.ClickHelper;

public class HandsFreeOptionsDialog
{
    public Dialog dialog;
    public Context context;
    /**
     * Passed unchanged to HandsFreeSettingsFragment2 each time the settings row is clicked.
     */
    public int mode = 0;

    public HandsFreeOptionsDialog(Context context, int mode)
    {
        dialog = new Dialog(context);
        this.context = context;
        this.mode = mode;
    }

    /**
     * Despite the name, this adds the fragment over whatever already sits in
     * CoursesContentContainer, under an empty tag. Nothing is removed and nothing is put on the
     * back stack.
     */
    public final void replaceFragment(Fragment fragment)
    {
        FragmentManager manager = ((AppCompatActivity) context).getSupportFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.CoursesContentContainer, fragment, "").commit();
    }

    public void showDialog(boolean fromOption)
    {
        // When the activity is finishing, all setup is skipped, so no dialog is shown on a closing
        // window. requestWindowFeature has to come before setContentView, because the platform
        // rejects feature requests once content is set.
        if (!((Activity) context).isFinishing())
        {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.hands_free_main_option);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            // The transparent background lets the layout's own shape show through, and
            // MATCH_PARENT stretches the dialog across the screen width.
            if (dialog.getWindow() != null)
            {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            // The fragment is added first and the dialog is hidden afterwards. Both use the same
            // mode field and dialog instance.
            LinearLayout option = dialog.findViewById(R.id.hands_free_settings);
            new ClickHelper(option, true).setClickListener(new ClickHelper.ClickListener()
            {
                @Override
                public boolean onClick(View v)
                {
                    replaceFragment(new HandsFreeSettingsFragment2(mode));
                    new DialogVisibilityHelper().setDialogVisible(false, dialog);

                    return false;
                }
            });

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

            // When fromOption is true, DialogVisibilityHelper makes the dialog visible; otherwise
            // Dialog.show is called directly.
            if (fromOption)
                new DialogVisibilityHelper().setDialogVisible(true, dialog);
            else
                dialog.show();
        }
    }

    public static int getMode(HandsFreeOptionsDialog optionsDialog)
    {
        return optionsDialog.mode;
    }

    public static void openFragment(HandsFreeOptionsDialog optionsDialog, Fragment fragment)
    {
        optionsDialog.replaceFragment(fragment);
    }

    public static Dialog getDialog(HandsFreeOptionsDialog optionsDialog)
    {
        return optionsDialog.dialog;
    }
}
