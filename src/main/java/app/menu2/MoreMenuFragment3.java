/*
 * Builds and drives a settings-style menu screen. buildMenuItems assembles a list of ScoreRecord
 * entries from resources, preferences and userStatus, and onViewCreated hands that list to a
 * MoreItemsAdapter inside a RecyclerView. Taps come back as item ids: some ids toggle a stored
 * setting and then refill the same list from buildMenuItems, some open dialogs, and the rest are
 * posted on the EventBus as a Checkpoint. The channel id read in onViewCreated is kept so that
 * onDestroyView can post a CourseEvent when it has changed. onResume sends the hardware back key
 * to dispatchAction with the same value 4 that is given to setupMoreMenu and the adapter.
 */
package app.menu2;

import app.dialog.InfoDialog;
import app.dialog.PromoCodeDialog;
import app.dialog.SimpleDialog;
import app.events.CourseEvent;
import app.model.Checkpoint;
import app.model.ScoreRecord;
import app.store.MoreItemsAdapter;
import app.sync.Tracker;
import app.dashboard3.BaseSignInActivity;
import app.util.AppPreferences;
import app.util.AppUtils;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class MoreMenuFragment3 extends MoreMenuFragment4
{
    /**
     * Channel id captured when the view is created; onDestroyView compares it with the current
     * value to decide whether to post a CourseEvent.
     */
    public int savedChildSetting;
    /**
     * Debounce flag for the promo-code entry: it is set when a PromoCodeDialog opens and cleared
     * 500 ms later, so taps inside that window open no second dialog.
     */
    public boolean inProgress;
    /**
     * The list object given to the adapter in onViewCreated; toggles refill it in place with clear
     * and addAll instead of assigning a new list, so the field and the adapter keep the same
     * object.
     */
    public ArrayList<ScoreRecord> menuItems;

    /**
     * Rebuilds every entry from current state, so calling it after a setting changes yields fresh
     * values. Entries made with 2 as the second argument also carry a boolean read at call time,
     * e.g. the id 28 entry is true only while getSoundEffects() returns 1. Eight entries are
     * always present, so the list holds 9 to 11 entries. The context must be a BaseSignInActivity,
     * or the cast further down throws ClassCastException.
     */
    public final ArrayList<ScoreRecord> buildMenuItems(Context context)
    {
        final ArrayList<ScoreRecord> items = new ArrayList<ScoreRecord>();
        items.add(new ScoreRecord(18, 1, getResources().getString(R.string.more_menu_item_course_settings), R.drawable.ic_menu_course_settings));
        items.add(new ScoreRecord(15, 1, getResources().getString(R.string.more_menu_item_font), getThemeIconRes()));
        items.add(new ScoreRecord(27, 1, getResources().getString(R.string.more_menu_item_appearance), R.drawable.ic_menu_appearance));
        items.add(new ScoreRecord(24, 1, getResources().getString(R.string.more_menu_item_transfer_progress), R.drawable.ic_menu_transfer_progress));
        items.add(new ScoreRecord(25, 2, getResources().getString(R.string.more_menu_item_app_animations), getResources().getString(R.string.more_menu_item_app_animations_description), R.drawable.ic_menu_animations, AppPreferences.isAnimationsEnabled(context)));
        items.add(new ScoreRecord(28, 2, getResources().getString(R.string.more_menu_item_sound), R.drawable.ic_menu_sound, userStatus.getSoundEffects() == 1));
        items.add(new ScoreRecord(10, 2, getResources().getString(R.string.more_menu_item_child), getResources().getString(R.string.more_menu_item_child_description), R.drawable.ic_menu_child_mode, userStatus.getChannelId() == 1));
        items.add(new ScoreRecord(14, 4, getResources().getString(R.string.more_menu_item_tutorial), R.drawable.ic_menu_tutorial));

        // Inserted between the tutorial and promo-code entries only when this preference is
        // enabled, so the positions of later entries shift by one with it.
        if (AppPreferences.isConsentSettingEnabled(context))
        {
            items.add(new ScoreRecord(23, 2, getResources().getString(R.string.consent_setting_item_name), getResources().getString(R.string.consent_setting_item_description), R.drawable.ic_menu_privacy, userStatus.getDisplayPoints() == 1));
        }

        items.add(new ScoreRecord(17, 4, getResources().getString(R.string.more_menu_item_promo_code), R.drawable.ic_menu_promo_code));

        // Account removal is offered only to a logged-in user, and it is the last entry when
        // present.
        if (((BaseSignInActivity) context).isLoggedIn())
        {
            items.add(new ScoreRecord(21, 4, getResources().getString(R.string.remove_account_settings_item), getResources().getString(R.string.remove_account_settings_item_description), R.drawable.ic_menu_remove_account));
        }
            
        return items;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.more_menu_parent_layout, container, false);
    }

    @Override
    public void onDestroyView()
    {
        // Posts CourseEvent(1) only when the channel id differs from the one captured in
        // onViewCreated. For example, opening the screen with 0 and toggling id 10 twice leaves it
        // at 0 and posts nothing, while toggling it once posts.
        if (userStatus != null)
        {
            if (savedChildSetting != userStatus.getChannelId())
            {
                EventBus.getDefault().post(new CourseEvent(1));
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // getView is null when no view exists. The listener is reinstalled on every resume, and
        // the view must be focusable in touch mode and hold focus for key events to reach its
        // OnKeyListener.
        if (getView() != null)
        {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    // Acting only on ACTION_UP gives one dispatch per back press, because each
                    // press also sends ACTION_DOWN. Returning true consumes the event so default
                    // back handling does not also run, while other keys return false and
                    // propagate.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        dispatchAction(4);
                        return true;
                    }
                    else
                        return false;
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull final View rootView, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(rootView, savedInstanceState);
			
        this.rootView = rootView;
        // Captured before any toggle can run, giving onDestroyView the baseline for its
        // comparison.
        savedChildSetting = userStatus.getChannelId();
        inProgress = false;
        // Without a context nothing is built, because buildMenuItems, the adapter and the dialogs
        // all need one.
        if (getContext() != null)
        {
            setupMoreMenu(4);

            menuItems = buildMenuItems(getContext());

            RecyclerView recyclerView = rootView.findViewById(R.id.recycle_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            MoreItemsAdapter adapter = new MoreItemsAdapter(getContext(), menuItems, 4);
            recyclerView.setAdapter(adapter);

            adapter.setListener(new MoreItemsAdapter.OnMoreItemClickListener()
            {

                @Override
                public void onItemClick(View v, final int id)
                {
                    // Re-checked on each tap because a click can arrive after the fragment has
                    // detached, when getContext returns null.
                    if (getContext() != null)
                    {
                        switch (id)
                        {
                            // Removal takes two steps: a confirm dialog, then an info dialog. The
                            // account is removed, and sign-in opened with false, only when that
                            // second dialog is dismissed.
                            case 21:
                                SimpleDialog removeAccountDialog = new SimpleDialog(getContext());
                                removeAccountDialog.showSimple(getResources().getString(R.string.remove_account_first_dialog_title),
                                        getResources().getString(R.string.remove_account_first_dialog_message),
                                        getResources().getString(R.string.remove_account_first_dialog_button_ok),
                                        getResources().getString(R.string.remove_account_first_dialog_button_cancel),
                                        true);

                                removeAccountDialog.setCallback(new SimpleDialog.DialogCallback()
                                {
                                    @Override
                                    public boolean onPositive()
                                    {
                                        if (getContext() != null)
                                        {
                                            InfoDialog infoDialog = new InfoDialog();
                                            infoDialog.setListener(new InfoDialog.DismissListener()
                                            {
                                                @Override
                                                public void onDismiss()
                                                {
                                                    ((MainActivity) getContext()).removeAccount();
                                                    ((MainActivity) getContext()).openSignIn(false);
                                                }
                                            });
                                            infoDialog.showInfo(getContext(), getString(R.string.remove_account_second_dialog_title), getString(R.string.remove_account_second_dialog_message));
                                        }
                                        return false;
                                    }

                                    @Override
                                    public boolean onNegative()
                                    {
                                        return false;
                                    }
                                });
                                break;

                            case 10:
                                // Flips between 1 and 0: 1 becomes 0, and 0 or any other value
                                // becomes 1. The new value is reported to Tracker under "ch", and
                                // the list is rebuilt so the id 10 entry shows it.
                                userStatus.setChannelId(getContext(), userStatus.getChannelId() != 1 ? 1 : 0);
                                new app.sync.Tracker().trackSetting(getContext(), "ch", userStatus.getChannelId());
                                menuItems.clear();
                                menuItems.addAll(buildMenuItems(getContext()));
                                break;

                            case 14:

                                // The third and fourth arguments here are the no and yes labels,
                                // the reverse order of the removal dialog above, and the reset
                                // work lives in onNegative.
                                SimpleDialog dialog = new SimpleDialog(getContext());
                                dialog.showSimple(getResources().getString(R.string.tutorial_reset_title),
                                        getResources().getString(R.string.tutorial_reset_message),
                                        getResources().getString(R.string.button_no),
                                        getResources().getString(R.string.button_yes),
                                        true);

                                dialog.setCallback(new SimpleDialog.DialogCallback()
                                {
                                    @Override
                                    public boolean onNegative()
                                    {
                                        // Re-enables the guides and clears the dashboard-tutorial
                                        // flag, then confirms with an info dialog.
                                        AppUtils.setShowGuides(getContext(), true);
                                        AppPreferences.setDashboardTutorialShown(getContext(), false);

                                        InfoDialog info = new InfoDialog();
                                        info.showInfo(getContext(), getResources().getString(R.string.tu_re_ti), getResources().getString(R.string.tu_re_me));
                                        return false;
                                    }

                                    @Override
                                    public boolean onPositive()
                                    {
                                        return false;
                                    }
                                });
                                break;

                            case 25:
                                // Animation state is kept in AppPreferences rather than userStatus
                                // and is not tracked; the rebuild picks up the new value through
                                // buildMenuItems.
                                AppPreferences.setAnimationsEnabled(getContext(), !AppPreferences.isAnimationsEnabled(getContext()));
                                menuItems.clear();
                                menuItems.addAll(buildMenuItems(getContext()));
                                break;

                            case 17:

                                // The breaks inside both inner branches mean the connection dialog
                                // below is reached only when getNetworkState returns 0. Registered
                                // users get the promo dialog; unregistered users get a prompt
                                // whose positive action opens sign-in with true.
                                if (AppUtils.getNetworkState(getContext()) != 0)
                                {
                                    if (AppUtils.isUserRegistered(getContext()))
                                    {
                                        if (!inProgress)
                                        {
                                            inProgress = true;
                                            PromoCodeDialog promoCodeDialog = new PromoCodeDialog(getContext());
                                            promoCodeDialog.show();

                                            // The Handler is created on the UI thread and posts to
                                            // its looper. Example: taps at 0 ms and 300 ms open
                                            // one dialog, while a tap at 600 ms opens another.
                                            new Handler().postDelayed(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    inProgress = false;

                                                }
                                            }, 500);
                                        }
                                        break;
                                    }
                                    else
                                    {
                                        final SimpleDialog simpleDialog = new SimpleDialog(getContext());
                                        simpleDialog.showSimple(getResources().getString(R.string.dialog_register_to_use_promocde_title),
                                                getResources().getString(R.string.dialog_register_to_use_promocode_message),
                                                getResources().getString(R.string.dialog_register_to_buy_with_flowers_button_ok),
                                                getResources().getString(R.string.dialog_register_to_buy_with_flowers_button_cancel),
                                                false);

                                        simpleDialog.setCallback(new SimpleDialog.DialogCallback()
                                        {
                                            @Override
                                            public boolean onPositive()
                                            {
                                                ((MainActivity) getContext()).openSignIn(true);
                                                return false;
                                            }

                                            @Override
                                            public boolean onNegative()
                                            {
                                                return false;
                                            }
                                        });
                                        break;
                                    }
                                }
                                final InfoDialog info = new InfoDialog();
                                info.showInfo(getContext(), getString(R.string.internet_connection_title), getString(R.string.internet_connection_message));
                                break;

                            case 23:

                                // Same toggle rule as id 10, tracked under "dp"; the rebuilt list
                                // reads getDisplayPoints for the consent entry.
                                userStatus.setDisplayPoints(getContext(), userStatus.getDisplayPoints() != 1 ? 1 : 0);
                                new Tracker().trackSetting(getContext(), "dp", userStatus.getDisplayPoints());

                                menuItems.clear();
                                menuItems.addAll(buildMenuItems(getContext()));
                                break;

                            case 28:
                                // Same toggle rule as above, but with no tracking call.
                                userStatus.setSoundEffects(getContext(), userStatus.getSoundEffects() != 1 ? 1 : 0);
                                menuItems.clear();
                                menuItems.addAll(buildMenuItems(getContext()));
                                break;
                            // Ids with no case above, such as 18, 15, 27 and 24 from
                            // buildMenuItems, are handed together with sessionId to whatever
                            // subscribes to Checkpoint on the EventBus.
                            default:
                                EventBus.getDefault().post(new Checkpoint(sessionId, id, 1));
                                break;
                        }
                    }
                }
            });
        }
    }
}
