/*
 * Wraps an Android Dialog that has a title, an HTML message, an optional question line, an
 * optional icon and two buttons. It remembers every argument passed to it so the same dialog can
 * be rebuilt later. All show variants funnel into showWithIcon, which stores the arguments,
 * inflates the layout, and wires the buttons and back-press cancel to the DialogCallback held in
 * ButtonListeners. recreateDialog and the hook from createCallback discard the window, create a
 * fresh Dialog and replay the stored content through renderCurrent.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class SimpleDialog {

    //region Variables

    public ButtonListeners listeners;
    public Context context;
    public Dialog dialog;
    /**
     * Records which show variant ran, for renderCurrent. The value -1 means nothing has been shown
     * yet, and renderCurrent then does nothing.
     */
    public int type = -1;
    public String title = "";
    public String message = "";
    public String question = "";
    public String leftText = "";
    public String okText = "";
    /**
     * Chooses which callback a back-press cancel reaches: onPositive when true, onNegative when
     * false.
     */
    public boolean cancelOnPositive = true;
    /**
     * The value -1 means no icon: the image view is left untouched and the portrait layout is
     * used.
     */
    public int iconRes = -1;
    //endregion

    //region Constructors & Getters & Setters

    public SimpleDialog(Context context) {
        dialog = new Dialog(context);
        this.context = context;
    }

    /**
     * Creates the holder on first use, so setCallback works before or after showing.
     */
    public ButtonListeners getListeners() {
        if (listeners != null) {
            return listeners;
        } else {
            listeners = new ButtonListeners();
            return listeners;
        }
    }

    /**
     * A fresh Dialog is needed because showWithIcon calls requestWindowFeature, which Android
     * rejects once content has been set on a window.
     */
    public void recreateDialog() {
        if (dialog != null && context != null) {
            dialog.dismiss();
            dialog = new Dialog(context);
            renderCurrent();
        }
    }

    /**
     * One object serves both buttons and the cancel path. The left button, and a cancel with
     * cancelOnPositive true, call onPositive; the right button and any other cancel call
     * onNegative.
     */
    public void setCallback(DialogCallback listener) {
        getListeners().positive = listener;
        getListeners().negative = listener;
    }
    //endregion

    //region Methods

    public final void renderCurrent() {
        // Every show path ends in showWithIcon, which sets type to 4 and stores all arguments.
        // After any show, the replay therefore goes through case 4 with the same values.
        switch (type) {
            case 1:
                showSimple(title, message, leftText, okText, cancelOnPositive);
                break;
            case 2:
                showWithImage(title, message, leftText, okText, cancelOnPositive, iconRes);
                break;
            case 3:
                showQuestion(title, message, question, leftText, okText, cancelOnPositive);
                break;
            case 4:
                showWithIcon(title, message, question, leftText, okText, cancelOnPositive, iconRes);
                break;
        }
    }

    public void showQuestion(String title, String message, String question, String buttonText, String titleOkButton, boolean cancelOk) {
        type = 3;
        showWithIcon(title, message, question, buttonText, titleOkButton, cancelOk, -1);
    }

    public void showWithIcon(String title, String message, final String question, String leftButtonText, String rightButtonText, boolean cancelOk, int iconId) {
        type = 4;
        this.title = title;
        this.message = message;
        this.question = question;
        this.leftText = leftButtonText;
        this.okText = rightButtonText;
        this.cancelOnPositive = cancelOk;
        this.iconRes = iconId;


        // Nothing is drawn unless the context is an Activity that is not finishing. The arguments
        // are still stored, so a later replay can show them.
        if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            int layout = R.layout.dialog_layout;
            // The landscape layout is used only when an icon is present; for example, a landscape
            // call with iconId -1 still gets dialog_layout.
            if ((AppUtils.getScreenOrientation(context) == Configuration.ORIENTATION_LANDSCAPE) && (iconId != -1)) {
                layout = R.layout.dialog_layout_land;
            }
            dialog.setContentView(layout);
            dialog.setCanceledOnTouchOutside(false);

            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Any cancel turns the dialog-priority preference off, which reopens
                    // MainPopupManager.canShowPopup; button clicks do not touch the preference.
                    AppPreferences.setDialogPriority(context, false);
                    if (cancelOk) {
                        if ((listeners != null) && (listeners.positive != null)) {
                            listeners.positive.onPositive();
                        }
                    } else {
                        if ((listeners != null) && (listeners.negative != null)) {
                            listeners.negative.onNegative();
                        }
                    }
                }
            });

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            if (iconId != -1) {
                ImageView image = dialog.findViewById(R.id.dialog_layout_image);
                image.setImageResource(iconId);
                image.setVisibility(View.VISIBLE);
            }

            TextViewCustom titleTxt = dialog.findViewById(R.id.title_txt);
            TextViewCustom messageTxt = dialog.findViewById(R.id.message_txt);
            TextViewCustom questionTxt = dialog.findViewById(R.id.question_txt);
            LinearLayout leftBtn = dialog.findViewById(R.id.left_btn);
            TextViewCustom leftTxtBtn = dialog.findViewById(R.id.leftTxt);
            LinearLayout rightBtn = dialog.findViewById(R.id.right_btn);
            TextViewCustom rightTxtBtn = dialog.findViewById(R.id.okBtn_txt);

            // A null or empty title hides the title view. A null question leaves the question view
            // as the layout defines it, and null button texts keep the layout's own labels.
            if (title != null && !title.isEmpty()) {
                titleTxt.setText(title);
            } else {
                titleTxt.setVisibility(View.GONE);
            }


            messageTxt.setTextHtml(message);

            if (question != null) {
                questionTxt.setVisibility(View.VISIBLE);
                questionTxt.setText(question);
            }

            if (leftButtonText != null) {
                leftTxtBtn.setText(leftButtonText);
            }

            if (rightButtonText != null) {
                rightTxtBtn.setText(rightButtonText);
            }


            new ClickHelper(leftBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Both buttons hide the dialog through DialogVisibilityHelper before calling
                    // back, so each callback runs with the window already hidden.
                    new DialogVisibilityHelper().setDialogVisible(false, dialog);

                    if ((listeners != null) && (listeners.positive != null)) {
                        listeners.positive.onPositive();
                    }
                    return false;
                }
            });

            new ClickHelper(rightBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    new DialogVisibilityHelper().setDialogVisible(false, dialog);

                    if ((listeners != null) && (listeners.negative != null)) {
                        listeners.negative.onNegative();
                    }
                    return false;
                }
            });

            new DialogVisibilityHelper().setDialogVisible(true, dialog);
        }
    }

    public void showSimple(String title, String message, String leftButtonText, String rightButtonText, boolean cancelOk) {
        type = 1;
        showQuestion(title, message, null, leftButtonText, rightButtonText, cancelOk);
    }

    public void showWithImage(String title, String message, String leftButtonText, String rightButtonText, boolean cancelOk, int iconId) {
        type = 2;
        showWithIcon(title, message, null, leftButtonText, rightButtonText, cancelOk, iconId);
    }

    /**
     * MainPopupManager stores the returned hook as activePopup. The hook closes the window if it
     * is showing and, unless the activity is finishing, replays the stored content into a new
     * Dialog. The context must be an Activity, or the cast throws ClassCastException.
     */
    public DismissListener createCallback() {
        return new DismissListener() {
            @Override
            public void onDismiss() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (!((Activity) context).isFinishing()) {
                    dialog = new Dialog(context);
                    renderCurrent();
                }
            }
        };
    }
    //endregion

    public interface DialogCallback {
        boolean onPositive();

        boolean onNegative();
    }

    /**
     * Holds the two callbacks separately, though setCallback assigns the same object to both.
     */
    public static class ButtonListeners {
        public DialogCallback positive;
        public DialogCallback negative;
    }
}
