/*
 * Decides when each of the app's informational popups may appear, and keeps at most one of them
 * registered as the active popup at a time. Each show method checks its own conditions, then
 * builds the dialog, shows it, stores it in its field and stores a dismiss hook in activePopup.
 * Most of them first go through canShowPopup, which refuses while activePopup is set or while the
 * dialog-priority preference is on. The dialog's own callbacks set both references back to null,
 * which reopens the gate for the next popup. dismissActivePopup runs the stored hook; the hooks
 * defined in this class and in SimpleDialog close the window and, where the conditions still hold,
 * draw the same popup again. Several prompts write a preference before showing so that they appear
 * only once per cycle or session.
 */
package app.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;

import com.norvotix.activities.MainActivity;
import com.norvotix.french6000.R;

import app.challenge.ChallengeCompletedDialog;
import app.challenge.ChallengeDashboardDialog;
import app.challenge.ChallengePopupDialog;
import app.challenge.ChallengeProgressManager;
import app.challenge.InstructionDialog;
import app.challenge.ShareDialog;
import app.dashboard3.BaseSignInActivity;
import app.events.DownloadEvent;
import app.model3.TransferTask;
import app.model4.NavigationEvent;
import model.LevelInfo;
import app.notifications.OfferController;
import app.progress.BeeEarnings;
import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import app.tutorial.SceneHintController;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ConfigFactory;
import app.util.ReferralManager;

public class MainPopupManager {

    /**
     * Dismiss hook of the popup now on screen. While it is non-null, canShowPopup blocks every
     * prompt that goes through it. Show methods assign it right after showing, and the dialog's
     * callback sets it back to null.
     */
    public DismissListener activePopup;
    /**
     * Each dialog field below holds the instance being shown until its own callback sets it to
     * null; hasOpenPopup reads all fifteen of them.
     */
    public RegisterDialog referBonusDialog;
    public SimpleDialog loginDialog;
    public HotOfferDialog rewardDialog;
    public InfoDialog errorDialog;
    public ReferredDialog promoDialog;
    public UsersReferredDialog dailyDialog;
    public ShareEarnDialog trialDialog;
    public LevelUpDialog statsDialog;
    public LevelWarningDialog tutorialDialog;
    public PlacementReadyDialog levelDialog;
    public RateAppDialog noticeDialog;
    public ChallengeDashboardDialog challengeDialog;
    public ChallengePopupDialog challengeResultDialog;
    public InstructionDialog ratingDialog;
    public ChallengeCompletedDialog streakDialog;

    /**
     * Used as the LevelWarningDialog callback; it releases the gate and the tutorial dialog
     * reference together.
     */
    private void clearActivePopup() {
        activePopup = null;
        tutorialDialog = null;
    }

    /**
     * Shows RegisterDialog once at least one full day has passed since the stored first-open time,
     * measured against network time. With clear true nothing is shown, and -1 is passed to the
     * preference unless the stored value already is -1. The callbacks also pass -1, and a stored
     * -1 fails the time > 0 test below.
     */
    public void showReferBonus(final Context context, boolean clear) {
        if (canShowPopup(context)) {
            long time = AppPreferences.getFirstOpenTimestamp(context);
            if (!clear) {
                if (time > 0) {
                    long currentTime = AppUtils.getNetworkTime();
                    // Whole days come from truncating division by 86,400,000 ms. A gap of
                    // 100,000,000 ms gives 1 and shows the dialog; 80,000,000 ms gives 0 and shows
                    // nothing. The day constant fits in int, and the difference stays long until
                    // the cast.
                    int days = (int) ((currentTime - time) / (1000 * 60 * 60 * 24));

                    if (days >= 1) {
                        referBonusDialog = new RegisterDialog(context);
                        referBonusDialog.showDialog(true);
                        activePopup = referBonusDialog.createCallback();
                        referBonusDialog.setCallback(new RegisterDialog.RegisterCallback() {
                            @Override
                            public boolean onFinished() {
                                // Only onFinished releases the gate and the field. The button
                                // callbacks just pass -1, and onPositive also clears the course
                                // fragments when the host is MainActivity.
                                activePopup = null;
                                referBonusDialog = null;
                                AppPreferences.setFirstOpenTimestampIfUnset(context, -1);
                                return false;
                            }

                            @Override
                            public boolean onPositive() {
                                AppPreferences.setFirstOpenTimestampIfUnset(context, -1);
                                if (context instanceof MainActivity) {
                                    ((MainActivity) context).clearCoursesFragments(true);
                                }
                                return false;
                            }

                            @Override
                            public boolean onNegative() {
                                AppPreferences.setFirstOpenTimestampIfUnset(context, -1);
                                return false;
                            }
                        });
                    }
                }
            } else if (time != -1) {
                AppPreferences.setFirstOpenTimestampIfUnset(context, -1);
            }
        }
    }

