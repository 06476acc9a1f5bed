/*
 * Runs the dashboard's background chores: downloading word and phrase databases for levels with
 * status 2, the flexible in-app update flow, the survey and in-app review prompts, discounted
 * subscription or lifetime offers, and the toolbar and bottom-navigation look for the selected
 * tab. The update path goes from checkForAppUpdate to startUpdateFlow, whose listener (or
 * registerUpdateListener) sets updateDownloaded and calls showUpdateDialog; dismissing that dialog
 * runs completeInstallUpdate. appUpdateManager and installListener are shared by these methods and
 * by onDestroy, which unregisters any listener still held. The download and subscription callbacks
 * check a WeakReference to the activity before using it.
 */
package app.dashboard3;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.events.DownloadEvent;

import com.android.billingclient.api.SkuDetails;
import com.norvotix.activities.NPSActivity;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;

import model.LevelInfo;
import app.dialog.InfoDialog;
import app.dialog.NpsOfferDialog;
import app.model.BillingProduct;
import notifications.NotificationItem;
import app.progress.BeeEarnings;
import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BillingManager;
import app.util.ConfigFactory;
import app.util.DownloadManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * None of the methods below is called from onCreate, which only delegates to the superclass, and
 * the sign-in hooks it overrides are left empty.
 */
public class DashboardActivity extends BaseSignInActivity {

