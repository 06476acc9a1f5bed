/*
 * Shows two switches for the stored hands-free hidden setting and saves them back as a two-bit
 * mask: 1 for words, 2 for phrases. The mask is read into the switches when the view is created
 * and written when the fragment stops. Once the view is torn down, a Setting(1) is posted on the
 * default EventBus. The on-screen back button and the hardware back key both go through
 * closeFragment.
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import org.greenrobot.eventbus.EventBus;

public class HandsFreeSettingsFragment extends Fragment
{
    /**
     * wordsSwitch stands for bit 1 of the stored mask and phrasesSwitch for bit 2.
     */
    public SwitchCompat wordsSwitch;
    public SwitchCompat phrasesSwitch;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.hands_free_settings_hidden_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        View backBtn = view.findViewById(R.id.handsSettingsBackButton);
        new ClickHelper(backBtn, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                closeFragment();

                return false;
            }
        });

        wordsSwitch = view.findViewById(R.id.switchWords);
        phrasesSwitch = view.findViewById(R.id.switchPhrases);

        // Decodes the mask. For example, 3 turns both switches on. A value of 0, or any value
        // outside 1 to 3, leaves both switches as the layout inflated them.
        switch (AppPreferences.getHandsFreeHidden(getActivity()))
        {
            case 1:
                wordsSwitch.setChecked(true);
                break;
            case 2:
                phrasesSwitch.setChecked(true);
                break;
            case 3:
                wordsSwitch.setChecked(true);
                phrasesSwitch.setChecked(true);
                break;
        }
    }

    /**
     * Encodes the mask, the reverse of the decode in onViewCreated. For example, words on and
     * phrases off gives 1, and both on gives 3. Because it is saved in onStop, the value is
     * written every time the fragment stops, not only when it closes.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        int state = 0;
        if (wordsSwitch.isChecked())
            state++;
        if (phrasesSwitch.isChecked())
            state +=2;

        AppPreferences.setHandsFreeHidden(getActivity(), state);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // onStop always runs before onDestroyView, so the mask is already saved when this event
        // reaches subscribers.
        EventBus.getDefault().post(new Setting(1));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The view must be focusable and hold focus to receive key events. Only ACTION_UP is
        // handled, so one back press closes the fragment once. Returning true consumes that event.
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();

            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent keyEvent)
                {
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP)
                    {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_BACK:
                                closeFragment();
                                return true;

                            default:
                                break;
                        }
                    }

                    return false;
                }
            });
        }
    }

    /**
     * Does nothing while the fragment is detached. Otherwise it calls the AppUtils animation
     * helper, then pops the back stack at once.
     */
    public final void closeFragment()
    {
        if (getActivity() != null)
        {
            AppUtils.showFragmentWithAnimation(getActivity(), this);
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    public static void close(HandsFreeSettingsFragment fragment)
    {
        fragment.closeFragment();
    }
}
