/*
 * Shows text dialogs with a title, a formatted message and one button, and notifies an optional
 * InfoListener on OK or cancel. showInfo keeps the context, title, message and Dialog in fields so
 * that createRetryListener can close and re-show the same content later. showInfoWithButton uses a
 * local Dialog, a custom button label and an always-visible title, and leaves those fields
 * untouched. The nested DismissListener lets one object act both as this dialog's listener and as
 * an app.dialog.DismissListener.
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
import com.norvotix.widgets.textview.TextViewCustom;

import app.util.AppUtils;
import app.util.ClickHelper;

public class InfoDialog {

    /**
     * These four fields are set only by showInfo and read by createRetryListener; they stay null
     * until showInfo has run.
     */
    public Dialog dialog;
    public Context context;
    public String title;
    public String message;

    /**
     * Callbacks read the listener through this holder when they fire, so setListener may come
     * before or after a show call.
     */
    public ListenerHolder listenerHolder;

    public static class ListenerHolder {
        public InfoListener listener;

    }

    public interface InfoListener {
        void onDismiss();
    }

    /**
     * A listener usable both for this dialog (setListener) and as the main screen's popup handle.
     */
    public interface DismissListener extends InfoListener, app.dialog.DismissListener {
    }

    public ListenerHolder getOrCreateListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * Holds no context; each show call supplies one.
     */
    public InfoDialog() {
    }

    /**
     * Alias of showInfo.
     */
    public void show(Context context, String title, String message) {
        showInfo(context, title, message);
    }

    /**
     * The context must be an Activity. The fields are updated only when the Activity is not
     * finishing, so a skipped call leaves the previous content in place for a retry.
     */
    public void showInfo(Context context, String title, String message) {
        if (!((Activity) context).isFinishing()) {
            this.context = context;
            this.title = title;
            this.message = message;

            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_info_layout);

            dialog.setCancelable(true);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                LinearLayout titleContainer = dialog.findViewById(R.id.titleContainer);
                LinearLayout buttonDone = dialog.findViewById(R.id.ok_btn);
                TextViewCustom dialogTxt = dialog.findViewById(R.id.okBtn_txt);
                TextViewCustom messageTxt = dialog.findViewById(R.id.message_txt);
                TextViewCustom titleTxt = dialog.findViewById(R.id.title_txt);

                // A null title hides the whole title row.
                if (title != null) {
                    titleTxt.setText(title);
                } else {
                    titleContainer.setVisibility(View.GONE);
                }

                messageTxt.setText(AppUtils.toSpanned(message));
                dialogTxt.setText(context.getResources().getString(R.string.dialog_button_ok_text));

                // Back press notifies the listener. OK goes through dismiss, which does not fire
                // this cancel listener, so onDismiss runs only once.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (listenerHolder != null && listenerHolder.listener != null) {
                            listenerHolder.listener.onDismiss();
                        }
                    }
                });

                // Captures this Dialog so OK closes the dialog it belongs to, even after a later
                // showInfo call replaces the dialog field.
                final Dialog shownDialog = dialog;
                new ClickHelper(buttonDone, true).setListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        new DialogVisibilityHelper().setDialogVisible(false, shownDialog);
                        if (listenerHolder != null && listenerHolder.listener != null) {
                            listenerHolder.listener.onDismiss();
                        }
                        return false;
                    }
                });

                new DialogVisibilityHelper().setDialogVisible(true, dialog);
            }
        }
    }

    /**
     * Unlike showInfo, this neither hides the title row for a null title nor stores anything in
     * fields, so a retry re-shows the last showInfo content instead of this one.
     */
    public void showInfoWithButton(Context context, String title, String message, String btnMsg) {
        if (!((Activity) context).isFinishing()) {

            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_info_layout);

            dialog.setCancelable(true);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                LinearLayout buttonDone = dialog.findViewById(R.id.ok_btn);
                TextViewCustom dialogTxt = dialog.findViewById(R.id.okBtn_txt);
                TextViewCustom messageTxt = dialog.findViewById(R.id.message_txt);
                TextViewCustom titleTxt = dialog.findViewById(R.id.title_txt);


                titleTxt.setText(title);
                messageTxt.setText(AppUtils.toSpanned(message));
                dialogTxt.setText(btnMsg);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (listenerHolder != null && listenerHolder.listener != null) {
                            listenerHolder.listener.onDismiss();
                        }
                    }
                });

                new ClickHelper(buttonDone, true).setListener(new ClickHelper.ClickListener() {
                    @Override
                    public boolean onClick(View v) {
                        new DialogVisibilityHelper().setDialogVisible(false, dialog);
                        if (listenerHolder != null && listenerHolder.listener != null) {
                            listenerHolder.listener.onDismiss();
                        }
                        return false;
                    }
                });

                new DialogVisibilityHelper().setDialogVisible(true, dialog);
            }
        }
    }

    /**
     * Creates the holder on first use; a later call replaces the listener.
     */
    public void setListener(InfoListener listener) {
        getOrCreateListenerHolder().listener = listener;
    }

    /**
     * showInfo must have run first, because the returned listener reads context, title and message
     * from the fields. It closes a showing dialog with dismiss rather than cancel, so no onDismiss
     * callback fires, and then, if the Activity is alive, shows the same info again.
     */
    public DismissListener createRetryListener() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context);
                    showInfo(context, title, message);
                }
            }
        };
    }
}
