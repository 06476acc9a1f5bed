/*
 * Offers account creation with email and password, plus buttons for several external sign-in
 * methods, each handed to BaseSignInActivity with the argument 4. The active flag decides whether
 * this screen's back key listener acts. initViews and markActive set it, and openSignIn clears it
 * when it stacks a SignInFragment on top, so back no longer closes this screen. The listener is
 * installed in onResume, after each configuration change and in markActive. Closing goes through
 * closeScreen, which shows MainActivity's bottom navigation.
 */
package app.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import app.dashboard3.BaseSignInActivity;
import app.util.AppUtils;
import app.util.ClickHelper;

public class RegisterFragment extends Fragment
{
    public EditText emailEdit, passwordEdit;
    /**
     * True while this screen should react to back; false after openSignIn until markActive is
     * called.
     */
    public boolean active = false;

    public final void initViews(View v)
    {
        active = true;

        RelativeLayout back_button = v.findViewById(R.id.backButton);
        back_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goBack(RegisterFragment.this);
            }
        });

        TextView termsText = v.findViewById(R.id.terms_policy_login_text);

        // The string resource takes three format arguments: two anchor tags and an escaped
        // ampersand; fromHtml turns the anchors into link spans.
        Spanned message = Html.fromHtml(getString(R.string.terms_and_policy_text, "<a href=\"https://www.vendor.example/eula/\">Terms</a>", "<a href=\"https://www.vendor.example/privacy-policy/\">Privacy Policy.</a>", "&amp;"));
        // Without LinkMovementMethod, taps on the link spans would not open the links.
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setLinkTextColor(androidx.core.content.ContextCompat.getColorStateList(getActivity(), R.color.text_type_0_color));
        termsText.setText(message);

        emailEdit = v.findViewById(R.id.register_email_edit_text);
        passwordEdit = v.findViewById(R.id.register_password_edit_text);
        // Done on the password field submits like the register button, but without the one-second
        // disable.
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    onSubmitAction(RegisterFragment.this);
                }
                return false;
            }
        });

        final TextView login_button = v.findViewById(R.id.register_button);
        new ClickHelper(login_button, true)
                .setListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        onSubmitAction(RegisterFragment.this);

                        // Disabled for 1000 ms after each tap, so a second tap within that window
                        // cannot submit again.
                        login_button.setEnabled(false);
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                login_button.setEnabled(true);
                            }
                        }, 1000);

                        return false;
                    }
                });

        final TextView have_account_button = v.findViewById(R.id.register_have_account_button);
        AppUtils.expandTouchArea(getActivity(), have_account_button, 2);
        new ClickHelper(have_account_button, true)
                .setListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            // Unclickable for 1000 ms so quick taps cannot stack calls; openSignIn
                            // also skips adding a second SignInFragment with the same tag.
                            have_account_button.setClickable(false);
                            openSignIn(null);

                            new Handler().postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    have_account_button.setClickable(true);
                                }
                            }, 1000);
                        }
                        return false;
                    }
                });

        // Each external sign-in button passes 4 to its BaseSignInActivity method and is skipped
        // when the fragment is detached.
        final RelativeLayout google_login_button = v.findViewById(R.id.sign_in_google_button);
        new ClickHelper(google_login_button, true)
                .setListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            ((BaseSignInActivity) getActivity()).launchGoogleSignIn(4);
                        }
                        return false;
                    }
                });

        final RelativeLayout facebook_login_button = v.findViewById(R.id.sign_in_facebook_button);
        new ClickHelper(facebook_login_button, true)
                .setListener(new ClickHelper.ClickListener()
                {
                    @Override
                    public boolean onClick(View v)
                    {
                        if (getActivity() != null)
                        {
                            ((BaseSignInActivity) getActivity()).signInWithFacebook(4);
                        }
                        return false;
                    }
                });

        final RelativeLayout microsoft_login_button = v.findViewById(R.id.sign_in_microsoft_button);
        new ClickHelper(microsoft_login_button, true)
                .setListener(new ClickHelper.ClickListener()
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

        final RelativeLayout yahoo_login_button = v.findViewById(R.id.sign_in_yahoo_button);
        new ClickHelper(yahoo_login_button, true)
                .setListener(new ClickHelper.ClickListener()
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

        RelativeLayout games_login_button = v.findViewById(R.id.sign_in_games_button);
        // The games sign-in button is wired only when AppUtils.isSeparateApp is false; otherwise
        // it is hidden.
        if (!AppUtils.isSeparateApp(getActivity()))
        {
            new ClickHelper(games_login_button, true)
                    .setListener(new ClickHelper.ClickListener()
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
        } else
        {
            games_login_button.setVisibility(View.GONE);
        }

        RelativeLayout appleButton = v.findViewById(R.id.sign_in_apple_button);
        new ClickHelper(appleButton, true)
                .setListener(new ClickHelper.ClickListener()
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

        // In the same isSeparateApp case, appleButton's margins are replaced by a right margin of
        // padding_normal alone; the cast requires its parent to be a LinearLayout.
        if (getActivity() != null)
        {
            //change margin
            if (AppUtils.isSeparateApp(getActivity()))
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) appleButton.getLayoutParams();
                lp.setMargins(0, 0, getActivity().getResources().getDimensionPixelSize(R.dimen.padding_normal), 0);
                appleButton.setLayoutParams(lp);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.performance_register_layout, container, false);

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

    /**
     * The email is trimmed but the password is not, so spaces in a password are kept. passwordEdit
     * is bound together with emailEdit, so the emailEdit check covers both.
     */
    public final void submitRegister()
    {
        if (getActivity() != null && emailEdit != null)
        {
            AppUtils.hideKeyboardForView(getActivity(), emailEdit);
            String email = emailEdit.getText().toString().trim();
            String pass = passwordEdit.getText().toString();
            ((BaseSignInActivity) getActivity()).signInWithEmailAndPassword(email, pass);
        }
    }

    public final void closeScreen()
    {
        if (getActivity() != null)
        {
            AppUtils.showFragmentWithAnimation(getActivity(), this);
            ((MainActivity) getActivity()).showBottomNavigation();
        }
    }

    /**
     * Same focus-and-listen setup as EditProfileFragment, except back returns false and goes on
     * unconsumed while active is false.
     */
    public final void setupKeyListener()
    {
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && isActive(RegisterFragment.this))
                    {
                        goBack(RegisterFragment.this);
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Unlike EditProfileFragment there is no orientation check: every configuration change
     * reinstalls the key listener 150 ms later.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        //on screen rotation listeners reset
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                refreshKeyListener(RegisterFragment.this);
            }
        }, 150);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setupKeyListener();
    }

    /**
     * Takes effect only once the view exists and for a non-null value; called earlier it does
     * nothing, unlike PasswordResetFragment.setEmail, which stores the value.
     */
    public void setEmail(String email)
    {
        if (emailEdit != null && email != null)
        {
            emailEdit.setText(email);
        }
    }

    /**
     * Restores back handling when this screen is uncovered; setupKeyListener also takes focus back
     * to the root view.
     */
    public void markActive()
    {
        active = true;
        setupKeyListener();
    }

    /**
     * Static forwarders that let the anonymous listeners call instance methods through an explicit
     * fragment reference.
     */
    public static void goBack(RegisterFragment fragment)
    {
        fragment.closeScreen();
    }

    public static void onSubmitAction(RegisterFragment fragment)
    {
        fragment.submitRegister();
    }

    public static boolean isActive(RegisterFragment fragment)
    {
        return fragment.active;
    }

    public static void refreshKeyListener(RegisterFragment fragment)
    {
        fragment.setupKeyListener();
    }

    /**
     * active is cleared before the tag check, so back handling stops even when a SignInFragment
     * already exists and none is added. email may be null, as from the have-account button.
     */
    public void openSignIn(String email)
    {
        if (getActivity() != null)
        {
            active = false;
            if (getActivity().getSupportFragmentManager().findFragmentByTag("performance_sign_in_fragment_tag") == null)
            {
                // add keeps this fragment underneath in CoursesContentContainer; a plain commit
                // throws if run after the activity saved its state.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.CoursesContentContainer, SignInFragment.newInstance(email), "performance_sign_in_fragment_tag").commit();
            }
        }
    }

}
