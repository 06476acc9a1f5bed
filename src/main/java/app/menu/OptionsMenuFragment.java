/*
 * Builds a bottom-aligned sheet in code with three rows: a report row, a checkbox for the known
 * state and a close row. The starting state comes from the arguments and, after recreation, from
 * the saved instance state; onSaveInstanceState writes it back under "isKnow". Each row first
 * calls close() and then notifies the listener: the report row through onInfo, and the checkbox
 * and close row through onKnownChanged.
 */
package app.menu;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

/**
 * The options sheet of a vocabulary card: report a mistake in the word ("info") and mark it as
 * known or not. Arguments: "AppID" (2 words, 3 phrases), "isKnow", "GameType". On a rules page
 * (AppID 1) the switch shows or hides the rule's examples ("infoIsClicked").
 */
public class OptionsMenuFragment extends Fragment {

    public interface OptionsListener {
        void onInfo();

        void onKnownChanged(boolean isKnow);
    }

    /**
     * Set through setOptionsListener and never saved, so after recreation it is null until set
     * again; every call on it checks for null first.
     */
    public OptionsListener listener;
    public boolean known;

    public void setOptionsListener(OptionsListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the sheet acts as AppID 2, with the word label and known left false.
        int appId = 2;
        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            // For AppID 1 the starting state is read from infoIsClicked, otherwise from isKnow; a
            // missing key gives false.
            known = getArguments().getBoolean(appId == 1 ? "infoIsClicked" : "isKnow");
        }
        if (savedInstanceState != null) {
            // The saved value wins over the argument, so a state changed before recreation is
            // kept.
            known = savedInstanceState.getBoolean("isKnow", known);
        }
        int padding = getResources().getDimensionPixelSize(R.dimen.padding_find) * 2;

        LinearLayout sheet = new LinearLayout(getContext());
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setGravity(Gravity.BOTTOM);
        // A clickable sheet consumes taps on its empty area, so they do not reach the views
        // beneath it.
        sheet.setClickable(true);

        LinearLayout rows = new LinearLayout(getContext());
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.white));
        rows.setPadding(padding, padding, padding, padding);
        sheet.addView(rows, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView info = new TextView(getContext());
        info.setId(R.id.infoBtn);
        info.setText(R.string.report_title_text);
        info.setPadding(0, padding, 0, padding);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (listener != null) {
                    listener.onInfo();
                }
            }
        });
        rows.addView(info);

        CheckBox knownBox = new CheckBox(getContext());
        knownBox.setId(R.id.checkBox);
        knownBox.setText(appId == 1 ? R.string.options_rule_examples : appId == 3 ? R.string.options_known_phrase : R.string.options_known_word);
        // Checked before the listener is attached, so setting the starting state neither closes
        // the sheet nor calls onKnownChanged.
        knownBox.setChecked(known);
        knownBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updated before close(), so the field already holds the new state when the
                // listener runs.
                known = isChecked;
                close();
                if (listener != null) {
                    listener.onKnownChanged(isChecked);
                }
            }
        });
        rows.addView(knownBox);

        TextView closeBtn = new TextView(getContext());
        closeBtn.setText(R.string.options_close);
        closeBtn.setPadding(0, padding, 0, padding);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
                if (listener != null) {
                    // Reports the current value unchanged, so onKnownChanged is called whether or
                    // not the box was toggled; only the report row skips it.
                    listener.onKnownChanged(known);
                }
            }
        });
        rows.addView(closeBtn);
        return sheet;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isKnow", known);
    }

    public final void close() {
        // Does nothing once the fragment is no longer attached.
        if (isAdded()) {
            // commitAllowingStateLoss lets the removal commit even after the host has saved its
            // state, where commit would throw IllegalStateException.
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
