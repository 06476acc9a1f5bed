/*
 * Builds the page a search tab shows before its content is ready. create puts the app id into the
 * fragment's arguments, and the fragment reads it back in onCreateView to build one centred
 * TextView. App id 2 picks the words topic for the message; any other id picks the phrases topic.
 */
package download;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

/**
 * The page a search tab shows until the first level of its app (2 words, 3 phrases) is on the
 * device: it says what to learn first.
 */
public class PlaceholderFragmentFactory {

    /**
     * The id goes through the arguments bundle so it is still there when the framework recreates
     * the fragment.
     */
    public static Fragment create(int appId) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt("AppID", appId);
        fragment.setArguments(args);
        return fragment;
    }

    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // If the arguments or the key are missing, the id falls back to 2, so the message then
            // names the words topic.
            int appId = getArguments() != null ? getArguments().getInt("AppID", 2) : 2;
            TextView message = new TextView(inflater.getContext());
            message.setGravity(Gravity.CENTER);
            // This turns 24 dp into pixels: on a screen with density 2.0, 24 * 2.0 = 48 px of
            // padding on each side.
            int padding = Math.round(24 * getResources().getDisplayMetrics().density);
            message.setPadding(padding, padding, padding, padding);
            message.setText(getString(R.string.search_placeholder_message, getString(appId == 2 ? R.string.review_topic_words : R.string.review_topic_phrases)));
            return message;
        }
    }
}
