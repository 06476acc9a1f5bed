/*
 * Shows a text-entry dialog whose input length is capped by the maxHealth value of a GameTuning
 * built by ConfigFactory. Callers register one TextEntryListener through setCallback and then call
 * showEditDialog. Passing a non-null value prefills the field and switches the title and button
 * texts to another set of strings. The right button and the keyboard DONE action hand non-empty
 * text to the confirm listener and hide the dialog through DialogVisibilityHelper. The left button
 * only hides it.
 */
package app.favorites2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.DialogVisibilityHelper;
import app.model4.GameTuning;
import app.util.ClickHelper;
import app.util.ConfigFactory;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

public class FavoriteEditDialog {

    public Context context;
    public Dialog dialog;
    /**
     * Stays null until setCallback or getOrCreateListeners runs. The dialog checks it for null
     * before each use, so showing the dialog without a callback just closes it on confirm.
     */
    public ListenerHolder listeners;

    public FavoriteEditDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
    }

    /**
     * Creates the holder on first call and returns that same instance afterwards, so the two
     * setter calls in setCallback fill one holder.
     */
    public ListenerHolder getOrCreateListeners() {
        return listeners != null
                ? listeners
                : (listeners = new ListenerHolder());
    }

    /**
     * Stores the same callback in both slots. The dialog's confirm paths call it through the
     * confirm slot.
     */
    public void setCallback(TextEntryListener callback) {
        getOrCreateListeners().setEditListener(callback);
        getOrCreateListeners().setConfirmListener(callback);
    }

    /**
     * The context must be an Activity because of this cast. Nothing is shown while it is
     * finishing. requestWindowFeature has to come before setContentView, because Android rejects
     * window feature requests once content is set.
     */
    public void showEditDialog(String value) {
        if (!((Activity) context).isFinishing()) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.favorite_dialog_edit_layout);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(true);

            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            TextViewCustom titleTxt = dialog.findViewById(R.id.title_txt);

            EditText editText = this.dialog.findViewById(R.id.editText);
            LinearLayout leftBtn = this.dialog.findViewById(R.id.leftBtn);
            TextViewCustom leftTxt = this.dialog.findViewById(R.id.leftTxt);
            LinearLayout rightBtn = this.dialog.findViewById(R.id.right_btn);
            TextViewCustom okBtnTxt = this.dialog.findViewById(R.id.okBtn_txt);

            // Starts dimmed. The TextWatcher below sets 1 for non-empty text and 0.7 for empty
            // text.
            rightBtn.setAlpha(0.7f);

            GameTuning config = new ConfigFactory().createTuning(context);
            // LengthFilter truncates typed or pasted input beyond that many characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(config.maxHealth)});

            // With null, the layout's own title and button texts stay and the field starts empty.
            if (value != null) {
                editText.setText(value);
                titleTxt.setText(context.getResources().getString(R.string.fa_ed_re_t));
                leftTxt.setText(context.getResources().getString(R.string.fa_ed_re_c));
                okBtnTxt.setText(context.getResources().getString(R.string.fa_ed_re_r));
            }

            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // DONE is consumed even when the text is empty, so the keyboard action does
                    // nothing and the dialog stays open. Other actions return false and are left
                    // to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        if (textView.getText() != null && !textView.getText().toString().isEmpty()) {
                            if (getListeners() != null && getListeners().getConfirmListener() != null) {
                                getListeners().getConfirmListener().onTextEntered(textView.getText().toString());
                            }

                            new DialogVisibilityHelper().setDialogVisible(false, getDialog());
                        }

                        return true;
                    }

                    return false;
                }
            });

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int delete, int count) {
                    String text = editText.getText().toString();

                    rightBtn.setAlpha(text.isEmpty() ? 0.7f : 1f);
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });

            // Tapping the field explicitly asks the input method to show the keyboard. The null
            // check guards against the service not being available.
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm =
                            (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {
                        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            // Hides the dialog without calling any listener.
            new ClickHelper(leftBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    new DialogVisibilityHelper().setDialogVisible(false, getDialog());
                    return false;
                }
            });

            new ClickHelper(rightBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View view) {
                    // Passes the current text, then closes. Empty text is ignored and the dialog
                    // stays open.
                    if (editText.getText().toString().isEmpty()) {
                        return false;
                    }

                    if (getListeners() != null && getListeners().getConfirmListener() != null) {
                        getListeners().getConfirmListener().onTextEntered(editText.getText().toString());
                    }

                    new DialogVisibilityHelper().setDialogVisible(false, getDialog());
                    return false;
                }
            });

            // Shown only after every listener is attached, so the first input is already handled.
            new DialogVisibilityHelper().setDialogVisible(true, dialog);
        }
    }

    private ListenerHolder getListeners() {
        return listeners;
    }

    private Dialog getDialog() {
        return dialog;
    }

    private Context getContext() {
        return context;
    }

    // Interfaces

    public interface TextEntryListener {
        void onTextEntered(String text);
    }

    public static class ListenerHolder {

        public FavoriteEditDialog.TextEntryListener editListener;
        public TextEntryListener confirmListener;

        /**
         * Each setter returns the listener it just stored.
         */
        public TextEntryListener setEditListener(TextEntryListener editListener) {
            this.editListener = editListener;
            return editListener;
        }

        public TextEntryListener getConfirmListener() {
            return confirmListener;
        }

        public TextEntryListener setConfirmListener(TextEntryListener confirmListener) {
            this.confirmListener = confirmListener;
            return confirmListener;
        }
    }
}
