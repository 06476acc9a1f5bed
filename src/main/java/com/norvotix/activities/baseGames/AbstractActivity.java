/*
 * Base activity shared by the game screens. onCreate reads the launch extras and any saved state,
 * and onSaveInstanceState writes the same keys back: session counters (bees, flowers, progress,
 * title, game ids) and playback flags. The toolbar is rebuilt by updateToolbar, which posts a
 * ToolbarSetupTask; updateHints fills its counters from HintsManager and from the bee and flower
 * fields. Every sound method goes through one lazily created SoundPlayer, whose callbacks toggle
 * dialogShowing. initBilling queries five in-app products; ProductQueryCallback shows a
 * BuyHintsDialog for them, and the purchase listener credits hints and consumes the purchase.
 */
package com.norvotix.activities.baseGames;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.norvotix.french6000.R;
import com.norvotix.utils.animations.EndGameCircleStar;
import com.norvotix.widgets.textview.TextViewCustom;

import app.dashboard3.BaseSignInActivity;
import app.dialog.BuyHintsDialog;
import app.dialog.DelayedProgressDialog;
import app.dialog.InfoDialog;
import app.dialog.SimpleDialog;
import app.challenge.ShareDialog;
import app.model4.GameSettings;
import app.model4.NavigationEvent;
import app.model4.ScoreThresholds;
import app.premium.PremiumAdPagerFragment;
import app.progress.BeeEarnings;
import app.progress.HintsManager;
import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import app.model3.TransferTask;
import app.sync.Tracker;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.BillingManager;
import app.util.ConfigFactory;
import app.util.ElasticInterpolator;
import app.util.SoundPlayer;
import endgame.InGamePopupFragment;
import endgame.ReportFragment;
import endgame.ReportItemFragment;

import org.greenrobot.eventbus.EventBus;

import events.GameEvent;
import model.UiEvent;
import model.WordInfo;
import model.WordItem;
import model.WordListParcel;

import app.model.WordDetail;
import ruleevents.PlayRequestEvent;
import androidx.core.content.ContextCompat;
import app.animation.ProgressAnimation;
import interpolator.EaseInterpolator;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The listener classes in this package read and write its public fields directly, so these fields
 * act as state shared between the activity and those helpers.
 */
public class AbstractActivity extends BaseSignInActivity implements Serializable {

    /**
     * Holds the inflated toolbar. ToolbarSetupTask empties and refills it, and updateHints looks
     * up the hint counters inside it.
     */
    public LinearLayout toolbarContainer;
    /**
     * Assigned by ProductQueryCallback once product details arrive. onSaveInstanceState reads its
     * state only while hintsByDialog is true.
     */
    public BuyHintsDialog hintsDialog;

    /**
     * Stays null until ToolbarSetupTask first inflates a toolbar layout.
     */
    public LinearLayout toolbarView = null;
    /**
     * Read from the "gameTypeFlag" extra, and 0 when the intent has no extras. It selects the
     * orientation, where hint counts come from and which toolbar variant is used.
     */
    public int gameType;
    public Fragment fragment = null;

    /**
     * Looked up in the toolbar by ToolbarSetupTask; setTitle does nothing while it is null.
     */
    public TextViewCustom titleText;
    public ProgressBar gameProgress;

    /**
     * Set from AppUtils.getLanguageId2 in onCreate and passed to the subscription and completion
     * checks.
     */
    public int userId;
    public int userLanguage;
    public String gameTable;

    /**
     * gameId and circleGameId are restored from saved state; updateHints chooses between them when
     * it fetches per-game hint flags.
     */
    public int gameId;
    public int circleGameId;
    /**
     * Compared case-insensitively with a new title to decide whether the change is animated.
     */
    public String lastTitle = "";

    /**
     * Stays -1 when the "reviewAppID" extra is absent. It is passed on as the app id to the
     * toolbar and to billing.
     */
    public int reviewAppId = -1;
    public int reviewType;
    public int topicId, subtopicId;
    public String topicTitle = "", subtopicTitle = "";
    public boolean firstRule;
    public int favoriteType;
    public int favoriteParent;
    public String favoriteTable;

    public SoundPlayer hintsController;
    public BeeEarnings statsTracker;
    public GameSettings gameConfig = null;
    public LevelStates accessChecker;

    /**
     * Stays null unless the launch intent carries a "listWordsID" parcel.
     */
    public ArrayList<WordItem> wordIds;
    /**
     * True from a sound's prepare callback until its completion or error callback.
     */
    public boolean dialogShowing = false;

    /**
     * Playback rate passed to the player when isFactorActive is set. onCreate replaces the 0.5
     * default with the stored speed rate when settings exist.
     */
    public float sizeFactor = 0.5f;
    /**
     * Keeps sound going through onPause and lets the play methods start sounds while paused.
     */
    public boolean handsFreeMode = false;
    /**
     * Both values are measured once at the end of onCreate. flyHintIcon subtracts statusBarHeight
     * from a screen y coordinate to place its icon inside the parent layout.
     */
    public int statusBarHeight = 0;
    public int visibleWindowTop = 0;

    public boolean adShowing = false;
    public boolean vocabularyPlaying;
    public boolean vocabularyPaused;
    /**
     * hintsByDialog is true while the buy-hints dialog is up. It is saved so that a recreated
     * activity can reopen billing.
     */
    public boolean unlocked, hintsByDialog = false;
    /**
     * Set in onPause and cleared in onResume. While set, playAnimation and startSingleAnimation
     * start nothing unless hands-free mode is on.
     */
    public boolean paused = false;
    /**
     * Session counters. addBees, addBeesChecked and addFlowers clamp them at zero, and they
     * survive recreation through saved state.
     */
    public int bees = 0, flowers = 0;
    /**
     * Last value passed to updateProgressBar, nominally between 0 and 1. The next animated update
     * starts from it.
     */
    public float lastProgress = 0f;
    /**
     * Passed to BuyHintsDialog.handleState. It is reset to 1 when a product is picked or the
     * dialog is cancelled.
     */
    public int hintsDialogState = 1;
    /**
     * Position within the id list that startWordSequence is playing.
     */
    public int hintIndex = 0;
    /**
     * Restored from the network time that onSaveInstanceState stores; onResume compares the
     * current network time against it.
     */
    public long pauseTime;

