/*
 * Shows the challenge instructions: the letter count of the current word, fixed hint and try
 * counts, and buttons to close, play or switch off the dialog through a checkbox. showWithMode
 * sets the mode before showing. Mode 2 hides the play and "don't show" controls. Close and play
 * each dismiss first and then notify the listener kept in InstructionListenerHolder, if one is
 * set. The checkbox stores its inverse as preference state 3.
 */
package app.challenge;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.french6000.R;

import app.util.AppPreferences;
import app.util.ClickHelper;

public class InstructionDialog extends DialogFragment {
    public InstructionListenerHolder listenerHolder;
    /**
     * Any value other than 2 keeps every button visible.
     */
    public int mode = 1;

    public InstructionDialog() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NORMAL, R.style.FullScreenDialogAnimated);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.challenge_instruction_dialog_layout, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a context nothing is bound and no button gets a handler.
        if (getContext() != null) {
            bindCounts(view);

            View closeBtn = view.findViewById(R.id.closeBtn);
            View playBtn = view.findViewById(R.id.playBtn);
            View dontShowBtn = view.findViewById(R.id.dontShowBtn);
            CheckBox checkBox = view.findViewById(R.id.checkBox);

            if (mode == 2) {
                playBtn.setVisibility(View.GONE);
                dontShowBtn.setVisibility(View.GONE);
            }

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A checked box stores false and an unchecked box stores true for dialog state
                    // 3.
                    AppPreferences.setChallengeDialogState(getContext(), 3, !isChecked);
                }
            });

            new ClickHelper(dontShowBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    // Toggling the box fires the checked-change listener above, so tapping this
                    // row writes the preference exactly as tapping the box does.
                    checkBox.setChecked(!checkBox.isChecked());

                    return false;
                }
            });

            new ClickHelper(closeBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    try {
                        // The listener is called even if dismiss throws, because the exception is
                        // caught here first.
                        dismiss();
                    } catch (Exception e) {
                    }

                    // listenerHolder stays null until getListenerHolder or setInstructionListener
                    // is called, so both it and its listener are checked.
                    if (listenerHolder != null && InstructionListenerHolder.getListener(listenerHolder) != null)
                        InstructionListenerHolder.getListener(listenerHolder).onClose();

                    return false;
                }
            });

            new ClickHelper(playBtn, true).setListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    try {
                        dismiss();
                    } catch (Exception e) {
                    }

                    if (listenerHolder != null && InstructionListenerHolder.getListener(listenerHolder) != null)
                        InstructionListenerHolder.getListener(listenerHolder).onPlay();

                    return false;
                }
            });
        }
    }

    public interface InstructionListener {
        void onPlay();

        void onClose();
    }

    public static class InstructionListenerHolder {
        public InstructionListener listener;

        /**
         * Throws if the instance is null; every caller here checks that first.
         */
        public static InstructionListener getListener(InstructionListenerHolder instance) {
            return instance.listener;
        }

        public static InstructionListener setListener(InstructionListenerHolder holder, InstructionListener listener) {
            holder.listener = listener;
            return listener;
        }
    }

    public InstructionListenerHolder getListenerHolder() {
        if (listenerHolder != null)
            return listenerHolder;

        listenerHolder = new InstructionListenerHolder();

        return listenerHolder;
    }

    /**
     * The letters field shows the length of the current word, so a 5-letter word shows 5. Hints
     * and tries are always 6. If there is no current word, all three fields keep their layout
     * text.
     */
    public final void bindCounts(View view) {
        if (view != null) {
            String wordToLearn = new ChallengeProgressManager().getCurrentWord(getContext());

            if (wordToLearn != null) {
                TextView lettersTxt = view.findViewById(R.id.lettersTxt);
                TextView hintsTxt = view.findViewById(R.id.hintsTxt);
                TextView triesTxt = view.findViewById(R.id.triesTxt);

                lettersTxt.setText(String.valueOf(wordToLearn.length()));
                hintsTxt.setText(String.valueOf(6));
                triesTxt.setText(String.valueOf(6));
            }
        }
    }

    /**
     * mode must be set before show because onViewCreated reads it. show only schedules the
     * transaction, so the view is created later.
     */
    public void showWithMode(FragmentManager fragmentManager, int mode) {
        this.mode = mode;

        show(fragmentManager, null);
    }

    public void setInstructionListener(InstructionListener listener) {
        InstructionListenerHolder.setListener(getListenerHolder(), listener);
    }
}
