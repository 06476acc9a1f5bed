/*
 * Lets the user pick one of two order options as a single-choice list and stores the pick, as 1 or
 * 2, through AppPreferences.setHandsFreeOrder under the current language id and mode.
 * onViewCreated pairs each row with its check box by list index and wires row taps to write the
 * value and re-tick. It then ticks the stored choice. Mode survives recreation through the
 * saved-state bundle, and the back button and the BACK key both leave through close().
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class HandsFreeOrderFragment extends Fragment {

    /**
     * Rows and check boxes are paired by index; both are null until onViewCreated fills them.
     */
    public ArrayList<LinearLayout> layouts;
    public ArrayList<CheckBox> checkBoxes;

    /**
     * Preference slot for this page, given to the constructor and restored in onCreate.
     */
    public int mode;

    /**
     * Used by the framework on recreation; mode is then restored from the bundle in onCreate.
     */
    public HandsFreeOrderFragment()
    {
    }

    public HandsFreeOrderFragment(int mode)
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
        return inflater.inflate(R.layout.hands_free_settings_order_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // Focus is needed for the key listener to receive the BACK key.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of BACK is consumed; the press returns false.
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

        final int languageId = AppUtils.getLanguageId2(getActivity());

        View topBackBtn = view.findViewById(R.id.handsSettingsBackButton);
        new ClickHelper(topBackBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                goBack();
                return false;
            }
        });

        layouts = new ArrayList<>();
        checkBoxes = new ArrayList<>();

        layouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_1));
        checkBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_1));

        layouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_2));
        checkBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_2));

        View.OnClickListener clearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Row 1 stores 1 and row 2 stores 2; any other id writes nothing, but the boxes
                // are still re-read.
                switch (view.getId()) {
                    case R.id.hands_free_pronunciation_layout_1:
                        AppPreferences.setHandsFreeOrder(getActivity(), languageId, mode,1);
                        break;
                    case R.id.hands_free_pronunciation_layout_2:
                        AppPreferences.setHandsFreeOrder(getActivity(), languageId, mode,2);
                        break;
                }

                refreshCheckBoxes();
            }
        };

        for(int i = 0; i < layouts.size(); i++)
        {
            layouts.get(i).setOnClickListener(clearClickListener);
        }

        // Runs after the row listeners are attached and also makes each check box forward its taps
        // to its row.
        updateCheckBoxes();
    }

    private void goBack()
    {
        close();
    }

    public final void close()
    {
        if (getActivity() != null) {
            AppUtils.showFragmentWithAnimation(getActivity(), this);
            // Returns to the page that added this one to the back stack.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Must run after onViewCreated; unlike the filter page, it has no null check on checkBoxes.
     */
    public final void updateCheckBoxes()
    {
        final int lang = AppPreferences.getHandsFreeOrder(getActivity(), AppUtils.getLanguageId2(getActivity()), mode);

        for(int i = 0; i < checkBoxes.size(); i++)
        {
            // A stored 1 ticks the first box and a 2 the second; any other value ticks neither.
            checkBoxes.get(i).setChecked(i == lang - 1);

            final int position = i;

            // a tap on the check box acts like a tap on its row
            checkBoxes.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LinearLayout layout = layouts.get(position);

                    layout.callOnClick();
                }
            });
        }
    }

    /**
     * Re-reads the stored value after a tap instead of ticking the tapped box directly, so the
     * boxes follow what was saved.
     */
    private void refreshCheckBoxes()
    {
        updateCheckBoxes();
    }
}
