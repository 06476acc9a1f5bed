/*
 * Shows a seek bar for the pause length in seconds, stored through AppPreferences under the
 * current language id and mode. The stored value is turned into a progress step, and the label
 * follows the bar while it moves. The value is saved only when a drag ends. Mode survives
 * recreation through the saved-state bundle, and the back button and the BACK key both leave
 * through close().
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

public class HandsFreePauseFragment extends Fragment {

    /**
     * Preference slot for this page, given to the constructor and restored in onCreate.
     */
    public int mode;

    public HandsFreePauseFragment()
    {
    }

    /**
     * Called with the mode of the page that opens it, so both read the same stored pause.
     */
    public HandsFreePauseFragment(int mode)
    {
        this.mode = mode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // If the key is missing, the current mode is kept.
            mode = savedInstanceState.getInt("mode", mode);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mode", mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hands_free_settings_pause_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sends the same Setting(1) as the filter page whenever this view is destroyed.
        org.greenrobot.eventbus.EventBus.getDefault().post(new Setting(1));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            // Focus is needed for the BACK key listener to receive events.
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK:
                                goBack();
                                return true;
                        }
                    }

                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View topBackBtn = view.findViewById(R.id.handsSettingsBackButton);
        new ClickHelper(topBackBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                goBack();
                return false;
            }
        });

        // Read once when the view is built. For example, a stored 2.0 becomes progress round((2.0
        // - 0.5) * 10) = 15, and Math.round stops a float result such as 14.99 from dropping to
        // 14.
        final float pause = AppPreferences.getHandsFreePause(getActivity(), AppUtils.getLanguageId2(getActivity()), mode);

        // seek bar steps are tenths of a second, starting at 0.5
        int progress = Math.round((pause - 0.5f) * 10f);

        final TextView pauseText = view.findViewById(R.id.hands_free_settings_pause_text);

        SeekBar seekBar = view.findViewById(R.id.seekBar);
        seekBar.setThumb(androidx.core.content.ContextCompat.getDrawable(getActivity(), R.drawable.seekbar_thumb_round));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // This is the inverse of the mapping above: progress 15 gives 1.5 + 0.5 = 2.0,
                // which String.valueOf shows as "2.0".
                float pause = (progress / 10f) + 0.5f;

                // Only the label changes while dragging; nothing is stored here.
                pauseText.setText(getString(R.string.h_f_s_i3_b, String.valueOf(pause)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved once per drag, when the finger lifts, using the bar's final progress.
                float pause = (seekBar.getProgress() / 10f) + 0.5f;

                AppPreferences.setHandsFreePause(getActivity(), AppUtils.getLanguageId2(getActivity()), mode, pause);
            }
        });

        // Set after the listener is attached, so a change of progress here goes through
        // onProgressChanged and fills the label.
        seekBar.setProgress(progress);
    }

    private void goBack()
    {
        close();
    }

    public final void close()
    {
        if (getActivity() != null) {
            AppUtils.showFragmentWithAnimation(getActivity(), this);
            // Returns at once to the page below this one on the back stack.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }
}
