/*
 * Inflates the free-text layout and wires its controls: the back image hides the keyboard and
 * posts one event, each text change posts the full text, and both the keyboard's back key and its
 * Done action post a shared event after a short delay. Tapping the container, or the fragment
 * being marked menu-visible, focuses the field and opens the soft keyboard through showKeyboard,
 * which tolerates being called before the view exists.
 */
package com.norvotix.fragments.nps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import nps.screens.NpsEvent;

import org.greenrobot.eventbus.EventBus;

import app.util.AppUtils;

/**
 * Free-text screen of the nps flow; every edit and every way of leaving is reported as an NpsEvent
 * posted through EventBus.getDefault().
 */
public class NpsSecondFragment extends Fragment
{
    /**
     * Set in onViewCreated and null until then, which showKeyboard checks for.
     */
    public EditTextBackEvent writeTextView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.nsp_second_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        ImageView back = view.findViewById(R.id.nps_go_back_button);
        AppUtils.expandTouchArea(getActivity(), back, 2);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The keyboard is asked to hide before the event goes out.
                AppUtils.hideKeyboard(getActivity());
                EventBus.getDefault().post(new NpsEvent(2));
            }
        });

        writeTextView = view.findViewById(R.id.npsWriteTexView);
        writeTextView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Reads the field rather than s, so each post carries the whole current text;
                // typing "ok" posts "o" and then "ok".
                EventBus.getDefault().post(new NpsEvent(5, writeTextView.getText().toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // The text argument is ignored; a back release only schedules event 7 after 100 ms on a
        // Handler bound to the calling thread's looper.
        writeTextView.setOnEditTextImeBackListener(new EditTextBackEvent.OnImeBackListener()
        {
            @Override
            public void onImeBack(EditTextBackEvent ctrl, String text)
            {
                // key back pressed
                new Handler().postDelayed(new Runnable()
                {
                    public void run()
                    {
                        EventBus.getDefault().post(new NpsEvent(7));
                    }
                }, 100);
            }
        });

        writeTextView.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only IME_ACTION_DONE schedules the same delayed event as the back key; returning
                // false for every action leaves the editor's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        public void run()
                        {
                            EventBus.getDefault().post(new NpsEvent(7));
                        }
                    }, 100);
                }
                return false;
            }
        });

        LinearLayout textWriteContainer = view.findViewById(R.id.npsWriteTexContainer);
        textWriteContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showKeyboard();
            }
        });
    }

    public final void showKeyboard()
    {
        // Guards calls that arrive before onViewCreated has set the field.
        if (writeTextView == null)
        {
            return;
        }
        // Focus is requested first so the keyboard opens for this field; the input manager is
        // reached only while the fragment has an activity.
        writeTextView.requestFocus();
        if (getActivity() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
            {
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }
    }


    @Override
    public void setMenuVisibility(boolean menuVisible)
    {
        super.setMenuVisibility(menuVisible);

        // Only becoming visible opens the keyboard; becoming invisible does not hide it here.
        if (menuVisible)
        {
            showKeyboard();
        }
    }
}
