/*
 * Last survey page with a close button that posts NpsEvent code 6, which makes the host finish
 * with the rating as the result. On an orientation change reported to onConfigurationChanged, the
 * page rebuilds its own view and rebinds the button.
 */
package nps.screens;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;

import app.util.AppUtils;

public class NpsThirdFragment extends Fragment {
    /**
     * Orientation recorded by the last onViewCreated, used to skip rebuilds when the orientation
     * has not changed.
     */
    public int orientation;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;

        // Rebuilds only when the orientation differs from the recorded one. A NullPointerException
        // during the rebuild is swallowed and leaves the old state.
        if (newOrientation != orientation) {
            orientation = newOrientation;

            try {
                ViewGroup groupView = (ViewGroup) getView();

                if (groupView != null && getActivity() != null) {
                    groupView.removeAllViewsInLayout();
                    // Inflates without attaching and adds the view by hand. It then reruns
                    // onViewCreated to rewire the button and record the new orientation.
                    View newView = onCreateView(getActivity().getLayoutInflater(), groupView, null);
                    groupView.addView(newView);
                    onViewCreated(newView, null);
                }
            } catch (NullPointerException e) {

            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Records the orientation at bind time so that a later configuration change can be
        // compared against it.
        orientation = AppUtils.getScreenOrientation(getActivity());

        ImageView button = view.findViewById(R.id.nps_close_button);
        AppUtils.expandTouchArea(getActivity(), button, 2);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new NpsEvent(6));
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nsp_third_fragment_layout, container, false);
    }
}
