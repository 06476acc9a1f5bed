/*
 * Collects the user's age during onboarding, stores it with a channel id derived from it, and
 * chooses the next step. Each onResume wires up the age field and Next button through bindInputs.
 * The keyboard Done action and the Next button both call saveAge, which parses the text, saves the
 * age and channel, uploads the channel through Tracker and calls routeNext. routeNext then
 * finishes sign-in, adds the placement fragment, or lets SplashActivity continue its own flow.
 */
package app.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import app.dashboard3.BaseSignInActivity;
import app.model4.GameSettings;
import app.placement.PlacementFirstFragment;
import app.sync.Tracker;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ReferralManager;

public class AgeFragment extends BaseLoginFragment
{
    /**
     * Set in onViewCreated and read by bindInputs; onResume runs after onViewCreated, so it is
     * non-null there.
     */
    public View rootView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.onboarding_ages_layout, container, false);

        if (AppUtils.isRtlLocale()) view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        bindInputs();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        rootView = view;

        setupHeader(view, R.string.ages_page_title);

        showProgress("Enter Age - Get Started");
    }

    public final void saveAge(EditText input)
    {
        // Does nothing when detached, since hiding the keyboard and the preference writes need the
        // activity.
        if (getActivity() == null) return;

        AppUtils.hideKeyboard(getActivity());

        int age = parseAge(String.valueOf(input.getText()));

        // Only positive ages are kept: "0", "-5", "abc" or "1000" leave the screen as it is, with
        // nothing saved and no navigation.
        if(age > 0)
        {
            AppPreferences.setUserAge(getContext(), age);

            GameSettings settings = AppPreferences.getSettingsForCurrentUser(getActivity());

            // Ages up to and including 13 get channel 1 and all others get 0; for example, 13
            // gives 1 and 14 gives 0.
            settings.setChannelId(getContext(), age <= 13 ? 1 : 0);

            Tracker tracker = new Tracker();
            tracker.uploadSetting(getContext(), "ch", settings.getChannelId());

            routeNext();
        }
    }

    /**
     * Returns -1 for empty text, for text longer than three characters, or for anything
     * Integer.parseInt rejects, so positive results range from 1 to 999; "007" gives 7.
     */
    public final int parseAge(String ageText)
    {
        if (ageText.isEmpty() || ageText.length() > 3) return -1;

        try
        {
            return Integer.parseInt(ageText);
        }
        catch (Exception e)
        {
            return -1;
        }
    }

    /**
     * Runs on every onResume, looking up the field and button in rootView and attaching the Done,
     * back-key, text-change and click handlers.
     */
    public final void bindInputs()
    {
        EditText input = rootView.findViewById(R.id.age_edit_text);
        TextView nextButton = rootView.findViewById(R.id.nextButton);

        // Next is dimmed to 70% opacity while the field is empty; the watcher below animates it
        // between 0.7 and 1 over 300 ms as text appears or is cleared.
        if (input.getText().toString().isEmpty()) nextButton.setAlpha(0.7F);

        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE) saveAge(input);
                return false;
            }
        });

        // While the field has focus it receives the back key, so this listener handles back and
        // calls proceed, not the root-view listener from BaseLoginFragment.
        input.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                {
                    proceed();
                    return true;
                }

                return false;
            }
        });

        input.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                if (input.getText().toString().isEmpty()) nextButton.animate().alpha(0.7F).setDuration(300).start();
                else nextButton.animate().alpha(1F).setDuration(300).start();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });

        showKeyboard(input);

        new ClickHelper(nextButton, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                saveAge(input);
                return false;
            }
        });
    }

    /**
     * Needs a host that is a BaseSignInActivity when isReferAvailable is false and a
     * SplashActivity otherwise; the casts throw ClassCastException for any other host.
     */
    public void routeNext()
    {
        if (getActivity() != null)
        {
            ReferralManager referralManager = new ReferralManager();
            boolean havePlacementTest = referralManager.isReferAvailable(getContext());

            if (!havePlacementTest)
            {
                if (getActivity() != null) ((BaseSignInActivity) getActivity()).onAccountReady();
                return;
            }

            // The placement fragment is added over SplashActivityContainer only when the two
            // language indexes differ and AppUtils reports the language as supported.
            if (AppUtils.getLanguageId2(getActivity()) != AppUtils.getCurrentIndex(getActivity()) && AppUtils.isSupportedLanguage(getActivity()))
            {
                getActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.SplashActivityContainer, new PlacementFirstFragment(), "placement_main_fragment_tag")
                        .commit();
            }
            else ((SplashActivity) getActivity()).handleActivityResultFlow();
        }
    }

    public final void proceed()
    {
        AppUtils.replaceFragment(getActivity(), this, true);
    }

    public final void showKeyboard(EditText input)
    {
        // Skips when detached or given no field, and asks for the soft keyboard only if the field
        // actually took focus.
        if (getContext() == null || input == null) return;

        if (input.requestFocus())
        {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
