/*
 * Offers a subscription after the placement result and routes its two buttons by two flags set in
 * onViewCreated. If either flag is set, the labels switch strings, start adds the course list and
 * the default button adds ReadyBeginnerFragment. If both are clear, start runs the purchase flow
 * and the default button finishes the activity. The purchase flow shows a progress dialog, queries
 * one subscription id through BillingManager and buys the first product returned. On success it
 * logs, clears the hot offer and calls completeTrial, which stores the score, checks levels 2 and
 * 3 for download and finishes.
 */
package app.placement;

import app.dialog.DelayedProgressDialog;
import app.dialog.InfoDialog;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

import model.LevelInfo;
import app.courses.MainLevelsFragment;
import app.model.BillingProduct;
import app.progress.LevelStates;
import app.progress.SubscriptionManager;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.BillingManager;
import app.util.ClickHelper;
import app.util.DownloadManager;
import app.util.PlacementTest;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------------------------------
public class PlacementTrialFragment extends Fragment
{
	/**
	 * True when AppPreferences.isPurchaseNotRecorded returns false for the subscription id; it is
	 * set once, in onViewCreated.
	 */
	public boolean notSubscribed;
	/**
	 * Holds SubscriptionManager.isSubscribedTo for the current language id. It is set in
	 * onViewCreated and read again by every checkLevelUnlock call.
	 */
	public boolean trialUsed;
	/**
	 * The PlacementTest difficulty from the latest bindButtons; it is 0 before the first bind.
	 */
	public int testScore;
	/**
	 * Comes from the splash argument. It decides whether result 888 is set on finish, and it is
	 * forwarded to the next screens.
	 */
	public boolean fromSplash;

//------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		try {
			ViewGroup container = (ViewGroup) getView();

			if (container == null) {
				return;
			}

			if (getActivity() != null) {
				container.removeAllViewsInLayout();
				View v = onCreateView(getActivity().getLayoutInflater(), container, null);
				if (v != null) {
					// The new tree is bound before its children move, since findViewById on v
					// searches only v's subtree; this bind also reads testScore again.
					bindButtons(v);
					// The new root's children move into the existing root, so its padding is not doubled.
					ViewGroup newRoot = (ViewGroup) v;
					while (newRoot.getChildCount() > 0) {
						View child = newRoot.getChildAt(0);
						newRoot.removeViewAt(0);
						container.addView(child);
					}
				}
			}
		} catch (NullPointerException ignored) {}
	}

//------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// This class has no onDestroyView, so portrait is released only in finishPlacement.
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		return inflater.inflate(R.layout.placement_trial_layout, container, false);
	}

//------------------------------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();

		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							exit(PlacementTrialFragment.this);
							return true;
						}
					}
					return false;
				}
			});
		}
	}

//------------------------------------------------------------------------------------------------
	@Override
	public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState)
	{
		if (getArguments() != null) {
			fromSplash = getArguments().getBoolean("splash");
		}

		// Both flags are set before bindButtons, which picks the labels from them.
		notSubscribed = !AppPreferences.isPurchaseNotRecorded(getActivity(), "com.fel.one.subscription.12month");
		trialUsed = SubscriptionManager.getInstance(getActivity()).isSubscribedTo(AppUtils.getLanguageId2(getActivity()));

		bindButtons(v);

		// Outside the splash flow the host is cast to wpActivity, so it must be that class.
		if (!fromSplash) {
			if (getActivity() != null) {
				((wpActivity) getActivity()).toolbarContainer.setVisibility(View.GONE);
			}
		}
	}

//------------------------------------------------------------------------------------------------
	public final void bindButtons(View v)
	{
		testScore = PlacementTest.getInstance(getActivity()).getDifficulty();

		TextView label1 = v.findViewById(R.id.placement_trial_text1);
		label1.setText(getString(R.string.pl_f_f_t21, String.valueOf(testScore)));

		TextView label2 = v.findViewById(R.id.placement_trial_text2);

		LinearLayout startBtn = v.findViewById(R.id.startTrialButton);
		new ClickHelper(startBtn, true).setClickListener(new ClickHelper.ClickListener() {
			@Override
			public boolean onClick(View view) {
				// Either flag routes to the course list; a purchase starts only when both are
				// false. Example: notSubscribed false and trialUsed true opens the course list.
				if (isNotSubscribed(PlacementTrialFragment.this) || isTrialUsed(PlacementTrialFragment.this)) {
					openCourseList(PlacementTrialFragment.this);
				} else {
					startPurchase(PlacementTrialFragment.this);
				}
				return false;
			}
		});

		LinearLayout defaultBtn = v.findViewById(R.id.learnDefaultButton);
		new ClickHelper(defaultBtn, true).setClickListener(new ClickHelper.ClickListener() {
			@Override
			public boolean onClick(View view) {
				// This uses the same test as start: either flag adds ReadyBeginnerFragment, and
				// both false finish the activity.
				if (isNotSubscribed(PlacementTrialFragment.this) || isTrialUsed(PlacementTrialFragment.this)) {
					openBeginner(PlacementTrialFragment.this);
				} else {
					exit(PlacementTrialFragment.this);
				}
				return false;
			}
		});

		// When neither flag is set, startTrialText and placement_trial_text2 keep the text from
		// the layout.
		if (notSubscribed || trialUsed) {
			TextView label3 = v.findViewById(R.id.startTrialText);
			label3.setText(getString(R.string.pl_f_f_t37));
			label2.setText(R.string.pl_f_f_t38);
		}
	}

