/*
 * Shows a screen with two filled-in texts and a button, inflated from
 * search_no_subscription_layout. bindContent fills a count text with the "words" and "phrases"
 * values from AppPreferences and a second text with one or two localized language names. It also
 * wires the button to post NavigationEvent(3) on the default EventBus. bindContent runs from
 * onViewCreated and again after each configuration change, when onConfigurationChanged inflates
 * the layout again and moves the fresh children into the fragment's existing root view.
 */
package search;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.model4.NavigationEvent;
import app.util.AppPreferences;
import app.util.AppUtils;
import app.util.ClickHelper;

import com.norvotix.french6000.R;

public class NoSubscriptionFragment extends Fragment {

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            ViewGroup parent = (ViewGroup) getView();
            if (parent != null && getActivity() != null) {
                // The content is rebuilt in place so text and layout resources are reloaded for
                // the new configuration. It is then bound again and its children are moved into the existing root.
                parent.removeAllViewsInLayout();

                LayoutInflater inflater = getActivity().getLayoutInflater();

                // The layout is inflated with attachToRoot false, so the new root stays detached
                // and can be bound before its children move.
                View view = this.onCreateView(inflater, parent, null);
                if (view != null) {
                    bindContent(view);
                    ViewGroup newRoot = (ViewGroup) view;
                    // Index 0 is always taken because each removal shifts the remaining children
                    // down. A child must leave newRoot before addView, since a view can have only
                    // one parent.
                    while (newRoot.getChildCount() > 0) {
                        View child = newRoot.getChildAt(0);
                        newRoot.removeViewAt(0);
                        parent.addView(child);
                    }
                }
            }
        } catch (NullPointerException nullException) {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindContent(view);
    }

    /**
     * The count text is used without a null check, so any layout passed here must contain
     * woCountTxt; locked_text_1 is optional.
     */
    private void bindContent(View view) {
        TextView textView = view.findViewById(R.id.woCountTxt);
        textView.setText(getResources().getString(R.string.sls_2, String.valueOf(AppPreferences.getAvailableResource(getContext(), "words")), String.valueOf(AppPreferences.getAvailableResource(getContext(), "phrases"))));


        TextView textViewTwo = view.findViewById(R.id.locked_text_1);
        if (textViewTwo != null) {
            int languageId = AppUtils.getLanguageId2(getActivity());
            int targetLanguage = AppUtils.getCurrentIndex(getActivity());
            String languageNameA = AppUtils.getLocalizedString(getActivity(), languageId);

            // When both ids are equal the one-name format sls_0 is used. When they differ, for
            // example ids 1 and 4, sls_1 gets both localized names.
            if (languageId != targetLanguage) {
                String languageNameB = AppUtils.getLocalizedString(getActivity(), targetLanguage);
                String text = getResources().getString(R.string.sls_1, languageNameA, languageNameB);
                textViewTwo.setText(text);
            } else {
                String text = getResources().getString(R.string.sls_0, languageNameA);
                textViewTwo.setText(text);
            }
        }

        LinearLayout button = view.findViewById(R.id.locked_layout_button);

        new ClickHelper(button, true).setOnClickListener(new ClickHelper.ClickListener() {
            @Override
            public boolean onClick(View view) {
                // Posting is skipped once the fragment is detached from its activity.
                if (getActivity() != null)
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NavigationEvent(3));
                return false;
            }
        });

    }

    public static NoSubscriptionFragment newInstance() {
        return new NoSubscriptionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_no_subscription_layout, container, false);

        return view;
    }

}
