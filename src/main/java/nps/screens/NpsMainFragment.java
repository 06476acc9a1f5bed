/*
 * First survey page, with a close button and a grid of scores from 0 to 10. Touches on the grid go
 * through ScoreTouchListener, which posts NpsEvent code 1 with the cell position as the score and
 * updates the ScoreAdapter highlight. The close button finishes the activity directly, without
 * setting a result.
 */
package nps.screens;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvotix.french6000.R;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import androidx.core.view.ViewCompat;

import app.util.AppUtils;

public class NpsMainFragment extends Fragment {

    public NpsMainFragment() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        final LinearLayout container = view.findViewById(R.id.nps_container);
        ImageView closeButton = view.findViewById(R.id.nps_close_button);


        // Enlarges the close button's touch target through AppUtils.
        AppUtils.expandTouchArea(getActivity(), closeButton, 2);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Slides the container down to twice its current Y over 100 ms; for example, Y 200
                // moves to 400. The activity is finished after the same 100 ms.
                ViewCompat.animate(container)
                        .translationX(container.getX())
                        .translationY(container.getY() * 2)
                        .setDuration(100)
                        .start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeFragment(NpsMainFragment.this);
                    }
                }, 100);
            }
        });

        RecyclerView gridList = view.findViewById(R.id.nps_grid_list);

        ArrayList<String> list = new ArrayList<>();

        // Eleven labels "0" to "10", so a cell's position equals its score.
        for (int i = 0; i  <= 10; i++) {
            list.add(String.valueOf(i));
        }

        final ScoreAdapter scoreAdapter = new ScoreAdapter(getActivity(), list);

        // The span count equals the item count (11), which places all scores in a single row.
        gridList.setLayoutManager(new GridLayoutManager(getActivity(), list.size()));
        gridList.setAdapter(scoreAdapter);
        gridList.addOnItemTouchListener(new ScoreTouchListener(new ScoreTouchListener.SelectionListener() {
            @Override
            public void onSelected(int position) {
                // Move events land here. The score is posted and the cell is drawn in the
                // confirmed style.
                EventBus.getDefault().post(new NpsEvent(1, String.valueOf(position)));
                scoreAdapter.select(position, true);
            }

            @Override
            public void onDeselected(int position) {
                // Presses, lifts and touches off the row land here. They post the same score, so
                // the host's rating follows any touch; only the cell style differs. Example:
                // lifting over 7 sets rating 7 and draws cell 7 unconfirmed.
                EventBus.getDefault().post(new NpsEvent(1, String.valueOf(position)));
                scoreAdapter.select(position, false);
            }
        }));

    }

    public final void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public static void closeFragment(NpsMainFragment fragment) {
        fragment.finishActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nps_main_fragment_layout, container, false);
    }
}
