/*
 * Hosts a set of settings screens as child fragments in one container and switches between them by
 * numeric menu id. showMenu maps an id to a child fragment and picks slide animations from a
 * response code and the layout direction. It commits the child under the tag "tag_menu_<id>" and
 * posts a NavigationEvent. Other screens drive this fragment through Checkpoint events on
 * EventBus, filtered by session, which open a menu, remove this fragment or recolor it;
 * registration lasts from onStart to onDestroyView. menuId records the shown menu, so a change of
 * orientation or layout direction can rebuild the same menu.
 */
package app.menu;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.norvotix.french6000.R;

import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.SlideEffect;
import app.dialog.InfoDialog;
import app.model.Checkpoint;
import app.menu2.AboutMenuFragment;
import app.menu2.AppearanceMenuFragment;
import app.menu2.FontSizeMenuFragment;
import app.menu2.GoalPickerFragment;
import app.menu2.LanguageMenuFragment;
import app.menu2.MoreMenuFragment;
import app.menu2.MoreMenuFragment2;
import app.menu2.MoreMenuFragment3;
import app.menu2.PlaybackSpeedFragment;
import app.menu2.RestorePurchaseFragment;
import app.menu2.ShareFragment;
import app.menu2.StoreFragment;
import app.menu2.TransferProgressFragment;
import app.menu2.UnitsPerSessionFragment;
import app.model4.NavigationEvent;
import app.premium.PremiumAdPagerFragment;
import app.util.AppPreferences;
import app.util.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

public class MoreSettingsFragment extends Fragment {
    /**
     * Set in onViewCreated and used by the event handler to recolor the layout; it is null before
     * then.
     */
    public View rootView;
    /**
     * menuId is the menu last opened and forms its child tag; menuAction is passed to each child
     * as "action". lastOrientation and lastLayoutDirection hold the configuration the menu was
     * last built for. openFrom 1 plays a slide-in on creation, and openFrom is passed on to the
     * children.
     */
    public int menuAction, menuId = 0, lastOrientation, lastLayoutDirection, openFrom = 2;
    /**
     * Checkpoint events are handled only when their session equals this value or is 0.
     */
    public long session;
    /**
     * Notified from onDestroyView and may stay null.
     */
    public MoreSettingsFragment.MenuListener listener;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Rebuilds only when orientation or layout direction differs from the stored values; any
        // other configuration change leaves the shown menu as it is.
        if (newConfig.orientation != lastOrientation || newConfig.getLayoutDirection() != lastLayoutDirection) {
            new StringBuilder().append("lastOr: ").append(lastOrientation).append(" currentOr: ").append(newConfig.orientation);

            lastOrientation = newConfig.orientation;
            lastLayoutDirection = newConfig.getLayoutDirection();

            FragmentManager sfm = getChildFragmentManager();
            // The current child is found by the tag showMenu gave it and removed first, so the
            // menu is rebuilt as a fresh instance.
            Fragment f = sfm.findFragmentByTag("tag_menu_" + menuId);
            if (f != null) {
                // commitAllowingStateLoss applies the change even after state has been saved, but
                // such a change is not kept if the activity is later recreated from that state.
                sfm.beginTransaction().remove(f).commitAllowingStateLoss();
            }

            // Response 0 selects no custom animation, so the rebuilt menu appears without a slide
            // and keeps the menuAction it was opened with.
            showMenu(0, menuId, menuAction);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the registration made in onStart, so events can still arrive between onStop and
        // view destruction; the stored menu state is then set to -1.
        EventBus.getDefault().unregister(this);
        AppPreferences.setMenuState(getContext(), -1);
        if (listener != null) {
            // The listener hears of the close only after the menu state has been reset.
            listener.onClosed();
        }
    }

