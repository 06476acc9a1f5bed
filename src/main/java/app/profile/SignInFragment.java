/*
 * Builds the email-and-password sign-in screen and passes every sign-in attempt to the hosting
 * activity, which must be a BaseSignInActivity. The factory methods store an email, and optionally
 * a wrong-password flag, in the arguments. onViewCreated reads them before setupViews, so the
 * email field comes up prefilled and the flag can then clear the password and reveal the extra
 * message view. Submitting through the keyboard's Done action or the sign-in button calls
 * signInWithEmailOrPassword. Each third-party button calls the activity's matching method. All of
 * these pass the code 4. The forgot-password link adds a PasswordResetFragment on top. When the
 * view is destroyed, control goes back to the register fragment if there is one, and otherwise the
 * main activity's bottom navigation is shown again.
 */
package app.profile;

import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dashboard3.BaseSignInActivity;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import app.util.AppUtils;
import app.util.ClickHelper;

public class SignInFragment extends Fragment
{

    /**
     * These argument keys are written by the two factories and read only in onViewCreated.
     */
    private static final String SIGN_IN_ARG_1 = "sign_in_argument_one";
    private static final String SIGN_IN_ARG_2 = "sign_in_argument_two";

    public EditText emailEdit;
    public EditText passwordEdit;
    public TextView signInAdditional;

    /**
     * Stays null when no email argument is given, and the email field then keeps the layout's
     * text.
     */
    public String presetEmail;

    /**
     * Tracks the current masking of the password field. It starts false, which matches the
     * password transformation that setupViews applies.
     */
    public boolean passwordVisible = false;

    /**
     * Only newInstanceWithWrongPassword can set this from the arguments. With newInstance it stays
     * false.
     */
    public boolean wrongPasswordFlag = false;


    /**
     * Puts no wrong-password entry in the arguments, so the error view stays in its layout state.
     */
    public static SignInFragment newInstance(String email)
    {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString(SIGN_IN_ARG_1, email);
        fragment.setArguments(args);
        return fragment;
    }

