/*
 * Shows an optional invitation-code field with next and skip buttons, and both end in
 * continueOnboarding; only next stores a code, through ReferralManager.setStatus.
 * continueOnboarding then picks the next step from the user's two language settings, casting the
 * host to SplashActivity when the placement test is not shown.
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

import app.placement.PlacementFirstFragment;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ReferralManager;

/**
 * Onboarding step after the age for users who came without an invitation: an invitation code can
 * be typed in (stored like the "invitedby" link parameter). Next or skip then continue as the age
 * step does otherwise: placement test, or the host's register/download step.
 */
public class OnboardingReferFragment extends BaseLoginFragment {

    public EditText codeEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_refer_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        setupHeader(view, R.string.onboarding_refer_title);
        codeEdit = view.findViewById(R.id.refer_code_edit_text);

        new ClickHelper(view.findViewById(R.id.nextButton), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // Trimmed, so spaces around a pasted code are not stored.
                String code = codeEdit.getText().toString().trim();
                // A blank field stores nothing, so next then acts like skip.
                if (!code.isEmpty()) new ReferralManager().setStatus(getContext(), code);
                continueOnboarding();
                return false;
            }
        });

        new ClickHelper(view.findViewById(R.id.skip_button), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                continueOnboarding();
                return false;
            }
        });
        showProgress("Refer - Onboarding");
    }

    public final void continueOnboarding() {
        // Nothing happens once the fragment is detached from its activity.
        if (getActivity() == null) return;
        // The keyboard is hidden before the next step covers or replaces this screen.
        AppUtils.hideKeyboardForView(getActivity(), codeEdit);
        // When the two language ids differ and the language is supported, the placement test is
        // added on top in the splash container, leaving this fragment beneath it; otherwise the
        // host goes on with its own flow.
        if (AppUtils.getLanguageId2(getActivity()) != AppUtils.getCurrentIndex(getActivity()) && AppUtils.isSupportedLanguage(getActivity())) {
            getActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.SplashActivityContainer, new PlacementFirstFragment(), "placement_main_fragment_tag")
                    .commit();
        } else {
            ((SplashActivity) getActivity()).handleActivityResultFlow();
        }
    }
}
