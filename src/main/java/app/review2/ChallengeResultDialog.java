/*
 * Info page for a review. It reads the AppID and subtopicID arguments, then shows a title chosen
 * by ChallengeWordStore.getTitleRes and a description chosen by getDescriptionRes. The description
 * is filled with a words or phrases label. The back button and the hardware back key both lead to
 * onBackRequested.
 */
package app.review2;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import app.util.AppUtils;
import app.util.ClickHelper;

/**
 * The info popup of the learning, mistakes, learned and articles reviews: what the review holds.
 */
public class ChallengeResultDialog extends Fragment {
    /**
     * Stays 2 (words) when there are no arguments; any other value selects the phrases label.
     */
    public int appId = 2;
    public int subtopicId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.review_info_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            appId = getArguments().getInt("AppID", 2);
            // A missing subtopicID gives 0, which falls to the learning texts in both switches.
            subtopicId = getArguments().getInt("subtopicID");
        }
        TextView title = view.findViewById(R.id.titleTxt);
        title.setText(getResources().getString(ChallengeWordStore.getTitleRes(subtopicId)));
        TextView description = view.findViewById(R.id.descriptionTxt);
        // The description string takes the words or phrases label as its single format argument.
        description.setText(getResources().getString(getDescriptionRes(subtopicId), getResources().getString(appId == 2 ? R.string.review_topic_words : R.string.review_topic_phrases)));

        new ClickHelper(view.findViewById(R.id.backBtn), true).setClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View v) {
                onBackRequested();
                return false;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The view must take focus to receive the back key in its key listener.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Acting only on ACTION_UP means one press triggers once; returning true
                    // consumes the key so it goes no further.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackRequested();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Only 5, 6 and 8 have their own text; 4 and every other id get the learning text.
     */
    public static int getDescriptionRes(int subtopicId) {
        switch (subtopicId) {
            case 5:
                return R.string.review_info_mistakes;
            case 6:
                return R.string.review_info_learned;
            case 8:
                return R.string.review_info_articles;
            default:
                return R.string.review_info_learning;
        }
    }

    public void onBackRequested() {
        // Hands this fragment to AppUtils.showFragmentWithAnimation.
        AppUtils.showFragmentWithAnimation(getActivity(), this);
    }
}
