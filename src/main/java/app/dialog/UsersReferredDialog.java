/*
 * Shows a no-title, full-width dialog that reports the bonus earned from referred users. The total
 * is the configured per-referral bonus multiplied by the stored referred count. The OK button
 * resets that count and calls the callback. A back-key cancel calls the callback but keeps the
 * count, so the next show reports the same total. The listeners reach the dialog and the callback
 * through the static accessors when they fire, following a Dialog swapped in by createCallback.
 * The context must be an Activity.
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

import app.util.AppPreferences;
import app.util.ClickHelper;
import app.util.ConfigFactory;

import com.norvotix.french6000.R;

public class UsersReferredDialog {

    public final Context context;
    public CallbackHolder callbackHolder;
    public Dialog dialog;

    public UsersReferredDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    public CallbackHolder getCallbackHolder() {
        // Creates the holder lazily. getHolder returns the raw field, which stays null until
        // setCallback runs.
        return callbackHolder != null ? callbackHolder : (callbackHolder = new CallbackHolder());
    }

    public void showDialog(boolean showWithHelper) {
        // The cast throws ClassCastException for a non-Activity context. A finishing Activity gets
        // nothing built.
        if (((Activity) context).isFinishing()) {
            return;
        }

        // This must come before setContentView, because the window rejects feature requests once
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_users_referred_count);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        String config = new ConfigFactory().getReferralBonus(context);

        // The config text must be a decimal int. Otherwise parseInt throws NumberFormatException
        // and the dialog is never shown.
        int bonusPerReferral = Integer.parseInt(config);
        int usersReferred = AppPreferences.getReferredCount(context);

        TextView txt_message = dialog.findViewById(R.id.message_txt);
        // The total is computed in int arithmetic. For example, a bonus of "25" and 4 referred
        // users give the format arguments "100" and "4".
        txt_message.setText(context.getResources().getString(R.string.dialog_refer_earn_from_friends_message,String.valueOf(bonusPerReferral * usersReferred),String.valueOf(usersReferred)));

        LinearLayout okBtn = dialog.findViewById(R.id.ok_btn);

        new ClickHelper(okBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The count is reset before the callback runs, so a callback that reads it sees 0.
                AppPreferences.resetReferredCount(getContext(UsersReferredDialog.this));
                if (getHolder(UsersReferredDialog.this) != null && CallbackHolder.getCallback(getHolder(UsersReferredDialog.this)) != null) {
                    CallbackHolder.getCallback(getHolder(UsersReferredDialog.this)).onAction();
                }
                new DialogVisibilityHelper().setDialogVisible(false, getDialog(UsersReferredDialog.this));
                return false;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A cancel calls the same onAction as OK but does not reset the count.
                if (getHolder(UsersReferredDialog.this) != null && CallbackHolder.getCallback(getHolder(UsersReferredDialog.this)) != null) {
                    CallbackHolder.getCallback(getHolder(UsersReferredDialog.this)).onAction();
                }
            }
        });

        // createCallback passes false, so a rebuild shows directly instead of through
        // DialogVisibilityHelper.
        if (showWithHelper) {
            new DialogVisibilityHelper().setDialogVisible(true, dialog);
        } else {
            dialog.show();
        }
    }

    public static Dialog getDialog(UsersReferredDialog usersReferredDialog) {
        return usersReferredDialog.dialog;
    }

    public static Dialog setDialog(UsersReferredDialog usersReferredDialog, Dialog dialog) {
        usersReferredDialog.dialog = dialog;
        return dialog;
    }

    public static Context getContext(UsersReferredDialog usersReferredDialog) {
        return usersReferredDialog.context;
    }

    public static CallbackHolder getHolder(UsersReferredDialog usersReferredDialog) {
        return usersReferredDialog.callbackHolder;
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    // Closes the current dialog if shown and builds it again on a fresh Dialog.
    public DismissListener createCallback(){
        // showDialog requests a window feature, which throws on a Dialog that already has content,
        // so a rebuild needs the fresh Dialog set below. A finishing Activity gets only the
        // dismiss.
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (getDialog(UsersReferredDialog.this) != null && getDialog(UsersReferredDialog.this).isShowing()) {
                    dismissDialog();
                }
                if (!((Activity) getContext(UsersReferredDialog.this)).isFinishing()) {
                    setDialog(UsersReferredDialog.this, new Dialog(getContext(UsersReferredDialog.this)));
                    showDialog(false);
                }
            }
        };
    }

    public void setCallback(UsersReferredCallback callback) {
        // Creates the holder if needed and replaces any earlier callback.
        CallbackHolder.setCallback(getCallbackHolder(), callback);
    }

    public interface UsersReferredCallback {
        void onAction();
    }

    public static class CallbackHolder {
        public UsersReferredCallback callback;

        public static UsersReferredCallback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        public static UsersReferredCallback setCallback(CallbackHolder holder, UsersReferredCallback callback) {
            return holder.callback = callback;
        }
    }
}
