/*
 * Shows the placement result, taken from PlacementTest's difficulty, and routes its two buttons by
 * whether that difficulty is 1. At difficulty 1, start logs and finishes the activity, while later
 * logs and adds the course list. At any other difficulty, start adds PlacementTrialFragment, and
 * later logs and finishes. The splash argument, held in fromSplash, decides whether finishing sets
 * result 888 and whether the host toolbar is hidden, and it is passed on to the next screen.
 */
package app.placement;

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

import app.courses.MainLevelsFragment;
import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.PlacementTest;

import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

//------------------------------------------------------------------------------------------------
public class PlacementResultFragment extends Fragment
{
	/**
	 * False unless the splash argument says otherwise; it is read only by click paths that run
	 * after onViewCreated.
	 */
	public boolean fromSplash;

//------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Rebuilds the layout in place for the new configuration; a NullPointerException in it is
		// swallowed.
		try {
			ViewGroup container = (ViewGroup) getView();

			if (container == null) {
				return;
			}

			if (getActivity() != null) {
				container.removeAllViewsInLayout();
				View v = onCreateView(getActivity().getLayoutInflater(), container, null);
				if (v != null) {
					// Binding happens on the new tree before its children move, because
					// findViewById on v searches only v's own subtree.
					bindResultViews(v);
					// The new root's children move into the existing root, so its padding is not doubled.
					ViewGroup newRoot = (ViewGroup) v;
					// Always taking index 0 drains the new root, since each removal shifts the
					// rest down, and it keeps the children in order.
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

		return inflater.inflate(R.layout.placement_test_result_layout, container, false);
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
							exit(PlacementResultFragment.this);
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
		// bindResultViews does not read fromSplash itself; only its click paths, which run later,
		// do.
		bindResultViews(v);

		if (getArguments() != null) {
			fromSplash = getArguments().getBoolean("splash");
		}
		// Outside the splash flow the host is cast to wpActivity, so it must be that class or the
		// cast throws.
		if (!fromSplash) {
			if (getActivity() != null) {
				((wpActivity) getActivity()).toolbarContainer.setVisibility(View.GONE);
			}
		}
	}

//------------------------------------------------------------------------------------------------
	public final void finishPlacement()
	{
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			// setResult comes before finish so the 888 code goes back with it; outside the splash
			// flow no result is set.
			if (fromSplash) {
				getActivity().setResult(888);
			}
			getActivity().finish();
		}
	}

//------------------------------------------------------------------------------------------------
	public final void bindResultViews(View v)
	{
		// The difficulty is read once per bind, and the listeners below capture it. Example:
		// difficulty 1 shows pl_f_f_t16 and pl_f_f_t19, while difficulty 3 shows pl_f_f_t17 filled
		// with 3 and pl_f_f_t20; both show pl_f_f_t14 with the number.
		int difficulty = PlacementTest.getInstance(getActivity()).getDifficulty();

		TextView label1 = v.findViewById(R.id.placementResultText1);
		label1.setText(getString(R.string.pl_f_f_t14, String.valueOf(difficulty)));

		TextView label2 = v.findViewById(R.id.placementResultText2);
		if (difficulty == 1) {
			label2.setText(getString(R.string.pl_f_f_t16));
		} else {
			label2.setText(getString(R.string.pl_f_f_t17, String.valueOf(difficulty)));
		}

		TextView skipLabel = v.findViewById(R.id.laterButtonText);
		if (difficulty == 1) {
			skipLabel.setText(getString(R.string.pl_f_f_t19));
		} else {
			skipLabel.setText(getString(R.string.pl_f_f_t20));
		}

		LinearLayout startBtn = v.findViewById(R.id.startButton);
		new ClickHelper(startBtn, true).setClickListener(new ClickHelper.ClickListener() {
			@Override
			public boolean onClick(View view) {
				// Difficulty 1 logs and finishes here. Other scores go to the trial screen without
				// logging, and that screen logs only after a purchase.
				if (difficulty == 1) {
					AppUtils.logPlacementTest(getActivity(), difficulty, false);
					exit(PlacementResultFragment.this);
				} else {
					startTrial(PlacementResultFragment.this);
				}
				return false;
			}
		});

		LinearLayout laterBtn = v.findViewById(R.id.laterButton);
		new ClickHelper(laterBtn, true).setClickListener(new ClickHelper.ClickListener() {
			@Override
			public boolean onClick(View view) {
				// This button logs for every score. Its role is the reverse of start's, so at
				// difficulty 1 it is the one that opens the course list.
				AppUtils.logPlacementTest(getActivity(), difficulty, false);

				if (difficulty == 1) {
					openCourses(PlacementResultFragment.this);
				} else {
					exit(PlacementResultFragment.this);
				}

				return false;
			}
		});
	}

//------------------------------------------------------------------------------------------------
	public final void showCourseList()
	{
		// The course list is added over this screen, not swapped in, with slide animations;
		// MainLevelsFragment gets the current language id and fromSplash.
		if (getActivity() != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			Fragment f = MainLevelsFragment.newInstance(AppUtils.getLanguageId2(getActivity()), 2, false, fromSplash);
			ft.add(R.id.mainContentFragments, f, "courses_all_list_fragment").commit();
		}
	}

//------------------------------------------------------------------------------------------------
	public final void showTrialFragment()
	{
		if (getActivity() != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(R.anim.slide_left, R.anim.slide_right);
			Bundle args = new Bundle();
			// fromSplash is forwarded under the same splash key, so the trial screen finishes the
			// same way this one would.
			args.putBoolean("splash", fromSplash);
			Fragment f = new PlacementTrialFragment();
			f.setArguments(args);
			ft.add(R.id.mainContentFragments, f, "placement_trial_fragment_tag").commit();
		}
	}

//------------------------------------------------------------------------------------------------
	public static void exit(PlacementResultFragment f) {
		f.finishPlacement();
	}

//------------------------------------------------------------------------------------------------
	public static void startTrial(PlacementResultFragment f) {
		f.showTrialFragment();
	}

//------------------------------------------------------------------------------------------------
	public static void openCourses(PlacementResultFragment f) {
		f.showCourseList();
	}
}