//------------------------------------------------------------------------------------------------
	public final void showCourseList()
	{
		if (getActivity() != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			Fragment f = MainLevelsFragment.newInstance(AppUtils.getLanguageId2(getActivity()), 2, false, fromSplash);
			ft.add(R.id.mainContentFragments, f, "courses_all_list_fragment").commit();
		}
	}

//------------------------------------------------------------------------------------------------
	public final void showBeginnerFragment()
	{
		if (getActivity() != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			Bundle args = new Bundle();
			args.putBoolean("splash", fromSplash);
			Fragment f = new ReadyBeginnerFragment();
			f.setArguments(args);
			ft.add(R.id.mainContentFragments, f, "placement_beginner_fragment_tag").commit();
		}
	}

//------------------------------------------------------------------------------------------------
	public final void finishPlacement()
	{
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			// setResult must come before finish for 888 to go back with it; outside the splash
			// flow no result is set.
			if (fromSplash) {
				getActivity().setResult(888);
			}
			getActivity().finish();
		}
	}

//------------------------------------------------------------------------------------------------
	public final void completeTrial()
	{
		// The score is stored first, then levels 2 and 3 are checked in that order, and only then
		// does the activity finish.
		AppPreferences.setPlacementLevelReady(getActivity(), testScore);

		checkLevelUnlock(2);
		checkLevelUnlock(3);

		finishPlacement();
	}

//------------------------------------------------------------------------------------------------
	public final void checkLevelUnlock(Integer level)
	{
		// trialUsed is read again here, so getLevelStatus and DownloadManager get the current
		// subscription state rather than the one from onViewCreated; the stored field changes too.
		trialUsed = SubscriptionManager.getInstance(getActivity()).isSubscribedTo(AppUtils.getLanguageId2(getActivity()));

		int languageId = AppUtils.getLanguageId2(getActivity());
		LevelStates levelState = new LevelStates(getActivity());
		LevelInfo info = AppUtils.getDefaultCategory(getActivity(), level, languageId);
		// A level with no default category is skipped. Any exception from getLevelStatus or the
		// enqueue is swallowed, so a failure at level 2 does not stop the level 3 check or
		// finishPlacement.
		if (info != null) {
			try {
				int testedLevel = info.getLevel();
				int levelStatus = levelState.getLevelStatus(languageId, level, testedLevel, testScore, trialUsed);

				// status 5 queues the level for download
				if (levelStatus == 5) {
					DownloadManager dm = DownloadManager.getInstance(getActivity(), trialUsed);
					dm.enqueue(level, languageId, testedLevel, testScore);
				}
			} catch (Exception ignored) {}
		}
	}

//------------------------------------------------------------------------------------------------
	public final void purchaseSubscription()
	{
		final DelayedProgressDialog progressDialog = new DelayedProgressDialog();
		// The dialog stays up until the product query answers or reports an error; it is not shown
		// again during the purchase itself.
		progressDialog.show2(getContext());

		final BillingManager billingManager = BillingManager.getInstance(getContext());
		// The listener has to be in place before querySubscriptions, which runs at the end of this
		// method.
		billingManager.setAvailableListener(new BillingManager.AvailableListener() {
			@Override
			public void onError(String err) {
				if (getContext() != null) {
					progressDialog.dismiss();
					new InfoDialog().showInfo(getContext(), getResources().getString(R.string.dialog_wrong_title),
							getResources().getString(R.string.dialog_wrong_message, err));
				}
			}

			@Override
			public void onItemsLoaded(ArrayList<BillingProduct> items) {
				progressDialog.dismiss();

				// With a null or empty list nothing follows: no purchase starts and the screen
				// stays as it is.
				if (items != null && !items.isEmpty()) {
					// Only one id is queried, so the first product is that subscription.
					billingManager.purchase(getActivity(), items.get(0).getDetails());

					billingManager.setPurchaseListener(new BillingManager.PurchaseListener() {
						@Override
						public void onPurchased(Purchase purchase) {
							// The purchase is logged with true, where the result screen logs
							// false. The hot offer is set to 0L before completeTrial finishes the
							// activity.
							AppUtils.logPlacementTest(getActivity(), testScore, true);
							AppPreferences.setHotOffer(getContext(), 0L);
							completeTrial();
						}

						@Override
						public void onError(com.android.billingclient.api.BillingResult err) {
							// On a purchase error no message is shown and the screen stays open.
							if (getContext() != null) {
								progressDialog.dismiss();
							}
						}
					});
				}
			}
		});

		List<String> ids = new ArrayList<>();
		ids.add("com.fel.one.subscription.12month");

		billingManager.querySubscriptions(ids);
	}

//------------------------------------------------------------------------------------------------
	public static boolean isNotSubscribed(PlacementTrialFragment f) {
		return f.notSubscribed;
	}

//------------------------------------------------------------------------------------------------
	public static boolean isTrialUsed(PlacementTrialFragment f) {
		return f.trialUsed;
	}

//------------------------------------------------------------------------------------------------
	public static void openCourseList(PlacementTrialFragment f) {
		f.showCourseList();
	}

//------------------------------------------------------------------------------------------------
	public static void startPurchase(PlacementTrialFragment f) {
		f.purchaseSubscription();
	}

//------------------------------------------------------------------------------------------------
	public static void openBeginner(PlacementTrialFragment f) {
		f.showBeginnerFragment();
	}

//------------------------------------------------------------------------------------------------
	public static void exit(PlacementTrialFragment f) {
		f.finishPlacement();
	}

//------------------------------------------------------------------------------------------------
	public static int getTestScore(PlacementTrialFragment f) {
		return f.testScore;
	}

//------------------------------------------------------------------------------------------------
	public static void finishTrial(PlacementTrialFragment f) {
		f.completeTrial();
	}
}