    /**
     * Delivered on the main thread, so the handler can change fragments and views directly. An
     * event with session 0 reaches every instance; any other session reaches only the instance
     * opened with that session.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Checkpoint item) {
        if (item != null) {
            new StringBuilder().append(item.session).append(" ").append(session);
            if (item.session == session || item.session == 0) {
                // level 1 opens a menu, level 2 closes this screen, anything else refreshes the colors
                switch (item.level) {
                    case 1:
                        if (item.menuId != -1) {
                            // Menus 29 and 7 opened by a session-0 event force action 1. For
                            // example, level 1, menuId 7 and session 0 give menuId 7 and
                            // showMenu(response, 7, 1). An event addressed to this session keeps
                            // the current menuAction.
                            if (item.menuId == 29 || item.menuId == 7) {
                                if (item.session == 0) {
                                    menuId = item.menuId;
                                    showMenu(item.response, item.menuId, 1);
                                } else {
                                    menuId = item.menuId;
                                    showMenu(item.response, item.menuId, menuAction);
                                }
                            } else {
                                // Menu 24 shows only a dialog when not logged in, so the visible
                                // menu stays the current one.
                                if (item.menuId != 24 || AppUtils.isLoggedIn(getContext())) {
                                    menuId = item.menuId;
                                }
                                showMenu(item.response, item.menuId, menuAction);
                            }
                        }

                        break;
                    case 2:
                        new StringBuilder().append("removeMenu: ").append(menuId);
                        // After removing this fragment, a close while the store menu (id 1) is
                        // shown also posts NavigationEvent 7, the same code showMenu posts for
                        // menu 0.
                        AppUtils.removeFragment(getActivity(), this, true);
                        if (menuId == 1) {
                            EventBus.getDefault().post(new NavigationEvent(7));
                        }
                        break;
                    default:
                        // Colors are read again from resources and applied to the root container
                        // and the toolbar. Before onViewCreated, rootView is null and nothing is
                        // done.
                        if (rootView != null) {
                            RelativeLayout mainContainer = rootView.findViewById(R.id.parentView);
                            LinearLayout toolbarContainer = rootView.findViewById(R.id.more_toolbar_container);

                            mainContainer.setBackgroundColor(getResources().getColor(R.color.app_background));
                            toolbarContainer.setBackgroundColor(getResources().getColor(R.color.app_toolbar_background));
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus throws when the same subscriber registers twice, so this check lets onStart run
        // again after onStop without error.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rootView = view;

        lastOrientation = getResources().getConfiguration().orientation;
        lastLayoutDirection = getResources().getConfiguration().getLayoutDirection();

        // Without arguments, menuId stays 0, openFrom stays 2 and menuAction stays 0. Arguments
        // that lack "action" give -1 instead, and a missing "session" reads as 0, so only
        // session-0 events are then handled.
        if (getArguments() != null) {
            menuId = getArguments().getInt("MenuID", 0);
            openFrom = getArguments().getInt("openFrom", 2);
            menuAction = getArguments().getInt("action", -1);
            session = getArguments().getLong("session");
        }
        // Only openFrom 1 animates the whole view in, over 500 ms.
        if (openFrom == 1) {
            new EffectAnimator.Builder(view)
                    .addEffect(new SlideEffect().setDuration(500L).setDirection(Direction.IN))
                    .build().start();
        }

        // Response 1 slides the first menu in, except menu 0, which appears without animation.
        showMenu(1, menuId, menuAction);
    }

    /**
     * Each call builds one transaction. Every listed id replaces the child in moreContainerFrame
     * under "tag_menu_<id>", which is how onConfigurationChanged and the store case find the
     * current child.
     */
    public void showMenu(int response, int id, int action) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Shared arguments for the child; menu 26 gets its own bundle instead.
        Bundle b = new Bundle();
        b.putInt("openFrom", openFrom);
        b.putInt("action", action);
        b.putLong("session", session);

        // Response -1 slides in from the left and out to the right, mirrored for right-to-left
        // layouts. Response 1 slides the opposite way, except for menu 0. Any other response, such
        // as 0, sets no animation.
        switch (response) {
            case -1:
                ft.setCustomAnimations(!AppUtils.isRtl(getContext()) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, !AppUtils.isRtl(getContext()) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);
                break;
            case 1:
                if (id != 0) {
                    ft.setCustomAnimations(AppUtils.isRtl(getContext()) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right, AppUtils.isRtl(getContext()) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left);
                }
                break;
            default:
                break;
        }

