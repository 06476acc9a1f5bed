/*
 * Handles the choices made in the options popup of one rule page, and reaches that page's fragment
 * and views through the InfoPopupListener it was built with. onInfo posts a UI event and opens the
 * activity's rules dialog for the page's rule object. onKnownChanged saves the switch, broadcasts
 * it, and fades the table out so PopupFadeListener can swap views and fade it back in.
 */
package app.rules2;

import android.view.animation.AlphaAnimation;

import com.norvotix.activities.baseGames.AbstractActivity;

import org.greenrobot.eventbus.EventBus;

import app.menu.OptionsMenuFragment;
import ruleevents.PlayRequestEvent;
import model.UiEvent;
import app.util.AppPreferences;

public class InfoPopupCallback implements OptionsMenuFragment.OptionsListener {

    final InfoPopupListener listener;

    InfoPopupCallback(InfoPopupListener listener) {
        this.listener = listener;
    }

    @Override
    public void onInfo() {
        EventBus.getDefault().post(new UiEvent(1, true));
        ((AbstractActivity) listener.context).showRulesDialog(1, RulesLearnWordsFragment.getRulesObject(listener.fragment));
    }

    @Override
    public void onKnownChanged(final boolean checked) {
        AppPreferences.setShowRuleExp(listener.fragment.getContext(), checked);

        // Pages ignore a type-3 event carrying their own position, so this broadcast only updates
        // the other pages.
        EventBus.getDefault().post(new PlayRequestEvent(3, RulesLearnWordsFragment.getRulePosition(listener.fragment), checked));

        AlphaAnimation animation1 = new AlphaAnimation(1f, 0.0f);
        animation1.setDuration(200);
        animation1.setAnimationListener(new PopupFadeListener(this, checked));

        listener.tableContainer.startAnimation(animation1);
    }
}
