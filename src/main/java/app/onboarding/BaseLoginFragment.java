/*
 * Base for onboarding login screens. It gives each screen a header whose back button, like the
 * hardware back key, closes the fragment, and it lazily creates the ScreenTracker used to record a
 * screen name. closeFragment hides the keyboard and passes the fragment to
 * AppUtils.showFragmentWithAnimation; when returnToSplash is set, it also asks SplashActivity to
 * show its first-start fragment.
 */
package app.onboarding;

import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.activities.SplashActivity;
import com.norvotix.french6000.R;

import app.util.AppUtils;
import app.util.ClickHelper;
import app.util.ScreenTracker;

public abstract class BaseLoginFragment extends Fragment
{
    public ScreenTracker progressDialog;
    /**
     * When true, closeFragment also calls showFirstStartFragment, which requires the host to be a
     * SplashActivity.
     */
    public boolean returnToSplash = false;

    @Override
    public void onResume()
    {
        super.onResume();

        if (getView() != null)
        {
            // The root view must be focusable and focused to receive key events; a focused child,
            // such as a text field, gets back presses instead.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK)
                    {
                        closeFragment();
                        return true;
                    }

                    return false;
                }
            });
        }
    }

    public void setupHeader(View view, int titleRes)
    {
        RelativeLayout backButton = view.findViewById(R.id.mainLoginBackButton);
        TextView title = view.findViewById(R.id.mainLoginTitleText);

        new ClickHelper(backButton, true).setClickListener(new ClickHelper.ClickListener()
        {
            @Override
            public boolean onClick(View v)
            {
                closeFragment();
                return false;
            }
        });

        title.setText(titleRes);
    }

    public final void closeFragment()
    {
        AppUtils.hideKeyboard(getActivity());
        AppUtils.showFragmentWithAnimation(getActivity(), this);

        if (returnToSplash && getActivity() != null) ((SplashActivity) getActivity()).showFirstStartFragment();
    }

    public void showProgress(String name)
    {
        // Created on first use and reused for every later screen name.
        if (progressDialog == null) progressDialog = new ScreenTracker();
        progressDialog.setScreenName(getActivity(), name);
    }
}
