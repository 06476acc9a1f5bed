/*
 * Shows a one-off dialog with an image, an optional title, a formatted message and an OK button.
 * Each showImageInfo call builds its own Dialog, held only in a local variable, so calls share no
 * state except the listener holder. Both the OK button and cancelling call the listener's
 * onDismiss, which the callbacks look up when they fire, so a listener set after showing is still
 * notified.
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
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.util.AppUtils;
import app.util.ClickHelper;
import androidx.core.content.ContextCompat;

public class ImageInfoDialog {

    public ListenerHolder listenerHolder;

    public static class ListenerHolder {
        public ImageInfoListener listener;

    }

    public ListenerHolder getOrCreateListenerHolder() {
        if (listenerHolder != null) return listenerHolder;
        listenerHolder = new ListenerHolder();
        return listenerHolder;
    }

    /**
     * The context must be an Activity; nothing is shown when it is finishing or when the Dialog
     * has no window.
     */
    public void showImageInfo(Context context, int imageResource, String title, String message) {
        if (!((Activity) context).isFinishing()) {

            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_image_info_layout);

            dialog.setCancelable(true);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                LinearLayout titleContainer = dialog.findViewById(R.id.titleContainer);

                ImageView image = dialog.findViewById(R.id.image);
                LinearLayout buttonDone = dialog.findViewById(R.id.ok_btn);
                TextViewCustom dialogTxt = dialog.findViewById(R.id.okBtn_txt);
                TextViewCustom messageTxt = dialog.findViewById(R.id.message_txt);
                TextViewCustom titleTxt = dialog.findViewById(R.id.title_txt);

                // imageResource must be a drawable resource id; it is set as the view's
                // background, not as its source image.
                image.setBackground(ContextCompat.getDrawable(context, imageResource));

                // A null title hides the whole title row instead of showing empty text.
                if (title != null) {
                    titleTxt.setText(title);
                } else {
                    titleContainer.setVisibility(View.GONE);
                }
                messageTxt.setText(AppUtils.toSpanned(message));
                dialogTxt.setText(context.getResources().getString(R.string.dialog_button_ok_text));

                // Handles the back-press path. The OK button closes the dialog through dismiss,
                // which does not fire this listener, so onDismiss runs only once either way.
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

                // Shown through DialogVisibilityHelper so the open/close animation applies.
                new DialogVisibilityHelper().setDialogVisible(true, dialog);
            }
        }
    }

    /**
     * Creates the holder on first use; a later call replaces the listener.
     */
    public void setListener(ImageInfoListener listener) {
        getOrCreateListenerHolder().listener = listener;
    }

    public interface ImageInfoListener {
        void onDismiss();
    }
}
