/*
 * Opens the options popup when a rule page's options button is clicked. It keeps the page's
 * fragment, context and rule views, so the InfoPopupCallback it attaches to the popup, and that
 * callback's PopupFadeListener, can switch those same views. The popup fragment receives the saved
 * long-explanation setting as its starting state and slides in from the bottom.
 */
package app.rules2;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.activities.baseGames.AbstractActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.menu.OptionsMenuFragment;
import app.util.AppPreferences;
import app.util.ClickHelper;

public class InfoPopupListener implements ClickHelper.ClickListener {

    final RulesLearnWordsFragment fragment;
    final Context context;
    final RelativeLayout specialContainer;
    final RelativeLayout tableContainer;
    final TextViewCustom longRuleText;
    final TextViewCustom shortRuleText;
    final LinearLayout tutorialButton;

    InfoPopupListener(RulesLearnWordsFragment fragment, Context context, RelativeLayout specialContainer, TextViewCustom longRuleText, TextViewCustom shortRuleText, LinearLayout tutorialButton, RelativeLayout tableContainer) {
        this.fragment = fragment;
        this.context = context;
        this.specialContainer = specialContainer;
        this.longRuleText = longRuleText;
        this.shortRuleText = shortRuleText;
        this.tutorialButton = tutorialButton;
        this.tableContainer = tableContainer;
    }

    @Override
    public boolean onClick(View v) {
        // Read on each click rather than at construction, so the popup starts from a value changed
        // since the page was built.
        boolean showState = AppPreferences.isShowRuleExp(fragment.getContext());

        FragmentManager fragm = ((AbstractActivity) context).getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragm.beginTransaction();
        OptionsMenuFragment optionsFragment = new OptionsMenuFragment();
        Bundle b = new Bundle();
        b.putInt("AppID", 1);
        b.putBoolean("infoIsClicked", showState);
        optionsFragment.setArguments(b);

        fragmentTransaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
        // replace removes whatever fragment is already in the popup container, so repeated clicks
        // leave one options fragment there.
        fragmentTransaction.replace(R.id.popup_menu_container, optionsFragment).commit();

        optionsFragment.setOptionsListener(new InfoPopupCallback(this));

        return false;
    }
}
