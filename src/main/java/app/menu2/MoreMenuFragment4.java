/*
 * Abstract fragment that reads how and where its screen was opened, configures a shared toolbar
 * for one menu action, and turns a press of that toolbar's back button into navigation events on
 * EventBus. onViewCreated must run first, since it stores the root view that setupMoreMenu
 * searches and the game settings that getLevelIconRes reads. dispatchAction combines the option
 * with openFrom and the stored action to post a Checkpoint, with or without a NavigationEvent.
 * checkLanguageChanged, dispatchAction and setupMoreMenu also record their inputs as Crashlytics
 * custom keys.
 */
package app.menu2;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

import app.model.Checkpoint;
import app.model4.GameSettings;
import app.model4.NavigationEvent;
import app.progress.SubscriptionManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

import org.greenrobot.eventbus.EventBus;

public abstract class MoreMenuFragment4 extends Fragment {

    /**
     * Read from the "session" argument and copied into every Checkpoint posted; 0 when the
     * argument is missing.
     */
    public long sessionId;

    /**
     * Stays 2 when no arguments are given or the openFrom key is missing; dispatchAction and the
     * action 7 case in setupMoreMenu compare against it.
     */
    public int openFrom = 2;
    public View rootView;

    public GameSettings userStatus;
    public ImageView umbraImage = null;

    /**
     * The action from the arguments, read by dispatchAction; setupMoreMenu takes its own action
     * parameter, which shadows this field inside that method.
     */
    public int action;

    public boolean hasAccess;
    /**
     * Compared with AppPreferences.getAppearanceState in checkLanguageChanged; this class never
     * assigns it, so it is 0 unless set from outside.
     */
    public int lastLanguage;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Stored before anything else so setupMoreMenu can find the toolbar in this view.
        rootView = view;

        if (getArguments() != null) {
            openFrom = getArguments().getInt("openFrom", 2);
            sessionId = getArguments().getLong("session");
            // getLong and getInt return 0 for missing keys, so sessionId and action fall back to
            // 0.
            action = getArguments().getInt("action");
        }