    public static SignInFragment newInstanceWithWrongPassword(String email, boolean showError)
    {
        SignInFragment fragment = new SignInFragment();
        Bundle args = new Bundle();
        args.putString(SIGN_IN_ARG_1, email);
        args.putBoolean(SIGN_IN_ARG_2, showError);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * If the register fragment is present under its tag, it is marked active again. Otherwise the
     * host is cast to MainActivity, so a host of another type would throw a ClassCastException at
     * this point.
     */
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if (getActivity() != null)
        {
            RegisterFragment registerFragment = (RegisterFragment) getActivity().getSupportFragmentManager().findFragmentByTag("performance_register_fragment_tag");
            if (registerFragment != null)
            {
                registerFragment.markActive();
            }
            else ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    /**
     * Does nothing before the views exist or when email is null. It does not update presetEmail,
     * so a view that is built again shows the argument email rather than this one.
     */
    public void setEmail(String email)
    {
        if (emailEdit != null && email != null)
        {
            emailEdit.setText(email);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.performance_sign_in_layout, container, false);
        // The layout is forced right-to-left whenever isRtlLanguageId holds for the current index.
        if (AppUtils.isRtlLanguageId(getActivity(), AppUtils.getCurrentIndex(getActivity())))
        {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        // The arguments are read before setupViews, because setupViews copies presetEmail into the
        // field and showWrongPasswordError needs the views that setupViews assigns.
        Bundle args = getArguments();

        if (args != null)
        {
            if (args.containsKey(SIGN_IN_ARG_1)) presetEmail = args.getString(SIGN_IN_ARG_1);

            if (args.containsKey(SIGN_IN_ARG_2)) wrongPasswordFlag = args.getBoolean(SIGN_IN_ARG_2);
        }

        setupViews(view);

        if (wrongPasswordFlag) showWrongPasswordError();
    }

    /**
     * Clears the typed password and reveals the additional message. It is null-guarded, so a call
     * before setupViews has assigned the views does nothing.
     */
    public void showWrongPasswordError()
    {
        if (passwordEdit != null) passwordEdit.setText("");
        if (signInAdditional != null) signInAdditional.setVisibility(View.VISIBLE);
    }

    public final void setupViews(@NonNull View root)
    {
        // Back, like dismiss, passes this fragment to AppUtils.showFragmentWithAnimation.
        RelativeLayout backButton = root.findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
            }
        });

        final TextView forgotPasswordButton = root.findViewById(R.id.forgot_password_button);
        AppUtils.expandTouchArea(getActivity(), forgotPasswordButton, 2);

        new ClickHelper(forgotPasswordButton, true)
                .setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            // Block repeated taps for a second
                            forgotPasswordButton.setClickable(false);
                            openForgotPassword();

                            // The Handler is created on the main thread, so the re-enable runs
                            // there 1000 ms after the tap.
                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    forgotPasswordButton.setClickable(true);
                                }
                            }, 1000);
                        }

                        return false;
                    }
                });


        signInAdditional = root.findViewById(R.id.sign_in_additional);

        emailEdit = root.findViewById(R.id.email_edit_text);
        if (presetEmail != null)
        {
            emailEdit.setText(presetEmail);
        }

        passwordEdit = root.findViewById(R.id.password_edit_text);
        // Starts masked, which agrees with passwordVisible being false.
        passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());

        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the Done action submits. Returning false leaves the action unconsumed, so
                // the keyboard's default Done handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    submitSignIn();
                }
                return false;
            }
        });

        TextView signIn = root.findViewById(R.id.sign_in_button);
        new ClickHelper(signIn, true)
                .setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        submitSignIn();
                        return false;
                    }
                });

        final ImageView showHidePassButton = root.findViewById(R.id.show_hide_pass);
        AppUtils.expandTouchArea(getActivity(), showHidePassButton, 2);

        new ClickHelper(showHidePassButton, true)
                .setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            // Toggle password visibility and keep the cursor at the end
                            if (passwordVisible)
                            {
                                // Each tap flips the flag, the icon and the transformation
                                // together, so the three always stay in step.
                                passwordVisible = false;
                                showHidePassButton.setImageResource(R.drawable.pass_hide);
                                passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                            }
                            else
                            {
                                passwordVisible = true;
                                showHidePassButton.setImageResource(R.drawable.pass_show);
                                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                            }

                            passwordEdit.setSelection(passwordEdit.getText().length());
                        }

                        return false;
                    }
                });

        RelativeLayout googleSignInButton = root.findViewById(R.id.sign_in_google_button);
        new ClickHelper(googleSignInButton, true)
                .setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View view)
                    {
                        if (getActivity() != null)
                        {
                            ((BaseSignInActivity) getActivity()).launchGoogleSignIn(4);
                        }
                        return false;
                    }
                });

        RelativeLayout facebookSignInButton = root.findViewById(R.id.sign_in_facebook_button);

        new ClickHelper(facebookSignInButton, true)
                .setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View view)
                    {
                        if (getActivity() != null)
                        {
                            ((BaseSignInActivity) getActivity()).signInWithFacebook(4);
                        }
                        return false;
                    }
                });

        RelativeLayout microsoftSignInButton = root.findViewById(R.id.sign_in_microsoft_button);

        new ClickHelper(microsoftSignInButton, true)
                .setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            ((BaseSignInActivity) getActivity()).signInWithMicrosoft(4);
                        }
                        return false;
                    }
                });

        RelativeLayout yahooSignInButton = root.findViewById(R.id.sign_in_yahoo_button);

        new ClickHelper(yahooSignInButton, true)
                .setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            ((BaseSignInActivity) getActivity()).signInWithYahoo(4);
                        }
                        return false;
                    }
                });

        RelativeLayout playGamesSignInButton = root.findViewById(R.id.sign_in_games_button);

        // In a separate app this button gets no click listener and is hidden with GONE, so it
        // takes up no space.
        if (!AppUtils.isSeparateApp(getActivity()))
        {
            new ClickHelper(playGamesSignInButton, true)
                    .setClickListener(new ClickHelper.ClickListener()
                    {
                        @Override
                        public boolean onClick(View v)
                        {
                            if (getActivity() != null)
                            {
                                ((BaseSignInActivity) getActivity()).launchPlayGamesSignIn(4);
                            }
                            return false;
                        }
                    });
        }
        else playGamesSignInButton.setVisibility(View.GONE);


        final RelativeLayout appleSignInButton = root.findViewById(R.id.sign_in_apple_button);
        new ClickHelper(appleSignInButton, true)
                .setClickListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            ((BaseSignInActivity) getActivity()).signInWithApple(4);
                        }
                        return false;
                    }
                });

        // Only in a separate app does the apple button get a right margin of padding_normal.
        // setMargins replaces all four margins, so left, top and bottom become 0. The cast assumes
        // that the button's parent is a LinearLayout.
        if (getActivity() != null && AppUtils.isSeparateApp(getActivity()))
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) appleSignInButton.getLayoutParams();
            params.setMargins(0, 0, getActivity().getResources().getDimensionPixelSize(R.dimen.padding_normal), 0);
            appleSignInButton.setLayoutParams(params);
        }
    }

    /**
     * Hides the keyboard first, then sends the email with surrounding whitespace trimmed and the
     * password exactly as typed. Empty fields are not checked here and are passed on as empty
     * strings.
     */
    public final void submitSignIn()
    {
        if (getActivity() != null && emailEdit != null && passwordEdit != null)
        {
            AppUtils.hideKeyboardForView(getActivity(), emailEdit);
            String email = emailEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString();
            ((BaseSignInActivity) getActivity()).signInWithEmailOrPassword(4, email, password);
        }
    }


    public void openForgotPassword()
    {
        if (getActivity() != null)
        {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            PasswordResetFragment fragment = new PasswordResetFragment();

            // commitAllowingStateLoss lets the add go through after the activity has saved its
            // state without throwing an IllegalStateException, but that addition can be lost if
            // the activity is later restored.
            transaction.add(R.id.CoursesContentContainer, fragment, "performance_password_forgot_fragment_tag").commitAllowingStateLoss();
        }
    }


    /**
     * Passes this fragment to AppUtils.showFragmentWithAnimation, as the back button does.
     */
    public final void dismiss()
    {
        AppUtils.showFragmentWithAnimation(getActivity(), this);
    }

}