    /**
     * Game types 8 and 9 depend on a single completion check for reviewAppId. Every other type
     * needs both the check for 2 and the check for 3 to pass. The result is false before onCreate
     * creates accessChecker, and ToolbarSetupTask then falls back to the start-game toolbar.
     */
    public final boolean isHintsEnabled() {
        if (accessChecker != null) {
            if (gameType == 8 || gameType == 9) {
                return accessChecker.countCompletedInLanguage(reviewAppId, userId);
            } else {
                return accessChecker.countCompletedInLanguage(2, userId) && accessChecker.countCompletedInLanguage(3, userId);
            }
        }

        return false;
    }

    /**
     * Returns the top of the window's visible display frame, or 0 when there is no window or the
     * top is not positive.
     */
    public final int getVisibleWindowTop() {
        if (getWindow() != null) {
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            if (rect.top > 0)
                return rect.top;
        }

        return 0;
    }

    /**
     * Starts from the platform's status_bar_height dimension and then prefers the visible frame's
     * top when that is positive. The result is 0 when neither source gives a value.
     */
    public final int getStatusBarHeight() {
        int result = 0;

        if (getWindow() != null) {
            ViewGroup rootView = (ViewGroup) getWindow().getDecorView();

            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                result = getResources().getDimensionPixelSize(resourceId);

            Rect rect = new Rect();
            rootView.getWindowVisibleDisplayFrame(rect);
            if (rect.top > 0)
                result = rect.top;
        }

        return result;
    }

