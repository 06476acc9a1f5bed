/*
 * Shows four filter rows as a single-choice list and stores the chosen one, as a value from 1 to
 * 4, through AppPreferences under the current language id and mode. onViewCreated pairs each row
 * with its check box by list index and ticks the stored choice. It then wires every row tap to
 * write the new value and re-read it. Mode is kept across recreation through the saved-state
 * bundle, and the top back button and the BACK key both leave through close().
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class HandsFreeFilterFragment extends Fragment {

    /**
     * Preference slot this page reads and writes; it comes from the one-argument constructor and
     * is restored from the bundle in onCreate.
     */
    public int mode;
    /**
     * Rows and their check boxes are paired by list index, so both lists must be filled in the
     * same order; both stay null until onViewCreated runs.
     */
    public ArrayList<RelativeLayout> filterLayouts;
    public ArrayList<CheckBox> filterCheckBoxes;

    /**
     * The framework uses this no-argument constructor when it rebuilds the fragment; mode then
     * stays 0 until onCreate reads it back from the bundle.
     */
    public HandsFreeFilterFragment()
    {
    }

    public HandsFreeFilterFragment(int mode)
    {
        this.mode = mode;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current field value is the default, so a bundle without the key leaves mode
            // unchanged.
            mode = savedInstanceState.getInt("mode", mode);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written here so that onCreate can restore mode after the fragment is rebuilt through the
        // no-argument constructor.
        outState.putInt("mode", mode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hands_free_settings_filter_layout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A Setting(1) is handed to org.greenrobot.eventbus.EventBus.getDefault().post every time this view is destroyed, whether
        // or not a row was tapped.
        org.greenrobot.eventbus.EventBus.getDefault().post(new Setting(1));
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getView() != null) {
            // The view has to be focusable and focused to receive key events; without this, the
            // BACK listener below would never run.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release is handled, so the matching ACTION_DOWN falls through
                    // and returns false.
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

        // Fresh lists are built on each view creation, so a rebuilt view never keeps rows from an
        // earlier one.
        filterCheckBoxes = new ArrayList<>();
        filterLayouts = new ArrayList<>();

        filterLayouts.add((RelativeLayout) view.findViewById(R.id.hands_free_filter_all));
        filterCheckBoxes.add((CheckBox) view.findViewById(R.id.hands_free_filter_checkbox_1));

        filterLayouts.add((RelativeLayout) view.findViewById(R.id.hands_free_filter_learning));
        filterCheckBoxes.add((CheckBox) view.findViewById(R.id.hands_free_filter_checkbox_2));

        filterLayouts.add((RelativeLayout) view.findViewById(R.id.hands_free_filter_learned));
        filterCheckBoxes.add((CheckBox) view.findViewById(R.id.hands_free_filter_checkbox_3));

        filterLayouts.add((RelativeLayout) view.findViewById(R.id.hands_free_filter_favorite));
        filterCheckBoxes.add((CheckBox) view.findViewById(R.id.hands_free_filter_checkbox_4));

        // The stored choice is ticked before the row listeners exist, which is fine because a
        // check box only reaches its row when it is tapped.
        updateCheckBoxes();

        View.OnClickListener clearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The row's id picks the value written, 1 to 4 in list order; for example, tapping
                // the learned row stores 3. An unknown id writes nothing, but the boxes are still
                // re-read.
                switch (view.getId()) {
                    case R.id.hands_free_filter_all:
                        AppPreferences.setHandsFreeFilter(getActivity(), languageId, mode,1);
                        break;
                    case R.id.hands_free_filter_learning:
                        AppPreferences.setHandsFreeFilter(getActivity(), languageId, mode,2);
                        break;
                    case R.id.hands_free_filter_learned:
                        AppPreferences.setHandsFreeFilter(getActivity(), languageId, mode,3);
                        break;
                    case R.id.hands_free_filter_favorite:
                        AppPreferences.setHandsFreeFilter(getActivity(), languageId, mode,4);
                        break;
                }

                refreshCheckBoxes();
            }
        };

        for (int i = 0; i < filterLayouts.size(); i++) {
            filterLayouts.get(i).setOnClickListener(clearClickListener);
        }
    }

    private void goBack()
    {
        close();
    }

    /**
     * Does nothing once the fragment has no activity, since both steps need one.
     */
    public final void close()
    {
        if (getActivity() != null) {
            AppUtils.showFragmentWithAnimation(getActivity(), this);
            // Pops the back-stack entry added when this page was opened, returning at once to the
            // page below.
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    public final void updateCheckBoxes()
    {
        // Skips all work if called before onViewCreated has built the lists.
        if (filterCheckBoxes != null && filterCheckBoxes.size() > 0) {
            final int lang = AppPreferences.getHandsFreeFilter(getActivity(), AppUtils.getLanguageId2(getActivity()), mode);

            for (int i = 0; i < filterCheckBoxes.size(); i++) {
                // Stored values start at 1 and indices at 0, so a stored 2 ticks only index 1; a
                // value outside 1 to 4 leaves every box unticked.
                filterCheckBoxes.get(i).setChecked(i == lang - 1);

                final int position = i;

                // a tap on the check box acts like a tap on its row
                filterCheckBoxes.get(i).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is a fresh copy of i for each pass, so each listener keeps its
                        // own row.
                        RelativeLayout layout = filterLayouts.get(position);

                        layout.callOnClick();
                    }
                });
            }
        }
    }

    /**
     * Called after each row tap, so the boxes show the value just saved rather than the box that
     * was tapped.
     */
    private void refreshCheckBoxes()
    {
        updateCheckBoxes();
    }
}
