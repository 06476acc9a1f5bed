/*
 * Runs the second placement screen, which PlacementFirstFragment adds on top of itself. The back
 * button and back key call refreshMain, which hands only this fragment to AppUtils.replaceFragment
 * and gives the first screen its back key again. The skip button, once PlacementSkipDialog is
 * confirmed, turns off the placement test for the course and hands both screens over, telling
 * SplashActivity through handleActivityResultFlow. The beginner button starts wpActivity with
 * fixed extras and hands both screens over 10 ms later. Portrait is held while the view exists.
 */
package app.placement;

import app.dialog.PlacementSkipDialog;

import android.content.Intent;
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

import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

import com.norvotix.activities.SplashActivity;
import com.norvotix.activities.baseGames.wpActivity;
import com.norvotix.french6000.R;

//------------------------------------------------------------------------------------------------
public class PlacementSecondFragment extends Fragment
{
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// This is the same in-place rebuild as the first screen: a fresh tree is added inside the
		// cleared old root, and a NullPointerException is swallowed.
		try {
			ViewGroup container = (ViewGroup) getView();

			if (container != null && getActivity() != null) {
				container.removeAllViewsInLayout();
				View v = onCreateView(getActivity().getLayoutInflater(), container, null);
				if(v != null) {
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

		View v = inflater.inflate(R.layout.placement_second_layout, container, false);
		if (AppUtils.isRtlLocale()) {
			v.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
		}

		return v;
	}

//------------------------------------------------------------------------------------------------
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// Orientation goes back to the user setting when the view is destroyed, matching the
		// portrait request in onCreateView.
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
	}

//------------------------------------------------------------------------------------------------
	@Override
	public void onResume()
	{
		super.onResume();

		// Focus is taken on resume so the back key reaches this view's listener rather than the
		// first screen's.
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
							exit(PlacementSecondFragment.this);
							return true;
						}
					}

					return false;
				}
			});
		}
	}

//------------------------------------------------------------------------------------------------
	public final void showMainScreen(boolean beginner)
	{
		// Nothing happens once the activity is gone or finishing. The first screen, found by tag,
		// is handed to replaceFragment before this one; if no fragment has that tag, only this one
		// is handed over.
		if (getActivity() != null && !getActivity().isFinishing()) {
			Fragment firstScreen = getActivity().getSupportFragmentManager().findFragmentByTag("placement_main_fragment_tag");
			if (firstScreen != null) {
				AppUtils.replaceFragment(getActivity(), firstScreen, true);
			}

			AppUtils.replaceFragment(getActivity(), this, true);

			// Only the skip path passes beginner true, so only it tells SplashActivity; the
			// beginner button passes false.
			if (beginner && getActivity() instanceof SplashActivity) {
				((SplashActivity) getActivity()).handleActivityResultFlow();
			}
		}
	}

//------------------------------------------------------------------------------------------------
	public final void refreshMain()
	{
		// Only this screen is handed over here. Afterwards the first screen's root must take focus
		// back, since this screen's view has held it since onResume. The cast assumes the tagged
		// fragment is a PlacementFirstFragment.
		if (getActivity() != null && !getActivity().isFinishing()) {
			AppUtils.replaceFragment(getActivity(), this, true);

			Fragment firstScreen = getActivity().getSupportFragmentManager().findFragmentByTag("placement_main_fragment_tag");
			if (firstScreen != null) {
				((PlacementFirstFragment)firstScreen).registerBackKey();
			}
		}
	}

//------------------------------------------------------------------------------------------------
	public final void bindButtons(View v)
	{
		RelativeLayout backButton = v.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				exit(PlacementSecondFragment.this);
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
						AppPreferences.disablePlacementTestForCourse(getActivity(), AppUtils.getLanguageId2(getActivity()));
						showMainScreenFrom(PlacementSecondFragment.this, true);
					}
				});
				dialog.show(true);
			}
		});

		LinearLayout beginnerBtn = v.findViewById(R.id.beginnerButton);
		new ClickHelper(beginnerBtn, true).setClickListener(new ClickHelper.ClickListener() {
			@Override
			public boolean onClick(View view) {
				// TopicID 666 is added only when the host is SplashActivity; the other three
				// extras are fixed.
				Intent i = new Intent(getActivity(), wpActivity.class);
				Bundle args = new Bundle();
				args.putInt("reviewAppID", 2);
				args.putInt("gameTypeFlag", 11);
				args.putInt("reviewType", 77);
				if (getActivity() instanceof SplashActivity) {
					args.putInt("TopicID", 666);
				}

				i.putExtras(args);

				// The activity is started through the fragment with request code 777, so its
				// result is routed to this fragment.
				startActivityForResult(i, 777);

				Handler handler = new Handler();
				// Both screens are handed over 10 ms later rather than at once. showMainScreen
				// then checks again that the activity is still present and not finishing.
				handler.postDelayed(new Runnable() {
					public void run() {
						showMainScreenFrom(PlacementSecondFragment.this, false);
					}
				}, 10);

				return false;
			}
		});
	}

//------------------------------------------------------------------------------------------------
	@Override
	public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
		bindButtons(v);
	}

//------------------------------------------------------------------------------------------------
	public static void exit(PlacementSecondFragment f) {
		f.refreshMain();
	}

//------------------------------------------------------------------------------------------------
	public static void showMainScreenFrom(PlacementSecondFragment f, boolean beginner) {
		f.showMainScreen(beginner);
	}
}