    /**
     * Returns 2 only when all of these hold: setting "ch" is 0, the refreshed subscription flags
     * are none of 1, 4 and 5, the ad show count is exactly 4, and the "premium_ad" config is
     * enabled. Otherwise it returns 0. For example, a show count of 3 yields 0.
     */
    public final int getPremiumAdMode() {
        if (AppPreferences.getSettingInt(this, 0, "ch") == 0) {
            TransferTask status = SubscriptionManager.getInstance(this).refreshStatus(AppUtils.getLanguageId2(this));

            if (status.getFlags() != 5 && status.getFlags() != 1 && status.getFlags() != 4 && AppPreferences.getShowAdCount(this) == 4 && new ConfigFactory().isEnabled(this, "premium_ad")) {
                return 2;
            }
        }

        return 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on for as long as this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // gameType is read once before setContentView because the orientation choice depends on
        // it; it is read again below with the other extras.
        if (getIntent() != null && getIntent().getExtras() != null)
            gameType = getIntent().getExtras().getInt("gameTypeFlag");

        // Game type 13 is always locked to portrait.
        if (gameType == 13) {
            AppUtils.setOrientation(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            AppUtils.setOrientationForDevice(this);
        }

        setContentView(R.layout.activity_games);

        initSignInProviders(5);

        toolbarContainer = findViewById(R.id.toolbarContainer);

        if (getIntent() != null && getIntent().getExtras() != null) {
            gameType = getIntent().getExtras().getInt("gameTypeFlag");
            // The -1 default marks a missing app id, and onCreate then formats gameTable from that
            // -1.
            reviewAppId = getIntent().getExtras().getInt("reviewAppID", -1);
            topicId = getIntent().getExtras().getInt("TopicID");
            subtopicId = getIntent().getExtras().getInt("SubtopicID");
            topicTitle = getIntent().getExtras().getString("TopicTitleGame");
            subtopicTitle = getIntent().getExtras().getString("SubtopicTitleGame");
            firstRule = getIntent().getExtras().getBoolean("firstRule");
            WordListParcel parcel = getIntent().getExtras().getParcelable("listWordsID");
            if (parcel != null)
                wordIds = parcel.getItems();
            if (gameType == 9) {
                reviewType = getIntent().getExtras().getInt("reviewType");
            } else if (gameType == 10) {
                // Without the extra, favoriteType keeps its current value, which is 0 on a new
                // instance.
                favoriteType = getIntent().getExtras().getInt("favoriteType", favoriteType);
                favoriteParent = getIntent().getExtras().getInt("favoriteParent", 0);
                favoriteTable = getIntent().getExtras().getString("favoriteTable");
            }
        }

        // For type 11 this overrides the orientation set earlier and allows user rotation, unless
        // the current user's settings kind is 1.
        if (gameType == 11) {
            if (AppPreferences.getSettingsForCurrentUser(this).getKind() != 1) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        }

        userId = AppUtils.getLanguageId2(this);

        gameTable = AppUtils.formatNumber(this, reviewAppId);

        unlocked = SubscriptionManager.getInstance(this).isSubscribedTo(userId);

        userLanguage = AppUtils.getCurrentIndex(this);

        accessChecker = new LevelStates(this);

        gameConfig = AppPreferences.getSettings(this, userId);
        // When there are no stored settings, sizeFactor keeps its 0.5 default.
        if (gameConfig != null)
            sizeFactor = gameConfig.getSpeedRate();

        statsTracker = new BeeEarnings();

        if (savedInstanceState != null) {
            gameId = savedInstanceState.getInt("GameID");
            bees = savedInstanceState.getInt("localBees");
            flowers = savedInstanceState.getInt("localFlowers");
            lastTitle = savedInstanceState.getString("lastTitle");
            lastProgress = savedInstanceState.getFloat("lastProgress", 0);
            // Rebuilds the toolbar from the restored title without the slide animation.
            updateToolbar(reviewAppId, gameId, lastTitle, false);
            hintsByDialog = savedInstanceState.getBoolean("hintsByDialogState");
            // hintsByDialog is cleared before initBilling because initBilling does nothing while
            // it is true. ProductQueryCallback sets it again once the dialog is rebuilt with the
            // saved hintsDialogState.
            if (hintsByDialog) {
                hintsByDialog = false;
                hintsDialogState = savedInstanceState.getInt("hintsByDialogStateInt");
                initBilling(reviewAppId);
            }
            circleGameId = savedInstanceState.getInt("CircleGameID");
            pauseTime = savedInstanceState.getLong("onPauseTime");
            adShowing = savedInstanceState.getBoolean("adIsShowing", false);
            vocabularyPlaying = savedInstanceState.getBoolean("VocabularPlayngState");
            vocabularyPaused = savedInstanceState.getBoolean("VocabularPause");
            handsFreeMode = savedInstanceState.getBoolean("HandsFreeMode", false);
        }

        if (hintsByDialog) {
            initBilling(reviewAppId);
        }

        // Measured after setContentView so that the decor view and its visible frame exist.
        statusBarHeight = getStatusBarHeight();
        visibleWindowTop = getVisibleWindowTop();
        new StringBuilder().append(statusBarHeight).append(" ").append(visibleWindowTop);
    }

    /**
     * Does nothing while the buy-hints dialog is already up. When AppUtils.getSdkVersionValue
     * returns 0, it shows the internet-connection notice instead. Otherwise it shows a progress
     * dialog, queries the five hint products and registers both listeners on the shared
     * BillingManager.
     */
    public void initBilling(int appId) {
        if (!hintsByDialog) {
            int sdkVersion = AppUtils.getSdkVersionValue(this);
            if (sdkVersion != 0) {
                DelayedProgressDialog progressDialog = new DelayedProgressDialog();
                progressDialog.show2(AbstractActivity.this);

                // The callbacks check this weak reference before showing dialogs, so they do not
                // keep the activity alive.
                WeakReference<AbstractActivity> reference = new WeakReference<>(AbstractActivity.this);
                BillingManager billingManager = BillingManager.getInstance(AbstractActivity.this);

                List<String> ids = new ArrayList<>();
                ids.add("com.fel.all.gamepackage");
                ids.add("com.fel.all.gamepackage1");
                ids.add("com.fel.all.gamepackage2");
                ids.add("com.fel.all.gamepackage3");
                ids.add("com.fel.all.gamepackage4");
                billingManager.queryInAppProducts(ids);

                // ProductQueryCallback dismisses the progress dialog and builds the BuyHintsDialog
                // from the returned details.
                billingManager.setSkuListener(new ProductQueryCallback(this, reference, progressDialog, billingManager));

                billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {

                    @Override
                    public void onPurchased(Purchase purchase) {
                        // These defaults apply only when the purchased SKU matches none of the
                        // five cases below.
                        int bonusEasy = 100;
                        int bonusSmart = 50;

                        ScoreThresholds bonusRule = new ConfigFactory().getHintPacks(AbstractActivity.this);

                        // Each product maps to a pair from the hint-pack config: index 0 is added
                        // to easy hints and index 1 to smart hints. For example,
                        // "com.fel.all.gamepackage2" credits streakBonus[0] and streakBonus[1].
                        switch (purchase.getSku()) {
                            case "com.fel.all.gamepackage1":
                                bonusEasy = bonusRule.comboBonus[0];
                                bonusSmart = bonusRule.comboBonus[1];
                                break;
                            case "com.fel.all.gamepackage2":
                                bonusEasy = bonusRule.streakBonus[0];
                                bonusSmart = bonusRule.streakBonus[1];
                                break;
                            case "com.fel.all.gamepackage3":
                                bonusEasy = bonusRule.perfectBonus[0];
                                bonusSmart = bonusRule.perfectBonus[1];
                                break;
                            case "com.fel.all.gamepackage4":
                                bonusEasy = bonusRule.maxBonus[0];
                                bonusSmart = bonusRule.maxBonus[1];
                                break;
                            case "com.fel.all.gamepackage":
                                bonusEasy = bonusRule.missPenalty[0];
                                bonusSmart = bonusRule.missPenalty[1];
                                break;
                        }

                        HintsManager manager = new HintsManager();
                        // The hints are stored before the toolbar refresh so that updateHints
                        // reads the new totals.
                        manager.saveHints(AbstractActivity.this, bonusEasy, bonusSmart);

                        // Passing true for both flags makes the hint icons fly in and the counters
                        // animate from the shown value to the stored one.
                        updateHints(appId, gameId, true, true);

                        // Consuming the purchase lets the same product be bought again.
                        billingManager.consumePurchase(purchase.getSku(), purchase.getPurchaseToken());

                        new StringBuilder().append("onPurchaseSuccess: ").append(purchase.getSku());
                    }

                    @Override
                    public void onError(BillingResult result) {
                        // Response code 1 is the billing library's user-cancelled code, so a
                        // cancelled purchase shows no error dialog.
                        if (result.getResponseCode() != 1 && reference.get() != null) {
                            InfoDialog dialog = new InfoDialog();
                            dialog.showInfo(reference.get(), getResources().getString(R.string.dialog_wrong_title), getResources().getString(R.string.dialog_wrong_message, result.getDebugMessage()));

                            new StringBuilder().append("onPurchaseError: ").append(result.getDebugMessage());
                        }
                    }
                });
            } else {
                InfoDialog info = new InfoDialog();
                info.showInfo(this, getResources().getString(R.string.internet_connection_title), getResources().getString(R.string.internet_connection_message));
            }
        }
    }

    /**
     * Launches the billing flow for the product chosen in the BuyHintsDialog;
     * ProductSelectionListener calls it.
     */
    public final void purchaseSkuDetails(BillingManager billingManager, SkuDetails item) {
        billingManager.purchase(this, item);
    }

    /**
     * Used for game type 9 in place of per-game flags. The slots are easy, smart, bees and
     * flowers, and a 0 hides that counter.
     */
    public final int[] createDefaultHintCounts() {
        int[] counts = new int[4];
        counts[0] = 1; //easy
        counts[1] = 1; //smart
        counts[2] = AppUtils.areLanguagesSimilar(this) ? 0 : 1; //bees
        counts[3] = 1; //flowers
        return counts;
    }

