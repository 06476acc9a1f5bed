/*
 * Keeps the views of one RecyclerView row, each found by id once when the holder is built, in
 * public final fields for the adapter to bind.
 */
package app.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.norvotix.french6000.R;
import com.norvotix.widgets.textview.TextViewCustom;

/**
 * Row 3 of the Progress tab (performance_streak): the week strip and the best and current streak.
 */
public class ResultHolder extends RecyclerView.ViewHolder {

    public final RecyclerView recyclerView;
    public final View lockedContainer;
    public final LottieAnimationView progressAnimation;
    public final TextViewCustom bestResultText;
    public final TextViewCustom currentText;

    public ResultHolder(View itemView) {
        super(itemView);
        // The field names differ from the ids: recyclerView holds streakRecycler, bestResultText
        // holds bestResultTxt and currentText holds currentTxt.
        recyclerView = itemView.findViewById(R.id.streakRecycler);
        lockedContainer = itemView.findViewById(R.id.lockedContainer);
        progressAnimation = itemView.findViewById(R.id.progressAnimation);
        bestResultText = itemView.findViewById(R.id.bestResultTxt);
        currentText = itemView.findViewById(R.id.currentTxt);
    }
}
