/*
 * Fills an address-and-password form, optionally prefilled through createWithEmail, and sends it
 * to the host BaseSignInActivity with login method 3 from the sign-in button or the keyboard's
 * done key. Other buttons toggle password masking, post ActionEvent 14 with the typed address, or
 * call launchGoogleSignIn(3). Between onStart and onStop the fragment is registered on the
 * EventBus, so an ActionEvent 2 that arrives while it is started calls startDataDownload on a
 * SplashActivity host.
 */
package app.onboarding;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.dashboard3.BaseSignInActivity;
import app.events.ActionEvent;
import app.util.AppUtils;
import app.util.ClickHelper;

/**
 * Sign-in during onboarding (login method 3). A finished sign-in (ActionEvent 2) continues the
 * start-up with the data download; "forgot password" goes to the host's password reset screen
 * (ActionEvent 14).
 */
public class OnboardingSignInFragment extends BaseLoginFragment {

    /**
     * Argument keys read in onViewCreated; fragments made by createWithAdditionalFlag or the plain
     * constructor have neither.
     */
    public static final String ARG_EMAIL = "onboarding_sign_in_email";
    public static final String ARG_SHOW_BACK = "onboarding_sign_in_show_back";

    public EditText emailEdit;
    public EditText passwordEdit;
    /**
     * Starts false to match the masked field that setupViews sets; each tap on the eye button
     * flips it.
     */
    public boolean passwordVisible = false;

    /**
     * Opened from the intro screen: closing it returns to the intro.
     */
    public static OnboardingSignInFragment createWithAdditionalFlag() {
        OnboardingSignInFragment fragment = new OnboardingSignInFragment();
        // returnToSplash is set as a field, not put in the arguments, so this variant has no
        // Bundle and shows the back button with an empty address field.
        fragment.returnToSplash = true;
        return fragment;
    }

    /**
     * Opened from a later onboarding screen with the address already typed there.
     */
    public static OnboardingSignInFragment createWithEmail(String email, boolean showBack) {
        OnboardingSignInFragment fragment = new OnboardingSignInFragment();
        Bundle args = new Bundle();
        args.putString(ARG_EMAIL, email);
        args.putBoolean(ARG_SHOW_BACK, showBack);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_sign_in_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupHeader(view, R.string.sign_in_page_title);
        Bundle args = getArguments();
        // The back button is hidden only when ARG_SHOW_BACK is present and false; missing
        // arguments or a missing key keep it shown. INVISIBLE keeps its space in the layout.
        if (args != null && !args.getBoolean(ARG_SHOW_BACK, true)) {
            view.findViewById(R.id.mainLoginBackButton).setVisibility(View.INVISIBLE);
        }
        setupViews(view, args != null ? args.getString(ARG_EMAIL) : null);
        showProgress("Sign In - Onboarding");
    }

    public final void setupViews(View view, String email) {
        emailEdit = view.findViewById(R.id.email_edit_text);
        passwordEdit = view.findViewById(R.id.password_edit_text);
        // A null address leaves the field as the layout sets it.
        if (email != null) emailEdit.setText(email);
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // of done still runs after signIn.
                if (actionId == EditorInfo.IME_ACTION_DONE) signIn();
                return false;
            }
        });

        new ClickHelper(view.findViewById(R.id.sign_in_button), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                signIn();
                return false;
            }
        });

        final ImageView showHidePassButton = view.findViewById(R.id.show_hide_pass);
        new ClickHelper(showHidePassButton, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                passwordVisible = !passwordVisible;
                // HideReturnsTransformationMethod shows the characters and
                // PasswordTransformationMethod masks them; the next line then puts the cursor at
                // the end of the text.
                passwordEdit.setTransformationMethod(passwordVisible ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
                passwordEdit.setSelection(passwordEdit.getText().length());
                return false;
            }
        });

        new ClickHelper(view.findViewById(R.id.forgot_password_button), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Posts the trimmed address as the event's argument, so the reset screen can start
                // from what was typed.
                EventBus.getDefault().post(new ActionEvent(14, emailEdit.getText().toString().trim()));
                return false;
            }
        });

        RelativeLayout googleSignInButton = view.findViewById(R.id.sign_in_google_button);
        new ClickHelper(googleSignInButton, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                if (getActivity() != null) ((BaseSignInActivity) getActivity()).launchGoogleSignIn(3);
                return false;
            }
        });
    }

    public final void signIn() {
        // Does nothing once detached or before setupViews has found both fields; the address is
        // trimmed, the password goes as typed.
        if (getActivity() != null && emailEdit != null && passwordEdit != null) {
            AppUtils.hideKeyboardForView(getActivity(), passwordEdit);
            ((BaseSignInActivity) getActivity()).signInWithEmailOrPassword(3, emailEdit.getText().toString().trim(), passwordEdit.getText().toString());
        }
    }

    /**
     * Does nothing until setupViews has found the field.
     */
    public void clearPasswordField() {
        if (passwordEdit != null) passwordEdit.setText("");
    }

    /**
     * Delivered on the main thread and only between onStart and onStop; unlike the register step,
     * no other fragment's presence is checked.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        // Type 2 ends every sign-in, synced or not; the start-up then goes on as for a signed-in user.
        if (event != null && event.getType() == 2 && getActivity() instanceof SplashActivity) {
            ((SplashActivity) getActivity()).startDataDownload();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded so that a repeated onStart does not register twice, which EventBus refuses.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A sign-in that ends while this screen is stopped does not start the download from it.
        EventBus.getDefault().unregister(this);
    }
}