    public void updateHints(final int appId, int gameId, boolean needAnimateHints, boolean firstTime) {
        new StringBuilder().append(appId).append(" ").append(gameId).append(" ").append(circleGameId);
        // The per-game flags come from gameId for type 10, for app id 1 or for game 27, and from
        // circleGameId otherwise. For example, type 0, appId 2 and gameId 5 read the flags of
        // circleGameId.
        int g = ((gameType == 10 || appId == 1 || gameId == 27) ? gameId : circleGameId);
        int[] hintsCount = gameType != 9 ? AppUtils.getFeatureFlags(this, g) : createDefaultHintCounts();

        // Type 10 always shows the bee counter and never the flower counter.
        if (gameType == 10) {
            hintsCount[3] = 0;
            hintsCount[2] = 1;
        }

        if (toolbarContainer != null) {
            final ConstraintLayout hintContainerOne = toolbarContainer.findViewById(R.id.easyHintContainer);
            final ConstraintLayout hintContainerTwo = toolbarContainer.findViewById(R.id.smartHintContainer);
            final ConstraintLayout flowerContainer = toolbarContainer.findViewById(R.id.flowersContainer);
            final ConstraintLayout beeContainer = toolbarContainer.findViewById(R.id.beesContainer);

            if (hintsCount[0] == 0) {
                if (hintContainerOne != null)
                    hintContainerOne.setVisibility(View.GONE);
            } else {
                if (hintContainerOne != null) {
                    hintContainerOne.setVisibility(View.VISIBLE);
                    final TextViewCustom easyHintCount = hintContainerOne.findViewById(R.id.easy_hint_count);
                    if (easyHintCount != null) {
                        long delay = 0;
                        // On a first show, the icon flies in over 1000 ms and the counter update
                        // waits the same 1000 ms.
                        if (firstTime) {
                            ImageView image = hintContainerOne.findViewById(R.id.easy_hint_image);
                            if (image != null) {
                                delay = 1000;
                                flyHintIcon(image);
                            }
                        }

                        final int[] hintsValues = new HintsManager().loadHints(this);
                        // A count above 99 widens the counter to match its parent.
                        if (hintsValues[0] > 99) {
                            setFullWidth(easyHintCount);
                        }
                        // The counter's current text must hold an integer, because it is parsed as
                        // the animation's start value.
                        final int hintCount = Integer.parseInt(easyHintCount.getText().toString());
                        // The counter animates only when asked to and when the value changed;
                        // otherwise the text is set directly.
                        if (needAnimateHints && (hintCount != hintsValues[0])) {
                            final long finalDelay = delay;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    animateCount(easyHintCount, hintCount, hintsValues[0], 700);
                                    ImageView image = hintContainerOne.findViewById(R.id.easy_hint_image);
                                    if (image != null)
                                        pulseView(image);
                                }
                            }, finalDelay);
                        } else {
                            easyHintCount.setText(String.valueOf(hintsValues[0]));
                        }
                    }
                }
            }

            if (hintsCount[1] == 0) {
                if (hintContainerTwo != null)
                    hintContainerTwo.setVisibility(View.GONE);
            } else {
                if (hintContainerTwo != null) {
                    hintContainerTwo.setVisibility(View.VISIBLE);
                    final TextViewCustom smartHintCount = hintContainerTwo.findViewById(R.id.smart_hint_count);
                    if (smartHintCount != null) {
                        long delay = 0;
                        if (firstTime) {
                            ImageView image = hintContainerTwo.findViewById(R.id.smart_hint_image);
                            if (image != null) {
                                delay = 1000;
                                flyHintIcon(image);
                            }
                        }

                        // Follows the same steps as the easy counter, using slot 1 of the stored
                        // hints.
                        final int[] hintsValues = new HintsManager().loadHints(this);
                        if (hintsValues[1] > 99) {
                            setFullWidth(smartHintCount);
                        }
                        final int hintCount = Integer.parseInt(smartHintCount.getText().toString());
                        if (needAnimateHints && (hintCount != hintsValues[1])) {
                            final long finalDelay = delay;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    animateCount(smartHintCount, hintCount, hintsValues[1], 700);
                                    ImageView image = hintContainerTwo.findViewById(R.id.smart_hint_image);
                                    if (image != null)
                                        pulseView(image);
                                }
                            }, finalDelay);
                        } else {
                            smartHintCount.setText(String.valueOf(hintsValues[1]));
                        }
                    }
                }
            }

            new StringBuilder().append(gameId).append(" ").append(hintsCount[2]);

            if (hintsCount[2] == 0) {
                if (beeContainer != null)
                    beeContainer.setVisibility(View.GONE);
            } else {
                if (beeContainer != null) {
                    beeContainer.setVisibility(View.VISIBLE);
                    final TextViewCustom beeCount = beeContainer.findViewById(R.id.bees_count);
                    // Bee and flower counters are updated only while the view and all its
                    // ancestors are visible, and they read the activity's fields rather than
                    // HintsManager.
                    if (beeCount != null && beeCount.isShown()) {
                        if (bees > 99) {
                            setFullWidth(beeCount);
                        }
                        int count = Integer.parseInt(beeCount.getText().toString());
                        if (needAnimateHints && (count != bees)) {
                            animateCount(beeCount, count, bees, 700);
                            ImageView image = beeContainer.findViewById(R.id.bees_image);
                            if (image != null) {
                                pulseView(image);
                            }
                        } else {
                            beeCount.setText(String.valueOf(bees));
                        }
                    }
                }
            }

            if (hintsCount[3] == 0) {
                if (flowerContainer != null)
                    flowerContainer.setVisibility(View.GONE);
            } else {
                if (flowerContainer != null) {
                    flowerContainer.setVisibility(View.VISIBLE);
                    final TextViewCustom flowerCount = flowerContainer.findViewById(R.id.flower_count);
                    if (flowerCount != null && flowerCount.isShown()) {
                        if (flowers > 99) {
                            setFullWidth(flowerCount);
                        }
                        int count = Integer.parseInt(flowerCount.getText().toString());
                        if (needAnimateHints && (count != flowers)) {
                            animateCount(flowerCount, count, flowers, 700);
                            ImageView image = flowerContainer.findViewById(R.id.flower_image);
                            if (image != null) {
                                pulseView(image);
                            }
                        } else {
                            flowerCount.setText(String.valueOf(flowers));
                        }
                    }
                }
            }
        }
    }

    /**
     * Steps through the integers from start to end over duration ms with an easing curve, writing
     * each value into the view. For example, 3 to 8 over 700 ms shows 3, 4 and so on up to 8.
     */
    public void animateCount(final TextViewCustom hintCount, int start, int end, long duration) {
        ValueAnimator valueAnimator = new ValueAnimator();
        valueAnimator.setInterpolator(new EaseInterpolator());
        valueAnimator.setObjectValues(start, end);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int interpolatedValue = (int) animation.getAnimatedValue();
                hintCount.setText(String.valueOf(interpolatedValue));
            }
        });
        valueAnimator.start();
    }

    /**
     * Grows the view to 120% around its centre for 250 ms, then reverses once, so the pulse lasts
     * 500 ms in all.
     */
    public final void pulseView(ImageView view) {
        ScaleAnimation animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(250);
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
        view.startAnimation(animation);
    }

    public int getBees() {
        return bees;
    }

    public int getFlowers() {
        return flowers;
    }

    /**
     * Adds a temporary copy of the easy or smart hint icon to the parent layout and moves it to
     * the target icon's screen position over 1000 ms. It then removes the copy and bounces the
     * real icon. Nothing happens when the parent layout is not found.
     */
    public final void flyHintIcon(ImageView imageView) {
        ImageView movableImage = new ImageView(this);
        movableImage.setImageResource(imageView.getId() == R.id.easy_hint_image ? R.drawable.ic_hint_easy : R.drawable.ic_hint_smart);

        int[] screenLocation = new int[2];
        imageView.getLocationOnScreen(screenLocation);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        final RelativeLayout layout = findViewById(R.id.gameActivityParentView);
        if (layout != null) {
            layout.addView(movableImage);
            // The copy starts at the horizontal centre of the screen, at the bottom edge.
            movableImage.setX(width / 2f);
            movableImage.setY(height);
            movableImage.animate().x(screenLocation[0]).setDuration(1000).start();
            movableImage.animate().y(screenLocation[1] - statusBarHeight).setDuration(1000).setInterpolator(new EaseInterpolator()).start();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    layout.removeView(movableImage);
                    Animation anim = AnimationUtils.loadAnimation(AbstractActivity.this, R.anim.bounce);
                    ElasticInterpolator interpolator = new ElasticInterpolator(0.1, 10.0);
                    anim.setDuration(1200);
                    anim.setInterpolator(interpolator);
                    imageView.startAnimation(anim);
                }
            }, 1000);
        }
    }

    /**
     * The view's layout params must be ConstraintLayout params, or the cast throws.
     */
    public final void setFullWidth(TextView textView) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) textView.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        textView.setLayoutParams(layoutParams);
    }

    public float getLastProgress() {
        return lastProgress;
    }

    public boolean isDialogShowing() {
        return dialogShowing;
    }

    /**
     * The result never drops below zero; for example, 2 bees plus -5 gives 0.
     */
    public void addBees(int addBees) {
        bees = bees + addBees;
        if (bees < 0) bees = 0;
    }

    public void addBeesChecked(int addBees) {
        // Bees are not added when the languages are similar, unless reviewAppId is 1.
        if (AppUtils.areLanguagesSimilar(this) && reviewAppId != 1)
            return;
        bees = bees + addBees;
        if (bees < 0) bees = 0;
    }

    public void addFlowers(int addFlowers) {
        flowers = flowers + addFlowers;
        if (flowers < 0) flowers = 0;
    }

    public void resetLocalCounts() {
        flowers = 0;
        bees = 0;
    }

    public float getSizeFactor() {
        return sizeFactor;
    }

    public void exitActivity() {
        finish();
    }

    /**
     * Lets the back button return a visible report item to the report list instead of leaving. It
     * returns true when at least one fragment handled it, and false for an empty fragment list.
     */
    public final boolean dismissPopupFragment() {
        boolean fragmentFound = false;
        List<Fragment> list = getSupportFragmentManager().getFragments();
        if (list.isEmpty()) {
            return false;
        }
        for (Fragment fragment : list) {
            new StringBuilder().append((fragment instanceof ReportFragment)).append(" ").append(fragment.isAdded()).append(" ").append(fragment.isHidden()).append(" ").append(fragment.isVisible()).append(" ").append(fragment.isRemoving());
            if ((fragment instanceof ReportItemFragment) && fragment.isAdded() && !fragment.isHidden() && fragment.isVisible() && !fragment.isRemoving()) {
                ((ReportItemFragment) fragment).returnToReportList();
                fragmentFound = true;
            }
        }
        return fragmentFound;
    }

    /**
     * Posts GameEvent(appType, 3), then shows the in-game menu with a snapshot of the session
     * state in the popup container. Any exception from the transaction is caught and printed, such
     * as a commit after state was saved.
     */
    public final void openMenuInGame(int appType, boolean isMenuFragment) {
        Bundle bundle = new Bundle();
        bundle.putInt("AppID", appType);
        bundle.putBoolean("animated", isMenuFragment);
        bundle.putInt("gameTypeFlag", gameType);
        bundle.putInt("GameID", gameId);
        bundle.putFloat("progress", lastProgress);
        bundle.putInt("bees", bees);
        bundle.putString("TopicTitleGame", topicTitle);
        bundle.putString("SubtopicTitleGame", subtopicTitle);

        try {
            EventBus.getDefault().post(new GameEvent(appType, 3));

            Fragment fragment = new InGamePopupFragment();
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.popup_menu_container, fragment, "menuingame")
                    .commit();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The report fragment opens only while AppUtils.isNativeLanguageRtl holds; otherwise a login
     * prompt appears. In that prompt, the negative callback finishes the activity and posts
     * NavigationEvent 18 after 1000 ms.
     */
    public final void showReportDialog(int appType, WordDetail rulesData, WordInfo wpDescription) {
        if (AppUtils.isNativeLanguageRtl(this)) {
            try {
                Bundle bundle = new Bundle();
                bundle.putInt("AppID", appType);
                bundle.putSerializable("rulesData", rulesData);
                bundle.putParcelable("wpDescription", wpDescription);

                Fragment fragment = new ReportFragment();
                fragment.setArguments(bundle);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Slide directions are mirrored for right-to-left layouts.
                transaction.setCustomAnimations((AppUtils.isRtl(this) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right),
                        (AppUtils.isRtl(this) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left));
                transaction.replace(R.id.popup_menu_container, fragment, "rapportFragment").commit();

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } else {
            SimpleDialog dialog = new SimpleDialog(this);
            dialog.showSimple(getResources().getString(R.string.go_to_login_button), getResources().getString(R.string.dialog_login_for_report_message), getResources().getString(R.string.dialog_store_login_later), getResources().getString(R.string.dialog_store_login_go_to), true);
            dialog.setCallback(new SimpleDialog.DialogCallback() {
                @Override
                public boolean onPositive() {
                    return false;
                }

                @Override
                public boolean onNegative() {
                    finish();

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getDefault().post(new NavigationEvent(18));
                        }
                    }, 1000);

                    return false;
                }
            });
        }
    }

    /**
     * Plays the ids one after another, advancing on each completion callback. Type 1 uses
     * "l_"-prefixed sounds with the speed factor or 1; other types pass the speed factor, the
     * pitch for type 2 or the volume otherwise. For example, ids [4, 7, 9] play 4, then 7, then 9,
     * and the chain stops when hintIndex reaches 3. The list must not be empty, and a later call
     * that sets other listeners ends the chain.
     */
    public SoundPlayer startWordSequence(final int type, final ArrayList<Integer> ids, final boolean isFactorActive) {
        if (hintsController == null)
            hintsController = new SoundPlayer(this);

        hintIndex = 0;
        if (type == 1) {
            hintsController.playSound(AppUtils.getLanguageId2(this), type, "l_", ids.get(0), (isFactorActive ? getSizeFactor() : 1f), 0L);
        } else {
            hintsController.play(type, ids.get(0), (isFactorActive ? getSizeFactor() : (type == 2 ? gameConfig.getPitch() : gameConfig.getVolume())));
        }
        hintsController.setListeners(new SoundPlayer.Callback() {
            @Override
            public boolean onCompletion2(int id) {
                hintIndex++;
                if (hintIndex < ids.size()) {
                    if (type == 1) {
                        hintsController.playSound(AppUtils.getLanguageId2(AbstractActivity.this), type, "l_", ids.get(hintIndex), (isFactorActive ? getSizeFactor() : 1f), 0L);
                    } else {
                        hintsController.play(type, ids.get(hintIndex), (isFactorActive ? getSizeFactor() : (type == 2 ? gameConfig.getPitch() : gameConfig.getVolume())));
                    }
                }
                return false;
            }

            @Override
            public boolean onPrepared2(int id) {
                return false;
            }

            @Override
            public boolean onError(int id) {
                return false;
            }
        });
        return hintsController;
    }

    public void setDialogShowing(boolean show) {
        dialogShowing = show;
    }

    /**
     * Plays letter sound letterId with the "l_" prefix and without the speed factor.
     */
    public SoundPlayer playLetterAnimation(int letterId, long delay) {
        return playAnimation(1, "l_", letterId, false, delay);
    }

    public SoundPlayer playWordAnimation(int wordId, long delay) {
        return playAnimation(1, "w_", wordId, false, delay);
    }

    /**
     * Uses an explicit language id and no prefix. In hands-free mode the given delay is replaced
     * by the configured delay plus 1 ms.
     */
    public SoundPlayer startSingleAnimation(final int type, final int languageId, final int id, final boolean isFactorActive, long delay) {
        if (hintsController == null)
            hintsController = new SoundPlayer(this);

        hintsController.setListeners(new SoundPlayer.Callback() {
            @Override
            public boolean onCompletion2(int id) {
                setDialogShowing(false);
                return false;
            }

            @Override
            public boolean onPrepared2(int id) {
                setDialogShowing(true);
                return false;
            }

            @Override
            public boolean onError(int id) {
                setDialogShowing(false);
                return false;
            }
        });
        // While paused and not in hands-free mode, the player is returned without starting
        // anything.
        if (!paused || handsFreeMode) {
            long newDelay = delay;
            if (handsFreeMode) {
                newDelay = AppUtils.getDelayMillis(this) + 1;
            }
            hintsController.playSound(languageId, type, null, id, (isFactorActive ? getSizeFactor() : (type == 2 ? gameConfig.getPitch() : gameConfig.getVolume())), newDelay);
        }
        return hintsController;
    }

    public SoundPlayer playHintAnimationById(int type, int soundId, boolean isFactorActive, long delay) {
        return playAnimation(type, null, soundId, isFactorActive, delay);
    }

    public SoundPlayer playRecordAnimation(int recordId, boolean isFactorActive, long delay) {
        return playAnimation(1, "r_", recordId, isFactorActive, delay);
    }

    /**
     * Shared implementation for the prefixed play helpers. The last playSound argument is
     * sizeFactor when isFactorActive is set, the pitch for type 2, and the volume otherwise.
     */
    public SoundPlayer playAnimation(int type, String prefix, int id, boolean isFactorActive, long delay) {
        if (hintsController == null)
            hintsController = new SoundPlayer(this);

        hintsController.setListeners(new SoundPlayer.Callback() {
            @Override
            public boolean onCompletion2(int id) {
                setDialogShowing(false);
                return false;
            }

            @Override
            public boolean onPrepared2(int id) {
                setDialogShowing(true);
                return false;
            }

            @Override
            public boolean onError(int id) {
                setDialogShowing(false);
                return false;
            }
        });
        if (!paused || handsFreeMode) {
            hintsController.playSound(AppUtils.getLanguageId2(this), type, prefix, id, (isFactorActive ? getSizeFactor() : (type == 2 ? gameConfig.getPitch() : gameConfig.getVolume())), delay);
        }

        return hintsController;
    }

    public void stopHintAnimation(int type) {
        // Plays the feedback sound for the given type, and only when the sound-effects setting is
        // 1.
        if (gameConfig.getSoundEffects() == 1) {
            if (hintsController == null)
                hintsController = new SoundPlayer(this);

            hintsController.playFeedback(type);
        }
    }

    public void showRulesDialog(int wordPhraseId, WordDetail rulesData) {
        showReportDialog(wordPhraseId, rulesData, null);
    }

    public void showWpDescription(int wordPhraseId, WordInfo wpDescription) {
        showReportDialog(wordPhraseId, null, wpDescription);
    }

    /**
     * Releases the players if one exists and always clears dialogShowing.
     */
    public void stopHints() {
        if (hintsController != null)
            hintsController.releasePlayers();
        setDialogShowing(false);
    }

    public void setVocabulary(boolean vocProgress) {
        this.vocabularyPlaying = vocProgress;
        // Also persisted, so the hands-free play state is readable outside this activity.
        AppPreferences.setHandsFreePlayState(this, vocProgress);
    }

    public boolean isVocabularyPlaying() {
        return vocabularyPlaying;
    }

    /**
     * The vocabulary cards pause their autoplay while a popup (the in-game menu) covers them.
     */
    public void setVocabularyPaused(boolean paused) {
        this.vocabularyPaused = paused;
    }

    public boolean isVocabularyPaused() {
        return vocabularyPaused;
    }

    /**
     * Alias of isVocabularyPaused that reads the same field.
     */
    public boolean isVocabularPause() {
        return vocabularyPaused;
    }

    public void setVocabularPause(boolean paused) {
        this.vocabularyPaused = paused;
    }

    public boolean isVocabularPlayngState() {
        return vocabularyPlaying;
    }

    @Override
    public void onDestroy() {
        stopHints();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // In hands-free mode sound keeps playing after the activity pauses; paused is set either
        // way.
        if (!handsFreeMode) {
            stopHints();
        }

        paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        // pauseTime changes only in onSaveInstanceState, so this compares the current network time
        // with the last saved moment.
        if (!handsFreeMode && (AppUtils.getNetworkTime() - pauseTime) < 300) {
            stopHints();
        }

        paused = false;
        super.onResume();
    }

    /**
     * The value is scaled to the bar's 0–1000 range. For example, lastProgress 0.25 and value 0.5
     * with animation animate from 250 to 500 over 1000 ms. Values above 1 leave the bar untouched
     * but are still stored, and negative values are set without animation. The gameType parameter,
     * not the field, picks the drawable.
     */
    public void updateProgressBar(final int gameType, boolean isNeedUseAnim, float value) {
        gameProgress = findViewById(R.id.game_progress);
        if (gameProgress != null) {
            gameProgress.setProgressDrawable(ContextCompat.getDrawable(this, (gameType == 1 ? R.drawable.game_progress_drawable_alphabet : R.drawable.game_progress_drawable)));

            if (value <= 1) {
                if (value >= 0 && isNeedUseAnim) {
                    ProgressAnimation progressAnim = new ProgressAnimation(gameProgress, lastProgress * 1000, value * 1000);
                    progressAnim.setDuration(1000);
                    progressAnim.setInterpolator(new AccelerateDecelerateInterpolator());
                    gameProgress.startAnimation(progressAnim);
                } else {
                    // The two-argument setProgress is available from API 24; false applies the
                    // value without the bar's own animation.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        gameProgress.setProgress((int) (value * 1000), false);
                    } else {
                        gameProgress.setProgress((int) (value * 1000));
                    }
                }
            }
        }

        lastProgress = value;

        // Posts NavigationEvent(24) only when progress reaches exactly 1 and a review prompt is
        // due.
        if (value == 1 && AppPreferences.isNeedShowGoogleReview(this)) {
            EventBus.getDefault().post(new NavigationEvent(24));
        }
    }

    /**
     * Stores the rate, persists it in the game settings and logs it rounded to two decimals under
     * "sr".
     */
    public void setSizeFactor(float sizeFactor) {
        this.sizeFactor = sizeFactor;
        gameConfig.setSpeedRate(this, sizeFactor);
        new Tracker().logValue(this, "sr", AppUtils.roundFloat(sizeFactor, 2));
    }

    public void setHandsFreeMode(boolean handsFree) {
        this.handsFreeMode = handsFree;
    }

    /**
     * lastTitle is updated only when the title view exists.
     */
    public void setTitle(String title, boolean isAnimate) {
        if (titleText != null) {
            if (isAnimate) {
                AppUtils.changeTextAnimated(titleText, title, 200);
            } else {
                titleText.setText(title);
            }
            lastTitle = title;
        }
    }

    /**
     * Slides the current toolbar up by its height over 500 ms when animation is allowed, then
     * posts a ToolbarSetupTask to rebuild it. The delay is 400 ms when animation is requested, 10
     * ms otherwise, and 0 when the container is empty. If animation is requested but app
     * animations are off, the delay stays 400 ms and no slide runs.
     */
    public void updateToolbar(final int reviewAppId, final int game, final String currentGameTitle, boolean animateToolBar) {
        boolean isAnimationsEnabled = AppPreferences.isAppAnimationsEnabled(this);

        long toolbarDelay = 400;
        if (!animateToolBar) {
            toolbarDelay = 10;
        }
        animateToolBar = isAnimationsEnabled && animateToolBar;//boolean value could be true only if animations are enabled
        if (toolbarContainer != null && toolbarContainer.getChildCount() == 0)
            toolbarDelay = 0;

        new StringBuilder().append(game).append(" ").append(currentGameTitle);

        if (animateToolBar && toolbarContainer != null) {
            TranslateAnimation toolbarAnimation = new TranslateAnimation(
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, 0f,
                    Animation.ABSOLUTE, -toolbarContainer.getMeasuredHeight());
            toolbarAnimation.setDuration(500);
            toolbarAnimation.setFillAfter(false);
            toolbarContainer.startAnimation(toolbarAnimation);
        }

        // The title animates only when it differs from the last one, ignoring case, and the
        // toolbar is animating.
        setTitle(currentGameTitle, currentGameTitle != null && lastTitle != null && !lastTitle.equalsIgnoreCase(currentGameTitle) && animateToolBar);
        lastTitle = currentGameTitle;

        new Handler().postDelayed(new ToolbarSetupTask(this, game, currentGameTitle, reviewAppId, animateToolBar), toolbarDelay);
    }

    /**
     * Picks the bee animation from the progress. The animated path waits for layout and hands the
     * animation to EndGameLayoutListener. While the end-game info count is below 3, it also adds a
     * bottom-aligned info panel, which EndGameAnimatorListener later removes. The other path shows
     * the views at once and freezes the animation on a fixed frame; firstView must not be null.
     */
    public void showEndGameAnimation(RelativeLayout layout, LottieAnimationView animationView, float progress, boolean animated, EndGameCircleStar star, View firstView, View secondView, View thirdView) {
        if (animationView != null) {
            String animationFile = AppUtils.getBeeAnimationFile(progress);
            animationView.setAnimation(animationFile);
            if (animated && AppPreferences.isAppAnimationsEnabled(this)) {
                if (AppPreferences.getEndGameInfoCount(this) < 3) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null) {
                        RelativeLayout dialogLayout = new RelativeLayout(this);
                        dialogLayout.setId(R.id.fullScreenDialog);
                        layout.addView(dialogLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dialogLayout.getLayoutParams();
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        dialogLayout.setLayoutParams(layoutParams);
                        inflater.inflate(R.layout.end_game_info_dialog, dialogLayout, true);
                    }
                }
                int orientation = getResources().getConfiguration().orientation;
                // Hidden until the full-screen copy has moved into its place.
                animationView.setVisibility(View.INVISIBLE);
                layout.getViewTreeObserver().addOnGlobalLayoutListener(new EndGameLayoutListener(this, layout, animationView, orientation, animationFile, star, firstView, secondView, thirdView));
            } else {
                firstView.setVisibility(View.VISIBLE);
                if (secondView != null)
                    secondView.setVisibility(View.VISIBLE);
                if (thirdView != null)
                    thirdView.setVisibility(View.VISIBLE);
                animationView.setVisibility(View.VISIBLE);
                animationView.pauseAnimation();
                // show the final frame of the chosen bee animation
                switch (animationFile) {
                    case "bee_3v2.json":
                        animationView.setFrame(84);
                        break;
                    case "bee_1v2.json":
                        animationView.setFrame(30);
                        break;
                    case "bee_4v2.json":
                    case "bee_5v2.json":
                        animationView.setFrame(68);
                        break;
                    case "bee_2v2.json":
                        animationView.setFrame(60);
                        break;
                    // Other animation files keep their current frame.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Mode 2 shows the premium ad pager in the popup container, committed even after state was
     * saved. Mode 0 records the game exit and finishes. getPremiumAdMode returns no other value.
     */
    public void showPremiumAdOrFinish() {
        int mode = getPremiumAdMode();
        if (mode != 0) {
            if (mode == 2) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations((AppUtils.isRtl(this) ? R.animator.slide_in_from_left : R.animator.slide_in_from_right),
                        (AppUtils.isRtl(this) ? R.animator.slide_out_to_right : R.animator.slide_out_to_left));
                Fragment fragment = new PremiumAdPagerFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("openFromAd", 2);
                fragment.setArguments(bundle);
                transaction.replace(R.id.popup_menu_container, fragment, "premiumAdFragment").commitAllowingStateLoss();
            }
        } else {
            AppPreferences.onGameExit(this);
            finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the same keys that onCreate reads back.
        super.onSaveInstanceState(outState);

        outState.putString("lastTitle", lastTitle);
        outState.putInt("localBees", bees);
        outState.putInt("localFlowers", flowers);
        outState.putFloat("lastProgress", lastProgress);
        outState.putBoolean("hintsByDialogState", hintsByDialog);
        // The dialog state is saved only while the buy-hints dialog is open.
        if (hintsByDialog && hintsDialog != null)
            outState.putInt("hintsByDialogStateInt", hintsDialog.getState());
        outState.putInt("GameID", gameId);
        outState.putInt("CircleGameID", circleGameId);
        // The current network time is saved as the pause time that onResume compares against.
        outState.putLong("onPauseTime", AppUtils.getNetworkTime());
        outState.putBoolean("adIsShowing", adShowing);
        outState.putBoolean("VocabularPlayngState", vocabularyPlaying);
        outState.putBoolean("VocabularPause", vocabularyPaused);
        outState.putBoolean("HandsFreeMode", handsFreeMode);
    }

    /**
     * The sign-in UI callbacks need no action on game screens.
     */
    @Override
    public void onSignOutUi() {
    }

    @Override
    public void onSignInResult(String phoneNumber) {
    }

    @Override
    public void refreshSignInUi() {
    }

    @Override
    public void onBackPressed() {
        // A popup that handles back consumes the press.
        if (!dismissPopupFragment())
            super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        new StringBuilder().append(requestCode).append(" ");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 10 opens the share dialog once granted. Codes of 1000 or more post a
        // PlayRequestEvent with the code minus 1000; for example, 1003 gives 3. Any other code
        // posts UiEvent(4, code) once granted.
        if (requestCode == 10) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ShareDialog().showShare(getSupportFragmentManager());
            }
        } else if (requestCode >= 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new PlayRequestEvent(1, requestCode - 1000));
            }
        } else {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                EventBus.getDefault().post(new UiEvent(4, requestCode));
            } else {
                // After a permanent denial of audio recording, the first time only records the
                // denial and later times offer the settings dialog.
                // shouldShowRequestPermissionRationale returns false in that state.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    if (!AppPreferences.isAudioSpeechDenied(this)) {
                        AppPreferences.setAudioSpeechDenied(this);
                    } else {
                        SimpleDialog dialog = new SimpleDialog(this);
                        dialog.showSimple(getResources().getString(R.string.a_d_d_t), getResources().getString(R.string.a_d_d_m), getResources().getString(R.string.a_d_d_b1), getResources().getString(R.string.a_d_d_b2), false);
                        dialog.setCallback(new SimpleDialog.DialogCallback() {
                            @Override
                            public boolean onPositive() {
                                // Opens this app's details page in system settings.
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                return false;
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        new StringBuilder().append(newConfig.orientation).append(" ");
        // Reapplies the locale for the current language index before the base class handles the
        // change.
        AppUtils.applyLocale(this, AppUtils.getCurrentIndex(this));
        super.onConfigurationChanged(newConfig);
    }

    public boolean isPremiumEligible() {
        new StringBuilder().append(gameId).append(" ");
        // True only for games 24, 117, 109, 34 and 23, when the intro may start and
        // getPremiumAdMode is non-zero.
        return (gameId == 24 || gameId == 117 || gameId == 109 || gameId == 34 || gameId == 23) && SubscriptionManager.getInstance(this).canStartIntro() && getPremiumAdMode() != 0;
    }
}
