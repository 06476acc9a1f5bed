/*
 * Runs the app's launch screen: it copies bundled databases in the background, shows optional
 * offer or onboarding screens, and ends by opening MainActivity. onResume starts a chain of
 * DatabasePreloadTask stages (333, then 2, then 3). Each stage advances the progress bar, and the
 * last one sets preloadDone and calls proceedToNextScreen. That method either shows an offer
 * through OfferController or starts StartupTask and moves on to the startup fragment or to
 * startDataDownload, which reaches continueAfterSetup. The launch action and any dynamic link set
 * hasOffer and pendingProductId before that point, and EventBus events route sign-in screens while
 * the activity is started.
 */
package com.norvotix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.animation.ProgressAnimation;
import app.animation.Direction;
import app.animation.EffectAnimator;
import app.animation.SlideEffect;
import app.challenge.ChallengeProgressManager;
import app.dashboard3.BaseSignInActivity;
import app.database.BaseDatabase;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.events.ActionEvent;
import app.model4.GameSettings;
import app.notifications.NotificationScheduler;
import app.notifications.NotificationScheduler2;
import app.notifications.OfferController;
import app.onboarding.AgeFragment;
import app.onboarding.OnboardingReferFragment;
import app.onboarding.OnboardingRegisterFragment;
import app.onboarding.OnboardingSignInFragment;
import app.onboarding.PasswordResetFragment;
import app.onboarding.PremiumTrialFragment;
import app.onboarding.StartUpSettingsFragment;
import app.onboarding.StartupFragment;
import app.onboarding.WelcomeFragment;
import onboarding.WhatsNewFragment;
import app.progress.SubscriptionManager;
import app.progress.UserSettings;
import app.sync.CourseSyncTask;
import app.sync.Tracker;
import app.util.AppPreferences;
import util.AppUtils;
import app.util.AssetFiles;
import app.util.BillingManager;
import app.util.DownloadManager;
import app.util.LocaleHelper;
import util.PauseTimings;
import app.util.ReferralManager;
import app.util.ScreenTracker;
import util.StartupDataTask;

