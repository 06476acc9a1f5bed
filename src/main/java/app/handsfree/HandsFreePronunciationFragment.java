/*
 * Offers three direction options for the current language pair as a single-choice list and stores
 * the choice, as 1 to 3, through AppPreferences.setHandsFreePronunciation under the current
 * language id and mode. onViewCreated labels the rows from two localized language names and pairs
 * each row with its check box by list index. It then wires row taps to write the value and
 * re-tick, and ticks the stored choice. Mode survives recreation through the saved-state bundle,
 * and the back button and the BACK key leave through close().
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class HandsFreePronunciationFragment extends Fragment {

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
     * Used by the framework on recreation; mode is restored from the bundle in onCreate.
     */
    public HandsFreePronunciationFragment()
    {
    }

    public HandsFreePronunciationFragment(int mode)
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
        return inflater.inflate(R.layout.hands_free_settings_pronunciation_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // Focus lets the key listener receive the BACK key.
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

        View topBackBtn = view.findViewById(R.id.handsSettingsBackButton);
        new ClickHelper(topBackBtn, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                goBack();
                return false;
            }
        });

        // languageId keys the stored setting and also names one side of each pair; the current
        // index names the other side.
        final int languageId = AppUtils.getLanguageId2(getActivity());
        int currentLang = AppUtils.getCurrentIndex(getActivity());

        String language = AppUtils.getLocalizedString(getActivity(), languageId);
        String currentLanguage = AppUtils.getLocalizedString(getActivity(), currentLang);

        TextView txt1 = view.findViewById(R.id.hands_free_pronunciation_1);
        TextView txt2 = view.findViewById(R.id.hands_free_pronunciation_2);
        TextView txt3 = view.findViewById(R.id.hands_free_pronunciation_3);

        // The row labels use the same three shapes that
        // HandsFreeSettingsFragment2.getDirectionText uses for stored values 1, 2 and 3, so the
        // summary there matches the row ticked here.
        txt1.setText(currentLanguage + " -> " + language);
        txt2.setText(language + " -> " + currentLanguage);
        txt3.setText(language);

        layouts = new ArrayList<>();
        checkBoxes = new ArrayList<>();

        layouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_1));
        checkBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_1));

        layouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_2));
        checkBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_2));

        layouts.add((LinearLayout)view.findViewById(R.id.hands_free_pronunciation_layout_3));
        checkBoxes.add((CheckBox)view.findViewById(R.id.hands_free_pronunciation_checkbox_3));

        View.OnClickListener clearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Row 1, 2 or 3 stores 1, 2 or 3, keyed by the languageId read when the view was
                // built; an unknown id writes nothing, but the boxes are still re-read.
                switch (view.getId()) {
                    case R.id.hands_free_pronunciation_layout_1:
                        AppPreferences.setHandsFreePronunciation(getActivity(), languageId, mode,1);
                        break;
                    case R.id.hands_free_pronunciation_layout_2:
                        AppPreferences.setHandsFreePronunciation(getActivity(), languageId, mode,2);
                        break;
                    case R.id.hands_free_pronunciation_layout_3:
                        AppPreferences.setHandsFreePronunciation(getActivity(), languageId, mode,3);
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
            // Returns at once to the page below this one on the back stack.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Must run after onViewCreated, because it has no null check on checkBoxes.
     */
    public final void updateCheckBoxes()
    {
        final int lang = AppPreferences.getHandsFreePronunciation(getActivity(), AppUtils.getLanguageId2(getActivity()), mode);

        for(int i = 0; i < checkBoxes.size(); i++)
        {
            // A stored 3 ticks only the third box; a value outside 1 to 3 ticks none.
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
     * Re-reads the saved value after each tap, so the ticked box always matches storage.
     */
    private void refreshCheckBoxes()
    {
        updateCheckBoxes();
    }
}