    /**
     * Time in milliseconds, compared with AppUtils.getNetworkTime() in shouldShowNps. A survey is
     * allowed only when more than 10,000 ms have passed since this time, so at 0 any network time
     * above 10,000 passes that test.
     */
    public long lastNpsPromptTime;
    /**
     * Menu item id of the selected bottom-navigation tab. The initial -1 matches no case in
     * setUpToolbar, so the header is left as laid out.
     */
    public int selectedMenuId = -1;
    /**
     * Set when an update reports DOWNLOADED and cleared by showUpdateDialog just before it shows
     * the dialog, so each setting of the flag yields at most one dialog.
     */
    public boolean updateDownloaded = false;
    /**
     * Blocks showUpdateDialog while true.
     */
    public boolean updateDialogShown = false;
    /**
     * Created lazily by checkForAppUpdate. startUpdateFlow and registerUpdateListener do nothing
     * while it is null, and completeInstallUpdate assumes it is set.
     */
    public com.google.android.play.core.appupdate.AppUpdateManager appUpdateManager;
    /**
     * Set only by suppressNps.
     */
    public boolean npsSkipped = false;
    /**
     * When true, dismissPendingNps clears it and turns the pending prompt into an in-app review
     * request.
     */
    public boolean npsPending = false;
    /**
     * The install-state listener currently registered by startUpdateFlow, kept so a later call can
     * replace it and onDestroy can unregister it.
     */
    private com.google.android.play.core.install.InstallStateUpdatedListener installListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Unregistering stops install-state callbacks into a destroyed activity; the field is
        // cleared so no later path unregisters it again.
        if (appUpdateManager != null && installListener != null) {
            appUpdateManager.unregisterListener(installListener);
            installListener = null;
        }
        super.onDestroy();
    }

    @Override
    public void onAccountReady() {

    }

    /**
     * Reads the placement-level value and, only when it is -1, resets the levels that LevelStates
     * holds as in progress; any other value leaves them untouched.
     */
    public void runInitialSetup() {
        int status = AppPreferences.getPlacementLevelReady(this);
        if (status == -1) {
            LevelStates states = new LevelStates(this);
            states.resetInProgressLevels();
        }
    }

    /**
     * For the words (category 2) and phrases (category 3) default categories of the current
     * language, scans each level item, and for items whose status is 2 ensures two database files
     * exist: one named after the language id and one after the current user index. For example,
     * language 5 and index 0 give Words_5.db and Words_0.db. If either file is missing after
     * removeStaleDatabase has run on both, that category's database is downloaded.
     */
    public void ensureDatabasesDownloaded() {
        int languageId = AppUtils.getLanguageId2(this);
        int currentUserId = AppUtils.getCurrentIndex(this);

        // Computed once and passed to every getLevelStatus call below.
        boolean purchasedForLanguage = SubscriptionManager.getInstance(this).isSubscribedTo(languageId);

        // Words
        LevelInfo wInfo = AppUtils.getDefaultCategory(this, 2, languageId);
        // A null default category skips the whole words check.
        if (wInfo != null) {
            int wordsLevel = wInfo.getLevelId();
            LevelStates levelStates = new LevelStates(this);
            for (LevelInfo.LevelItem li : wInfo.getItems()) {
                // The check repeats for each qualifying item, so several items with status 2 can
                // each request a download while the files are still missing.
                if (levelStates.getLevelStatus(languageId, 2, wordsLevel, li.getId(), purchasedForLanguage) == 2) {
                    String wordsAnon = getDatabasePath("Words_" + languageId + ".db").toString();
                    // removeStaleDatabase runs before the existence test, so the test sees the
                    // files as they are after that call.
                    AppUtils.removeStaleDatabase(this, "Words_" + languageId + ".db");
                    String wordsUser = getDatabasePath("Words_" + currentUserId + ".db").toString();
                    AppUtils.removeStaleDatabase(this, "Words_" + currentUserId + ".db");
                    // A download starts when either file is absent, not only when both are.
                    if (!new File(wordsAnon).exists() || !new File(wordsUser).exists()) {
                        // The callback can run after the activity is gone. It reads the activity
                        // through this weak reference and skips the refresh if the activity was
                        // collected or is finishing.
                        final WeakReference<Activity> a = new WeakReference<>(this);
                        DownloadManager.getInstance(this, false)
                                .downloadDatabase(2, new DownloadManager.DownloadCallback() {
                                    @Override
                                    public void onDownloaded() {
                                        if (a.get() != null && !a.get().isFinishing()) {
                                            AppUtils.refreshWordGroups(a.get(), true);
                                            // Posted on the EventBus default instance, and only
                                            // after refreshWordGroups has run, so subscribers see
                                            // the refreshed groups.
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(2, 101));
                                        }
                                    }
                                });
                    }
                }
            }
        }
        // Phrases
        LevelInfo pInfo = AppUtils.getDefaultCategory(this, 3, languageId);
        // Same steps as the words block, with category 3, Phrases_ file names, refreshPhraseGroups
        // and a DownloadEvent for 3.
        if (pInfo != null) {
            int phrasesLevel = pInfo.getLevelId();
            LevelStates levelStates = new LevelStates(this);
            for (LevelInfo.LevelItem li : pInfo.getItems()) {
                if (levelStates.getLevelStatus(languageId, 3, phrasesLevel, li.getId(), purchasedForLanguage) == 2) {
                    String phrasesAnon = getDatabasePath("Phrases_" + languageId + ".db").toString();
                    AppUtils.removeStaleDatabase(this, "Phrases_" + languageId + ".db");
                    String phrasesUser = getDatabasePath("Phrases_" + currentUserId + ".db").toString();
                    AppUtils.removeStaleDatabase(this, "Phrases_" + currentUserId + ".db");
                    if (!new File(phrasesAnon).exists() || !new File(phrasesUser).exists()) {
                        final WeakReference<Activity> a = new WeakReference<>(this);
                        DownloadManager.getInstance(this, false)
                                .downloadDatabase(3, new DownloadManager.DownloadCallback() {
                                    @Override
                                    public void onDownloaded() {
                                        if (a.get() != null && !a.get().isFinishing()) {
                                            AppUtils.refreshPhraseGroups(a.get(), true);
                                            org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(3, 101));
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    @Override
    public void onSignOutUi() {

    }

    /**
     * Asks the update manager for update info. Only an available update that allows the FLEXIBLE
     * type goes on to startUpdateFlow; immediate-only updates and a failed info task do nothing,
     * and an exception thrown while setting up is swallowed.
     */
    public void checkForAppUpdate() {
        try {
            if (appUpdateManager == null) {
                // Stored in the field so later calls, registerUpdateListener and
                // completeInstallUpdate reuse this manager.
                appUpdateManager = com.google.android.play.core.appupdate.AppUpdateManagerFactory.create(this);
            }
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
                @Override
                public void onSuccess(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                            startUpdateFlow(appUpdateInfo);
                        }
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * When a prompt is pending, clears npsPending, stores false for the need-review preference,
     * starts requestReview and returns true; otherwise returns false and changes nothing.
     */
    public boolean dismissPendingNps() {
        if (npsPending) {
            npsPending = false;
            AppPreferences.setNeedShowGoogleReview(this, false);
            requestReview();
            return true;
        }
        return false;
    }

    /**
     * Opens NPSActivity and returns true only when every test passes. It returns false at once if
     * the ulang code is set or the survey preference is nonzero. Otherwise four tests must all
     * hold: more than 10 s since lastNpsPromptTime, more sessions than the configured visit count,
     * a second earned-points element above the configured point count, and either no survey shown
     * yet or more than 20 days since the last one.
     */
    public boolean shouldShowNps() {
        if (AppPreferences.isUlangCodeSet(this)) return false;
        if (AppPreferences.getShowSurvey(this) != 0) return false;

        int nVisits = AppPreferences.getAppSessionCount(this);
        BeeEarnings aPoint = new BeeEarnings();
        int[] courseEarnPoint = aPoint.getEarnedPoints(this);

        long currentTime = AppUtils.getNetworkTime();
        long lastSurveyTime = AppPreferences.getSurveyShowTime(this);

        ConfigFactory configFactory = new ConfigFactory();
        int needAppReadyVisit = configFactory.getNeedAppReadyVisit(this);
        int needAppReadyPoint = configFactory.getNeedAppReadyPoint(this);

        // 20 * 24 * 60 * 60 * 1000 is 1,728,000,000 ms, which still fits in an int. Example: with
        // lastSurveyTime 1,000,000,000,000 and currentTime 1,001,728,000,001 the gap is
        // 1,728,000,001, so the 20-day test passes.
        if (currentTime - lastNpsPromptTime > 10 * 1000
                && nVisits > needAppReadyVisit
                && courseEarnPoint[1] > needAppReadyPoint
                && (lastSurveyTime == 0 || currentTime - lastSurveyTime > 20 * 24 * 60 * 60 * 1000)) {
            // Adjust-nothing mode keeps this window from being resized or panned by the soft
            // keyboard.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            Intent i = new Intent(DashboardActivity.this, NPSActivity.class);
            // Request code 987 identifies this launch when its result comes back. The show time is
            // stored right after launching, so the 20-day gap counts from this launch however the
            // survey ends.
            startActivityForResult(i, 987);
            AppPreferences.setSurveyShowTime(this);
            return true;
        }
        return false;
    }

    /**
     * Uses the in-app review API in two steps: requestReviewFlow fetches a ReviewInfo, and only a
     * successful fetch reaches launchReviewFlow.
     */
    public final void requestReview() {
        final com.google.android.play.core.review.ReviewManager mgr = com.google.android.play.core.review.ReviewManagerFactory.create(this);
        mgr.requestReviewFlow().addOnCompleteListener(task -> launchReviewFlow(mgr, task));
    }

    /**
     * A failed request task shows nothing and is not retried.
     */
    private void launchReviewFlow(com.google.android.play.core.review.ReviewManager mgr, com.google.android.gms.tasks.Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            mgr.launchReviewFlow(this, task.getResult())
                    .addOnCompleteListener(flow -> onReviewFlowComplete(flow));
        }
    }

    /**
     * Completion handler for the review flow; it ignores the result.
     */
    public static void onReviewFlowComplete(com.google.android.gms.tasks.Task<Void> flow) {
    }

    /**
     * Registers no listener. It checks whether an update is already downloaded and, if so, sets
     * updateDownloaded and shows the dialog. It does nothing until checkForAppUpdate has created
     * appUpdateManager, and any setup exception is swallowed.
     */
    public void registerUpdateListener() {
        if (appUpdateManager != null) {
            try {
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<com.google.android.play.core.appupdate.AppUpdateInfo>() {
                    @Override
                    public void onSuccess(com.google.android.play.core.appupdate.AppUpdateInfo appUpdateInfo) {
                        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            updateDownloaded = true;
                            showUpdateDialog();
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Counts the items from AppUtils.getNotifications and treats a null list as 0.
     */
    public int getItemCount() {

        int count;

        ArrayList<NotificationItem> notifList = AppUtils.getNotifications(this);

        if (notifList != null) {
            count = notifList.size();
        } else {
            count = 0;
        }

        return count;
    }

    /**
     * The what's-new flag is stored before appUpdateManager.completeUpdate() is called. Assumes
     * appUpdateManager is non-null.
     */
    public void completeInstallUpdate() {
        AppPreferences.setShowWhatsNewScreen(this, true);
        // For a flexible update this restarts the app, which is why the preference is written
        // first.
        appUpdateManager.completeUpdate();
    }

    /**
     * The install listener is registered before the flexible flow starts, so a DOWNLOADED state
     * reported during the flow reaches it. Inside the listener, this is the listener itself, so
     * appUpdateManager.unregisterListener(this) passes the listener, not the activity. Does nothing while
     * appUpdateManager is null, and any exception is swallowed.
     */
    public void startUpdateFlow(com.google.android.play.core.appupdate.AppUpdateInfo info) {
        if (appUpdateManager != null) {
            try {
                // Drops the listener from any earlier call, so only one listener from this method
                // stays registered at a time.
                if (installListener != null) {
                    appUpdateManager.unregisterListener(installListener);
                    installListener = null;
                }
                final com.google.android.play.core.install.InstallStateUpdatedListener listener = new com.google.android.play.core.install.InstallStateUpdatedListener() {
                    @Override
                    public void onStateUpdate(InstallState state) {
                        if (state.installStatus() == InstallStatus.DOWNLOADED) {
                            updateDownloaded = true;
                            showUpdateDialog();
                            appUpdateManager.unregisterListener(this);
                            // The identity check keeps a newer listener, installed by a later
                            // startUpdateFlow call, in the field.
                            if (installListener == this) installListener = null;
                        } else if (state.installStatus() == InstallStatus.CANCELED || state.installStatus() == InstallStatus.FAILED) {
                            appUpdateManager.unregisterListener(this);
                            if (installListener == this) installListener = null;
                        }
                    }
                };
                installListener = listener;
                appUpdateManager.registerListener(listener);
                // Request code 55555 identifies the update-flow result.
                appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, this, 55555);
            } catch (Exception ignored) {
                // If registering or starting the flow throws, the listener just stored is
                // unregistered and dropped.
                if (installListener != null) {
                    appUpdateManager.unregisterListener(installListener);
                    installListener = null;
                }
            }
        }
    }

    /**
     * Sets the header for the selected tab. Learn and review show their title string, the course
     * and notification buttons and the collapsing toolbar; more blanks the title and hides those
     * views. umbra_dash is made INVISIBLE in all three cases, and any other id, including the
     * initial -1, changes nothing. Each view is null-checked, so a layout without one of them
     * still updates the rest.
     */
    public void setUpToolbar() {
        TextViewCustom titleTxt = findViewById(R.id.title_txt);
        ImageView umbraDash = findViewById(R.id.umbra_dash);
        RelativeLayout courseButton = findViewById(R.id.dashboard_course_button);
        RelativeLayout notificationsBtn = findViewById(R.id.notifications_btn);
        CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsingToolbar);
        new StringBuilder().append("setUpToolbar ").append(selectedMenuId);
        switch (selectedMenuId) {
            case R.id.dash_menu_learn:
                if (titleTxt != null) {
                    titleTxt.setVisibility(View.VISIBLE);
                    titleTxt.setText(getResources().getString(R.string.dash_menu_learn_tab));
                }
                if (umbraDash != null) {
                    umbraDash.setVisibility(View.INVISIBLE);
                }
                if (courseButton != null) {
                    courseButton.setVisibility(View.VISIBLE);
                }
                if (notificationsBtn != null) {
                    notificationsBtn.setVisibility(View.VISIBLE);
                }
                if (collapsingToolbar != null) {
                    collapsingToolbar.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.dash_menu_more:
                if (titleTxt != null) {
                    titleTxt.setVisibility(View.VISIBLE);
                    titleTxt.setText("");
                }
                if (umbraDash != null) {
                    umbraDash.setVisibility(View.INVISIBLE);
                }
                if (courseButton != null) {
                    courseButton.setVisibility(View.INVISIBLE);
                }
                if (notificationsBtn != null) {
                    notificationsBtn.setVisibility(View.INVISIBLE);
                }
                if (collapsingToolbar != null) {
                    collapsingToolbar.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.dash_menu_review:
                if (titleTxt != null) {
                    titleTxt.setVisibility(View.VISIBLE);
                    titleTxt.setText(getResources().getString(R.string.dash_menu_review_tab));
                }
                if (umbraDash != null) {
                    umbraDash.setVisibility(View.INVISIBLE);
                }
                if (courseButton != null) {
                    courseButton.setVisibility(View.VISIBLE);
                }
                if (notificationsBtn != null) {
                    notificationsBtn.setVisibility(View.VISIBLE);
                }
                if (collapsingToolbar != null) {
                    collapsingToolbar.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resizes each bottom-navigation item's labels, found by menu item id. Large labels take
     * small_text_size and small labels take small_x_text_size, both converted by AppUtils.pxToDp
     * and multiplied by 1.2 when the font preference is anything but 1. Example: if pxToDp gives
     * 12, a large label gets 14.4 with that preference and 12 without. Items or labels not found
     * are skipped.
     */
    public void scaleNavigationLabels(BottomNavigationView navigation) {
        for (int i = 0; i < navigation.getMenu().size(); i++) {
            com.google.android.material.bottomnavigation.BottomNavigationItemView bottomNavigationItemView = navigation.findViewById(navigation.getMenu().getItem(i).getItemId());
            float koeff = 1;
            if (AppPreferences.getTextFontDimension(this) != 1) {
                koeff = (float) 1.2;
            }
            if (bottomNavigationItemView != null) {

                TextView large_labels = bottomNavigationItemView.findViewById(R.id.navigation_bar_item_large_label_view);

                if (large_labels != null) {
                    large_labels.setTextSize(koeff * AppUtils.pxToDp(getResources().getDimensionPixelSize(R.dimen.small_text_size)));
                }

                TextView small_labels = bottomNavigationItemView.findViewById(R.id.navigation_bar_item_small_label_view);

                if (small_labels != null) {
                    small_labels.setTextSize(koeff * AppUtils.pxToDp(getResources().getDimensionPixelSize(R.dimen.small_x_text_size)));
                }
            }
        }
    }

    /**
     * Only records the choice in npsSkipped.
     */
    public void suppressNps() {
        npsSkipped = true;
    }

    /**
     * Returns true after showing the update-ready dialog. Returns false when no download is
     * flagged or updateDialogShown is set. Clearing the flag before showing keeps a second
     * DOWNLOADED report from stacking another dialog until the flag is set again.
     */
    public boolean showUpdateDialog() {
        if (updateDownloaded && !updateDialogShown) {
            updateDownloaded = false;
            InfoDialog.DismissListener listener = new InfoDialog.DismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissal leads straight to completeInstallUpdate.
                    completeInstallUpdate();
                }
            };
            InfoDialog dialog = new InfoDialog();
            dialog.setListener(listener);
            dialog.showInfoWithButton(this, getString(R.string.in_app_update_title), getString(R.string.in_app_update_message), getString(R.string.in_app_update_button));
            return true;
        }
        return false;
    }

    /**
     * Picks an offer variant from ConfigFactory, queries the matching pair of products and shows
     * NpsOfferDialog from the listener. Unknown variants do nothing, and query errors are ignored.
     */
    public void showSubscriptionOffer() {
        BillingManager billingManager = BillingManager.getInstance(this);
        WeakReference<Activity> activityReference = new WeakReference<>(this);
        String nvType = new ConfigFactory().getOfferVariant(this);
        switch (nvType) {
            case "year_30off":
            case "year_50off": {
                // The listener treats index 0 as the base product and index 1 as the offer,
                // matching the order the ids are added below.
                String newYearSku = nvType.equals("year_30off") ? "com.fel.all.subscription.12month.30off" : "com.fel.all.subscription.12month.50off";
                billingManager.setAvailableListener(new BillingManager.AvailableListener() {
                    @Override
                    public void onItemsLoaded(ArrayList<BillingProduct> purchaseList) {
                        if (activityReference.get() != null) {
                            // Anything but exactly two products, or a collected activity, shows
                            // nothing.
                            if (purchaseList != null && purchaseList.size() == 2) {
                                long price1 = purchaseList.get(0).getDetails().getPriceMicros();
                                long uxPrice = purchaseList.get(1).getDetails().getIntroductoryPriceMicros();
                                long price2 = purchaseList.get(1).getDetails().getPriceMicros();
                                // The offer's introductory price replaces its regular price when
                                // it is nonzero and no purchase of that product id is recorded.
                                if (uxPrice != 0 && AppPreferences.isPurchaseNotRecorded(activityReference.get(), purchaseList.get(1).getDetails().getProductId())) {
                                    price2 = uxPrice;
                                }
                                // The dialog shows only when the base price exceeds the offer
                                // price by more than 10%, compared in float. Example in micros:
                                // base 60,000,000 against offer 50,000,000 gives 60,000,000 >
                                // 55,000,000, so it shows; an offer of 56,000,000 would need a
                                // base above 61,600,000.
                                if (price1 > price2 * 1.1f) {
                                    NpsOfferDialog npsOfferDialog = new NpsOfferDialog(activityReference.get());
                                    npsOfferDialog.setVariant(1);
                                    npsOfferDialog.setPurchaseItems(purchaseList);
                                    npsOfferDialog.show(false);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
                List<String> skuList = new ArrayList<>();
                skuList.add("com.fel.all.subscription.12month.notrial");
                skuList.add(newYearSku);
                billingManager.querySubscriptions(skuList);
                break;
            }
            // Same comparison and dialog as the yearly case, for a six-month pair.
            case "6month_50off": {
                billingManager.setAvailableListener(new BillingManager.AvailableListener() {
                    @Override
                    public void onItemsLoaded(ArrayList<BillingProduct> purchaseList) {
                        if (activityReference.get() != null) {
                            if (purchaseList != null && purchaseList.size() == 2) {
                                long price1 = purchaseList.get(0).getDetails().getPriceMicros();
                                long uxPrice = purchaseList.get(1).getDetails().getIntroductoryPriceMicros();
                                long price2 = purchaseList.get(1).getDetails().getPriceMicros();
                                if (uxPrice != 0 && AppPreferences.isPurchaseNotRecorded(activityReference.get(), purchaseList.get(1).getDetails().getProductId())) {
                                    price2 = uxPrice;
                                }
                                if (price1 > price2 * 1.1f) {
                                    NpsOfferDialog offerDialog = new NpsOfferDialog(activityReference.get());
                                    offerDialog.setVariant(1);
                                    offerDialog.setPurchaseItems(purchaseList);
                                    offerDialog.show(false);
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
                List<String> skuList = new ArrayList<>();
                skuList.add("com.fel.all.subscription.6month");
                skuList.add("com.fel.all.subscription.6month.50off");
                billingManager.querySubscriptions(skuList);
                break;
            }
            case "lifetime_30off":
            case "lifetime_50off": {
                final String basic = "com.fel.premium.lifetime";
                String offer = nvType.equals("lifetime_30off") ? "com.fel.premium.lifetime.30off" : "com.fel.premium.lifetime.50off";
                // Lifetime offers go through queryInAppProducts and the SKU listener rather than
                // the subscription query and its listener.
                billingManager.setSkuListener(new BillingManager.SkuListener() {
                    @Override
                    public void onSkuDetails(List<SkuDetails> skuList) {
                        // No price comparison here: any two results while the activity is not
                        // finishing open the dialog in variant 2 with the SkuDetails list.
                        if (skuList != null && skuList.size() == 2 && !isFinishing()) {
                            NpsOfferDialog npsOfferDialog = new NpsOfferDialog(activityReference.get());
                            npsOfferDialog.setVariant(2);
                            npsOfferDialog.setSkuDetails(new ArrayList<>(skuList));
                            npsOfferDialog.show(false);
                        }
                    }

                    @Override
                    public void onError(String error) {

                    }
                });
                List<String> skuList2 = new ArrayList<>();
                skuList2.add(basic);
                skuList2.add(offer);
                billingManager.queryInAppProducts(skuList2);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Left empty, so sign-in results are ignored here.
     */
    @Override
    public void onSignInResult(String url) {

    }

}
