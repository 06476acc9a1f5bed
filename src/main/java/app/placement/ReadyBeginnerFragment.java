/*
 * Shows the last screen of the beginner route, where the start button and the back key both finish
 * the host activity through finishPlacement. Portrait is held from inflation until that finish,
 * since this class has no onDestroyView. fromSplash comes from the splash argument, which
 * PlacementTrialFragment.showBeginnerFragment sets, and decides whether the activity ends with
 * result 888.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.util.ClickHelper;

import com.norvotix.french6000.R;

//------------------------------------------------------------------------------------------------
public class ReadyBeginnerFragment extends Fragment
{
	/**
	 * False unless the splash argument is present and true.
	 */
	public boolean fromSplash;

//------------------------------------------------------------------------------------------------
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Clears the old root and adds a freshly inflated, newly bound tree inside it; a
		// NullPointerException anywhere here is swallowed.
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
		// Portrait is requested again on each rebuild and released only in finishPlacement.
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		return inflater.inflate(R.layout.placement_ready_beginner_layout, container, false);
	}

//------------------------------------------------------------------------------------------------
    @Override
    public void onResume()
    {
        super.onResume();

        // The root takes focus on each resume so the back key reaches this listener. Only the back
        // key's ACTION_UP finishes; other events return false.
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
                            exit(ReadyBeginnerFragment.this);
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
		// fromSplash is read before binding, though the button reads it only when clicked.
		if (getArguments() != null) {
			fromSplash = getArguments().getBoolean("splash");
		}

		bindButtons(v);
	}

//------------------------------------------------------------------------------------------------
	public final void finishPlacement()
    {
	    // Orientation is released first. In the splash flow, setResult then comes before finish so
	    // the 888 code goes back with it.
	    if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			if (fromSplash) {
				getActivity().setResult(888);
			}

			getActivity().finish();
        }
    }

//------------------------------------------------------------------------------------------------
	public final void bindButtons(View v)
	{
		LinearLayout startLearnBtn = v.findViewById(R.id.startLearnButton);
		// Starting to learn and pressing back do the same thing.
		new ClickHelper(startLearnBtn, true).setClickListener(new ClickHelper.ClickListener() {
			@Override
			public boolean onClick(View view) {
				exit(ReadyBeginnerFragment.this);
				return false;
			}
		});
	}

//------------------------------------------------------------------------------------------------
	public static void exit(ReadyBeginnerFragment f) {
		f.finishPlacement();
	}
}
