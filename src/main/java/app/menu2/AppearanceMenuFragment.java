/*
 * Lets the user pick a light or dark look or turn on a switch. The choice is stored as appearance
 * state 1, 2 or 3 in AppPreferences and applied through AppUtils.applyNightMode. The views already
 * on screen are then recoloured without being rebuilt. onViewCreated records the stored state in
 * lastLanguage and wires the two buttons and the switch. Each handler writes the state, applies
 * night mode and then calls refreshTheme, which re-reads colours and drawables onto the view.
 * onResume sends the back key release to the parent class's checkLanguageChanged.
 */
package app.menu2;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.norvotix.french6000.R;

import app.util.AppPreferences;
import util.AppUtils;
import app.util.ClickHelper;
import app.util.ScreenTracker;

public class AppearanceMenuFragment extends MoreMenuFragment4 {
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_menu_appearance_layout, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_BACK: {
                                checkLanguageChanged();
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // rootView and lastLanguage are parent-class fields. lastLanguage takes the stored state
        // before any handler on this screen can change it.
        rootView = view;

        lastLanguage = AppPreferences.getAppearanceState(getContext());

        if (getContext() != null) {

            setupMoreMenu(27);

            final RelativeLayout lightBtn = view.findViewById(R.id.lightBtn);
            final RelativeLayout darkBtn = view.findViewById(R.id.darkBtn);
            final SwitchCompat switchSett = view.findViewById(R.id.switchSett);

            // Each button stores its state, applies night mode, clears the switch and recolours
            // the current views in place. The dark button clears the switch first, as unchecking
            // it stores 1.
            new ClickHelper(lightBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    AppPreferences.setAppearanceState(getContext(), 1);
                    AppUtils.applyNightMode(getContext());

                    // If the switch was on, unchecking it here fires its listener, which stores 1
                    // again, applies night mode and refreshes. The theme is then refreshed a
                    // second time by the next call.
                    switchSett.setChecked(false);

                    refreshTheme(AppearanceMenuFragment.this, view);

                    return false;
                }
            });

            new ClickHelper(darkBtn, true).setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    switchSett.setChecked(false);

                    AppPreferences.setAppearanceState(getContext(), 2);
                    AppUtils.applyNightMode(getContext());

                    refreshTheme(AppearanceMenuFragment.this, view);

                    return false;
                }
            });

            // The switch is on only when the stored state is 3; states 1 and 2 both leave it off.
            boolean isChecked = AppPreferences.getAppearanceState(getContext()) == 3;

            // The saved state is set before the listener is attached, so restoring it neither
            // writes the preference nor refreshes the theme.
            switchSett.setChecked(isChecked);
            switchSett.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checked stores 3 and unchecked stores 1. CompoundButton calls this only when
                    // the checked state actually changes, so setChecked(false) on a switch that is
                    // already off triggers nothing.
                    AppPreferences.setAppearanceState(getContext(), (isChecked ? 3 : 1));
                    AppUtils.applyNightMode(getContext());

                    refreshTheme(AppearanceMenuFragment.this, view);
                }
            });
        }

        // Reported even when the context was missing and no controls were wired.
        ScreenTracker screenTracker = new ScreenTracker();
        screenTracker.setScreenName(getActivity(), "Appearance");
    }

    /**
     * Reads every colour and drawable again from getResources and applies them to the given view
     * tree. Background and text colours are animated toward the new values rather than switched at
     * once. Every id looked up here must exist in that tree, since no result is null-checked
     * before use.
     */
    public final void applyThemeColors(View view) {
        final RelativeLayout parentView = view.findViewById(R.id.parentView);
        final LinearLayout toolbar_container = view.findViewById(R.id.more_toolbar_container);
        final ImageView backImg = view.findViewById(R.id.backImg);
        final TextView title_selected = view.findViewById(R.id.title_selected);
        final ImageView imageItem = view.findViewById(R.id.imageItem);
        final TextView choseTxt = view.findViewById(R.id.choseTxt);
        final ImageView imageTheme = view.findViewById(R.id.imageTheme);
        final RelativeLayout lightBtn = view.findViewById(R.id.lightBtn);
        final RelativeLayout darkBtn = view.findViewById(R.id.darkBtn);
        final TextView themeTitleTxt = view.findViewById(R.id.themeTitleTxt);
        final TextView descriptionTxt = view.findViewById(R.id.descriptionTxt);
        final View umbra = view.findViewById(R.id.umbra);

        Resources resource = getResources();

        AppUtils.animateBackgroundColor(parentView, resource.getColor(R.color.app_background));
        AppUtils.animateBackgroundColor(toolbar_container, resource.getColor(R.color.app_toolbar_background));

        backImg.setImageResource(R.drawable.ic_toolbar_back);

        AppUtils.animateTextColor(title_selected, resource.getColor(R.color.text_type_1_color));

        imageItem.setImageResource(R.drawable.ic_menu_appearance);

        AppUtils.animateTextColor(choseTxt, resource.getColor(R.color.text_type_1_color));

        imageTheme.setBackground(resource.getDrawable(R.drawable.bg_appearance_theme_preview));

        lightBtn.setBackground(resource.getDrawable(R.drawable.bg_appearance_light));
        // setBackground can replace a view's padding with the drawable's own. The normal padding
        // is therefore put back on both theme buttons after each new background.
        int defPadding = resource.getDimensionPixelSize(R.dimen.padding_normal);
        lightBtn.setPadding(defPadding,defPadding,defPadding,defPadding);

        darkBtn.setBackground(resource.getDrawable(R.drawable.bg_appearance_dark));
        darkBtn.setPadding(defPadding,defPadding,defPadding,defPadding);

        AppUtils.animateTextColor(themeTitleTxt, resource.getColor(R.color.text_type_1_color));

        AppUtils.animateTextColor(descriptionTxt, resource.getColor(R.color.text_type_1_color));

        AppUtils.animateBackgroundColor(umbra, resource.getColor(R.color.dash_toolbar_line_color));
    }

    /**
     * Static entry used by the button and switch handlers; it only calls applyThemeColors on the
     * given fragment with the given view.
     */
    public static void refreshTheme(AppearanceMenuFragment parentObject, View rootView) {
        parentObject.applyThemeColors(rootView);
    }
}
