/*
 * Shows a no-title, full-width dialog with two buttons and maps each outcome to a three-method
 * callback. The left button calls onNegative then onFinished, the right button calls onPositive
 * then onFinished, and a back-key cancel calls onFinished alone, so onFinished is the one method
 * every outcome reaches. The booleans these methods return are ignored. The listeners look up the
 * dialog and the callback through the static accessors when they fire, so they follow a Dialog
 * swapped in by createCallback. The context must be an Activity.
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

public class RegisterDialog {

    public Context context;
    public CallbackHolder callbackHolder;
    public Dialog dialog;

    public RegisterDialog(Context context) {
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
        // no dialog.
        if (((Activity) context).isFinishing()) {
            return;
        }

        // This must come before setContentView, because the window rejects feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_register_layout);
        // Outside touches do not cancel, so the cancel listener fires only on the back key.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout maybeLaterBtn = dialog.findViewById(R.id.left_btn);
        LinearLayout createAccBtn = dialog.findViewById(R.id.right_btn);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (getHolder(RegisterDialog.this) != null && CallbackHolder.getCallback(getHolder(RegisterDialog.this)) != null) {
                    // A cancel skips onPositive and onNegative entirely.
                    CallbackHolder.getCallback(getHolder(RegisterDialog.this)).onFinished();
                }
            }
        });


        new ClickHelper(maybeLaterBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (getHolder(RegisterDialog.this) != null && CallbackHolder.getCallback(getHolder(RegisterDialog.this)) != null) {
                    // Both calls happen before the dialog is hidden, in the order negative then
                    // finished.
                    CallbackHolder.getCallback(getHolder(RegisterDialog.this)).onNegative();
                    CallbackHolder.getCallback(getHolder(RegisterDialog.this)).onFinished();
                }
                new DialogVisibilityHelper().setDialogVisible(false, getDialog(RegisterDialog.this));
                return false;
            }
        });

        new ClickHelper(createAccBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                if (getHolder(RegisterDialog.this) != null && CallbackHolder.getCallback(getHolder(RegisterDialog.this)) != null) {
                    // Positive then finished, again before the dialog is hidden.
                    CallbackHolder.getCallback(getHolder(RegisterDialog.this)).onPositive();
                    CallbackHolder.getCallback(getHolder(RegisterDialog.this)).onFinished();
                }

                new DialogVisibilityHelper().setDialogVisible(false, getDialog(RegisterDialog.this));
                return false;
            }
        });

        // createCallback passes false, so a rebuilt dialog bypasses DialogVisibilityHelper.
        if (showWithHelper) {
            new DialogVisibilityHelper().setDialogVisible(true, dialog);
        } else {
            dialog.show();
        }
    }

    public static Dialog getDialog(RegisterDialog registerDialog) {
        return registerDialog.dialog;
    }

    public static Dialog setDialog(RegisterDialog registerDialog, Dialog dialog) {
        registerDialog.dialog = dialog;
        return dialog;
    }

    public static Context getContext(RegisterDialog registerDialog) {
        return registerDialog.context;
    }

    public static CallbackHolder getHolder(RegisterDialog registerDialog) {
        return registerDialog.callbackHolder;
    }

    public void dismissDialog() {
        dialog.dismiss();
    }

    // Closes the current dialog if shown and builds it again on a fresh Dialog.
    public DismissListener createCallback(){
        // showDialog requests a window feature, which throws on a Dialog that already has content,
        // so a rebuild needs the new Dialog set below. If the Activity is finishing, only the
        // dismiss happens.
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (getDialog(RegisterDialog.this) != null && getDialog(RegisterDialog.this).isShowing()) {
                    dismissDialog();
                }
                if (!((Activity) getContext(RegisterDialog.this)).isFinishing()) {
                    setDialog(RegisterDialog.this, new Dialog(getContext(RegisterDialog.this)));
                    showDialog(false);
                }
            }
        };
    }

    public void setCallback(RegisterCallback callback) {
        // Creates the holder if needed and replaces any earlier callback. With null, every outcome
        // runs without a callback.
        CallbackHolder.setCallback(getCallbackHolder(), callback);
    }

    public interface RegisterCallback {
        boolean onPositive();
        boolean onNegative();
        boolean onFinished();
    }

    public static class CallbackHolder {
        public RegisterCallback callback;

        public static RegisterCallback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        public static RegisterCallback setCallback(CallbackHolder holder, RegisterCallback callback) {
            return holder.callback = callback;
        }
    }
}
