/*
 * Shows a dialog with three options for locked content, which ignores outside touches and ties
 * most of its exits to finishing the host Activity. Container 1 calls onSecondAction, closes the
 * dialog and finishes the Activity. Container 2 calls onFirstAction and only closes the dialog.
 * Container 3 and a back-press cancel both close the dialog and finish the Activity without
 * notifying the listener.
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

import com.norvotix.french6000.R;

public class LockedResourcesDialog {
    public Dialog dialog;
    /**
     * Must be an AppCompatActivity, because show casts it to Activity and finishActivity casts it
     * to AppCompatActivity.
     */
    public final Context context;

    public ListenerHolder listenerHolder;

    public static class ListenerHolder {
        public LockedDialogListener listener;
    }

    public interface LockedDialogListener {
        boolean onSecondAction();

        boolean onFirstAction();
    }

    public ListenerHolder getOrCreateListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * The Dialog is created here and reused by show.
     */
    public LockedResourcesDialog(Context context) {
        dialog = new Dialog(context);
        this.context = context;
    }

    /**
     * Call this only once per instance: requestWindowFeature must precede setContentView on the
     * same Dialog, so a second call would fail. reset chooses the animated show through
     * DialogVisibilityHelper over a plain show.
     */
    public void show(boolean reset) {
        if (!((Activity) context).isFinishing()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.favourite_resources_locked_dialog);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }
            ((LinearLayout) dialog.findViewById(R.id.favourite_container_1)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener runs before the dialog closes and the Activity finishes.
                    if (listenerHolder != null && listenerHolder.listener != null) {
                        listenerHolder.listener.onSecondAction();
                    }
                    dismissDialog();
                    finishActivity();
                }
            });
            ((LinearLayout) dialog.findViewById(R.id.favourite_container_2)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listenerHolder != null && listenerHolder.listener != null) {
                        listenerHolder.listener.onFirstAction();
                    }
                    // The only option that leaves the Activity open.
                    dismissDialog();
                }
            });
            ((LinearLayout) dialog.findViewById(R.id.favourite_container_3)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                    finishActivity();
                }
            });
            // Cancelling by back press also ends the Activity, the same as option 3.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    dismissDialog();
                    finishActivity();
                }
            });
            if (reset) {
                new DialogVisibilityHelper().setDialogVisible(true, dialog);
            } else {
                dialog.show();
            }
        }
    }

    public final void finishActivity() {
        ((androidx.appcompat.app.AppCompatActivity) context).finish();
    }

    public final void dismissDialog() {
        dialog.dismiss();
    }

    /**
     * Creates the holder on first use; a later call replaces the listener.
     */
    public void setListener(LockedDialogListener listener) {
        getOrCreateListenerHolder().listener = listener;
    }
}
