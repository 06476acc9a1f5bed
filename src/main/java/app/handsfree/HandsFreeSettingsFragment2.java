/*
 * Main hands-free settings page: it shows a one-line summary of each stored setting for the
 * current language id and mode, and it opens a sub page when a row is tapped. Most sub pages are
 * created with the same mode, so they edit the preference slot summarised here. replaceContent
 * stacks a sub page on the back stack and listens for the stack to empty, at which point
 * refreshTexts re-reads all four summaries. onResume does the same, and mode survives recreation
 * through the saved-state bundle.
 */
package app.handsfree;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.norvotix.french6000.R;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class HandsFreeSettingsFragment2 extends Fragment {

    /**
     * Preference slot shown here and passed on to the sub pages that take a mode.
     */
    public int mode;

    /**
     * Summary views set in onViewCreated; refreshTexts uses them, so it must not run before the
     * view exists.
     */
    public TextView titleText, directionText, pauseText, repeatText;

    public HandsFreeSettingsFragment2()
    {
    }

    /**
     * Called with the mode whose settings this page summarises and edits.
     */
    public HandsFreeSettingsFragment2(int mode)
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
        return inflater.inflate(R.layout.hands_free_settings, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-reads the summaries and re-attaches the BACK key listener each time the page returns
        // to the foreground.
        refreshTexts();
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

        LinearLayout filter = view.findViewById(R.id.hands_free_filter);

        titleText = view.findViewById(R.id.descriptionTxt1);
        // Texts are set here and set again in onResume, which runs after this.
        titleText.setText(getTitleText());

        directionText = view.findViewById(R.id.descriptionTxt2);
        directionText.setText(getDirectionText());

        pauseText = view.findViewById(R.id.descriptionTxt3);

        repeatText = view.findViewById(R.id.descriptionTxt4);
        repeatText.setText(getRepeatText());

        pauseText.setText(getPauseText());

        new ClickHelper(filter, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {

                // The sub page gets this page's mode, so it edits the slot that this page
                // summarises.
                replaceContent(new HandsFreeFilterFragment(mode));

                return false;
            }
        });

        LinearLayout pronunciation = view.findViewById(R.id.hands_free_pronunciation);

        new ClickHelper(pronunciation, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // Same mode, so the direction summary here reads what that page writes.
                replaceContent(new HandsFreePronunciationFragment(mode));

                return false;
            }
        });

        LinearLayout pause = view.findViewById(R.id.hands_free_pause);

        new ClickHelper(pause, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {

                // Same mode, so the pause summary here reads what that page writes.
                replaceContent(new HandsFreePauseFragment(mode));

                return false;
            }
        });

        LinearLayout pronunciation2 = view.findViewById(R.id.hands_free_pronunciation2);
        new ClickHelper(pronunciation2, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // Same mode, so the repeat summary here reads the order value that page writes.
                replaceContent(new HandsFreeOrderFragment(mode));
                return false;
            }
        });

        LinearLayout hidden = view.findViewById(R.id.hands_free_hidden);
        new ClickHelper(hidden, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // Opened without a mode, unlike the sub pages above.
                replaceContent(new HandsFreeSettingsFragment());
                return false;
            }
        });

        LinearLayout repeat = view.findViewById(R.id.hands_free_repeat);
        new ClickHelper(repeat, true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // Also opened without a mode.
                replaceContent(new ProgressTracker());
                return false;
            }
        });
    }

    /**
     * Each summary comes from its own getter reading AppPreferences, so a call shows whatever is
     * stored at that moment.
     */
    public final void refreshTexts()
    {
        titleText.setText(getTitleText());
        directionText.setText(getDirectionText());
        pauseText.setText(getPauseText());
        repeatText.setText(getRepeatText());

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

    private void goBack()
    {
        close();
    }

    public final void close()
    {
        // Unlike the sub pages' close(), this one does not pop the back stack and does not check
        // getActivity() for null.
        AppUtils.showFragmentWithAnimation(getActivity(), this);
    }

    public final void replaceContent(Fragment fragment)
    {
        if (getActivity() != null) {
            // add rather than replace keeps this page underneath with its view alive, and
            // addToBackStack lets the sub page's popBackStackImmediate return here.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.CoursesContentContainer, fragment, "")
                    .addToBackStack("")
                    .commit();

            // once the sub page is closed again, show the changed settings
            getActivity().getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                // A new listener is registered on every call and none is removed, so after several
                // sub pages, each back-stack change runs refreshTexts once per listener.
                @Override
                public void onBackStackChanged() {
                    // The getActivity() check covers a callback arriving after this fragment has
                    // left its activity. The texts refresh only when getBackStackEntryCount() returns 0.
                    if(getActivity() != null && getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0)
                    {
                        refreshTexts();
                    }
                }
            });
        }
    }

    /**
     * A stored filter of 1 to 4 picks one of four strings; any other value falls back to the
     * string for 1.
     */
    public final String getTitleText()
    {
        final int lang = AppPreferences.getHandsFreeFilter(getActivity(), AppUtils.getLanguageId2(getActivity()), mode);

        switch (lang)
        {
            case 1:
                return getString(R.string.h_f_s_i1_b);
            case 2:
                return getString(R.string.h_f_s_i1_c);
            case 3:
                return getString(R.string.h_f_s_i1_d);
            case 4:
                return getString(R.string.h_f_s_i1_e);
        }

        return getString(R.string.h_f_s_i1_b);
    }

    /**
     * A stored 1 gives current -> language, 2 gives language -> current, and 3 gives the language
     * name alone, matching the pronunciation page's row labels; any other value gives an empty
     * summary.
     */
    public final String getDirectionText()
    {
        final int pronunciation = AppPreferences.getHandsFreePronunciation(getActivity(), AppUtils.getLanguageId2(getActivity()), mode);
        // This is the same id used for the preference lookup above.
        int langId = AppUtils.getLanguageId2(getActivity());
        int currentLang = AppUtils.getCurrentIndex(getActivity());

        String language = AppUtils.getLocalizedString(getActivity(), langId);
        String currentLanguage = AppUtils.getLocalizedString(getActivity(), currentLang);

        switch (pronunciation)
        {
            case 1:
                return currentLanguage + " -> " + language;
            case 2:
                return language + " -> " + currentLanguage;
            case 3:
                return language;
        }

        return "";
    }

    public final String getPauseText()
    {
        float pause = AppPreferences.getHandsFreePause(getActivity(), AppUtils.getLanguageId2(getActivity()), mode);

        // String.valueOf prints the float as stored, so 2.0 shows as "2.0", matching the label on
        // the pause page.
        return getString(R.string.h_f_s_i3_b, String.valueOf(pause));
    }

    /**
     * A stored order of 1 or 2 picks its string; any other value falls back to the string for 2.
     */
    public final String getRepeatText()
    {
        final int lang = AppPreferences.getHandsFreeOrder(getActivity(), AppUtils.getLanguageId2(getActivity()), mode);

        switch (lang)
        {
            case 1:
                return getString(R.string.h_f_s_i4_a);
            case 2:
                return getString(R.string.h_f_s_i4_b);
        }

        return getString(R.string.h_f_s_i4_b);
    }
}
