/*
 * Shows a no-title, full-width dialog whose message embeds the referral bonus twice. It reports a
 * top-button click, a bottom-button click or a back-key cancel through a holder with separate top
 * and bottom callback slots. showDialog has no direct-show branch and always passes the dialog to
 * DialogVisibilityHelper. Each button hides the dialog before calling back, and a cancel is
 * reported as a bottom click. The listeners reach the dialog and the callbacks through the static
 * accessors when they fire, so they follow a Dialog swapped in by createCallback.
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
import app.util.ConfigFactory;

import com.norvotix.french6000.R;

public class ShareEarnDialog {

    public final Context context;
    public CallbackHolder callbackHolder;
    public Dialog dialog;

    public ShareEarnDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    public CallbackHolder getCallbackHolder() {
        // Creates the holder on first use. getHolder returns the raw field, which is null until
        // setCallback runs.
        return callbackHolder != null ? callbackHolder : (callbackHolder = new CallbackHolder());
    }

    // The same callback serves both buttons.
    public void setCallback(ShareEarnCallback callback) {
        // Top clicks then call onTopClick on this object, while bottom clicks and cancels call
        // onBottomClick. Passing null clears both slots.
        CallbackHolder.setTopCallback(getCallbackHolder(), callback);
        CallbackHolder.setBottomCallback(getCallbackHolder(), callback);
    }

    public void showDialog() {
        // The cast throws ClassCastException for a non-Activity context. A finishing Activity gets
        // no dialog.
        if (((Activity) context).isFinishing()) {
            return;
        }

        // This must precede setContentView, because the window rejects feature requests after
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_share_earn_layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A cancel uses the bottom slot, so onBottomClick receives both bottom-button
                // presses and back-key dismissals.
                if (getHolder(ShareEarnDialog.this) != null && CallbackHolder.getBottomCallback(getHolder(ShareEarnDialog.this)) != null) {
                    CallbackHolder.getBottomCallback(getHolder(ShareEarnDialog.this)).onBottomClick();
                }
            }
        });

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        String referCode = new ConfigFactory().getReferralBonus(context);
        TextView textView = dialog.findViewById(R.id.messageTxt);
        // The same bonus string fills both format arguments of the message.
        textView.setText(context.getResources().getString(R.string.dialog_share_earn_message,referCode,referCode));

        LinearLayout buttonTop = dialog.findViewById(R.id.buttonTop);
        LinearLayout buttonBottom = dialog.findViewById(R.id.buttonBottom);

        new ClickHelper(buttonTop, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The dialog is hidden first and the callback runs afterwards, the reverse of the
                // order in the sibling dialogs.
                new DialogVisibilityHelper().setDialogVisible(false, getDialog(ShareEarnDialog.this));
                if (getHolder(ShareEarnDialog.this) != null && CallbackHolder.getTopCallback(getHolder(ShareEarnDialog.this)) != null) {
                    CallbackHolder.getTopCallback(getHolder(ShareEarnDialog.this)).onTopClick();
                }

                return false;
            }
        });

        new ClickHelper(buttonBottom, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                new DialogVisibilityHelper().setDialogVisible(false, getDialog(ShareEarnDialog.this));
                // The bottom slot is read here as well as in the cancel listener.
                if (getHolder(ShareEarnDialog.this) != null && CallbackHolder.getBottomCallback(getHolder(ShareEarnDialog.this)) != null) {
                    CallbackHolder.getBottomCallback(getHolder(ShareEarnDialog.this)).onBottomClick();
                }

                return false;
            }
        });

        // First shows and createCallback rebuilds both go through DialogVisibilityHelper.
        new DialogVisibilityHelper().setDialogVisible(true, dialog);
    }

    public static Dialog getDialog(ShareEarnDialog shareEarnDialog) {
        return shareEarnDialog.dialog;
    }

    public static Dialog setDialog(ShareEarnDialog shareEarnDialog, Dialog dialog) {
        shareEarnDialog.dialog = dialog;
        return dialog;
    }

    public static void callDismissDialog(ShareEarnDialog shareEarnDialog) {
        shareEarnDialog.dismissDialog();
    }

    public static Context getContext(ShareEarnDialog shareEarnDialog) {
        return shareEarnDialog.context;
    }

    public static CallbackHolder getHolder(ShareEarnDialog shareEarnDialog) {
        return shareEarnDialog.callbackHolder;
    }

    public final void dismissDialog() {
        dialog.dismiss();
    }

    // Closes the current dialog if shown and builds it again on a fresh Dialog.
    public DismissListener createCallback(){
        // showDialog requests a window feature, which throws on a Dialog that already has content,
        // so the rebuild below needs the fresh Dialog. A finishing Activity gets only the dismiss.
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (getDialog(ShareEarnDialog.this) != null && getDialog(ShareEarnDialog.this).isShowing()) {
                    dismissDialog();
                }
                if (!((Activity) getContext(ShareEarnDialog.this)).isFinishing()) {
                    setDialog(ShareEarnDialog.this, new Dialog(getContext(ShareEarnDialog.this)));
                    showDialog();
                }
            }
        };
    }

    public interface ShareEarnCallback {
        boolean onTopClick();
        boolean onBottomClick();
    }

    public static class CallbackHolder {
        /**
         * Each slot is read by its own path: topCallback by the top button, and bottomCallback by
         * the bottom button and by cancel.
         */
        public ShareEarnCallback topCallback, bottomCallback;

        public static ShareEarnCallback getBottomCallback(CallbackHolder holder) {
            return holder.bottomCallback;
        }

        public static ShareEarnCallback setBottomCallback(CallbackHolder holder, ShareEarnCallback callback) {
            return holder.bottomCallback = callback;
        }

        public static ShareEarnCallback getTopCallback(CallbackHolder holder) {
            return holder.topCallback;
        }

        public static ShareEarnCallback setTopCallback(CallbackHolder holder, ShareEarnCallback callback) {
            return holder.topCallback = callback;
        }
    }
}
