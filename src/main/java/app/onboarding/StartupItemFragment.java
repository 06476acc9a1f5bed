/*
 * Inflates one intro page by its index, 0 to 3, which newInstance stores in the arguments. In RTL
 * locales the layouts for indexes 0 and 2 are swapped, so StartupFragment, which starts RTL at
 * index 2, still shows the same first layout. The page holding startup_layout_3 plays a Lottie
 * animation, short or full depending on isSeparateApp.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;

import app.util.AppUtils;

public class StartupItemFragment extends Fragment
{
    /**
     * Stays null unless the argument is present, and the int comparisons below unbox it, so the
     * fragment must be built through newInstance.
     */
    public Integer startUpItem;

    public static StartupItemFragment newInstance(Integer startUpItem)
    {
        StartupItemFragment instanceFragment = new StartupItemFragment();
        Bundle args = new Bundle();

        args.putInt("start_up_item_fragment", startUpItem);
        instanceFragment.setArguments(args);

        return instanceFragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        boolean rtl = AppUtils.isRtlLocale();
        int layoutResource = 0;

        Bundle args = getArguments();

        if (args != null && args.containsKey("start_up_item_fragment")) startUpItem = args.getInt("start_up_item_fragment");

        // Any index outside 0 to 3 leaves layoutResource at 0, which is not a valid layout
        // resource for the inflater.
        if (startUpItem == 0) layoutResource = !rtl ? R.layout.startup_layout_1 : R.layout.startup_layout_3;
        else if (startUpItem == 1) layoutResource = R.layout.startup_layout_2;
        else if (startUpItem == 2) layoutResource = !rtl ? R.layout.startup_layout_3 : R.layout.startup_layout_1;
        else if (startUpItem == 3) layoutResource = R.layout.startup_layout_4;

        return inflater.inflate(layoutResource, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        if (startUpItem == (AppUtils.isRtlLocale() ? 0 : 2))
        {
            LottieAnimationView animationView = view.findViewById(R.id.animation_view);

            if (AppUtils.isSeparateApp(getContext())) animationView.setAnimation(R.raw.sel_topic_short);
            else animationView.setAnimation(R.raw.sel_topic);

            animationView.playAnimation();
        }
    }
}
