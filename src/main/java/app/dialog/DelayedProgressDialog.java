/*
 * Schedules a full-screen, transparent progress dialog with a Lottie loading animation and a close
 * button to appear after a delay, and cancels or closes it on demand. showDelayed first calls
 * dismiss, then posts a runnable on a new Handler; the runnable builds and shows the dialog only
 * if the Activity is not finishing. dismiss removes a pending post, clears handler and runnable,
 * and closes a shown dialog, so one instance tracks a single pending or visible dialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;

import app.util.ClickHelper;

public class DelayedProgressDialog {
    public Handler handler;
    public Runnable runnable;
    public Dialog dialog;

    public void showDelayed(final Context context, long delayMillis) {
        // Cancels any earlier pending post and closes a shown dialog, so repeated calls replace
        // the earlier dialog instead of stacking a second one.
        dismiss();

        // new Handler() binds to the calling thread's Looper, so this must be called on a Looper
        // thread, and the dialog is later built on that same thread.
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // The context is cast to Activity, so a non-Activity context throws here when the
                // runnable fires.
                if (context != null && !((Activity) context).isFinishing()) {
                    dialog = new Dialog(context);
                    if (dialog.getWindow() != null) {
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.progress_dialog);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        dialog.setCancelable(true);

                        View close_btn = dialog.findViewById(R.id.closeBtn);
                        new ClickHelper(close_btn, true).setListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View v) {
                                dismiss();
                                return false;
                            }
                        });

                        LottieAnimationView lottieCheck = dialog.findViewById(R.id.loadingLottie);
                        if (lottieCheck != null) {
                            lottieCheck.setAnimation("pizza_loading.json");
                            lottieCheck.playAnimation();
                        }

                        dialog.show();
                    }
                }
            }
        };
        // Even with a zero delay the dialog appears on a later message-loop pass, not during this
        // call.
        handler.postDelayed(runnable, delayMillis);
    }

    public void dismiss() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        handler = null;
        runnable = null;
        // Any exception from Dialog.dismiss is swallowed, and the dialog field keeps its last
        // value.
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    public void show2(Context context) {
        showDelayed(context, 0);
    }
}