import com.norvotix.french6000.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.perf.metrics.Trace;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseSignInActivity {

	public ProgressBar progressBar;
	public TextView infoText;
	public ImageView logoView, beeView;
	/**
	 * Set in onCreate, and true only when the first-startup flag is set and the user is not
	 * subscribed; it lengthens the progress animation and the offer delay, and selects the
	 * onboarding branch in proceedToNextScreen.
	 */
	public boolean firstRun;
	/**
	 * Boxed flag set to FALSE in onCreate and to TRUE only when preload stage 3 posts its result;
	 * startPreloadTask unboxes it, so it must be assigned before the first onResume.
	 */
	public Boolean preloadDone;
	/**
	 * Current link of the preload chain; each stage replaces it with the task for the next stage,
	 * onPause cancels it while running, and onResume restarts from stage 333 until preloadDone is
	 * set.
	 */
	public DatabasePreloadTask preloadTask;
	public StartupTask startupTask;
	/**
	 * Assigned at the start of onCreate; almost every method returns early when get() yields null.
	 */
	public WeakReference<Context> activityRef;
	/**
	 * Product passed to OfferController; each offer source overwrites it, so the last source that
	 * applies during launch decides which product is shown.
	 */
	public String pendingProductId;
	/**
	 * When true, proceedToNextScreen defers to showDialogOrContinue instead of starting setup;
	 * showDialogOrContinue clears it again.
	 */
	public boolean hasOffer = false;

	/**
	 * Runs at construction, before onCreate, so the locale is applied before any layout or
	 * resource is loaded in onCreate.
	 */
	public SplashActivity() {
		LocaleHelper.applyLocale(new WeakReference<>(this));
		FirebaseCrashlytics.getInstance().setCustomKey("LocaleUtils", "LocaleUtils");
	}

	/**
	 * Posted with a delay from proceedToNextScreen; the isFinishing check stops the offer flow
	 * when the activity closed during that delay.
	 */
	private void proceedIfAlive() {
		if (!isFinishing()) {
			showDialogOrContinue();
		}
	}

	/**
	 * When Firebase finds no dynamic link, the action URL stored in preferences is parsed instead;
	 * an empty stored URL sends handleLaunchUri to its browser branch.
	 */
	private void handleDynamicLink(PendingDynamicLinkData data) {
		if (data != null) handleLaunchUri(data.getLink());
		else handleLaunchUri(Uri.parse(AppPreferences.getFirebaseActionUrl(activityRef.get())));
	}

	/**
	 * target is a percentage, and the bar works in tenths of it, so 75 becomes 750. The bar only
	 * moves forward: at progress 500, a target of 25 (250) is skipped and a target of 75 animates
	 * from 500 to 750.
	 */
	private void animateProgress(int target) {
		if (progressBar != null && target * 10 > progressBar.getProgress()) {
			progressBar.setVisibility(View.VISIBLE);
			Animation anim = new ProgressAnimation(progressBar, progressBar.getProgress(), target * 10.0F);
			// Slower animation on a first run, when the copy work takes longer and the info text
			// is visible.
			anim.setDuration(firstRun ? 1000 : 400);
			anim.setInterpolator(new AccelerateDecelerateInterpolator());
			progressBar.startAnimation(anim);
		}
	}

	/**
	 * Runs on StartupTask's background thread. Level_1.zip for ids 2 and 3 is copied with kind
	 * code 111; the saved flag is set only when both copies succeed, and it is cleared again if
	 * either unpack fails, so the next launch retries the whole step.
	 */
	public static void verifyImageAssets(Context ctx) {
		if (ctx != null && !AppPreferences.isSaveImagesInDevices(ctx)) {
			int langId = 2;
			boolean copied2 = AppUtils.copyAsset(ctx, langId, "Level_1.zip", 111);
			boolean copied3 = AppUtils.copyAsset(ctx, langId + 1, "Level_1.zip", 111);
			if (copied2 && copied3) {
				// The flag is set before unpacking, and the check below undoes it, so a
				// half-unpacked state is never left marked as done.
				AppPreferences.setSaveImagesInDevices(ctx, true);
				boolean unpacked2 = AppUtils.unpackFile(ctx.getFilesDir().getAbsolutePath() + "/ImagesDirectory/" + AppUtils.getMediaFolderName(langId) + "Level_1.zip");
				boolean unpacked3 = AppUtils.unpackFile(ctx.getFilesDir().getAbsolutePath() + "/ImagesDirectory/" + AppUtils.getMediaFolderName(langId + 1) + "Level_1.zip");
				if (!unpacked2 || !unpacked3) AppPreferences.setSaveImagesInDevices(ctx, false);
			}
		}
	}

	/**
	 * Same copy, unpack and retry scheme as verifyImageAssets, using kind code 222. The unpack
	 * path also includes the applied language, for example filesDir/SoundsDirectory/<folder for id
	 * 2><lang>/Level_1.zip. StartupTask calls it only when isSeparateApp is true.
	 */
	public static void verifySoundAssets(Context ctx) {
		if (ctx != null && !AppPreferences.isSaveSoundsInDevices(ctx)) {
			int langId = 2;
			boolean copied2 = AppUtils.copyAsset(ctx, langId, "Level_1.zip", 222);
			boolean copied3 = AppUtils.copyAsset(ctx, langId + 1, "Level_1.zip", 222);
			if (copied2 && copied3) {
				int lang = AppUtils.getAppliedLanguage(ctx);
				AppPreferences.setSaveSoundsInDevices(ctx, true);
				boolean unpacked2 = AppUtils.unpackFile(ctx.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getMediaFolderName(langId) + lang + "/Level_1.zip");
				boolean unpacked3 = AppUtils.unpackFile(ctx.getFilesDir().getAbsolutePath() + "/SoundsDirectory/" + AppUtils.getMediaFolderName(langId + 1) + lang + "/Level_1.zip");
				if (!unpacked2 || !unpacked3) AppPreferences.setSaveSoundsInDevices(ctx, false);
			}
		}
	}

	/**
	 * Only increments the stored session count, once for each StartupTask run.
	 */
	public final void clearPendingState() {
		if (activityRef.get() != null) {
			AppPreferences.incrementAppSessionCount(activityRef.get());
		}
	}

	/**
	 * Returns false as soon as any access entry is {1, 12, ...} or starts with 5. Because && binds
	 * tighter than ||, {1, 1} keeps scanning and {5, 0} stops it. A null or empty list, or a
	 * cleared reference, counts as new.
	 */
	public final boolean isUserNew() {
		if (activityRef.get() != null) {
			ArrayList<int[]> access = SubscriptionManager.getInstance(activityRef.get()).getAccessTypes(AppUtils.getLanguageId2(activityRef.get()));
			if (access != null && !access.isEmpty()) {
				for (int[] a : access) {
					if (a[0] == 1 && a[1] == 12 || a[0] == 5) return false;
				}
			}
		}
		return true;
	}

	/**
	 * Clearing hasOffer first means that when the offer screen's callback calls
	 * proceedToNextScreen again, that call takes the setup branch instead of looping back here.
	 * Users who are not new skip the offer screen entirely.
	 */
	public final void showDialogOrContinue() {
		if (activityRef.get() != null) {
			hasOffer = false;
			if (isUserNew()) {
				OfferController ctrl = new OfferController(activityRef.get());
				ctrl.loadAndShowProducts((SplashActivity) activityRef.get(), R.id.SplashActivityContainer, pendingProductId);
				// The callback continues the normal launch path once the offer screen reports
				// back.
				ctrl.setCallback(((SplashActivity) activityRef.get())::proceedToNextScreen);
			} else {
				proceedToNextScreen();
			}
		}
	}

	/**
	 * Always ends in continueAfterSetup. Subscribed users first wait for a CourseSyncTask run with
	 * argument 3, which continues on either cancel or finish; other users continue straight after
	 * the download starts.
	 */
	public void startDataDownload() {
		if (activityRef.get() != null) {
			// The course's files: onCreate's start(1) ran before Courses.db was copied (it then finds no alphabet).
			DownloadManager.getInstance(activityRef.get(), SubscriptionManager.getInstance(activityRef.get()).isSubscribedTo(AppUtils.getLanguageId2(activityRef.get()))).startDownload();
			if (AppUtils.isSubscribed(activityRef.get())) {
				CourseSyncTask courseTask = new CourseSyncTask(activityRef.get());
				courseTask.setCallback(new CourseSyncTask.SyncCallback() {
					@Override
					public void onSyncCancelled() {
						FirebaseCrashlytics.getInstance().setCustomKey("oevinrelv", "onCancelled ");
						// continueAfterSetup commits fragments and creates a Handler, so it is
						// posted to the main thread whichever thread this callback arrives on.
						runOnUiThread(this::onCancelContinue);
					}

					@Override
					public void onSyncFinished(boolean success) {
						new StringBuilder().append("onSuccess ").append(success);
						FirebaseCrashlytics.getInstance().setCustomKey("oevinrelv", "onSuccess " + success);
						// App state is refreshed after the sync whether or not it succeeded; the
						// success flag is only recorded as a crash key.
						AppUtils.refreshAll(activityRef.get());
						runOnUiThread(this::onFinishContinue);
					}

					private void onCancelContinue() {
						SplashActivity.this.continueAfterSetup();
					}

					private void onFinishContinue() {
						SplashActivity.this.continueAfterSetup();
					}
				});
				courseTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
			} else {
				continueAfterSetup();
			}
		}
	}

	/**
	 * Substrings are tested in a fixed order, so the first match wins: "trial30" yields "30", and
	 * "offer6month" yields itself because it contains neither "30" nor "50". Unknown codes yield
	 * "", which matches no case in the two apply methods.
	 */
	public final String parseOfferType(String code) {
		if (code.contains("30")) {
			return "30";
		} else if (code.contains("50")) {
			return "50";
		} else if (code.contains("trial")) {
			return "trial";
		} else if (code.contains("offer6month")) {
			return "offer6month";
		}
		return "";
	}

	/**
	 * Only "30" and "50" map to lifetime products, and only while that purchase is not yet
	 * recorded; otherwise hasOffer and pendingProductId keep their previous values.
	 */
	public final void applyLifetimeOffer(String code) {
		String offerType = parseOfferType(code);
		if (offerType != null) {
			switch (offerType) {
				case "30":
					if (AppPreferences.isPurchaseNotRecorded(getBaseContext(), "com.fel.premium.lifetime.30off")) {
						hasOffer = true;
						pendingProductId = "com.fel.premium.lifetime.30off";
					}
					break;
				case "50":
					if (AppPreferences.isPurchaseNotRecorded(getBaseContext(), "com.fel.premium.lifetime.50off")) {
						hasOffer = true;
						pendingProductId = "com.fel.premium.lifetime.50off";
					}
					break;
			}
		}
	}

	/**
	 * "trial" maps to the plain 12-month product; the other three types map to discounted
	 * subscriptions. A product that has already been purchased leaves the earlier offer state
	 * untouched.
	 */
	public final void applySubscriptionOffer(String code) {
		String offerType = parseOfferType(code);
		if (offerType != null) {
			switch (offerType) {
				case "offer6month":
					if (AppPreferences.isPurchaseNotRecorded(getBaseContext(), "com.fel.all.subscription.6month.50off")) {
						hasOffer = true;
						pendingProductId = "com.fel.all.subscription.6month.50off";
					}
					break;
				case "30":
					if (AppPreferences.isPurchaseNotRecorded(getBaseContext(), "com.fel.all.subscription.12month.30off")) {
						hasOffer = true;
						pendingProductId = "com.fel.all.subscription.12month.30off";
					}
					break;
				case "50":
					if (AppPreferences.isPurchaseNotRecorded(getBaseContext(), "com.fel.all.subscription.12month.50off")) {
						hasOffer = true;
						pendingProductId = "com.fel.all.subscription.12month.50off";
					}
					break;
				case "trial":
					if (AppPreferences.isPurchaseNotRecorded(getBaseContext(), "com.fel.all.subscription.12month")) {
						hasOffer = true;
						pendingProductId = "com.fel.all.subscription.12month";
					}
					break;
			}
		}
	}

	/**
	 * Called from each onResume. The bar jumps to 25%. An unfinished chain is cancelled and
	 * restarted from stage 333, and a finished chain is left alone, so resuming after preload
	 * never repeats it.
	 */
	public void startPreloadTask() {
		if (activityRef.get() != null) {
			updateProgress(25);
			if (preloadTask != null) {
				if (!preloadDone) {
					preloadTask.cancel(true);
					preloadTask = new DatabasePreloadTask((SplashActivity) activityRef.get(), firstRun);
					preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 333);
				}
			} else {
				preloadTask = new DatabasePreloadTask((SplashActivity) activityRef.get(), firstRun);
				preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 333);
			}
		}
	}

	public void showSettingsFragment() {
		// Startup and register screens are removed first so the settings fragment is not stacked
		// over them in the same container.
		Fragment startScreen = getSupportFragmentManager().findFragmentByTag("first_start_up_fragment");
		if (startScreen != null) getSupportFragmentManager().beginTransaction().remove(startScreen).commit();
		Fragment registerScreen = getSupportFragmentManager().findFragmentByTag("first_start_up_register_fragment");
		if (registerScreen != null) getSupportFragmentManager().beginTransaction().remove(registerScreen).commit();
		getSupportFragmentManager().beginTransaction().add(R.id.SplashActivityContainer, new StartUpSettingsFragment(), "start_up_settings_fragment_tag").commit();
	}

	/**
	 * Only ever sets the stored screen state to true. On API 28 and later with insets available,
	 * that needs a display cutout in landscape. When insets are null, because the view is not
	 * attached yet, or on older APIs, it falls back to the tablete resource being 0.
	 */
	public final void applyNotchSetting() {
		if (activityRef.get() != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				WindowInsets insets = getWindow().getDecorView().getRootWindowInsets();
				if (insets != null) {
					if (insets.getDisplayCutout() != null && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						AppPreferences.setScreenState(activityRef.get(), true);
					}
				} else if (getResources().getInteger(R.integer.tablete) == 0) {
					AppPreferences.setScreenState(activityRef.get(), true);
				}
			} else if (getResources().getInteger(R.integer.tablete) == 0) {
				AppPreferences.setScreenState(activityRef.get(), true);
			}
		}
	}

	/**
	 * Stores the milliseconds since local midnight in a ring of ten slots, open_app_0 to
	 * open_app_9. Opening at 08:30 stores 30,600,000. The first call moves last_index from -1 to 0
	 * and sets size to 1. After slot 9 the index wraps to 0, and size stays at 10.
	 */
	public final void recordAppOpenTime(Context ctx) {
		long now = AppUtils.getNetworkTime();
		Calendar cal = AppUtils.getDefaultCalendar();
		cal.setTimeInMillis(AppUtils.getNetworkTime());
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		long elapsed = now - cal.getTimeInMillis();
		SharedPreferences prefs = ctx.getSharedPreferences("languages_user_in_app", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		int idx = prefs.getInt("last_index", -1) + 1;
		if (idx <= 9) {
			int size = prefs.getInt("size", 0);
			// size only grows until the ring is full, so it counts the slots that have been
			// filled.
			if (size < 10) editor.putInt("size", idx + 1);
		} else idx = 0;
		editor.putInt("last_index", idx);
		editor.putLong("open_app_" + idx, elapsed);
		editor.apply();
	}

	/**
	 * Safe to call from the preload tasks' background threads, because the animation itself is
	 * posted to the UI thread.
	 */
	public final void updateProgress(int value) {
		if (activityRef.get() != null) {
			((Activity) activityRef.get()).runOnUiThread(() -> SplashActivity.this.animateProgress(value));
		}
	}

	public void showLoginFragment(String email) {
		// A sign-in screen already present is reused with its password cleared instead of stacking
		// a second one.
		OnboardingSignInFragment existing = (OnboardingSignInFragment) getSupportFragmentManager().findFragmentByTag("first_start_up_login_fragment");
		if (existing == null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_left, R.anim.fadeinv2);
			t.replace(R.id.SplashActivityContainer, OnboardingSignInFragment.createWithAdditionalFlag(), "first_start_up_login_fragment").commit();
		} else {
			existing.clearPasswordField();
		}
	}

	/**
	 * Unlike showLoginFragment, this adds the sign-in screen over the current one and passes the
	 * email and the back-button flag; event types 5 and 7 differ only in that flag.
	 */
	public void showLoginFragmentWithArgs(String email, boolean showBack) {
		OnboardingSignInFragment existing = (OnboardingSignInFragment) getSupportFragmentManager().findFragmentByTag("first_start_up_login_fragment");
		if (existing == null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			t.add(R.id.SplashActivityContainer, OnboardingSignInFragment.createWithEmail(email, showBack), "first_start_up_login_fragment").commit();
		} else {
			existing.clearPasswordField();
		}
	}

	@Override
	public void onSignOutUi() {
		if (activityRef.get() != null) {
			AppUtils.refreshAll(activityRef.get());
			BillingManager.getInstance(getApplicationContext(), 2).refresh();
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			t.add(R.id.SplashActivityContainer, new AgeFragment(), "first_start_up_age_fragment").commit();
		}
	}

	/**
	 * Picks the single-course monthly product when fewer than two courses are set up, and the
	 * all-course product otherwise. Only when a record for that product exists does it show the
	 * welcome screen (plan type 3) or the premium trial screen; without a record it goes straight
	 * to the data download.
	 */
	public void showPremiumOrDownload() {
		if (activityRef.get() != null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			UserSettings settings = new UserSettings(activityRef.get());
			boolean single = settings.getCourseCount() < 2;
			String skuId = single ? "com.fel.one.subscription.1month" : "com.fel.all.subscription.1month";
			if (SubscriptionManager.getInstance(activityRef.get()).findRecord(activityRef.get(), skuId) != null) {
				PauseTimings pt = new PauseTimings();
				if (pt.getPlanType(activityRef.get()) == 3) {
					t.add(R.id.SplashActivityContainer, new WelcomeFragment()).commit();
				} else {
					t.add(R.id.SplashActivityContainer, new PremiumTrialFragment(), "first_start_up_premium_fragment").commit();
				}
			} else {
				startDataDownload();
			}
		}
	}

	public void showRegisterFragment() {
		getSupportFragmentManager().beginTransaction().add(R.id.SplashActivityContainer, new OnboardingRegisterFragment(), "first_start_up_register_fragment").commit();
	}

	/**
	 * Reached only on a first run of a fresh install. It does not add a second startup screen when
	 * the startup or settings fragment already exists, but it always hides the splash views.
	 */
	public final void showFirstStartFragmentAndHideViews() {
		if (getSupportFragmentManager().findFragmentByTag("first_start_up_fragment") == null && getSupportFragmentManager().findFragmentByTag("start_up_settings_fragment_tag") == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.SplashActivityContainer, new StartupFragment(), "first_start_up_fragment").commit();
		}
		progressBar.setVisibility(View.INVISIBLE);
		infoText.setVisibility(View.INVISIBLE);
		logoView.setVisibility(View.INVISIBLE);
		beeView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onSignInResult(String email) {
		FragmentTransaction t = getSupportFragmentManager().beginTransaction();
		t.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
		PasswordResetFragment frag = new PasswordResetFragment();
		frag.setEmail(email);
		t.add(R.id.SplashActivityContainer, frag, "first_start_up_password_reset_fragment").commit();
	}

	/**
	 * Adds the startup screen with its intro skipped. If that screen is already added, the
	 * activity finishes instead; one that exists but is not added leaves nothing to do.
	 */
	public void showFirstStartFragment() {
		Fragment existing = getSupportFragmentManager().findFragmentByTag("first_start_up_fragment");
		if (existing == null) {
			StartupFragment frag = new StartupFragment();
			frag.setSkipIntro(true);
			getSupportFragmentManager().beginTransaction().add(R.id.SplashActivityContainer, frag, "first_start_up_fragment").commit();
		} else if (existing.isAdded()) {
			finish();
		}
	}

	public final void showWhatsNewFragment() {
		// The tag lookup keeps repeated calls from stacking several what's-new screens.
		if (getSupportFragmentManager().findFragmentByTag("start_up_whats_new_fragment_tag") == null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.add(R.id.SplashActivityContainer, new WhatsNewFragment(), "start_up_whats_new_fragment_tag").commit();
		}
	}

	@Override
	public void onAccountReady() {
		if (activityRef.get() != null) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			t.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			t.add(R.id.SplashActivityContainer, new OnboardingReferFragment(), "first_start_up_refer_fragment").commit();
		}
	}

	/**
	 * Common end of every launch path. On a first run, lessons are marked first. A stored
	 * what's-new build number below 1694, with a non-zero SDK value, shows the what's-new screen
	 * and returns without opening MainActivity; for example, a stored 1690 shows the screen.
	 */
	public final void continueAfterSetup() {
		if (activityRef.get() != null) {
			if (firstRun) {
				markCompletedLessons();
			}
			updateProgress(100);
			if (1694 > AppPreferences.getWhatsNewBuildNumber(activityRef.get())) {
				if (AppUtils.getSdkVersionValue(activityRef.get()) != 0) {
					showWhatsNewFragment();
					return;
				}
			}
			openMainActivity();
		}
	}

	/**
	 * Forwards the launch action and the int extra "action" to MainActivity only when an action
	 * exists. With no extras the extra becomes -1, and with extras lacking the key getInt yields
	 * 0.
	 */
	public void openMainActivity() {
		if (activityRef.get() != null) {
			AppUtils.scheduleNotifications(activityRef.get(), AppUtils.getLanguageId2(activityRef.get()));
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			String action = getIntent() != null ? getIntent().getAction() : null;
			int type = getIntent() != null ? (getIntent().getExtras() != null ? getIntent().getExtras().getInt("action") : -1) : -1;
			if (action != null) {
				intent.setAction(action);
				intent.putExtra("action", type);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(R.anim.fadeout, R.anim.fadein);
			// finish is delayed by one second so the fade transition can play before the splash
			// activity goes away.
			new Handler().postDelayed(((SplashActivity) activityRef.get())::finish, 1000);
		}
	}

	/**
	 * Cancels any earlier StartupTask before starting a new one, so the field only ever tracks the
	 * latest run.
	 */
	public final void startInitTask() {
		if (activityRef.get() != null) {
			if (startupTask != null) {
				startupTask.cancel(true);
			}
			startupTask = new StartupTask((SplashActivity) activityRef.get());
			startupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Clears the stored action URL first so the same link is not handled again on a later launch.
	 * Offer parameters are read in the order offer, offer6month, offer_lifetime, so the last one
	 * that applies sets pendingProductId. An empty or null URI falls back to opening the launch
	 * intent's data.
	 */
	public final void handleLaunchUri(Uri uri) {
		if (activityRef.get() != null) {
			if (uri != null && !uri.toString().isEmpty()) {
				AppPreferences.clearFirebaseActionUrl(activityRef.get());
				if (AppUtils.needsSubscription(activityRef.get())) {
					String offer = uri.getQueryParameter("offer");
					if (offer != null && !offer.isEmpty()) applySubscriptionOffer(offer);
					String offer6m = uri.getQueryParameter("offer6month");
					if (offer6m != null && !offer6m.isEmpty()) {
						if (AppPreferences.isPurchaseNotRecorded(getBaseContext(), "com.fel.all.subscription.6month.50off")) {
							hasOffer = true;
							pendingProductId = "com.fel.all.subscription.6month.50off";
						}
					}
				}
				if (AppUtils.isNotBlocked(activityRef.get())) {
					String lifetime = uri.getQueryParameter("offer_lifetime");
					if (lifetime != null && !lifetime.isEmpty()) applyLifetimeOffer(lifetime);
				}
				// getBooleanQueryParameter returns false when the parameter is absent or equals
				// "false" or "0", so invitedby=abc is stored and invitedby=0 is ignored.
				boolean invited = uri.getBooleanQueryParameter("invitedby", false);
				if (invited) {
					String ref = uri.getQueryParameter("invitedby");
					new StringBuilder().append("invitedby: ").append(ref).append(" logined: ").append(isUserSignedIn());
					FirebaseCrashlytics.getInstance().setCustomKey("venorvrev", "invitedby: " + ref + " logined: " + isUserSignedIn());
					new ReferralManager().setStatus(activityRef.get(), ref);
				}
				// Same presence test as invitedby; the raw favid value is saved as given.
				boolean favid = uri.getBooleanQueryParameter("favid", false);
				if (favid) {
					String refFav = uri.getQueryParameter("favid");
					AppPreferences.setSavedFavorite(activityRef.get(), refFav);
				}
				String flagVal = uri.getQueryParameter("onboard");
				if (flagVal != null && !flagVal.isEmpty()) {
					// The caught flag is set even when the numbers below fail to parse.
					AppPreferences.setDeepLinkOnboardingCaught(activityRef.get(), true);
					// onboard, skip and type must be decimal integers; the first value that is not
					// one stops the remaining parameters from being stored.
					try {
						AppPreferences.setDeepLinkOnboardParam(activityRef.get(), "onboard", Integer.parseInt(flagVal));
						String skipVal = uri.getQueryParameter("skip");
						if (skipVal != null && !skipVal.isEmpty()) AppPreferences.setDeepLinkOnboardParam(activityRef.get(), "skip", Integer.parseInt(skipVal));
						String typeVal = uri.getQueryParameter("type");
						if (typeVal != null && !typeVal.isEmpty()) AppPreferences.setDeepLinkOnboardParam(activityRef.get(), "type", Integer.parseInt(typeVal));
					} catch (NumberFormatException e) {
					}
				}
			} else {
				openDeepLinkInBrowser();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 888) handleActivityResultFlow();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Trace trace = com.google.firebase.perf.FirebasePerformance.startTrace("SplashActivity");
		super.onCreate(savedInstanceState);
		GameSettings gs = AppPreferences.getSettingsForCurrentUser((activityRef = new WeakReference<>(this)).get());
		firstRun = AppPreferences.isFirstApplicationStartup(activityRef.get()) && !AppUtils.isSubscribed(activityRef.get());
		if (getResources().getInteger(R.integer.tablete) == 0) {
			// Phones (tablete equal to 0) are locked to portrait on a first run or when keyboard
			// mode is 1.
			if (gs.getKeyboardMode() == 1 || firstRun) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		AppUtils.setStatusBarColor(this, R.color.slash_screen_bg_color);
		setContentView(R.layout.activity_splash_layout);
		infoText = findViewById(R.id.firstStartIfoTxt);
		infoText.setVisibility(firstRun ? View.VISIBLE : View.GONE);
		logoView = findViewById(R.id.logoImageView);
		beeView = findViewById(R.id.beeView);
		SubscriptionManager.getInstance(activityRef.get()).forceRefreshStatus(AppUtils.getLanguageId2(activityRef.get()));
		progressBar = findViewById(R.id.progressBar);
		ConstraintLayout layout = findViewById(R.id.splashLayout);
		new EffectAnimator.Builder(layout).addEffect(new SlideEffect().setDuration(400).setDirection(Direction.IN)).build().start();
		preloadDone = Boolean.FALSE;
		AppUtils.handleNotificationIntent(getIntent(), activityRef.get());
		handleIntentAction();
		AppPreferences.setDialogPriority(activityRef.get(), false);
		DownloadManager.prepare(activityRef.get(), true).start(1);
		new StringBuilder().append(new PauseTimings().getTimings(activityRef.get())[0]).append("");
		FirebaseCrashlytics.getInstance().setCustomKey("emrvevrevref", "" + new PauseTimings().getTimings(activityRef.get())[0]);
		if (getCurrentUser() != null) FirebaseCrashlytics.getInstance().setUserId(AppUtils.getUserDocId(getCurrentUser()));
		if (new ChallengeProgressManager().shouldShowPrompt(this)) AppUtils.setLanguageSelected(this, 2);
		trace.stop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (preloadTask != null) { preloadTask.cancel(true); preloadTask = null; }
		if (startupTask != null) { startupTask.cancel(true); startupTask = null; }
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ActionEvent event) {
		if (event != null) {
			switch (event.getType()) {
				case 5: showLoginFragmentWithArgs(event.getPayload(), true); break;
				case 7: showLoginFragmentWithArgs(event.getPayload(), false); break;
				case 9: proceedToNextScreen(); break;
				case 14: onSignInResult(event.getPayload()); break;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (preloadTask != null && preloadTask.getStatus() == AsyncTask.Status.RUNNING) {
			preloadTask.cancel(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		startPreloadTask();
	}

	@Override
	public void onStart() {
		super.onStart();
		if (activityRef.get() != null) {
			if (!EventBus.getDefault().isRegistered(activityRef.get())) {
				EventBus.getDefault().register(activityRef.get());
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (activityRef.get() != null) {
			EventBus.getDefault().unregister(activityRef.get());
		}
	}

	/**
	 * Reached from preload stage 3, from the offer callback, and from event 9. With an offer
	 * pending it waits 1000 ms on a first run, or 1 ms otherwise, then shows the offer. Without
	 * one it starts StartupTask alongside the rest: the startup screen for a fresh first install,
	 * a settings migration then download for a first run over older app data, or a plain download.
	 */
	public void proceedToNextScreen() {
		if (activityRef.get() != null) {
			AppUtils.saveCounts(activityRef.get());
			applyNotchSetting();
			if (hasOffer && AppUtils.getSdkVersionValue(activityRef.get()) != 0) {
				new Handler().postDelayed(this::proceedIfAlive, firstRun ? 1000 : 1);
			} else {
				startInitTask();
				if (firstRun) {
					if (AppUtils.isFreshInstall(activityRef.get())) {
						updateProgress(100);
						showFirstStartFragmentAndHideViews();
					} else {
						AppPreferences.setNeedSynchroniseOldApp(activityRef.get(), true);
						AppUtils.clearCachedFiles(activityRef.get());
						int lang = AppUtils.getLanguageIdByCode(activityRef.get(), AppPreferences.getUserLangCode(activityRef.get()));
						AppPreferences.setNativeLanguageCode(activityRef.get(), lang);
						boolean child = AppPreferences.isApplyTagForChildren(activityRef.get());
						GameSettings gs = AppPreferences.getSettingsForCurrentUser(activityRef.get());
						// Channel 1 is used when the child tag applies, and 0 otherwise; the value
						// is also reported to Tracker.
						gs.setChannelId(activityRef.get(), child ? 1 : 0);
						new Tracker().trackSetting(activityRef.get(), "ch", gs.getChannelId());
						int appliedLang = AppUtils.getAppliedLanguage(activityRef.get());
						UserSettings settings = new UserSettings(activityRef.get());
						settings.setNativeLanguage(appliedLang);
						settings.setTargetLanguage(appliedLang);
						AppUtils.refreshAll(activityRef.get());
						startDataDownload();
					}
				} else {
					startDataDownload();
				}
			}
		}
	}

	/**
	 * Users aged 13 or younger skip registration and go straight to the download: an age of 13
	 * downloads, and 14 opens the register screen.
	 */
	public void handleActivityResultFlow() {
		if (activityRef.get() != null) {
			int age = AppPreferences.getUserAge(activityRef.get());
			if (age <= 13) startDataDownload();
			else showRegisterFragment();
		}
	}

	/**
	 * Opens the launch intent's data URI in a viewer only when a subscription is needed; failures
	 * such as no matching activity are ignored.
	 */
	public final void openDeepLinkInBrowser() {
		if (activityRef.get() != null) {
			try {
				Intent intent = getIntent();
				if (intent != null) {
					Uri uri = intent.getData();
					if (uri != null) {
						String link = uri.toString();
						if (AppUtils.needsSubscription(activityRef.get())) {
							Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
							startActivity(open);
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs on StartupTask's background thread on every launch, not only the first. A first run
	 * records the trial offer time and any hot offer, then sets up sign-in. Later runs clear an
	 * unavailable hot offer, refresh notifications and billing, and delete loose png and mp3
	 * files. The low-memory check runs once and is then marked done.
	 */
	public final void runFirstTimeSetup() {
		if (activityRef.get() != null) {
			FirebaseMessaging.getInstance().setAutoInitEnabled(true);
			new StartupDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			AppPreferences.resetDashTabs(activityRef.get());
			AppPreferences.clearSyncStatuses(activityRef.get());
			AppPreferences.setFirstOpenTimestampIfUnset(activityRef.get(), AppUtils.getNetworkTime());
			AppPreferences.setTrialDialogShowedTime(activityRef.get());
			AppPreferences.setFirstRunTimeIfUnset(activityRef.get());
			AppPreferences.setEndGameInviteSession(activityRef.get(), true);
			if (firstRun) {
				long now = AppUtils.getNetworkTime();
				AppPreferences.setTrialOffer(activityRef.get(), now);
				PauseTimings pt = new PauseTimings();
				if (pt.isHotOfferAvailable(activityRef.get())) AppPreferences.setHotOffer(activityRef.get(), now);
				initSignInProviders(3);
			} else {
				PauseTimings pt = new PauseTimings();
				if (!pt.isHotOfferAvailable(activityRef.get())) AppPreferences.setHotOffer(activityRef.get(), 0L);
				new NotificationScheduler().fetchRemoteNotifications(activityRef.get());
				BillingManager.getInstance(getApplicationContext(), 2).refresh();
				initAuth();
				AssetFiles.deleteFilesWithSuffix(getFilesDir().getAbsolutePath() + "/ImagesDirectory", ".png");
				AssetFiles.deleteFilesWithSuffix(getFilesDir().getAbsolutePath() + "/SoundsDirectory", ".mp3");
				AppUtils.refreshNotifications(activityRef.get());
				SubscriptionManager.getInstance(activityRef.get()).resetExpiredRecords();
			}
			new PauseTimings().initPurchases((SplashActivity) activityRef.get());
			if (!AppPreferences.isDeviceRamChecked(activityRef.get())) {
				if (AppUtils.isLowMemoryDevice(activityRef.get())) AppPreferences.setAppAnimations(activityRef.get(), false);
				AppPreferences.setDeviceRamChecked(activityRef.get());
			}
		}
	}

	/**
	 * Maps three launch actions to offer products; when no holiday product is available, no offer
	 * is set. A daily reminder state of 1 is reset to 0. The deep-link onboarding flag is cleared
	 * before the dynamic-link lookup so that only the current link can set it.
	 */
	public final void handleIntentAction() {
		if (activityRef.get() != null) {
			if (getIntent().getAction() != null) {
				NotificationScheduler2 scheduler = new NotificationScheduler();
				switch (getIntent().getAction()) {
					case "open_deep_link":
						hasOffer = true;
						pendingProductId = "com.fel.all.subscription.12month.30off";
						break;
					case "open_deep_discount":
						if (scheduler.getHolidaySku(activityRef.get()) != null) {
							hasOffer = true;
							pendingProductId = scheduler.getHolidaySku(activityRef.get());
						}
						break;
					case "rate_offer":
						hasOffer = true;
						pendingProductId = "com.fel.all.subscription.12month.50off";
						break;
				}
				if (scheduler.getDailyRemainder(activityRef.get(), "daily_state") == 1) {
					scheduler.saveDailyRemainder(activityRef.get(), "expression_prefer", 0);
					scheduler.saveDailyRemainder(activityRef.get(), "daily_state", 0);
				}
			}
			try {
				AppPreferences.setDeepLinkOnboardingCaught(activityRef.get(), false);
				// The listener is registered with the activity, so it is removed when the activity
				// stops; lookup errors are ignored.
				FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent()).addOnSuccessListener((SplashActivity) activityRef.get(), data -> SplashActivity.this.handleDynamicLink(data));
			} catch (Exception e) {
			}
		}
	}

	public void restartFirstStart() {
		showFirstStartFragment();
	}

	/**
	 * Background setup in a fixed order: first-time setup, session count, images, then sounds for
	 * separate apps only. It does nothing when the activity is gone or finishing.
	 */
	public static class StartupTask extends AsyncTask<Void, Void, Void> {
		public final WeakReference<SplashActivity> activityRef;

		public StartupTask(SplashActivity ctx) {
			this.activityRef = new WeakReference<>(ctx);
		}

		@Override
		public Void doInBackground(Void... voids) {
			if (activityRef.get() != null && !activityRef.get().isFinishing()) {
				activityRef.get().runFirstTimeSetup();
				activityRef.get().clearPendingState();
				verifyImageAssets(activityRef.get());
				if (AppUtils.isSeparateApp(activityRef.get())) {
					verifySoundAssets(activityRef.get());
				}
			}
			return null;
		}
	}

	/**
	 * Each instance runs one stage chosen by params[0], and onPostExecute starts the next one.
	 * Stage 333 copies courses (50%), stage 2 records the open time and loads words (75%), and
	 * stage 3 loads phrases and syncs subscriptions (90%). Stage 3's result sets preloadDone and
	 * continues the launch.
	 */
	public static class DatabasePreloadTask extends AsyncTask<Integer, Void, Integer> {
		public final WeakReference<SplashActivity> activityRef;
		public final boolean firstLaunch;

		public DatabasePreloadTask(SplashActivity ctx, boolean first) {
			this.activityRef = new WeakReference<>(ctx);
			this.firstLaunch = first;
		}

		@Override
		public Integer doInBackground(Integer... params) {
			switch (params[0]) {
				case 333:
					if (activityRef.get() != null && !activityRef.get().isFinishing()) {
						preloadCourses();
						activityRef.get().updateProgress(50);
					}
					return params[0];
				case 2:
					if (activityRef.get() != null && !activityRef.get().isFinishing()) {
						activityRef.get().recordAppOpenTime(activityRef.get());
						preloadWords();
						activityRef.get().updateProgress(75);
					}
					return params[0];
				case 3:
					if (activityRef.get() != null && !activityRef.get().isFinishing()) {
						preloadPhrases();
						SubscriptionManager.getInstance(activityRef.get()).syncPendingSubscriptions();
						if (firstLaunch) AppPreferences.disableCleanOldAlphabetData(activityRef.get());
						else {
							AppUtils.checkLanguagesSetup(activityRef.get());
							AppUtils.clearAlphabetCache(activityRef.get());
						}
						activityRef.get().updateProgress(90);
					}
					return params[0];
			}
			// Unknown stage codes return -1, which onPostExecute ignores.
			return -1;
		}

		/**
		 * On later launches the stale copy is removed first. A stored version below 31 records the
		 * new version and forces a fresh copy, so a stored 30 copies again. When the database
		 * exists and no update is needed, only the word groups are refreshed. A failed copy marks
		 * the database missing. The level migration runs once, and only when the database exists.
		 */
		public final void preloadWords() {
			if (activityRef.get() != null) {
				if (!firstLaunch) AppUtils.removeStaleDatabase(activityRef.get(), "FEL_Words.db");
				boolean requireUpdate = false;
				if (AppPreferences.getWordsDbVersion(activityRef.get()) < 31) {
					AppPreferences.setWordsDbVersion(activityRef.get());
					requireUpdate = true;
				}
				if (AppPreferences.hasWordsDatabase(activityRef.get()) && !requireUpdate) {
					AppUtils.refreshWordGroups(activityRef.get(), false);
				} else {
					if (BaseDatabase.copyAsset(activityRef.get(), "FEL_Words.db")) {
						try {
							AppPreferences.setWordsDatabaseExists(activityRef.get(), true);
							AppPreferences.setWordsDbVersion(activityRef.get());
							if (!firstLaunch) AppUtils.refreshWordGroups(activityRef.get(), true);
						} catch (Exception e) {
						}
					} else AppPreferences.setWordsDatabaseExists(activityRef.get(), false);
				}
				if (!AppPreferences.isWordsLevelsMigrated(activityRef.get()) && AppPreferences.hasWordsDatabase(activityRef.get())) {
					AppUtils.saveLevelStatuses(activityRef.get(), 2);
					AppPreferences.setWordsLevelsDbVersion(activityRef.get());
				}
			}
		}

		/**
		 * Same scheme as preloadWords, with version threshold 27 and level code 3.
		 */
		public final void preloadPhrases() {
			if (activityRef.get() != null) {
				if (!firstLaunch) AppUtils.removeStaleDatabase(activityRef.get(), "FEL_Phrases.db");
				boolean requireUpdate = false;
				if (AppPreferences.getPhrasesDbVersion(activityRef.get()) < 27) {
					AppPreferences.setPhrasesDbVersion(activityRef.get());
					requireUpdate = true;
				}
				if (AppPreferences.hasPhrasesDatabase(activityRef.get()) && !requireUpdate) {
					AppUtils.refreshPhraseGroups(activityRef.get(), false);
				} else {
					if (BaseDatabase.copyAsset(activityRef.get(), "FEL_Phrases.db")) {
						try {
							AppPreferences.setPhrasesDatabaseExists(activityRef.get(), true);
							AppPreferences.setPhrasesDbVersion(activityRef.get());
							if (!firstLaunch) AppUtils.refreshPhraseGroups(activityRef.get(), true);
						} catch (Exception e) {
						}
					} else AppPreferences.setPhrasesDatabaseExists(activityRef.get(), false);
				}
				if (!AppPreferences.isPhrasesLevelsMigrated(activityRef.get()) && AppPreferences.hasPhrasesDatabase(activityRef.get())) {
					AppUtils.saveLevelStatuses(activityRef.get(), 3);
					AppPreferences.setPhrasesLevelsDbVersion(activityRef.get());
				}
			}
		}

		/**
		 * Same copy rule with version threshold 11, but with no group refresh and no level
		 * migration.
		 */
		public final void preloadCourses() {
			if (activityRef.get() != null) {
				if (!firstLaunch) AppUtils.removeStaleDatabase(activityRef.get(), "Courses.db");
				boolean requireUpdate = false;
				if (AppPreferences.getCoursesDbVersion(activityRef.get()) < 11) {
					AppPreferences.setCoursesDbVersion(activityRef.get());
					requireUpdate = true;
				}
				if (!AppPreferences.isCoursesDatabaseExists(activityRef.get()) || requireUpdate) {
					if (BaseDatabase.copyAsset(activityRef.get(), "Courses.db")) {
						AppPreferences.setCoursesDatabaseExists(activityRef.get(), true);
						AppPreferences.setCoursesDbVersion(activityRef.get());
					} else AppPreferences.setCoursesDatabaseExists(activityRef.get(), false);
				}
			}
		}

		@Override
		public void onPostExecute(Integer result) {
			super.onPostExecute(result);
			new StringBuilder().append(result).append(" ");
			FirebaseCrashlytics.getInstance().setCustomKey("onPostExec", result + " ");
			switch (result) {
				case 2:
					if (activityRef.get() != null && !activityRef.get().isFinishing()) {
						activityRef.get().preloadTask.cancel(true);
						activityRef.get().preloadTask = new DatabasePreloadTask(activityRef.get(), firstLaunch);
						activityRef.get().preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
					}
					break;
				case 3:
					if (activityRef.get() != null && !activityRef.get().isFinishing()) {
						activityRef.get().preloadDone = Boolean.TRUE;
						activityRef.get().proceedToNextScreen();
					}
					break;
				case 333:
					if (activityRef.get() != null && !activityRef.get().isFinishing()) {
						activityRef.get().preloadTask.cancel(true);
						activityRef.get().preloadTask = new DatabasePreloadTask(activityRef.get(), firstLaunch);
						activityRef.get().preloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
					}
					break;
			}
		}
	}

	/**
	 * After the onboarding paywall (bought, skipped or closed) the data download follows.
	 */
	public void openNextScreen() {
		startDataDownload();
	}

	/**
	 * Passes the values straight to the onboarding trial-offer log.
	 */
	public void logPlanSelection(String plan, int screenType, boolean trial, boolean subscribed) {
		logOnboardingTrialOffer(plan, screenType, trial, subscribed);
	}

	/**
	 * The plan-list screen's choice: plan period, the offer variant shown, lifetime or not, and
	 * whether a subscription was checked.
	 */
	public void completeOnboarding(String plan, String offerVariant, boolean lifetime, boolean subscribed) {
		// A lifetime choice is logged under the plan name "lifetime", the trial flag is the
		// inverse of subscribed, and the promotion is logged only for a non-empty variant.
		logOnboardingTrialOffer(lifetime ? "lifetime" : plan, new PauseTimings().getPlanType(this), !subscribed, subscribed);
		if (offerVariant != null && !offerVariant.isEmpty()) logViewPromotion(offerVariant);
	}

	/**
	 * Records the given name as the current screen.
	 */
	public void logScreen(String name) {
		new ScreenTracker().setScreenName(this, name);
	}
}
