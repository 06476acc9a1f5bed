/*
 * Shows a seek bar whose positions 0 to 4 stand for repeat counts 1 to 5. The bar starts from the
 * count stored for the language AppUtils.getLanguageId2 returns, and the new count is written back
 * when a drag ends. The back key and the back button both go through close(), which pops this page
 * off the back stack. When the view is destroyed, a Setting(1) is posted on the default EventBus.
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

/**
 * The hands-free page that sets how many times the chosen list is played (1 to 5). It is opened
 * without a mode, so one count serves words and phrases; it is kept per language, as the playback
 * reads it.
 */
public class ProgressTracker extends Fragment {
    public static final int MAX_REPEATS = 5;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hands_free_settings_pause_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Posted from onDestroyView, so it goes out however the page was left, not only through
        // close().
        org.greenrobot.eventbus.EventBus.getDefault().post(new Setting(1));
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The view must be focusable and focused in touch mode to receive key events;
            // otherwise the back listener below never runs.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release closes, so one press calls close() once, and returning
                    // true consumes that event.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        close();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        new ClickHelper(view.findViewById(R.id.handsSettingsBackButton), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                close();
                return false;
            }
        });

        final TextView repeatText = view.findViewById(R.id.hands_free_settings_pause_text);
        SeekBar seekBar = view.findViewById(R.id.seekBar);
        // A max of 4 gives five positions, and count = progress + 1, so position 2 shows and
        // stores 3.
        seekBar.setMax(MAX_REPEATS - 1);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                repeatText.setText(getString(R.string.h_f_s_i5_b, String.valueOf(progress + 1)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stored only when a touch drag ends, not on each step. The setProgress call below
                // does not reach here, so opening the page writes nothing.
                AppPreferences.setHandsFreeRepeatCount(getActivity(), AppUtils.getLanguageId2(getActivity()), seekBar.getProgress() + 1);
            }
        });
        // Clamps the stored value into 1 to 5, so a stored 0 becomes 1 and a stored 9 becomes 5.
        int count = Math.max(1, Math.min(MAX_REPEATS, AppPreferences.getHandsFreeRepeatCount(getActivity(), AppUtils.getLanguageId2(getActivity()))));
        seekBar.setProgress(count - 1);
        // Set here as well because setProgress calls onProgressChanged only when the position
        // changes. A count of 1 leaves the bar at 0, and without this line the label would stay
        // unset.
        repeatText.setText(getString(R.string.h_f_s_i5_b, String.valueOf(count)));
    }

    public final void close() {
        if (getActivity() != null) {
            AppUtils.showFragmentWithAnimation(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }
}
