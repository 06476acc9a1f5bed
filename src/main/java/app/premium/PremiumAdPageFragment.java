/*
 * One page of a five-page premium promotion pager: it reads its page index and source flag from
 * the arguments that newInstance sets, shows a picture and description for that index, and wires
 * the close, skip and get-premium buttons. openFromAd decides how the buttons act. When it is 1
 * they post EventBus events; otherwise they reset the ad-show count and finish the host activity.
 */
package app.premium;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;

import app.model.Checkpoint;
import app.model4.NavigationEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

public class PremiumAdPageFragment extends Fragment {

    /**
     * Page index from 0 to 4, read from the arguments in onViewCreated. It selects the image and
     * the text.
     */
    public Integer pagerId;
    /**
     * A value of 1 makes the buttons post events; any other value makes them finish the activity.
     */
    public int openFromAd = 1;

    /**
     * Both values go into the arguments bundle so they survive when the fragment is re-created.
     * The fields are read back from it in onViewCreated.
     */
    public static PremiumAdPageFragment newInstance(int openFromAd, Integer pagerId) {
        PremiumAdPageFragment f = new PremiumAdPageFragment();
        Bundle args = new Bundle();
        args.putInt("pagerID", pagerId);
        args.putInt("openFromAd", openFromAd);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.premium_ad_itemm_pager_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            openFromAd = args.getInt("openFromAd", 1);
            pagerId = args.getInt("pagerID", 0);
        }

        ImageView pageImage = view.findViewById(R.id.pageImage);
        TextView textDescription = view.findViewById(R.id.descriptionTxt);

        // Indexes 0 to 4 each set their own picture and text; any other index keeps the layout's
        // defaults. Each case changes nothing unless both views exist.
        switch (pagerId) {
            case 0:
                if (pageImage != null && textDescription != null) {
                    pageImage.setImageResource(R.drawable.ic_v6_more_menu_premium_ad_image_1);
                    // Only the first page formats a number. The stored count for "courses" becomes
                    // text inside premium_item_text_1, so a count of 120 is shown as "120".
                    String courses = String.valueOf(AppPreferences.getAvailableResource(getContext(), "courses"));
                    textDescription.setText(getResources().getString(R.string.premium_item_text_1,courses));
                }
                break;

            case 1:
                if (pageImage != null && textDescription != null) {
                    pageImage.setImageResource(R.drawable.ic_v6_more_menu_premium_ad_image_2);
                    textDescription.setText(getResources().getString(R.string.premium_item_text_2));
                }
                break;

            case 2:
                if (pageImage != null && textDescription != null) {
                    pageImage.setImageResource(R.drawable.ic_v6_more_menu_premium_ad_image_3);
                    textDescription.setText(getResources().getString(R.string.premium_item_text_3));
                }
                break;

            case 3:
                if (pageImage != null && textDescription != null) {
                    pageImage.setImageResource(R.drawable.ic_v6_more_menu_premium_ad_image_4);
                    textDescription.setText(getResources().getString(R.string.premium_item_text_4));
                }
                break;

            case 4:
                if (pageImage != null && textDescription != null) {
                    pageImage.setImageResource(R.drawable.ic_v6_more_menu_premium_ad_image_5);
                    textDescription.setText(getResources().getString(R.string.premium_item_text_5));
                }
                break;
        }

        LinearLayout closeButton = view.findViewById(R.id.closeBtn);
        LinearLayout skipButton = view.findViewById(R.id.skipBtn);
        LinearLayout premiumButton = view.findViewById(R.id.getPremiumBtn);
        if (closeButton != null && skipButton != null && premiumButton != null) {

            ImageView closeIcon = view.findViewById(R.id.closeImage);
            AppUtils.tintDrawable(closeIcon.getDrawable(), getResources().getColor(R.color.text_type_3_color));

            // Close and skip both call dismissAd, so they behave the same.
            ClickHelper closeClick = new ClickHelper(closeButton, true);
            closeClick.setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    dismissAd(getActivity());
                    return false;
                }
            });

            ClickHelper skipClick = new ClickHelper(skipButton, true);
            skipClick.setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    dismissAd(getActivity());
                    return false;
                }
            });

            ClickHelper premiumClick = new ClickHelper(premiumButton, true);
            premiumClick.setClickListener(new ClickHelper.ClickListener() {
                @Override
                public boolean onClick(View v) {
                    openPremium(getActivity());
                    return false;
                }
            });
        }
    }

    /**
     * With source 1, the page posts NavigationEvent 7 and then Checkpoint(0, -1) and finishes
     * nothing itself. Otherwise it resets the stored ad-show count and finishes the activity,
     * doing nothing when the activity is null.
     */
    public void dismissAd(Activity activity) {
        if (openFromAd == 1) {
            EventBus.getDefault().post(new NavigationEvent(7));
            EventBus.getDefault().post(new Checkpoint(0, -1));
        } else {
            if (activity != null) {
                AppPreferences.resetShowAdCount(activity);
                activity.finish();
            }
        }
    }

    /**
     * Source 1 posts Checkpoint(1, 1). Otherwise it resets the count and finishes the activity,
     * then posts NavigationEvent 3 150 ms later through a Handler on the calling thread's looper,
     * after finish has been requested.
     */
    public void openPremium(Activity activity) {
        if (openFromAd == 1) {
            EventBus.getDefault().post(new Checkpoint(1, 1));
        } else {
            if (activity != null) {
                AppPreferences.resetShowAdCount(activity);
                activity.finish();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(new NavigationEvent(3));
                    }
                }, 150);
            }
        }
    }
}
