/*
 * Survey page with two text buttons that change no state here. Each button only posts an NpsEvent
 * on the default EventBus, and NpsHostFragment acts on it while it is registered.
 */
package nps.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.norvotix.french6000.R;

import org.greenrobot.eventbus.EventBus;

public class NpsAfterSecondFragment extends Fragment {
    public NpsAfterSecondFragment() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        TextView give = view.findViewById(R.id.nps_give_suggestions);
        give.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 3 makes the host move the pager to page 2 and show the next button with the
                // second-screen title.
                EventBus.getDefault().post(new NpsEvent(3));
            }
        });

        TextView noThanks = view.findViewById(R.id.nps_no_thanks);

        noThanks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 6 makes the host set the activity result to the current rating and finish
                // the activity.
                EventBus.getDefault().post(new NpsEvent(6));
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nps_after_second_fragment_layout, container, false);
    }
}
