/*
 * Shows a dialog that announces new alphabet, word and phrase content, with one message per
 * positive count. The constructor stores the counts and a Dialog. show inflates the layout,
 * attaches the cancel, OK and choose handlers, then fills or hides each message. Every exit path
 * runs the registered Callback, and the choose button also posts a NavigationEvent on the default
 * EventBus. getDismissCallback returns a listener that rebuilds the dialog on a new Dialog through
 * show(false).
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

import app.model4.NavigationEvent;
import app.util.AppUtils;
import app.util.ClickHelper;
import com.norvotix.french6000.R;
import org.greenrobot.eventbus.EventBus;

public class LevelUpDialog
{
    /**
     * Must be an Activity, because show and the dismiss listener cast it to check isFinishing; any
     * other Context throws ClassCastException.
     */
    private final Context context;

    public LevelUpDialog(Context cnx, int alphabetCount, int wordCount, int phraseCount)
    {
        dialog = new Dialog(cnx);
        context = cnx;
        this.alphabetCount = alphabetCount;
        this.wordCount = wordCount;
        this.phraseCount = phraseCount;
    }

    /**
     * With showNow true the dialog is shown through DialogVisibilityHelper and language
     * descriptors are saved afterwards; with false, dialog.show() is called directly and nothing
     * is saved.
     */
    public void show(boolean showNow)
    {
        if (((Activity) context).isFinishing())
        {
            return;
        }

        // Android only accepts the no-title request before setContentView, so a Dialog that
        // already has content cannot run show again; the dismiss listener creates a new Dialog
        // first for this reason.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.level_up_dialog);

        // The back key still cancels and reaches the cancel listener, but a tap outside the window
        // is ignored.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null)
        {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // A cancel counts as an action, so the callback fires on back press just as it does for
        // the buttons.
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
                // This holds whenever wordCount is positive and phraseCount is zero or more. For
                // example, 5 words with 0 phrases posts event 10, while 0 words with 3 phrases
                // posts event 11.
                if ((wordCount > 0 && phraseCount > 0) || (wordCount > 0 && phraseCount == 0))
                {
                    EventBus.getDefault().post(new NavigationEvent(10));
                }
                else
                {
                    EventBus.getDefault().post(new NavigationEvent(11));
                }
                dismissNow();
                return false;
            }
        });
        //endregion

        if (showNow)
        {
            DialogVisibilityHelper dh = new DialogVisibilityHelper();
            dh.setDialogVisible(true, dialog);
        }
        else
        {
            dialog.show();
        }

        // show messages
        TextView messageAlphabet = dialog.findViewById(R.id.level_up_message_text_alphabet);
        if (alphabetCount > 0)
        {
            messageAlphabet.setText(R.string.dialog_new_content_available_string_alphabet);
        }
        else
        {
            messageAlphabet.setVisibility(View.GONE);
        }

        TextView messageWords = dialog.findViewById(R.id.level_up_message_text_words);
        if (wordCount > 0)
        {
            // The count is passed as a format argument, so with wordCount 12 the resource string
            // receives "12".
            messageWords.setText(context.getResources().getString(R.string.dialog_new_content_available_string_words, String.valueOf(wordCount)));
        }
        else
        {
            messageWords.setVisibility(View.GONE);
        }

        TextView messagePhrases = dialog.findViewById(R.id.level_up_message_text_phrases);
        if (phraseCount > 0)
        {
            messagePhrases.setText(context.getResources().getString(R.string.dialog_new_content_available_string_phrases, String.valueOf(phraseCount)));
        }
        else
        {
            messagePhrases.setVisibility(View.GONE);
        }
        // hide choose button if alphabet only
        if (alphabetCount > 0 && wordCount == 0 && phraseCount == 0)
        {
            buttonLayout.setVisibility(View.GONE);
        }

        if (showNow)
        {
            // Only the showNow path saves, so a rebuild through the dismiss listener does not save
            // again.
            AppUtils.saveLanguageDescriptors(context);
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
     * The listener closes the dialog if it is showing. Unless the Activity is finishing, it then
     * swaps in a new Dialog and runs show(false), which reuses the stored counts and callback.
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
     * Creates the holder on first use, so later setCallback calls replace the callback inside the
     * same holder.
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
    private int alphabetCount;
    private int wordCount;
    private int phraseCount;
}
