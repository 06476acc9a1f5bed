/*
 * Offers three ways forward from one form: register with the typed address and password through
 * the host BaseSignInActivity, move to the sign-in screen by posting ActionEvent 7, or skip with
 * showPremiumOrDownload. Between onStart and onStop the fragment listens on the EventBus for
 * ActionEvent 2, the end of a sign-in, and then also asks the host for showPremiumOrDownload. The
 * host is cast to BaseSignInActivity for registering and is checked to be a SplashActivity before
 * moving on.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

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
 * The register-or-skip step of onboarding: creates an e-mail account (login method 3), opens the
 * sign-in screen for an existing one (ActionEvent 7), or skips to the data download. A finished
 * sign-in (ActionEvent 2) also continues with the download.
 */
public class OnboardingRegisterFragment extends BaseLoginFragment {

    public EditText emailEdit;
    public EditText passwordEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_register_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupHeader(view, R.string.register_page_title);
        emailEdit = view.findViewById(R.id.email_edit_text);
        passwordEdit = view.findViewById(R.id.password_edit_text);

        new ClickHelper(view.findViewById(R.id.register_button), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                register();
                return false;
            }
        });

        new ClickHelper(view.findViewById(R.id.sign_in_button), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // The trimmed address is the event's argument; the password is not passed on.
                EventBus.getDefault().post(new ActionEvent(7, emailEdit.getText().toString().trim()));
                return false;
            }
        });

        new ClickHelper(view.findViewById(R.id.skip_button), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Skip acts only when the host is a SplashActivity.
                if (getActivity() instanceof SplashActivity) ((SplashActivity) getActivity()).showPremiumOrDownload();
                return false;
            }
        });

        new ClickHelper(view.findViewById(R.id.sign_in_google_button), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // 3 is the login method, the same value register sets before its sign-in.
                if (getActivity() != null) ((BaseSignInActivity) getActivity()).launchGoogleSignIn(3);
                return false;
            }
        });
        showProgress("Register - Onboarding");
    }

    public final void register() {
        // Does nothing once detached or before onViewCreated has found both fields.
        if (getActivity() != null && emailEdit != null && passwordEdit != null) {
            AppUtils.hideKeyboardForView(getActivity(), passwordEdit);
            ((BaseSignInActivity) getActivity()).loginMethod = 3;
            ((BaseSignInActivity) getActivity()).signInWithEmailAndPassword(emailEdit.getText().toString().trim(), passwordEdit.getText().toString());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ActionEvent event) {
        // The event is ignored while a fragment tagged first_start_up_login_fragment is in the
        // manager, leaving that screen in place.
        if (event != null && event.getType() == 2 && getActivity() instanceof SplashActivity
                && getActivity().getSupportFragmentManager().findFragmentByTag("first_start_up_login_fragment") == null) {
            ((SplashActivity) getActivity()).showPremiumOrDownload();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The isRegistered check keeps a repeated onStart from registering twice, which EventBus
        // refuses.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Events posted while the fragment is stopped do not reach it.
        EventBus.getDefault().unregister(this);
    }
}
