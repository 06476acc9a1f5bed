package com.norvotix.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.BottomNavigationBehavior;
import com.norvotix.widgets.CustomToolbar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;

import app.challenge.ChallengeProgressManager;
import app.courses.MainCoursesFragment;
import app.courses.MainLevelsFragment;
import app.dashboard3.DashboardActivity;
import app.dialog.MainPopupManager;
import app.events.CourseEvent;
import app.events.DownloadEvent;
import app.handsfree.HandsFreeMainFragment;
import app.menu.FeedbackFragment;
import app.menu.MoreSettingsFragment;
import app.model4.NavigationEvent;
import app.notifications.NotificationScheduler;
import app.profile.RegisterFragment;
import app.profile.SignInFragment;
import app.progress.SubscriptionManager;
import app.review.ScreenPagerAdapter;
import app.tabs.ReviewTabsHeader;
import app.util.AppPreferences;
import app.util.AppUtils;
import dashboard.DashboardFragment;
import endgame.DashboardPopupFragment;

/**
 * The main screen. Bottom tabs: Learn (the course pager of dashboard.DashboardFragment), Review
 * (pages Progress, Review, Favourites) and More (the More menu). Screens opened over a tab go to
 * CoursesContentContainer, popups to popup_menu_container. Other screens ask for navigation with a
 * NavigationEvent; see onMessageEvent for the actions.
 */
public class MainActivity extends DashboardActivity {

    public static final String TAG_LEARN = "dashboard_learn_fragment";
    public static final String TAG_MORE = "dashboard_more_fragment";
    public static final String TAG_OVERLAY_MENU = "dashboard_menu_fragment";
    public static final String TAG_NOTIFICATIONS = "dashboard_notification_fragment";
    public static final String TAG_COURSES = "courses_main_fragment";
    public static final String TAG_LEVELS = "courses_all_list_fragment";
    public static final String TAG_HANDS_FREE = "hands_free_main_fragment";
    public static final String TAG_REGISTER = "performance_register_fragment_tag";
    public static final String TAG_SIGN_IN = "performance_sign_in_fragment_tag";

    public MainPopupManager popupManager = new MainPopupManager();
    public BottomNavigationView navigation;
    public CustomToolbar reviewPager;
    public ScreenPagerAdapter reviewAdapter;
    public boolean pendingUpdates = false;
    /** The app language (the user's native language) this screen was built in. */
    public int builtLanguage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initSignInProviders(4);

        navigation = findViewById(R.id.bottomNavigation);
        reviewPager = findViewById(R.id.reviewPager);
        scaleNavigationLabels(navigation);
        navigation.setOnItemSelectedListener(item -> {
            selectMenu(item.getItemId(), -1, 0);
            return true;
        });

        findViewById(R.id.dashboard_course_button).setOnClickListener(v -> EventBus.getDefault().post(new NavigationEvent(4)));
        findViewById(R.id.notifications_btn).setOnClickListener(v -> openNotifications());
        // The dictionary (words and phrases) over the Learn tab; its list pages read the field under this tag.
        findViewById(R.id.search_btn).setOnClickListener(v -> addOverlay(new search.SearchFragment2(), "fav_search_frag"));

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        runInitialSetup();
        utils.AppUtils.checkFreeTrialNotification(this);
        // The month's challenge words (the Learn page's challenge button plays today's).
        new ChallengeProgressManager().refreshChallenge(this, AppUtils.getLanguageId2(this));
        ensureDatabasesDownloaded();
        checkForAppUpdate();
        scheduleDashboardLog();
        // Moves the statistics of the old app, if they are on this device.
        new app.util.ProgressSync().syncProgress(this);

