/*
 * Shows a no-title, full-width dialog whose title embeds a course total, and sends its two buttons
 * and the back-key cancel to an optional caller callback, to rate-app preference writes and to a
 * store-listing step. showDialog reads the totals once, builds the layout and wires the listeners.
 * The listeners look up the dialog and the CallbackHolder through the static accessors when they
 * fire, so they follow whichever Dialog the field holds at that moment. The context must be an
 * Activity, because showDialog and createCallback both cast it.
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

import app.dashboard3.BaseSignInActivity;
import app.progress.BeeEarnings;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class RateAppDialog {

    public Context context;
    public CallbackHolder callbackHolder;
    public Dialog dialog;

    public RateAppDialog(Context context) {
        this.dialog = new Dialog(context);
        this.context = context;
    }

    public final CallbackHolder getCallbackHolder() {
        // Creates the holder on first use only. getHolder reads the raw field, which stays null
        // until setCallback runs, so every listener checks it for null.
        return callbackHolder != null ? callbackHolder : (callbackHolder = new CallbackHolder());
    }

    /**
     * The right button runs this after the callback and the hide step. It logs only when the
     * context is a BaseSignInActivity, then calls openStoreListing for any context.
     */
    public final void onDismiss() {
        if (context instanceof BaseSignInActivity) {
            ((BaseSignInActivity) context).logRateApp("Dialog");
        }
        AppUtils.openStoreListing(context);
    }

    public void showDialog(boolean showWithHelper) {

        // The cast throws ClassCastException for a non-Activity context. A finishing Activity gets
        // no dialog and no listeners.
        if (((Activity) context).isFinishing()) {
            return;
        }

        // This must come before setContentView, because the window rejects feature requests once
        // content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_the_app);
        // Touching outside never cancels, but the back key still does and reaches the cancel
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        LinearLayout okBtn = dialog.findViewById(R.id.right_btn);
        LinearLayout noBtn = dialog.findViewById(R.id.left_btn);
        TextView titleTxt = (TextViewCustom) dialog.findViewById(R.id.title_txt);

        BeeEarnings beeEarnings = new BeeEarnings();
        // The totals are read once per build. Element 1 goes into the title, and the whole array
        // goes to getBucketSize, whose result the listeners capture as edges.
        int[] languageTotal = beeEarnings.getCourseTotal(context, AppUtils.getLanguageId2(context));
        int edges = AppUtils.getBucketSize(languageTotal);
        titleTxt.setText(context.getResources().getString(R.string.dialog_rate_app_title, String.valueOf(languageTotal[1])));

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                AppPreferences.setRateAppStateFor(context, edges);
                // edges was fixed when the dialog was built. Only when it equals 100 is
                // setRateAppState written on top of the per-bucket state.
                if (edges == 100) {
                    AppPreferences.setRateAppState(context);
                }
                if (getHolder(RateAppDialog.this) != null && CallbackHolder.getCallback(getHolder(RateAppDialog.this)) != null) {
                    CallbackHolder.getCallback(getHolder(RateAppDialog.this)).onAction();
                }
            }
        });


        // Right button: the callback runs first, then the dialog is hidden, then onDismiss runs.
        // Unlike the left button and cancel, this path writes no rate-app preference.
        new ClickHelper(okBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (getHolder(RateAppDialog.this) != null && CallbackHolder.getCallback(getHolder(RateAppDialog.this)) != null) {
                    CallbackHolder.getCallback(getHolder(RateAppDialog.this)).onAction();
                }
                new DialogVisibilityHelper().setDialogVisible(false, getDialog(RateAppDialog.this));
                onDismiss();
                return false;
            }
        });

        new ClickHelper(noBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {

                if (getHolder(RateAppDialog.this) != null && CallbackHolder.getCallback(getHolder(RateAppDialog.this)) != null) {
                    CallbackHolder.getCallback(getHolder(RateAppDialog.this)).onAction();
                }

                new DialogVisibilityHelper().setDialogVisible(false, getDialog(RateAppDialog.this));

                // Writes the same preferences as cancel, so declining and backing out leave the
                // same stored state.
                AppPreferences.setRateAppStateFor(context, edges);
                if (edges == 100) {
                    AppPreferences.setRateAppState(context);
                }
                return false;
            }
        });

        // createCallback passes false, so a rebuilt dialog is shown directly instead of through
        // DialogVisibilityHelper.
        if (showWithHelper) {
            new DialogVisibilityHelper().setDialogVisible(true, dialog);
        } else {
            dialog.show();
        }
    }

    public static Dialog getDialog(RateAppDialog rateAppDialog) {
        return rateAppDialog.dialog;
    }

    public static Dialog setDialog(RateAppDialog rateAppDialog, Dialog dialog) {
        rateAppDialog.dialog = dialog;
        return dialog;
    }

    public static void callDismissDialog(RateAppDialog rateAppDialog) {
        rateAppDialog.dismissDialog();
    }

    public static Context getContext(RateAppDialog rateAppDialog) {
        return rateAppDialog.context;
    }

    public static CallbackHolder getHolder(RateAppDialog rateAppDialog) {
        return rateAppDialog.callbackHolder;
    }

    public static void callOnDismiss(RateAppDialog rateAppDialog) {
        rateAppDialog.onDismiss();
    }

    public final void dismissDialog() {
        dialog.dismiss();
    }

    // Closes the current dialog if shown and builds it again on a fresh Dialog.
    public DismissListener createCallback(){
        // showDialog calls requestWindowFeature, which throws on a Dialog that already has
        // content, so a reshow needs the new Dialog set here. If the Activity is finishing, the
        // old dialog is still dismissed but nothing is rebuilt.
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (getDialog(RateAppDialog.this) != null && getDialog(RateAppDialog.this).isShowing()) {
                    dismissDialog();
                }
                if (!((Activity) getContext(RateAppDialog.this)).isFinishing()) {
                    setDialog(RateAppDialog.this, new Dialog(getContext(RateAppDialog.this)));
                    showDialog(false);
                }
            }
        };
    }

    public void setCallback(RateAppCallback callback) {
        // Creates the holder if needed and replaces any earlier callback. With null, the buttons
        // and cancel run without a callback.
        CallbackHolder.setCallback(getCallbackHolder(), callback);
    }

    public interface RateAppCallback{
        void onAction();
    }

    public static class CallbackHolder {
        public RateAppCallback callback;

        public static RateAppCallback getCallback(CallbackHolder holder) {
            return holder.callback;
        }

        public static RateAppCallback setCallback(CallbackHolder holder, RateAppCallback callback) {
            return holder.callback = callback;
        }
    }
}
