/*
 * Drives the first placement screen, which holds the device in portrait while its view exists. The
 * back button, the back key and the beginner button all go to showMainScreen. That method hands
 * this fragment to AppUtils.replaceFragment after a delay and, under SplashActivity, calls
 * handleActivityResultFlow at once. The skip button asks through PlacementSkipDialog and, on
 * confirm, turns off the placement test for the current course. The take-test button adds
 * PlacementSecondFragment over this screen, and that screen later finds this one again by tag.
 */
package app.placement;

import app.dialog.PlacementSkipDialog;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

//------------------------------------------------------------------------------------------------
public class PlacementFirstFragment extends Fragment
{
	/**
	 * Rebuilds the screen in place when the configuration changes: the old root keeps its place,
	 * its children are cleared, and a freshly inflated and newly bound tree is added inside it. A
	 * NullPointerException anywhere in the rebuild is swallowed.
	 */
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		try {
			ViewGroup container = (ViewGroup) getView();
			if (container != null && getActivity() != null) {
				container.removeAllViewsInLayout();
				// The old root is passed as parent only for layout params; onCreateView inflates
				// without attaching and also requests portrait again.
				View v = onCreateView(getActivity().getLayoutInflater(), container, null);
				if (v != null) {
					bindButtons(v);
					container.addView(v);
				}
			}
		} catch (NullPointerException ignored) {}
	}

//------------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		View v = inflater.inflate(R.layout.placement_first_layout, container, false);
		if (AppUtils.isRtlLocale()) {
			v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}

		return v;
	}

//------------------------------------------------------------------------------------------------
	@Override
	public void onViewCreated(@NonNull View v, Bundle savedInstanceState)
    {
        bindButtons(v);
    }

//------------------------------------------------------------------------------------------------
    @Override
	public void onDestroyView()
	{
		super.onDestroyView();

		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

//------------------------------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();

		// The back key listener is set on every resume, so the root view takes focus again
		// whenever the fragment returns; PlacementSecondFragment.refreshMain also calls
		// registerBackKey directly.
		registerBackKey();
	}

//------------------------------------------------------------------------------------------------
	public final void showMainScreen(final boolean beginner)
	{
		final int delay;

		// Example: beginner true waits 500 ms before the swap, while beginner false posts it with
		// delay 0, so it still runs only after this method returns.
		if (beginner) {
			delay = 500;
		} else {
			delay = 0;
		}

		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (getActivity() != null && !getActivity().isFinishing()) {
					AppUtils.replaceFragment(getActivity(), PlacementFirstFragment.this, false);
				}
			}
		}, delay);

		// Unlike the swap, this runs at once, so SplashActivity is told before the fragment is
		// handed over.
		if (getActivity() instanceof SplashActivity) {
			((SplashActivity)getActivity()).handleActivityResultFlow();
		}
	}

//------------------------------------------------------------------------------------------------
	public final void bindButtons(View v)
	{
		RelativeLayout backButton = v.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToMainScreen(PlacementFirstFragment.this, false);
			}
		});

		RelativeLayout skipButton = v.findViewById(R.id.skipButton);
		skipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				PlacementSkipDialog dialog = new PlacementSkipDialog(getActivity());
				dialog.setCallback(new PlacementSkipDialog.Callback() {
					@Override
					public void onAction() {
						// The course is taken from AppUtils.getLanguageId2. The test is turned off
						// before leaving, and leaving uses the 500 ms beginner delay.
						AppPreferences.disablePlacementTestForCourse(getActivity(), AppUtils.getLanguageId2(getActivity()));
						goToMainScreen(PlacementFirstFragment.this, true);
					}
				});
				dialog.show(true);
			}
		});

		LinearLayout beginnerBtn = v.findViewById(R.id.beginnerButton);
		new ClickHelper(beginnerBtn, true).setClickListener(new ClickHelper.ClickListener() {
			@Override
			public boolean onClick(View view) {
				goToMainScreen(PlacementFirstFragment.this, true);
				return false;
			}
		});

		LinearLayout testBtn = v.findViewById(R.id.takeTestButton);
		new ClickHelper(testBtn, true).setClickListener(new ClickHelper.ClickListener() {
			@Override
			public boolean onClick(View view) {
				launchTest(PlacementFirstFragment.this);
				return false;
			}
		});
	}

//------------------------------------------------------------------------------------------------
	public void registerBackKey()
	{
		// Nothing is registered while the view is absent. Making the root focusable in touch mode
		// lets requestFocus succeed on touch devices, and key events reach an OnKeyListener only
		// on the focused view.
		if (getView() != null) {
			getView().setFocusableInTouchMode(true);
			getView().requestFocus();
			getView().setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Only the back key's ACTION_UP triggers the exit, so one press leaves once;
					// its ACTION_DOWN and all other keys return false and pass on.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						if (keyCode == KeyEvent.KEYCODE_BACK) {
							goToMainScreen(PlacementFirstFragment.this, false);
							return true;
						}
					}

					return false;
				}
			});
		}
	}

//------------------------------------------------------------------------------------------------
	public final void showTestFragment()
    {
		// The container depends on the host: SplashActivityContainer under SplashActivity,
		// CoursesContentContainer otherwise. The second screen is added, not swapped in, so this
		// fragment stays below it. PlacementSecondFragment casts whatever has tag
		// placement_main_fragment_tag to this class, so this fragment must be registered under
		// that tag.
		if (getActivity() != null) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			int containerId;

			if (getActivity() instanceof SplashActivity) {
				containerId = R.id.SplashActivityContainer;
			} else {
				containerId = R.id.CoursesContentContainer;
			}

			Fragment f = new PlacementSecondFragment();
			ft.add(containerId, f, "placement_second_fragment_tag").commit();
		}
	}

//------------------------------------------------------------------------------------------------
	public static void goToMainScreen(PlacementFirstFragment f, boolean beginner) {
		f.showMainScreen(beginner);
	}

//------------------------------------------------------------------------------------------------
	public static void launchTest(PlacementFirstFragment f) {
		f.showTestFragment();
	}
}