        switch (id) {
            case 0://More menu
                MoreMenuFragment2 mmf2 = new MoreMenuFragment2();
                mmf2.setArguments(b);
                ft.replace(R.id.moreContainerFrame, mmf2, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 1://Store Menu
                // An existing store child keeps its position: the position is copied into
                // "currentPosition", and the old fragment is removed in a separate transaction
                // before the new one replaces it.
                StoreFragment store = (StoreFragment) fm.findFragmentByTag("tag_menu_" + id);
                if (store != null) {
                    b.putInt("currentPosition", store.getPosition());
                    fm.beginTransaction().remove(store).commitAllowingStateLoss();
                }
                store = new StoreFragment();
                store.setArguments(b);
                ft.replace(R.id.moreContainerFrame, store, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 4:
                MoreMenuFragment3 mmf3 = new MoreMenuFragment3();
                mmf3.setArguments(b);
                ft.replace(R.id.moreContainerFrame, mmf3, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 7:
                AboutMenuFragment amf = new AboutMenuFragment();
                amf.setArguments(b);
                ft.replace(R.id.moreContainerFrame, amf, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 8:
                LanguageMenuFragment lmf = new LanguageMenuFragment();
                lmf.setArguments(b);
                ft.replace(R.id.moreContainerFrame, lmf, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 9:
                GoalPickerFragment gpf = new GoalPickerFragment();
                gpf.setArguments(b);
                ft.replace(R.id.moreContainerFrame, gpf, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 15:
                FontSizeMenuFragment fsmf = new FontSizeMenuFragment();
                fsmf.setArguments(b);
                ft.replace(R.id.moreContainerFrame, fsmf, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 16:
                ShareFragment shareFragment = new ShareFragment();
                shareFragment.setArguments(b);
                ft.replace(R.id.moreContainerFrame, shareFragment, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 18:
                MoreMenuFragment mmf = new MoreMenuFragment();
                mmf.setArguments(b);
                ft.replace(R.id.moreContainerFrame, mmf, "tag_menu_" + id).commitAllowingStateLoss();
                break;

            case 24:
                // When not logged in, only a dialog is shown and this transaction is never
                // committed, so the current child stays; NavigationEvent 6 is still posted below.
                boolean isLogin = AppUtils.isLoggedIn(getContext());
                if (isLogin) {

                        TransferProgressFragment transferFragment = new TransferProgressFragment();
                        transferFragment.setArguments(b);
                        ft.replace(R.id.moreContainerFrame, transferFragment, "tag_menu_" + id).commitAllowingStateLoss();

                } else {
                    InfoDialog msg = new InfoDialog();
                        msg.show(getContext(), getContext().getResources().getString(R.string.dialog_transfer_not_login_title),
                                getContext().getResources().getString(R.string.dialog_transfer_not_login_message));
                }

                break;

            case 26:
                PremiumAdPagerFragment mf = new PremiumAdPagerFragment();
                // This child gets only openFromAd set to 1, so openFrom, action and session are
                // not passed to it.
                Bundle b1 = new Bundle();
                b1.putInt("openFromAd", 1);
                mf.setArguments(b1);
                ft.replace(R.id.moreContainerFrame, mf, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 27:
                AppearanceMenuFragment appearanceMenuFragment = new AppearanceMenuFragment();
                appearanceMenuFragment.setArguments(b);
                ft.replace(R.id.moreContainerFrame, appearanceMenuFragment, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 29:
                RestorePurchaseFragment restorePurchaseFragment = new RestorePurchaseFragment();
                restorePurchaseFragment.setArguments(b);
                ft.replace(R.id.moreContainerFrame, restorePurchaseFragment, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 31:
                PlaybackSpeedFragment playbackSpeedFragment = new PlaybackSpeedFragment();
                playbackSpeedFragment.setArguments(b);
                ft.replace(R.id.moreContainerFrame, playbackSpeedFragment, "tag_menu_" + id).commitAllowingStateLoss();
                break;
            case 32:
                UnitsPerSessionFragment unitsPerSessionFragment = new UnitsPerSessionFragment();
                unitsPerSessionFragment.setArguments(b);
                ft.replace(R.id.moreContainerFrame, unitsPerSessionFragment, "tag_menu_" + id).commitAllowingStateLoss();
                break;
        }

        // Posted for every id, including ids with no case here and the not-logged-in path of 24,
        // which change no child: 7 for menu 0 and 6 for any other id.
        EventBus.getDefault().post(new NavigationEvent(id == 0 ? 7 : 6));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_fragment_more_settings, container, false);

    }

    /**
     * Must be set before the view is destroyed for onClosed to be heard; a later call replaces the
     * earlier listener.
     */
    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public interface MenuListener {
        void onClosed();
    }
}