        int menuId = savedInstanceState != null ? savedInstanceState.getInt("selectedMenuId", R.id.dash_menu_learn) : R.id.dash_menu_learn;
        builtLanguage = AppUtils.getCurrentIndex(this);
        selectMenu(menuId, -1, 0);
        // the tab's page is added now, so that the intent's tab (handleIntentAction) finds it
        getSupportFragmentManager().executePendingTransactions();
        updateToolbar();
        setupNotifications();
        handleIntentAction(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntentAction(intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedMenuId", selectedMenuId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The main screen has opened (its pages read the first run as they started): the first run is over.
        AppPreferences.setFirstApplicationStartup(this);
        registerUpdateListener();
        setupNotifications();
        // The app is open now: the daily reminder (same time tomorrow), the challenge and the
        // subscription reminders are set from here.
        AppPreferences.setLastRunAppTime(this);
        NotificationScheduler scheduler = new NotificationScheduler();
        scheduler.scheduleDailyReminder(this);
        scheduler.scheduleChallenge(this);
        scheduler.scheduleSubscriptionReminders(this);

        if (pendingUpdates) {
            pendingUpdates = false;
            for (int app = 1; app <= 3; app++) {
                EventBus.getDefault().post(new DownloadEvent(app, 103));
            }
        }

        // One popup at a time: each step runs only while nothing else is showing.
        if (!showUpdateDialog() && !dismissPendingNps() && !shouldShowNps()) {
            showPopups();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving with today's goal not reached: a reminder to complete it.
        new NotificationScheduler().scheduleCompleteDaily(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (reviewAdapter != null) {
            reviewAdapter.clearFragments();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 911 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // a picture picked in the gallery (ProfileImageDialog) becomes avatar.jpg and is shown as the camera's is
            try (java.io.InputStream in = getContentResolver().openInputStream(data.getData());
                 java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(getFilesDir(), "avatar.jpg"))) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                app.profile.ShowPhotoFragment photo = new app.profile.ShowPhotoFragment();
                photo.setMode(2);
                addOverlay(photo, "performance_show_photo_fragment_tag");
            } catch (java.io.IOException | RuntimeException unreadable) {
                // nothing readable was picked: the profile stays as it was
            }
        }
        if (requestCode == 987) {
            // The survey's result is its score, -1 when none was picked.
            if (resultCode > 8) {
                npsPending = true;
            } else if (resultCode < 0) {
                suppressNps();
            } else if (!SubscriptionManager.getInstance(this).isSubscribedTo(AppUtils.getLanguageId2(this))) {
                showSubscriptionOffer();
            }
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment popup = fm.findFragmentById(R.id.popup_menu_container);
        Fragment overlay = fm.findFragmentById(R.id.CoursesContentContainer);
        if (popup != null) {
            fm.beginTransaction().remove(popup).commitAllowingStateLoss();
            showBottomNavigation();
        } else if (overlay != null) {
            AppUtils.removeFragment(this, overlay);
            fm.executePendingTransactions();
            if (fm.findFragmentById(R.id.CoursesContentContainer) == null) {
                showBottomNavigation();
            }
        } else if (selectedMenuId != R.id.dash_menu_learn) {
            showLearnTab();
        } else {
            super.onBackPressed();
        }
    }

    /* Tabs */

    /**
     * Shows the tab with this menu id. The Learn pager stays alive (hidden) while another tab is
     * shown; Review and More are rebuilt each time. reviewPage picks the Review page (0 Progress,
     * 1 Review, 2 Favourites; -1 keeps the default), action is handed to that page.
     */
    public void selectMenu(int menuId, int reviewPage, int action) {
        if (menuId != R.id.dash_menu_review && menuId != R.id.dash_menu_more) {
            menuId = R.id.dash_menu_learn;
        }
        boolean changed = menuId != selectedMenuId;
        selectedMenuId = menuId;
        if (navigation.getSelectedItemId() != menuId) {
            navigation.getMenu().findItem(menuId).setChecked(true);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment learn = fm.findFragmentByTag(TAG_LEARN);
        Fragment more = fm.findFragmentByTag(TAG_MORE);

        if (menuId == R.id.dash_menu_learn) {
            if (learn == null) {
                ft.add(R.id.mainContentFragments, new DashboardFragment(), TAG_LEARN);
            } else {
                ft.show(learn);
                // its tab titles again (the Review tab and the dictionary put theirs in their place)
                ((DashboardFragment) learn).refreshToolbar();
            }
        } else if (learn != null) {
            ft.hide(learn);
        }

        if (menuId == R.id.dash_menu_more) {
            MoreSettingsFragment menu = (MoreSettingsFragment) more;
            if (menu == null) {
                menu = new MoreSettingsFragment();
                Bundle b = new Bundle();
                b.putInt("MenuID", 0);
                b.putInt("openFrom", 2);
                b.putInt("action", -1);
                b.putLong("session", 0L);
                menu.setArguments(b);
                ft.add(R.id.mainContentFragments, menu, TAG_MORE);
            }
            // A More screen closes its host on "back" (openFrom 2): the tab then shows its menu again.
            // A host the rebuilt screen restored gets the listener here too.
            menu.setListener(() -> navigation.post(() -> {
                if (selectedMenuId == R.id.dash_menu_more && !isFinishing()) selectMenu(R.id.dash_menu_more, -1, 0);
            }));
        } else if (more != null) {
            ft.remove(more);
        }
        ft.commitAllowingStateLoss();

        if (menuId == R.id.dash_menu_review) {
            if (changed || reviewAdapter == null || reviewPage != -1) {
                showReviewPager(reviewPage == -1 ? 1 : reviewPage, action);
            }
        } else {
            hideReviewPager();
        }

        findViewById(R.id.dashTabsParent).setVisibility(menuId == R.id.dash_menu_more ? View.GONE : View.VISIBLE);
        setUpToolbar();
        showBottomNavigation();
    }

    public final void showReviewPager(int page, int action) {
        hideReviewPager();
        reviewAdapter = new ScreenPagerAdapter(new ArrayList<>(Arrays.asList(0, 1, 2)), action, getSupportFragmentManager());
        reviewPager.setOffscreenPageLimit(2);
        reviewPager.setAdapter(reviewAdapter);
        reviewPager.setVisibility(View.VISIBLE);
        reviewPager.setCurrentItem(page, false);
        new ReviewTabsHeader(this, reviewPager, reviewAdapter.itemIds, page);
    }

    public final void hideReviewPager() {
        if (reviewAdapter != null) {
            reviewPager.setAdapter(null);
            reviewAdapter.clearFragments();
            reviewAdapter = null;
        }
        reviewPager.setVisibility(View.GONE);
    }

    public void showLearnTab() {
        selectMenu(R.id.dash_menu_learn, -1, 0);
    }

    /**
     * The Learn tab is where lessons start; a screen opened from a lesson returns there.
     */
    public void returnToGame() {
        showLearnTab();
    }

    public void showBottomNavigation() {
        BottomNavigationBehavior behavior = getNavigationBehavior();
        if (behavior != null) {
            behavior.show(navigation);
        } else {
            navigation.setTranslationY(0);
        }
    }

    public void hideBottomNavigation() {
        BottomNavigationBehavior behavior = getNavigationBehavior();
        if (behavior != null) {
            behavior.hide(navigation);
        } else {
            navigation.setTranslationY(navigation.getHeight());
        }
    }

    public void showBottomMenu() {
        showBottomNavigation();
    }

    /**
     * Brings the bottom menu in line with the current tab after a screen over it closed.
     */
    public void updateBottomMenu() {
        navigation.getMenu().findItem(selectedMenuId).setChecked(true);
        updateToolbar();
    }

    public final BottomNavigationBehavior getNavigationBehavior() {
        if (navigation != null && navigation.getLayoutParams() instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) navigation.getLayoutParams()).getBehavior();
            if (behavior instanceof BottomNavigationBehavior) {
                return (BottomNavigationBehavior) behavior;
            }
        }
        return null;
    }

    /**
     * The tab title and header, and the current course's flag on the course button.
     */
    public void updateToolbar() {
        setUpToolbar();
        ImageView flag = findViewById(R.id.dashboard_course_flag);
        if (flag != null) {
            int flagRes = AppUtils.getDrawableId(this, "flag_" + AppUtils.getLanguageId2(this));
            flag.setImageResource(flagRes != 0 ? flagRes : R.drawable.ic_menu_courses);
        }
    }

    /* Toolbar notifications */

    /**
     * Shows the number of stored notifications on the toolbar button.
     */
    public void setupNotifications() {
        TextView count = findViewById(R.id.notifications_count);
        if (count != null) {
            int items = getItemCount();
            count.setText(String.valueOf(items));
            count.setVisibility(items > 0 ? View.VISIBLE : View.GONE);
        }
    }

    public final void openNotifications() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_NOTIFICATIONS) == null) {
            fm.beginTransaction().setCustomAnimations(R.anim.slide_left, R.anim.slide_right)
                    .replace(R.id.popup_menu_container, new DashboardPopupFragment(), TAG_NOTIFICATIONS)
                    .commitAllowingStateLoss();
            hideBottomNavigation();
        }
    }

    /* Screens over the tabs */

    public final void addOverlay(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_left, R.anim.slide_right)
                .add(R.id.CoursesContentContainer, fragment, tag)
                .commitAllowingStateLoss();
        hideBottomNavigation();
    }

    /**
     * Opens one screen of the More menu (1 store, 9 goal, 16 share, 18 course settings, ...) over
     * the current tab.
     */
    public void openMenuFragmentById(int id) {
        openMenuFragmentById(id, -1);
    }

    /** With the action the screen presets (course settings: 1 just to speak, 2 stress marks). */
    public void openMenuFragmentById(int id, int action) {
        MoreSettingsFragment menu = new MoreSettingsFragment();
        Bundle b = new Bundle();
        b.putInt("MenuID", id);
        b.putInt("openFrom", 1);
        b.putInt("action", action);
        b.putLong("session", AppUtils.getNetworkTime());
        menu.setArguments(b);
        menu.setListener(this::showBottomNavigation);
        addOverlay(menu, TAG_OVERLAY_MENU);
    }

    /**
     * The levels of a course, on the words (2) or phrases (3) page. openBottomMenu brings the bottom
     * menu back when the screen closes; startedFromGame returns to the lessons then.
     */
    public void showCoursesList(int courseId, int initialTab, boolean openBottomMenu, boolean startedFromGame) {
        addOverlay(MainLevelsFragment.newInstance(courseId, initialTab, openBottomMenu, startedFromGame), TAG_LEVELS);
    }

    public final void openCourses() {
        if (getSupportFragmentManager().findFragmentByTag(TAG_COURSES) == null) {
            addOverlay(new MainCoursesFragment(), TAG_COURSES);
        }
    }

    /**
     * Removes every screen opened over the tabs. With openSignIn the registration opens next;
     * otherwise the bottom menu comes back.
     */
    public void clearCoursesFragments(boolean openSignIn) {
        removeDashFragments();
        if (openSignIn) {
            openSignIn(true);
        } else {
            showBottomNavigation();
        }
    }

    public void removeDashFragments() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.getId() == R.id.CoursesContentContainer || fragment.getId() == R.id.popup_menu_container) {
                ft.remove(fragment);
            }
        }
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
    }

    /**
     * Opens registration (or, with register false, the sign-in form) unless one is showing.
     */
    public void openSignIn(boolean register) {
        FragmentManager fm = getSupportFragmentManager();
        fm.executePendingTransactions();
        if (fm.findFragmentByTag(TAG_REGISTER) == null && fm.findFragmentByTag(TAG_SIGN_IN) == null) {
            if (register) {
                addOverlay(new RegisterFragment(), TAG_REGISTER);
            } else {
                addOverlay(SignInFragment.newInstance(null), TAG_SIGN_IN);
            }
        }
    }

    /**
     * Account removal: signs out and asks to sign in again; the next sign-in offers to delete the
     * account.
     */
    public void removeAccount() {
        restartSignIn();
    }

    /**
     * The daily challenge (a word game).
     */
    public void openGameActivity() {
        Intent intent = new Intent(this, wpActivity.class);
        intent.putExtra("gameTypeFlag", 13);
        intent.putExtra("reviewAppID", 2);
        startActivity(intent);
        overridePendingTransition(R.anim.fadeout, R.anim.fadein);
    }

    /**
     * A ready challenge starts, after its instructions unless they were turned off; one already
     * played today offers sharing the result.
     */
    public final void startChallenge() {
        if (new ChallengeProgressManager().getNextChallengeDelay(this) == 0) {
            if (AppPreferences.shouldShowChallengeDialog(this, 3)) {
                popupManager.showRatingPrompt(this);
            } else {
                openGameActivity();
            }
        } else {
            popupManager.showStreakPrompt(this);
        }
    }

    /* State */

    /**
     * Favourite lists are kept with the account, so they need a signed-in user.
     */
    public boolean hasPremium() {
        return isUserSignedIn();
    }

    /**
     * After a purchase or promo code: the subscription state is read again and the dashboard
     * redrawn for it.
     */
    public void reloadUserState() {
        SubscriptionManager.getInstance(this).forceRefreshStatus(AppUtils.getLanguageId2(this));
        AppPreferences.resetDashTabs(this);
        EventBus.getDefault().post(new CourseEvent(1));
        updateToolbar();
    }

    public void notifyPendingUpdates() {
        pendingUpdates = true;
    }

    public void onSettingsSynced() {
        EventBus.getDefault().post(new CourseEvent(1));
        setupNotifications();
    }

    public void onCoursesListBound() {
        updateToolbar();
    }

    /**
     * The Learn pages are loaded for the course being left; they reload for the new one.
     */
    public void onCourseChanging() {
        AppPreferences.resetDashTabs(this);
    }

    public void onCourseChanged() {
        updateToolbar();
        EventBus.getDefault().post(new CourseEvent(3));
    }

    @Override
    public void onSignOutUi() {
        reloadUserState();
    }

    @Override
    public void onSignInResult(String message) {
        setupNotifications();
    }

    /* Popups */

    /**
     * The main screen's popups, in order; each one shows only while no other is open.
     */
    public final void showPopups() {
        popupManager.showReferError(this);
        popupManager.showReferBonus(this, false);
        if (popupManager.canShowPopup(this)) popupManager.showReferLoginPrompt(this);
        popupManager.showDailyGift(this);
        popupManager.showRewardDialog(this);
        popupManager.showStatsPrompt(this);
        popupManager.showTutorialPrompt(this);
        popupManager.showRateAppPrompt(this);
        if (popupManager.canShowPopup(this)) popupManager.showLevelUpPrompt(this, true);
        popupManager.showTrialPrompt(this, !SubscriptionManager.getInstance(this).isSubscribedTo(AppUtils.getLanguageId2(this)));
    }

    /* Navigation requests */

    public final void handleIntentAction(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "open_store":
                EventBus.getDefault().post(new NavigationEvent(3));
                break;
            case "open_review":
                selectMenu(R.id.dash_menu_review, 1, 0);
                break;
            case "open_share":
                EventBus.getDefault().post(new NavigationEvent(19));
                break;
            case "open_dashboard":
                showLearnTab();
                break;
            default:
                break;
        }
    }

    /**
     * Download progress from DownloadManager: each bar and text of this window tagged with the
     * download's key plus "_bar" / "_text" (the Learn page's wait bar, the level and course lists)
     * follows it: status 3 running (percent), 1 done, 2 failed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(CourseEvent event) {
        if (event == null || event.getKey() == null) return;
        View root = getWindow().getDecorView();
        View bar = root.findViewWithTag(event.getKey() + "_bar");
        View text = root.findViewWithTag(event.getKey() + "_text");
        int percent = event.getStatus() == 1 ? 100 : event.getStatus() == 3 ? event.getProgress() : 0;
        if (bar instanceof ProgressBar) {
            ((ProgressBar) bar).setProgress(percent);
        }
        if (text instanceof TextView) {
            ((TextView) text).setText(event.getStatus() == 2 ? getString(R.string.downloading_wait_retry_button) : percent + "%");
        }
    }

    /**
     * A sign-in is done (2): the registration and sign-in screens that openSignIn put over the
     * tabs close (the Progress page closes its own, when it is open).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(app.events.ActionEvent event) {
        if (event != null && event.getAction() == 2) {
            FragmentManager fm = getSupportFragmentManager();
            for (String tag : new String[]{TAG_REGISTER, TAG_SIGN_IN}) {
                if (fm.findFragmentByTag(tag) != null) {
                    fm.beginTransaction().remove(fm.findFragmentByTag(tag)).commitAllowingStateLoss();
                }
            }
            showBottomNavigation();
        }
    }

    /**
     * Actions: 1 support page (value 12: course settings); 3 store; 4 courses; 5 levels; 6/7 hide/show the bottom menu; 8 app
     * language or account changed (rebuild for a new app language); 9 course changed; 10/11 and 30/31 word/phrase levels;
     * 12 course settings; 13 Review tab (value 1 words, 2 phrases, 3 favourites); 17 new referrals;
     * 18 sign-in; 19 share; 21 offer; 22 subscription changed; 23 appearance changed; 24 app review;
     * 25 notifications closed; 26 purchase done; 32 hands-free (value: app); 33 hands-free unlock;
     * 34 daily challenge; 35 challenge ready; 36 statistics.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(NavigationEvent event) {
        if (event == null || isFinishing()) return;
        int course = AppUtils.getLanguageId2(this);
        switch (event.getAction()) {
            case 1:
                // value 12: a course notification's "yes" (1 just-to-speak, 2 stress marks) opens the course settings
                if (event.getValue() == 12) openMenuFragmentById(18, event.getExtra());
                else addOverlay(new FeedbackFragment(), null);
                break;
            case 3:
            case 33:
                openMenuFragmentById(1);
                break;
            case 4:
                openCourses();
                break;
            case 5:
            case 10:
            case 30:
                showCoursesList(course, 2, true, false);
                break;
            case 11:
            case 31:
                showCoursesList(course, 3, true, false);
                break;
            case 6:
                hideBottomNavigation();
                break;
            case 7:
                showBottomNavigation();
                break;
            case 8:
                // a sign-in or sign-out switches to that user's app language: rebuilt only if it differs
                if (AppUtils.getCurrentIndex(this) != builtLanguage) recreate();
                break;
            case 9:
                AppPreferences.resetDashTabs(this);
                updateToolbar();
                EventBus.getDefault().post(new CourseEvent(1));
                break;
            case 12:
                openMenuFragmentById(18);
                break;
            case 13:
                removeDashFragments();
                selectMenu(R.id.dash_menu_review, event.getValue() == 3 ? 2 : 1, event.getValue());
                break;
            case 17:
                popupManager.showDailyGift(this);
                break;
            case 18:
                openSignIn(true);
                break;
            case 19:
                openMenuFragmentById(16);
                break;
            case 21:
                popupManager.showRewardIfEligible(this);
                break;
            case 22:
            case 26:
                reloadUserState();
                break;
            case 23:
                recreate();
                break;
            case 24:
                npsPending = true;
                break;
            case 25:
                setupNotifications();
                break;
            case 32:
                if (getSupportFragmentManager().findFragmentByTag(TAG_HANDS_FREE) == null) {
                    addOverlay(new HandsFreeMainFragment(event.getValue()), TAG_HANDS_FREE);
                }
                break;
            case 34:
                startChallenge();
                break;
            case 35:
                popupManager.showChallengePrompt(this, 1);
                popupManager.showChallengePrompt(this, 2);
                break;
            case 36:
                removeDashFragments();
                selectMenu(R.id.dash_menu_review, 0, 4);
                break;
            default:
                break;
        }
    }
}
