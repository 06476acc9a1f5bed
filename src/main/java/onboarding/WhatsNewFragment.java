/*
 * Inflates the what's-new layout and hands its continue button to ClickHelper. The click acts only
 * while the host is a SplashActivity, which moves on to the main screen.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import app.util.AppPreferences;
import app.util.ClickHelper;

/**
 * Shown once after an update, instead of going straight to the main screen. Continue records the
 * build as seen and opens the main screen.
 */
public class WhatsNewFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.whats_new_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        new ClickHelper(view.findViewById(R.id.whats_new_continue_button), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                // getActivity() is null once the fragment is detached, and instanceof is false for
                // null, so a late click does nothing instead of failing.
                if (getActivity() instanceof SplashActivity) {
                    // Saved before openMainActivity, so the build is recorded as seen before the
                    // screen changes.
                    AppPreferences.setWhatsNewBuildNumber(getActivity());
                    ((SplashActivity) getActivity()).openMainActivity();
                }
                return false;
            }
        });
    }
}
