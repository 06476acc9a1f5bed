/*
 * Shows a no-title, full-width dialog whose message embeds the referral bonus from ConfigFactory.
 * It records the referral through ReferralManager and reports either the OK button or a back-key
 * cancel to one optional callback. showDialog builds the layout and the listeners. The listeners
 * reach the dialog and the callback through the static accessors when they fire, so they follow a
 * Dialog swapped in by createCallback. The context must be an Activity.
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
import app.util.ConfigFactory;
import app.util.ReferralManager;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class ReferredDialog {

    public Context context;
    public CallbackHolder callbackHolder;
    public Dialog dialog;

    public ReferredDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    public CallbackHolder getCallbackHolder() {
        // Creates the holder on first use. getHolder returns the raw field, which is null until
        // setCallback runs, hence the null checks in the listeners.
        return callbackHolder != null ? callbackHolder : (callbackHolder = new CallbackHolder());
    }

    public void showDialog(boolean showWithHelper) {
        // The cast throws ClassCastException for a non-Activity context. A finishing Activity gets
        // nothing built.
        if (((Activity) context).isFinishing()) {
            return;
        }

        // This must precede setContentView, because the window rejects feature requests after
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_referred);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        // The bonus string is passed unchanged as the single format argument of the message.
        String referCode = new ConfigFactory().getReferralBonus(context);
        TextViewCustom txt_message = dialog.findViewById(R.id.message_txt);
        txt_message.setText(context.getResources().getString(R.string.dialog_refer_earn_message,referCode));

        LinearLayout okBtn = dialog.findViewById(R.id.ok_btn);

        // This runs on every build, including a rebuild by createCallback, before the user presses
        // anything.
        new ReferralManager().markReferred(context);

        new ClickHelper(okBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // OK and cancel both call the same onAction, so the callback cannot tell them
                // apart. Here it runs before the dialog is hidden.
                if (getHolder(ReferredDialog.this) != null && CallbackHolder.getCallback(getHolder(ReferredDialog.this)) != null) {
                    CallbackHolder.getCallback(getHolder(ReferredDialog.this)).onAction();
                }
                new DialogVisibilityHelper().setDialogVisible(false, getDialog(ReferredDialog.this));
                return false;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (getHolder(ReferredDialog.this) != null && CallbackHolder.getCallback(getHolder(ReferredDialog.this)) != null) {
                    CallbackHolder.getCallback(getHolder(ReferredDialog.this)).onAction();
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

    public static Dialog getDialog(ReferredDialog referredDialog) {
        return referredDialog.dialog;
    }

    public static Dialog setDialog(ReferredDialog referredDialog, Dialog dialog) {
        referredDialog.dialog = dialog;
        return dialog;
    }

    public static Context getContext(ReferredDialog referredDialog) {
        return referredDialog.context;
    }

    public static CallbackHolder getHolder(ReferredDialog referredDialog) {
        return referredDialog.callbackHolder;
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    // Closes the current dialog if shown and builds it again on a fresh Dialog.
    public DismissListener createCallback(){
        // A new Dialog is needed because showDialog requests a window feature, which throws on a
        // Dialog that already has content. A finishing Activity gets only the dismiss.
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (getDialog(ReferredDialog.this) != null && getDialog(ReferredDialog.this).isShowing()) {
                    dismissDialog();
                }
                if (!((Activity) getContext(ReferredDialog.this)).isFinishing()) {
                    setDialog(ReferredDialog.this, new Dialog(getContext(ReferredDialog.this)));
                    showDialog(false);
                }
            }
        };
    }

    public void setCallback(ReferredCallback callback) {
        // Creates the holder if needed and replaces any earlier callback.
        CallbackHolder.setCallback(getCallbackHolder(), callback);
    }

    public interface ReferredCallback {
        void onAction();
    }

    public static class CallbackHolder {
        public ReferredCallback callback;

        public static ReferredCallback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        public static ReferredCallback setCallback(CallbackHolder holder, ReferredCallback callback) {
            return holder.callback = callback;
        }
    }
}
