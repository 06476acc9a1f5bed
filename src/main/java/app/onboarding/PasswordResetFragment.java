/*
 * Collects an email address for a password reset and passes it to the hosting BaseSignInActivity.
 * setEmail can prefill the field before the view exists. The IME done action and the reset button
 * both call submitReset, which trims the input, hides the keyboard and calls resetPassword.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.french6000.R;

import app.dashboard3.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickHelper;

public class PasswordResetFragment extends BaseLoginFragment {

    public EditText emailField;

    /**
     * Prefill value from setEmail. Only a non-null, non-empty value is copied into the field, and
     * submitReset reads the field, never this value.
     */
    public String email;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_password_reset_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupHeader(view, R.string.password_reset_page_title);
        setupViews(view);
        showProgress("Forgot Password - Onboarding");
    }

    public final void setupViews(View view) {
        emailField = view.findViewById(R.id.password_reset_email);
        if (email != null && !email.isEmpty()) {
            emailField.setText(email);
        }

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitReset();
                }
                // Returning false leaves the editor's default handling of the action in place
                // after the reset has been submitted.
                return false;
            }
        });

        TextView resetButton = view.findViewById(R.id.password_reset);
        new ClickHelper(resetButton, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View clicked) {
                submitReset();
                return false;
            }
        });
    }

    public final void submitReset() {
        // Does nothing before setupViews has found the field or once the fragment is detached.
        if (getActivity() == null || emailField == null) {
            return;
        }
        // The trimmed text is passed on even when it is empty; no emptiness check happens here.
        // The host must be a BaseSignInActivity, or the cast fails.
        String email = emailField.getText().toString().trim();
        if (getActivity() != null) {
            AppUtils.hideKeyboardForView(getActivity(), emailField);
            ((BaseSignInActivity) getActivity()).resetPassword(email);
        }
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