        userStatus = AppPreferences.getGameSettings(getActivity());
        // hasAccess is computed once here from the subscription to the language id from
        // AppUtils.getLanguageId2 and is not refreshed later in this class.
        hasAccess = SubscriptionManager.getInstance(getContext()).isSubscribedTo(AppUtils.getLanguageId2(getContext()));
    }

    public void checkLanguageChanged() {

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("ori4nmgiko4", lastLanguage + " " + AppPreferences.getAppearanceState(getContext()));
        // A changed appearance state posts NavigationEvent 23 before the usual handling of option
        // 27.
        if (lastLanguage != AppPreferences.getAppearanceState(getContext())) {
            EventBus.getDefault().post(new NavigationEvent(23));
        }

        // Option 27 is dispatched whether or not the state changed.
        dispatchAction(27);
    }

    public void dispatchAction(int option) {

        com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("vjreiopvjnrvklev", option + " " + openFrom);

        // Options 9, 31 and 32 go back to page 18.
        int checkpointPageTo = 18;

        // The first branch takes option 9 from openFrom 3, and every option but 29, 7, 9 and 31
        // from openFrom 2: openFrom 2 with option 4 posts NavigationEvent 7, then
        // Checkpoint(sessionId, 2, 4, -1).
        if (openFrom == 3 && option == 9 ||
                openFrom == 2 && !(option == 29 ||
                        option == 7 ||
                        option == 9 ||
                        option == 31)) {

            // Option 18 only posts the checkpoint, without NavigationEvent 7.
            if (option != 18) {
                EventBus.getDefault().post(new NavigationEvent(7));
            }

            EventBus.getDefault().post(new Checkpoint(sessionId, 2, option, -1));

        } else {

            // Here openFrom 3 with option 4 sets page 0 and posts Checkpoint(sessionId, 0, -1).
            if (option == 1 || option == 4) {
                checkpointPageTo = 0;
            } else if (option == 11 || option == 18 || option == 27) {
                checkpointPageTo = 4;
            } else if (option == 29 || option == 7) {
                // Reads the action field from the arguments, not the option: openFrom 2 or a
                // stored action of 1 gives page 1, so openFrom 3 with action 0 gives page 0.
                if (openFrom != 2 && action != 1) {
                    checkpointPageTo = 0;
                } else {
                    checkpointPageTo = 1;
                }
            } else if (option == 8) {
                checkpointPageTo = 0;
            } else if (option == 15 || option == 23 || option == 24) {
                checkpointPageTo = 4;
            } else if (option == 16) {
                checkpointPageTo = 0;
            } else if (option != 9 && option != 31 && option != 32) {
                EventBus.getDefault().post(new NavigationEvent(7));
                EventBus.getDefault().post(new Checkpoint(sessionId, 2, option, -1));
                checkpointPageTo = -1;
            }

            // With the branches above, every call posts exactly one Checkpoint: the four-argument
            // form with 2, or the three-argument form with the chosen page.
            if (checkpointPageTo != -1) {
                EventBus.getDefault().post(new Checkpoint(sessionId, checkpointPageTo, -1));
            }
        }
    }

    public void setupMoreMenu(final int action) {

        // Without a context nothing is configured; rootView must already be set by onViewCreated,
        // otherwise the lookup below throws.
        if (getContext() != null) {

            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().setCustomKey("reefververe", action + "");

            LinearLayout toolbarLayout = rootView.findViewById(R.id.more_toolbar_container);

            if (toolbarLayout != null) {
                // The toolbar takes the layout direction of the current resources configuration.
                toolbarLayout.setLayoutDirection(getResources().getConfiguration().getLayoutDirection());

                final ImageView menuItem = toolbarLayout.findViewById(R.id.imageItem);
                TextViewCustom titleView = toolbarLayout.findViewById(R.id.title_selected);
                ImageView back = toolbarLayout.findViewById(R.id.backImg);
                if (back != null) {
                    back.setImageResource(R.drawable.ic_toolbar_back);
                }

                int imgIcon = 0;

                // The icon and title are chosen only while attached to an activity, but the back
                // button below is wired either way.
                if (getActivity() != null) {

                    String title;

                    umbraImage = rootView.findViewById(R.id.umbra);

                    // Each case shows the umbra image when present, shows the toolbar and binds an
                    // icon and title; actions not listed leave the toolbar as inflated.
                    switch (action) {
                        case 31:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);
                            title = getResources().getString(R.string.more_menu_item_play_speed);
                            imgIcon = R.drawable.ic_menu_play_speed;
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;

                        case 32:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);
                            title = getResources().getString(R.string.more_menu_item_units_t);
                            imgIcon = R.drawable.ic_items_per_session;
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;

                        case 9:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);
                            title = getResources().getString(R.string.more_menu_item_goal);
                            imgIcon = getLevelIconRes();
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;

                        // Action 0 sets only the title text: it neither shows the toolbar nor sets
                        // an icon or refreshes the text size.
                        case 0:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            String name = getResources().getString(R.string.dash_menu_more);
                            titleView.setText(name);
                            break;

                        case 27:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);
                            title = getResources().getString(R.string.more_menu_item_appearance);

                            imgIcon = R.drawable.ic_menu_appearance;
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;

                        case 4:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);

                            title = getResources().getString(R.string.more_menu_item_settings);
                            imgIcon = R.drawable.ic_menu_settings;
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;
                        case 18:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);

                            title = getResources().getString(R.string.more_menu_item_course_settings);
                            imgIcon = R.drawable.ic_menu_course_settings;
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;
                        case 29:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);

                            title = getResources().getString(R.string.more_menu_item_restore_p);
                            imgIcon = R.drawable.ic_menu_restore_purchases;
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;

                        case 24:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);

                            title = getResources().getString(R.string.more_menu_item_transfer_progress);
                            imgIcon = R.drawable.ic_menu_transfer_progress;
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;

                        case 16:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);

                            // The title depends on AppUtils.isSubscribed; passing 0 as the icon
                            // leaves the menu image as it was.
                            title = getResources().getString(AppUtils.isSubscribed(getContext()) ? R.string.str_in_ti : R.string.more_menu_item_share);
                            bindMenuItem(menuItem, titleView, 0, title);
                            break;

                        case 23:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);

                            title = getResources().getString(R.string.consent_setting_item_name);
                            imgIcon = R.drawable.ic_menu_privacy;
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;

                        case 7:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);

                            title = getResources().getString(R.string.more_menu_item_about);
                            imgIcon = R.drawable.ic_info;
                            bindMenuItem(menuItem, titleView, imgIcon, title);

                            if (openFrom == 2 || openFrom == 3) {
                                View umbra = rootView.findViewById(R.id.umbra);
                                if (umbra != null)
                                    umbra.setVisibility(View.VISIBLE);
                            }
                            break;

                        case 15:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);

                            title = getResources().getString(R.string.more_menu_item_font);
                            imgIcon = getThemeIconRes();
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;

                        case 8:

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.VISIBLE);

                            toolbarLayout.setVisibility(View.VISIBLE);

                            title = getResources().getString(R.string.more_menu_item_native_lang);
                            imgIcon = R.drawable.ic_menu_native_language;
                            bindMenuItem(menuItem, titleView, imgIcon, title);
                            break;

                        // Unlike the other cases, the store action hides the umbra image, and does
                        // so after binding.
                        case 1:
                            toolbarLayout.setVisibility(View.VISIBLE);

                            title = getResources().getString(R.string.more_menu_item_store);
                            imgIcon = R.drawable.ic_menu_store;
                            bindMenuItem(menuItem, titleView, imgIcon, title);

                            if (umbraImage != null)
                                umbraImage.setVisibility(View.INVISIBLE);
                            break;
                    }

                    // Tinting applies to whatever drawable the menu image holds, including one
                    // left from the layout; action 24 keeps its drawable untinted.
                    if (menuItem != null && action != 24) {
                        AppUtils.tintDrawableForTheme(getContext(), menuItem.getDrawable());
                    }
                }

                // An action of -1 leaves the back button unwired.
                if (action != -1) {

                    LinearLayout leftButton = toolbarLayout.findViewById(R.id.buttonBack);

                    if (leftButton != null) {
                        // Only these five actions make the back button visible; the click listener
                        // is attached for every action other than -1, visible or not.
                        if (action == 4 ||
                                action == 8 ||
                                action == 15 ||
                                action == 18 ||
                                action == 24) {
                            leftButton.setVisibility(View.VISIBLE);
                        }

                        new ClickHelper(leftButton, true).setClickListener(new ClickHelper.ClickListener() {
                            @Override
                            public boolean onClick(View v) {

                                // checkLanguageChanged dispatches 27 itself, so on this path
                                // action 27 is not dispatched again.
                                if (action == 27) {
                                    checkLanguageChanged();
                                } else {
                                    // The action used here is the method parameter, so it reaches
                                    // dispatchAction as the option.
                                    dispatchAction(action);
                                }

                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The icon is replaced and shown only for a non-zero resource; titleView must not be null, as
     * its text size is refreshed before the title is set.
     */
    public final void bindMenuItem(ImageView menuIcon, TextViewCustom titleView, int imgIcon, String title) {

        if (menuIcon != null && imgIcon != 0) {
            menuIcon.setImageResource(imgIcon);
            menuIcon.setVisibility(View.VISIBLE);
        }
        titleView.refreshTextSize();
        titleView.setText(title);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public int getThemeIconRes() {
        // Colour theme 2 picks the large font icon; any other value gives the normal one.
        if (AppPreferences.getColorTheme(getContext()) == 2)
            return R.drawable.ic_font_large;
        else return R.drawable.ic_font_normal;
    }

    public int getLevelIconRes() {
        // userStatus is set in onViewCreated, which must run before this; game modes 1 to 3 map to
        // their own icons and any other mode, 0 included, to the fourth.
        int gameMode = userStatus.getGameMode();
        switch (gameMode) {
            case 1:
                return R.drawable.ic_goal_1;
            case 2:
                return R.drawable.ic_goal_2;
            case 3:
                return R.drawable.ic_goal_3;
            default:
                return R.drawable.ic_goal_4;
        }
    }
}