    /**
     * Offers sign-in to claim the referral bonus when referral is available and the user is signed
     * out. It does not consult canShowPopup and overwrites activePopup with its own hook. The
     * context must be a BaseSignInActivity, or the cast throws ClassCastException.
     */
    public void showReferLoginPrompt(final Context context) {
        if (new ReferralManager().isReferAvailable(context) && !((BaseSignInActivity) context).isUserSignedIn()) {
            String bonus = new ConfigFactory().getReferBonus(context);
            loginDialog = new SimpleDialog(context);
            // Both string formats receive the bonus value. In SimpleDialog the left button calls
            // onPositive and the right one calls onNegative. So the left "no" button lands in
            // onPositive and the right "login" button in onNegative, and cancelOk true also sends
            // a back-press cancel to onPositive.
            loginDialog.showWithImage(
                    context.getResources().getString(R.string.dialog_refer_login_title, bonus),
                    context.getResources().getString(R.string.dialog_refer_login_message, bonus),
                    context.getResources().getString(R.string.dialog_refer_login_button_no),
                    context.getResources().getString(R.string.dialog_refer_login_button_login),
                    true, R.drawable.ic_refer_login);
            activePopup = loginDialog.createCallback();
            loginDialog.setCallback(new SimpleDialog.DialogCallback() {
                @Override
                public boolean onPositive() {
                    activePopup = null;
                    loginDialog = null;
                    return false;
                }

                @Override
                public boolean onNegative() {
                    activePopup = null;
                    loginDialog = null;
                    // The login path posts NavigationEvent 18 for a subscriber to act on, after
                    // releasing the references.
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(18));
                    return false;
                }
            });
        }
    }

    /**
     * Runs only for users that isEligibleForPopup accepts. When OfferController reports that it
     * prompted an offer, it posts NavigationEvent 3 and passes -1 for the SCENE_POINT tutorial
     * count. No dialog field or activePopup is set here.
     */
    public void showRewardIfEligible(final Context context) {
        if (isEligibleForPopup(context)) {
            OfferController manager = new OfferController(context);

            if (manager.checkAndPromptOffer()) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(3));
                AppPreferences.incrementTutorialCount(context, SceneHintController.SCENE_POINT, -1);
            }
        }
    }

    /**
     * Has two branches. A signed-in user who has not yet been informed gets ReferredDialog, if the
     * gate is open. Every other user gets an error dialog when a referral error code is stored.
     * The context must be a BaseSignInActivity.
     */
    public void showReferError(final Context context) {
        ReferralManager manager = new ReferralManager();
        if (manager.isNotInformed(context) && ((BaseSignInActivity) context).isUserSignedIn()) {
            if (canShowPopup(context)) {
                promoDialog = new ReferredDialog(context);
                promoDialog.showDialog(true);
                activePopup = promoDialog.createCallback();
                promoDialog.setCallback(new ReferredDialog.ReferredCallback() {
                    @Override
                    public void onAction() {
                        activePopup = null;
                        promoDialog = null;
                    }
                });
            }

        } else {
            int code = manager.getErrorCode(context);
            String message = null;
            if ((code != -1) && canShowPopup(context)) {
                // The referred status is recorded before the code is mapped. An unmapped code such
                // as 3 therefore marks the referral as handled yet shows nothing; only 2, 4 and 5
                // produce a message.
                manager.setReferredStatus(context);
                Resources res = context.getResources();
                String title = res.getString(R.string.dialog_refer_error_title);

                switch (code) {
                    case 2:
                        message = res.getString(R.string.dialog_refer_error_2);
                        break;
                    case 4:
                        message = res.getString(R.string.dialog_refer_error_4);
                        break;
                    case 5:
                        message = res.getString(R.string.dialog_refer_error_5);
                        break;
                }

                if (message != null) {
                    errorDialog = new InfoDialog();
                    errorDialog.showInfo(context, title, message);
                    // The retry listener becomes the gate's hook, and the DismissListener set
                    // below clears it when the info dialog closes.
                    activePopup = errorDialog.createRetryListener();
                    errorDialog.setListener(new InfoDialog.DismissListener() {
                        @Override
                        public void onDismiss() {
                            activePopup = null;
                            errorDialog = null;
                        }
                    });
                }

            }
        }
    }


    public void showDailyGift(final Context context) {
        int referred = AppPreferences.getReferredCount(context);

        // A referred count of 0 or less shows nothing; any positive count shows the dialog
        // whenever the gate is open.
        if ((referred > 0) && canShowPopup(context)) {
            dailyDialog = new UsersReferredDialog(context);
            dailyDialog.showDialog(true);
            activePopup = dailyDialog.createCallback();
            dailyDialog.setCallback(new UsersReferredDialog.UsersReferredCallback() {
                @Override
                public void onAction() {
                    activePopup = null;
                    dailyDialog = null;
                }
            });
        }
    }

    /**
     * Schedules HotOfferDialog for eligible users with at least 50 bees whose current offer type
     * is 7, but only while the hot-offer flag is set. The flag is cleared before scheduling, so a
     * second call during the delay does not queue another dialog. This method does not consult
     * canShowPopup.
     */
    public void showLevelUpPrompt(final Context context, final boolean delay) {
        if (isEligibleForPopup(context)) {

            AppUtils.getNetworkTime();
            BeeEarnings earnings = new BeeEarnings();
            int bees = earnings.getTotalBees(context);
            OfferController controller = new OfferController(context);

            if (bees >= 50 && controller.getCurrentOfferType() == 7) {

                if (AppPreferences.isHotOfferState(context)) {
                    AppPreferences.setHotOfferState(context, false);
                    long duration = 0;
                    if (delay) {
                        // With delay true the dialog waits 1500 ms. With delay false it is posted
                        // with 0 ms, so it still runs after the current message finishes rather
                        // than inline.
                        duration = 1500;
                    }
                    // new Handler() binds to the calling thread's Looper, so this must be called
                    // from a thread that has one.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            rewardDialog = new HotOfferDialog(context);
                            rewardDialog.setListener(new HotOfferDialog.HotOfferListener() {
                                @Override
                                public boolean onAction() {
                                    activePopup = null;
                                    rewardDialog = null;
                                    return false;
                                }
                            });

                            // The listener is attached before showOffer. activePopup is assigned
                            // only when the runnable runs, so the gate stays open during the
                            // delay.
                            rewardDialog.showOffer(delay);
                            activePopup = rewardDialog.createRetryListener();
                        }
                    }, duration);
                }
            }
        }
    }

    /**
     * Returns false for subscription task kinds 5 and 4, and for kind 1 once its state reaches 12;
     * every other task is eligible. For example, kind 1 with state 11 passes, kind 1 with state 12
     * is refused, and kind 2 passes whatever its state. refreshStatus is called on every check,
     * for the current language id.
     */
    public final boolean isEligibleForPopup(Context context) {
        SubscriptionManager manager = SubscriptionManager.getInstance(context);
        int languageId = AppUtils.getLanguageId2(context);
        TransferTask task = manager.refreshStatus(languageId);
        return !(task.getKind() == 5 ||
                (task.getKind() == 1 && task.getState() >= 12) ||
                task.getKind() == 4);
    }

    /**
     * Runs the current hook without clearing activePopup. For the hooks defined in this class and
     * in SimpleDialog, the popup is closed and drawn again rather than discarded. It does nothing
     * when no popup is registered.
     */
    public void dismissActivePopup() {
        if (activePopup != null) {
            activePopup.onDismiss();
        }
    }

    /**
     * Shows the challenge-completed dialog whenever a non-null context has the challenge alphabet;
     * there is no canShowPopup check. Share opens ShareDialog only when the host is MainActivity,
     * while later just releases the references.
     */
    public void showStreakPrompt(final Context context) {
        if (context != null && AppUtils.hasChallengeAlphabet(context)) {
            streakDialog = new ChallengeCompletedDialog(context);
            streakDialog.showDialog();
            activePopup = streakDialog.createDismissCallback();
            streakDialog.setListener(new ChallengeCompletedDialog.ChallengeDialogListener() {
                @Override
                public void onLater() {
                    activePopup = null;
                    streakDialog = null;
                }

                @Override
                public void onShare() {
                    activePopup = null;
                    streakDialog = null;
                    if (context instanceof MainActivity) {
                        new ShareDialog().showShare(((MainActivity) context).getSupportFragmentManager());
                    }
                }
            });
        }
    }

    /**
     * Shows InstructionDialog in mode 1, and the cast requires a MainActivity. onPlay opens the
     * game activity after releasing the references.
     */
    public void showRatingPrompt(final Context context) {
        if (context != null && AppUtils.hasChallengeAlphabet(context)) {
            ratingDialog = new InstructionDialog();
            ratingDialog.showWithMode(((MainActivity) context).getSupportFragmentManager(), 1);
            ratingDialog.setInstructionListener(new InstructionDialog.InstructionListener() {
                @Override
                public void onClose() {
                    activePopup = null;
                    ratingDialog = null;
                }

                @Override
                public void onPlay() {
                    activePopup = null;
                    ratingDialog = null;
                    ((MainActivity) context).openGameActivity();

                }
            });

            // This hook removes the dialog only if it is still added, then calls showRatingPrompt
            // again, which builds a fresh dialog and replaces activePopup. That path skips
            // canShowPopup, so the rebuild happens whenever the challenge alphabet is still
            // present.
            activePopup = new DismissListener() {
                @Override
                public void onDismiss() {
                    if ((ratingDialog != null) && ratingDialog.isAdded()) {
                        ratingDialog.dismiss();
                    }
                    ratingDialog = null;
                    showRatingPrompt(context);

                }
            };
        }
    }

    /**
     * checkMode selects which challenge popup may appear once the next challenge delay is 0. Mode
     * 1 shows the dashboard while preference flag 1 is set. Mode 2 shows the smaller popup only
     * when flag 1 is off and flag 2 is on, in a MainActivity whose views already include the one
     * tagged challengeBtn_1. Any other mode shows nothing.
     */
    public void showChallengePrompt(final Context context, final int checkMode) {
        if (canShowPopup(context) && AppUtils.hasChallengeAlphabet(context)) {
            boolean isReady = new ChallengeProgressManager().getNextChallengeDelay(context) == 0;

            if (isReady) {
                if (checkMode == 1 && AppPreferences.shouldShowChallengeDialog(context, 1)) {
                    challengeDialog = new ChallengeDashboardDialog();
                    challengeDialog.setListener(new ChallengeDashboardDialog.DashboardListener() {
                        @Override
                        public void onComplete() {
                            activePopup = null;
                            challengeDialog = null;
                        }

                        @Override
                        public void onPlay() {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(34));
                            activePopup = null;
                            challengeDialog = null;
                        }

                        @Override
                        public void onDismiss() {
                            activePopup = null;
                            challengeDialog = null;
                        }
                    });
                    // The listener is attached before showNow, so no callback is missed once the
                    // dialog is on screen.
                    challengeDialog.showNow(((MainActivity) context).getSupportFragmentManager(), null);
                    activePopup = new DismissListener() {
                        @Override
                        public void onDismiss() {
                            if ((challengeDialog != null) && challengeDialog.isAdded()) {
                                challengeDialog.dismiss();
                            }
                            // activePopup is cleared before the recursive call because
                            // canShowPopup refuses while it is set; without this the dismissed
                            // dashboard would not come back. If the challenge is no longer ready
                            // or flag 1 is off, the popup stays closed.
                            activePopup = null;
                            showChallengePrompt(context, checkMode);
                        }
                    };

                } else if (checkMode == 2 && !AppPreferences.shouldShowChallengeDialog(context, 1) &&
                        AppPreferences.shouldShowChallengeDialog(context, 2) && context instanceof MainActivity) {

                    MainActivity activity = (MainActivity) context;
                    // Proceeds only when the view tagged challengeBtn_1 is in the window's view
                    // tree. DownloadEvent(2, 106) is posted before the popup is built.
                    if (activity.getWindow().getDecorView().findViewWithTag("challengeBtn_1") != null) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new DownloadEvent(2, 106));
                        challengeResultDialog = new ChallengePopupDialog();
                        challengeResultDialog.setListener(new ChallengePopupDialog.PopupListener() {
                            @Override
                            public void onClose() {
                                activePopup = null;
                                challengeResultDialog = null;
                                // Closing or playing sets flag 2 off, so later mode 2 calls no
                                // longer pass the check above.
                                AppPreferences.setChallengeDialogState(context, 2, false);
                            }

                            @Override
                            public void onPlayNow() {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(34));
                                activePopup = null;
                                challengeResultDialog = null;
                                AppPreferences.setChallengeDialogState(context, 2, false);
                            }
                        });
                        challengeResultDialog.showNow(activity.getSupportFragmentManager(), null);
                        activePopup = new DismissListener() {
                            @Override
                            public void onDismiss() {
                                if ((challengeResultDialog != null) && challengeResultDialog.isAdded()) {
                                    challengeResultDialog.dismiss();
                                }
                                activePopup = null;
                                showChallengePrompt(context, checkMode);
                            }
                        };
                    }
                }
            }
        }
    }

    /**
     * Warns subscribers who have completed neither level group 2 nor group 3, at most once per
     * session. Both the show flag and the session flag must be set, and the session flag is
     * cleared before the dialog is shown. The whole method is skipped when a review module is
     * present.
     */
    public void showTutorialPrompt(final Context context) {
        if (canShowPopup(context) && !AppUtils.hasReviewModule()) {
            int languageId = AppUtils.getLanguageId2(context);
            SubscriptionManager manager = SubscriptionManager.getInstance(context);
            boolean isPurchased = manager.isSubscribedTo(languageId);
            if ((AppPreferences.isLevelWarningShow(context)) &&
                    (AppPreferences.isLevelWarningSession(context))) {
                LevelStates levelState = new LevelStates(context);
                boolean isFinishedBeginner = levelState.hasCompletedLevels(2);
                boolean isFinishedAdvanced = levelState.hasCompletedLevels(3);
                if (isPurchased && (!isFinishedBeginner) && (!isFinishedAdvanced)) {
                    AppPreferences.clearLevelWarningSession(context);
                    tutorialDialog = new LevelWarningDialog(context);
                    tutorialDialog.show(true);
                    activePopup = tutorialDialog.getDismissCallback();
                    // The lambda goes through clearActivePopup, which resets tutorialDialog
                    // together with the gate.
                    tutorialDialog.setCallback(() -> clearActivePopup());

                }
            }
        }
    }

    /**
     * Returns true only when RateAppDialog was actually shown. The rate level is derived from the
     * bees earned in the current language. A level of 0 or less shows nothing, and a positive
     * level shows only if the preference has not recorded it as shown.
     */
    public boolean showRateAppPrompt(final Context context) {
        if (canShowPopup(context) && !AppPreferences.isRateAppState(context)) {
            int rateLevel = AppUtils.getRateLevel(new BeeEarnings().getLanguageBees(context, AppUtils.getLanguageId2(context)));
            if (rateLevel > 0 && !AppPreferences.isRateAppShownForLevel(context, rateLevel)) {
                noticeDialog = new RateAppDialog(context);
                noticeDialog.showDialog(true);
                activePopup = noticeDialog.createCallback();
                noticeDialog.setCallback(new RateAppDialog.RateAppCallback() {
                    @Override
                    public void onAction() {
                        activePopup = null;
                        noticeDialog = null;
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the default category 2 level for the current language and checks its status against
     * the placement level stored in preferences. PlacementReadyDialog appears only when
     * getLevelStatus returns 2, and the stored level is set to -1 before showing. A null category
     * shows nothing. Any exception thrown during the lookup or the showing is caught and ends the
     * method with no dialog.
     */
    public void showRewardDialog(final Context context) {
        if (canShowPopup(context)) {
            int passedLevel = AppPreferences.getPlacementLevelReady(context);
            int languageId = AppUtils.getLanguageId2(context);
            LevelStates levelStates = new LevelStates(context);
            LevelInfo infoLevel = AppUtils.getDefaultCategory(context, 2, languageId);
            if (infoLevel != null) {
                try {
                    int levelId = infoLevel.getLevelId();
                    int levelStusNext = levelStates.getLevelStatus(languageId, 2, levelId, passedLevel, SubscriptionManager.getInstance(context).isSubscribedTo(languageId));

                    if (levelStusNext == 2) {
                        AppPreferences.setPlacementLevelReady(context, -1);

                        levelDialog = new PlacementReadyDialog(context);
                        levelDialog.show(true);
                        activePopup = levelDialog.getDismissCallback();
                        levelDialog.setCallback(new PlacementReadyDialog.Callback() {
                            @Override
                            public void onAction() {
                                activePopup = null;
                                levelDialog = null;
                            }
                        });

                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Shows LevelUpDialog with the level differences for groups 1, 2 and 3 when user levels are
     * available and at least one difference is positive. For example, 0, 2, 0 shows the dialog and
     * 0, 0, 0 does not.
     */
    public void showStatsPrompt(final Context context) {
        if (canShowPopup(context) && AppPreferences.isUserLevelsAvailable(context)) {
            int alphabetCount = AppUtils.getLevelDifference(context, 1);
            int wordCount = AppUtils.getLevelDifference(context, 2);
            int phraseCount = AppUtils.getLevelDifference(context, 3);

            if (alphabetCount > 0 || wordCount > 0 || phraseCount > 0) {
                statsDialog = new LevelUpDialog(context, alphabetCount, wordCount, phraseCount);
                statsDialog.show(true);
                activePopup = statsDialog.getDismissCallback();
                statsDialog.setCallback(new LevelUpDialog.Callback() {
                    @Override
                    public void onAction() {
                        activePopup = null;
                        statsDialog = null;
                    }
                });
            }
        }
    }

    /**
     * Shows the share-and-earn dialog only when status is true, a show time is stored, more than
     * 259,200,000 ms (three days) of network time have passed since then, and the cycle value is
     * not 2. The cycle is set to 2 before showing, which blocks every later call.
     */
    public void showTrialPrompt(final Context context, boolean status) {
        if (canShowPopup(context)) {
            if (AppPreferences.getShareAndEarnDialogCycle(context) != 2) {
                long time = AppPreferences.getTrialDialogShowedTime(context);

                boolean isOneMonth = false;
                // For example, a stored time 300,000,000 ms ago passes, but exactly 259,200,000 ms
                // ago does not, because the comparison is strict. A stored time of 0 or less never
                // passes.
                if (time > 0 && ((AppUtils.getNetworkTime() - time) > 259200000L)) {
                    isOneMonth = true;
                }

                if (status && isOneMonth) {
                    AppPreferences.setShareAndEarnDialogCycle(context, 2);
                    trialDialog = new ShareEarnDialog(context);
                    trialDialog.showDialog();
                    activePopup = trialDialog.createCallback();
                    trialDialog.setCallback(new ShareEarnDialog.ShareEarnCallback() {
                        @Override
                        public boolean onTopClick() {
                            activePopup = null;
                            trialDialog = null;
                            return false;
                        }

                        @Override
                        public boolean onBottomClick() {
                            activePopup = null;
                            trialDialog = null;
                            // The bottom button posts NavigationEvent 19 after releasing the
                            // references; the top button only releases them.
                            org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(19));
                            return false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Shared gate for most show methods. It needs a context, no registered popup, and the
     * dialog-priority preference off; SimpleDialog turns that preference off whenever one of its
     * dialogs is cancelled.
     */
    public final boolean canShowPopup(Context context) {
        return (context != null && activePopup == null && !AppPreferences.isDialogPriority(context));
    }

    /**
     * Checks all fifteen dialog fields rather than activePopup, and the two can differ. For
     * example, the challenge hooks set activePopup to null without touching their dialog fields.
     */
    public boolean hasOpenPopup() {
        return referBonusDialog != null ||
                loginDialog != null ||
                rewardDialog != null ||
                trialDialog != null ||
                statsDialog != null ||
                noticeDialog != null ||
                levelDialog != null ||
                promoDialog != null ||
                dailyDialog != null ||
                errorDialog != null ||
                tutorialDialog != null ||
                challengeDialog != null ||
                challengeResultDialog != null ||
                ratingDialog != null ||
                streakDialog != null;
    }
}
