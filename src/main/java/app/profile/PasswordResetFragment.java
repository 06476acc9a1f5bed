/*
 * Collects an email address and asks the host activity to send a password reset for it. A caller
 * may preset the address with setEmail before the view exists, and initViews copies it into the
 * field. Submitting from the keyboard's done action or from the reset button goes through
 * onSubmitAction to submitEmail. That method passes the trimmed text to
 * BaseSignInActivity.resetPassword. The back button closes the screen through closeScreen, and
 * because of the casts the host must be both a BaseSignInActivity and a MainActivity.
 */
package app.profile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import app.dashboard3.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickHelper;

public class PasswordResetFragment extends Fragment
{
    public EditText emailField;
    /**
     * Value from setEmail, read only in initViews; a value set after the view was built does not
     * reach the field.
     */
    public String pendingEmail;

    public final void initViews(View v)
    {
        emailField = v.findViewById(R.id.password_reset_email);
        // A null or empty preset leaves the field with its layout default.
        if (pendingEmail != null && !pendingEmail.isEmpty())
        {
            emailField.setText(pendingEmail);
        }

        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    onSubmitAction(PasswordResetFragment.this);
                }
                // Returning false leaves the action unconsumed, so the framework's default
                // handling of done still runs after the submit.
                return false;
            }
        });
        final TextView reset_button = v.findViewById(R.id.password_reset);

        RelativeLayout back_button = v.findViewById(R.id.backButton);
        back_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onBackAction(PasswordResetFragment.this);
            }
        });

        // The reset button and the done action share onSubmitAction, so both go through the same
        // trimming and keyboard hiding.
        new ClickHelper(reset_button, true)
                .setListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        onSubmitAction(PasswordResetFragment.this);
                        return false;
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.performace_password_reset_layout, container, false);

        // The layout is mirrored right-to-left when AppUtils.isRtlLanguageId holds for the current
        // index.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity())))
        {
            v.setLayoutDirection(RelativeLayout.LAYOUT_DIRECTION_RTL);
        }

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        initViews(v);
    }

    public final void submitEmail()
    {
        if (getActivity() != null && emailField != null)
        {
            // Leading and trailing spaces are trimmed; an empty result is still passed to the
            // activity, as nothing here checks it.
            String email = emailField.getText().toString().trim();
            if (getActivity() != null)
            {
                AppUtils.hideKeyboardForView(getActivity(), emailField);
                ((BaseSignInActivity) getActivity()).resetPassword(email);
            }
        }
    }

    /**
     * Same close path as EditProfileFragment.finishEditing: the fragment goes to
     * AppUtils.showFragmentWithAnimation and MainActivity's bottom navigation is shown.
     */
    public final void closeScreen()
    {
        if (getActivity() != null)
        {
            AppUtils.showFragmentWithAnimation(getActivity(), this);
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    public void setEmail(String email)
    {
        pendingEmail = email;
    }

    /**
     * Static forwarders used by the anonymous listeners.
     */
    public static void onSubmitAction(PasswordResetFragment fragment)
    {
        fragment.submitEmail();
    }

    public static void onBackAction(PasswordResetFragment fragment)
    {
        fragment.closeScreen();
    }
}
